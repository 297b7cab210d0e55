/*
 * Holds a count and a total for each of eight slots, stored in a Config under keys 100 * i + 1 and
 * 100 * i + 2, so slot 3 uses keys 301 and 302; readFrom passes 0 as the default.
 */
package unnamed;

public final class SlotCounters
        implements Identifier {
    public int[] slotCounts;
    public int[] slotTotals;

    public SlotCounters() {
        slotCounts = new int[8];
        slotTotals = new int[8];
    }

    public final void readFrom(Config config) {
        for (int i = 0; i < 8; i++) {
            slotCounts[i] = config.getInt(100 * i + 1, 0);
            slotTotals[i] = config.getInt(100 * i + 2, 0);
        }
    }

    public final void writeTo(Config config) {
        int i = 0, l = 8;
        for (; i < l; i++) {
            config.set(100 * i + 1, slotCounts[i]);
            config.set(100 * i + 2, slotTotals[i]);
        }
    }
}
