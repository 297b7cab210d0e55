/*
 * Reacts only to event 100, by showing screen 1 through showScreen(1, true); every event returns
 * 0.
 */
package unnamed;

public class MainEventHandler extends BaseScreen {
    
    public final int handleEvent(int p0, int p1, int p2, int p3, Object p4, Object p5, Object p6) {
        switch(p0) {
            default:
                break;
            case 100:
                showScreen(1, true);
                break;
        }
        return 0;
    }
}
