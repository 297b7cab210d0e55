/*
 * Keeps one MIDP record store open and stores every record deflate-compressed, inflating it again
 * on each read. open asks RecordStoreRegistry whether the name is new, opens the store with that
 * create flag and registers it, while close hands the name back and compact drops the whole store.
 * Every read fetches the raw record and wraps it in an InflateInputStream, and every write goes
 * through writeBytes, which deflates into a ByteBuffer before adding or setting the record. Every
 * method except open, close and compact uses the store field without a null check, so open must be
 * called first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CompressedRmsStore implements RecordStorage {

    /**
     * Null until open succeeds and again after close or compact; it is the one store that all
     * record calls use.
     */
    private RecordStore store;

    public CompressedRmsStore() {
    }

    public final void open(String name) {
        try {
            // Closing a store left open by an earlier call lets open run again on the same
            // instance; a failed close is ignored so the new open still goes ahead.
            try {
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
            // Record store failures leave as the unchecked LoadException, so callers need no
            // throws clause.
            throw new LoadException(e);
        }
    }

    public final void close() {
        try {
            if (store != null) {
                // the name can no longer be read once the store is closed
                String name = store.getName();
                store.closeRecordStore();
                RecordStoreRegistry.release(name);
                store = null;
            }
        } catch (RecordStoreException e) {
        }
    }

    public final int size() {
        try {
            // The count includes the empty placeholder records that writeBytes adds to reach a
            // requested id.
            return store.getNumRecords();
        } catch (RecordStoreException e) {
            throw new LoadException(e);
        }
    }

    public final byte[] readBytes(long id) {
        try {
            // RMS record ids are ints, so the long id is narrowed; a missing or deleted id makes
            // getRecord throw, which is reported as LoadException.
            byte[] data = store.getRecord((int) id);
            InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(data));
            ByteBuffer out = new ByteBuffer();
            // The whole record is inflated into out here, so a corrupt compressed record fails now
            // as an IOException wrapped in LoadException.
            out.fill(in);
            data = out.toByteArray();

            return data;

        } catch (RecordStoreException e) {
            throw new LoadException(e);
        } catch (IOException e) {
            throw new LoadException(e);
        }
    }

    public final ByteBuffer readRecord(long id) {
        try {
            byte[] data = store.getRecord((int) id);
            InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(data));
            ByteBuffer out = new ByteBuffer();
            // Unlike readBytes, the ByteBuffer itself is returned rather than the array from
            // toByteArray.
            out.fill(in);

            return out;

        } catch (RecordStoreException e) {
            throw new LoadException(e);
        } catch (IOException e) {
            throw new LoadException(e);
        }
    }

    public final void read(long id, RecordReader reader) throws IOException {
        // The reader pulls bytes through the inflating stream, and the stream is not closed here.
        reader.readFrom(openStream(id));
    }

    /**
     * Reads the record with the given id into a Config and loads the entry from it.
     */
    public final void write(long id, Identifier entry) throws IOException {
        // Config acts as the RecordReader that receives the record, and the entry then takes its
        // fields from it.
        Config c = new Config();
        read(id, c);
        entry.readFrom(c);
    }

    public final DataInputStream openStream(long id) {
        try {
            byte[] data = store.getRecord((int) id);

            // Only fetching the record can fail here; decompression errors show up as IOException
            // from the caller's later reads.
            DataInputStream in = new DataInputStream(new InflateInputStream(new ByteArrayInputStream(data)));

            return in;

        } catch (RecordStoreException e) {
            throw new LoadException(e);
        }
    }

    public final long writeBytes(long id, byte[] data, int offset, int length) {
        try {
            ByteBuffer out = new ByteBuffer();
            // Uses deflate level 9 for the smallest records, trading write speed for space. Input
            // is read starting at offset.
            DeflateOutputStream dout = new DeflateOutputStream(out, 9);
            dout.setStrategy(3);
            dout.write(data, offset, length);
            // finish completes the compressed stream so that out holds all of it before out.buffer
            // and out.count are used below.
            dout.finish();
            dout.flush();
            // An id of -1 adds a new record and returns its assigned id; any other id overwrites
            // that record, after empty records fill the ids up to it.
            if (id != -1) {
                // For example, if the next free id is 3 and id is 5, the loop adds empty records
                // 3, 4 and 5, and setRecord then replaces record 5.
                while (store.getNextRecordID() <= id) {
                    store.addRecord(null, 0, 0);
                }
                // Only the first out.count bytes of the backing array are stored.
                store.setRecord((int) id, out.buffer, 0, out.count);
            } else {
                id = store.addRecord(out.buffer, 0, out.count);
            }
            return id;
        } catch (RecordStoreException e) {
            throw new LoadException(e);
        }
    }

    public final long writeRecord(long id, ByteBuffer buffer) {
        return writeBytes(id, buffer.buffer, 0, buffer.count);
    }

    /**
     * Serializes the reader into memory through its writeTo, then stores the bytes compressed
     * under id and returns the id used, which is a new one when id is -1.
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
            // RMS does not reuse a deleted id, so later reads of it fail with LoadException.
            store.deleteRecord((int) id);
        } catch (RecordStoreException e) {
            throw new LoadException(e);
        }
    }

    /**
     * Deletes the entire store rather than a single record and leaves this instance closed until
     * open is called again.
     */
    public final void compact() {
        if (store == null) return;
        String name = null;
        try {
            // The name is read first because it cannot be read once the store is closed.
            name = store.getName();
            store.closeRecordStore();
        } catch (RecordStoreException rse) {
        } finally {
            // Cleared even when closing failed, so this instance never holds a store that is about
            // to be deleted.
            store = null;
        }
        try {
            if (name != null) {
                // Dropping the registry entry makes the next claim of this name report that the
                // store must be created.
                RecordStoreRegistry.delete(name);
                RecordStore.deleteRecordStore(name);
            }
        } catch (RecordStoreException rse) {
            throw new LoadException(rse);
        }

    }

}
