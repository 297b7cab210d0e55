package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Item command listener that opens the beacon's URL in the platform browser.
 */
final class WebLinkListener implements ItemCommandListener {
    /**
     * The enclosing instance.
     */
    private final Beacon self;

    WebLinkListener(final Beacon self) {
        this.self = self;
    }

    /**
     *
     * Launch registered web browser to browse the external URL.
     *
     */
    public final void commandAction(final Command cmd, final Item xcome) {
        try {
            Beacon.getMidlet(self).platformRequest("http://" + Beacon.getUrl(self));
        } catch ( ConnectionNotFoundException ex ) {
            // no handler for the URL; do nothing
        }
    }
}
