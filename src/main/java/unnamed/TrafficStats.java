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
     * The latest push connection; it counts its own bytes (PushConnection.bytesIn / bytesOut).
     */
    public PushConnection connection;

    /**
     * Makes c the latest connection, adding the bytes of the one before it to the totals.
     */
    public final void count(PushConnection c) {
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
        PushConnection c = connection;
        return downloadBytes + (c == null ? 0 : c.bytesIn);
    }

    /**
     * Bytes sent so far, the latest connection's included.
     */
    public final int getUploadBytes() {
        PushConnection c = connection;
        return uploadBytes + (c == null ? 0 : c.bytesOut);
    }
}
