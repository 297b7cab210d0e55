package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

/**
 * State and traffic counters of a single connection.
 */
public final class PushConnection {
    /**
     * closeStreams closes this after both streams. If it is unset, that close fails silently.
     */
    public SocketConnection config;
    public int bytesIn;
    public int bytesDecoded;
    public int bytesOut;
    public LinkedQueue pump;
    public NonceSigner session;
    public int retryCount;
    /**
     * Reference to the worker thread.
     */
    public Thread worker;
    /**
     * Set to 2 by the constructor. toString prints it after the id.
     */
    public int state;
    public int id;
    /**
     * Connection start time.
     */
    public long startTime;
    public OutputStream out;
    public InputStream in;

    /**
     * Creates a connection.
     *
     * @param id
     *            The connection ID.
     */
    public PushConnection(int id) {
        this.id = id;
        // New connections start in state 2, and the start time is taken at construction.
        state = 2;
        startTime = System.currentTimeMillis();
        // From here on this connection's bytes count towards the traffic About shows.
        ((TrafficStats) RuntimeUtils.getAttribute("service.traffic")).count(this);
    }

    /**
     * Closes the streams and the configuration of this connection.
     */
    public final void closeStreams() {
        // Each close is done quietly, so a failure on one stream does not skip the rest.
        RuntimeUtils.closeQuietly(out);
        RuntimeUtils.closeQuietly(in);
        try {
            // Any exception here is ignored, including the one thrown when config is null.
            config.close();
        } catch (Exception e) {
        }
    }

    public final String toString() {
        // Example: "up#3.2" for id 3 in state 2.
        return "up#" + id + "." + state;
    }
}
