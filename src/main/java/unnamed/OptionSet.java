/*
 * List source for choice rows. labels are the rows shown; for kind 0, values is a parallel
 * Object[] of stored values, and kind 1 stores the row index instead. Adapter queries use
 * FORM_SELECTION_CHANGED: code 100 returns the row count, code 101 the index of the label passed
 * as subject (or -1), and any other code returns 0.
 */
package unnamed;

public final class OptionSet implements ItemSource {
    public String fallbackLabel;
    public String[] labels;
    /**
     * Read as Object[] by ChoicePopup and DataForm whenever kind is 0, so it must be an array at
     * least as long as labels.
     */
    public Object values;
    public int kind;

    private OptionSet(String fallbackLabel, String[] labels, Object values, int kind) {
        this.fallbackLabel = fallbackLabel;
        this.labels = labels;
        this.values = values;
        this.kind = kind;
    }

    public static OptionSet createIndexed(String fallback, String[] labels) {
        return new OptionSet(fallback, labels, null, 1);
    }

    public static OptionSet createValued(String fallback, String[] items) {
        return new OptionSet(fallback, items, items, 0);
    }

    /**
     * createMapped and createMappedKind both build kind 0 sets that pair labels with a separate
     * values array.
     */
    public static OptionSet createMapped(String fallback, String[] items, Object data) {
        return new OptionSet(fallback, items, data, 0);
    }

    public static OptionSet createMappedKind(String fallback, String[] items, Object data, int mode) {
        return new OptionSet(fallback, items, data, 0);
    }

    /**
     * Returns the label, which OptionDialog passes to its listener as the chosen item.
     */
    @Override
    public final Object getItem(int index) {
        return this.labels[index];
    }

    @Override
    public final int handleEvent(int event, int code, int param1, int param2, Object subject, Object payload, Object extra) {
        switch (event) {
            case UIEvent.FORM_SELECTION_CHANGED:
                switch (code) {
                    case 100:
                        return this.labels.length;
                    case 101:
                        // With labels {"Off","On"} and subject "On", the result is 1; equals is
                        // called on each label, so labels must not contain null.
                        for (int i = 0; i < this.labels.length; i++) {
                            String label = this.labels[i];
                            if (label.equals(subject)) {
                                return i;
                            }
                        }
                        return -1;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }
}
