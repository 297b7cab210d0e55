/*
 * Drives the MIDlet through adding, editing and deleting external mail accounts, and checks each
 * step in the on-screen list and in the tab-separated accounts file the test server keeps for the
 * user. The test seeds that file with one protected account, signs in and walks the menus by key
 * presses. The helpers press key sequences, wait for a dialog's text, reread the file and wait for
 * the list to reach a count. Each block depends on the one before it: the selected row, the list
 * size and the file's line order carry over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * External mail accounts (Settings > Accounts) against the server stand-in's list of them.
 */
public class AccountsTest {
    /**
     * Key codes for the down and up directions. They are looked up only once the MainCanvas
     * instance exists, after sign-in, and every key sequence below uses them.
     */
    private static int down;
    private static int up;

    @Test
    public void accountsAreAddedEditedAndDeleted() throws Exception {
        Emulator.start();
        File dir = Files.createTempDirectory("push").toFile();
        final File list = new File(dir, "accounts/demo.txt");
        list.getParentFile().mkdirs();
        // The account the server marks -1 may not be modified.
        Files.write(list.toPath(), "Primary\tdemo%40localhost\tdemo\t\t-1\t\t\t\t\t\t\t\t\t\t\t\t\n".getBytes("UTF-8"));
        Emulator.startServer("demo demo123 1\n", dir);
        Emulator.signIn("demo", "demo123");
        // The dialog shown after sign-in has to be dismissed before activity 1 comes up.
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        down = MainCanvas.getInstance().getKeyCode(Canvas.DOWN);
        up = MainCanvas.getInstance().getKeyCode(Canvas.UP);
        // Options > Settings > Accounts.
        keys(new int[] { -6, down, down, down, -5, down, -5 });
        Emulator.waitForActivity(300);
        // The same screen object is polled for the rest of the test, so every later list change is
        // read from it.
        final AccountListScreen screen = (AccountListScreen) GameMidlet.getInstance().scenes.getScene(300, false);
        waitForAccounts(screen, 1);
        // The list draws each account as String.valueOf(account).
        assertEquals("Primary", String.valueOf(((ItemList) Emulator.field(screen, "itemList")).items.elementAt(0)));

        // Opening the seeded account is refused because its fifth field is -1.
        Emulator.press(-5);
        assertEquals("Email account modification is not allowed.", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);

        // Options > Add; POP (Auto Detect), the name stays "demo"; Next.
        keys(new int[] { -6, -5 });
        Emulator.waitForActivity(400);
        keys(new int[] { -5, -5, down, down, -5, -5 });
        Emulator.type("me@example.com");
        keys(new int[] { down, -5 });
        Emulator.type("secret");
        keys(new int[] { down, down, -5 });
        dialog("Account added succesfully");
        Emulator.press(-6);
        Emulator.waitForActivity(300);
        waitForAccounts(screen, 2);
        // The server appends the new account as the second line. Its name field is "demo", the
        // default name the form kept, and the address appears twice with @ written as %40.
        assertEquals(2, lines(list).size());
        assertTrue(lines(list).get(1).startsWith("demo\tme%40example.com\tme%40example.com\tsecret\tpopa\t"));

        // Edit the new account: with the address emptied, Next is refused.
        keys(new int[] { down, -5 });
        Emulator.waitForActivity(400);
        keys(new int[] { down, down, -5, -5 });
        Emulator.type("");
        keys(new int[] { down, -5 });
        Emulator.type("secret2");
        keys(new int[] { down, down, -5 });
        assertEquals("One or more required field is still empty", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);
        // Three ups go back from Next to the address field; after refilling it, one more up
        // reaches the name field.
        keys(new int[] { up, up, up, -5 });
        Emulator.type("me@example.com");
        keys(new int[] { up, -5 });
        Emulator.type("Work");
        keys(new int[] { down, down, down, down, -5 });
        dialog("Account updated succesfully");
        Emulator.press(-6);
        Emulator.waitForActivity(300);
        assertEquals("Work", String.valueOf(((ItemList) Emulator.field(screen, "itemList")).items.elementAt(1)));
        // The edit rewrites the same second line in place, with the new name and password.
        assertTrue(lines(list).get(1).startsWith("Work\tme%40example.com\tme%40example.com\tsecret2\tpopa\t"));

        // Options > Delete, Ok.
        keys(new int[] { -6, down, down, -5 });
        assertEquals("Delete selected account?", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);
        waitForAccounts(screen, 1);
        assertEquals(1, lines(list).size());
        assertTrue(lines(list).get(0).startsWith("Primary\t"));

        // Options > Add; POP3/IMAP (Manually) with SMTP authentification entered manually: the
        // SMTP password is stored as pw, apart from the password.
        keys(new int[] { -6, -5 });
        Emulator.waitForActivity(400);
        keys(new int[] { -5, down, down, -5, down, down, -5, -5 });
        Emulator.type("me@example.com");
        keys(new int[] { down, down, -5 });
        Emulator.type("secret");
        keys(new int[] { down, down, down, -5 });
        Emulator.type("pop.example.com");
        keys(new int[] { down, down, down, -5 });
        Emulator.type("smtp.example.com");
        // SMTP Authentification: Enter Manually, which shows the SMTP username and password.
        keys(new int[] { down, down, down, -5, down, down, -5, down, -5 });
        Emulator.type("smtpuser");
        keys(new int[] { down, -5 });
        Emulator.type("smtpsecret");
        keys(new int[] { down, down, -5 });
        dialog("Account added succesfully");
        Emulator.press(-6);
        Emulator.waitForActivity(300);
        waitForAccounts(screen, 2);
        // String.split drops trailing empty fields, but index 12 is present because it holds the
        // SMTP password; index 3 keeps the account's own password.
        String[] fields = lines(list).get(1).split("\t");
        assertEquals("secret", fields[3]);
        assertEquals("smtpsecret", fields[12]);
    }

    private static void keys(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; ++i) {
            Emulator.press(keys[i]);
        }
    }

    /**
     * Waits for the dialog with this text on top.
     */
    private static void dialog(final String text) throws InterruptedException {
        // Polls until the top widget is a ListPanel with exactly this text; while another widget
        // is on top the cast throws and the condition counts as not met yet.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return text.equals(Emulator.text((ListPanel) Emulator.top()));
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    private static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    private static void waitForAccounts(final AccountListScreen screen, final int n) throws InterruptedException {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Requiring no ListPanel on top keeps the wait from ending while a dialog
                    // still covers the list.
                    return ((ItemList) Emulator.field(screen, "itemList")).items.size() == n && !(Emulator.top() instanceof ListPanel);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }
}
