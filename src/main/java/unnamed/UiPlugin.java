/*
 * Plugin with no configuration or attach work; its zero interval feeds AppService's idle wait
 * computation.
 */
package unnamed;

public final class UiPlugin implements Plugin {

    public UiPlugin() {
        RuntimeUtils.setAttribute("ui.service.ui", this);
    }

    public final long getIntervalMillis() {
        return 0L;
    }

    public final void applyConfig(Config config) {
    }

    public final void attach(AppService service) {
    }

}
