package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * State of a single HTTP transfer request.
 */
public class HttpTransfer {
    /** Callback for the transfer completion. */
    public EventHandler listener;
    /**
     * The constructor stores these as given and never checks them.
     */
    public Object attachment;
    public int x;
    public int y;
    public int width;
    public int height;
    public int padding;
    public int style;
    /** Where the downloaded bytes are appended. */
    public ByteBuffer buffer;
    public String url;
    public HttpConnection connection;
    public InputStream in;
    public OutputStream out;
    public int state;
    public boolean done;
    public int retries;

    public HttpTransfer() {
    }

    /**
     * Reads the flags in the "service.info.plugins" property. Index 6 enables
     * the ad banner in the given container. Before sign-in the server has sent no flags.
     */
    public static void loadPlugins(Container container) {
        // When set, this needs at least 7 entries. A shorter array throws here.
        final String[] plugins = (String[]) RuntimeUtils.getAttribute(
                "service.info.plugins");
        if (plugins == null) {
            return;
        }
        if ("1".equals(plugins[6])) {
            // The view is inserted at index 0 of the container.
            container.insertChild(new AdBannerView(), "", 0);
        }
        "1".equals(plugins[5]);
    }

    public HttpTransfer(EventHandler listener, String url,
                        int x, int y, int width, int height, Object attachment,
                        int style, ByteBuffer buffer) {
        // New transfers start in state 2, the same starting state that PushConnection uses.
        state = 2;
        this.listener = listener;
        this.attachment = attachment;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.buffer = buffer;
        this.url = url;
    }
}
