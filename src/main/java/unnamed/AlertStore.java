/*
 * Keeps alert data for eight numbered summary slots in named record stores: "alert_summaries"
 * holds one record per slot, "inbox" holds the slot counters, "alert_updates" holds the serialized
 * update list, and "alert_data_<type>" stores hold each item's body. Summaries and the update list
 * are loaded lazily and cached in fields, so later calls return the same objects until clearAll
 * drops them. init must run first, because it creates the summaries array and counters that the
 * other instance methods dereference. Each method builds a fresh RecordStorage from a configured
 * class name, opens one store by name and closes it in a finally block.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AlertStore {
    /**
     * Cache indexed by summary id 0 to 7; a null entry means the slot has not been loaded since
     * init or clearAll.
     */
    private MessageStore[] summaries;
    private SlotCounters counters;
    /**
     * Null until getUpdates first loads the list; clearAll empties it but keeps the object, so a
     * later getUpdates returns that emptied list without reading the store.
     */
    private ModCountVector updates;
    /**
     * Receives the 900002 events sent by getSummary and is set on each loaded MessageStore.
     */
    private PushService host;

    /**
     * Exceptions are only printed, so init always leaves empty caches and zeroed counters even
     * when the stores could not be prepared.
     */
    public final void init(PushService host) {
        this.host = host;

        this.summaries = new MessageStore[8];
        this.counters = new SlotCounters();

        this.updates = null;

        MessageStore storeCache = new MessageStore();
        RecordStorage recordStore = openRecordStore();
        try {
            recordStore.open("alert_summaries");
            // An empty "alert_summaries" store is treated as first use. It gets eight
            // readInto(-1L, ...) calls with one blank MessageStore, one per summary slot, which
            // getSummary and saveSummary address as record id + 1. Then a counters record goes to
            // "inbox" and an empty update list to "alert_updates".
            if (recordStore.size() == 0) {
                recordStore.readInto(-1L, storeCache);
                recordStore.readInto(-1L, storeCache);
                recordStore.readInto(-1L, storeCache);
                recordStore.readInto(-1L, storeCache);
                recordStore.readInto(-1L, storeCache);
                recordStore.readInto(-1L, storeCache);
                recordStore.readInto(-1L, storeCache);
                recordStore.readInto(-1L, storeCache);

                recordStore.open("inbox");
                recordStore.writeTo(-1L, this.counters);

                recordStore.open("alert_updates");
                recordStore.writeRecord(-1L, XmlReplyReader.createEmpty());
            } else {
                // Otherwise only record 1 of "inbox" receives the fresh counters; summary records
                // are left for getSummary to read on demand.
                recordStore.open("inbox");
                recordStore.write(1L, this.counters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * Loads a summary with an id from 0 to 7 from record id + 1 on first access, and turns an
     * IOException into a LoadException. On first load, a nonzero reply from the host to event
     * 900002 code 1 sets notifyEnabled. On later calls, the same nonzero reply triggers a second
     * event with code 3 on the cached store.
     */
    public final MessageStore getSummary(int summaryId)
            throws LoadException {
        RecordStorage recordStore = null;
        try {
            if (this.summaries[summaryId] == null) {
                MessageStore loaded = new MessageStore();
                loaded.storeId = summaryId;
                loaded.pushService = this.host;
                loaded.notifyEnabled =
                        (this.host.handleEvent(900002, 1, summaryId, 0, loaded, null, null) != 0);
                recordStore = openRecordStore();
                recordStore.open("alert_summaries");
                recordStore.read(summaryId + 1, loaded);
                // Cached only after the read succeeds, so a failed read leaves the slot null and
                // the next call retries.
                this.summaries[summaryId] = loaded;
            } else {
                if (this.host.handleEvent(900002, 1, summaryId, 0, this.summaries[summaryId], null, null) != 0)
                    this.host.handleEvent(900002, 3, summaryId, 0, this.summaries[summaryId], null, null);
            }
            return this.summaries[summaryId];
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * Writes the cached summary to record storeId + 1; a slot that was never loaded is skipped
     * without opening any store.
     */
    public final void saveSummary(int storeId)
            throws LoadException {
        RecordStorage recordStore = null;
        try {
            if (this.summaries[storeId] != null) {
                recordStore = openRecordStore();
                recordStore.open("alert_summaries");
                recordStore.readInto(storeId + 1, this.summaries[storeId]);
            }
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * The key returned for the new record in "alert_data_<type>" is stored on the item and also as
     * long field 1 of the entry, which updateData later reads back as the record key.
     */
    public final void saveData(MessageItem item, MailRecord entry)
            throws LoadException {
        RecordStorage recordStore = openCompressedStore();
        try {
            recordStore.open(new StringBuffer().append("alert_data_").append(item.type).toString());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            entry.writeTo(dos);
            item.key = recordStore.readInto(-1L, entry);
            entry.setLong(1, item.key);
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * Reads the item's record and links the entry back to the item. The store name uses sortIndex
     * when it is set, because overrideType keeps the type the data was first saved under there.
     * For example, an item saved as type 2 and then overridden to 5 has sortIndex 2 and is read
     * from "alert_data_2".
     */
    public final void loadData(MessageItem item, MailRecord entry)
            throws LoadException {
        RecordStorage recordStore = openCompressedStore();
        try {
            int type = item.type;
            if (item.sortIndex != -1) {
                type = item.sortIndex;
            }
            recordStore.open(new StringBuffer().append("alert_data_").append(type).toString());
            recordStore.read(item.key, entry);

            entry.alert = item;
            entry.setLong(1, item.key);
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * Deletes the data record of every item in the vector, choosing each store by the same
     * sortIndex rule as loadData; the vector itself is left unchanged.
     */
    public final void deleteAllData(ModCountVector vector) {
        RecordStorage recordStore = openCompressedStore();
        try {
            for (int i = 0; i < vector.size(); i++) {
                MessageItem item = (MessageItem) vector.elementAt(i);
                int type = item.type;
                if (item.sortIndex != -1) {
                    type = item.sortIndex;
                }
                recordStore.open(new StringBuffer().append("alert_data_").append(type).toString());
                recordStore.delete(item.key);
            }
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    public final void deleteData(MessageItem item) {
        RecordStorage recordStore = openCompressedStore();
        try {
            int type = item.type;
            if (item.sortIndex != -1) {
                type = item.sortIndex;
            }
            recordStore.open(new StringBuffer().append("alert_data_").append(type).toString());
            recordStore.delete(item.key);
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * The summary at index must already be loaded. After its items' data records are deleted, only
     * the in-memory summary is reset; its summary record is not rewritten here.
     */
    public final void flushSummary(int index) {
        RecordStorage recordStore = openCompressedStore();
        try {
            for (int i = 0; i < this.summaries[index].items.size(); i++) {
                MessageItem delete = (MessageItem) this.summaries[index].items.elementAt(i);
                int type = delete.type;
                if (delete.sortIndex != -1) type = delete.sortIndex;
                recordStore.open(new StringBuffer().append("alert_data_").append(type).toString());
                recordStore.delete(delete.key);
            }
            this.summaries[index].reset();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * Requires entry.alert to be set, as loadData does; the record key comes from field 1, which
     * saveData and loadData fill with item.key.
     */
    public final void updateData(MailRecord entry)
            throws LoadException {
        RecordStorage recordStore = openCompressedStore();
        try {
            int type = entry.alert.type;
            long key = entry.getInt(1, 0);
            if (entry.alert.sortIndex != -1) {
                type = entry.alert.sortIndex;
            }
            recordStore.open(new StringBuffer().append("alert_data_").append(type).toString());
            recordStore.readInto(key, entry);
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * sortIndex is set only on the first override, so repeated calls keep the original type: type
     * 2 overridden to 5 and then to 7 ends with type 7 and sortIndex 2.
     */
    public static void overrideType(MessageItem item, int type) {
        if (item.sortIndex == -1) {
            item.sortIndex = item.type;
        }
        item.type = type;
    }

    /**
     * Appends slot summary1's items after those of summary2, adds its unreadCount and lastIndex
     * into summary2, then resets summary1. Both slots must be loaded, and only the cached objects
     * change.
     */
    public final void mergeSummary(int summary1, int summary2) {
        this.summaries[summary2].items.appendVector(this.summaries[summary1].items);
        this.summaries[summary2].unreadCount += this.summaries[summary1].unreadCount;
        this.summaries[summary2].lastIndex += this.summaries[summary1].lastIndex;
        this.summaries[summary1].reset();
    }

    /**
     * Record 1 of "alert_updates" holds an int count followed by that many serialized Config
     * blocks, one per AlertUpdate; a single Config is cleared and reused for each block.
     */
    public final ModCountVector getUpdates()
            throws LoadException {
        RecordStorage recordStore = null;
        try {
            if (this.updates == null) {
                recordStore = openRecordStore();
                recordStore.open("alert_updates");
                DataInputStream dis = recordStore.openStream(1L);
                int count = dis.readInt();
                ModCountVector loaded = new ModCountVector(count);
                Config config = new Config();
                for (int i = 0; i < count; i++) {
                    config.clear();
                    config.readFrom(dis);

                    AlertUpdate update = new AlertUpdate();
                    update.readFrom(config);
                    loaded.addElement(update);
                }
                // Assigned only after every element has been read, so a failure part way leaves
                // updates null and the next call reloads.
                this.updates = loaded;
            }
            return this.updates;
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * Writes the same layout that getUpdates reads, replacing record 1; nothing is written if the
     * list was never loaded.
     */
    public final void saveUpdates()
            throws LoadException {
        RecordStorage recordStore = null;
        try {
            if (this.updates != null) {
                recordStore = openRecordStore();
                recordStore.open("alert_updates");
                ByteBuffer buffer = new ByteBuffer();
                DataOutputStream dos = new DataOutputStream(buffer);
                int size = this.updates.size();
                dos.writeInt(size);
                Config config = new Config();
                for (int i = 0; i < size; i++) {
                    config.clear();
                    AlertUpdate update = (AlertUpdate) this.updates.elementAt(i);
                    update.writeTo(config);
                    config.writeTo(dos);
                }
                recordStore.writeRecord(1L, buffer);
            }
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    /**
     * getUpdates must have loaded the list first, otherwise updates is null here.
     */
    public final void clearUpdatedFlags() {
        for (int i = 0; i < this.updates.size(); i++) {
            ((AlertUpdate) this.updates.elementAt(i)).consumed = false;
        }
    }

    public final SlotCounters getCounters() {
        return this.counters;
    }

    public final void reloadInbox()
            throws LoadException {
        RecordStorage recordStore = openRecordStore();
        try {
            recordStore.open("inbox");
            recordStore.writeTo(1L, this.counters);
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    public static MessageItem createAlertData() {
        return new MessageItem();
    }

    /**
     * Creates a new instance of the class named by the "recordstore.common" property on each call;
     * openCompressedStore does the same with "recordstore.compressed", which serves the per-type
     * data stores.
     */
    private static RecordStorage openRecordStore() {
        return (RecordStorage) RuntimeUtils.newInstanceByName(RuntimeUtils.getProperty("recordstore.common", ""));
    }

    private static RecordStorage openCompressedStore() {
        return (RecordStorage) RuntimeUtils.newInstanceByName(RuntimeUtils.getProperty("recordstore.compressed", ""));
    }

    /**
     * Brings the stores back to the state init creates on first use. It zeroes the counters, drops
     * every cached summary and compacts "alert_data_0" to "alert_data_7", then compacts and
     * reseeds "alert_updates", "alert_summaries" and "inbox". Any exception is printed and skips
     * the remaining steps.
     */
    public final void clearAll() {
        try {
            RecordStorage
                    compressedStore = openCompressedStore();
            for (int i = 0; i < 8; i++) {
                this.counters.slotCounts[i] = 0;
                this.counters.slotTotals[i] = 0;
                this.summaries[i] = null;
                clearStore(compressedStore, new StringBuffer().append("alert_data_").append(i).toString());
            }

            MessageStore messageStoreCache = new MessageStore();
            RecordStorage recordStore = openRecordStore();

            // The same RecordStorage instance is reused: clearStore closes it, and it is opened
            // again for the reseed.
            clearStore(recordStore, "alert_updates");
            try {
                recordStore.open("alert_updates");
                recordStore.writeRecord(-1L, XmlReplyReader.createEmpty());
            } finally {
                RuntimeUtils.closeQuietly(recordStore);
            }

            clearStore(recordStore, "alert_summaries");
            try {
                recordStore.open("alert_summaries");
                recordStore.readInto(-1L, messageStoreCache);
                recordStore.readInto(-1L, messageStoreCache);
                recordStore.readInto(-1L, messageStoreCache);
                recordStore.readInto(-1L, messageStoreCache);
                recordStore.readInto(-1L, messageStoreCache);
                recordStore.readInto(-1L, messageStoreCache);
                recordStore.readInto(-1L, messageStoreCache);
                recordStore.readInto(-1L, messageStoreCache);
            } finally {
                RuntimeUtils.closeQuietly(recordStore);
            }

            clearStore(recordStore, "inbox");
            try {
                recordStore.open("inbox");
                recordStore.writeTo(-1L, this.counters);
            } finally {
                RuntimeUtils.closeQuietly(recordStore);
            }

            if (this.updates != null)
                this.updates.removeAllElements();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A LoadException is printed rather than thrown so the caller's sequence continues; the store
     * is closed either way.
     */
    private static void clearStore(RecordStorage recordStore, String storeName) {
        try {
            recordStore.open(storeName);
            recordStore.compact();
        } catch (LoadException e) {
            e.printStackTrace();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }
}
