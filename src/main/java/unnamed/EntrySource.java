package unnamed;

/**
 * Supplies entries for one bucket and moves their contents to and from buffers.
 */
public interface EntrySource {
    ListItem getEntry(int index);

    void saveEntry(ListItem item, EntryBuffer state);

    void loadEntry(ListItem item, EntryBuffer state);

    void flush();

    void updateEntry(ListItem item, EntryBuffer state);

    EntryBuffer newBuffer();

    boolean containsEntry(int key);

    boolean isValid(int key);
}
