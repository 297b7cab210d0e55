package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class RegistrationTest {
    /**
     * Chooses Register on the sign-in screen, fills the form's fields (key, value pairs of its
     * Config) and chooses Register on it; returns the dialog that answers.
     */
    static ListPanel register(String[] fields) throws Exception {
        // Assumes start() left the sign-in screen, 9000, as the current activity.
        final LoginScreen login = (LoginScreen) GameMidlet.getInstance().activities.getActivity(9000);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                login.commandAction((Command) Emulator.field(login, "register"), login.getScreen());
            }
        });
        Emulator.waitForActivity(8001);
        Config form = (Config) Emulator.field(GameMidlet.getInstance().activities.getActivity(8001), "formData");
        // fields holds key, value pairs, so its length must be even: an odd length makes fields[i
        // + 1] throw. Each key must parse as an int, or parseInt throws NumberFormatException.
        for (int i = 0; i < fields.length; i += 2) {
            form.putString(Integer.parseInt(fields[i]), fields[i + 1]);
        }
        Emulator.press(-6);
        return Emulator.dialog();
    }

    /** Email, country, mobile number, password twice, first name. */
    static String[] form(String email) {
        // Six pairs; the password is given under both 6 and 7 so the two entries match.
        return new String[] { "4", email, "11", "44", "3", "5551234", "6", "secret1", "7", "secret1", "2", "Ann" };
    }

    /**
     * Confirms the login id and waits for the server's reply.
     */
    static String confirm() throws Exception {
        Emulator.press(-6);
        return Emulator.answer("Please wait");
    }

    @Test
    public void newAccountRegistersAndSignsIn() throws Exception {
        GameMidlet midlet = Emulator.start();
        File accounts = Emulator.startServers("demo demo123 1\n");
        assertEquals("ann@example.com will be used as your Mobile Login ID, is it entered correctly?",
                Emulator.text(register(form("ann@example.com"))));
        assertEquals("ann@example.com is registered. You can sign in now.", confirm());
        // The leading newline makes endsWith check a whole line: the new account comes after the
        // seed line and is flagged 1 like it.
        assertTrue(new String(Files.readAllBytes(accounts.toPath()), "UTF-8").endsWith("\nann@example.com secret1 1\n"));
        // Ok goes back to sign-in, which holds the new login.
        Emulator.press(-6);
        Emulator.waitForActivity(9000);
        LoginScreen login = (LoginScreen) midlet.activities.getActivity(9000);
        assertEquals("ann@example.com", login.user.getString());
        assertEquals("secret1", login.password.getString());
        Emulator.signIn(login.user.getString(), login.password.getString());
        // The terms of use, then home.
        assertEquals("Terms of use of the test server.", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);
        Emulator.waitForActivity(1);
    }
}
