/*
 * Lets the user pick recipients from a multi-select list. Its rows start as the two hint rows
 * added by populate, and addRecipients appends addresses later. Select and taps toggle address
 * rows or, on a hint row, send 2001 with the hint's value and accountId to next. Ok (4002) and
 * Cancel (4004) pass through unchanged, and the controller then reads the checked rows from model.
 */
package unnamed;

public class RecipientSelectScreen extends Scene {
    ItemList model = new ItemList();
    private Container form;
    private ListViewLayout list;
    private RecipientItemRenderer renderer = new RecipientItemRenderer(true);
    /**
     * Set by the controller before populate; the controller stamps it on each recipient taken from
     * here.
     */
    public int accountId;

    public RecipientSelectScreen() {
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
        // Unlike the editor, this screen has no Options menu.
        this.form.root = new RecordData(0, this, 7, "Ok", 4002, "Select", 2003, "Cancel", 4004, null, 1);
    }

    public final int handleEvent(int eventType, int componentId, int arg1, int arg2, Object cmdData, Object contextData, Object handlerData) {
        Object contact;
        ResultItem item;
        switch (eventType) {
            case 900000:
                int entryType;
                switch (componentId) {
                    case 2003:
                        if ((contact = this.model.getItem(this.list.viewState.currentPage)) instanceof ResultItem) {
                            item = (ResultItem) contact;
                            item.selected = !item.selected;
                            this.list.repaintRow(this.list.viewState.currentPage);
                            break;
                        }
                        // Any non-ResultItem row is taken to be an Integer hint row; in the
                        // controller, value 0 opens the address dialog and value 1 navigates.
                        entryType = ((Integer) contact).intValue();
                        this.next.handleEvent(900000, 2001, entryType, this.accountId, (Object) null, (Object) null, (Object) null);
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
                        // A tap on an address row outside the checkbox column does nothing.
                        if ((contact = this.model.getItem(arg1)) instanceof ResultItem) {
                            item = (ResultItem) contact;
                            // a tap that starts and ends on the checkbox column toggles the item
                            if (point.x > this.list.bounds.width - FontCache.fontHeight - 8 && point2.x > this.list.bounds.width - FontCache.fontHeight - 8) {
                                item.selected = !item.selected;
                                // Returning here skips the shared break, so only this row is
                                // repainted first.
                                this.list.repaintRow(arg1);
                                return 0;
                            }
                        } else {
                            // Tapping a hint row has the same effect as pressing Select on it.
                            entryType = ((Integer) contact).intValue();
                            this.next.handleEvent(900000, 2001, entryType, this.accountId, (Object) null, (Object) null, (Object) null);
                        }
                        break;
                    case 9103:
                        if ((contact = this.model.getItem(arg1)) instanceof ResultItem) {
                            // The main soft key reads Select on address rows and Open on hint
                            // rows.
                            this.form.root.name = "Select";
                        } else {
                            this.form.root.name = "Open";
                        }

                        MainCanvas.getInstance().markRootDirty();
                }
        }
        return 0;
    }

    public final Component getView() {
        return this.form;
    }

    public final void populate() {
        this.model.items.removeAllElements();
        // Rows 0 and 1 are the two hint rows, which the renderer draws from entryHints.
        this.model.items.addElement(new Integer(0));
        this.model.items.addElement(new Integer(1));
        RecipientItemRenderer renderer = this.renderer;
        renderer.focusedIndex = 0;
        this.model.notifySelection();
    }

    public final void addRecipients(ModCountVector recipients) {
        for (int i = 0; i < recipients.size(); ++i) {
            MailAddress addr = (MailAddress) recipients.elementAt(i);
            // Each address gets kind 0; when Ok is pressed, the controller builds new items
            // carrying the account id.
            this.model.items.addElement(new ResultItem(addr, 0));
        }

        this.model.notifySelection();
    }

    /**
     * Has no body, so calls to it change nothing.
     */
    public static void warmUp() {
    }
}
