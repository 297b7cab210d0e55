/*
 * Drives the server settings screen. Event 100 shows screen 6 and, when its state is 1, loads
 * setting 1, links the screen back to this handler and gives it that Config. Command 10 then saves
 * the same Config as setting 1 before issuing command 9000, while 11 issues 9000 without saving.
 */
package unnamed;

public class ServiceConfigHandler extends BaseScreen {
    private Config settings;

    final public int handleEvent(int eventTag, int eventId, int x, int y, Object objA,
                                 Object objB, Object objC) {
        switch (eventTag) {
            case 900000: {
                switch (eventId) {
                    case 10: {
                        try {
                            // A LoadException is ignored, so command 9000 runs whether or not the
                            // save succeeded.
                            SettingsStore settingsStore = ((SettingsStore) RuntimeUtils.getAttribute("service.configuration"));
                            settingsStore.saveSetting(1, settings);
                        } catch (LoadException e) {
                        }

                        GameMidlet.getInstance().command(9000, null);
                        break;
                    }
                    case 11: {
                        GameMidlet.getInstance().command(9000, null);
                        break;
                    }
                }
                break;
            }

            case 100: {
                ServerSettingsForm scene = (ServerSettingsForm) BaseScreen.showScreen(6, true);
                if (scene.state == 1) {
                    try {
                        RuntimeUtils.getAttribute("service.configuration");
                        settings = SettingsStore.loadSetting(1);
                    } catch (LoadException e) {
                    }
                    scene.setNext(this);
                    scene.setSettings(settings);
                }
                break;
            }
        }
        return 0;
    }
}
