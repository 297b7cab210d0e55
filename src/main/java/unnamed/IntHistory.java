package unnamed;

/**
 * A fixed set of recently seen ints, used to check whether a value was seen before.
 */
public final class IntHistory {
    private int[] recent;
    private int count;

    public IntHistory() {
        recent = new int[20];
    }

    public final boolean contains(int value) {
        for (int i = count - 1; i >= 0; i--) {
            if (value == recent[i]) {
                return true;
            }
        }

        return false;
    }

    // when the buffer is full, only the newest entries are kept
    public final void add(int value) {
        // Once 19 entries are stored, the newer half at indices 10 to 19 moves to the front and
        // the new value lands after them, at index 10.
        if (count + 1 >= recent.length) {
            System.arraycopy(recent, 10, recent, 0, 10);
            count = 10;
        }

        recent[count++] = value;
    }
}
