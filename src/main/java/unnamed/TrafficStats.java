package unnamed;

/**
 * Traffic counters.
 */
public final class TrafficStats {
    /**
     * Byte and request counters, shown by AboutScreen. The byte counts are those of the push
     * connections before the latest one.
     */
    public int downloadBytes;
    public int uploadBytes;
    public int downloadCount;
    public int uploadCount;
    /**
     * The latest push connection; it counts its own bytes (Connection2.bytesIn / bytesOut).
     */
    public Connection2 connection;

    /**
     * Makes c the latest connection, adding the bytes of the one before it to the totals.
     */
    public final void count(Connection2 c) {
        if (connection != null) {
            downloadBytes += connection.bytesIn;
            uploadBytes += connection.bytesOut;
        }
        connection = c;
    }

    /**
     * Bytes received so far, the latest connection's included.
     */
    public final int getDownloadBytes() {
        Connection2 c = connection;
        return downloadBytes + (c == null ? 0 : c.bytesIn);
    }

    /**
     * Bytes sent so far, the latest connection's included.
     */
    public final int getUploadBytes() {
        Connection2 c = connection;
        return uploadBytes + (c == null ? 0 : c.bytesOut);
    }
}
