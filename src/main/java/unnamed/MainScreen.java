/*
 * Builds and runs a list screen made of a header, plugin widgets, a title label and a scrolling
 * list. The list's rows are drawn by a ContactCellRenderer over an ItemList, with Open and Back
 * softkeys and an Options menu. Commands of event 900000 are forwarded to the superclass with the
 * focused list item in arg1. setItems swaps the list's data, and refresh only re-notifies it.
 */
package unnamed;

public class MainScreen extends Scene {
	/**
	 * Five slots, of which only slot 1 (Search) and slot 4 (Action) are filled. The constructor
	 * hides each filled slot.
	 */
	private TreeNode[] menuItems = new TreeNode[5];
	private ContactCellRenderer cellRenderer;
	private ItemList contactSource;
	private ListViewLayout scrollView;
	private LabelItem titleLabel;
	private Container form;

	public MainScreen() {
		MainCanvas.getInstance();
		MainCanvas.warmUp();
		ItemLayoutPanel header;
		header = ScreenBuilder.buildScreen(this);
		this.cellRenderer = new ContactCellRenderer();
		contactSource = new ItemList();
		// Two row heights are passed, both derived from the font height; with fontHeight 12 they
		// are 16 and 40.
		this.scrollView = new ListViewLayout(contactSource, this.cellRenderer, FontCache.fontHeight + 4, FontCache.fontHeight * 3 + 4);
		this.scrollView.listener = this;
		this.titleLabel = new LabelItem("", 0, 16777215);
		this.titleLabel.setDividers(false, true);
		this.titleLabel.backgroundImage = ImageCache.load("/label.png").image;
		ScrollList scrollList;
		scrollList = new ScrollList(this.scrollView);
		form = new Container(new StackLayout());
		this.form.insertChild(header, "", 0);
		HttpTransfer.loadPlugins(this.form);
		this.form.insertChild(this.titleLabel, "", 0);
		this.form.insertChild(scrollList, "", 1);
		this.form.focus(scrollList);

		TreeNode optionsMenu;
		TreeNode searchMenu;
		this.menuItems[1] = new TreeNode("Search", 1);
		searchMenu = new TreeNode("Send Smart SMS", 22);
		searchMenu.expanded = true;

		TreeNode sendEmailMenu = new TreeNode("Send Email", 20);
		sendEmailMenu.expanded = true;
		TreeNode actionMenu = new TreeNode("Action", new TreeNode[]{sendEmailMenu, new TreeNode("Smart Call", 21), new TreeNode("Smart SMS", 22)}, true);
		actionMenu.expanded = true;
		this.menuItems[4] = actionMenu;

		optionsMenu = new TreeNode(
				"Options",
				new TreeNode[]{
						this.menuItems[1],
						searchMenu,
						actionMenu,
						new TreeNode("Navigate to", new TreeNode[]{new TreeNode("First item", 100, 1, 1), new TreeNode("Last item", 100, 2, 9)})}, true);
		TreeNode[] nodes;
		int i = 0;
		// Hides every non-null menu slot; event 4000131 later makes Search visible again.
		do {
			if (i >= (nodes = this.menuItems).length) {
				break;
			}

			TreeNode menuItem;
			if ((menuItem = nodes[i]) != null) {
				menuItem.visible = false;
			}

			++i;
		} while (true);

		optionsMenu.create();
		this.form.background = 16777215;
		// The softkeys are bound to command 9790001 for Open and 9790002 for Back.
		this.form.root = new RecordData(1, this, 7, "", 2, "Open", 9790001, "Back", 9790002, optionsMenu, 1);
	}

	public final int handleEvent(int eventType, int command, int param1, int param2, Object arg1, Object arg2, Object arg3) {
		switch (eventType) {
			case 90006:
				switch (command) {
					case 9102:
						// Activating a row (9102) is turned into the Open command.
						this.sendEvent(9790001);
						break;
				}

				break;
			case 900000:
				switch (command) {
					case 100:
						// param1 1 selects the first row. Any other value selects the last row,
						// using the row count the adapter returns for 90006/100; with 5 rows that
						// is index 4.
						if (1 == param1) {
							this.scrollView.setSelectedIndex(0);
						} else {
							this.scrollView.setSelectedIndex(this.scrollView.adapter.handleEvent(90006, 100, 0, 0, null, null, null) - 1);
						}

						break;
					case 9790001:
						// open only when an item is actually focused
						if (this.scrollView.adapter.handleEvent(90006, 100, 0, 0, null, null, null) > 0 && this.scrollView.viewState.currentPage != -1) {
							return super.handleEvent(eventType, command, param1, param2, this.contactSource.items.elementAt(this.scrollView.viewState.currentPage), arg2, arg3);
						}
						break;
					default:
						Object rawContact = null;
						// Every other command is forwarded with the focused item in place of the
						// caller's arg1. That item is null when the list is empty or nothing is
						// focused.
						if (this.contactSource.items.size() > 0 && this.scrollView.viewState.currentPage != -1) {
							rawContact = this.contactSource.items.elementAt(this.scrollView.viewState.currentPage);
						}
						return super.handleEvent(eventType, command, param1, param2, rawContact, arg2, arg3);
				}

				break;
			case 4000131:
				String[] plugins = (String[]) RuntimeUtils.getAttribute("service.info.plugins");
				"1".equals(plugins[1]);
				"1".equals(plugins[2]);
				if (this.contactSource.items.size() > 0 && this.scrollView.viewState.currentPage != -1) {
					this.contactSource.items.elementAt(this.scrollView.viewState.currentPage);
				}

				// Shows Search again and rebuilds the options menu so the change takes effect.
				this.menuItems[1].visible = true;

				if (this.form.root.child != null) {
					this.form.root.child.create();
				}

				break;
			default:
				return super.handleEvent(eventType, command, param1, param2, arg1, arg2, arg3);
		}

		return 0;
	}

	public final Component getView() {
		return this.form;
	}

	public final void setTitle(String left) {
		this.titleLabel.setText(left);
	}

	public final void setItems(ModCountVector data) {
		// The given vector becomes the list's data; callers pass either the full list or search
		// results.
		this.contactSource.items = data;
		this.contactSource.notifySelection();
	}

	public final void refresh() {
		// Re-notifies the list without replacing its data.
		this.contactSource.notifySelection();
	}
}
