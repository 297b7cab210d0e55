/*
 * The scene lists recipients to choose from. Two Integer rows, 0 and 1, come first, followed by
 * RecipientEntry rows added by addRecipients. List events (from 90006) and soft-key commands (from
 * 900000) arrive in handleEvent, and results go to next: 4000 means done, and 4002 passes the
 * index of an Integer row. In multiple mode a tap on the check-box column toggles an entry; in
 * single mode a tap selects the entry and sends 4000 at once. setMultiple clears the list, so it
 * must run before addRecipients.
 */
package unnamed;

public class RecipientEditorScreen extends Scene {
  /**
   * Holds both Integer and RecipientEntry items, and handleEvent branches on that type.
   */
  ItemList model = new ItemList();
  private RecipientItemRenderer recipientFilter = new RecipientItemRenderer(true);
  /**
   * Each row is two font lines high plus 4 pixels.
   */
  private ListViewLayout layout = new ListViewLayout(this.model, this.recipientFilter,
      2 * FontCache.fontHeight + 4, 2 * FontCache.fontHeight + 4);
  private Container screen;
  private boolean multiple;

  public RecipientEditorScreen() {
    // This routes taps (9102) and focus changes (9103) from the layout back to handleEvent.
    this.layout.listener = this;
    LabelItem label = new LabelItem("Add Recipients", 0, 16777215);
    label.setDividers(false, true);
    label.backgroundImage = ImageCache.load("/label.png").image;
    ScrollList scroll = new ScrollList(this.layout);
    this.screen = new Container(new StackLayout());
    this.screen.insertChild(ScreenBuilder.buildScreen(this), "", 0);
    HttpTransfer.loadPlugins(this.screen);
    this.screen.insertChild(label, "", 0);
    this.screen.insertChild(scroll, "", 1);
    this.screen.focus(scroll);
    // Select uses 5001, which is handled below; Ok (4000) and Cancel (4001) reach the default
    // branch and are passed on to next.
    RecordData softKeys = new RecordData(0, this, 7, "Ok", 4000, "Select", 5001, "Cancel", 4001, null, 1);
    this.screen.root = softKeys;
  }

  public final int handleEvent(int from, int actionId, int panelId, int Id, Object o1, Object o2, Object obj) {
    switch (from) {
      case 90006:
        switch (actionId) {
          case 9102:
            Point start = (Point)o1;
            Point end = (Point)o2;
            Object o = this.model.getItem(panelId);
            // Integer rows are action rows; their value goes to next as the 4002 index.
            if (o instanceof RecipientEntry) {
              if (this.multiple) {
                RecipientEntry entry = (RecipientEntry)o;
                // Only a tap on the check box column toggles the selection
                if (start.x <= this.layout.bounds.width - FontCache.fontHeight - 8 ||
                    end.x <= this.layout.bounds.width - FontCache.fontHeight - 8) break;
                entry.selected = !entry.selected;
                this.layout.repaintRow(panelId);
              } else {
                RecipientEntry entry = (RecipientEntry)o;
                entry.selected = true;
                // Behaves like pressing Ok, and the picker then collects every entry marked
                // selected.
                next.handleEvent(900000, 4000, 0, 0, null, null, null);
              }
            } else {
              int index = ((Integer)o).intValue();
              next.handleEvent(900000, 4002, index, 0, null, null, null);
            }
            break;
          case 9103:
            // Sets the soft-key label to "Select" on an entry and "Open" on an action row, then
            // marks the root dirty so it is redrawn.
            o = this.model.getItem(panelId);
            if (o instanceof RecipientEntry) {
              this.screen.root.name = "Select";
            } else {
              this.screen.root.name = "Open";
            }
            MainCanvas util = MainCanvas.getInstance();
            util.markRootDirty();
        }
        break;
      case 900000:
        switch (actionId) {
          default:
            next.handleEvent(from, actionId, panelId, Id, o1, o2, obj);
            break;
          case 5001:
            // The Select key works on the focused row; unlike a tap, it toggles the entry even in
            // single mode and does not submit.
            Object o = this.model.getItem(this.layout.viewState.currentPage);
            if (o instanceof RecipientEntry) {
              RecipientEntry entry = (RecipientEntry)o;
              entry.selected = !entry.selected;
              this.layout.repaintRow(this.layout.viewState.currentPage);
            } else {
              int index = ((Integer)o).intValue();
              next.handleEvent(900000, 4002, index, 0, null, null, null);
            }}
        break;
    }
    return 0;
  }

  public final void setMultiple(boolean multiple) {
	  // Clearing drops entries added earlier. The picker reads index 0 as "enter a phone number"
	  // and 1 as "open contacts".
	  this.model.items.removeAllElements();
	  this.model.items.addElement(new Integer(0));
	  this.model.items.addElement(new Integer(1));
    this.multiple = multiple;
    System.err.println(new StringBuffer().append("editor multiple = ").append(this.multiple).toString());
    this.recipientFilter.multiSelect = multiple;
    RecipientItemRenderer filter = this.recipientFilter;
    // Moves the renderer focus back to the first row.
    filter.focusedIndex = 0;
    this.model.notifySelection();
  }

  public final Component getView() {
    return this.screen;
  }

  public final void addRecipients(ModCountVector recipients) {
    for (int i = 0; i < recipients.size(); ++i) {
      PeerRecord p = (PeerRecord)recipients.elementAt(i);
      // Each PeerRecord's name, host and named flag become a Recipient. No duplicate check is made
      // here.
      this.model.items.addElement(new RecipientEntry(new Recipient(p.name, p.host, p.named)));
    }
    this.model.notifySelection();
  }
}
