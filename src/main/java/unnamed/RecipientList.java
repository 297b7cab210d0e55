/*
 * Keeps ListItems in insertion order in items and also in index, keyed by each item's key hash
 * code, with count following the size; add and removeItem update both. notifyItem sends event
 * 5000132 through the dispatcher with this list and sourceId. writeTo writes the size and then
 * each item as a Config record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecipientList implements RecordReader {
    public ModCountVector items = new ModCountVector();
    public IntHashMap index = new IntHashMap();
    public int count;
    public int sourceId;
    public AdCache dispatcher = new AdCache();
    public boolean open;
    public EntrySource factory;

    public final void add(ListItem item) {
        this.items.size();
        this.items.addElement(item);
        // Items whose keys share a hash code replace each other in index while both stay in items.
        this.index.put(item.key.hashCode(), item);
        this.count = this.items.size();
    }

    public final int removeItem(ListItem item) {
        this.count = this.items.size() - 1;
        int i = this.items.indexOf(item);
        if (i != -1) {
            this.items.removeElementAt(i);
            this.index.remove(item.key.hashCode());
        }

        return i;
    }

    public final void reset() {
        this.items.clear();
        this.count = 0;
    }

    public final void notifyItem(int id, ListItem item) {
        this.dispatcher.handleEvent(5000132, id, this.sourceId, 0, this, item, (Object) null);
    }

    public final void readFrom(DataInputStream stream) {
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        int size = this.items.size();
        stream.writeInt(size);
        Config config = new Config();
        // Sorting first and then reading from the end writes the items in reverse sorted order;
        // e.g. size 3 writes elements 2, 1, 0.
        this.items.sortSimple();

        for (int i = 0; i < size; ++i) {
            config.clear();
            ((ListItem) this.items.elementAt(size - 1 - i)).writeTo(config);
            config.writeTo(stream);
        }

    }
}
