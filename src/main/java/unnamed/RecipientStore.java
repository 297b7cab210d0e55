/*
 * Holds RecipientState records keyed by their content's hash code and saves them as a count
 * followed by one Config record each. readFrom clears the map and rebuilds every record through
 * factory.newBuffer(), so factory must be set first. Contents that share a hash code overwrite
 * each other, leaving fewer entries than the count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecipientStore implements RecordReader {
    public IntHashMap entries = new IntHashMap();
    public boolean open;
    public EntrySource factory;

    public final void readFrom(DataInputStream stream) throws IOException {
        int count = stream.readInt();
        this.entries.clear();
        this.entries.ensureCapacity(count);
        Config config = new Config();

        for (int i = 0; i < count; ++i) {
            config.clear();
            config.readFrom(stream);
            RecipientState state;
            (state = this.factory.newBuffer()).readFrom(config);
            this.entries.put(state.content.hashCode(), state);
        }

    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeInt(this.entries.size());
        Config config = new Config();
        HashEntryIterator iterator = this.entries.entryIterator();

        while (iterator.hasNext()) {
            config.clear();
            ((RecipientState) iterator.next().value).writeTo(config);
            config.writeTo(stream);
        }

    }
}
