/*
 * Follows the same record store life cycle as CompressedRmsStore, but records are stored and
 * returned as raw bytes with no compression. open claims and registers the name, close releases
 * it, compact deletes the whole store, and all record access goes through the store field, so open
 * must come first. read and writeBytes call RuntimeUtils.yield before touching the data, and store
 * errors become the unchecked LoadException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RmsStore implements RecordStorage {

    /**
     * Null until open succeeds and again after close or compact.
     */
    private RecordStore store;

    public RmsStore() {
    }

    public final void open(String name) {
        try {
            try {
                // Closes a store left open by an earlier call; a failure there is ignored so the
                // new open still goes ahead.
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }

            // claim store name
            boolean create = RecordStoreRegistry.claim(name);

            // open store
            store = RecordStore.openRecordStore(name, create);

            // register store
            RecordStoreRegistry.register(store);

        } catch (RecordStoreException e) {
            e.printStackTrace();
            throw new LoadException(e);
        }
    }

    public final void close() {
        try {
            if (store != null) {
                // The name is read and released before closing because it cannot be read from a
                // closed store.
                RecordStoreRegistry.release(store.getName());
                store.closeRecordStore();
                store = null;
            }
        } catch (RecordStoreException e) {
        }
    }

    public final int size() {
        try {
            return store.getNumRecords();
        } catch (RecordStoreException e) {
            throw new LoadException(e);
        }
    }

    public final byte[] readBytes(long id) {
        try {
            // The array from getRecord is returned as is, and for an empty placeholder record MIDP
            // returns null.
            return store.getRecord((int) id);
        } catch (RecordStoreException e) {
            throw new LoadException(e);
        }
    }

    public final ByteBuffer readRecord(long id) {
        try {
            byte[] data = store.getRecord((int) id);
            return new ByteBuffer(data);
        } catch (RecordStoreException e) {
            throw new LoadException(e);
        }
    }

    public final void read(long id, RecordReader reader) throws IOException {
        try {
            byte[] data = store.getRecord((int) id);

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            RuntimeUtils.yield();
            reader.readFrom(in);

        } catch (RecordStoreException e) {
            // The failing id is printed to standard error before the exception is wrapped.
            System.err.println("id = " + id);
            throw new LoadException(e);
        }
    }

    /**
     * Reads the record with the given id into a Config and loads the entry from it.
     */
    public final void write(long id, Identifier entry) throws IOException {
        Config c = new Config();
        read(id, c);
        entry.readFrom(c);
    }

    public final DataInputStream openStream(long id) {
        try {
            byte[] data = store.getRecord((int) id);

            // The stream yields the record bytes as stored, so any IOException comes only from the
            // caller's reads.
            return new DataInputStream(new ByteArrayInputStream(data));

        } catch (RecordStoreException e) {
            throw new LoadException(e);
        }
    }

    public final long writeBytes(long id, byte[] data, int offset, int length) {
        try {
            RuntimeUtils.yield();
            if (id != -1) {
                // An id of -1 means "new record": addRecord assigns and returns the id. Any other
                // id overwrites that record, after empty records fill the ids up to it. Copying
                // starts at offset.
                while (store.getNextRecordID() <= id) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord((int) id, data, offset, length);
            } else {
                // With id -1 the store picks the id: if getNextRecordID is 5, the new record
                // becomes 5 and 5 is returned.
                id = store.addRecord(data, offset, length);
            }
            return id;
        } catch (RecordStoreException e) {
            // Only the id reaches the LoadException; the RecordStoreException and its message are
            // not passed on.
            throw new LoadException("error saving to id [" + id + "]");
        }
    }

    public final long writeRecord(long id, ByteBuffer buffer) {
        return writeBytes(id, buffer.buffer, 0, buffer.count);
    }

    /**
     * Serializes the reader into memory and stores the bytes unchanged under id, returning the id
     * used.
     */
    public final long readInto(long id, RecordReader reader) throws IOException {
        ByteBuffer out = new ByteBuffer();
        reader.writeTo(new DataOutputStream(out));
        return writeRecord(id, out);
    }

    /**
     * The entry writes itself into a Config, which is then stored like any RecordReader.
     */
    public final long writeTo(long id, Identifier entry) throws IOException {
        Config c = new Config();
        entry.writeTo(c);
        return readInto(id, c);
    }

    public final void delete(long id) {
        try {
            // Deleted ids are not reused, so reading one later fails with LoadException.
            store.deleteRecord((int) id);
        } catch (RecordStoreException e) {
            throw new LoadException(e);
        }
    }

    /**
     * Deletes the whole store and leaves this instance closed until open is called again.
     */
    public final void compact() {
        if (store == null) return;

        String name = null;
        try {
            name = store.getName();
            store.closeRecordStore();

        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } finally {
            // Cleared even if closing failed, so the instance never points at a store being
            // deleted.
            store = null;
        }

        try {
            if (name != null) {
                // Forgetting the name in the registry makes the next claim report that the store
                // must be created.
                RecordStoreRegistry.delete(name);
                RecordStore.deleteRecordStore(name);
            }
        } catch (RecordStoreException rse) {
            throw new LoadException(rse);
        }

    }

}
