/*
 * Shows a list of PIM contacts with a title label and an Options menu whose Action entries depend
 * on the focused contact. Event 4000131 recomputes which actions are visible from the focused
 * entry's label, its details and the plugin flags. Other command events are forwarded to the base
 * class with the focused item in place of param4, so the controller receives the ContactEntry as
 * param1. "Navigate to" is handled locally by moving the selection to the first or last row.
 */
package unnamed;

// screen listing PIM contacts
public class ContactListScreen extends Scene {

	private ItemList model;
	private ListViewLayout list;
	private ContactEntryRenderer itemRenderer;
	private Container form;
	private LabelItem titleLabel;
	/**
	 * Only slots 1 (Search) and 4 (Action) are filled; every other slot stays null, which the loop
	 * below skips.
	 */
	private TreeNode[] commands = new TreeNode[5];

	public ContactListScreen() {
		MainCanvas.getInstance();
		MainCanvas.warmUp();

		ItemLayoutPanel mainMenu = ScreenBuilder.buildScreen(this);
		this.itemRenderer = new ContactEntryRenderer();

		this.model = new ItemList();
		// The collapsed row holds one text line and the focused row holds three (name, email,
		// details); with a fontHeight of 14 that gives 18 and 46 px.
		this.list = new ListViewLayout(this.model, this.itemRenderer, FontCache.fontHeight + 4,
				FontCache.fontHeight * 3 + 4);
		this.list.listener = this;

		// create the title ...
		this.titleLabel = new LabelItem("", 0, 0xFFFFFF);
		this.titleLabel.setDividers(false, true);
		this.titleLabel.backgroundImage = ImageCache.load("/label.png").image;

		ScrollList scrollList = new ScrollList(this.list);
		this.form = new Container(new StackLayout());
		this.form.insertChild(mainMenu, "", 0);
		HttpTransfer.loadPlugins(this.form);
		this.form.insertChild(this.titleLabel, "", 0);
		this.form.insertChild(scrollList, "", 1);
		this.form.focus(scrollList);

		TreeNode optionsNode; {
			this.commands[1] = new TreeNode("Search", 1);

			TreeNode[] actions = new TreeNode[5];
			TreeNode sendEmail = new TreeNode("Send Email", 20);
			sendEmail.expanded = true;
			actions[0] = sendEmail;
			actions[1] = new TreeNode("Smart Call", 21);
			TreeNode smartSms = new TreeNode("Smart SMS", 22);
			smartSms.expanded = true;
			actions[2] = smartSms;
			actions[3] = new TreeNode("Call", 23);
			actions[4] = new TreeNode("SMS", 24);
			TreeNode actionNode = new TreeNode("Action", actions, true);
			actionNode.expanded = true;
			this.commands[4] = actionNode;

			optionsNode = new TreeNode("Options", new TreeNode[] {
					this.commands[1],
					this.commands[4],
					new TreeNode("Navigate to", new TreeNode[] {
						new TreeNode("First item", 100, 1, 1),
						new TreeNode("Last item", 100, 2, 9)})}, true);

			int commandCount = this.commands.length;
			for (int i = 0; i < commandCount; i++) {
				TreeNode command;
				if ((command = this.commands[i]) != null) {
					// Every command starts hidden until event 4000131 decides visibility from the
					// focused contact.
					command.visible = false;
				}
			}

			optionsNode.create();
		}

		this.form.background = 0xFFFFFF;
		// Back sends 9790002, which ContactSearchController uses either to leave search results or
		// to leave the screen.
		this.form.root = new RecordData(1, this, 3, "", 2, "", -1, "Back", 9790002, optionsNode, 1);
	}

	public final int handleEvent(int action, int inputType, int param2, int param3, Object param4, Object payload, Object param6) {
		switch (action) {
			case 4000131:
				String[] attr = (String[]) RuntimeUtils.getAttribute("service.info.plugins");
				// Plugin flags are strings where "1" enables the feature: index 1 gates Smart Call
				// and index 2 gates Smart SMS.
				boolean isCallAvailable = "1".equals(attr[1]);
				boolean isSmsAvailble = "1".equals(attr[2]);
				ContactEntry entry = null;
				
				if (this.model.items.size() > 0 && this.list.viewState.currentPage != -1) {
					entry = (ContactEntry) this.model.items.elementAt(this.list.viewState.currentPage);
				}

				// Call, SMS and the smart variants all need non-empty details; Send Email needs
				// only a non-empty label.
				boolean boolVal = entry != null && RuntimeUtils.isNotEmpty(entry.details);
				this.commands[4].original[0].visible = entry != null && RuntimeUtils.isNotEmpty(entry.label);
				this.commands[4].original[1].visible = (boolVal && isCallAvailable);
				this.commands[4].original[2].visible = (boolVal && isSmsAvailble);
				this.commands[4].original[3].visible = boolVal;
				this.commands[4].original[4].visible = (boolVal && Features.hasWirelessMessaging);

				// The Action submenu is shown only when at least one of its children can be
				// visible.
				this.commands[4].visible = (entry != null && (boolVal || RuntimeUtils.isNotEmpty(entry.label)));
				this.commands[4].create();
				this.commands[1].visible = true;

				// update softkeys
				if (this.form.root.child != null) {
					this.form.root.child.create();
				}
				return 0;
			case 90006:
				switch (inputType) {
					case 9102:
						sendEvent(9790001);
						return 0;
					default:
						return 0;
				}
			case 900000:
				switch (inputType) {
					case 100:
						if (param2 == 1) {
							this.list.setSelectedIndex(0);
						} else {
							// The last index is the adapter's answer to 90006/100 minus one; the
							// same call is used as the row count.
							this.list.setSelectedIndex(this.list.adapter.handleEvent(90006, 100, 0, 0, null, null, null) - 1);
						}
						return 0;
				}

				Object selected = null;
				if (this.model.items.size() > 0 && this.list.viewState.currentPage != -1) {
					selected = this.model.items.elementAt(this.list.viewState.currentPage);
				}

				// The focused row's item replaces param4, so command handlers get the contact
				// without asking the screen.
				return super.handleEvent(action, inputType, param2, param3, selected, payload, param6);
		}
		return super.handleEvent(action, inputType, param2, param3, param4, payload, param6);
	}

	public final Component getView() {
		return this.form;
	}

	public final void setTitle(String title) {
		this.titleLabel.setText(title);
	}

	public final void setContacts(ModCountVector list) {
		// The screen keeps the caller's vector, so later changes to it show up after refresh.
		this.model.items = list;
		this.model.notifySelection();
	}

	public final void refresh() {
		this.model.notifySelection();
	}
}
