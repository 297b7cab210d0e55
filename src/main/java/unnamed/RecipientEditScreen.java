/*
 * Shows the recipient list being edited and turns keys and taps into controller commands sent
 * through next. setRecipients replaces its model's vector, so the rows are the controller's own
 * items. Select on a literal row asks the controller to open the selector for that row's kind, and
 * on an address row asks to edit that item. Delete passes the focused index, while other commands
 * such as Ok and Cancel pass through unchanged. Focus changes rewrite the soft-key labels.
 */
package unnamed;

public class RecipientEditScreen extends Scene {
    ItemList model = new ItemList();
    private Container form;
    private ListViewLayout list;
    private RecipientItemRenderer renderer = new RecipientItemRenderer(false);

    public RecipientEditScreen() {
        // Rows are fontHeight + 4 pixels high, and the renderer is built without multi-select, so
        // no checkboxes are drawn here.
        this.list = new ListViewLayout(this.model, this.renderer, FontCache.fontHeight + 4, FontCache.fontHeight + 4);
        this.list.listener = this;
        LabelItem label;
        (label = new LabelItem("Add Recipients", 0, 16777215)).setDividers(false, true);
        label.backgroundImage = ImageCache.load("/label.png").image;
        ScrollList scrollable = new ScrollList(this.list);
        this.form = new Container(new StackLayout());
        this.form.insertChild(ScreenBuilder.buildScreen(this), "", 0);
        HttpTransfer.loadPlugins(this.form);
        this.form.insertChild(label, "", 0);
        this.form.insertChild(scrollable, "", 1);
        this.form.focus(scrollable);
        // The Options menu's second entry is the one rewritten on focus changes in case 9103.
        this.form.root = new RecordData(0, this, 7, "Ok", 4012, "Select", 2003, "Cancel", 4014,
                new TreeNode("Options", new TreeNode[]{new TreeNode("Ok", 4012), new TreeNode("Delete", 4015)}, true), 1);
    }

    public final int handleEvent(int eventType, int componentId, int arg1, int arg2, Object cmdData, Object contextData, Object handlerData) {
        Object contact;
        ResultItem item;
        switch (eventType) {
            case 900000:
                switch (componentId) {
                    case 2003:
                        // currentPage serves as the focused row index.
                        item = (ResultItem) this.model.getItem(this.list.viewState.currentPage);
                        if (item.literal) {
                            this.next.handleEvent(900000, 2002, item.kind, 0, (Object) null, (Object) null, (Object) null);
                        } else {
                            this.next.handleEvent(900000, 2003, 0, 0, item, (Object) null, (Object) null);
                        }
                        break;
                    case 4015:
                        this.next.handleEvent(900000, 4015, this.list.viewState.currentPage, 0, (Object) null, (Object) null, (Object) null);
                        break;
                    default:
                        this.next.handleEvent(eventType, componentId, arg1, arg2, cmdData, contextData, handlerData);
                        break;
                }
                break;
            case 90006:
                switch (componentId) {
                    case 9102:
                        Point point = (Point) cmdData;
                        Point point2 = (Point) contextData;
                        item = (ResultItem) this.model.getItem(arg1);
                        if (item.literal) {
                            this.next.handleEvent(900000, 2002, item.kind, 0, (Object) null, (Object) null, (Object) null);
                        } else if (point.x > this.list.bounds.width - FontCache.fontHeight - 8 && point2.x > this.list.bounds.width - FontCache.fontHeight - 8) {
                            item.selected = !item.selected;
                        } else {
                            this.next.handleEvent(900000, 2003, 0, 0, item, (Object) null, (Object) null);
                        }
                        break;
                    case 9103:
                        if ((contact = this.model.getItem(arg1)) instanceof ResultItem) {
                            if (((ResultItem) contact).literal) {
                                // On a literal row the second menu entry becomes Add with command
                                // 2003; on an address row it becomes Delete with 4015.
                                this.form.root.child.original[1].label = "Add";
                                this.form.root.child.original[1].code = 2003;
                                this.form.root.name = "Add";
                            } else {
                                this.form.root.child.original[1].label = "Delete";
                                this.form.root.child.original[1].code = 4015;
                                this.form.root.name = "Select";
                            }
                        } else {
                            this.form.root.name = "Open";
                        }

                        // Marks the root dirty so the changed soft-key labels are redrawn.
                        MainCanvas.getInstance().markRootDirty();
                }
        }
        return 0;
    }

    public final Component getView() {
        return this.form;
    }

    /**
     * The vector is assigned, not copied, so changes the controller makes appear here after
     * notifySelection.
     */
    public final void setRecipients(ModCountVector recipients) {
        this.model.items = recipients;
        this.model.notifySelection();
    }
}
