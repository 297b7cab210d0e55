/*
 * Keeps an in-memory index of cache records and moves it to and from a data stream. Each record is
 * keyed by the hashCode of its RecordEntry name. The stream holds a version int, an entry count,
 * then one Config frame per entry. put and get only forward to owner, so owner must be set before
 * they are called.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Индекс кэша
 */
public final class CacheIndex implements RecordReader {
    private int version;
    public PersistentStore owner;

    /**
     * Keys are name.hashCode(), so two names with equal hash codes map to the same key.
     */
    public IntHashMap index = new IntHashMap();

    /**
     * Создать новую запись
     * @return запись
     */
    public static RecordEntry newRecord() {
        return new RecordEntry(true);
    }

    /**
     * Загрузить данные в кэш
     * @param key ключ
     * @param data данные
     */
    public final void put(RecordEntry key, ByteBuffer data) {
        this.owner.save(key, data);
    }

    /**
     * Загрузить данные из кэша
     * @param key ключ
     * @return данные
     */
    public final ByteBuffer get(RecordEntry key) {
        return this.owner.loadValue(key);
    }

    public final void readFrom(DataInputStream input) throws IOException {
        this.version = input.readInt();
        int count = input.readInt();

        // A count of zero skips the clear, so an index that already holds entries keeps them.
        if (count != 0) {
            // прочитать данные в кэше
            this.index.clear();
            this.index.ensureCapacity(count);
            Config frame = new Config();

            for(int n = 0; n < count; n++) {
                frame.clear();
                frame.readFrom(input);

                RecordEntry item = new RecordEntry();
                item.readFrom(frame);
                this.index.put(item.name.hashCode(), item);
            }
        }
    }

    public final void writeTo(DataOutputStream output) throws IOException {
        // записать версию записи
        output.writeInt(this.version);

        // записать элементы кэша
        int count = this.index.size();
        // The count is written before the frames so readFrom knows how many to read. An empty
        // index writes only the version and 0.
        output.writeInt(count);
        if (count > 0) {
            Config frame = new Config();

            for(HashEntryIterator iter = this.index.entryIterator(); iter.hasNext();) {
                frame.clear();
                RecordEntry item = (RecordEntry)iter.next().value;
                item.writeTo(frame);

                frame.writeTo(output);
            }
        }
    }
}
