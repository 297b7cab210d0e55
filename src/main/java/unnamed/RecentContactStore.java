/*
 * Keeps three lists of records, numbered 0 to 2, in the "pim_rcnt" record store, one record per
 * list at the position of its number. Each record holds a count followed by that many entries
 * written with writeTo; list 1 reads back as MailAddress entries and lists 0 and 2 as PeerRecord
 * entries. The public methods only post or enqueue an event on "service.queue" with this object as
 * target, and handleEvent does the work. Subcode 101 loads a list into the lists cache, 50 merges
 * new entries into it and saves, 102 saves it, and 11 drops it from the cache. A list is loaded
 * only when its cache slot is null, so a dropped list is read again from the store the next time
 * it is used.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

// Loads and persists three record lists kept in the "pim_rcnt" store.
public final class RecentContactStore implements EventHandler {
    /**
     * Cache of the loaded lists, by list number. A null slot means the list has not been loaded
     * yet or was dropped by subcode 11.
     */
    private ModCountVector[] lists = new ModCountVector[3];

    /**
     * Seeds an empty store with three empty records, one per list. A store that already has
     * records is left alone, and any failure is printed and ignored.
     */
    public RecentContactStore() {
        RecordStorage store = null;
        try {
            (store = openStore()).open("pim_rcnt");
            if (store.size() == 0) {
                store.writeRecord(-1L, XmlReplyReader.createEmpty());
                store.writeRecord(-1L, XmlReplyReader.createEmpty());
                store.writeRecord(-1L, XmlReplyReader.createEmpty());
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    /**
     * Posts the list for a merge under subcode 50.
     */
    public final void queueList(ModCountVector list, int index) {
        ((EventQueue) RuntimeUtils.getAttribute("service.queue")).postWithTarget(this, 900001, 50, 0, 0, list, new Integer(index), null);
    }

    /**
     * Enqueues a load under subcode 101. The listener later receives arg0 and arg1 back as its
     * code and subcode, and the list number as its third argument.
     */
    public final void queueRefresh(EventHandler listener, int arg0, int arg1, int index) {
        ((EventQueue) RuntimeUtils.getAttribute("service.queue")).enqueueWithTarget(this, 900001, 101, arg0, arg1, listener, new Integer(index), null);
    }

    /**
     * Enqueues subcode 11, which only clears the cache slot; the stored record is kept.
     */
    public final void close(int index) {
        ((EventQueue) RuntimeUtils.getAttribute("service.queue")).enqueueWithTarget(this, 900001, 11, 0, 0, null, new Integer(index), null);
    }

    public final int handleEvent(int code, int subCode, int arg0, int arg1, Object data, Object indexArg, Object extra) {
        switch (code) {
            case 900001:
                switch (subCode) {
                    // Seeds the store in the same way as the constructor.
                    case 10: {
                        RecordStorage store = null;
                        try {
                            (store = openStore()).open("pim_rcnt");
                            if (store.size() == 0) {
                                store.writeRecord(-1L, XmlReplyReader.createEmpty());
                                store.writeRecord(-1L, XmlReplyReader.createEmpty());
                                store.writeRecord(-1L, XmlReplyReader.createEmpty());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            RuntimeUtils.closeQuietly(store);
                        }
                        break;
                    }
                    case 11: {
                        Integer j = (Integer) indexArg
                                ;
                        this.lists[j.intValue()] = null;
                        break;
                    }
                    case 50: {
                        // merges the incoming items in front of the stored ones and writes the result back
                        Vector incoming = (ModCountVector) data;
                        Integer j = (Integer) indexArg;
                        int listIndex = j.intValue();
                        ModCountVector merged = new ModCountVector();
                        for (int i = 0; i < incoming.size(); i++) {
                            Object item;
                            PeerRecord peer;
                            // PeerRecord entries with a blank host are dropped, and any entry
                            // already in merged by indexOf is skipped, so incoming entries keep
                            // their order ahead of stored ones.
                            if ((item = incoming.elementAt(i)) instanceof PeerRecord
                              && (peer = ((PeerRecord)item)).host.trim().equals("")) continue;
                            if(merged.indexOf(item) != -1) continue;
                            merged.addElement(item);
                        }
                        // Loads the stored list into the cache if needed, with no listener.
                        // Example: incoming [A, B, A] and stored [B, C] give merged [A, B, C].
                        handleEvent(900001, 101, 0, 0, null, j, null);
                        for (int i = 0; i < this.lists[listIndex].size(); i++) {
                            Object item = this.lists[listIndex].elementAt(i);
                            if (merged.indexOf(item) != -1) continue;
                            merged.addElement(item);
                        }
                        RecordStorage store = null;
                        try {
                            (store = openStore()).open("pim_rcnt");
                            ByteBuffer buffer = new ByteBuffer();
                            DataOutputStream stream = new DataOutputStream(buffer);
                            int size = merged.size();
                            stream.writeInt(size);
                            for (int i = 0; i < size; i++) {
                                RecordReader record;
                                (record = (RecordReader) merged.elementAt(i))
                                        .writeTo(stream);
                            }
                            // The record is written first and the cache replaced only afterwards,
                            // so a failed write leaves the cached list as it was.
                            store.writeRecord(listIndex, buffer);
                            this.lists[listIndex].removeAllElements();
                            this.lists[listIndex].appendVector(merged);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            RuntimeUtils.closeQuietly(store);
                        }
                        break;
                    }
                    case 101: {
                        RecordStorage store = null;
                        Integer j = (Integer) indexArg;
                        int listIndex = j.intValue();
                        try {
                            // Reads from the store only when the slot is empty; a cached list is
                            // reused as it is.
                            if (this.lists[listIndex] == null) {
                                (store = openStore()).open("pim_rcnt");
                                DataInputStream stream;
                                int readInt = (stream = store.openStream(
                                        listIndex)).readInt();
                                this.lists[listIndex] = new ModCountVector(readInt);
                                for (int i = 0; i < readInt; i++) {
                                    // List 1 holds MailAddress entries and the other lists hold
                                    // PeerRecord entries.
                                    RecordReader record = listIndex == 1? new MailAddress() : new PeerRecord();
                                    Object item= record;
                                    record.readFrom(stream);
                                    this.lists[listIndex].addElement(item);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            EventHandler listener;
                            // The listener is called from finally, so it is told even when loading
                            // failed; in that case the list it receives can be null.
                            if ((listener = (EventHandler) data) != null) {
                                listener.handleEvent(arg0, arg1, listIndex, 0, this.lists[listIndex], null, null);
                            }
                            RuntimeUtils.closeQuietly(store);
                        }
                        break;
                    }
                    case 102: {
                        RecordStorage store = null;
                        Integer j = (Integer) indexArg;
                        int listIndex = j.intValue();
                        try {
                            (store = openStore()).open("pim_rcnt");
                            ByteBuffer buffer = new ByteBuffer();
                            DataOutputStream stream = new DataOutputStream(buffer);
                            int size = this.lists[listIndex].size();
                            stream.writeInt(size);
                            for (int i = 0; i < size; i++) {
                                RecordReader record;
                                (record = (RecordReader) this.lists[listIndex]
                                        .elementAt(i)).writeTo(stream);
                            }
                            store.writeRecord(listIndex, buffer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            EventHandler listener;
                            // Called with arg0 and arg1 as code and subcode whether or not the
                            // write succeeded.
                            if ((listener = (EventHandler) data) != null) {
                                listener.handleEvent(arg0, arg1, 0, 0, null,
                                        null, null);
                            }
                            RuntimeUtils.closeQuietly(store);
                        }
                        break;
                    }
                }


        }
        return 0;
    }

    /**
     * Creates the storage object from the class named by the "recordstore.common" property. Each
     * method that opens one closes it when done.
     */
    private static RecordStorage openStore() {
        return (RecordStorage) RuntimeUtils
                .newInstanceByName(RuntimeUtils.getProperty(
                        "recordstore.common", ""));
    }

    /**
     * Opens the store and compacts it; a LoadException ends the call without reporting anything.
     */
    public final void commit() {
        RecordStorage store = openStore();
        try {
            store.open("pim_rcnt");
            store.compact();

        } catch (LoadException loadError) {
            return;
        } finally {
            if (store != null) {
                RuntimeUtils.closeQuietly(store);
            }
        }
    }
}
