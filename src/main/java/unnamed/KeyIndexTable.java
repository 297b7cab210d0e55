/*
 * Looks a code up in a pair of parallel arrays and returns the value at the same position, or -1
 * when the code is absent. Each table has one entry, so code 1 gives 4 as a primary key and 5 as a
 * secondary key.
 */
package unnamed;

/**
 * Maps server status codes of sent messages (primary) and calls (secondary) to UiStrings.resultMessages.
 */
public final class KeyIndexTable {
    private static final int[] primaryCodes = { 1 };
    private static final int[] primaryIndexes = { 4 };
    private static final int[] secondaryCodes = { 1 };
    private static final int[] secondaryIndexes = { 5 };

    public static int indexOfPrimaryKey(int code) {
        return indexOf(primaryCodes, primaryIndexes, code);
    }

    public static int indexOfSecondaryKey(int code) {
        return indexOf(secondaryCodes, secondaryIndexes, code);
    }

    private static int indexOf(int[] codes, int[] indexes, int code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                return indexes[i];
            }
        }
        // Any code other than 1 ends here.
        return -1;
    }
}
