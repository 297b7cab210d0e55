/*
 * The scene shows the picker's current recipient list, a header entry followed by recipient
 * entries, and turns user actions into commands for next. A tap or 3999 on the header sends 4006
 * to open the editor. A tap on an entry's check-box column toggles it, and a tap elsewhere sends
 * 4007 with the entry for editing. Focus changes swap the Options menu's second item between
 * Delete (4005) and Add (3999). 4005 sends the focused index so that next can remove that row.
 */
package unnamed;

public class RecipientListScreen extends Scene {
  ItemList model = new ItemList();
  private RecipientItemRenderer recipientFilter = new RecipientItemRenderer(false);
  private ListViewLayout layout = new ListViewLayout(this.model, this.recipientFilter, 2 * FontCache.fontHeight + 4, 2 * FontCache.fontHeight + 4);
  private Container screen;

  public RecipientListScreen() {
    LabelItem label;
    this.layout.listener = this;
    label = new LabelItem("Add Recipients", 0, 16777215);
    label.setDividers(false, true);
    label.backgroundImage = ImageCache.load("/label.png").image;
    ScrollList scroll = new ScrollList(this.layout);
    this.screen = new Container(new StackLayout());
    this.screen.insertChild(ScreenBuilder.buildScreen(this), "", 0);
    HttpTransfer.loadPlugins(this.screen);
    this.screen.insertChild(label, "", 0);
    this.screen.insertChild(scroll, "", 1);
    this.screen.focus(scroll);
    RecordData softKeys = new RecordData(0, this, 
    		7, "Ok", 4003, "Select", 3999, "Cancel", 4004, 
    		new TreeNode("Options", new TreeNode[] {
    				new TreeNode("Ok", 4003), 
    				new TreeNode("Delete", 4005)}, true), 1);
    this.screen.root = softKeys;
  }

  public final void setMultiple(boolean multiple) {
    System.err.println("CallSMSRecipientListEditorUI.set_multiple");
    // The renderer is set to single-select whatever value is passed.
    this.recipientFilter.multiSelect = false;
  }

  public final int handleEvent(int from, int action, int index, int extra, Object data1, Object data2, Object data3) {
    switch (from) {
      case 90006:
        switch (action) {
          case 9102:
            Point start = (Point)data1;
            Point end = (Point)data2;
            // The cast assumes every item is a RecipientEntry, which holds for the vector the
            // picker hands to setRecipients.
            RecipientEntry entry = (RecipientEntry)this.model.getItem(index);
            if (entry.isHeader) {
              next.handleEvent(900000, 4006, 0, 0, null, null, null);
              break;
            }
            // A tap on the check box column toggles the selection, elsewhere it edits the entry
            if (start.x > this.layout.bounds.width - FontCache.fontHeight - 8 && end.x > this.layout.bounds.width - FontCache.fontHeight - 8) {
              entry.selected = !entry.selected;
              break;
            }
            next.handleEvent(900000, 4007, 0, 0, entry, null, null);
            break;
          case 9103:
            Object o = this.model.getItem(index);
            if (o instanceof RecipientEntry) {
              RecipientEntry r = (RecipientEntry)o;
              if (!r.isHeader) {
                // original[1] is the second Options item. Over an entry it deletes the entry; over
                // the header it becomes Add (3999), which the branch below turns into opening the
                // editor.
                this.screen.root.child.original[1].label = "Delete";
                this.screen.root.child.original[1].code = 4005;
                this.screen.root.name = "Select";
              } else {
                this.screen.root.child.original[1].label = "Add";
                this.screen.root.child.original[1].code = 3999;
                this.screen.root.name = "Add";
              }
            } else {
              this.screen.root.name = "Open";
            }
            MainCanvas util = MainCanvas.getInstance();
            util.markRootDirty();
        }
        break;
      case 900000:
        switch (action) {
          default:
            next.handleEvent(from, action, index, extra, data1, data2, data3);
            break;
          case 3999:
            // Works on the focused row, with the same header-or-entry split as a tap.
            RecipientEntry entry = (RecipientEntry)this.model.getItem(this.layout.viewState.currentPage);
            if (entry.isHeader) {
              next.handleEvent(900000, 4006, 0, 0, null, null, null);
              break;
            }
            next.handleEvent(900000, 4007, 0, 0, entry, null, null);
            break;
          case 4005:
            // Only the focused index is sent; the picker looks up the entry and refuses to delete
            // the header.
            next.handleEvent(900000, 4005, this.layout.viewState.currentPage, 0, null, null, null);
        }
        break;
    }
    return 0;
  }

  public final Component getView() {
    return this.screen;
  }

  public final void setRecipients(ModCountVector v) {
    // The vector is stored by reference, so removals made through model.items also change the
    // picker's own list.
    this.model.items = v;
    this.model.notifySelection();
  }
}
