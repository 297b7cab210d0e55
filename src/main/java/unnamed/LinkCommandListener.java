/*
 * Opens the owner's URL through the owner's MIDlet with platformRequest when the item's command
 * fires. A ConnectionNotFoundException is caught and ignored, so the command then has no visible
 * effect.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final class LinkCommandListener implements ItemCommandListener {
    private final Beacon owner;
    
    LinkCommandListener(Beacon owner) {
        this.owner = owner;
    }
    
    public final void commandAction(Command command, Item item) {
        try {
            Beacon.getMidlet(owner).platformRequest(Beacon.getUrl(owner));
        } catch (ConnectionNotFoundException e) {
        }
    }
}
