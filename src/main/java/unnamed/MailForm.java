/*
 * Shows one mail message as HTML inside a scrolling list, with an optional status label and an
 * options menu that changes with the message. The constructor stacks a built item panel, any
 * loaded plugins and the scroll list in one container, and builds the menu trees. writeTo loads
 * message text into the view, and updateMenu picks the menu tree for a record's alert type.
 * handleEvent handles link clicks, top and bottom scrolling and status updates, and passes other
 * menu commands on to the next handler. The subjectPending flag links writeTo to a later view
 * event that moves the subject link to the end.
 */
package unnamed;

public class MailForm extends Scene {
    private Container form;
    private HtmlView messageList;
    /**
     * Set by writeTo from its prefix argument. Cleared by event 1002 only once messageList.added
     * is true, so it stays pending across earlier events.
     */
    private boolean subjectPending;
    /**
     * Built once in the constructor. showStatus and hideStatus put it into the form and take it
     * out, and setStatus changes its text.
     */
    private LabelItem statusLabel;
    /**
     * Indexed by the record's alert type in updateMenu. Slots 2, 6 and 7 hold the same tree
     * objects as slots 1 and 0, so a change made through one slot also shows in the others.
     */
    private TreeNode[] menus;
    /**
     * Wraps messageList and does all scrolling for it. Scroll offsets are in the same units as
     * messageList.contentHeight.
     */
    private ScrollList handler;

    public MailForm() {
        ItemLayoutPanel itemPanel = ScreenBuilder.buildScreen(this);
        this.messageList = new HtmlView();
        // Registers this scene as the HTML view's listener.
        this.messageList.listener = this;
        this.handler = new ScrollList(this.messageList);
        this.form = new Container(new StackLayout());
        // The item panel goes in at index 0 and the scroll list at index 1, after the plugins have
        // been loaded into the form.
        this.form.insertChild(itemPanel, "", 0);
        HttpTransfer.loadPlugins(this.form);
        this.form.insertChild(this.handler, "", 1);
        // Starting focus goes to the scroll list rather than the item panel.
        this.form.focus(this.handler);
        this.statusLabel = new LabelItem(UiStrings.requestStatusMessages[1], 0, 16777215);
        this.statusLabel.setDividers(true, false);
        this.statusLabel.backgroundImage = ImageCache.load("/label.png").image;
        MailForm mailForm = this;
        // One Navigate submenu is shared by every menu. Its id 2000 with index 1 or 2 is handled
        // in handleEvent as scroll to top or scroll to bottom.
        TreeNode navigate = new TreeNode("Navigate to", new TreeNode[]{new TreeNode("Top of the page", 2000, 1, 1), new TreeNode("Bottom of the page", 2000, 2, 9)});
        TreeNode openWap = new TreeNode("Open WAP", 1001);
        openWap.expanded = true;
        TreeNode wapMail = new TreeNode("WAP mail", new TreeNode[]{openWap, new TreeNode("Compose", 1202, 0), new TreeNode("Reply", 1202, 1), new TreeNode("Reply All", 1202, 2), new TreeNode("Forward", 1202, 3)});
        TreeNode markAs = new TreeNode("Mark as", new TreeNode[]{new TreeNode("Spam", 1203, 1, 7), new TreeNode("Saved", 1203, 2), new TreeNode("Read", 1203, 3, 4), new TreeNode("Unread", 1203, 4, 3)});
        TreeNode search = new TreeNode("Search", new TreeNode[]{new TreeNode("Sender", 1204, 5, 0), new TreeNode("Subject", 1204, 6)});
        // The same Delete node goes into every menu tree built below.
        TreeNode deleteNode = new TreeNode("Delete", 1025, 0, 8);
        deleteNode.expanded = true;
        TreeNode deleteNodeAlias = deleteNode;
        mailForm.menus = new TreeNode[8];
        TreeNode[] menus = mailForm.menus;
        TreeNode viewAttachments = new TreeNode("View Attachments", 1100);
        viewAttachments.expanded = true;
        menus[0] = new TreeNode("Options", new TreeNode[]{viewAttachments, new TreeNode("Compose", 1200, 0, 2), new TreeNode("Reply", 1201, 1, 4), new TreeNode("Reply All", 1201, 2, 5), new TreeNode("Forward", 1201, 3, 6), wapMail, markAs, search, deleteNodeAlias, navigate}, true);
        TreeNode[] menus1 = mailForm.menus;
        TreeNode openWapShort = new TreeNode("Open WAP", 1001);
        openWapShort.expanded = true;
        menus1[1] = new TreeNode("Options", new TreeNode[]{openWapShort, deleteNodeAlias, navigate});
        // Alert type 2 gets the very same tree object as type 1, not a copy.
        mailForm.menus[2] = mailForm.menus[1];
        mailForm.menus[3] = new TreeNode("Options", new TreeNode[]{new TreeNode("Compose", 1200), new TreeNode("WAP mail", new TreeNode[]{new TreeNode("Compose", 1202, 0)}), deleteNodeAlias, navigate});
        mailForm.menus[4] = new TreeNode("Options", new TreeNode[]{new TreeNode("Compose", 1200, 0, 2), new TreeNode("Reply", 1201, 1, 4), new TreeNode("Reply All", 1201, 2, 5), new TreeNode("Forward", 1201, 3, 6), deleteNodeAlias, navigate});
        // Types 6 and 7 share menus[0]. The flag that updateMenu sets on its first original entry
        // for type 0 therefore also applies to them.
        mailForm.menus[6] = mailForm.menus[0];
        mailForm.menus[7] = mailForm.menus[0];
        // updateMenu later attaches the chosen menu tree to this root as its child.
        this.form.root = new RecordData(1, this, 7, "", 2, "Open", -1, "Back", 1026, null, 1);
    }

    public final Component getView() {
        return this.form;
    }

    /**
     * Returns 0 in every case except a 900000 event with an id other than 2000, which returns the
     * next handler's result.
     */
    public final int handleEvent(int type, int id, int index, int param, Object context, Object target, Object data) {
        switch (type) {
            case 90006:
                switch (id) {
                    case 300:
                        if (context instanceof LinkRegion) {
                            LinkRegion link = (LinkRegion) context;
                            // A click on a link is passed on as event 900001 with id 100, carrying
                            // the link's id and href.
                            this.next.handleEvent(900001, 100, 0, 0, link.id, link.href, null);
                            break;
                        }
                        break;
                    case 1002:
                        // Moves the subject link to the end of the list once the view is shown.
                        if (this.subjectPending && this.messageList.added) {
                            // Only the first link whose id and href are both "subject" is moved.
                            // The break matters because removing a child shifts the indexes of the
                            // ones after it.
                            for (int i = 0; i < this.messageList.children.size(); i++) {
                                Component widget;
                                if ((widget = (Component) this.messageList.children.elementAt(i)) instanceof LinkRegion) {
                                    LinkRegion link = (LinkRegion) widget;
                                    if ("subject".equals(link.id) && "subject".equals(link.href)) {
                                        this.messageList.removeChild(link);
                                        this.messageList.addChild(link);
                                        break;
                                    }
                                }
                            }
                            // The flag is cleared even if no subject link was found, so the move
                            // is tried only once per writeTo(..., true).
                            this.subjectPending = false;
                            break;
                        }
                        break;
                }
                break;
            case 900000:
                switch (id) {
                    case 2000:
                        switch (index) {
                            case 1:
                                // An offset of 0 scrolls to the top of the message.
                                this.handler.handleEvent(3001232, 0, 0, 0, null, null, null);
                                return 0;
                            case 2:
                                // Scrolling to contentHeight puts the view at the bottom of the
                                // list.
                                this.handler.handleEvent(3001232, this.messageList.contentHeight, 0, 0, null, null, null);
                                return 0;
                        }
                        break;
                    // Any other 900000 id, including menu commands such as 1200 or 1025, is left
                    // to the next handler.
                    default:
                        return this.next.handleEvent(type, id, index, param, context, target, data);
                }
                break;
            case 900001:
                switch (id) {
                    case 9000:
                        // index is used directly as a position in requestStatusMessages, so an
                        // index outside that array throws.
                        setStatus(UiStrings.requestStatusMessages[index]);
                        break;
                }
                break;
        }
        return 0;
    }

    /**
     * Replaces the view's document with one wrapping out. With prefix false, for example for a
     * page reloaded in place, the scroll offset is kept and the subject link is not moved.
     */
    public final void writeTo(CharSource out, boolean prefix) throws DataException {
        HtmlDocument document = new HtmlDocument();
        document.text = out;
        this.subjectPending = prefix;
        this.messageList.setDocument(document);
        // A newly opened message starts at its top.
        if (prefix) {
            this.handler.setOffset(0);
        }
    }

    /**
     * For type 0, the first entry is shown only when record field 2008 is not "0". A missing field
     * defaults to "0" and so hides it, while "3" would show it. The chosen tree is rebuilt with
     * create() before it becomes the root's child.
     */
    public final void updateMenu(MailRecord mailRecord) {
        int alertType = mailRecord.alert.type;
        TreeNode node = this.menus[alertType];
        if (alertType == 0) {
            node.original[0].visible = !mailRecord.getString(2008, "0").equals("0");
        }
        node.create();
        RecordData root = this.form.root;
        TreeNode copy = node;
        root.child = copy;
    }

    public final void setStatus(String text) {
        this.statusLabel.setText(text);
    }

    public final void showStatus() {
        // The check stops the label from being inserted twice. Index 0 puts it in front of the
        // item panel.
        if (this.form.children.indexOf(this.statusLabel) == -1) {
            this.form.insertChild(this.statusLabel, "", 0);
        }
    }

    public final void hideStatus() {
        this.form.removeChild(this.statusLabel);
    }
}
