package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, once per test JVM, and reads back what the
 * canvas shows.
 */
final class Emulator {
    static GameMidlet start() throws Exception {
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

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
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
        image.getGraphics().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        return rgb;
    }
}
