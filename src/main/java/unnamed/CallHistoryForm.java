/*
 * Shows the call history as a scrolling list of entries, under a title and above panels from
 * ScreenBuilder and HttpTransfer. The entries come from outside through setEntries and reload.
 * Menu and soft-key commands 403 to 406 are passed up with the selected entry as their data.
 * Everything else goes to Scene unchanged.
 */
package unnamed;

public class CallHistoryForm extends Scene {
	private LabelItem titleItem;
	private ItemList items;
	private ServiceRowRenderer renderer;
	private ListViewLayout list;
	private Container container;

	public CallHistoryForm() {
		Component panel = ScreenBuilder.buildScreen(this);
		this.renderer = new ServiceRowRenderer();
		this.items = new ItemList();
		this.list = new ListViewLayout(this.items, this.renderer,
				(4 + (FontCache.fontHeight << 1)), (4 + (3 * FontCache.fontHeight)));
		this.list.listener = this;
		this.titleItem = new LabelItem("Call History", 0, 16777215);
		this.titleItem.setDividers(false, true);
		this.titleItem.backgroundImage = ImageCache.load("/label.png").image;
		ScrollList scrollList = new ScrollList(this.list);
		this.container = new Container(new StackLayout());
		this.container.insertChild(panel, "", 0);
		HttpTransfer.loadPlugins(this.container);
		this.container.insertChild(this.titleItem, "", 0);
		this.container.insertChild(scrollList, "", 1);
		this.container.focus(scrollList);
		this.container.background = 16777215;
		// The command ids 406, 403, 404 and 405 are the ones CallEventHandler acts on under event
		// 900000.
		TreeNode[] options = new TreeNode[4];
		TreeNode viewDetail = new TreeNode("View Detail", 406);
		viewDetail.expanded = true;
		options[0] = viewDetail;
		options[1] = new TreeNode("Make a call", 403);
		TreeNode sendMessage = new TreeNode("Send message", 404);
		sendMessage.expanded = true;
		options[2] = sendMessage;
		options[3] = new TreeNode("Add to Contact", 405);
		RecordData softkeys = new RecordData(1, this, 7, "", -1, "Call", 403,
				"Back", 402, new TreeNode("Options", options, true), 1);

		Component view = this.container;
		view.root = softkeys;
	}

	public final int handleEvent(int event, int cmd, int keyCode, int charCode,
			Object data, Object extra, Object extra2) {
		switch (event) {
		case 900000:
			switch (cmd) {
			case 403:
			case 404:
			case 405:
			case 406:
				// When the list has a current row, that row's item replaces data and the case
				// falls through into the default call to super. With an empty list or no
				// selection, data passes through unchanged.
				if (this.items.items.size() > 0) {
					ListViewLayout layout = this.list;
					if (layout.viewState.currentPage != -1) {
						layout = this.list;
						data = this.items.getItem(layout.viewState.currentPage);
					}
				}
			default:
				return super.handleEvent(event, cmd, keyCode, charCode, data, extra,
						extra2);
			}
		default:
			return super.handleEvent(event, cmd, keyCode, charCode, data, extra, extra2);
		}
	}

	public final Component getView() {
		return this.container;
	}

	/**
	 * Replaces the backing vector itself rather than copying it, then notifies the model so the
	 * list redraws.
	 */
	public final void setEntries(ModCountVector entries) {
		this.items.items = entries;
		this.items.notifySelection();
	}

	public final void reload() {
		this.list.reload();
	}

	public final void update() {
		this.renderer.release();
	}
}
