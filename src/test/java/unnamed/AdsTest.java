package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Ads on the home screen against the stand-ins: the ad SDK's banner, which the server's plugin
 * flag 6 turns on, and the ads the server pushes, which rotate in a banner of their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {
    static GameMidlet midlet;
    static File ads;
    /** The last address the device was asked to open. */
    static String opened;

    @BeforeClass
    public static void signIn() throws Exception {
        midlet = Emulator.start();
        // Any message holding "URL: " records the text after those five characters, trimmed, as
        // the opened address.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("URL: ") >= 0) {
                    opened = text.substring(text.indexOf("URL: ") + 5).trim();
                }
            }
        });
        File dir = Files.createTempDirectory("ads").toFile();
        ads = new File(dir, "ads/demo");
        Emulator.startServer("demo demo123 1\n", dir);
        Emulator.signIn("demo", "demo123");
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(1);
    }

    static Container home() {
        return (Container) ((HomeScreen) BaseScreen.getScreen(3, true)).getView();
    }

    static void waitForOpened(final String url) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return url.equals(opened);
            }
        });
    }

    @Test
    public void aTheSdkBannerShowsAndOpensItsAddress() throws Exception {
        final AdController controller = (AdController) RuntimeUtils.getAttribute("bc.ads");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // adLoader is set only after sign-in, so wait for it before giving it an address.
                return controller.adLoader != null;
            }
        });
        // The ad network's answer: the address of the ad the SDK holds.
        controller.adLoader.url = "http://127.0.0.1/beacon-ad";
        // Flag 6 of the login reply's pc="1,1,…" put the banner on the home screen.
        Emulator.press(MainCanvas.getInstance().getKeyCode(Canvas.UP));
        // After one UP press the focus is on the SDK banner.
        assertTrue(home().focused instanceof AdBannerView);
        assertEquals("Open in WAP", home().getRoot().name);
        Emulator.press(-5);
        waitForOpened("http://127.0.0.1/beacon-ad");
    }

    static void ad(String id, String url, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // i % 8 and i / 8 walk all 64 pixels of the 8x8 image, so the whole logo is one colour.
        for (int i = 0; i < 64; ++i) {
            image.setRGB(i % 8, i / 8, rgb);
        }
        ImageIO.write(image, "png", new File(ads, id + ".png"));
        // The ad's description gives its address, image file and Period, and the blank line ends
        // it.
        Files.write(new File(ads, id + ".txt").toPath(), ("Url: " + url + "\nImage: " + id + ".png\nPeriod: 2\n\n").getBytes("UTF-8"));
    }

    static boolean onScreen(int rgb) {
        int[] screen = Emulator.screen();
        for (int i = 0; i < screen.length; ++i) {
            // Alpha is masked off so only the RGB colour is compared.
            if ((screen[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    static int shown(AdBannerItem banner) {
        Image logo = banner.logo;
        if (logo == null) {
            return -1;
        }
        int[] rgb = new int[1];
        // The colour of the top-left pixel shows which ad is up; -1 means no logo yet.
        logo.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void bPushedAdsRotateAndOpenTheirAddress() throws Exception {
        // The two ads are written aside and moved in at once, so the stand-in pushes them as one list.
        File tmp = new File(ads.getParentFile(), "tmp");
        // ad() writes into whatever folder ads names: first tmp, then the demo folder that the
        // rename creates.
        ads = tmp;
        tmp.mkdirs();
        ad("a1", "http://127.0.0.1/red", 0xFF0000);
        ad("a2", "http://127.0.0.1/blue", 0x0000FF);
        ads = new File(tmp.getParentFile(), "demo");
        tmp.renameTo(ads);
        final MainController main = (MainController) midlet.activities.getActivity(1);
        final AdBannerItem banner = ((AdRotator) Emulator.field(main, "urlProvider")).banner;
        // Both ads come round in a banner on the home screen.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Red and then blue on screen show that the banner rotates.
                return home().children.contains(banner) && onScreen(0xFF0000);
            }
        });
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return onScreen(0x0000FF);
            }
        });
        // Down past the menu to the banner; opening it while it shows an ad goes to that ad's address.
        for (int i = 0; i < 6 && home().focused != banner; ++i) {
            Emulator.press(MainCanvas.getInstance().getKeyCode(Canvas.DOWN));
        }
        assertEquals("Open in WAP", home().getRoot().name);
        // Waiting for red to come round again ties the press to a known ad.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return shown(banner) == 0xFF0000;
            }
        });
        Emulator.press(-5);
        waitForOpened("http://127.0.0.1/red");
    }

    /**
     * By name order this runs after b, and it uses the banner b brought onto the home screen.
     */
    @Test
    public void cPushedAdsShowAboveTheGrid() throws Exception {
        AdBannerItem banner = ((AdRotator) Emulator.field(midlet.activities.getActivity(1), "urlProvider")).banner;
        Component grid = (Component) Emulator.field(home().layout, "selected");
        assertTrue(banner.bounds.y + banner.bounds.height <= grid.bounds.y);
    }
}
