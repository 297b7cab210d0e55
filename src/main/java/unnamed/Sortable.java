package unnamed;

/**
 * An element that orders itself against another of its kind.
 */
public interface Sortable {
    /**
     * Takes Object, so each implementation casts other to its own type.
     */
    public int compareTo(Object other);
}
