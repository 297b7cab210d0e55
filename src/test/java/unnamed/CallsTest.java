/*
 * Tests calls and SMS through the MIDlet against the test server, whose rates file holds a single
 * rate, and tests the country-code parsing used for numbers. The ordered tests share one signed-in
 * session and the server's data directory. The first test signs in and fills the call form; later
 * tests reuse that form, the call history and the server's per-user call log, which they read back
 * as text. Helpers navigate on the UI thread, send menu commands as events and wait for dialogs by
 * their text; the parsing test needs no server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Make Call, call history, SMS and the SMS recipient picker against the server stand-in, which
 * holds a rate for +60 numbers only; in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallsTest {
    /**
     * The server's data directory, set by the first test and read by later ones for the call log.
     */
    private static File dir;

    @Test
    public void aCheckRateShowsTheServersRate() throws Exception {
        Emulator.start();
        dir = Files.createTempDirectory("calls").toFile();
        Files.write(new File(dir, "rates.txt").toPath(), "+60 0.05/min\n".getBytes("UTF-8"));
        Emulator.startServer("ann pw 1\n", dir);
        Emulator.signIn("ann", "pw");
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        // Smart Call on a contact opens the form with its number and name; the call-me number is typed.
        navigate(6010, new Message(0, "+60 12-345 678", "Bob"));
        noDialog();
        final CallForm form = (CallForm) GameMidlet.getInstance().activities.getActivity(6010);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                ((AccountForm) Emulator.field(form, "accountForm")).list.focus((Component) Emulator.field(form, "callMeField"));
            }
        });
        Emulator.press(-5);
        Emulator.type("9123 4567");
        command(form, 202);
        // The rate is looked up with spaces and dash removed, so "+60 12-345 678" becomes
        // "+6012345678" and matches the +60 rate.
        waitForText("Rate to +6012345678: 0.05/min", true);
        Emulator.press(-6);
    }

    @Test
    public void bSmartCallIsRecordedAndShownInTheHistory() throws Exception {
        // Reuses the form from the previous test, which still holds its destination and call-me
        // number.
        command(GameMidlet.getInstance().activities.getActivity(6010), 203);
        waitForText("Call initiated", true);
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        String calls = new String(Files.readAllBytes(new File(dir, "calls/ann.txt").toPath()), "UTF-8");
        // The log line holds the typed "9123 4567" with +65 added, then the destination and the
        // contact's name.
        assertTrue(calls, calls.contains("\t2\t+6591234567\t+6012345678\tBob\t1\t"));
        navigate(6011, null);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // The history is scene 6002, and its one row must carry the called contact's
                    // family name.
                    ItemList rows = (ItemList) Emulator.field(GameMidlet.getInstance().scenes.getScene(6002, false), "items");
                    return rows.items.size() == 1 && "Bob".equals(((Contact) rows.items.elementAt(0)).familyName);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void cAnSmsToTheContactGoesToTheServer() throws Exception {
        // The log line also records the applied rate in its description.
        String calls = sendSms("See you at 8");
        assertTrue(calls, calls.contains("\t1\tann\t+6012345678\tBob\t1\tSMS to +6012345678 at 0.05/min\tSee you at 8\n"));
    }

    @Test
    public void cSecondSmsInARowAlsoReachesTheServer() throws Exception {
        // Runs after the first SMS test, since "cS" sorts after "cA", and starts from the history
        // that sendSms leaves on screen.
        Emulator.waitForActivity(6011);
        String calls = sendSms("Make it 9");
        assertTrue(calls, calls.contains("\tMake it 9\n"));
    }

    /** Send message on the history row opens the SMS to that number; sends this text, returns the server's log. */
    static String sendSms(String text) throws Exception {
        // Command 404 opens the SMS screen, activity 6000; the select key starts editing the text
        // and command 101 sends it.
        command(GameMidlet.getInstance().scenes.getScene(6002, false), 404);
        Emulator.waitForActivity(6000);
        Emulator.press(-5);
        Emulator.type(text);
        command(GameMidlet.getInstance().activities.getActivity(6000), 101);
        waitForText("SMS Sent", true);
        Emulator.press(-6);
        return new String(Files.readAllBytes(new File(dir, "calls/ann.txt").toPath()), "UTF-8");
    }

    @Test
    public void dSmartCallWithNoDestinationIsRefused() throws Exception {
        // Goes back from the history to activity 1, then opens a fresh call form without a
        // destination.
        Emulator.waitForActivity(6011);
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        navigate(6010, null);
        noDialog();
        command(GameMidlet.getInstance().activities.getActivity(6010), 203);
        waitForText("Callback or destination is empty", true);
        Emulator.press(-6);
    }

    @Test
    public void eThePickerTakesATypedNumber() throws Exception {
        final CallForm form = (CallForm) GameMidlet.getInstance().activities.getActivity(6010);
        // Command 200 opens the recipient picker, activity 7000.
        command(form, 200);
        Emulator.waitForActivity(7000);
        // The first row enters a number.
        Emulator.press(-5);
        Emulator.type("0811 2233");
        Emulator.waitForActivity(6010);
        // The typed "0811 2233" loses its leading 0 and space and gains +65, and the result is
        // stored in the form's config entry 1000.
        assertEquals("+658112233", ((Config) Emulator.field(form, "config")).getString(1000, ""));
    }

    @Test
    public void fThePickerTakesAContact() throws Exception {
        RecipientRecord contact = new RecipientRecord();
        contact.set(990099001, 1);
        contact.put(990099002, Uuid.fromTime());
        contact.setString(10000, "Cara");
        contact.setString(10005, "+60 19 876");
        ((DataService) RuntimeUtils.getAttribute("service.data")).addItem(0, contact);
        final CallForm form = (CallForm) GameMidlet.getInstance().activities.getActivity(6010);
        command(form, 200);
        Emulator.waitForActivity(7000);
        // The second row opens the contacts; the highlighted one is taken.
        Emulator.press(MainCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        Emulator.press(-5);
        Emulator.waitForActivity(1500);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return ((ModCountVector) Emulator.field(GameMidlet.getInstance().activities.getActivity(1500), "selected")).size() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Command 201 is sent only once the picker holds one selected contact; otherwise there
        // would be nothing to take.
        command(GameMidlet.getInstance().activities.getActivity(1500), 201);
        Emulator.waitForActivity(6010);
        // The number loses its spaces, and the name lands in config entry 1001.
        assertEquals("+6019876", ((Config) Emulator.field(form, "config")).getString(1000, ""));
        assertEquals("Cara", ((Config) Emulator.field(form, "config")).getString(1001, ""));
    }

    @Test
    public void gCallHistoryShowsTheServersEntriesAsItOpens() throws Exception {
        // APPEND keeps the earlier log lines; signing out and in again makes the history open
        // fresh with the server's entries.
        Files.write(new File(dir, "calls/ann.txt").toPath(), "h9\t1700000000000\t2\t+6591234567\t+6077\tDee\t1\t\t\n".getBytes("UTF-8"),
                java.nio.file.StandardOpenOption.APPEND);
        Emulator.signOut();
        Emulator.signIn("ann", "pw");
        Emulator.waitForActivity(1);
        navigate(6011, null);
        // Listed by the view, with no key pressed.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    Scene history = GameMidlet.getInstance().scenes.getScene(6002, false);
                    ModCountVector rows = ((ItemList) Emulator.field(history, "items")).items;
                    int shown = ((ListViewLayout) Emulator.field(history, "list")).viewState.count;
                    // The view's count must equal the number of rows and the row must be among
                    // those shown, so the check fails until the whole list has been laid out.
                    for (int i = 0; i < shown && shown == rows.size(); ++i) {
                        if ("Dee".equals(((Contact) rows.elementAt(i)).familyName)) {
                            return true;
                        }
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void numbersTakeTheDefaultOrTheirOwnCountryCode() {
        // acquire and release bracket the parsing calls.
        SmsUtil.acquire();
        // With default 65, "(0)8123-456" drops the bracketed 0 and the dash and gains +65, giving
        // "+658123456".
        Recipient local = SmsUtil.parseRecipient("(0)8123-456", 65);
        assertEquals("+658123456", local.address);
        assertEquals("Singapore", local.countryName);
        // A number with its own + code keeps it: country 60, local part "12345".
        Recipient abroad = SmsUtil.parseRecipient("+60 12 345", 65);
        assertEquals("+6012345", abroad.address);
        assertEquals(60, abroad.countryCode);
        assertEquals("12345", abroad.localNumber);
        assertEquals("Malaysia", abroad.countryName);
        // A three-digit code is recognised as the country code.
        assertEquals(852, SmsUtil.parseRecipient("+85291234567", 65).countryCode);
        // An unknown code has no country name.
        assertEquals(null, new CountryTable().nameOf(999));
        SmsUtil.release();
    }

    private static void navigate(final int id, final Object arg) throws Exception {
        // Navigation runs on the UI thread, and the method returns only once activity id is
        // current.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                GameMidlet.getInstance().navigate(id, arg);
            }
        });
        Emulator.waitForActivity(id);
    }

    /** Chooses a menu command, as the Options menu does. */
    private static void command(final EventHandler screen, final int cmd) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Event 900000 carrying the command id is what the Options menu sends.
                screen.handleEvent(900000, cmd, 0, 0, null, null, null);
            }
        });
    }

    /** Waits until the wait dialog (caller ids being fetched) is gone. */
    private static void noDialog() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // An exception while reading the top widget counts as not done yet.
                    return !(Emulator.top() instanceof ListPanel);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    /** Waits until the top widget is (or, with shown false, is not) a dialog with this text. */
    private static void waitForText(final String text, final boolean shown) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // The text must match exactly. With shown false, the wait ends as soon as any
                    // other widget or text is on top.
                    boolean showing = Emulator.top() instanceof ListPanel && text.equals(Emulator.text((ListPanel) Emulator.top()));
                    return showing == shown;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }
}
