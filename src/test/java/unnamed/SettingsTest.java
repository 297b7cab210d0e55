package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Settings, About and Minimize from the home screen's Options menu, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static File dir;
    private static int down;

    @Test
    public void aSavedSettingIsKeptAndItsAlertSettingsReachTheServer() throws Exception {
        Emulator.start();
        dir = Files.createTempDirectory("push").toFile();
        Emulator.startServer("demo demo123 1\n", dir);
        Emulator.signIn("demo", "demo123");
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        down = MainCanvas.getInstance().getKeyCode(Canvas.DOWN);
        // Options > Settings > General; the Mail section; Receive Alert off; Back; Back saves.
        keys(new int[] { -6, down, down, down, -5, -5 });
        Emulator.waitForActivity(100);
        keys(new int[] { down, -6, -5, -7, -7 });
        Emulator.waitForActivity(1);
        // What the next start reads.
        assertEquals(0, SettingsStore.loadSetting(2).getInt(1000, 1));
        final File alerts = new File(dir, "alerts/demo.txt");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return new String(Files.readAllBytes(alerts.toPath()), "UTF-8").startsWith("mail 0 50\nusr 1 50\n");
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void aTrimmedInboxAsksNoMoreToTrim() throws Exception {
        // Settings; notifications Disabled, so none covers the home screen; in the Mail section
        // the Inbox's Max Items 1; Back, Back saves.
        keys(new int[] { -6, down, down, down, -5, -5 });
        Emulator.waitForActivity(100);
        Emulator.onUi(new Emulator.Action() {
            public void run() {
                ((Config) RuntimeUtils.getAttribute("service.configuration.main")).set(100, 2);
            }
        });
        keys(new int[] { down, -6, down, down, -5 });
        Emulator.type("1");
        keys(new int[] { -7, -7 });
        Emulator.waitForActivity(1);
        assertEquals(1, SettingsStore.loadSetting(2).getInt(400, 0));
        // Two mails arrive; the Inbox keeps the newer one.
        File box = new File(dir, "mail/demo");
        box.mkdirs();
        Files.write(new File(box, "m1.txt").toPath(), "From: a@b.c\nDate: 2024-05-01 09:00:00\n\nOne".getBytes("UTF-8"));
        Files.write(new File(box, "m2.txt").toPath(), "From: a@b.c\nDate: 2024-05-02 09:00:00\n\nTwo".getBytes("UTF-8"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    MessageStore inbox = ((MessageStore[]) Emulator.field(RuntimeUtils.getAttribute("service.push"), "slots"))[0];
                    return inbox.items.size() == 1 && ((MessageItem) inbox.items.elementAt(0)).serverId.equals("m2");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Saving again has nothing to trim, so it asks nothing.
        keys(new int[] { -6, down, down, down, -5, -5 });
        Emulator.waitForActivity(100);
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        Component top = Emulator.top();
        assertFalse(top instanceof ListPanel ? Emulator.text((ListPanel) top) : "", top instanceof ListPanel);
    }

    @Test
    public void aWithTheFontChangedTooACancelledTrimKeepsTheMails() throws Exception {
        final Config settings = (Config) RuntimeUtils.getAttribute("service.configuration.main");
        // Max Items 5 keeps a second mail.
        keys(new int[] { -6, down, down, down, -5, -5 });
        Emulator.waitForActivity(100);
        Emulator.onUi(new Emulator.Action() {
            public void run() {
                settings.set(400, 5);
            }
        });
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        Files.write(new File(dir, "mail/demo/m3.txt").toPath(), "From: a@b.c\nDate: 2024-05-03 09:00:00\n\nThree".getBytes("UTF-8"));
        final MessageStore[] slots = (MessageStore[]) Emulator.field(RuntimeUtils.getAttribute("service.push"), "slots");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return slots[0] != null && slots[0].items.size() == 2;
            }
        });
        // Max Items 1 and the large font: the font notice comes over the ask to trim.
        keys(new int[] { -6, down, down, down, -5, -5 });
        Emulator.waitForActivity(100);
        Emulator.onUi(new Emulator.Action() {
            public void run() {
                settings.set(400, 1);
                settings.set(9003, 1);
            }
        });
        Emulator.press(-7);
        assertTrue(Emulator.text(Emulator.dialog()).startsWith("You have changed the font size"));
        Emulator.press(-6);
        assertTrue(Emulator.text(Emulator.dialog()).endsWith("Proceed?"));
        Emulator.press(-7);
        PushService push = (PushService) RuntimeUtils.getAttribute("service.push");
        // Queued after any trim, so it answers once that has run.
        push.findItem(0, "m2");
        assertEquals(2, push.store.getSummary(0).items.size());
        // The Inbox opened before the trim shows the mail left after it.
        inbox();
        keys(new int[] { -7 });
        Emulator.waitForActivity(1);
        // Saved again, the ask alone comes, and Ok trims.
        keys(new int[] { -6, down, down, down, -5, -5 });
        Emulator.waitForActivity(100);
        Emulator.press(-7);
        assertTrue(Emulator.text(Emulator.dialog()).endsWith("Proceed?"));
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        // The mail left opens, and being read reaches the stand-in.
        inbox();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return ((MailListView) Emulator.field(GameMidlet.getInstance().activities.getActivity(2), "listView")).size() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        Emulator.press(-5);
        Emulator.waitForActivity(3);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return new String(Files.readAllBytes(new File(dir, "mail/demo/m3.txt").toPath()), "UTF-8").contains("Status: read");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        keys(new int[] { -7, -7 });
        Emulator.waitForActivity(1);
    }

    @Test
    public void bAboutShowsVersionDeviceAndTraffic() throws Exception {
        // Options > About.
        keys(new int[] { -6, down, down, down, down, -5 });
        Emulator.waitForActivity(8000);
        AboutScreen about = (AboutScreen) GameMidlet.getInstance().scenes.getScene(8000, false);
        assertTrue(Emulator.top() == about.getView());
        String text = ((HtmlDocument) Emulator.field(Emulator.field(about, "form"), "document")).text.toString();
        assertTrue(text, text.startsWith("Windows Live\nVersion 1.0.0\nDevice:" + System.getProperty("microedition.platform") + "\n"));
        // The bytes the push connection counted so far (sign-in, settings, alerts).
        TrafficStats traffic = (TrafficStats) RuntimeUtils.getAttribute("service.traffic");
        assertTrue(traffic.getDownloadBytes() > 0 && traffic.getUploadBytes() > 0);
        assertTrue(text, text.indexOf("Traffic\n Download: ") > 0 && text.indexOf("Download: 0 B") < 0 && text.indexOf("Upload: 0 B") < 0);
        Emulator.press(-7);
        Emulator.waitForActivity(1);
    }

    @Test
    public void bAnOffToggleShowsOffSoOnePressTurnsItOn() throws Exception {
        // Options > Settings > Smart Silent; Enable Smart Silence, stored off, is pressed once.
        keys(new int[] { -6, down, down, down, -5, -5 });
        Emulator.waitForActivity(100);
        keys(new int[] { down, down, down, -6, -5 });
        assertEquals(1, ((Config) RuntimeUtils.getAttribute("service.configuration.main")).getInt(4000, 0));
        keys(new int[] { -5, -7, -7 });
        Emulator.waitForActivity(1);
    }

    @Test
    public void cMinimizeExplainsItselfUntilRemoved() throws Exception {
        // The right soft key; a note explains Minimize until Remove is chosen, which keeps that
        // and minimizes (MicroEmulator's notifyPaused and setCurrent(null) leave no trace).
        Emulator.press(-7);
        assertTrue(Emulator.text(Emulator.dialog()).startsWith("This Minimize option only works"));
        Emulator.press(-7);
        assertFalse(Emulator.top() instanceof ListPanel);
        assertEquals(1, SettingsStore.loadSetting(2).getInt(20001, 0));
        Emulator.press(-7);
        assertFalse(Emulator.top() instanceof ListPanel);
    }

    private static void inbox() throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() {
                GameMidlet.getInstance().command(2, new jz(0, 1, 0, 0, null, null, null));
            }
        });
        Emulator.waitForActivity(2);
    }

    private static void keys(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; ++i) {
            Emulator.press(keys[i]);
        }
    }
}
