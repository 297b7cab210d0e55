package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RegistrationFormTest {
    /**
     * Accounts file of the started servers; null until start() has run, and after that it also
     * marks the emulator as up.
     */
    static File accounts;

    static void start() throws Exception {
        // JUnit gives these tests no fixed order, so whichever runs first starts everything and
        // the rest reuse it. The file begins with the single demo account that the taken-address
        // test relies on.
        if (accounts == null) {
            Emulator.start();
            accounts = Emulator.startServers("demo@example.com demo123 1\n");
        }
    }

    /** Closes the dialog and leaves the form with Back. */
    static void leave() throws Exception {
        Emulator.press(-6);
        Emulator.press(-7);
        // Waits until sign-in is on top again, which the next test's register call needs.
        Emulator.waitForActivity(9000);
    }

    @Test
    public void emptyFieldIsRefusedByTheForm() throws Exception {
        start();
        String[] form = RegistrationTest.form("ann@example.com");
        // Key 11 is the country in RegistrationTest.form; with it blanked, the form refuses
        // straight away instead of asking to confirm the login id.
        form[11] = "";
        assertEquals("One or more required field is still empty", Emulator.text(RegistrationTest.register(form)));
        leave();
    }

    @Test
    public void takenAddressShowsTheServersRefusal() throws Exception {
        start();
        RegistrationTest.register(RegistrationTest.form("demo@example.com"));
        assertEquals("demo@example.com is already registered", RegistrationTest.confirm());
        // The refused registration leaves the accounts file exactly as start() wrote it.
        assertEquals("demo@example.com demo123 1\n", new String(Files.readAllBytes(accounts.toPath()), "UTF-8"));
        leave();
    }

    @Test
    public void smsModeAsksOnlyForEmailAndPassword() throws Exception {
        start();
        Config buildProp = (Config) RuntimeUtils.getAttribute("build.prop");
        // Key 402 is set to M for this test only, and the finally block restores the old value so
        // later tests get the usual form.
        String mode = buildProp.getString(402, "");
        buildProp.putString(402, "M");
        try {
            assertEquals("ann@example.com will be used as your Mobile Login ID, is it entered correctly?",
                    Emulator.text(RegistrationTest.register(new String[] { "4", "ann@example.com", "6", "secret1", "7", "secret1" })));
            assertEquals("Registration SMS is sent, you should receive SMS confirmation shortly. You can proceed to login now",
                    RegistrationTest.confirm());
            // Ok on the SMS answer returns straight to sign-in, so leave() is not called here.
            Emulator.press(-6);
            Emulator.waitForActivity(9000);
        } finally {
            buildProp.putString(402, mode);
        }
    }

    /**
     * Hands the open form a reply as the HTTP worker does; returns the dialog it shows.
     */
    static String reply(final int id, String body) throws Exception {
        // The job carries ids 2000 and 2001, the two that replyStatusDecides passes. In that test,
        // 2000 shows the body's message and 2001 the fixed connection-problem text.
        final HttpTransfer job = new HttpTransfer(null, null, 2000, 2001, 0, 0, null, 0, new ByteBuffer(body.getBytes("UTF-8")));
        final BaseScreen screen = GameMidlet.getInstance().activities.getActivity(8001);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Delivered on the UI thread through Emulator.onUi, as event 900001 with the
                // chosen id.
                screen.handleEvent(900001, id, 0, 0, job, null, null);
            }
        });
        return Emulator.text(Emulator.dialog());
    }

    @Test
    public void replyStatusDecides() throws Exception {
        start();
        // Only email and password are set; these are the values a kept login must show afterwards.
        RegistrationTest.register(new String[] { "4", "ann@example.com", "6", "secret" });
        Emulator.press(-6);
        // Statuses 0 to 2 keep the new login for sign-in; others only show the message.
        String saved = HttpRequest.readRecord(1, null).getString(LoginScreen.loginKey, "");
        // The body has three lines: OK or ERR, a status, then the message in Base64, as
        // AccountServer.answer writes them. Status 3 is outside 0 to 2, so the saved login stays
        // unchanged.
        assertEquals("Not now", reply(2000, "ERR\n3\nTm90IG5vdw==\n"));
        Emulator.press(-6);
        assertEquals(saved, HttpRequest.readRecord(1, null).getString(LoginScreen.loginKey, ""));
        assertEquals("The registration cannot be made because of some connection problem to the server.", reply(2001, ""));
        Emulator.press(-6);
        // Status 2 is inside the kept range, so the email and password typed above are saved in
        // record 1.
        assertEquals("Pending", reply(2000, "OK\n2\nUGVuZGluZw==\n"));
        assertEquals("ann@example.com", HttpRequest.readRecord(1, null).getString(LoginScreen.loginKey, ""));
        assertEquals("secret", HttpRequest.readRecord(1, null).getString(LoginScreen.passwordKey, ""));
        Emulator.press(-6);
        Emulator.waitForActivity(9000);
    }
}
