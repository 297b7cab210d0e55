package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The folder rules (limits, moves, duplicates) and the parsing of pushed items, on a signed-in
 * MIDlet.
 */
public class MailRulesTest {
    /**
     * Set once by signIn; the tests use it to apply limits and to move items between folders.
     */
    static PushService push;

    @BeforeClass
    public static void signIn() throws Exception {
        final GameMidlet midlet = Emulator.start();
        Emulator.startServer("demo demo123 1\n");
        Emulator.signIn("demo", "demo123");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.top() instanceof ListPanel;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        Emulator.press(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.currentId() == 1;
            }
        });
        push = (PushService) RuntimeUtils.getAttribute("service.push");
    }

    static void receive(String items) {
        XmlParserImpl parser = new XmlParserImpl();
        parser.setInput(new ByteArrayInputStream(("<pushmsg>" + items + "</pushmsg>").getBytes()), "UTF-8");
        XmlReplyReader xml = new XmlReplyReader(parser);
        xml.init();
        ((PushHandler) RuntimeUtils.getAttribute("handler.pm")).handleResponse(xml);
    }

    static String feed(String id, String time) {
        // Each feed item carries a sender id, date, zone and time and the subject "Item <id>", so
        // the test can check serverId, timestamp, fromAddress and subject.
        return "<item type=\"usr\"><f id=\"" + id + "\" sender=\"News\">news@example.com</f><i date=\"2024-05-01\" zone=\"+02:00\" time=\""
                + time + "\" subj=\"Item " + id + "\" msg=\"Text\">extra</i><u>http://127.0.0.1/f</u><c>more</c></item>";
    }

    static MessageStore folder(int slot) {
        try {
            // summaries is indexed by folder slot, and a slot can be null until its first item
            // arrives, which waitForCount allows for.
            return ((MessageStore[]) Emulator.field(push.store, "summaries"))[slot];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitForCount(final int slot, final int n) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                MessageStore store = folder(slot);
                // The count must match exactly; reaching more than n does not satisfy the wait.
                return store != null && store.items.size() == n;
            }
        });
    }

    @Test
    public void feedItemsAreParsedAndTheFolderKeepsItsLimit() throws Exception {
        Config limits = new Config();
        // Config key 401 set to 2 gives the limit that the feed folder is checked against.
        limits.set(401, 2);
        push.applyConfig(limits);
        receive(feed("f1", "08:00:00") + feed("f2", "09:15:30") + feed("f3", "10:00:00"));
        waitForCount(1, 2);
        // Reaching two does not prove the third item is in, so the pause gives any later insert
        // and trim time to finish before the contents are read.
        Thread.sleep(300);
        ModCountVector items = folder(1).items;
        assertEquals(2, items.size());
        // The oldest is trimmed; 09:15:30 at +02:00 is 07:15:30 UTC.
        MessageItem f2 = (MessageItem) items.elementAt(0);
        assertEquals("f2", f2.serverId);
        // 2024-05-01 00:00 UTC is 1714521600 s; adding 7 h 15 min 30 s (26130 s) gives 1714547730
        // s, here in milliseconds.
        assertEquals(1714547730000L, f2.timestamp);
        assertEquals("News", f2.fromAddress);
        assertEquals("Item f2", f2.subject);
        assertEquals("f3", ((MessageItem) items.elementAt(1)).serverId);
    }

    @Test
    public void aRepeatedItemIsDroppedAndAMoveChangesFolder() throws Exception {
        String admin = "<item type=\"sys\"><f id=\"s1\" sender=\"Admin\">admin@example.com</f><i date=\"2024-05-01\" zone=\"+00:00\" time=\"08:00:00\" subj=\"Notice\" msg=\"Hi\">u</i></item>";
        receive(admin);
        waitForCount(2, 1);
        // The same s1 sent again must add nothing; only s2 takes the folder to two.
        receive(admin);
        receive(admin.replace("s1", "s2"));
        waitForCount(2, 2);
        MessageItem s1 = (MessageItem) folder(2).items.elementAt(0);
        assertEquals("s1", s1.serverId);
        // The move must both add s1 to slot 6 and remove it from slot 2, and it sets the item's
        // type to 6.
        push.moveItemTo(s1, 6);
        waitForCount(6, 1);
        waitForCount(2, 1);
        assertEquals(6, s1.type);
    }

    @Test
    public void theDuplicateHistoryKeepsItsNewestValues() {
        // Twenty values go in; the two newest, 18 and 19, and the middle value 10 must all still
        // be found.
        IntHistory seen = new IntHistory();
        for (int i = 0; i < 20; ++i) {
            seen.add(i);
        }
        assertTrue(seen.contains(18) && seen.contains(19) && seen.contains(10));
    }
}
