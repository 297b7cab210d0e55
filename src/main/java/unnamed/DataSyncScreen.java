/*
 * Bridges data slot 4 to the point-history scene 5001. Event 100 shows that scene, unlocks slot 4
 * and requests its items; 101 locks the slot again, and 105 only reshows the scene. Data-service
 * notifications of type 5000132 are reposted as type 90005. There, list deliveries (102, 103) hand
 * their items to PointHistoryScreen, and change codes 10200 to 10202 make it reload.
 */
package unnamed;

public class DataSyncScreen extends BaseScreen
{

    public DataSyncScreen()
    {
    }

    public final int handleEvent(int eventType, int eventCode, int intArg1, int intArg2, Object objArg1, Object objArg2, Object objArg3)
    {
        switch(eventType)
        {
        default:
            break;

        case 100:
        {
            ((Scene)BaseScreen.showScreen(5001, true)).setNext(this);
            DataService dataService;
            (dataService = (DataService)RuntimeUtils.getAttribute("service.data")).unlockItems(4);
            dataService.requestItems(4, this);
            break;
        }

        case 101:
        {
            ((DataService)RuntimeUtils.getAttribute("service.data")).lockItems(4);
            break;
        }

        case 105:
        {
            BaseScreen.showScreen(5001, true);
            break;
        }

        case 5000132: 
            switch(eventCode)
            {
            default:
                break;

            case 101:
                return 1;

            case 102: 
            case 103: 
            case 10200: 
            case 10201: 
            case 10202: 
                // Reposts through GameMidlet under type 90005 with the same code and arguments,
                // rather than acting on the notification inline.
                GameMidlet.getInstance().postEvent(this, 90005, eventCode, intArg1, intArg2, objArg1, objArg2, objArg3);
                break;
            }
            break;

        case 90005: 
            switch(eventCode)
            {
            case 102:
            case 103:
            {
                changeSyncState = (RecipientList)objArg1;
                // Only a 103 delivery subscribes this screen to the list's dispatcher; a 102
                // delivery just shows the items.
                if (103 == eventCode)
                    changeSyncState.dispatcher.addListener(this);
                ((PointHistoryScreen)BaseScreen.getScreen(5001, true)).setHistory(changeSyncState.items);
                break;
            }

            case 10200: 
            case 10201: 
            case 10202: 
            {
                ((PointHistoryScreen)BaseScreen.getScreen(5001, true)).refresh();
                break;
            }
            }
            break;

        case 900000: 
            switch(eventCode)
            {
            default:
                break;

            // PointHistoryScreen's Back command carries 0x192, which is 402, the code handled
            // here.
            case 402:
                GameMidlet.getInstance().back(null);
                GameMidlet.clearContext(5001, 5001);
                break;
            }
            break;
        }
        return 0;
    }

    private RecipientList changeSyncState;
}
