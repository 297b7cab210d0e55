package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the ad SDK's page state, which can't be had: it holds the ad's image; reset() has
 * nothing to clear here.
 */
public final class AdPage {
    public Image image;

    public static void reset() {
    }

    public final Image getImage() {
        return image;
    }
}
