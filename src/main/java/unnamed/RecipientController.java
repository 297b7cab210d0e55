/*
 * Runs the add-recipients flow for a parent handler and owns the recipients vector and a mode that
 * both screens share. Event 100 either opens the selector (mode 2) or opens the editor on a copy
 * of the caller's list (mode 1). Both screens get this controller through setNext and send their
 * commands back here. Text dialogs come back as event 3000000 and are validated before a recipient
 * is added or changed. The selector fills asynchronously: showSelector queues a refresh that
 * arrives as 900002, is reposted as 900001 and is then appended to the selector. finish hands the
 * result to the parent and tears the screens down.
 */
package unnamed;

public class RecipientController extends BaseScreen {
    /**
     * Set from the start event's payload; finish reports the result to it.
     */
    private EventHandler parent;
    private ModCountVector recipients;
    private int accountId;
    /**
     * 2 means the flow began in the selector and ends as soon as recipients are added; 1 means it
     * began in the editor and adding returns there.
     */
    private int mode;
    private RecentContactStore recipientService = (RecentContactStore) RuntimeUtils.getAttribute("locator.recipient");

    public final int handleEvent(int eventType, int componentId, int arg1, int arg2, Object cmdData, Object contextData, Object handlerData) {
        switch (eventType) {
            case 100: {
                // stays true when no recipient of this account exists yet, so the selector opens first
                boolean selectNew = true;
                // Without a jz payload, parent and accountId keep their earlier values and the
                // selector opens.
                if (cmdData != null && cmdData instanceof jz) {
                    jz event;
                    parent = (EventHandler) (event = (jz) cmdData).data2;
                    ModCountVector items = (ModCountVector) event.data;
                    this.accountId = event.arg1;

                    for (int i = 0; i < items.size(); ++i) {
                        ResultItem item;
                        // One non-literal item of the account's kind is enough to copy the
                        // caller's whole list, literal rows and other kinds included; e.g. with
                        // account 3 and items [literal, kind 3], the second item ends the search
                        // and the editor opens.
                        if (!(item = (ResultItem) items.elementAt(i)).literal && item.kind == event.arg1) {
                            recipients = new ModCountVector();
                            this.recipients.appendVector(items);
                            selectNew = false;
                            break;
                        }
                    }
                }

                this.mode = selectNew ? 2 : 1;
                if (selectNew) {
                    recipients = new ModCountVector();
                    showSelector(this.accountId);
                } else {
                    RecipientEditScreen scene;
                    // The editor receives this same vector rather than a copy, so later additions,
                    // edits and removals made here show up there after notifySelection.
                    recipients.sortSimple();
                    scene = (RecipientEditScreen) BaseScreen.showScreen(9, true);
                    Scene screen = scene;
                    scene.setRecipients(recipients);
                    screen.setNext(this);
                }
                break;
            }
            case 900000:
                switch (componentId) {
                    case 2001:
                        switch (arg1) {
                            case 0:
                                // Type 0 opens address dialog 6001 with the account boxed as its
                                // context, which comes back as cmdData in the 6001 result handled
                                // below.
                                GameMidlet.getInstance().setScreen(DialogFactory.create(this, 6001, UiStrings.entryHints[0], "", 1, 999, (Component) null, false, "", 0, 0, new Integer(arg2)));
                                break;
                            case 1:
                                // Type 1 navigates to 1500; event 105 from component 1500 below
                                // takes a vector of ScreenBuilder entries.
                                GameMidlet.getInstance().navigate(1500, new Message(0, 1, (Object) null));
                        }
                        break;
                    case 2002:
                        // Sent by the editor when a literal row is chosen, with that row's kind
                        // used as the account id.
                        showSelector(arg1);
                        break;
                    case 2003: {
                        ResultItem item;
                        // The dialog is prefilled with the address, or with the name when the
                        // address is null, and it carries the item so the 6002 result can change
                        // it in place.
                        String text = (item = (ResultItem) cmdData).address.address;
                        if (item.address.address == null) {
                            text = item.address.name;
                        }

                        GameMidlet.getInstance().setScreen(DialogFactory.create(this, 6002, UiStrings.entryHints[0], text, 1, 999, (Component) null, false, "", 0, 0, item));
                        break;
                    }
                    case 4002: {
                        RecipientSelectScreen selectScreen = (RecipientSelectScreen) BaseScreen.getScreen(8, true);
                        ResultItem item;
                        for (int i = 0; i < selectScreen.model.items.size(); ++i) {
                            Object entry;
                            // Only checked ResultItem rows are taken, and each copy is tagged with
                            // the selector's account id instead of the 0 the selector gave it.
                            if ((entry = selectScreen.model.items.elementAt(i)) instanceof ResultItem && (item = (ResultItem) entry).selected) {
                                recipients.addElement(new ResultItem(item.address, selectScreen.accountId));
                            }
                        }

                        if (this.mode == 2) {
                            finish();
                        } else {
                            showEditor();
                        }
                        break;
                    }
                    // 4004 is the selector's Cancel: nothing is added, but the flow ends or
                    // returns to the editor just as after Ok.
                    case 4004:
                        if (this.mode == 2) {
                            finish();
                        } else {
                            showEditor();
                        }
                        break;
                    case 4012:
                        finish();
                        break;
                    case 4014:
                        // Clearing the list makes finish hand null to the parent.
                        recipients = null;
                        finish();
                        break;
                    case 4015: {
                        RecipientEditScreen editScreen = (RecipientEditScreen) BaseScreen.getScreen(9, true);
                        ResultItem item;
                        // arg1 is the editor's focused index, and literal rows are never removed;
                        // because the editor's vector is the one given to setRecipients, the
                        // recipient leaves this list too.
                        if (!(item = (ResultItem) recipients.elementAt(arg1)).literal) {
                            editScreen.model.items.removeElementAt(arg1);
                            editScreen.model.notifySelection();
                        }
                        break;
                    }
                }
                break;
            case 105:
                if (componentId == 1500) {
                    RecipientSelectScreen selectScreen = (RecipientSelectScreen) BaseScreen.getScreen(8, true);
                    ModCountVector entries;
                    // A null result reopens the selector; an empty one changes nothing and leaves
                    // the flow open.
                    if (cmdData == null) {
                        showSelector(this.accountId);
                    } else if ((entries = (ModCountVector) cmdData).size() > 0) {
                        for (int i = 0; i < entries.size(); ++i) {
                            ScreenBuilder entry = (ScreenBuilder) entries.elementAt(i);
                            // Each entry's name and description form the address, and the flow
                            // then finishes whatever the mode.
                            ResultItem data = new ResultItem(new MailAddress(entry.name, entry.description), selectScreen.accountId);
                            recipients.addElement(data);
                        }

                        finish();
                    }
                }
                break;
            case 900001:
                if (componentId == 1001) {
                    if (cmdData == null) {
                        break;
                    }

                    RecipientSelectScreen selectScreen = (RecipientSelectScreen) BaseScreen.getScreen(8, true);
                    RecipientSelectScreen.warmUp();
                    selectScreen.addRecipients((ModCountVector) cmdData);
                }
                break;
            case 900002:
                // The refresh callback queued by showSelector arrives here and is posted again as
                // 900001, which the case above handles.
                GameMidlet.getInstance().postEvent(this, 900001, componentId, arg1, arg2, cmdData, contextData, handlerData);
                break;
            case 3000000:
                switch (componentId) {
                    case 6001: {
                        Integer kind = (Integer) cmdData;
                        String text = (String) contextData;
                        // A null text leaves the list unchanged.
                        if (contextData == null) {
                            break;
                        }

                        // Invalid input shows an error popup with an Ok button and adds nothing.
                        if (!MailAddress.isValidAddrSpec(text, true)) {
                            ListPanel textBox = new ListPanel("Error");
                            RootLayer layer = textBox;
                            textBox.setText("Please enter a valid email address");
                            layer.attachRoot(new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, (TreeNode) null, 1));
                            MainCanvas.getInstance().pushWidget(layer);
                            break;
                        }

                        recipients.addElement(new ResultItem(new MailAddress(text), kind.intValue()));
                        if (this.mode == 2) {
                            finish();
                        } else {
                            showEditor();
                        }
                        break;
                    }
                    case 6002: {
                        ResultItem item = (ResultItem) cmdData;
                        String text = (String) contextData;
                        if (contextData == null) {
                            break;
                        }

                        if (!MailAddress.isValidAddrSpec(text, true)) {
                            ListPanel textBox = new ListPanel("Error");
                            RootLayer layer = textBox;
                            textBox.setText("Please enter a valid email address");
                            layer.attachRoot(new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, (TreeNode) null, 1));
                            MainCanvas.getInstance().pushWidget(layer);
                            break;
                        }

                        MailAddress address = new MailAddress(text);
                        // The item lives in the recipients vector, so replacing its address edits
                        // the list in place before the editor is resorted and shown.
                        item.address = address;
                        showEditor();
                    }
                }
        }

        return 0;
    }

    /**
     * Resets the selector to its two hint rows for the given account, sets config flag 1600 and
     * queues a refresh whose results come back as event 900002 with component 1001.
     */
    private void showSelector(int accountId) {
        RecipientSelectScreen selectScreen;
        (selectScreen = (RecipientSelectScreen) BaseScreen.getScreen(8, true)).accountId = accountId;
        ((Config) RuntimeUtils.getAttribute("service.info")).setBoolean(1600, true);
        selectScreen.populate();
        RecipientSelectScreen.warmUp();
        this.recipientService.queueRefresh(this, 900002, 1001, 1);
        selectScreen.setNext(this);
        MainCanvas.getInstance().showWidget(selectScreen.getView());
    }

    /**
     * Sorts the shared vector in place, so the editor, which holds this same vector in mode 1,
     * redraws in order.
     */
    private void showEditor() {
        this.recipients.sortSimple();

        RecipientEditScreen editScreen;
        (editScreen = (RecipientEditScreen) BaseScreen.getScreen(9, true)).model.notifySelection();
        MainCanvas.getInstance().showWidget(editScreen.getView());
    }

    /**
     * Reports to the parent first, with arg1 1 in mode 2 and 2 in mode 1 and the recipients (null
     * after Cancel) as payload, then steps back and releases scenes 8 and 9 and activity 10.
     */
    private void finish() {
        this.parent.handleEvent(4000132, 10, this.mode == 2 ? 1 : 2, 0, this.recipients, (Object) null, (Object) null);
        GameMidlet.getInstance().back((Message) null);
        SceneManager sceneManager;
        (sceneManager = (SceneManager) RuntimeUtils.getAttribute("context.ui")).releaseScene(8);
        sceneManager.releaseScene(9);
        ((ActivityRegistry) RuntimeUtils.getAttribute("context.act")).release(10);
    }
}
