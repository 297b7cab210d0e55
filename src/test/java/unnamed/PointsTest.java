package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The points menu against the stand-in's ledger (demo holds 100 points, carol 5), in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PointsTest {
    /**
     * The data dir the a test sets up and the later tests read their ledgers from; nothing else
     * sets it.
     */
    static File dir;

    /** Chooses a command of a screen, as its menu or Submit row does. */
    static BaseScreen choose(final int activity, final int command) throws Exception {
        // sendEvent runs on the UI thread, like a real menu or Submit choice, and onUi returns
        // once it has run, not once any server reply arrives.
        final BaseScreen screen = GameMidlet.getInstance().activities.getActivity(activity);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                screen.sendEvent(command);
            }
        });
        return screen;
    }

    static String label(BaseScreen screen, String item) throws Exception {
        // getLabel2 holds the text the asserts compare, such as "Point Balance: 100 points".
        return ((FormItem) Emulator.field(screen, item)).getLabel2();
    }

    static void waitForLabel(final BaseScreen screen, final String item, final String text) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return text.equals(label(screen, item));
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    static String ledger(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    static ModCountVector history() throws Exception {
        // The history list hangs off scene 5001's historyModel, and its items are
        // PointHistoryEntry objects.
        return ((ItemList) Emulator.field(GameMidlet.getInstance().scenes.getScene(5001, false), "historyModel")).items;
    }

    @Test
    public void aMenuShowsBalanceAndExpiry() throws Exception {
        Emulator.start();
        // The returned accounts file sits in the data dir that both servers share, so its parent
        // is that dir.
        dir = Emulator.startServers("demo demo123 1\ncarol pass 1\n").getParentFile();
        // One line per user: name, balance and expiry date.
        Files.write(new File(dir, "points.txt").toPath(), "demo 100 2030-12-31\ncarol 5 2030-06-30\n".getBytes("UTF-8"));
        Files.write(new File(dir, "points-history.txt").toPath(),
                "1\tdemo\t6f1c1e4a-0000-1000-8000-000000000001\tT\tVC-0\t100\t2024-01-02 10:00:00\tTop-up VC-0\n".getBytes("UTF-8"));
        Emulator.signIn("demo", "demo123");
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        // Options > Points System, after Open and Browse files.
        int down = MainCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        for (int key : new int[] { -6, down, down, -5 }) {
            Emulator.press(key);
        }
        Emulator.waitForActivity(5000);
        BaseScreen menu = GameMidlet.getInstance().activities.getActivity(5000);
        // The balance is filled in after the menu opens, so its label is waited for; expiry is
        // read only once it is there.
        waitForLabel(menu, "balanceLabel", "Point Balance: 100 points");
        assertEquals("Account Expiry: 2030-12-31", label(menu, "expiryLabel"));
    }

    @Test
    public void bTransferAboveTheBalanceIsRefusedByTheScreen() throws Exception {
        // Command 503 on menu 5000 opens transfer screen 5003; on 5003 the same number submits the
        // form.
        choose(5000, 503);
        Emulator.waitForActivity(5003);
        Config fields = (Config) Emulator.field(GameMidlet.getInstance().activities.getActivity(5003), "fields");
        fields.putString(1001, "carol");
        // Fields 1001 and 1002 hold recipient and amount. 101 is one more than demo's 100, so the
        // screen refuses it, and the ledger stays exactly as written.
        fields.putString(1002, "101");
        choose(5003, 503);
        assertEquals("You cannot transfer points more than your current points", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);
        assertEquals("demo 100 2030-12-31\ncarol 5 2030-06-30\n", ledger("points.txt"));
    }

    @Test
    public void cTransferOfTenMovesPointsAndShowsInTheHistory() throws Exception {
        Config fields = (Config) Emulator.field(GameMidlet.getInstance().activities.getActivity(5003), "fields");
        // carol is still the recipient from the b test; only the amount changes.
        fields.putString(1002, "10");
        choose(5003, 503);
        assertTrue(Emulator.text(Emulator.dialog()).startsWith("You are going to transfer 10 points to carol"));
        // Ok on the confirmation sends the transfer, and the result dialog shows Please wait until
        // the reply comes.
        Emulator.press(-6);
        assertEquals("Transfer successful", Emulator.answer("Please wait"));
        String points = ledger("points.txt");
        // demo: 100 - 10 = 90; carol: 5 + 10 = 15; the expiry dates are unchanged.
        assertTrue(points, points.contains("demo 90 2030-12-31\n") && points.contains("carol 15 2030-06-30\n"));
        // Ok leaves for the menu, which shows the new balance.
        Emulator.press(-6);
        Emulator.waitForActivity(5000);
        waitForLabel(GameMidlet.getInstance().activities.getActivity(5000), "balanceLabel", "Point Balance: 90 points");
        // Command 504 opens the history screen 5001.
        choose(5000, 504);
        Emulator.waitForActivity(5001);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Two entries: the top-up written before sign-in and demo's side of this
                    // transfer.
                    return history().size() == 2;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertTrue(Emulator.top() == GameMidlet.getInstance().scenes.getScene(5001, false).getView());
        PointHistoryEntry entry = (PointHistoryEntry) history().elementAt(0);
        assertEquals("Transfer to carol 10 2", entry.titleText + " " + entry.points + " " + entry.typeIndex);
        // carol's side of it.
        assertTrue(ledger("points-history.txt").split("\n")[2].matches("3\tcarol\t.*\tI\tdemo\t10\t.*"));
    }

    @Test
    public void dEachSyncAsksOnlyForEntriesAfterTheSavedSyncId() throws Exception {
        // The sign-in sync sent "0" and the transfer's sync "1"; the server's last id is kept.
        assertEquals("3", TeaCipher.load(10, null).getString(100, ""));
        // The server changes entry 1 and adds entry 4; the next sync (on connecting) brings 4 only.
        String all = ledger("points-history.txt").replace("Top-up VC-0", "Changed")
                + "4\tdemo\t6f1c1e4a-0000-1000-8000-000000000004\tI\tcarol\t5\t2024-01-03 09:00:00\tTransfer from carol\n";
        // Entry 1 is not above the saved id 3, so its changed title is not fetched again, while
        // entry 4 is.
        Files.write(new File(dir, "points-history.txt").toPath(), all.getBytes("UTF-8"));
        final AccountPointHandler points = (AccountPointHandler) RuntimeUtils.getAttribute("handler.account_point");
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // The handler gets the event on the UI thread, as it would when the connection
                // comes up.
                points.handleEvent(900002, 10006, 0, 0, null, null, null);
            }
        });
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return history().size() == 3;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // The saved id moves from 3 to 4, the highest id in the server's history.
        assertEquals("4", TeaCipher.load(10, null).getString(100, ""));
        String titles = "";
        for (int i = 0; i < history().size(); ++i) {
            titles += ((PointHistoryEntry) history().elementAt(i)).titleText + ";";
        }
        // Entry 4, dated 2024-01-03, sits between demo's transfer and the 2024-01-02 top-up, which
        // keeps its old title.
        assertEquals("Transfer to carol;Transfer from carol;Top-up VC-0;", titles);
    }

    @Test
    public void eVoucherTopUpIsRefusedAsUnpaid() throws Exception {
        // Command 402 leaves the history for menu 5000, where 501 opens top-up screen 5002.
        choose(5001, 402);
        Emulator.waitForActivity(5000);
        choose(5000, 501);
        Emulator.waitForActivity(5002);
        BaseScreen topUp = GameMidlet.getInstance().activities.getActivity(5002);
        ((Config) Emulator.field(topUp, "fields")).putString(1000, "VC-7");
        choose(5002, 501);
        assertEquals("Voucher VC-7 is not paid", Emulator.answer("Please wait"));
        // The refusal also sets the voucher field's label to "PIN Error", and demo keeps the 90
        // points from the c test.
        assertEquals("PIN Error", label(topUp, "voucherField"));
        assertTrue(ledger("points.txt").contains("demo 90 "));
    }
}
