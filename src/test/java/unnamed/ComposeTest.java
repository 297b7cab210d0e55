/*
 * Runs the mail client in an emulator and checks both what its screens hold and the mail files a
 * local server writes under dir. Tests run in name order and share static state (the midlet, dir
 * and the phone file), so each one starts on the screen and mailbox contents the previous one
 * left. signInAlice prepares the phone file and the server with two accounts before any test runs.
 * Most helpers post an event to an activity or scene through Emulator.onUi and then wait for the
 * expected activity, folder or file. The d_ to f_ tests instead call SessionBuilder directly on a
 * MailRecord built by received().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Compose and send through the MIDlet against the stand-in, with two accounts: alice sends bob a
 * mail with a file from the phone file system, bob receives it and replies, alice saves a draft.
 * Plus the reply / reply-all / forward rules of SessionBuilder and the recipient check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeTest {
    /**
     * Set once in signInAlice and used by every test and helper.
     */
    static GameMidlet midlet;
    /**
     * Server data directory: mails() reads dir/mail/<box>, and g_ writes a mail straight into it.
     */
    static File dir;
    /**
     * The file a_ attaches from the phone; removePhoneFile deletes it after all tests.
     */
    static File phoneFile;

    @BeforeClass
    public static void signInAlice() throws Exception {
        midlet = Emulator.start();
        dir = Files.createTempDirectory("compose").toFile();
        // MicroEmulator's JSR-75 file system: each folder under ~/.microemulator/filesystem is a root.
        phoneFile = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/compose-note.txt");
        // The root1 folder may not exist yet; mkdirs creates it so the write below can succeed.
        phoneFile.getParentFile().mkdirs();
        Files.write(phoneFile.toPath(), "Notes for Bob".getBytes("UTF-8"));
        // One account per line, given as user, password and a third field; each account's mail
        // then appears under dir/mail/<user>.
        Emulator.startServer("alice alice1 1\nbob bob1 1\n", dir);
        signIn("alice", "alice1");
    }

    @AfterClass
    public static void removePhoneFile() {
        // Only the file is deleted; the root1 folder created by mkdirs is left in place.
        phoneFile.delete();
    }

    /** Signs in; the terms shown on an account's first sign-in are accepted. */
    static void signIn(String user, String password) throws Exception {
        Emulator.signIn(user, password);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Either the home activity (1) appears, or a ListPanel holding the terms does,
                // depending on whether this account has signed in before.
                return midlet.currentId() == 1 || top() instanceof ListPanel;
            }
        });
        if (midlet.currentId() != 1) {
            // Any screen other than home here is the terms list; key -6 accepts it, and the home
            // activity must follow.
            Emulator.press(-6);
            Emulator.waitForActivity(1);
        }
    }

    static Component top() {
        try {
            // Emulator.top may throw while no screen is up; returning null lets waitFor conditions
            // keep polling instead of failing.
            return Emulator.top();
        } catch (Exception e) {
            return null;
        }
    }

    static MailListView list() throws Exception {
        // listView is read by reflection from the mail list activity (2).
        return (MailListView) Emulator.field(midlet.activities.getActivity(2), "listView");
    }

    /** Opens a folder of the mail list, as the home screen and the folder menu do. */
    static void folder(final int folder, final int size) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // An open notification dialog, such as the new-mail notice, is removed first so
                // the event reaches the list and not the dialog.
                Object notice = Emulator.field(RuntimeUtils.getAttribute("ui.service.notification"), "currentDialog");
                if (notice != null) {
                    MainCanvas.getInstance().removeWidget((Component) notice);
                }
                // When the list is already current, its scene gets the folder-change event
                // directly; otherwise a command opens activity 2 with the folder id as jz's third
                // argument. Folder ids used here: 0 inbox, 3 drafts, 4 sent, 5 outbox.
                if (midlet.currentId() == 2) {
                    midlet.scenes.getScene(2, false).handleEvent(900000, 2001, folder, 0, null, null, null);
                } else {
                    midlet.command(2, new jz(0, 1, folder, 0, null, null, null));
                }
            }
        });
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Checking the size too makes callers also wait for mail to arrive or leave,
                    // e.g. folder(0, 2) in g_ waits for the mail written there; a count that never
                    // matches keeps the wait going.
                    return midlet.currentId() == 2 && list().folder.storeId == folder && list().size() == size;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    static SessionBuilder composer() throws Exception {
        // The composer is read by reflection from the compose activity (7).
        return (SessionBuilder) Emulator.field(midlet.activities.getActivity(7), "composer");
    }

    /** Chooses an Options command of the compose screen. */
    static void compose(final int command) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Command ids used in this class: 201 sends and 205 goes Back.
                midlet.activities.getActivity(7).handleEvent(900000, command, 0, 0, null, null, null);
            }
        });
    }

    /** Opens the composer as the read screen, folder list or contacts do. */
    static void open(final jz how) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                midlet.navigate(7, how);
            }
        });
        Emulator.waitForActivity(7);
    }

    /**
     * Attribute keys seen in this class: 200 To, 301 subject, 500 body.
     */
    static void type(final int key, final String text) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                composer().attributes.put(key, text);
                composer().attributes.set(2147483646, 1);
            }
        });
    }

    static File[] mails(String box) {
        File[] files = new File(dir, "mail/" + box).listFiles();
        // listFiles returns null while the box directory does not exist yet, so waiting loops get
        // an empty array and poll again instead of failing.
        return files == null ? new File[0] : files;
    }

    /**
     * Waits for at least one .txt mail, then returns the first one listed; listing order is not
     * fixed, so this is only definite when the box holds a single mail.
     */
    static File onlyMail(final String box) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                for (File f : mails(box)) {
                    if (f.getName().endsWith(".txt")) {
                        return true;
                    }
                }
                return false;
            }
        });
        for (File f : mails(box)) {
            if (f.getName().endsWith(".txt")) {
                return f;
            }
        }
        return null;
    }

    /** Selects the row of the file list showing this name, as the select key does. */
    static void choose(FileListForm files, String name) throws Exception {
        ModCountVector rows = (ModCountVector) Emulator.field(files, "items");
        for (int i = 0; i < rows.size(); i++) {
            if (name.equals(rows.elementAt(i).toString())) {
                // The list keeps its selected row in viewState.currentPage; sendSelection then
                // acts on that row as if it had been selected.
                files.getList().viewState.currentPage = i;
                files.sendSelection();
                return;
            }
        }
        throw new AssertionError(name + " not listed in " + rows);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void a_aliceSendsBobAMailWithAPhoneFile() throws Exception {
        // Mode 1 opens a new mail; the string fills in the To field.
        open(new jz(1, 0, 0, 0, "Bob <bob@localhost>", null, null));
        type(301, "Notes");
        type(500, "Here are the notes.");
        // Attach Items, Add, Phone Filesystem, the root, the file, then Ok.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Event 204 opens Attach Items, which runs as activity 11.
                midlet.scenes.getScene(7, false).handleEvent(900000, 204, 0, 0, null, null, null);
            }
        });
        Emulator.waitForActivity(11);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                midlet.activities.getActivity(11).handleEvent(900000, 1003, 0, 0, null, null, null);
                RootSelectForm source = (RootSelectForm) Emulator.top();
                source.handleEvent(90006, 9102, 1, 0, null, null, null);
                // After "root1/" is chosen, the same browser lists that root's files, so the
                // second choose finds the file in the items it reads again.
                FileListForm files = (FileListForm) Emulator.field(source, "browser");
                choose(files, "root1/");
                choose(files, "compose-note.txt");
                midlet.activities.getActivity(11).handleEvent(900000, 1001, 0, 0, null, null, null);
            }
        });
        Emulator.waitForActivity(7);
        // The single attached phone file is held in the composer's items.
        assertEquals(1, composer().items.size());
        // Sending closes the composer and returns to the home activity.
        compose(201);
        Emulator.waitForActivity(1);
        String sent = read(onlyMail("alice/sent"));
        assertTrue(sent, sent.contains("Subject: Notes") && sent.contains("Here are the notes."));
        String delivered = read(onlyMail("bob"));
        assertTrue(delivered, delivered.contains("From: alice@localhost") && delivered.contains("<bob@localhost>"));
        // Attachments are stored in a folder named after the mail file without ".txt"; for example
        // bob/x.txt keeps its attachment as bob/x/compose-note.txt, and its content must equal the
        // phone file's.
        assertEquals("Notes for Bob", read(new File(onlyMail("bob").getPath().replace(".txt", ""), "compose-note.txt")));
        // The mail left the Outbox for Sent.
        folder(4, 1);
        assertEquals("Notes", ((MessageItem) list().getItem(0)).subject);
        folder(5, 0);
    }

    @Test
    public void b_bobReceivesItWithTheAttachmentAndReplies() throws Exception {
        Emulator.signOut();
        signIn("bob", "bob1");
        folder(0, 1);
        // -5 opens the selected row, the only inbox mail, in the read screen (activity 3).
        Emulator.press(-5);
        Emulator.waitForActivity(3);
        final MailRecord mail = (MailRecord) Emulator.field(midlet.activities.getActivity(3), "item");
        // Key 1012 holds the subject, as received() also sets it.
        assertEquals("Notes", mail.getString(1012, ""));
        MailEntry[] attached = MailEntry.parseEntries(mail);
        assertEquals(1, attached.length);
        assertEquals("compose-note.txt", attached[0].name);
        // Reply, from the read screen's menu.
        open(new jz(2, 0, 0, 0, mail, null, null));
        assertEquals("Re: Notes", composer().attributes.getString(301, ""));
        type(500, "Thanks, Alice.");
        compose(201);
        // Nothing waits for the send to finish here; onlyMail polls until the reply lands in
        // alice's box.
        String reply = read(onlyMail("alice"));
        assertTrue(reply, reply.contains("Subject: Re: Notes") && reply.contains("Thanks, Alice."));
        // The original body is quoted with "> " in the reply.
        assertTrue(reply, reply.contains("> Here are the notes."));
    }

    @Test
    public void c_aliceGetsTheReplyAndADraftReopensWithItsFields() throws Exception {
        Emulator.signOut();
        signIn("alice", "alice1");
        // Bob's mail went when alice signed in after him: the reply is the only one.
        folder(0, 1);
        assertEquals("Re: Notes", ((MessageItem) list().getItem(0)).subject);
        // A new mail whose recipient is entered by hand: an address without "@" is refused.
        open(new jz(1, 0, 0, 0, null, null, null));
        enterAddress();
        // Without "@" the address is refused with the dialog checked below.
        Emulator.type("carol");
        assertEquals("Please enter a valid email address", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // The refusal returns to the recipient screen, so "Enter email address" has to be
                // chosen again before the valid address is typed.
                midlet.activities.getActivity(10).handleEvent(900000, 2001, 0, 1, null, null, null);
            }
        });
        Emulator.type("carol@example.com");
        Emulator.waitForActivity(7);
        assertEquals("carol@example.com", composer().attributes.getString(200, ""));
        type(301, "Plans");
        type(500, "To be continued.");
        // Back, and Ok to "Save draft message?".
        compose(205);
        // Waits for the save prompt before -6 answers it.
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(2);
        folder(3, 1);
        // A draft opens straight back into the composer (7), not the read screen, with its saved
        // fields.
        Emulator.press(-5);
        Emulator.waitForActivity(7);
        assertEquals("carol@example.com", composer().attributes.getString(200, ""));
        assertEquals("Plans", composer().attributes.getString(301, ""));
        assertEquals("To be continued.", composer().attributes.getString(500, ""));
    }

    static MailRecord received() {
        // Keys read by the d_ to f_ tests: 1007 message id, 1009 and 1008 sender address and name,
        // 2003 To, 2004 Cc, 2009 the account the mail came to, 1012 subject, and 2008 the
        // attachment list.
        MailRecord m = new MailRecord();
        m.putString(1007, "m1");
        m.putString(1009, "alice@localhost");
        m.putString(1008, "Alice");
        m.putString(2003, "bob@localhost, carol@example.com");
        m.putString(2004, "dave@example.com, bob@localhost");
        m.putString(2009, "bob@localhost");
        m.putString(1012, "Notes");
        byte[] name = "plan.pdf".getBytes();
        // One attachment entry: its name encoded by Codec, then pipe-separated fields for type, a
        // number, a path and a last field.
        m.putString(2008, Codec.encode(name, 0, name.length) + "|application/pdf|3|m1/plan.pdf|0");
        return m;
    }

    @Test
    public void d_replyAnswersTheSenderOnly() throws Exception {
        // The three strings are the To, Cc and Bcc header labels; h_ shows them as rows of the
        // recipient list.
        SessionBuilder reply = new SessionBuilder("To-", "Cc-", "Bcc-");
        reply.handleRequest(received(), 2, "Re: ", "quote");
        // To is built from the sender's name (1008) and address (1009), quoted as "Alice"
        // <alice@localhost>.
        assertEquals("\"Alice\" <alice@localhost>", reply.attributes.getString(200, ""));
        assertEquals("", reply.attributes.getString(201, ""));
        assertEquals("Re: Notes", reply.attributes.getString(301, ""));
        // The reply goes out from the account the mail came to, and names the original.
        assertEquals("bob@localhost", reply.attributes.getString(100, ""));
        assertEquals("m1", reply.attributes.getString(50, ""));
        // A reply carries none of the attachments listed under 2008.
        assertEquals(0, reply.items.size());
        // A subject that already has the prefix keeps one.
        MailRecord again = received();
        again.putString(1012, "RE: Notes");
        SessionBuilder second = new SessionBuilder("To-", "Cc-", "Bcc-");
        second.handleRequest(again, 2, "Re: ", "quote");
        // The prefix check ignores case, so "RE: Notes" is kept as is instead of becoming "Re: RE:
        // Notes".
        assertEquals("RE: Notes", second.attributes.getString(301, ""));
    }

    @Test
    public void e_replyAllAddsEveryoneButTheOwnAccountToCc() throws Exception {
        SessionBuilder all = new SessionBuilder("To-", "Cc-", "Bcc-");
        all.handleRequest(received(), 3, "Re: ", "quote");
        String to = all.attributes.getString(200, "");
        assertTrue(to, to.startsWith("\"Alice\" <alice@localhost>") && to.contains("carol@example.com"));
        assertEquals("dave@example.com", all.attributes.getString(201, ""));
        assertEquals(1, all.flags);
    }

    @Test
    public void f_forwardHasNoRecipientsAndKeepsTheAttachments() throws Exception {
        SessionBuilder fwd = new SessionBuilder("To-", "Cc-", "Bcc-");
        fwd.handleRequest(received(), 4, "Fwd: ", "quote");
        assertEquals("", fwd.attributes.getString(200, ""));
        assertEquals("Fwd: Notes", fwd.attributes.getString(301, ""));
        // The one 2008 entry becomes a MailEntry in the forward's items.
        assertEquals(1, fwd.items.size());
        assertEquals("plan.pdf", ((MailEntry) fwd.items.elementAt(0)).name);
        assertEquals(1, fwd.attributes.getInt(700, 0));
    }

    @Test
    public void g_aForwardKeepsTheMarkedAttachmentAndNotTheUnmarkedOne() throws Exception {
        // Before the new mail is written, alice's inbox holds only bob's reply from b_.
        folder(0, 1);
        new File(dir, "mail/alice/f1").mkdirs();
        Files.write(new File(dir, "mail/alice/f1/drop.txt").toPath(), "dropped".getBytes("UTF-8"));
        Files.write(new File(dir, "mail/alice/f1/keep.txt").toPath(), "kept".getBytes("UTF-8"));
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        // A mail written straight into alice's box, with its two attachments in the sibling f1
        // folder, following the layout a_ checks.
        Files.write(new File(dir, "mail/alice/f1.txt").toPath(), ("From: Bob <bob@localhost>\nTo: alice@localhost\nSubject: Two files\nDate: " + now
                + "\n\nBoth.").getBytes("UTF-8"));
        // The new-mail notice, which folder() closes.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return top() instanceof OptionDialog || top() instanceof ListPanel;
            }
        });
        // The inbox now lists both mails.
        folder(0, 2);
        // The selection stays on the row it was on; the new mail is the top row.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                list().list.viewState.currentPage = 0;
            }
        });
        Emulator.press(-5);
        Emulator.waitForActivity(3);
        // drop.txt is the first row under the mail's header.
        forwardUnmarking(1);
        type(200, "carol@example.com");
        // a_'s sent copy and the forward's, each a mail beside its attachments' folder.
        String held = send(4);
        assertTrue(held, held.contains("[keep.txt]") && !held.contains("drop.txt"));
    }

    @Test
    public void g_aForwardWithEveryAttachmentUnmarkedSendsNone() throws Exception {
        // Runs after the "Keeps" test, which sorts first by name, and starts on the read screen
        // that the earlier send returned to.
        Emulator.waitForActivity(3);
        // Rows 1 and 2 are drop.txt and keep.txt, so both are unmarked.
        forwardUnmarking(1, 2);
        // The sent forward left no recipient behind.
        enterAddress();
        Emulator.type("carol@example.com");
        Emulator.waitForActivity(7);
        // Two more files make six; an attachment folder with nothing in it lists as "[]".
        String held = send(6);
        assertTrue(held, held.contains("[]"));
    }

    /** To, then Enter email address: the address is typed next. */
    static void enterAddress() throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Event 4001 with 200 targets the To field and opens the recipient screen
                // (activity 10).
                midlet.activities.getActivity(7).handleEvent(900001, 4001, 200, 0, null, null, null);
            }
        });
        Emulator.waitForActivity(10);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // The last argument 1 picks "Enter email address"; the text prompt that follows is
                // answered by Emulator.type.
                midlet.activities.getActivity(10).handleEvent(900000, 2001, 0, 1, null, null, null);
            }
        });
    }

    /**
     * Forwards the open Two files mail from the read screen's Options, un-marking these rows of
     * Attach Items before Ok.
     */
    static void forwardUnmarking(final int... rows) throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Event 1201 with 3 forwards the mail shown on the read screen; 204 then opens
                // Attach Items on the composer.
                midlet.activities.getActivity(3).handleEvent(900000, 1201, 3, 0, null, null, null);
                midlet.scenes.getScene(7, false).handleEvent(900000, 204, 0, 0, null, null, null);
                for (int row : rows) {
                    ((ListViewLayout) Emulator.field(midlet.scenes.getScene(10, false), "list")).viewState.currentPage = row;
                    // Each row is selected by setting currentPage, then event 1005 toggles its
                    // mark.
                    midlet.scenes.getScene(10, false).handleEvent(900000, 1005, 0, 0, null, null, null);
                }
                // Ok (1001) on Attach Items returns to the composer with the remaining
                // attachments.
                midlet.activities.getActivity(11).handleEvent(900000, 1001, 0, 0, null, null, null);
            }
        });
        Emulator.waitForActivity(7);
        assertEquals("Fwd: Two files", composer().attributes.getString(301, ""));
    }

    /** Sends, and once the sent box holds this many files, returns the lists of its attachment folders. */
    static String send(final int files) throws Exception {
        compose(201);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The count includes both mail files and attachment folders, so waiting for it
                // means the whole send has been written.
                return mails("alice/sent").length == files;
            }
        });
        String held = "";
        for (File f : mails("alice/sent")) {
            // Plain mail files add nothing; each folder adds its listing, e.g. "[keep.txt]".
            held += f.isDirectory() ? java.util.Arrays.toString(f.list()) : "";
        }
        return held;
    }

    @Test
    public void h_theRecipientListReadsToCcBcc() throws Exception {
        open(new jz(1, 0, 0, 0, "bob@localhost", null, null));
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                midlet.activities.getActivity(7).handleEvent(900001, 4001, 200, 0, null, null, null);
            }
        });
        Emulator.waitForActivity(10);
        // Each address is listed under its header label; Cc and Bcc have none.
        assertEquals("[To-, bob@localhost, Cc-, Bcc-]", ((RecipientEditScreen) midlet.scenes.getScene(9, false)).model.items.toString());
    }
}
