/*
 * Abstract base for list screens that starts with an empty item vector and a new file entry, and
 * returns its list view and scrolling container to callers; subclasses supply the selection
 * methods.
 */
package unnamed;

public abstract class BaseListScreen
  extends Container
{
  FileEntry store;
  ModCountVector items;
  String title;
  int mode = 1;
  protected ScrollList container;
  protected ListViewLayout list;
  ItemList model;
  
  public BaseListScreen(ChildContainer layout) {
    super(layout);
    this.items = new ModCountVector();
    this.store = FileEntry.create("", "");
  }
  
  public abstract void sendSelection();
  
  public abstract boolean getSelectedItem();
  
  public final ListViewLayout getList() {
    return this.list;
  }
  
  public final ScrollList getListContainer()
  {
    return this.container;
  }
}
