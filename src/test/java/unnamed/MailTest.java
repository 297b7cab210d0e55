/*
 * Drives the app's mail features end to end against a local server started over a temporary
 * directory. Each mail is a text file named by its id, and the server adds headers such as
 * "Pushed: yes" or "Status: read" to that file. Tests write these files and then poll, through
 * Emulator.waitFor, until the push service, the screen or the file shows the expected change.
 * JUnit runs the tests in name order, and they share the static midlet, box and longBody, so each
 * test starts on the screen and data the previous one left. The helpers read private fields
 * through Emulator.field and run app calls on the UI thread through Emulator.onUi.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mail through the MIDlet against the stand-in: two mails in demo's mailbox arrive after sign-in,
 * are listed, read, marked, deleted and searched; WAP mail replies to one, and an admin alert is
 * announced as such; a mail pushed to the home screen raises its count, a new message opens at its
 * top when opened again, the links of a message (body URL, From address, phone number) do what
 * their dialogs offer, and another account signing in gets its own mail and no other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {
    /**
     * Set once in signIn and used by every test and helper; there is a single running app for the
     * whole class.
     */
    static GameMidlet midlet;
    /**
     * Holds demo's mail as id.txt files; write and read resolve ids inside it, and test l reaches
     * its parent for another account and its grandparent for accounts.txt.
     */
    static File box;
    /**
     * Built once so it is long enough for the message view to show only its start at first; tests
     * c and h reuse it.
     */
    static String longBody;

    /**
     * Runs once before the first test, so the sign-in and the two starting mails are shared by all
     * of them.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        midlet = Emulator.start();
        // The server is given dir, so mail/demo under it becomes demo's mailbox and accounts.txt
        // sits directly in it.
        File dir = Files.createTempDirectory("mail").toFile();
        box = new File(dir, "mail/demo");
        box.mkdirs();
        StringBuffer sb = new StringBuffer("Start of a long letter.");
        for (int i = 0; sb.length() < 400; ++i) {
            sb.append(" line ").append(i);
        }
        longBody = sb.append(" The end.").toString();
        // Both files exist before the server starts; a1 is dated a day earlier than b2, which
        // fixes their order in the list.
        write("a1", "From: Alice Smith <alice@example.com>\nTo: demo@localhost\nSubject: Lunch\nDate: 2024-05-01 09:15:30\n\nSee you at noon.");
        write("b2", "From: Bob <bob@example.com>\nTo: demo@localhost\nSubject: Report\nDate: 2024-05-02 10:00:00\n\n" + longBody);
        // Only demo is listed in the accounts text at first; test l rewrites that list in the same
        // directory to add a second account.
        Emulator.startServer("demo demo123 1\n", dir);
        Emulator.signIn("demo", "demo123");
        // Tests run on the home screen, so setup waits until the terms are accepted.
        acceptTerms();
    }

    /** Accepts the terms that an account signing in first is asked for, and waits for home. */
    static void acceptTerms() throws Exception {
        // The terms come up as a ListPanel on top; waiting for it first keeps the key press from
        // reaching an earlier screen.
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return top() instanceof ListPanel;
            }
        });
        Emulator.press(-6);
        // Waiting here means a caller continues only once home is the current activity.
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.currentId() == 1;
            }
        });
    }

    static void write(String id, String text) throws Exception {
        // Overwrites any file of the same id, and UTF-8 matches how read decodes it.
        Files.write(new File(box, id + ".txt").toPath(), text.getBytes("UTF-8"));
    }

    static String read(String id) throws Exception {
        // Returns the whole file, headers included, so tests can look for headers that the server
        // added.
        return new String(Files.readAllBytes(new File(box, id + ".txt").toPath()), "UTF-8");
    }

    static Component top() {
        // Turns a failing lookup into null, so a condition can poll before any screen is up.
        try {
            return Emulator.top();
        } catch (Exception e) {
            return null;
        }
    }

    static void waitFor(Emulator.Condition c) throws InterruptedException {
        Emulator.waitFor(c);
    }

    static PushService push() {
        // Looked up on each call rather than cached, so every poll sees the service the app
        // currently holds.
        return (PushService) RuntimeUtils.getAttribute("service.push");
    }

    static MailController mail() throws Exception {
        return (MailController) midlet.activities.getActivity(2);
    }

    static MailListView list() throws Exception {
        // listView is private to the controller, so it is read by reflection on each call and
        // reflects the latest list.
        return (MailListView) Emulator.field(mail(), "listView");
    }

    /** Chooses a menu command of the folder list, as its Options menu delivers it. */
    static void menu(final int id, final int what) throws Exception {
        // Delivers the event on the UI thread, so the list has changed by the time menu returns,
        // which lets the asserts in test e follow it directly.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                midlet.scenes.getScene(2, false).handleEvent(900000, id, what, 0, null, null, null);
            }
        });
    }

    /** Closes the new-mail notice and opens the Inbox, as the home screen does. */
    static void openInbox() throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // The notice dialog would otherwise stay over the Inbox; test p repeats these two
                // steps with a different folder.
                MainCanvas.getInstance().removeWidget((Component) Emulator.field(RuntimeUtils.getAttribute("ui.service.notification"), "currentDialog"));
                // The third value picks the folder: 0 here gives the list with storeId 0, while
                // test p passes 2 and gets storeId 2.
                midlet.command(2, new jz(0, 1, 0, 0, null, null, null));
            }
        });
    }

    static String mailText() throws Exception {
        // Reads the plain text of the open message's document in scene 4; it throws while no
        // message view is built, which the polling conditions catch.
        return ((HtmlDocument) Emulator.field(Emulator.field(midlet.scenes.getScene(4, false), "messageList"), "document")).text.toString();
    }

    /** Keeps the text drawn on it. */
    static class Drawn extends Graphics {
        /**
         * Each string drawn is followed by a newline, so phrases from separate rows can be found
         * with indexOf without running into each other.
         */
        final StringBuffer text = new StringBuffer();

        public Font getFont() {
            return Font.getDefaultFont();
        }

        public void setColor(int rgb) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
        }
    }

    @Test
    public void a_pushedMailArrivesAndIsAnnounced() throws Exception {
        // Both starting mails land in slot 0 of the push statistics before the notice is checked.
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return push().stats.slotCounts[0] == 2;
            }
        });
        final Object notifications = RuntimeUtils.getAttribute("ui.service.notification");
        // The notice dialog is set some time after the counts change, so it is polled separately;
        // any failure to read the field counts as not yet.
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.field(notifications, "currentDialog") != null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // The server marks each file it has delivered, so these prove that both mails went out by
        // push and were not fetched some other way.
        assertTrue(read("a1").contains("Pushed: yes"));
        assertTrue(read("b2").contains("Pushed: yes"));
    }

    @Test
    public void b_inboxListsBoth() throws Exception {
        openInbox();
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Both parts are needed: the activity can become current before the list has
                    // been filled.
                    return midlet.currentId() == 2 && list().size() == 2;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Newest first.
        assertEquals("Report", ((MessageItem) list().getItem(0)).subject);
        // Lunch is dated earlier, so it comes second.
        assertEquals("Lunch", ((MessageItem) list().getItem(1)).subject);
    }

    @Test
    public void c_readingShowsTheMailAndReadMoreFetchesTheRest() throws Exception {
        // Opens the first row, Report, which is b2 with the long body.
        Emulator.press(-5);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.currentId() == 3;
            }
        });
        String text = mailText();
        assertTrue(text, text.contains("Bob") && text.contains("bob@example.com"));
        assertTrue(text, text.contains("Report"));
        // The tail of the long body is held back on first display, and a readmore link stands in
        // its place.
        assertTrue(text, text.contains("Start of a long letter.") && !text.contains("The end."));
        assertTrue(text, text.contains("readmore"));
        // Each pass follows the readmore link once; at most five passes are made, so a body that
        // never completes fails the assert below instead of looping forever.
        for (int i = 0; i < 5 && !mailText().contains("The end."); ++i) {
            // Captured so the wait can tell that new text has arrived, and not only that the
            // loading notice has gone.
            final String before = mailText();
            Emulator.onUi(new Emulator.Action() {
                public void run() throws Exception {
                    LinkRegion link = new LinkRegion();
                    link.id = "func";
                    link.href = "readmore";
                    midlet.scenes.getScene(4, false).handleEvent(90006, 300, 0, 0, link, null, null);
                }
            });
            waitFor(new Emulator.Condition() {
                public boolean holds() {
                    try {
                        return !mailText().equals(before) && !mailText().contains("More content is coming");
                    } catch (Exception e) {
                        return false;
                    }
                }
            });
        }
        // The last 40 characters of longBody end with " The end.", so this proves the whole tail
        // was fetched.
        assertTrue(mailText().contains(longBody.substring(longBody.length() - 40)));
        // Opening the unread mail marked it read, which reaches the stand-in's copy.
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return read("b2").contains("Status: read");
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void d_deletingReachesTheStandIn() throws Exception {
        // The wait below confirms the list is current again before the menu event is sent to it.
        Emulator.press(-7);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.currentId() == 2;
            }
        });
        // Delete in the inbox moves the mail to Deleted; deleting it there removes it.
        menu(2002, 0);
        // The Inbox drops from two mails to one once Report has moved out.
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return list().size() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Switches the list to the folder with storeId 7; the wait checks both the folder and that
        // it holds the moved mail.
        menu(2001, 7);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return list().folder.storeId == 7 && list().size() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // The second delete, made inside that folder, is the one that removes b2.txt on the
        // server.
        menu(2002, 0);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !new File(box, "b2.txt").exists();
            }
        });
        // Lunch was never deleted, so its file must still be there.
        assertTrue(new File(box, "a1.txt").exists());
    }

    @Test
    public void e_keywordMatchingNothingShowsTheEmptyList() throws Exception {
        // Back to the folder with storeId 0, which still holds Lunch alone.
        menu(2001, 0);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return list().folder.storeId == 0 && list().size() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Sends the keyword "zebra", which no mail contains.
                mail().handleEvent(3000000, 100, 0, 0, null, "zebra", null);
            }
        });
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // selectionMode turns on once the filtered result is shown, which is why the
                    // empty size is only checked after it.
                    return list().selectionMode;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertEquals(0, list().size());
        // Back clears the filter and shows the folder again.
        menu(1026, 0);
        // menu completes on the UI thread before returning, so the state can be asserted without
        // waiting.
        assertFalse(list().selectionMode);
        assertEquals(1, list().size());
        // The progress form stood at the bottom, at the height of its title and text.
        Component form = (Component) Emulator.field(list(), "progressForm");
        assertTrue(form.bounds.y > 0);
        // The form's bottom edge sits one pixel above the content height; with a content height of
        // 300, y plus height must be 299.
        assertEquals(MainCanvas.getInstance().contentSize.height - 1, form.bounds.y + form.bounds.height);
    }

    @Test
    public void f_wapReplyOpensTheMailsLinkWithFuncOnce() throws Exception {
        // After test e, the list holds Lunch alone, so this opens a1.
        Emulator.press(-5);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.currentId() == 3;
            }
        });
        // The app logs the URL it hands to platformRequest.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush is on, so each line the app prints is in out as soon as it is written; the
        // finally block restores System.out even if the event throws.
        System.setOut(new PrintStream(out, true));
        try {
            Emulator.onUi(new Emulator.Action() {
                public void run() throws Exception {
                    midlet.scenes.getScene(4, false).handleEvent(900000, 1202, 1, 0, null, null, null);
                }
            });
        } finally {
            System.setOut(stdout);
        }
        // The id appears twice but func only once, which is what the test name checks.
        assertTrue(out.toString(), out.toString().contains("/m?id=a1&func=reply&id=a1"));
        // Leaves the message view so the next test starts from the list.
        Emulator.press(-7);
    }

    @Test
    public void g_adminAlertIsListedAsAdminAndPlaysTheAdminTone() throws Exception {
        final Config config = (Config) RuntimeUtils.getAttribute("service.configuration.main");
        // A player standing in for one left from before: playing a tone that exists replaces it.
        final Object before = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return m.getReturnType() == int.class ? new Integer(0) : null;
            }
        });
        // The player is held in a private field, so it is opened for reflection both to plant the
        // proxy and to read the result.
        final Field player = GameMidlet.class.getDeclaredField("p");
        player.setAccessible(true);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // The mail tone names a file that is not there, while the admin tone names one
                // that exists; the final assert relies on that difference.
                config.setString(1100, "none.mid");
                config.setString(3100, "admin.mid");
                // Set on the UI thread along with the tones, so the app sees all three changes
                // together.
                player.set(midlet, before);
            }
        });
        // Type: sys marks it as an admin alert; it carries no To or Date header.
        write("s1", "From: Admin <admin@localhost>\nType: sys\nSubject: Maintenance\n\nTonight.");
        // Read live from the notification service, so the condition below sees entries as they are
        // added.
        final Vector pending = (Vector) Emulator.field(RuntimeUtils.getAttribute("ui.service.notification"), "pending");
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; i < pending.size(); ++i) {
                    // Waits for an entry of type 2, the type the admin alert is queued under; test
                    // o also finds the admin alert in slot 2 of the push service.
                    if (((Notification) pending.elementAt(i)).type == 2) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Each pending notice is drawn as a 400 by 20 row into Drawn through the service's own
        // event handler, so its row text can be checked.
        final Drawn rows = new Drawn();
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                GraphicsWrapper gw = new GraphicsWrapper();
                gw.graphics = rows;
                for (int i = 0; i < pending.size(); ++i) {
                    ((EventHandler) RuntimeUtils.getAttribute("ui.service.notification")).handleEvent(90006, 406, 0, 0, gw, new Rect(0, 0, 400, 20), pending.elementAt(i));
                }
            }
        });
        // Finds the phrase the admin row was drawn with among all rows drawn.
        assertTrue(rows.text.toString(), rows.text.indexOf("new admin alert") >= 0);
        // The mail tone names no file, so only the admin tone replaces the player.
        assertTrue(player.get(midlet) != before);
    }

    /** The link of this id that the open message shows. */
    static LinkRegion link(String id) throws Exception {
        // Returns the first LinkRegion among the message's children whose id matches, or null when
        // there is none.
        Vector children = ((Container) Emulator.field(midlet.scenes.getScene(4, false), "messageList")).children;
        for (int i = 0; i < children.size(); ++i) {
            if (children.elementAt(i) instanceof LinkRegion && id.equals(((LinkRegion) children.elementAt(i)).id)) {
                return (LinkRegion) children.elementAt(i);
            }
        }
        return null;
    }

    static void choose(final LinkRegion link) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // The same event that test c uses to follow the readmore link.
                midlet.scenes.getScene(4, false).handleEvent(90006, 300, 0, 0, link, null, null);
            }
        });
    }

    @Test
    public void h_mailPushedToTheHomeScreenRaisesItsCount() throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Removes the notice left by the earlier tests so that returning home is not
                // blocked by it.
                MainCanvas.getInstance().removeWidget((Component) Emulator.field(RuntimeUtils.getAttribute("ui.service.notification"), "currentDialog"));
            }
        });
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        // The sixth item of the home screen's root container shows the unread count as text such
        // as "1 unread".
        final LayoutItem count = (LayoutItem) ((ItemLayoutPanel) Emulator.field(midlet.scenes.getScene(3, false), "rootContainer")).items.elementAt(5);
        final String before = (String) count.content;
        // Its many recipients make it taller than the screen.
        StringBuffer to = new StringBuffer("demo@localhost");
        for (int i = 0; i < 12; ++i) {
            to.append(", user").append(i).append("@example.com");
        }
        // The URL and phone number in the body are the links that tests j and k follow.
        write("c3", "From: Carol <carol@example.com>\nTo: " + to + "\nSubject: Minutes\nDate: 2024-06-01 08:00:00\n\nMenu: http://example.com/menu today. Table: +15550100. " + longBody);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Its notice is up too, so it does not open later over the next test's screen.
                    return !before.equals(count.content) && top() == Emulator.field(RuntimeUtils.getAttribute("ui.service.notification"), "currentDialog");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Parses the number before the first space; if before was "1 unread", the count must now
        // read "2 unread".
        assertEquals((Integer.parseInt(before.substring(0, before.indexOf(' '))) + 1) + " unread", count.content);
    }

    @Test
    public void i_aMessageOpenedAgainOpensAtItsTop() throws Exception {
        openInbox();
        Emulator.waitForActivity(2);
        // Up to the newest, Minutes.
        Emulator.press(-1);
        // Opens Minutes, the message that test h pushed.
        Emulator.press(-5);
        Emulator.waitForActivity(3);
        // Held across the reopening below, so the same handler's offset is read both times.
        final ScrollList scroll = (ScrollList) Emulator.field(midlet.scenes.getScene(4, false), "handler");
        // Options > Navigate to > Bottom of the page.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                midlet.scenes.getScene(4, false).handleEvent(900000, 2000, 2, 0, null, null, null);
            }
        });
        // The scroll may be animated, so it is waited for.
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Any positive offset shows that the view has moved off the top.
                    return (Integer) Emulator.field(scroll, "offset") > 0;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Back to the list and into the same message, which must open at the top again.
        Emulator.press(-7);
        Emulator.waitForActivity(2);
        Emulator.press(-5);
        Emulator.waitForActivity(3);
        assertTrue(mailText().contains("Minutes"));
        // An offset of 0 means the view was reset rather than kept from the previous visit.
        assertEquals(0, Emulator.field(scroll, "offset"));
    }

    @Test
    public void j_bodyUrlOpensInTheBrowser() throws Exception {
        // The link with id "url" carries the address exactly as it appears in the body.
        LinkRegion url = link("url");
        assertEquals("http://example.com/menu", url.href);
        choose(url);
        assertTrue(Emulator.text(Emulator.dialog()).contains("Open http://example.com/menu in browser?"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // Output is captured only around the confirming press, so the log line checked below
            // comes from that choice.
            Emulator.press(-6);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("platformRequest=http://example.com/menu"));
    }

    @Test
    public void k_fromLinkSendsEmailToTheSender() throws Exception {
        choose(link("from"));
        // Following the From link brings up an OptionDialog on top.
        final OptionDialog options = (OptionDialog) Emulator.top();
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Page 1 is the choice that sends mail to the sender; it is set directly rather
                // than reached by key presses.
                options.choiceList.viewState.currentPage = 1;
            }
        });
        Emulator.press(-6);
        Emulator.waitForActivity(7);
        // The composer's value under 200 holds the recipients, which must include the sender's
        // address.
        String to = ((SessionBuilder) Emulator.field(midlet.activities.getActivity(7), "composer")).attributes.getString(200, "");
        assertTrue(to, to.contains("carol@example.com"));
    }

    @Test
    public void k_phoneNumberAddsToContactWithThatNumber() throws Exception {
        choose(link("mobile"));
        final OptionDialog options = (OptionDialog) Emulator.top();
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Picks the last choice, which the test name gives as adding a contact.
                options.choiceList.viewState.currentPage = options.choiceList.viewState.count - 1;
            }
        });
        Emulator.press(-6);
        Emulator.waitForActivity(1103);
        // The contact editor's value under 10005 must be the number exactly as written in the
        // body.
        assertEquals("+15550100", ((RecipientRecord) Emulator.field(midlet.activities.getActivity(1103), "contactData")).getString(10005, ""));
    }

    @Test
    public void l_anotherAccountsMailArrivesUnderAnIdThisPhoneWasPushedBefore() throws Exception {
        // Ben's folder sits next to demo's, and its mail reuses the id a1 that demo's Lunch
        // already has.
        File ben = new File(box.getParentFile(), "ben");
        ben.mkdirs();
        Files.write(new File(ben, "a1.txt").toPath(), "From: Zed <zed@example.com>\nTo: ben@localhost\nSubject: Hi\nDate: 2024-05-03 08:00:00\n\nHi.".getBytes("UTF-8"));
        // Rewrites the accounts list so the server knows ben as well as demo.
        Files.write(new File(box.getParentFile().getParentFile(), "accounts.txt").toPath(), "demo demo123 1\nben ben1 1\n".getBytes("UTF-8"));
        Emulator.signOut();
        Emulator.signIn("ben", "ben1");
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                // A total of 1 shows that only ben's own mail was counted, even though its id
                // matches one already delivered.
                return push().stats.slotTotals[0] == 1;
            }
        });
    }

    @Test
    public void m_anAccountWithNoNewMailFindsTheOpenInboxEmpty() throws Exception {
        // Ben signed in for the first time in test l, so his terms are accepted before signing
        // out.
        acceptTerms();
        Emulator.signOut();
        Emulator.signIn("demo", "demo123");
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // lastIndex 0 shows that the open Inbox holds nothing for demo after switching
                    // accounts.
                    return list().folder.lastIndex == 0;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void n_deleteAllInTheInboxClearsItsUnreadTotal() throws Exception {
        // The sign-in at the end of test m leaves its terms waiting here.
        acceptTerms();
        write("d4", "From: Dan <dan@example.com>\nTo: demo@localhost\nSubject: Tickets\nDate: 2024-06-02 08:00:00\n\nTwo seats.");
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Waits for the total and the notice together, so openInbox has a dialog to
                    // remove.
                    return push().stats.slotTotals[0] == 1 && top() == Emulator.field(RuntimeUtils.getAttribute("ui.service.notification"), "currentDialog");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        openInbox();
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Checks the current activity, the folder and its single mail, d4, before the
                    // delete-all command.
                    return midlet.currentId() == 2 && list().folder.storeId == 0 && list().size() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // This command asks for confirmation before anything is deleted.
        menu(1025, -1);
        assertTrue(Emulator.text(Emulator.dialog()).contains("Are you sure you want to delete this item?"));
        Emulator.press(-6);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return list().size() == 0;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Deleting the only mail takes the unread total for slot 0 back to zero.
        assertEquals(0, push().stats.slotTotals[0]);
    }

    @Test
    public void o_aMailAndAnAdminAlertPushedTogetherGoEachToItsFolder() throws Exception {
        write("o1", "From: Eve <eve@example.com>\nTo: demo@localhost\nSubject: Plans\nDate: 2024-06-03 08:00:00\n\nLater.");
        // Both files are written before either is delivered, so the two mails are pushed together.
        write("o2", "From: Admin <admin@localhost>\nType: sys\nSubject: Update\n\nDone.");
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Waits for the admin alert to reach slot 2; the mail is then checked in slot 0.
                return push().findItem(2, "o2") != null;
            }
        });
        assertNotNull(push().findItem(0, "o1"));
    }

    @Test
    public void p_deleteAllInTheAdminFolderReachesTheStandIn() throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                MainCanvas.getInstance().removeWidget((Component) Emulator.field(RuntimeUtils.getAttribute("ui.service.notification"), "currentDialog"));
                // The third value 2 opens the folder with storeId 2, where the admin alert was
                // put.
                midlet.command(2, new jz(0, 1, 2, 0, null, null, null));
            }
        });
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return midlet.currentId() == 2 && list().folder.storeId == 2 && list().size() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        menu(1025, -1);
        // Like test n, the confirming dialog is fetched before it is answered, but its text is not
        // checked here.
        Emulator.dialog();
        Emulator.press(-6);
        waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The file disappears only once the server has carried out the delete.
                return !new File(box, "o2.txt").exists();
            }
        });
    }
}
