/*
 * Displays the account list: a header, an "Accounts" label and a scrolling list whose items are
 * the account Configs. The controller set as next fills and changes the list through setAccounts,
 * addAccount, updateAccount and removeAccount. It reads the highlighted entry through
 * getSelectedAccount, which also records that entry's position for updateAccount.
 */
package unnamed;

public class AccountListScreen extends Scene {

    private ListViewLayout listControl;
    private Container root;
    private ItemList itemList;

    /**
     * Options menu (Add, Edit, Delete), attached to the soft keys only while the list has entries.
     */
    private TreeNode focus;

    public AccountListScreen() {
        RecordSource renderer = ((RecordSource) RuntimeUtils
                .getAttribute("default.renderer.list"));
        ItemLayoutPanel scene_header = ScreenBuilder.buildScreen(this);
        LabelItem scene_subheader = new LabelItem("Accounts", 0, 0xFFFFFF);
        scene_subheader.setDividers(false, true);
        scene_subheader.backgroundImage = ImageCache.load("/label.png").image;

        this.itemList = new ItemList();
        this.listControl = new ListViewLayout(this.itemList, renderer,
                FontCache.fontHeight + 4, FontCache.fontHeight + 4);

        this.listControl.listener = this;

        ScrollList content_scroller = new ScrollList(this.listControl);

        this.root = new Container(new StackLayout());
        this.root.insertChild(scene_header, "", 0);

        HttpTransfer.loadPlugins(this.root);
        this.root.insertChild(scene_subheader, "", 0);
        this.root.insertChild(content_scroller, "", 1);

        this.root.focus(content_scroller);

        this.focus = new TreeNode("Options", new TreeNode[] {
                new TreeNode("Add", 7803),
                new TreeNode("Edit", 7804),
                new TreeNode("Delete", 7805, 0, 8)
        });

        // Soft key record; the command ids 7803, 7804 and 7802 match the controller's 900000
        // cases.
        this.root.root = new RecordData(1, this, 3,
                "Add", 7803, "Edit", 7804, "Back", 7802, null, 1);
    }

    public final int handleEvent(int event, int id, int param, int extra, Object data, Object text, Object value) {
        switch (event) {
            case 90006:
                switch (id) {
                    case 9102:
                        // Event 90006 with id 9102 is turned into the Edit command 7804 and sent
                        // to next.
                        return this.next.handleEvent(900000, 7804, 0, 0, null, null, null);
                }
                return 0;
            default:
                return super.handleEvent(event, id, param, extra, data, text, value);
        }

    }

    public final Component getView() {
        return this.root;
    }

    public final void setAccounts(ModCountVector accounts) {
        this.itemList.items = accounts;
        this.itemList.notifySelection();
        // An empty list gets level 3 and no options menu, so Edit and Delete are not offered;
        // otherwise it gets level 7 with the menu.
        if (this.itemList.items.size() == 0) {
            this.root.root.level = 3;
            this.root.root.child = null;
        } else {
            this.root.root.level = 7;
            this.root.root.child = this.focus;
        }
        MainCanvas.getInstance().markRootDirty();
    }

    public final Config getSelectedAccount() {
        ListViewLayout list = this.listControl;
        // The list's currentPage is the highlighted row; an empty list has no entry to return.
        int index = list.viewState.currentPage;

        Config account = (Config) this.itemList.items.elementAt(index);
        // remember the list position so an edited copy can be written back
        account.set(2147483645, index);
        return account;
    }

    public final void removeAccount(Config removed) {
        int index = 0;
        Config tmp;
        // Compares each entry's email (key 2) with the removed account's key 1001; only the first
        // match is removed.
        while (index < this.itemList.items.size()) {
            tmp = ((Config) this.itemList.items.elementAt(index));
            if (tmp.getString(2, "").equals(removed.getString(1001, ""))) {
                this.itemList.items.removeElementAt(index);
                this.itemList.notifySelection();
                return;
            }

            ++index;
        }

    }

    public final void addAccount(Config config) {
        this.itemList.items.addElement(config);
        this.itemList.notifySelection();
    }

    public final void updateAccount(Config accountConfig) {
        // Position stored by getSelectedAccount; with -1 no entry is replaced and listeners are
        // only notified.
        int oldPosition = accountConfig.getInt(2147483645, -1);
        if (oldPosition != -1) {
            Config oldAccount = (Config) this.itemList.items.elementAt(oldPosition);
            accountConfig.putAll(oldAccount);
        }

        this.itemList.notifySelection();
    }
}
