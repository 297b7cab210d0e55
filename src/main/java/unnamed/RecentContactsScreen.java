/*
 * Shows the list of recently used contacts under a fixed title. Two softkey sets are prepared:
 * commands[0] with Send Email, Options and Back for a filled list, and commands[1] with only Back
 * for an empty one. setContacts and refreshCommands choose between them by list size. Menu codes
 * 100–103 and Back 110 are handled by ContactActionController.
 */
package unnamed;

// screen to display list with recent contacts
public class RecentContactsScreen extends Scene {

	private ListViewLayout list;
	private RecentContactRenderer renderer;
	private ItemList model;
	private LabelItem titleLabel;
	private Container form;
	/**
	 * Slot 0 is the filled-list softkey set and slot 1 the empty-list set.
	 */
	private RecordData[] commands = new RecordData[2];

	public RecentContactsScreen() {
		super();

		ItemLayoutPanel mainMenu = ScreenBuilder.buildScreen(this);
		this.renderer = new RecentContactRenderer();
		this.model = new ItemList();
		this.list = new ListViewLayout(this.model, this.renderer, FontCache.fontHeight + 4,
				FontCache.fontHeight + 4);
		this.list.listener = this;

		// create the title ...
		this.titleLabel = new LabelItem("Recent used contacts", 0, 0xFFFFFF);
		this.titleLabel.setDividers(false, true);
		this.titleLabel.backgroundImage = ImageCache.load("/label.png").image;

		ScrollList scrollList = new ScrollList(this.list);
		this.form = new Container(new StackLayout());
		this.form.insertChild(mainMenu, "", 0);
		HttpTransfer.loadPlugins(this.form);
		this.form.insertChild(this.titleLabel, "", 0);
		this.form.insertChild(scrollList, "", 1);
		this.form.focus(scrollList);

		// softkeys for a filled and for an empty list
		TreeNode[] options = new TreeNode[4];
		options[0] = new TreeNode("Send Email", 100);
		TreeNode addToContact = new TreeNode("Add to Contact", 101);
		addToContact.expanded = true;
		options[1] = addToContact;
		options[2] = new TreeNode("Delete", 102);
		TreeNode deleteAll = new TreeNode("Delete All", 103);
		deleteAll.expanded = true;
		options[3] = deleteAll;
		this.commands[0] = new RecordData(1, this, 7, "", 2, "Send Email", 100, "Back", 110,
				new TreeNode("Options", options), 1);
		this.commands[1] = new RecordData(1, this, 2, "", -1, "", -1, "Back", 110, null, 1);
		// Starts with the empty-list softkeys until contacts arrive.
		this.form.root = this.commands[1];
	}

	public final Component getView() {
		return this.form;
	}

	public final void setContacts(ModCountVector items) {
		this.model.items = items;
		if (this.model.items.size() == 0) {
			this.form.root = this.commands[1];
		} else {
			this.form.root = this.commands[0];
		}
		this.model.notifySelection();
	}

	public final int getSelectedIndex() {
		// Returns the list's currentPage as the focused row index, or -1 when none is focused.
		return this.list.viewState.currentPage;
	}

	public final void refreshCommands() {
		if (this.model.items.size() == 0) {
			this.form.root = this.commands[1];
		} else {
			this.form.root = this.commands[0];
		}
		this.model.notifySelection();
	}
}
