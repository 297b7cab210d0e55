/*
 * On an item command, asks the owning Beacon's MIDlet to open a "tel:" request for the Beacon's
 * phone number. A ConnectionNotFoundException from the platform is swallowed, so nothing happens.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Инициировать телефонный звонок на мобильных устройствах
 */
final class PhoneCallListener implements ItemCommandListener {
    private final Beacon owner;

    PhoneCallListener(Beacon parent) {
        this.owner = parent;
    }

    public final void commandAction(Command c, Item item) {
        // инициировать вызов
        try {
            Beacon.getMidlet(this.owner).platformRequest("tel:" + Beacon.getPhoneNumber(this.owner));
        } catch (ConnectionNotFoundException e) {
            // платформа не поддерживает вызов
        }
    }
}
