/*
 * A bottom panel with a title label above a two-row list and a soft-key menu held in root.
 * Choosing index 1 swaps the list for a FileListForm in mode 2 and switches to the Open/Back menu.
 * Any other index reports at once and closes. Event 30002 sizes the panel and places it, 30003
 * paints its border lines, and Back in the browser may return to the root list.
 */
package unnamed;

/**
 * Save-to picker: app storage gives 90006/100235, a phone folder gives 100234 with the FileEntry for fileName; target rides along.
 */
public final class SaveDialog extends RootLayer {
    public String fileName;

    private ScrollList rootView;
    private ListViewLayout rootList;
    private FileListForm browser;
    private RecordData selectMenu;
    private RecordData folderMenu;

    public SaveDialog(String title) {
        super(new StackLayout());
        LabelItem label = new LabelItem(title, 0, 0x404040, 4, 0, 2, 0);
        label.setDividers(false, true);
        label.backgroundImage = ImageCache.load("/label.png").image;
        this.insertChild(label, "", 0);

        ItemList data = new ItemList();
        data.items.addElement(new Tag(1, "App Filesystem"));
        data.items.addElement(new Tag(2, "Phone Filesystem"));
        RecordSource renderer = (RecordSource)RuntimeUtils.getAttribute("default.renderer.list");
        this.rootList = new ListViewLayout(data, renderer, FontCache.fontHeight + 4, FontCache.fontHeight + 4);
        this.rootList.listener = this;
        this.rootView = new ScrollList(this.rootList);
        this.insertChild(this.rootView, "", 1);

        // Soft-key codes 4 and 5 select and leave the root list, while 101 and 102 open and go
        // back in the browser. Both arrive as 900000 events.
        this.selectMenu = new RecordData(1, this, 7, "", -1, "Select", 4, "Back", 5, null, 1);
        this.folderMenu = new RecordData(1, this, 7, "", -1, "Open", 101, "Back", 102, null, 1);
        this.root = this.selectMenu;
    }

    public final int handleEvent(int type, int param, int x, int y, Object t1, Object t2, Object t3) {
        switch (type) {
        case 30002:
            int lineHeight = FontCache.fontHeight + 4;
            // In this event param is the width and x the available height. The root list counts 2
            // rows, and the browser counts its adapter's answer to 90006/100, but never fewer than
            // 5.
            int lines = this.browser != null ? Math.max(5, this.browser.getList().adapter.handleEvent(90006, 100, 0, 0, null, null, null)) : 2;
            // The list is capped at 90% of the height. With rows of 14 px and a height of 200, 5
            // rows give min(69, 180) = 69.
            int listHeight = Math.min(lines * lineHeight - 1, x * 9 / 10);
            if (this.browser != null) {
                this.browser.getListContainer().setPreferredSize(param, listHeight);
            } else {
                this.rootList.setPreferredSize(param, listHeight);
            }
            this.bounds.width = param;
            // The panel is the list plus fontHeight + 14, and its y places it flush with the
            // bottom of the available height.
            this.bounds.height = listHeight + FontCache.fontHeight + 14;
            this.layout.addListener(this);
            this.bounds.x = 0;
            this.bounds.y = x - this.bounds.height;
            break;
        case 30003:
            // Children are painted first, so the black lines land on top of them along the top and
            // bottom edges.
            super.handleEvent(type, param, x, y, t1, t2, t3);
            GraphicsWrapper g = (GraphicsWrapper)t1;
            g.setColor(0x000000);
            g.drawLine(0, 0, this.bounds.width, 0);
            g.drawLine(0, this.bounds.height, this.bounds.width, this.bounds.height);
            break;
        case 90006:
            switch (param) {
            case 9102:
                // With code 9102, x carries the chosen row index.
                choose(x);
                break;
            case 10023:
                if (this.listener != null) {
                    // t1 from the browser is passed on unchanged before the panel closes.
                    this.listener.handleEvent(90006, 100234, 0, 0, t1, this.target, null);
                }
                MainCanvas.getInstance().removeWidget(this);
                break;
            }
            break;
        case 900000:
            switch (param) {
            case 4:
                // The select soft key takes the root list's current page as the row and follows
                // the same path as 9102.
                choose(this.rootList.viewState.currentPage);
                break;
            case 5:
                MainCanvas.getInstance().removeWidget(this);
                break;
            case 101:
                this.browser.title = this.fileName;
                this.browser.sendSelection();
                break;
            case 102:
                // The panel returns to the root list only when getSelectedItem returns false.
                // Otherwise the browser stays open.
                if (!this.browser.getSelectedItem()) {
                    this.removeChild(this.browser);
                    this.browser = null;
                    this.insertChild(this.rootView, "", 1);
                    this.focus(this.rootView);
                    this.root = this.selectMenu;
                    relayoutPanel();
                }
                break;
            }
            break;
        default:
            return super.handleEvent(type, param, x, y, t1, t2, t3);
        }
        return 0;
    }

    private void choose(int index) {
        // Only index 1 opens the browser. Any other index reports 100235 and closes the panel.
        if (index != 1) {
            if (this.listener != null) {
                this.listener.handleEvent(90006, 100235, 0, 0, null, this.target, null);
            }
            MainCanvas.getInstance().removeWidget(this);
            return;
        }
        // The root list leaves before the browser takes child slot 1, so the label stays at slot
        // 0.
        this.removeChild(this.rootView);
        this.browser = new FileListForm();
        this.browser.mode = 2;
        this.browser.title = this.fileName;
        this.browser.listener = this;
        this.insertChild(this.browser, "", 1);
        this.focus(this.browser);
        this.root = this.folderMenu;
        relayoutPanel();
    }

    private void relayoutPanel() {
        // Runs the 30002 sizing again with the canvas content size, because the row count changes
        // between the root list and the browser, then repaints.
        this.handleEvent(30002, MainCanvas.getInstance().contentSize.width, MainCanvas.getInstance().contentSize.height, 0, null, null, null);
        MainCanvas.getInstance().refreshAll();
    }
}
