package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Stand-in for the ad SDK's SMS screen, which can't be had: it holds the number, the text and the
 * screen to go back to.
 */
public final class SmsScreen {
    public Display display;
    public Displayable screen;
    public GameMidlet midlet;
    public String number;
    public String message;

    static GameMidlet getMidlet(SmsScreen s) {
        return s.midlet;
    }

    static String getNumber(SmsScreen s) {
        return s.number;
    }

    static String getMessage(SmsScreen s) {
        return s.message;
    }
}
