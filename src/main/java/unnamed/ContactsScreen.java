/*
 * Builds the contacts screen: a title label over a scrolling list drawn by ContactItemRenderer,
 * plus an Options menu tree, all in one container that getView returns. Callers supply rows
 * through setContacts and setTitle. handleEvent recomputes which menu entries show for the
 * selected contact and turns list activation into Open. It also passes the selected contact, or
 * null, to the superclass for other commands. The commands array holds the five menu nodes whose
 * visibility depends on the selection.
 */
package unnamed;

public class ContactsScreen extends Scene {

    private ListViewLayout list;
    private RecordSource renderer;
    private Container form;
    private TreeNode[] commands  = new TreeNode[5];
    private ItemList model;
    private LabelItem titleItem;

    public ContactsScreen() {
        MainCanvas.getInstance();
        MainCanvas.warmUp();
        ItemLayoutPanel layoutPanel = ScreenBuilder.buildScreen(this);
        
        this.renderer = new ContactItemRenderer();
        this.model = new ItemList();
        // The list gets two row heights, one font height plus 4 and three font heights plus 4.
        // With a 16-pixel font these are 20 and 52.
        this.list = new ListViewLayout(model, this.renderer, FontCache.fontHeight + 4, FontCache.fontHeight * 3 + 4);
        this.list.listener = this;
        this.titleItem = new LabelItem("Contacts ({0})", 0, 0xFFFFFF);
        this.titleItem.setDividers(false, true);
        this.titleItem.backgroundImage = ImageCache.load("/label.png").image;
        ScrollList scrollList = new ScrollList(this.list);
        this.form = new Container(new StackLayout());
        // The layout panel and plugins go in first, and the title and scroll list are then
        // inserted at positions 0 and 1.
        this.form.insertChild(layoutPanel, "", 0);
        HttpTransfer.loadPlugins(this.form);
        this.form.insertChild(this.titleItem, "", 0);
        this.form.insertChild(scrollList, "", 1);
        this.form.focus(scrollList);

        // Build the options menu
        this.commands[0] = new TreeNode("Open", 9790001);
        this.commands[1] = new TreeNode("Search", 1);
        this.commands[2] = new TreeNode("Global List Search", 2);
        // New is kept outside commands, so the hiding loop below never touches it.
        TreeNode newCommand = new TreeNode("New", 10, 0, 2);

        TreeNode[] manageItems = new TreeNode[4];
        manageItems[0] = new TreeNode("New", 10, 0, 2);
        manageItems[1] = new TreeNode("Edit", 11);
        (manageItems[2] = new TreeNode("Delete", 12, 0, 8)).expanded = true;
        manageItems[3] = new TreeNode("Send Contact via Email", 13);
        this.commands[3] = new TreeNode("Manage", manageItems);

        TreeNode[] actionItems = new TreeNode[5];
        (actionItems[0] = new TreeNode("Send Email", 20)).expanded = true;
        actionItems[1] = new TreeNode("Make Smart Call", 21);
        (actionItems[2] = new TreeNode("Send Smart SMS", 22)).expanded = true;
        actionItems[3] = new TreeNode("Make Call", 23);
        actionItems[4] = new TreeNode("Send SMS", 24);
        this.commands[4] = new TreeNode("Action", actionItems, true);

        TreeNode menu = new TreeNode("Options", new TreeNode[] {
            this.commands[0],
            this.commands[1],
            this.commands[2],
            newCommand,
            this.commands[3],
            this.commands[4],
            new TreeNode("Recent Contacted List", 40),
            new TreeNode("Navigate to", new TreeNode[] {
                new TreeNode("First item", 100, 1, 1), new TreeNode("Last item", 100, 2, 9)
            })
        }, true);

        // Every selection-dependent command starts hidden until event 4000131 sets it. New, Recent
        // Contacted List and Navigate to stay as built.
        for (int i = 0; i < this.commands.length; i++) {
            this.commands[i].visible = false;
        }

        menu.create();
        form.background = 0xFFFFFF;
        form.root = new RecordData(1, this, 7, "", 2, "Open", 9790001, "Back", 9790002, menu, 1);
    }

    public final int handleEvent(int cm, int translatedKey, int x, int y,
        Object gfx, Object region, Object data) {
        switch (cm) {
        case 4000131: {
            // update menu visibility for the current selection
            RuntimeUtils.getAttribute("service.info.plugins");
            final EmailAccount selection;

            // The selection is the item at viewState.currentPage, but only when the list is
            // nonempty and that index is not -1. Otherwise it is null, which hides each guarded
            // entry below.
            selection = this.model.items.size() > 0 && this.list.viewState.currentPage != -1 ? (EmailAccount) this.model.items.elementAt(this.list.viewState.currentPage) : null;
            this.commands[4].original[0].visible = selection != null && selection.hasEmail;
            this.commands[4].original[1].visible = false;
            this.commands[4].original[2].visible = false;
            this.commands[4].original[3].visible = selection != null && selection.hasName;
            // Send SMS also needs wireless messaging, so a named contact on a device without it
            // shows only Make Call.
            this.commands[4].original[4].visible = (selection != null && selection.hasName) && Features.hasWirelessMessaging;
            this.commands[4].visible = selection != null && (selection.hasName || selection.hasEmail || selection.mode != 0);
            this.commands[4].original[2].expanded = selection != null && selection.mode == 0;
            // The Action node is rebuilt after its children change, and the whole root menu is
            // rebuilt at the end.
            this.commands[4].create();
            this.commands[0].visible = this.model.items.size() > 0;

            this.commands[3].visible = this.model.items.size() > 0 && selection != null && selection.mode == 0;
            this.commands[2].visible = false;
            this.commands[1].visible = true;
            this.form.root.child.create();
            break;
        }
        case 90006: {
            switch (translatedKey) {
            case 9102:
                // List activation becomes the Open code, which reaches the 9790001 branch below.
                sendEvent(9790001);
                break;
            }
            break;
        }
        case 900000: {
            switch (translatedKey) {
            case 100: {
                // x carries the value set on the Navigate to entries. A value of 1 selects index
                // 0, and anything else selects the adapter's count minus 1, so 12 items give 11.
                if (x == 1) {
                    this.list.setSelectedIndex(0);
                } else {
                    this.list.setSelectedIndex(this.list.adapter.handleEvent(90006, 100, 0, 0, null, null, null) - 1);
                }
                break;
            }
            case 9790001:
                // Open is passed up only with at least one item and a selection, and the selected
                // contact is handed on in place of gfx.
                if (this.list.adapter.handleEvent(90006, 100, 0, 0, null, null, null) > 0 && this.list.viewState.currentPage != -1) {
                    return super.handleEvent(cm, translatedKey, x, y, this.model.items.elementAt(this.list.viewState.currentPage), region, data);
                }
                break;
            default:
                {
                    Object selection = null;
                    if (this.model.items.size() > 0 && this.list.viewState.currentPage != -1) {
                        selection = this.model.items.elementAt(this.list.viewState.currentPage);
                    }
                    return super.handleEvent(cm, translatedKey, x, y, selection, region, data);
                }
            }
            break;
        }

        default:
            {
                return super.handleEvent(cm, translatedKey, x, y, gfx, region, data);
            }
        }

        return 0;
    }

    public final Component getView() {
        return this.form;
    }

    /**
     * Swaps in the caller's vector itself and then notifies the list.
     */
    public final void setContacts(final ModCountVector results) {
        this.model.items = results;
        this.model.notifySelection();
    }

    public final void setTitle(final String title) {
        this.titleItem.setText(title);
    }

    public final void refresh() {
        this.model.notifySelection();
    }
}
