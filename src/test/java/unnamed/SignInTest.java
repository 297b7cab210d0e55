/*
 * Walks one emulator session through sign-in in name order. It tries a wrong password on the first
 * server, points the app at a second server through the server settings screen, signs in there to
 * reach home, then logs out. Each test leaves the app where the next begins: sign-in after a and
 * b, home after c. So they cannot run alone or in another order. Private state is read through
 * Emulator.field and reflection, and saved values through SettingsStore records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sign-in, home, server settings and logout against the push server stand-in, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    /**
     * One account line: login, password and the active flag 1.
     */
    private static final String ACCOUNTS = "demo demo123 1\n";

    @Test
    public void aWrongPasswordShowsTheServerError() throws Exception {
        Emulator.start();
        Emulator.startServer(ACCOUNTS);
        Emulator.signIn("demo", "wrong");
        ListPanel dialog = Emulator.dialog();
        assertEquals("Invalid user name or password", Emulator.text(dialog));
        // The text is laid out, so it is drawn.
        assertEquals(MainCanvas.getInstance().screenSize.width, ((ScrollList) Emulator.field(dialog, "list")).bounds.width);
        Emulator.press(-6);
        // Cancel on the connecting screen goes back to sign-in.
        Emulator.press(-7);
        Emulator.waitForActivity(9000);
    }

    @Test
    public void bServerSettingsAreSavedAndUsed() throws Exception {
        // A second server, with an account the first one does not hold.
        int port = Emulator.serve("carol pass 1\n");
        // Runs on the UI thread with the settings command taken from the private field, the same
        // call that choosing it from the menu makes.
        final LoginScreen login = (LoginScreen) GameMidlet.getInstance().activities.getActivity(9000);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                login.commandAction((Command) Emulator.field(login, "settings"), login.getScreen());
            }
        });
        Emulator.waitForActivity(9001);
        // Down to the primary port, edit it, type the new port and save.
        Emulator.press(MainCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        Emulator.press(-5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The port editor is a native TextBox rather than a canvas panel, so Display's
                // current screen shows when it has opened.
                return Display.getDisplay(GameMidlet.getInstance()).getCurrent() instanceof TextBox;
            }
        });
        final TextBox box = (TextBox) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
        // The TextBox's listener is the DialogFactory that opened it. Setting the text and calling
        // its ok command takes the same path as typing and pressing OK.
        final DialogFactory entry = (DialogFactory) Emulator.field(box, "listener");
        final String typed = String.valueOf(port);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                box.setString(typed);
                entry.commandAction((Command) Emulator.field(entry, "ok"), box);
            }
        });
        // Polls until the form's data holds the typed port under key 11. A missing scene or a
        // failed field read counts as not yet.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    ServerSettingsForm form = (ServerSettingsForm) GameMidlet.getInstance().scenes.getScene(6, false);
                    return form != null && ((DataForm) Emulator.field(form, "serverList")).data.getInt(11, 0) == Integer.parseInt(typed);
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Ok saves the settings and returns to sign-in; the assert then checks that record 1 holds
        // the new port.
        Emulator.press(-6);
        Emulator.waitForActivity(9000);
        assertEquals(port, SettingsStore.loadSetting(1).getInt(11, 0));
    }

    @Test
    public void cGoodAccountReachesHomeWithTheUserInTheHeader() throws Exception {
        // carol exists only on the second server, so reaching home shows that the saved port is in
        // use.
        Emulator.signIn("carol", "pass");
        // The terms, shown on the first sign-in, are accepted.
        assertEquals("Terms of use of the test server.", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        final HomeScreen home = (HomeScreen) GameMidlet.getInstance().scenes.getScene(3, false);
        // Polls the header until it starts with the login. String.valueOf turns a null header into
        // "null" instead of throwing.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return String.valueOf(Emulator.header(home)).startsWith("carol (");
            }
        });
    }

    @Test
    public void dLogoutReturnsToSignIn() throws Exception {
        // This is the home screen that test c left open.
        final BaseScreen home = GameMidlet.getInstance().activities.getActivity(1);
        final String sid = ((AppService) RuntimeUtils.getAttribute("app.serv")).session.account.sessionId;
        java.lang.reflect.Field field = Class.forName("unnamed.stub.UploadServer").getDeclaredField("sessions");
        field.setAccessible(true);
        final java.util.Map sessions = (java.util.Map) field.get(null);
        assertTrue(sessions.containsKey(sid));
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // The confirmation asserted next shows that event 6 starts logout on the home
                // screen.
                home.sendEvent(6);
            }
        });
        assertEquals("Continue to logout?", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);
        Emulator.waitForActivity(9000);
        AppService app = (AppService) RuntimeUtils.getAttribute("app.serv");
        // After Ok, the app's session is back in state 0.
        assertEquals(0, app.session.getState());
        // The logout reached the stand-in, which ended the session.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !sessions.containsKey(sid);
            }
        });
    }
}
