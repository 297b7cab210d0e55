/*
 * Drives a multi-page account setup form in which every page edits one shared Config held in
 * account. The first page picks a server type and a name. Next leads to a short name, email and
 * password page, or to a full manual server page. Field-change events keep defaults in step: port
 * values and labels, SMTP login visibility, and the username taken from the email. Submitting
 * hands the Config to the ComposeHandler from runtime attribute "handler.cc" under a wait panel.
 * The reply arrives as event 900001 and is re-posted as 90005, which updates the account list
 * screen and shows an alert whose OK closes the editor.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class AccountEditor extends BaseScreen {

    private Image labelIcon;
    /**
     * Default incoming ports, indexed by the choice stored at key 23 (the incoming Type field), so
     * that key has to stay within 0..3.
     */
    private static int[] incomingPorts = new int[] { 110, 995, 143, 993 };

    /**
     * Default outgoing ports, indexed by the Security choice stored at key 14, so that key has to
     * stay within 0..2.
     */
    private static int[] outgoingPorts = new int[] { 25, 465, 25 };
    /**
     * Pending submit request, kept so the wait panel's Cancel (10006) can stop it.
     */
    private PushTask task;
    private Config account;

    /**
     * Form used for every page; a new one is built each time event 100 opens the editor.
     */
    private AccountForm editor;

    /**
     * Wait panel shown while a submit is pending, null otherwise.
     */
    private ListPanel waitPanel;

    /**
     * Current page: 0 for the type page, 1 for the details page; decides whether Back (10001)
     * closes the editor or returns to the type page.
     */
    private int index;

    public AccountEditor() {
        labelIcon = ImageCache.load("/label.png").image;

        // Fresh account defaults: type -2 means no server type chosen yet and is rejected by Next,
        // ports 110 and 25 are index 0 of both port tables, matching the 0 stored at keys 23 and
        // 14, and SMTP auth 0 keeps the SMTP login fields hidden.
        this.account = new Config();
        this.account.set(3, -2);
        this.account.set(23, 0);
        this.account.set(4, 110);
        this.account.set(14, 0);
        this.account.set(11, 25);
        this.account.set(10, 0);
    }

    public final int handleEvent(int event, int id, int param,
            int extra, Object data, Object text, Object value) {
        switch (event) {
        // Opening the editor: message code 2 supplies a whole account to edit, code 1 supplies
        // only a name for key 1; the form always starts on the type page.
        case 100:
            if (((Message) data).code == 2) {
                this.account = ((Config) ((Message) data).objects[1]);
            } else if (((Message) data).code == 1) {
                this.account.put(1, (((Message) data).objects[1]));
            }
            this.index = 0;
            this.editor = new AccountForm();
            this.editor.setNext(this);
            this.editor.setAccount(this.account);
            this.editor.setTitle("Account Information");
            this.editor.setItems(buildTypeForm());
            MainCanvas.getInstance().showWidget(this.editor.getView());
            break;

        // Submit result, re-posted from the 900001 branch below; the wait panel is removed first
        // whatever the outcome.
        case 90005:
            MainCanvas.getInstance().removeWidget(this.waitPanel);
            this.waitPanel = null;
            switch (id) {
            case 1230003:
                Config saved = ((Config) data);
                // The returned account is prepared for a later edit: key 1 is copied to
                // Integer.MAX_VALUE, key 1000 is set to 1 so the next submit is sent as an update,
                // and both password values (7, 13) and their changed flags (18, 19) are cleared.
                saved.put(Integer.MAX_VALUE, saved.get(1));
                saved.set(1000, 1);
                saved.set(18, 0);
                saved.put(7, "");
                saved.set(19, 0);
                saved.put(13, "");
                this.editor.list.refreshAll();
                // getScreen with false only looks up an existing list screen, hence the null
                // check; OK on the alert sends 10007, which closes the editor.
                AccountListScreen listScreen = ((AccountListScreen) BaseScreen.getScreen(300,
                        false));
                if (listScreen != null) {
                    listScreen.addAccount(saved);
                }
                this.showAlert("Info", "Account added succesfully", 10007);
                break;
            case 1230004:

                // Same preparation as the add case, but the list screen updates the entry in
                // place, using the position getSelectedAccount stored in it.
                saved = ((Config) data);
                saved.put(Integer.MAX_VALUE, saved.get(1));
                saved.set(1000, 1);
                saved.set(18, 0);
                saved.put(7, "");
                saved.set(19, 0);
                saved.put(13, "");

                this.editor.list.refreshAll();
                listScreen = ((AccountListScreen) BaseScreen.getScreen(300, false));
                if (listScreen != null) {
                    listScreen.updateAccount(saved);
                }
                this.showAlert("Info", "Account updated succesfully", 10007);
                break;
            case 1230005:
                this.showAlert("Error", ((String) text), 0);
                break;
            }
            break;
        case 90006:
            switch (id) {
            // Field change: param is the changed key and value the choice as text; key 2147483646
            // is set to 1 on every change.
            case 301:
                this.account.set(2147483646, 1);
                switch (param) {
                case 14:
                    // If the outgoing port still equals the default for the index parsed from
                    // value, it is replaced by the default for the index stored at key 14, so a
                    // port typed by hand is left alone. Example: key 14 holds 1, value is "0",
                    // port 25 equals outgoingPorts[0], so the port becomes 465.
                    int current = this.account.getInt(14, 0);
                    int choice = RuntimeUtils.parseInt(((String) value), 0);
                    if (this.account.getInt(11, AccountEditor.outgoingPorts[choice]) == AccountEditor.outgoingPorts[choice]) {
                        this.account.set(11,
                                AccountEditor.outgoingPorts[current]);
                    }
                    // Child 11 is where buildManualForm puts the outgoing port field; its label is
                    // rebuilt from the default for key 14.
                    FormItem fi = ((FormItem) this.editor.list.children
                            .elementAt(11));
                    String tt = MessageFormat.format(
                            "Port (Default={0})", String.valueOf(outgoingPorts[account.getInt(
                                    14, 0)]));
                    fi.setItemLabel(tt);
                    fi.refreshOwner();
                    break;
                case 10:
                    // Only SMTP auth choice 2 shows the SMTP username and password (children 14
                    // and 15); values other than 0, 1 and 2 leave visibility as it is. Both list
                    // and form are relaid out so hidden rows give up their space.
                    switch (this.account.getInt(10, 0)) {
                    case 2:
                        fi = ((FormItem) this.editor.list.children.elementAt(14));
                        fi.visible = true;
                        fi = ((FormItem) this.editor.list.children.elementAt(15));
                        fi.visible = true;
                        break;
                    case 0:
                    case 1:
                        fi = ((FormItem) this.editor.list.children.elementAt(14));
                        fi.visible = false;
                        fi = ((FormItem) this.editor.list.children.elementAt(15));
                        fi.visible = false;
                        break;
                    }
                    this.editor.list.relayout();
                    this.editor.form.relayout();
                    break;

                case 23:
                    // Same rule as for key 14, applied to the incoming port at key 4 and its label
                    // at child 8.
                    current = this.account.getInt(23, 0);
                    choice = RuntimeUtils.parseInt(((String) value), 0);
                    if (this.account.getInt(4, incomingPorts[choice]) == AccountEditor.incomingPorts[choice]) {
                        this.account.set(4, AccountEditor.incomingPorts[current]);
                    }
                    fi = ((FormItem) this.editor.list.children.elementAt(8));
                    tt = MessageFormat.format("Port (Default={0})", String
                            .valueOf(AccountEditor.incomingPorts[this.account
                                    .getInt(23, 0)]));
                    fi.setItemLabel(tt);
                    fi.refreshOwner();
                    break;
                case 2:
                    // Typing an email fills the username only while it is still empty, and child 3
                    // (Username) is refreshed to show it.
                    if ("".equals(this.account.getString(6, ""))) {
                        this.account.put(6, this.account.getString(2, ""));
                        fi = ((FormItem) this.editor.list.children.elementAt(3));
                        fi.refreshOwner();
                    }
                    break;
                case 7:
                    // Marks the password as changed; 10004 only insists on a password once this
                    // flag is 1, and key 19 does the same for the SMTP password.
                    this.account.set(18, 1);
                    break;
                case 13:
                    this.account.set(19, 1);
                    break;
                }
                break;
            }
            break;
        case 900000:
            switch (id) {
            case 10001:
                // Back on the type page leaves the editor; on the details page it returns to the
                // type page.
                if (this.index == 0) {
                    closeEditor();
                    break;
                }
                this.editor.setItems(this.buildTypeForm());
                this.index = 0;
                break;
            case 10002:
                // Next from the type page requires a server type and a name. Type -5 is the manual
                // entry added by buildTypeForm and leads to the full server form ending in 10003;
                // any other type gets the short form ending in 10004.
                if (this.account.getInt(3, -2) == -2) {
                    this.showAlert("Error", "You must select server type", 0);
                    return 0;
                }

                if ("".equals(this.account.getString(1, ""))) {
                    this.showAlert("Error", "You must fill in your name", 0);
                    return 0;
                }
                this.index = 1;
                boolean s = false;
                if (this.account.getInt(3, -5) == -5) {
                    s = true;
                }

                Component componentsArray[];
                int commandId = 0;
                if (s) {
                    componentsArray = this.buildManualForm();
                    commandId = 10003;
                } else {
                    componentsArray = new Component[3];
                    componentsArray[0] = FormItem.createNamedField(1,
                            "Your name", 999, 0);
                    componentsArray[1] = FormItem.createNamedField(2,
                            "Email Address", 999, 0);
                    componentsArray[2] = FormItem.createPassword(7, "Password",
                            "Password", AbstractItemModel.TYPE_STRING);
                    commandId = 10004;
                }
                this.editor.setItems(componentsArray);
                // Back and Next are appended after the fields; focus goes to child 1, the Email
                // Address field in both forms.
                Component[] tcomponentsArray = new Component[2];
                tcomponentsArray[0] = FormItem.createCommand(10005, "Back");
                tcomponentsArray[1] = FormItem.createCommand(commandId, "Next");

                editor.addItems(tcomponentsArray);
                editor.list.relayout();
                editor.list.refreshAll();
                editor.list.focus(((Component) editor.list.children.elementAt(1)));
                MainCanvas.getInstance().showWidget(this.editor.getView());
                break;
            case 10003:
                boolean validation = true;
                // Manual form: incoming server, SMTP server, email and password are required, and
                // with SMTP auth 2 also the SMTP username and password.
                if ("".equals(this.account.getString(5, ""))
                        || "".equals(this.account.getString(9, ""))
                        || "".equals(this.account.getString(2, ""))
                        || "".equals(this.account.getString(7, ""))) {
                    validation = false;
                }

                if (this.account.getInt(10, 0) == 2) {
                    if ("".equals(this.account.getString(13, ""))
                            || "".equals(this.account.getString(12, ""))) {
                        validation = false;
                    }
                }

                if (validation) {
                    submitAccount();
                } else {
                    this.showAlert("Error",
                            "One or more required field is still empty", 0);
                }
                break;
            case 10004:
                validation = true;
                // Short form: email is required, and the password only when key 18 marks it as
                // changed, so an edit that leaves the cleared password untouched still passes.
                if ("".equals(this.account.getString(2, ""))
                        || ((1 == this.account.getInt(18, 0)) && "".equals(this.account
                                .getString(7, "")))) {
                    validation = false;
                }
                if (validation) {
                    submitAccount();
                } else {
                    this.showAlert("Error",
                            "One or more required field is still empty", 0);
                    return 0;
                }
                break;
            case 10005:
                Component[] tmp_componentsArray = this.buildTypeForm();
                this.editor.setItems(tmp_componentsArray);
                this.index = 0;
                break;
            case 10006:
                // Cancel on the wait panel stops the pending request and forgets the panel.
                this.task.cancel();
                this.waitPanel = null;
                break;
            case 10007:
                closeEditor();
                break;
            }
            break;
        case 900001:

            switch (id) {
            case 1230003:
            case 1230004:
                // Reply from the ComposeHandler, re-posted as 90005 through GameMidlet.postEvent;
                // a nonzero param turns it into error case 1230005 with the message in text.
                if (param != 0) {
                    GameMidlet.getInstance().postEvent(this, 90005,
                            1230005, param, extra, data,
                            text, value);
                } else {
                    GameMidlet.getInstance().postEvent(this, 90005,
                            id, param, extra, data,
                            text, value);
                }
                break;
            }
            break;
        }

        return 0;
    }

    private void showAlert(String title, String content, int commandId) {
        // commandId comes back as a 900000 command when OK is pressed; 0 matches no command case,
        // so the alert just closes.
        ListPanel dialogContainer = new ListPanel(title);
        dialogContainer.setText(content);
        dialogContainer.addItem(this, 1, "Ok", commandId, "", 0, "", 0);
        MainCanvas.getInstance().pushWidget(dialogContainer);
    }

    private void submitAccount() {
        int cmdCode = 1230003;
        // The email at key 2 is copied to key 1001, which is also passed as the request's
        // identifier string.
        this.account.put(1001, this.account.get(2));
        // Key 1000 set to 1, by a previous save or by the list's Edit, makes this an update (type
        // 2, command 1230004); otherwise it is an add (type 1, command 1230003).
        boolean edit = this.account.getInt(1000, 0) == 1;
        int accountType = 1;
        if (edit) {
            accountType = 2;
            cmdCode = 1230004;
        }
        ComposeHandler ch = ((ComposeHandler) RuntimeUtils
                .getAttribute("handler.cc"));
        // The reply comes back to this screen as event 900001 with id cmdCode.
        this.task = ch.sendAccountInfo(this,
                900001, cmdCode, accountType,
                this.account.getString(1001, ""), this.account);
        this.waitPanel = new ListPanel("Info");
        this.waitPanel.setText("Please wait while your accounts is being requested");
        // Its Cancel button sends 10006.
        this.waitPanel.addItem(this, 2, "", 0, "", 0, "Cancel", 10006);
        MainCanvas.getInstance().pushWidget(this.waitPanel);
    }

    private static void closeEditor() {
        // Goes back one step, then clears context 400/301; 400 is the id the list controller
        // navigates to when opening this editor.
        GameMidlet.getInstance().back(null);
        GameMidlet.clearContext(400, 301);
    }

    private Component[] buildTypeForm() {
        Component[] res = null;
        Config cfg = (Config) RuntimeUtils
                .getAttribute("service.info");
        res = new Component[3];
        // tab separated "name|code" entries of the predefined server types
        String ts = cfg.getString(200, "");
        int pos = 0;
        int splitterPos;
        ModCountVector typeName = new ModCountVector();
        ModCountVector typeCode = new ModCountVector();
        // Each pass takes one entry up to the next tab, or the end, and splits it at the first '|'
        // from pos, which each entry must contain. Example: "A|1\tB|2" gives names A, B and codes
        // 1, 2. An empty string yields only the three fixed choices.
        int vcount = ts.length();
        while (pos < vcount) {
            if ((splitterPos = ts.indexOf("\t", pos)) == -1) {
                splitterPos = vcount;
            }
            int splitterPos1 = ts.indexOf("|", pos);
            typeName.addElement(ts.substring(pos, splitterPos1));
            splitterPos1++;
            typeCode.addElement(ts.substring(splitterPos1, splitterPos));
            pos = splitterPos + 1;
        }

        // Three fixed choices follow the server list; -5 is the one Next (10002) treats as manual
        // setup.
        typeCode.addElement("-3");
        typeName.addElement("POP (Auto Detect)");
        typeCode.addElement("-4");
        typeName.addElement("IMAP (Auto Detect)");

        typeCode.addElement("-5");
        typeName.addElement("POP3/IMAP (Manually)");

        String[] names = new String[typeName.size()];
        String[] codes = new String[typeName.size()];
        int cnt = 0;
        while (cnt < typeCode.size()) {
            names[cnt] = ((String) typeName.elementAt(cnt));
            codes[cnt] = ((String) typeCode.elementAt(cnt));
            ++cnt;
        }

        // Mapped option set: the Type choice writes the code into key 3, not the shown name.
        OptionSet listModel = OptionSet.createMapped(
                "Please select", names, codes);

        res[0] = FormItem.createChoice(3, "Type", listModel);
        res[1] = FormItem.createNamedField(1, "Your name", 999,
                0);
        // Next sends command 10002.
        res[2] = FormItem.createCommandMode(10002, "Next", 3);
        return res;
    }

    private Component[] buildManualForm() {
        Component[] res = null;
        // Positions matter: handleEvent reaches children 3, 8, 11, 14 and 15 by index, so
        // inserting or reordering items here must be matched there.
        res = new Component[16];
        res[0] = FormItem.createTextFieldWithValue(1,
                "Your name", 999, 0, "Account name",
                AbstractItemModel.TYPE_STRING);
        res[1] = FormItem.createNamedField(2, "Email Address",
                999, 0);
        res[2] = FormItem.createImageLabel(
                "Logon Information", this.labelIcon);
        res[3] = FormItem.createNamedField(6, "Username", 999, 0);
        res[4] = FormItem.createPassword(7, "Password",
                "Password", AbstractItemModel.TYPE_STRING);
        res[5] = FormItem.createImageLabel(
                "Incoming Server", this.labelIcon);
        res[6] = FormItem.createChoice(23,
                "Type", OptionSet.createIndexed("",
                        UiStrings.mailProtocols));
        res[7] = FormItem.createTextFieldWithValue(5,
                "Incoming Server", 999, 0, "Server address",
                AbstractItemModel.TYPE_STRING);

        // The port label shows the default for the currently stored choice; values are limited to
        // 1..65535.
        res[8] = FormItem.createIntField(
                4,
                MessageFormat.format("Port (Default={0})", String
                        .valueOf(AccountEditor.incomingPorts[this.account.getInt(
                                23, 0)])), 999, 2, true, 1, 65535,
                "Port number must be within {0} to {1}");
        res[9] = FormItem.createImageLabel(
                "Outgoing Server", this.labelIcon);
        res[10] = FormItem.createTextFieldWithValue(9,
                "SMTP Server", 999, 0, "Server address",
                AbstractItemModel.TYPE_STRING);
        res[11] = FormItem.createIntField(
                11,
                MessageFormat.format("Port (Default={0})", String
                        .valueOf(outgoingPorts[this.account.getInt(14, 0)])), 999, 2,
                true, 1, 65535,
                "Port number must be within {0} to {1}");

        res[12] = FormItem.createChoice(14, "Security",
                OptionSet.createIndexed("",
                        UiStrings.encryptionTypes));
        // SMTP
        String[] smtpAuth = UiStrings.authMethods;
        res[13] = FormItem.createChoice(10, "SMTP Authentification",
                OptionSet.createIndexed("", smtpAuth));
        res[14] = FormItem.createNamedField(12,
                "SMTP Username", 999, 0);
        res[15] = FormItem.createPassword(13,
                "SMTP Password", "SMTP password",
                AbstractItemModel.TYPE_STRING);
        // Initial SMTP login visibility follows the same rule as the key 10 change handler.
        switch (this.account.getInt(10, 0)) {
        case 2:
            Component fi = res[14];
            fi.visible = true;
            fi = res[15];
            fi.visible = true;
            break;
        case 0:
        case 1:
            fi = res[14];
            fi.visible = false;
            fi = res[15];
            fi.visible = false;
            break;
        }
        return res;
    }

}
