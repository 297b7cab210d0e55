package unnamed;

/**
 * Stable merge sort from a source array into a destination array holding the same elements.
 */
public final class ArraySorter {
    private static final Comparer NATURAL = new Comparer() {
        public int compare(Object a, Object b) {
            return ((Sortable) a).compareTo(b);
        }
    };

    private static final Comparer REVERSE = new Comparer() {
        public int compare(Object a, Object b) {
            return ((Sortable) b).compareTo(a);
        }
    };

    /**
     * Sorts by Sortable.compareTo, ascending when the flag is set and descending when it is not.
     */
    public static void sort(Object[] src, Object[] dest, int low, int high, int off, boolean ascending) {
        sort(src, dest, low, high, off, ascending ? NATURAL : REVERSE);
    }

    /**
     * Sorts src[low+off, high+off) into dest[low, high). The two arrays swap roles at each level
     * with off negated. Ranges shorter than 2 are not copied, so both arrays must hold the same
     * elements on entry.
     */
    public static void sort(Object[] src, Object[] dest, int low, int high, int off, Comparer c) {
        int length = high - low;
        if (length < 2) {
            return;
        }
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >>> 1;
        sort(dest, src, low, mid, -off, c);
        sort(dest, src, mid, high, -off, c);
        // When the two halves are already in order, they are copied in one block.
        if (c.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            // Ties take from the left half, which keeps equal elements in their original order.
            if (q >= high || (p < mid && c.compare(src[p], src[q]) <= 0)) {
                dest[i] = src[p++];
            } else {
                dest[i] = src[q++];
            }
        }
    }
}
