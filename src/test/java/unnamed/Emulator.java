package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

import unnamed.stub.PushServer;

/**
 * Starts the MIDlet in MicroEmulator's headless device, once per test JVM, and reads back what the
 * canvas shows.
 */
final class Emulator {
    static GameMidlet start() throws Exception {
        // The MIDlet instance outlives tests, so it launches only once. Every call then waits up
        // to 20 s for the sign-in screen (9000) to be current.
        if (GameMidlet.getInstance() == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/mail.jad", "unnamed.MailMidlet" });
        }
        waitFor(new Condition() {
            public boolean holds() {
                return GameMidlet.getInstance() != null && GameMidlet.getInstance().currentId() == 9000;
            }
        });
        return GameMidlet.getInstance();
    }

    /**
     * Starts the push server stand-in on a free loopback port, with these accounts, and points
     * the app's server setting (cli_conf record 1) at it.
     */
    static int startServer(String accounts) throws Exception {
        // Each call gets a new, empty data dir.
        return startServer(accounts, Files.createTempDirectory("push").toFile());
    }

    /**
     * As startServer, over a data dir the test fills first (mail/user/ID.txt holds an account's
     * mail).
     */
    static int startServer(String accounts, File dir) throws Exception {
        int port = serve(accounts, dir);
        // Record 1 gets host (10) and port (11). It is saved through the shared store so the next
        // sign-in dials this server.
        Config server = SettingsStore.loadSetting(1);
        server.setString(10, "127.0.0.1");
        server.setString(11, String.valueOf(port));
        ((SettingsStore) RuntimeUtils.getAttribute("service.configuration")).saveSetting(1, server);
        return port;
    }

    /**
     * Starts a push server stand-in with these accounts on a free loopback port and returns it.
     */
    static int serve(String accounts) throws Exception {
        return serve(accounts, Files.createTempDirectory("push").toFile());
    }

    private static int serve(String accounts, final File dir) throws Exception {
        Files.write(new File(dir, "accounts.txt").toPath(), accounts.getBytes("UTF-8"));
        // Binding port 0 lets the system pick a free port. It is released so PushServer can bind
        // it.
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();
        Thread t = new Thread() {
            public void run() {
                try {
                    new PushServer(port, dir).serve();
                } catch (Exception e) {
                    // A server failure only prints; the test sees it as a later timeout.
                    e.printStackTrace();
                }
            }
        };
        // A daemon thread, so the server never keeps the test JVM alive.
        t.setDaemon(true);
        t.start();
        return port;
    }

    /**
     * Starts the push server stand-in and its HTTP side (AccountServer) on free loopback ports over
     * one accounts file, and points the server setting and build.prop's registration (404) and
     * renewal (503) URLs at them. Returns the accounts file.
     */
    static File startServers(String accounts) throws Exception {
        File dir = Files.createTempDirectory("push").toFile();
        startServer(accounts, dir);
        String http = "http://127.0.0.1:" + new unnamed.stub.AccountServer(dir).start(0);
        Config buildProp = (Config) RuntimeUtils.getAttribute("build.prop");
        buildProp.putString(404, http + "/register?");
        buildProp.putString(503, http + "/renew?");
        // Callers use this file's folder as the server's data dir.
        return new File(dir, "accounts.txt");
    }

    /**
     * Fills the sign-in form and chooses Sign in, as the user does.
     */
    static void signIn(final String user, final String password) throws Exception {
        final LoginScreen login = (LoginScreen) GameMidlet.getInstance().activities.getActivity(9000);
        onUi(new Action() {
            public void run() throws Exception {
                login.user.setString(user);
                login.password.setString(password);
                // Calls the command handler directly, as choosing Sign in from the menu would.
                login.commandAction((Command) field(login, "signIn"), login.getScreen());
            }
        });
    }

    /**
     * Chooses Logout on the home screen and Ok, as the user does.
     */
    static void signOut() throws Exception {
        onUi(new Action() {
            public void run() throws Exception {
                GameMidlet.getInstance().activities.getActivity(1).sendEvent(6);
            }
        });
        dialog();
        press(-6);
        waitForActivity(9000);
    }

    /**
     * The widget on top of the canvas: the last one pushed, or the main one.
     */
    static Component top() throws Exception {
        Vector stack = (Vector) field(MainCanvas.getInstance(), "widgetStack");
        // An empty stack means no dialog or panel is pushed.
        return stack.size() > 0 ? (Component) stack.lastElement() : (Component) field(MainCanvas.getInstance(), "mainWidget");
    }

    /**
     * Presses and releases a key on the canvas; -6 and -7 are the left and right soft keys, -5
     * the select key.
     */
    static void press(final int key) throws Exception {
        onUi(new Action() {
            public void run() throws Exception {
                MainCanvas canvas = MainCanvas.getInstance();
                // Pass 0 presses and pass 1 releases. Both are reached by reflection because the
                // canvas handlers aren't public.
                for (int i = 0; i < 2; ++i) {
                    Method m = MainCanvas.class.getDeclaredMethod(i == 0 ? "keyPressed" : "keyReleased", new Class[] { int.class });
                    m.setAccessible(true);
                    m.invoke(canvas, new Object[] { new Integer(key) });
                }
            }
        });
        // Lets what the key started settle, as a person's next key comes later.
        Thread.sleep(100);
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action on the UI thread, where the device delivers keys and commands, and waits
     * for it.
     */
    static void onUi(final Action action) throws Exception {
        // Arrays let the anonymous Runnable hand back its result. done also serves as the monitor.
        final Exception[] failure = new Exception[1];
        final boolean[] done = new boolean[1];
        GameMidlet.getInstance().callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
                // Setting and notifying under the lock means the waiter, which re-checks done[0]
                // in a loop, can't miss the finish.
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + 20000;
        synchronized (done) {
            while (!done[0]) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("UI thread busy");
                }
                // The one-second wait re-checks the 20 s limit even if no notify comes.
                done.wait(1000);
            }
        }
        if (failure[0] != null) {
            // The action's exception is rethrown on the test thread, so its assertion or
            // reflection error shows there.
            throw failure[0];
        }
    }

    /**
     * The text a dialog shows.
     */
    static String text(ListPanel dialog) throws Exception {
        return ((HtmlDocument) field(field(dialog, "content"), "document")).text.toString();
    }

    /**
     * Waits until the top widget is a dialog and returns it.
     */
    static ListPanel dialog() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    return top() instanceof ListPanel;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        return (ListPanel) top();
    }

    /**
     * Waits until the dialog on top no longer shows the passing notice (such as "Please wait")
     * and returns what it shows then.
     */
    static String answer(final String notice) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    // No dialog yet, or an unreadable one, counts as still showing the notice.
                    return text(dialog()).indexOf(notice) < 0;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        return text(dialog());
    }

    static void waitForActivity(final int id) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return GameMidlet.getInstance().currentId() == id;
            }
        });
        // The new activity's screen is shown and laid out on the UI thread after it takes over.
        Thread.sleep(300);
    }

    /**
     * The home screen's status line: user name and presence.
     */
    static String header(HomeScreen home) {
        try {
            ItemLayoutPanel panel = (ItemLayoutPanel) field(home, "rootContainer");
            for (int i = 0; i < panel.items.size(); ++i) {
                LayoutItem item = (LayoutItem) panel.items.elementAt(i);
                // Returns the content of the first item with weight 1. Returns null if there is
                // none or reflection fails.
                if (item.weight == 1) {
                    return (String) item.content;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Waits for the text entry the app opened, types the text into it and chooses Ok (Cancel for
     * null).
     */
    static void type(final String text) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // Waits until the app has put a native TextBox on the display.
                return javax.microedition.lcdui.Display.getDisplay(GameMidlet.getInstance()).getCurrent() instanceof javax.microedition.lcdui.TextBox;
            }
        });
        final javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(GameMidlet.getInstance()).getCurrent();
        // The TextBox's listener is the DialogFactory holding the ok and cancel commands.
        final DialogFactory entry = (DialogFactory) field(box, "listener");
        onUi(new Action() {
            public void run() throws Exception {
                if (text == null) {
                    entry.commandAction((Command) field(entry, "cancel"), box);
                    return;
                }
                box.setString(text);
                entry.commandAction((Command) field(entry, "ok"), box);
            }
        });
    }

    static Object field(Object o, String name) throws Exception {
        // Walks up the superclasses so inherited private fields are found. A subclass field with
        // the same name wins.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) throws InterruptedException {
        // Gives up after 20 s, checking every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Fills the canvas's off-screen buffer black, so what is drawn next shows.
     */
    static void blank(MainCanvas canvas) throws Exception {
        // GameCanvas.getGraphics is protected; it draws into the canvas's off-screen buffer.
        Method m = GameCanvas.class.getDeclaredMethod("getGraphics", new Class[0]);
        m.setAccessible(true);
        Graphics g = (Graphics) m.invoke(canvas, new Object[0]);
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * The canvas's off-screen picture, drawn over black.
     */
    static int[] screen() {
        MainCanvas canvas = MainCanvas.getInstance();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // A new mutable image starts white; filling with the default colour, black, gives the
        // black backdrop.
        image.getGraphics().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        return rgb;
    }
}
