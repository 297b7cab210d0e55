/*
 * Declares the callbacks a list or block uses to create, load, save and update its entries and to
 * check keys.
 */
package unnamed;

public interface EntrySource {
    ListItem getEntry(int index);

    void saveEntry(ListItem item, RecipientState state);

    void loadEntry(ListItem item, RecipientState state);

    void flush();

    void updateEntry(ListItem item, RecipientState state);

    RecipientState newBuffer();

    boolean containsEntry(int key);

    boolean isValid(int key);
}
