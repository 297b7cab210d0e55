package unnamed;

/**
 * Base of the activities: ActivityRegistry gives each its id, GameMidlet sends it the navigation
 * events, and the statics reach the scenes of "context.ui".
 */
public abstract class BaseScreen implements EventHandler {
    public int id;

    public final void markTime(int count) {
        System.currentTimeMillis();
    }

    /**
     * The scene with that id; with create false a scene not yet made gives null.
     */
    public static Scene getScreen(int id, boolean create) {
        // The "context.ui" attribute must hold a SceneManager.
        return ((SceneManager) RuntimeUtils.getAttribute("context.ui")).getScene(id, create);
    }

    /**
     * Gets the scene and shows its view on the canvas.
     */
    public static Scene showScreen(int id, boolean create) {
        Scene scene = getScreen(id, create);
        // With create false and no scene yet, scene is null and this call throws
        // NullPointerException.
        MainCanvas.getInstance().showWidget(scene.getView());
        return scene;
    }

    /**
     * Sends value as event 900000 to this activity's own handler.
     */
    public final void sendEvent(int value) {
        handleEvent(900000, value, 0, 0, null, null, null);
    }

    /**
     * Cancels the time-keeper timer with that serial, if one is pending.
     */
    public final void cancelTimeout(int serial) {
        ((TimeKeeper) RuntimeUtils.getAttribute("time-keeper")).cancel(serial);
    }
}
