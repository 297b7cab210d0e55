/*
 * On a command, asks the screen's MIDlet to open an sms: URI built from the screen's number and
 * message body. If the platform cannot handle it, the action is silently dropped.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class SmsCommandListener implements ItemCommandListener {

    SmsCommandListener(SmsScreen screen) {
        this.screen = screen;
    }

    public final void commandAction(Command command, Item item) {
        try {
            SmsScreen.getMidlet(screen).platformRequest((new StringBuffer()).append("sms:").append(SmsScreen.getNumber(screen)).append("?body=").append(SmsScreen.getMessage(screen)).toString());
            return;
        } catch (ConnectionNotFoundException e) {
            return;
        }
    }

    private final SmsScreen screen;
}
