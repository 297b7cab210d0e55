/*
 * Builds a list screen from the download store's cache index. Each indexed record is collected,
 * the records are sorted, and they are shown in a row list inside a scroll container that takes
 * focus. A confirm event sends the highlighted record to this screen's listener.
 */
package unnamed;

public final class DownloadListScreen
  extends Container
{
  private ModCountVector items;
  ScrollList container;
  ListViewLayout list;
  private ItemList model;
  
  public DownloadListScreen()
  {
    super(new StackLayout());
    PersistentStore store = (PersistentStore)RuntimeUtils.getAttribute("fs.download");
    CacheIndex index = (CacheIndex)store.getData();
    this.items = new ModCountVector();
    // Only the index values are kept; each one is cast to RecordEntry, whose compareTo orders by
    // lowercased name.
    HashEntryIterator iter = index.index.entryIterator();
    while (iter.hasNext()) {
      IntHashEntry entry = iter.next();
      RecordEntry download = (RecordEntry)entry.value;
      this.items.addElement(download);
    }
    
    this.items.sortSimple();
    RecordSource renderer = (RecordSource)RuntimeUtils.getAttribute("default.renderer.list");
    
    this.model = new ItemList();
    this.model.items = this.items;
    // Both row-height arguments are the font height plus four pixels of padding, so a 12-pixel
    // font gives 16-pixel rows.
    this.list = new ListViewLayout(this.model, renderer, FontCache.fontHeight + 4, FontCache.fontHeight + 4);
    this.list.listener = this;
    
    this.container = new ScrollList(this.list);
    insertChild(this.container, "", 1);
    
    focus(this.container);
  }
  
  public final int handleEvent(int code, int msg, int param, int tag, Object handler, Object keyResponder, Object extra)
  {
    // Event 90006 with message 9102 is consumed here and returns 0; every other event goes to the
    // base class.
    switch (code) {
    case 90006: 
      switch (msg) {
      case 9102: 
        sendSelection();
        return 0;
      }
      break;
    }
    
    return super.handleEvent(code, msg, param, tag, handler, keyResponder, extra);
  }
  
  public final void sendSelection() {
    if (this.listener != null) {
      // The view state's currentPage is used as the adapter index of the selected row; nothing is
      // sent when no listener is set.
      this.listener.handleEvent(90006, 20023, 0, 0, this.list.adapter.getItem(this.list.viewState.currentPage), null, null);
    }
  }
  
  public final Object getSelectedItem() {
    return this.list.adapter.getItem(this.list.viewState.currentPage);
  }
}
