package unnamed;

/**
 * An ordering of two objects: negative, zero or positive.
 */
public interface Comparer {
    /**
     * Negative sorts a before b; zero treats them as equal.
     */
    public int compare(Object a, Object b);
}
