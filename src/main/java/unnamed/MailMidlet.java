package unnamed;

/**
 * The app's MIDlet: registers each activity and scene id with its class and creates the services
 * the screens read by attribute.
 */
public final class MailMidlet extends GameMidlet {
    private static final int[] ACTIVITY_IDS = { 0 };
    private static final String[] ACTIVITIES = { "MainEventHandler" };
    private static final int[] SCENE_IDS = { 1 };
    private static final String[] SCENES = { "SplashApp" };

    protected void init() {
        for (int i = 0; i < ACTIVITY_IDS.length; ++i) {
            activities.registerName(ACTIVITY_IDS[i], "unnamed." + ACTIVITIES[i]);
        }
        for (int i = 0; i < SCENE_IDS.length; ++i) {
            scenes.registerName(SCENE_IDS[i], "unnamed." + SCENES[i]);
        }
    }
}
