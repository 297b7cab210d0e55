/*
 * Shows a scrollable list of contacts under a title label, with an Options menu whose Open and
 * Manage entries appear only when the list has contacts. Commands arrive as event 900000 and are
 * either handled here or forwarded to the base Scene with the selected contact as objA. Event
 * 4000131 recomputes menu visibility and rebuilds the menu, and setContacts and refresh replace or
 * re-announce the model's items.
 */
package unnamed;

public class ContactsScreen3 extends Scene {
    private LabelItem titleLabel;
    private ItemRenderer contacts;
    private ItemList contactModel;
    private ListViewLayout contactList;
    private Container mainForm;

    /**
     * The Open, Search and Manage nodes of the Options menu, kept so their visibility can be
     * toggled on event 4000131.
     */
    private TreeNode[] menuItems = new TreeNode[3];

    public ContactsScreen3() {
        MainCanvas.getInstance();
        MainCanvas.warmUp();

        ItemLayoutPanel menuHeader = ScreenBuilder.buildScreen(this);

        contacts = new ItemRenderer();
        contactModel = new ItemList();
        contactList = new ListViewLayout(contactModel, contacts, FontCache.fontHeight + 4, FontCache.fontHeight * 3 + 4);
        contactList.listener = this;
        titleLabel = new LabelItem("Contacts ({0})", 0x000000, 0xffffff);
        titleLabel.setDividers(false, true);
        titleLabel.backgroundImage = ImageCache.load("/label.png").image;

        ScrollList scrollList = new ScrollList(contactList);

        mainForm = new Container(new StackLayout());
        mainForm.insertChild(menuHeader, "", 0);

        HttpTransfer.loadPlugins(mainForm);

        mainForm.insertChild(titleLabel, "", 0);
        mainForm.insertChild(scrollList, "", 1);
        mainForm.focus(scrollList);

        menuItems[0] = new TreeNode("Open", 71015);
        menuItems[1] = new TreeNode("Search", 71016);
        TreeNode[] manageItems = new TreeNode[3];
        manageItems[0] = new TreeNode("New", 71017, 0, 2);
        manageItems[1] = new TreeNode("Edit", 71012);
        TreeNode deleteItem = new TreeNode("Delete", 71013, 0, 8);
        deleteItem.expanded = true;
        manageItems[2] = deleteItem;
        menuItems[2] = new TreeNode("Manage", manageItems);
        TreeNode menuItems2 =
                new TreeNode("Navigate to", new TreeNode[]{
                        new TreeNode("First item", 71019, 1, 1),
                        new TreeNode("Last item", 71019, 2, 9)});
        TreeNode optionsItem = new TreeNode("Options", new TreeNode[]{
                menuItems[0], menuItems[1], menuItems[2], menuItems2}, true);

        // All three start hidden; visibility is decided later on event 4000131.
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].visible = false;
        }

        optionsItem.create();

        mainForm.background = 0xffffff;
        mainForm.root = new RecordData(1, this, 7, "", 2, "Open", 71015,
                "Back", 71011, optionsItem, 1);
    }

    final public int handleEvent(int eventTag, int eventId, int x, int y, Object objA, Object objB, Object objC) {
        switch (eventTag) {
            case 900000: {
                switch (eventId) {
                    case 71015: {
                        // The adapter's reply to (90006, 100) serves as the item count here and in
                        // 71019. Open is forwarded only when there is at least one item and a
                        // current selection; otherwise it returns 0.
                        if (contactList.adapter.handleEvent(90006, 100, 0, 0, null, null, null) > 0
                                && contactList.viewState.currentPage != -1) {
                            return super.handleEvent(eventTag, eventId, x, y,
                                    contactModel.items.elementAt(contactList.viewState.currentPage), objB, objC);
                        }
                        break;
                    }

                    // An x of 1 jumps to index 0, and any other x selects count - 1, so with 5
                    // contacts it selects index 4.
                    case 71019: {
                        if (x == 1) {
                            contactList.setSelectedIndex(0);
                        } else {
                            contactList.setSelectedIndex(contactList.adapter.handleEvent(90006, 100, 0, 0, null, null, null) - 1);
                        }
                        break;
                    }

                    default: {
                        // objA is replaced by the selected contact, or by null when the list is
                        // empty or nothing is selected.
                        Object selectedItem = null;
                        if (contactModel.items.size() > 0 && contactList.viewState.currentPage != -1) {
                            selectedItem = contactModel.items.elementAt(contactList.viewState.currentPage);
                        }
                        return super.handleEvent(eventTag, eventId, x, y, selectedItem, objB, objC);
                    }
                }
                break;
            }

            case 90006: {
                switch (eventId) {
                    // Event 9102 is turned into the Open command, but only when the list has
                    // items.
                    case 9102: {
                        if (contactList.adapter.handleEvent(90006, 100, 0, 0, null, null, null) > 0) {
                            sendEvent(71015);
                        }
                        break;
                    }
                }
                break;
            }

            case 4000131: {
                // Open and Manage are shown only when the model holds contacts, and Search always
                // shows; the menu node under root is then rebuilt with create().
                menuItems[0].visible = contactModel.items.size() > 0;
                menuItems[2].visible = contactModel.items.size() > 0;
                menuItems[1].visible = true;

                mainForm.root.child.create();
                break;
            }

            default: {
                return super.handleEvent(eventTag, eventId, x, y, objA, objB, objC);
            }
        }

        return 0;
    }

    public final Component getView() {
        return mainForm;
    }

    /**
     * The given vector becomes the model's item list and notifySelection announces it. The screen
     * keeps that same vector, so later edits to it show after refresh.
     */
    public final void setContacts(ModCountVector contacts) {
        this.contactModel.items = contacts;
        this.contactModel.notifySelection();
    }

    public final void setTitle(String title) {
        titleLabel.setText(title);
    }

    public final void refresh() {
        this.contactModel.notifySelection();
    }
}
