/*
 * Routes two events: 100 opens screen 8000, links this task as its next scene and shows its view,
 * while 900000 with code 1000 goes back and clears context 8000. Anything else is ignored, and
 * every path returns 0.
 */
package unnamed;

/**
 * Startup screen: opens screen 8000 and clears the context when leaving.
 */
public class StartupTask extends BaseScreen {
    public final int handleEvent(int msgId, int mediaType, int unused2, int unused3, Object paramObject, Object paramObject1, Object paramObject2) {
        Scene scene;
        switch (msgId) {
            case 100:
                scene = BaseScreen.getScreen(8000, true);
                scene.setNext(this);
                MainCanvas.getInstance().showWidget(scene.getView());
                break;

            case 900000:
                switch (mediaType) {
                    case 1000:
                        GameMidlet.getInstance().back(null);
                        GameMidlet.clearContext(8000, 8000);
                        return 0;
                    default:
                        return 0;
                }

            default:
                break;
        }
        return 0;
    }

}
