/*
 * Listens for commands and, whatever the command, makes the owning SmsScreen's screen current
 * again on that owner's display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ReturnCommandListener implements CommandListener {

    private final SmsScreen owner;

    ReturnCommandListener(SmsScreen owner) {

        this.owner = owner;
    }

    public final void commandAction(Command command, Displayable screen) {

        owner.display.setCurrent(owner.screen);
    }
}
