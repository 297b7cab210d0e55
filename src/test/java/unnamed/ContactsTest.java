/*
 * Exercises the phonebook against a local server whose per-account contacts and groups live in
 * tab-separated files under pim/<user>. Tests run in name order and share the emulator session and
 * pim, which the first test sets. Each test opens the contacts screen (scene 1101) by command and
 * acts on it through menu commands, key presses and typed text. It then checks the result either
 * by the screen title, which carries the entry count or the search result, or by polling demo's
 * contact.txt after leaving the phonebook.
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
 * The phonebook kept in sync with the push server stand-in, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /**
     * demo's data folder, set by the first test and read by later ones.
     */
    static File pim;

    static ContactsScreen contacts() {
        // getScene is called with false and may return null before the phonebook exists;
        // waitForTitle checks for that.
        return (ContactsScreen) GameMidlet.getInstance().scenes.getScene(1101, false);
    }

    static String title() throws Exception {
        return ((LabelItem) Emulator.field(contacts(), "titleItem")).text;
    }

    static void waitForTitle(final String title) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Exceptions while the screen is still being built count as not yet, so
                    // polling goes on.
                    return contacts() != null && title.equals(title());
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void aServerContactsAppearAfterSignIn() throws Exception {
        Emulator.start();
        File accounts = Emulator.startServers("demo demo123 1\nben ben1 1\n");
        // Per-account data sits in pim beside the accounts file that startServers returns.
        pim = new File(accounts.getParentFile(), "pim/demo");
        pim.mkdirs();
        // Bob's id differs from Alice's in its hash (the phone indexes its list by the ids' hashes;
        // an id whose halves are equal hashes to 0).
        Files.write(new File(pim, "contact.txt").toPath(), ("1\t11111111-1111-1111-1111-111111111111\tnm=Alice\tlm=Smith\tea=alice@example.com\tmn=5551234\n"
                + "2\t22222222-2222-2222-2222-222222222223\tnm=Bob\tea=bob@example.com\n").getBytes("UTF-8"));
        // One group, Friends, with two members; it shows in the phonebook as one more entry.
        Files.write(new File(pim, "group.txt").toPath(), ("1\t55555555-5555-5555-5555-555555555555\tnm=Friends\tni=Alice Smith\tea=alice@example.com\n"
                + "2\t66666666-6666-6666-6666-666666666666\tnm=Friends\tni=Dan\tmn=5550000\n").getBytes("UTF-8"));
        Emulator.signIn("demo", "demo123");
        Emulator.dialog();
        // Accepts the terms shown on first sign-in and waits for the home activity.
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                GameMidlet.getInstance().command(1101, null);
            }
        });
        // Two contacts and the Friends group make 3 entries.
        waitForTitle("Contacts (3)");
    }

    /** Chooses this command from the phonebook's menu. */
    static void choose(final int command) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Commands used here: 1 search, 9790001 open details, 10 new, 11 edit, 12 delete.
                contacts().sendEvent(command);
            }
        });
    }

    /** Moves the cursor to the contact shown with this name. */
    static void select(final String name) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                ItemList model = (ItemList) Emulator.field(contacts(), "model");
                for (int i = 0; i < model.items.size(); i++) {
                    // Rows are matched by shown text, which joins first and last name, e.g. "Alice
                    // Smith".
                    if (name.equals(((EmailAccount) model.items.elementAt(i)).getText())) {
                        ((ListViewLayout) Emulator.field(contacts(), "list")).setSelectedIndex(i);
                        return;
                    }
                }
                throw new Exception("no contact " + name);
            }
        });
    }

    /** Leaves the phonebook, which uploads its changes, and waits until the server holds this text. */
    static void leaveAndWaitForServer(final String text) throws Exception {
        // -7 leaves the phonebook for the home activity (1).
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return new String(Files.readAllBytes(new File(pim, "contact.txt").toPath()), "UTF-8").contains(text);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    static void open(String title) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                GameMidlet.getInstance().command(1101, null);
            }
        });
        waitForTitle(title);
    }

    @Test
    public void bANewContactReachesTheServer() throws Exception {
        choose(10);
        // New opens the contact editor (1103); -5 edits the selected field, and -6 saves after the
        // name is typed.
        Emulator.waitForActivity(1103);
        Emulator.press(-5);
        Emulator.type("Carol");
        Emulator.press(-6);
        waitForTitle("Contacts (4)");
        leaveAndWaitForServer("nm=Carol");
    }

    @Test
    public void cAnEditReachesTheServer() throws Exception {
        open("Contacts (4)");
        select("Bob");
        choose(11);
        Emulator.waitForActivity(1103);
        Emulator.press(-5);
        Emulator.type("Robert");
        Emulator.press(-6);
        Emulator.waitForActivity(1101);
        leaveAndWaitForServer("nm=Robert");
    }

    @Test
    public void cBAfterAnEditTheDetailsSmsGoesToTheNewNumber() throws Exception {
        open("Contacts (4)");
        select("Alice Smith");
        choose(9790001);
        Emulator.waitForActivity(1102);
        // The details screen is held so events can be sent to it again after the edit.
        final Scene detail = GameMidlet.getInstance().scenes.getScene(1102, false);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Event 1100 opens the editor on this contact.
                detail.sendEvent(1100);
            }
        });
        Emulator.waitForActivity(1103);
        // Down from First Name to Mobile.
        int down = MainCanvas.getInstance().getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        for (int i = 0; i < 6; i++) {
            Emulator.press(down);
        }
        Emulator.press(-5);
        Emulator.type("5559876");
        Emulator.press(-6);
        Emulator.waitForActivity(1102);
        // The second row is Call Mobile; Send SMS is in its Action menu.
        Emulator.press(down);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                detail.sendEvent(1107);
            }
        });
        Emulator.waitForActivity(6000);
        // The SMS screen (6000) gets the edited number 5559876, not the earlier 5551234.
        assertEquals("+655559876", ((Recipient) Emulator.field(GameMidlet.getInstance().activities.getActivity(6000), "recipient")).address);
        Emulator.press(-7);
        Emulator.waitForActivity(1102);
        // Two backs: details to phonebook, then the phonebook is left by leaveAndWaitForServer.
        Emulator.press(-7);
        Emulator.waitForActivity(1101);
        leaveAndWaitForServer("mn=5559876");
    }

    @Test
    public void dADeleteReachesTheServer() throws Exception {
        open("Contacts (4)");
        select("Carol");
        choose(12);
        assertEquals("Are you sure you want to delete this item?", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);
        waitForTitle("Contacts (3)");
        // The deleted row stays in the file marked del=1, and the assert below requires that
        // Carol's name is no longer in it.
        leaveAndWaitForServer("del=1");
        assertTrue(!new String(Files.readAllBytes(new File(pim, "contact.txt").toPath()), "UTF-8").contains("Carol"));
    }

    @Test
    public void dCancelAtTheKeywordLeavesTheList() throws Exception {
        open("Contacts (3)");
        choose(1);
        // A null answer cancels the keyword prompt; the list must stay unfiltered with no
        // ListPanel left on top.
        Emulator.type(null);
        Emulator.waitForActivity(1101);
        assertTrue(!(Emulator.top() instanceof ListPanel) && "Contacts (3)".equals(title()));
        Emulator.press(-7);
        Emulator.waitForActivity(1);
    }

    @Test
    public void eSearchFindsByNameOrSaysNothingMatches() throws Exception {
        open("Contacts (3)");
        choose(1);
        Emulator.type("ali");
        // "ali" matches Alice Smith alone among the entries.
        waitForTitle("1 contact matches 'ali'");
        choose(1);
        Emulator.type("zzz");
        // The "Searching" notice gives way to the result.
        assertEquals("No item found for 'zzz'", Emulator.answer("Searching"));
    }

    @Test
    public void fAGroupListsItsMembers() throws Exception {
        // Dismisses the "No item found" dialog left by the previous test, then leaves the
        // phonebook.
        Emulator.press(-6);
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        open("Contacts (3)");
        select("Friends");
        choose(9790001);
        // A group opens activity 1200, whose member list is scene 1601.
        Emulator.waitForActivity(1200);
        final ContactListScreen group = (ContactListScreen) GameMidlet.getInstance().scenes.getScene(1601, false);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Members load after the screen appears, so the count of 2 is polled.
                    return ((ItemList) Emulator.field(group, "model")).items.size() == 2;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        ItemList members = (ItemList) Emulator.field(group, "model");
        String names = ((ContactEntry) members.items.elementAt(0)).name + "," + ((ContactEntry) members.items.elementAt(1)).name;
        // Member order is not fixed, so either order passes.
        assertTrue(names, names.equals("Dan,Alice Smith") || names.equals("Alice Smith,Dan"));
    }

    static void signInAnew(String user, String password) throws Exception {
        Emulator.signOut();
        Emulator.signIn(user, password);
        // The terms, asked again for an account other than the last one.
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(1);
    }

    @Test
    public void gAnotherAccountGetsOnlyItsOwnContactsAndTheFirstGetsItsOwnBack() throws Exception {
        File ben = new File(pim.getParentFile(), "ben");
        ben.mkdirs();
        // Written before ben signs in, so his first sync has this one contact.
        Files.write(new File(ben, "contact.txt").toPath(), "1\t77777777-7777-7777-7777-777777777778\tnm=Eve\n".getBytes("UTF-8"));
        Emulator.press(-7);
        // Two backs from the group's member list: to the phonebook, then to home.
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        signInAnew("ben", "ben1");
        open("Contacts (1)");
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        signInAnew("demo", "demo123");
        // demo's three entries come back after signing in again.
        open("Contacts (3)");
    }
}
