/*
 * Opens and handles the Edit Contact form. Event 100 prepares a contact and a field record, either
 * from an existing item or prefilled from the message, and shows a form bound to that record by
 * numeric field id. On Save, event 900000 validates the record, adds or replaces it through the
 * data service, may start a PIM sync, and returns the record to the previous screen. Back returns
 * null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class EditContactScreen extends BaseScreen {
    private boolean prefilled  = false;

    private AccountForm form;
    private Image labelIcon = ImageCache.load("/label.png").image;
    private ListItem contact;
    private RecipientRecord contactData;

    public final int handleEvent(int cm, int translatedKey, int x, int y,
        Object object, Object stringValue, Object boolValue) {
        switch (cm) {
        case 100: {
            // New objects on each open, so no values carry over from an earlier edit. With no
            // message the form starts blank.
            contact = new EmailAccount();
            contactData = new RecipientRecord();
            Message message;

            if ((message = (Message) object) != null) {
                // An existing item in objects[0] becomes the contact, and its key makes Save
                // replace rather than add.
                if (message.objects[0] instanceof ListItem) {
                    contact = (ListItem)message.objects[0];
                    ((IntHashMap)message.objects[1]).putAll(contactData);
                } else {
                    // Code 1000 stores objects[0] in 10005, the Mobile field, and any other code
                    // stores it in 10003, the Email Address field. Either way objects[1] goes to
                    // First Name (10000).
                    if (message.code == 1000) {
                        contactData.put(10005, message.objects[0]);
                        contactData.put(10000, message.objects[1]);
                        prefilled = true;
                    } else {
                        contactData.put(10003, message.objects[0]);
                        contactData.put(10000, message.objects[1]);
                        prefilled = true;
                    }
                }
            }

            form = new AccountForm();
            form.setNext(this);
            form.setTitle("Edit Contact");
            // The form fills contactData under the ids given to each field below. Save reads
            // 10000, 10001 and 10003 back from it.
            form.setAccount(contactData);
            Component[] items = new Component[26];
            items[0] = FormItem.createImageLabel("Contact Information", labelIcon);
            items[1] = FormItem.createNamedField(10000, "First Name", 999, 0);
            items[2] = FormItem.createNamedField(10001, "Last Name", 999, 0);
            items[3] = FormItem.createNamedField(10002, "Company", 999, 0);
            items[4] = FormItem.createNamedField(10004, "Job Title", 999, 0);
            items[5] = FormItem.createNamedField(10003, "Email Address", 999, 1);
            items[6] = FormItem.createImageLabel("Phone Numbers", labelIcon);
            items[7] = FormItem.createNamedField(10005, "Mobile:", 999, 3);
            items[8] = FormItem.createNamedField(10006, "Home", 999, 3);
            items[9] = FormItem.createNamedField(10007, "Office", 999, 3);
            items[10] = FormItem.createNamedField(10008, "Office 2", 999, 3);
            items[11] = FormItem.createNamedField(10009, "Fax", 999, 3);
            items[12] = FormItem.createImageLabel("Address", labelIcon);
            items[13] = FormItem.createFormField(10010, "Street", 999, 3, 0, "Street", AbstractItemModel.TYPE_STRING);
            items[14] = FormItem.createNamedField(10011, "City", 999, 0);
            items[15] = FormItem.createNamedField(10012, "State", 999, 0);
            items[16] = FormItem.createNamedField(10013, "Postal Code", 999, 0);
            items[17] = FormItem.createNamedField(10014, "Country", 999, 0);
            items[18] = FormItem.createImageLabel("Personal Information", labelIcon);
            items[19] = FormItem.createDateField(10018, "Birthdate");
            items[20] = FormItem.createDateField(10019, "Anniversary");
            items[21] = FormItem.createImageLabel("Web Information", labelIcon);
            items[22] = FormItem.createNamedField(10015, "Homepage", 999, 0);
            items[23] = FormItem.createNamedField(10016, "IM Address", 999, 0);
            items[24] = FormItem.createImageLabel("Miscellaneous", labelIcon);
            items[25] = FormItem.createFormField(10017, "Notes", 999, 3, 0, "Notes", AbstractItemModel.TYPE_STRING);
            form.setItems(items);
            form.getView().root = new RecordData(1, this, 7, "Save", 10001, "Edit", -1, "Back", 1002, null, 1);
            MainCanvas.getInstance().showWidget(form.getView());
            break;
        }
        case 900000: {
            switch (translatedKey) {
            case 10001: {
                // Save is refused only when Email, First Name and Last Name are all empty, so a
                // contact with just an email is accepted. The early return skips clearContext,
                // which keeps the form open under the error panel.
                if ("".equals(contactData.getString(10003, "")) &&
                        ("".equals(contactData.getString(10000, ""))) &&
                        ("".equals(contactData.getString(10001, ""))))
                {
                    final ListPanel info;
                    info = new ListPanel("Error");
                    info.setText("You must at least provide name to add contact");
                    info.attachRoot(new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
                    MainCanvas.getInstance().pushWidget(info);
                    return 0;
                }

                DataService dataService;
                (dataService = (DataService) RuntimeUtils.getAttribute("service.data")).unlockItems(0);

                // A contact without a key has not been stored yet, so it is added. Otherwise the
                // stored item is replaced.
                if (contact.key == null) {
                    contactData.set(3, 2);
                    contactData.set(990099001, 1);
                    dataService.addItem(0, contactData);
                } else {
                    contactData.set(990099001, 2);
                    dataService.replaceItem(0, contact, contactData);
                }

                ((PimService) RuntimeUtils.getAttribute("locator.pim")).putBoolean(0, true);

                PimSyncHandler sync;
                // A sync starts only for a prefilled form, and only when PIM flag 0 reads true.
                if (prefilled && ((PimService) RuntimeUtils.getAttribute("locator.pim")).getBoolean(0)) {
                    sync = (PimSyncHandler) RuntimeUtils.getAttribute("handler.sync.pim");
                    sync.runLowPrioritySync(0);
                }

                dataService.lockItems(0);
                GameMidlet.getInstance().back(new Object[]{contactData.recipient, contactData});
                break;
            }
            case 1002: {
                GameMidlet.getInstance().back(null);
                break;
            }
            }

            // Runs after Save, Back and any other 900000 key. Only failed validation returns
            // before it.
            GameMidlet.clearContext(1103, -1);
            break;
        }
        }

        return 0;
    }
}
