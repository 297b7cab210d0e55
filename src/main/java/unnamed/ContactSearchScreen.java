/*
 * Drives the contact list screen, screen id 1101. It loads the list through the data service,
 * follows changes to it, runs keyword searches, and dispatches list commands to edit, delete,
 * email, message, call or open a contact. Callbacks of types 900001 and 5000132 are posted again
 * as type 90005, so their handling runs in that branch. selectedContact keeps the full list while
 * hasMatches marks search results shown in its place, so Back first restores the full list and
 * only the next Back leaves. Items are unlocked when the screen opens and locked again when it is
 * left.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Contacts Screen. Allows you to search and view contacts.
 */
public class ContactSearchScreen extends BaseScreen {

    /**
     * True while search results replace the full list. Cleared by Back and by a search with no
     * results.
     */
    private boolean hasMatches;
    /**
     * Non-null while a search is running. Cancel (21001) sets it to null, so results that arrive
     * later are ignored by case 1002.
     */
    private ListPanel searchDialog;
    /**
     * Full contact list delivered by events 102 and 103, which search and Back read.
     */
    private RecipientList selectedContact;

    /**
     * Index j is used both into the split values and into these ids. The loop reads only indices 1
     * to 4, which are ids 10005 to 10008. The length of 6 also limits the split.
     */
    private static int[] contactFieldIds = {0, 10005, 10006, 10007, 10008, 10009};

    public ContactSearchScreen() {
    }

    public final int handleEvent(int type, int code, int param, int flags, Object target,
            Object stringParam, Object arrayParam) {
        switch(type) {
            case 100:
            {
                // As in the detail controller, this object becomes the screen's next handler only
                // when the screen reports state 1.
                ContactsScreen scene = (ContactsScreen)getScreen(1101, true);
                if (scene.state == 1) {
                    scene.setNext(this);
                }
                // The count reads 0 until the list arrives with event 102 or 103.
                scene.setTitle(MessageFormat.format("Contacts ({0})", "0"));
                DataService service = (DataService)RuntimeUtils.getAttribute("service.data");
                // Unlocking here pairs with lockItems when the screen is left through case
                // 9790002.
                service.unlockItems(0);
                service.requestItems(0, this);
                MainCanvas.getInstance().showWidget(scene.getView());
                break;
            }

            case 105:
                showScreen(1101, true);
                break;

            case 90005:
                switch(code) {

                    case 102:
                    case 103:
                        // View contact list
                    {
                        selectedContact = (RecipientList)target;
                        // Only 103 subscribes to the list's dispatcher, and later changes then
                        // come back as 10200 to 10202. The listener is removed when the screen is
                        // left.
                        if (103 == code) {
                            selectedContact.dispatcher.addListener(this);
                        }

                        ContactsScreen scene = (ContactsScreen)getScreen(1101, true);
                        scene.setTitle(MessageFormat.format("Contacts ({0})", String.valueOf(selectedContact.items.size())));
                        scene.setContacts(selectedContact.items);
                        scene.getView().repaint();
                        break;
                    }

                    case 1002: // search results
                        // A null dialog means the search was cancelled, and its results are
                        // dropped.
                        if (searchDialog != null) {
                            MainCanvas.getInstance().removeWidget(searchDialog);
                            searchDialog = null;

                            ModCountVector items = (ModCountVector)target;
                            hasMatches = false;
                            if (items.size() > 0) {
                                hasMatches = true;
                                ContactsScreen scene = (ContactsScreen)getScreen(1101, true);
                                // Matches are sorted, and the title shows their count and the
                                // keyword.
                                items.sortSimple();
                                scene.setTitle(MessageFormat.format("{0} contact{0,p,,s} matches '{1}'", String.valueOf(items.size()), stringParam));
                                scene.setContacts(items);
                            } else {
                                // When nothing is found, the shown list stays as it was and only
                                // an info dialog appears.
                                ListPanel dialog = new ListPanel("Info");
                                dialog.setText(MessageFormat.format("No item found for '{0}'", stringParam));
                                dialog.attachRoot(new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
                                MainCanvas.getInstance().pushWidget(dialog);
                            }
                        }
                        break;

                    case 10200:
                    case 10201:
                    case 10202:
                    {
                        ContactsScreen scene = (ContactsScreen)getScreen(1101, true);
                        scene.setTitle(MessageFormat.format("Contacts ({0})", String.valueOf(selectedContact.items.size())));
                        // The title is recounted from the full list after each change notice.
                        scene.refresh();
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 900000:
                switch(code) {

                    case 1:
                    {
                        // 1000 is the code handled under type 3000000 below, where the entered
                        // keyword arrives in stringParam.
                        ScreenRequest req = DialogFactory.create(this, 1000, "Enter Keyword", "",
                                0, 999, null, false, "", 0, 0, null);
                        GameMidlet.getInstance().setScreen(req);
                        break;
                    }

                    case 10:
                        // A new contact goes to 1103 with no payload. Edit (11) sends the contact
                        // and a record.
                        GameMidlet.getInstance().navigate(1103, (Object)null);
                        break;

                    case 11:
                    {
                        DataService service2 = (DataService)RuntimeUtils.getAttribute("service.data");
                        RecipientRecord contactData = new RecipientRecord();
                        service2.updateItem(0, (ListItem)target, contactData);
                        GameMidlet.getInstance().navigate(1103, new Message(0, target, contactData));
                        break;
                    }

                    case 12:
                    {
                        ListPanel dialog = new ListPanel("Info");
                        dialog.setText("Are you sure you want to delete this item?");
                        dialog.target = target;
                        // Ok is paired with code 14, the removal below.
                        dialog.attachRoot(new RecordData(2, this, 3, "Ok", 14, "", 0, "Cancel", 0, null, 1));
                        MainCanvas.getInstance().pushWidget(dialog);
                        break;
                    }

                    case 13:
                    {
                        EmailAccount contact = (EmailAccount)target;
                        GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, null, contact, null));
                        break;
                    }

                    case 14:
                    {
                        DataService service3 = (DataService)RuntimeUtils.getAttribute("service.data");
                        service3.removeItem(0, (ListItem)target);
                        break;
                    }

                    case 20:
                    {
                        EmailAccount contact1 = (EmailAccount)target;
                        MailAddress recipient = new MailAddress(contact1.getText(), contact1.email);
                        GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, recipient.render(), null, null));
                        break;
                    }

                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    {
                        ModCountVector matches = new ModCountVector();
                        EmailAccount contact3 = (EmailAccount)target;
                        // Any non-zero mode skips the number lookup. All four codes then go to
                        // 6000 with a Recipient built from the contact text.
                        if (contact3.mode != 0) {
                            Recipient r = new Recipient(contact3.getText(), "", true);
                            GameMidlet.getInstance().navigate(6000, new Message(101, r, null));
                            break;
                        }

                        // level holds comma-separated values. Positions 1 to 4 are paired with ids
                        // 10005 to 10008, and each non-empty one becomes a choice. Values at
                        // positions 1 and 3 only give two choices, with ids 10005 and 10007.
                        String[] parsedValues = MessageFormat.split(contact3.level, ',', contactFieldIds.length);

                        for (int j = 1; j < contactFieldIds.length - 1; j++) {
                            String value = parsedValues[j];
                            if (!"".equals(value)) {
                                ScreenBuilder fld = new ScreenBuilder(0, contact3.getText(), contactFieldIds[j], value);
                                matches.addElement(fld);
                            }
                        }

                        // With exactly one choice the action runs directly, using the contact's
                        // displayName and not the parsed value. Zero choices go on to the picker
                        // with an empty list.
                        if (matches.size() == 1) {
                            switch(code) {
                                case 21:
                                    GameMidlet.getInstance().navigate(6010, new Message(0, contact3.displayName, contact3.getText()));
                                    break;

                                case 22:
                                case 24:
                                    GameMidlet.getInstance().navigate(6000, new Message(0, contact3.displayName, contact3.getText()));
                                    break;

                                case 23:
                                    try {
                                        ((MIDlet)GameMidlet.getInstance()).platformRequest("tel:" + contact3.displayName);
                                    } catch (ConnectionNotFoundException ce) {
                                        ce.printStackTrace();
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }

                        // Several numbers: let the user pick one
                        ItemList list = new ItemList();
                        list.items = matches;
                        OptionDialog menu = new OptionDialog("Select Phone Number", list, 21002, 0);
                        // The original command code is kept as an Integer and returns in
                        // arrayParam with 21002. The picked number then gets the same action.
                        menu.target = new Integer(code);
                        menu.renderer = new ContactPickerRenderer(true);
                        menu.listener2 = this;
                        MainCanvas.getInstance().pushWidget(menu);
                        break;
                    }

                    case 40:
                        // View groups
                        GameMidlet.getInstance().navigate(1510, (Object)null);
                        break;

                    case 21001:
                        searchDialog = null;
                        break;

                    case 21002:
                    {
                        ScreenBuilder field2 = (ScreenBuilder)target;

                        switch(((Integer)arrayParam).intValue()) {
                            case 21:
                                GameMidlet.getInstance().navigate(6010, new Message(0, field2.description, field2.name));
                                break;

                            case 22:
                            case 24:
                                GameMidlet.getInstance().navigate(6000, new Message(0, field2.description, field2.name));
                                break;

                            case 23:
                                // The picked entry's description becomes the number in the tel:
                                // URI. A failure is only printed.
                                try {
                                    ((MIDlet)GameMidlet.getInstance()).platformRequest("tel:" + field2.description);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            default:
                                break;
                        }
                        break;
                    }

                    case 9790001:
                    {
                        EmailAccount contact2 = (EmailAccount)target;
                        // A non-zero mode opens screen 1200 with the contact text. Otherwise a
                        // record is prepared and screen 1102 gets a Message holding the contact
                        // and the record, which the detail controller reads from objects[0] and
                        // objects[1].
                        if (contact2.mode != 0) {
                            GameMidlet.getInstance().navigate(1200, new Message(0, contact2.getText()));
                            break;
                        }
                        DataService service4 = (DataService)RuntimeUtils.getAttribute("service.data");
                        RecipientRecord contactData2 = new RecipientRecord();
                        service4.updateItem(0, (ListItem)target, contactData2);
                        GameMidlet.getInstance().navigate(1102, new Message(0, target, contactData2));
                        break;
                    }

                    case 9790002:
                    {
                        // Back from search results shows the full list again
                        if (hasMatches) {
                            ContactsScreen scene = (ContactsScreen)getScreen(1101, true);
                            scene.setContacts(selectedContact.items);
                            scene.setTitle(MessageFormat.format("Contacts ({0})", String.valueOf(selectedContact.items.size())));
                            hasMatches = false;
                            break;
                        }
                        // Leaving the screen: issue command 1, clear the 1101 context, stop
                        // listening to the list, run a low-priority sync when the pim flag 0 is
                        // set, and lock the items again.
                        GameMidlet.getInstance().command(1, null);
                        GameMidlet.clearContext(1101, 1101);
                        if (selectedContact != null) {
                            selectedContact.dispatcher.removeListener(this);
                        }
                        PimService pim = (PimService)RuntimeUtils.getAttribute("locator.pim");
                        if (pim.getBoolean(0)) {
                            PimSyncHandler handler = (PimSyncHandler)RuntimeUtils.getAttribute("handler.sync.pim");
                            handler.runLowPrioritySync(0);
                        }
                        DataService service = (DataService)RuntimeUtils.getAttribute("service.data");
                        service.lockItems(0);
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 900001:
                switch(code) {
                    case 1002:
                        // Search results are posted again as type 90005 code 1002, which closes
                        // the dialog and shows them.
                        GameMidlet.getInstance().postEvent(this, 90005, code, param, flags, target, stringParam, arrayParam);
                        break;

                    default:
                        break;
                }
                break;

            case 3000000:
                switch(code) {
                    case 1000:
                    {
                        PimService pim1 = (PimService)RuntimeUtils.getAttribute("locator.pim");
                        // The search runs over the full list with the keyword. A dialog whose
                        // Cancel sends 21001 stays up until the results arrive.
                        pim1.requestSearch(this, 0, selectedContact, (String)stringParam);
                        searchDialog = new ListPanel("Info");
                        searchDialog.setText(MessageFormat.format("Searching for '{0}'", stringParam));
                        searchDialog.attachRoot(new RecordData(2, this, 2, "", 0, "", 0, "Cancel", 21001, null, 1));
                        MainCanvas.getInstance().pushWidget(searchDialog);
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 5000132:
                switch(code) {
                    case 101:
                        // Code 101 is the only case in this method that returns 1. Every other
                        // path returns 0.
                        return 1;

                    case 102:
                    case 103:
                    case 10200:
                    case 10201:
                    case 10202:
                        // List delivery and change notices are posted again as type 90005 with the
                        // same code.
                        GameMidlet.getInstance().postEvent(this, 90005, code, param, flags, target, stringParam, arrayParam);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        return 0;
    }
}
