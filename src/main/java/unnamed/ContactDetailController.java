/*
 * Routes events for the contact detail screen, screen id 1102. Events 100 and 105 fetch that
 * screen and store the contact and its record from the payload in the two fields. They load the
 * record into the screen and show it. Type 900000 carries menu commands that work on the stored
 * contact and record: edit, delete with confirmation, email, call, SMS and back. Type 900001 code
 * 2002 carries a row opened on the screen, with the row kind in param, its field id in flags and
 * the record in stringParam. A 100 or 105 event must store the fields before any command can read
 * them.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Contact Detail Controller.
 */
public class ContactDetailController extends BaseScreen {

    /**
     * Contact currently shown. Set by events 100 and 105, and read by every command and row action
     * for its display text.
     */
    private EmailAccount contact;
    /**
     * Record of the contact's detail fields, looked up by numeric field id such as 10003 for the
     * email address.
     */
    private RecipientRecord contactData;

    public ContactDetailController() {
    }

    public final int handleEvent(int type, int code, int param, int flags, Object target,
            Object stringParam, Object arrayParam) {
        switch(type) {
            case 100:
                // View contact screen
            {
                // The same screen object is fetched on every event. This controller is made its
                // next handler only when the screen reports state 1, and that is how screen events
                // reach handleEvent.
                Scene scene = getScreen(1102, true);
                if (scene.state == 1) {
                    scene.setNext(this);
                }

                ContactDetailScreen screen = (ContactDetailScreen)scene;
                // The Message carries the contact in objects[0] and its record in objects[1].
                // ContactSearchScreen builds this shape when it navigates to 1102.
                Message message = (Message)target;
                contact = (EmailAccount)message.objects[0];
                contactData = (RecipientRecord)message.objects[1];
                screen.loadContact(contactData);
                MainCanvas.getInstance().showWidget(scene.getView());
                break;
            }

            case 105:
                // View contact screen
            {
                Scene scene = getScreen(1102, true);

                // A null target only shows the screen again with whatever contact was loaded
                // before.
                if (target != null) {
                    Object[] fields = (Object[])target;
                    contact = (EmailAccount)fields[0];
                    ContactDetailScreen screen = (ContactDetailScreen)scene;
                    contactData = (RecipientRecord)fields[1];
                    screen.loadContact(contactData);
                }
                MainCanvas.getInstance().showWidget(scene.getView());
                break;
            }

            case 900000:
                switch(code) {
                    case 1100:
                    {
                        // A new record is passed to updateItem together with the stored contact,
                        // and both are sent to screen 1103. The local contactData shadows the
                        // field, so the field is left unchanged.
                        DataService service = (DataService)RuntimeUtils.getAttribute("service.data");
                        RecipientRecord contactData = new RecipientRecord();
                        service.updateItem(0, contact, contactData);
                        GameMidlet.getInstance().navigate(1103, new Message(0, contact, contactData));
                        break;
                    }

                    case 1101:
                    {
                        // Confirm
                        ListPanel dialog = new ListPanel("Info");
                        // Ok is paired with code 1108, which this method handles further down as
                        // the delete.
                        dialog.setText("Are you sure you want to delete this item?");
                        dialog.target = target;
                        dialog.attachRoot(new RecordData(2, this, 3, "Ok", 1108, "", 0, "Cancel", 0, null, 1));
                        MainCanvas.getInstance().pushWidget(dialog);
                        break;
                    }

                    case 1102:
                        // Sends the contact object itself to screen 7, not a rendered address.
                        GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, null, contact, null));
                        break;

                    case 1103:
                    {
                        // Field 10003 gives the address, or an empty string when it is absent. It
                        // is joined with the contact's display text to build the recipient.
                        String address = contactData.getString(10003, "");
                        MailAddress recipient = new MailAddress(contact.getText(), address);
                        GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, recipient.render(), null, null));
                        break;
                    }

                    case 1104:
                    {
                        // The value sent is the one in the record field of the row that is
                        // selected on the screen. The list's current page index serves as the
                        // selected row.
                        ContactDetailScreen screen2 = (ContactDetailScreen)getScreen(1102, true);
                        MultipartPart part = screen2.getSelectedField();
                        GameMidlet.getInstance().navigate(6010, new Message(0, contactData.getString(part.index, ""), contact.getText()));
                        break;
                    }

                    case 1105:
                    case 1107:
                    {
                        ContactDetailScreen screen3 = (ContactDetailScreen)getScreen(1102, true);
                        MultipartPart par = screen3.getSelectedField();
                        GameMidlet.getInstance().navigate(6000, new Message(0, contactData.getString(par.index, ""), contact.getText()));
                        break;
                    }

                    case 1106:
                        // Any exception from the platform request is swallowed, so a call that
                        // fails leaves the screen as it was.
                        try {
                            ContactDetailScreen screen1 = (ContactDetailScreen)getScreen(1102, true);
                            MultipartPart part = screen1.getSelectedField();
                            ((MIDlet)GameMidlet.getInstance()).platformRequest("tel:" + contactData.getString(part.index, ""));
                        } catch (Exception e) {
                        }
                        break;

                    case 1108:
                    {
                        DataService service1 = (DataService)RuntimeUtils.getAttribute("service.data");
                        // There is no break here, so control runs on into case 10010 and the same
                        // back navigation follows the removal.
                        service1.removeItem(0, contact);
                    }
                    // leave the detail screen after deleting

                    case 10010:
                        // Back (from contact detail screen)
                        GameMidlet.getInstance().back(null);
                        GameMidlet.clearContext(1102, 1102);
                        break;

                    default:
                        break;
                }
                break;

            case 900001:
                switch(code) {
                    case 2002:
                        // param is the kind that ContactDetailScreen gives each row. 1 composes an
                        // email, 2 goes to 6010, 3 and 5 go to 6000, 4 dials, 6 shows the full
                        // text and 7 opens a web page. Kind 0, used for the IM row, reaches
                        // default and does nothing.
                        switch(param) {
                            case 1:
                            {
                                // The record comes from the event, not from the field, but the
                                // contact name still comes from the stored contact.
                                RecipientRecord contactData = (RecipientRecord)stringParam;
                                String address = contactData.getString(flags, "");
                                MailAddress recipient = new MailAddress(contact.getText(), address);
                                GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, recipient.render(), null, null));
                                break;
                            }

                            case 2:
                            {
                                RecipientRecord contactData = (RecipientRecord)stringParam;
                                GameMidlet.getInstance().navigate(6010, new Message(0, contactData.getString(flags, ""), this.contact.getText()));
                                break;
                            }

                            case 3:
                            case 5:
                            {
                                RecipientRecord contactData = (RecipientRecord)stringParam;
                                GameMidlet.getInstance().navigate(6000, new Message(0, contactData.getString(flags, ""), this.contact.getText()));
                                break;
                            }

                            case 4:
                                try {
                                    RecipientRecord contactData = (RecipientRecord)stringParam;
                                    ((MIDlet)GameMidlet.getInstance()).platformRequest("tel:" + contactData.getString(flags, ""));
                                } catch (Exception e) {
                                }
                                break;

                            case 6:
                            {
                                RecipientRecord contactData = (RecipientRecord)stringParam;
                                String address;
                                // The address row assembles fields 10010, 10011, 10012, 10014 and
                                // 10013 in that order, and each non-empty value is followed by a
                                // newline. If only 10010 holds "A" and 10013 holds "B", the result
                                // is "A\nB\n". Other rows, such as notes, use their single value.
                                if (flags == 10010) {
                                    StringBuffer buffer = new StringBuffer();
                                    appendField(buffer, contactData, 10010);
                                    appendField(buffer, contactData, 10011);
                                    appendField(buffer, contactData, 10012);
                                    appendField(buffer, contactData, 10014);
                                    appendField(buffer, contactData, 10013);
                                    address = buffer.toString();
                                } else {
                                    address = contactData.getString(flags, "");
                                }
                                MultipartPart field = (MultipartPart)arrayParam;
                                // The row's label becomes the first text of the message, and the
                                // full value the second.
                                GameMidlet.getInstance().navigate(90000, new Message(0, field.name, address));
                                break;
                            }

                            case 7:
                            {
                                RecipientRecord contactData = (RecipientRecord)stringParam;
                                String url = contactData.getString(flags, "");
                                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                    url = "http://" + url;
                                }

                                GameMidlet.getInstance().command(-255, url);
                                break;
                            }

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // Returns 0 for every event type and code.
        return 0;
    }

    /**
     * Appends one record field and a newline, skipping any value that hasValue rejects.
     */
    private static void appendField(StringBuffer buffer, RecipientRecord contactData, int valueId) {
        String value = contactData.getString(valueId, "");
        if (RuntimeUtils.hasValue(value)) {
            buffer.append(value);
            buffer.append('\n');
        }
    }
}
