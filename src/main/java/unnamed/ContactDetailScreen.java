/*
 * Builds and fills the contact detail view: a header with a picture, a name line and a subtitle,
 * then a label and a scrolling list with one row per filled field. loadContact rebuilds the rows
 * from a record. The header texts are fetched through event 91000 from the same record, so
 * loadContact must run before the header is drawn. Opening a row forwards its kind, field id,
 * record and row to the next handler as event 900001 code 2002. Event 4000131 shows or hides the
 * Action menu entries according to the kind of the selected row.
 */
package unnamed;

/**
 * Contact Detail Screen. Displays all information about a contact.
 */
public class ContactDetailScreen extends Scene {

    private ListViewLayout listView;
    private ContactRowRenderer listPainter;
    private Container form;
    private ItemList listModel;
    /**
     * Record shown on screen. Read by the header texts and sent along when a row is opened.
     */
    private RecipientRecord contactData;

    /**
     * Only slots 0, 3 and 4 are filled, with Open, Manage and Action. Event 4000131 reads slots 0
     * and 4.
     */
    private TreeNode[] menuItems = new TreeNode[5];

    public ContactDetailScreen() {
        MainCanvas.getInstance();
        MainCanvas.warmUp();

        ItemLayoutPanel head = ScreenBuilder.buildScreen(this);

        // Body
        listPainter = new ContactRowRenderer();
        listModel = new ItemList();
        // Rows are twice the font height plus 4, which leaves room for the two text lines drawn at
        // y 2 and y 2 plus the font height. With a font height of 12 a row is 28.
        listView = new ListViewLayout(listModel, listPainter,
                (FontCache.fontHeight << 1) + 4,
                (FontCache.fontHeight << 1) + 4);
        listView.listener = this;

        // Label
        LabelItem label = new LabelItem("Contacts", 0, 0x00FFFFFF);
        label.setDividers(false, true);
        label.backgroundImage = ImageCache.load("/label.png").image;

        // Header panel
        ItemLayoutPanel flow = new ItemLayoutPanel();
        flow.listener = this;
        flow.listener4 = this;
        flow.imageBundle = "user";
        flow.setPreferredSize(0, (FontCache.fontHeight << 1) + 4);

        // Picture
        LayoutItem ai = new LayoutItem();
        ai.margins.left = 0;
        ai.margins.top = 0;
        ai.margins.right = 0;
        ai.margins.bottom = 0;
        // Picture item with no margins. The title and subtitle below are parented to it and offset
        // 24 to its right.
        ai.content = new ImageSpec(400, new Rect(0, 20, 40, 40), 1);
        flow.items.addElement(ai);

        // Title
        LayoutItem item = new LayoutItem();
        item.margins.left = 24;
        item.margins.top = 0;
        item.margins.right = 2;
        item.parent = ai;
        item.bounds.height = FontCache.fontHeight;
        // Weight 10 marks the title for the 91000 handler, which fills it with the name.
        item.weight = 10;
        item.hasHandler = true;
        item.content = "user";
        flow.items.addElement(item);

        // Subtitle
        item = new LayoutItem();
        item.margins.left = 24;
        item.margins.top = 0;
        item.margins.bottom = 2;
        item.parent = ai;
        item.bounds.height = FontCache.fontHeight;
        // Any weight other than 10, such as this 11, receives field 10002 in the 91000 handler.
        item.weight = 11;
        item.hasHandler = true;
        item.content = "alert";
        flow.items.addElement(item);

        // Separator line
        item = new LayoutItem();
        item.margins.left = 0;
        item.margins.top = 0;
        item.margins.bottom = 0;
        item.bounds.height = 1;
        // A filled item one pixel high, drawn as a line.
        item.filled = true;
        flow.items.addElement(item);

        ScrollList compRight = new ScrollList(listView);
        form = new Container(new StackLayout());
        // Children are stacked in insertion order: head, the plugin items, the label, the header
        // panel and the list. The list is inserted with 1 instead of 0 and takes the focus, so
        // keys move through the rows.
        form.insertChild(head, "", 0);
        HttpTransfer.loadPlugins(form);
        form.insertChild(label, "", 0);
        form.insertChild(flow, "", 0);
        form.insertChild(compRight, "", 1);
        form.focus(compRight);

        TreeNode[] options = new TreeNode[3];
        // Open is also kept in menuItems[0], so event 4000131 can set its expanded flag.
        options[0] = menuItems[0] = new TreeNode("Open", 1000);

        TreeNode[] actions = new TreeNode[5];
        // Codes 1103 to 1107 are handled in ContactDetailController's 900000 switch.
        actions[0] = new TreeNode("Send Email", 1103);
        actions[1] = new TreeNode("Make Smart Call", 1104);
        TreeNode smartSms = new TreeNode("Send Smart SMS", 1105);
        smartSms.expanded = true;
        actions[2] = smartSms;
        actions[3] = new TreeNode("Make Call", 1106);
        actions[4] = new TreeNode("Send SMS", 1107);
        TreeNode action = new TreeNode("Action", actions, true);
        action.expanded = true;
        menuItems[4] = action;
        options[1] = action;

        TreeNode[] manage = new TreeNode[3];
        // Codes 1100 (edit), 1101 (delete confirmation) and 1102 (send via email) are handled by
        // the controller too.
        manage[0] = new TreeNode("Edit", 1100);
        TreeNode delete = new TreeNode("Delete", 1101, 0, 8);
        delete.expanded = true;
        manage[1] = delete;
        manage[2] = new TreeNode("Send Contact via Email", 1102);
        options[2] = menuItems[3] = new TreeNode("Manage", manage);

        TreeNode tree = new TreeNode("Options", options, true);

        // Text(s), commands, options
        form.root = new RecordData(1, this, 7, "", 2, "Open", 100, "Back", 10010, tree, 1);
    }

    /**
     * Load a contact object into the contact screen.
     * @param data A record containing contact detail lines.
     */
    public final void loadContact(RecipientRecord data) {
        // The renderer shares this record, so a row that holds no value of its own draws the
        // record field for its id.
        listPainter.contactData = data;
        // Rows are cleared first, because the same list model is reused for each contact.
        listModel.items.clear();

        RuntimeUtils.getAttribute("service.info.plugins");

        contactData = data;

        // A row is added only for a non-empty field, in this fixed order. Field 10005 can give two
        // rows: a call row of kind 4, and an SMS row of kind 5 when wireless messaging is
        // available.
        addRow(1, 10003, "Send Email", 1);

        addRow(4, 10005, "Call Mobile", 1);

        if (Features.hasWirelessMessaging) {
            addRow(5, 10005, "Send SMS", 1);
        }

        addRow(4, 10006, "Call Home", 1);

        addRow(4, 10007, "Call Office", 1);

        addRow(4, 10008, "Call Office 2", 1);

        // Only the first line of the address is listed
        if (!"".equals(contactData.getString(10010, ""))) {
            String val = data.getString(10010, "");
            int idx = val.indexOf('\n');
            // The first line is stored as the row's own value, so the renderer draws it instead of
            // the full record text. "a\nb" is listed as "a".
            listModel.items.addElement(new MultipartPart(6, 10010, "Address",
                    idx == -1 ? val : val.substring(0, idx), 2));
        }

        addRow(7, 10015, "Homepage", 1);

        addRow(0, 10016, "IM Address", 1);

        long bday = contactData.getLong(10018, 0L);
        // A birthday of 0 counts as absent. The row gets no field id and stores the formatted date
        // as its value.
        if (bday != 0L) {
            MultipartPart item = new MultipartPart("Birthday", DateFormatter.format(0, data.getLong(10018, 0L)), 1);
            listModel.items.addElement(item);
        }

        if (!"".equals(contactData.getString(10017, ""))) {
            String val = data.getString(10017, "");
            int idx = val.indexOf('\n');
            listModel.items.addElement(new MultipartPart(6, 10017, "Notes",
                    idx == -1 ? val : val.substring(0, idx), 2));
        }

        // Tell model we just changed data objects:
        listModel.notifySelection();
    }

    public final int handleEvent(int type, int code, int param, int flags, Object target,
            Object stringParam, Object arrayParam) {
        switch(type) {
            case 90006:
                switch(code) {
                    case 9102:
                        sendEvent(100);
                        return 0;

                    case 91000:
                    {
                        // Header texts: name and company
                        LayoutItem item = (LayoutItem)target;
                        Config config = (Config)RuntimeUtils.getAttribute("service.info");
                        if (config != null) {
                            if (item.weight == 10) {
                                // The two name fields are joined with a space and trimmed, so when
                                // only the first is set, "Ann " becomes "Ann". Nothing is set
                                // unless the service.info config exists.
                                item.content = MessageFormat.format("{0} {1}", contactData.getString(10000, ""), contactData.getString(10001, "")).trim();
                            } else {
                                item.content = contactData.getString(10002, "");
                            }
                        }
                        return 0;
                    }

                    default:
                        return 0;
                }

            case 900000:
                switch(code) {
                    case 100:
                        if (listModel.items.size() > 0) {
                            // Nothing is forwarded when the list is empty. The row at the current
                            // page index goes to the next handler with its kind in param and its
                            // field id in flags.
                            MultipartPart part = (MultipartPart)listModel.items.elementAt(listView.viewState.currentPage);
                            next.handleEvent(900001, 2002, part.kind, part.index, null, contactData, part);
                        }
                        return 0;

                    default:
                        return super.handleEvent(type, code, param, flags, target, stringParam, arrayParam);
                }

            case 4000131:
                // Context menu before option menu (before "Options" key)
            {
                RuntimeUtils.getAttribute("service.info.plugins");
                boolean sms = false;
                boolean call = false;

                boolean visible = true;

                // The selected row's kind decides which Action entries show. Kind 1 enables entry
                // 0 (Send Email), kinds 2 to 5 enable entries 3 and 4 (Make Call, Send SMS), and
                // kind 0, any other kind or an empty list hides the whole Action menu. Entries 1
                // and 2, the smart call and the smart SMS, are always hidden.
                if (listModel.items.size() > 0) {
                    MultipartPart part = (MultipartPart)listModel.items.elementAt(listView.viewState.currentPage);
                    switch(part.kind) {
                        case 0:
                            visible = false;
                            break;

                        case 1:
                            sms = true;
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            call = true;
                            break;

                        default:
                            visible = false;
                            break;
                    }
                } else {
                    visible = false;
                }

                menuItems[4].original[0].visible = sms;
                menuItems[4].original[1].visible = false;
                menuItems[4].original[2].visible = false;
                menuItems[4].original[3].visible = call;
                menuItems[4].original[4].visible = call;

                menuItems[4].visible = visible;
                menuItems[4].create();
                // Open's expanded flag is set to the opposite of Action's visibility, and then the
                // Action node and the root menu are rebuilt with create().
                menuItems[0].expanded = !visible;
                form.root.child.create();
                break;
            }

            default:
                break;
        }
        return 0;
    }

    private void addRow(int kind, int index, String description, int flags) {
        if (!"".equals(contactData.getString(index, ""))) {
            listModel.items.addElement(new MultipartPart(kind, index, description, 1));
        }
    }

    public final Component getView() {
        return form;
    }

    public final MultipartPart getSelectedField() {
        // Returns the row at the list's current page index, the same index used when a row is
        // opened.
        return (MultipartPart)listModel.items.elementAt(listView.viewState.currentPage);
    }
}
