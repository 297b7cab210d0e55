package unnamed;

/**
 * Traffic counters.
 */
public final class TrafficStats {
    /**
     * Byte and request counters, shown by AboutScreen.
     */
    public int downloadBytes;
    public int uploadBytes;
    public int downloadCount;
    public int uploadCount;
}
