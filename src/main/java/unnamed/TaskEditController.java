/*
 * Controls the single-task view on screen 1122, a TaskScreen. Event 100 takes the task and its
 * filled record from a Message, and event 105 shows the screen again, optionally with a new pair.
 * Commands 100155 to 100158 handle Back, Edit and a confirmed Delete. The task is kept in a field
 * because Edit and Delete act on it rather than on arg1.
 */
package unnamed;

public class TaskEditController extends BaseScreen {
    private BaseItem task;
    private RecipientRecord taskData;

    public final int handleEvent(int eventType, int command, int responseCode, int code, Object arg1, Object arg2, Object arg3) {
        switch (eventType) {
            case 100: {
                Scene taskScreenGroup = BaseScreen.getScreen(1122, true);
                if (taskScreenGroup.state == 1) {
                    taskScreenGroup.setNext(this);
                }

                TaskScreen taskScreen = (TaskScreen) taskScreenGroup;
                Message message = (Message) arg1;
                // The message must hold the item at index 0 and its filled record at index 1.
                task = (BaseItem) message.objects[0];
                taskData = (RecipientRecord) message.objects[1];
                taskScreen.showTask(taskData);
                MainCanvas.getInstance().showWidget(taskScreenGroup.getView());
                break;
            }
            case 105: {
                Scene taskScreenGroup = BaseScreen.getScreen(1122, true);
                // Without arg1, the screen is shown again with what it displayed before.
                if (arg1 != null) {
                    // Same layout as the message on entry: the item, then its record.
                    Object[] data = (Object[]) arg1;
                    task = (BaseItem) data[0];
                    TaskScreen taskScreen = (TaskScreen) taskScreenGroup;
                    taskScreen.showTask((RecipientRecord) data[1]);
                }

                MainCanvas.getInstance().showWidget(taskScreenGroup.getView());
                break;
            }
            case 900000:
                switch (command) {
                    case 100155:
                        GameMidlet.getInstance().back(null);
                        GameMidlet.clearContext(1112, 1122);
                        break;
                    case 100156: {
                        DataService ds = (DataService) RuntimeUtils.getAttribute("service.data");
                        // A fresh record is filled from the task with kind 2 before screen 1113 is
                        // opened with both.
                        RecipientRecord existing = new RecipientRecord();
                        ds.updateItem(2, task, existing);
                        GameMidlet.getInstance().navigate(1113, new Message(0, task, existing));
                        break;
                    }
                    case 100157: {
                        ListPanel listPanel = new ListPanel("Info");
                        listPanel.setText("Are you sure you want to delete this item?");
                        listPanel.target = arg1;
                        // Ok is bound to command 100158, which deletes the stored task.
                        RecordData action = new RecordData(2, this, 3, "Ok", 100158, "", 0, "Cancel", 0, null, 1);
                        listPanel.attachRoot(action);
                        MainCanvas.getInstance().pushWidget(listPanel);
                        break;
                    }
                    case 100158: {
                        DataService contactService = (DataService) RuntimeUtils.getAttribute("service.data");
                        // After deleting, the screen is left the same way as with Back, since the
                        // shown task is gone.
                        contactService.removeItem(2, task);
                        GameMidlet.getInstance().back(null);
                        GameMidlet.clearContext(1112, 1122);
                        break;
                    }
                }
                break;
        }

        return 0;
    }
}
