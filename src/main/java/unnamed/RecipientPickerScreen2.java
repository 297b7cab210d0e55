/*
 * Lists candidate recipients in two-line rows and either marks them with a checkbox or hands the
 * focused one to the next handler, depending on bit 8 of the mode. setMode sets the middle
 * softkey's label and code to match the mode. Both the softkey (code 901) and the list's 9102
 * event take the same branch on the mode bit. A contact's visible flag holds its mark, and the
 * softkey label switches between Mark and Un-Mark as it changes.
 */
package unnamed;

/**
 * Contact picker with two modes: without bit 8 of the mode each row has a checkbox that the middle
 * softkey toggles; with bit 8 the softkey hands the focused contact straight to
 * the next handler as command 201.
 */
public class RecipientPickerScreen2 extends Scene {

	private ListViewLayout list;
	/**
	 * Mode bits from setMode; only bit 8 is read here.
	 */
	private int type;
	private Container form;
	private ItemList contactModel;
	private ContactPickerRenderer settings;
	private LabelItem titleLabel;

	public RecipientPickerScreen2() {
		super();

		MainCanvas.getInstance();
		MainCanvas.warmUp();

		ItemLayoutPanel mainMenu = ScreenBuilder.buildScreen(this);
		this.settings = new ContactPickerRenderer();
		this.contactModel = new ItemList();
		this.list = new ListViewLayout(this.contactModel, this.settings, ( FontCache.fontHeight << 1) + 4,
				(FontCache.fontHeight << 1) + 4);
		this.list.listener = this;

		// create the title ...
		this.titleLabel = new LabelItem("Add Recipients ({0})", 0, 0xFFFFFF);
		this.titleLabel.setDividers(false, true);
		this.titleLabel.backgroundImage = ImageCache.load("/label.png").image;

		ScrollList scrollList = new ScrollList(this.list);
		this.form = new Container(new StackLayout());
		this.form.insertChild(mainMenu, "", 0);
		HttpTransfer.loadPlugins(this.form);
		this.form.insertChild(this.titleLabel, "", 0);
		this.form.insertChild(scrollList, "", 1);
		this.form.focus(scrollList);

		// set softkeys
		this.form.root = new RecordData(1, this, 6, "", -1, "Add", 901, "Back", 202,
				new TreeNode("Options", new TreeNode[] {
						new TreeNode("Add Recipients", 201), new TreeNode("Search", 203)}, true), 1);
	}

	public final Component getView() {
		return this.form;
	}

	public final int handleEvent(int eventType, int code, int param, int offset, Object item, Object data1,
			Object data2) {
		switch (eventType) {
			case 900000:
				switch (code) {
					case 901: {
						ScreenBuilder contact = (ScreenBuilder) this.contactModel.getItem(this.list.viewState.currentPage);
						if ((this.type & 8) != 8) {
							// The visible flag doubles as the row's mark state, which the renderer
							// reads when drawing the checkbox.
							contact.visible = !contact.visible;

							if (contact.visible) {
								this.form.root.name = "Un-Mark";
							} else {
								this.form.root.name = "Mark";
							}
						} else {
							// In direct mode the contact is passed as param4 of command 201 to the
							// next handler.
							this.next.handleEvent(900000, 201, param, offset, contact, null, null);
						}
						this.list.repaint();
						MainCanvas.getInstance().markRootDirty();
						return 0;
					}
				}
				break;
			case 90006:
				switch (code) {
					case 9102: {
						ScreenBuilder contact = (ScreenBuilder) this.contactModel.getItem(this.list.viewState.currentPage);
						if ((this.type & 8) != 8) {
							contact.visible = !contact.visible;

							if (contact.visible) {
								this.form.root.name = "Un-Mark";
							} else {
								this.form.root.name = "Mark";
							}

							// This path repaints only after a mark toggle; in direct mode the next
							// handler takes over.
							this.list.repaint();
							MainCanvas.getInstance().markRootDirty();
						} else {
							this.next.handleEvent(900000, 201, param, offset, contact, null, null);
						}
						return 0;
					}
					default:
						return 0;
				}
		}
		return super.handleEvent(eventType, code, param, offset, item, data1, data2);
	}

	public final void setContacts(ModCountVector items) {
		this.contactModel.items = items;
		this.contactModel.notifySelection();
	}

	public final void setTitleText(String text) {
		this.titleLabel.setText(text);
	}

	public final void showAddMenu(boolean showAdd) {
		// set options
		this.form.root.child.original[1].visible = true;
		this.form.root.child.create();
	}

	public final void setMode(int mode) {
		this.type = mode;
		ContactPickerRenderer settings = this.settings;
		// The checkbox column is shown only when bit 8 is clear, that is when mode & 8 != 8.
		boolean showCheckbox = (mode & 8) != 8;
		settings.showCheckbox = showCheckbox;
		if ((mode & 8) == 8) {
			this.form.root.name = "Add";
			// With bit 8 set the softkey sends 201; otherwise it sends 901, which toggles the
			// mark.
			this.form.root.flags = 201;
		} else {
			this.form.root.name = "Mark";
			this.form.root.flags = 901;
		}
	}

	public final ScreenBuilder getSelectedContact() {
		return (ScreenBuilder) this.contactModel.getItem(this.list.viewState.currentPage);
	}
}
