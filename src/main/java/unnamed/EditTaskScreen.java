package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Screen for creating or editing one task. It builds an AccountForm over a RecipientRecord keyed
 * by the task field ids 30000 to 30006, and on Save it writes the record through the data service
 * as type 2.
 */
public class EditTaskScreen extends BaseScreen {
    private AccountForm form;
    private Image labelIcon = ImageCache.load("/label.png").image;
    private ListItem task;
    private RecipientRecord taskData;

    public final int handleEvent(int cm, int translatedKey, int x, int y,
        Object object, Object stringValue, Object boolValue) {
        switch (cm) {
        // Screen open. A null message opens a blank new task. A ListItem in objects[0] means
        // editing an existing task, with its fields in objects[1].
        case 100: {
            // Defaults for a new task. They are replaced below when the message carries an
            // existing ListItem.
            task = new BaseItem();
            taskData = new RecipientRecord();
            Message message;

            if ((message = (Message) object) != null && message.objects[0] instanceof ListItem) {
                task = (ListItem)message.objects[0];
                ((IntHashMap)message.objects[1]).putAll(taskData);
            }

            form = new AccountForm();
            form.setNext(this);
            form.setTitle("Edit Task");
            form.setAccount(taskData);
            // Priority and status are stored as the letters TaskScreen and BaseItem read.
            Component[] items = new Component[8];
            items[0] = FormItem.createImageLabel("Task Information", labelIcon);
            items[1] = FormItem.createNamedField(30000, "Subject", 999, 0);
            items[2] = FormItem.createChoice(30003, "Priority", OptionSet.createMapped("Select Priority",
                    new String[]{"High", "Normal", "Low"}, new Object[]{"H", "N", "L"}));
            items[3] = FormItem.createChoice(30004, "Status", OptionSet.createMapped("Select Status",
                    new String[]{"Not Started", "In Progress", "Waiting", "Deferred", "Completed"}, new Object[]{"N", "I", "W", "D", "C"}));
            items[4] = FormItem.createDateField(30001, "Start Time");
            // The range is 0 to 100, the same bounds the error message names.
            items[5] = FormItem.createIntField(30005, "Completion (%)", 3, 2, true, 0, 100, "Completion must be within {0} to {1}");
            items[6] = FormItem.createImageLabel("Notes", labelIcon);
            items[7] = FormItem.createFormField(30006, "Notes", 999, 3, 0, "Notes", AbstractItemModel.TYPE_STRING);
            form.setItems(items);
            // Softkey commands are 10001 (Save) and 1002 (Back), as in EditContactScreen.
            form.getView().root = new RecordData(1, this, 7, "Save", 10001, "Edit", -1, "Back", 1002, null, 1);
            MainCanvas.getInstance().showWidget(form.getView());
            break;
        }
        // Softkey command. translatedKey holds the command id set on the view root.
        case 900000: {
            switch (translatedKey) {
            case 10001: {
                // Items of type 2 are unlocked only for this write and are locked again once the
                // changed flag is set.
                DataService dataService;
                (dataService = (DataService) RuntimeUtils.getAttribute("service.data")).unlockItems(2);

                // A null key means the task was never stored, so it is added under a new uuid,
                // which BaseItem takes as its key. A non-null key means the stored item is replaced.
                if (task.key == null) {
                    taskData.set(3, 2);
                    // Field 990099001 is 1 for an added task and 2 for a replaced one.
                    taskData.set(990099001, 1);
                    taskData.put(990099002, Uuid.fromTime());
                    dataService.addItem(2, taskData);
                } else {
                    taskData.set(990099001, 2);
                    dataService.replaceItem(2, task, taskData);
                }

                // Marks tasks as changed, so leaving the task list uploads them.
                ((PimService) RuntimeUtils.getAttribute("locator.pim")).putBoolean(2, true);

                dataService.lockItems(2);
                // Hands the saved fields back to the previous screen. Back passes null instead.
                GameMidlet.getInstance().back(new Object[]{taskData.recipient, taskData});
                break;
            }
            case 1002: {
                GameMidlet.getInstance().back(null);
                break;
            }
            }

            // Runs after Save, after Back and after any other command.
            GameMidlet.clearContext(1113, -1);
            break;
        }
        }

        // Always 0, whatever the event.
        return 0;
    }
}
