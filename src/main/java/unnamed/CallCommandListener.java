/*
 * Dials the owning Beacon's phone number when the item command fires, by passing a tel: URI to the
 * MIDlet's platformRequest; a ConnectionNotFoundException is ignored.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class CallCommandListener implements ItemCommandListener {
    private final Beacon owner;

    CallCommandListener(Beacon owner) {
        this.owner = owner;
    }

    public final void commandAction(Command command, Item item) {
        GameMidlet mid = Beacon.getMidlet(this.owner);
        try {
            mid.platformRequest("tel:" + Beacon.getPhoneNumber(this.owner));
        } catch (ConnectionNotFoundException ignored) {
        }
    }
}
