/*
 * Caches recipient lists and blocks loaded from named record stores, with per-index use counts
 * that evict a cached entry once its count drops to zero. A "datamap" store keeps two index
 * records that map each list or block index to its position in "data_list". getList and getBlock
 * load lazily; for a new index they write a fresh record and persist the updated index at once.
 * Per-entry content lives in stores named "data_content_" plus a bucket number, and each record
 * position is kept in the item's timestamp and under key 65534 of the state. open must run before
 * any other instance method, because it creates the caches and indexes; clear compacts the stores
 * and rebuilds the indexes empty.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordCache {

    /**
     * Through its outbox, owner supplies the EntrySource for each list or block index.
     */
    private DataService owner;
    private IntHashMap blockCache;
    private IntHashMap listCache;

    /**
     * Maps a list index to its record position in "data_list". A missing key reads as -1, which
     * means no record exists yet. The map is persisted as record 1 of "datamap".
     */
    private Config listIndex;
    /**
     * Maps a block index to its record position in the same way, and is persisted as record 2 of
     * "datamap".
     */
    private Config blockIndex;

    /**
     * Use counts per index, sized 20 like the sync records seeded in initialize. An index outside
     * 0..19 throws ArrayIndexOutOfBoundsException in retain and release.
     */
    private int[] listUseCounts = new int[20];
    private int[] blockUseCounts = new int[20];

    static {
        // Runs once when the class loads, so the sync store is seeded before any instance exists.
        initialize();
    }

    public final void open(DataService svc) {
        RecordCache self = this;
        self.owner = svc;
        this.listCache = new IntHashMap();
        this.blockCache = new IntHashMap();
        this.listIndex = new Config();
        this.blockIndex = new Config();

        RecordStorage store = RecordCache.openCommonStore();
        try {
            store.open("datamap");
            if (store.size() == 0) {
                // Empty store: create the index records
                store.readInto(-1, this.listIndex);
                // The list index is written before the block index, the same order in which the
                // else branch reads them as records 1 and 2.
                store.readInto(-1, this.blockIndex);
            } else {
                // Load from existing records
                store.read(1, this.listIndex);
                store.read(2, this.blockIndex);
            }
        } catch (Exception e) {
            // A failure is printed and swallowed, which leaves the new empty indexes in memory;
            // the store is still closed.
            e.printStackTrace();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    private static void initialize() {
        RecordStorage store = RuntimeUtils.getCommonStore();
        try {
            store.open("datasync");
            // Seeds 20 empty records only when the store is empty, so calling this again from
            // clear keeps any records that survived.
            if (store.size() == 0) {
                Config sync = new Config();
                for (int i = 0; i < 20; ++i) {
                    store.readInto(-1, sync);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            store.close();
        }
    }

    public final void retainList(int index) {
        int[] arr = this.listUseCounts;
        ++arr[index];
    }

    /**
     * Evicts the cached list only when its count reaches exactly zero. A release with no matching
     * retain drives the count negative and leaves the cache as it is.
     */
    public final void releaseList(int index) {
        int[] arr = this.listUseCounts;
        --arr[index];
        if (this.listUseCounts[index] == 0 && this.listCache.containsKey(index)) {
            this.listCache.remove(index);
        }
    }

    public final void retainBlock(int index) {
        int[] arr = this.blockUseCounts;
        ++arr[index];
    }

    /**
     * Works like releaseList, using the block counts and the block cache.
     */
    public final void releaseBlock(int index) {
        int[] arr = this.blockUseCounts;
        --arr[index];
        if (this.blockUseCounts[index] == 0 && this.blockCache.containsKey(index)) {
            this.blockCache.remove(index);
        }
    }

    /**
     * Fills config from record 1 of "datasync", creating a Config first when config is null. On
     * failure the trace is printed and config is returned as far as it was filled.
     */
    public static Config readSyncState(int index, Config config) {
        RecordStorage store = RuntimeUtils.getCommonStore();
        try {
            if (config == null) config = new Config();
            store.open("datasync");
            store.read(1, config);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        } finally {
            store.close();
        }
        return config;
    }

    /**
     * Stores config into record 1 of "datasync"; errors are printed rather than thrown.
     */
    public static void writeSyncState(int index, Config config) {
        RecordStorage store = RuntimeUtils.getCommonStore();
        try {
            store.open("datasync");
            store.readInto(1, config);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        } finally {
            store.close();
        }
    }

    /**
     * Returns the cached block, creating and caching an empty one on first use. It loads the block
     * from "data_list" only while the block's open flag is false.
     */
    public final RecipientStore getBlock(int index) throws LoadException {
        RecordStorage store = null;
        try {
            RecipientStore block = (RecipientStore) this.blockCache.get(index);
            if (block == null) {
                block = new RecipientStore();
                this.blockCache.put(index, block);
            }

            RecipientStore block2 = block;
            if (!block2.open) {
                long pos = this.blockIndex.getLong(index, -1);
                block2.factory = (EntrySource) this.owner.outbox.get(index);
                store = RecordCache.openCommonStore();
                store.open("data_list");
                if (pos != -1) {
                    store.read(pos, block2);
                } else {
                    // The empty block is written as a new record, and the returned position is
                    // saved in blockIndex. blockIndex is then persisted at once as record 2 of
                    // "datamap", so a later open finds the position.
                    pos = store.readInto(pos, block2);
                    this.blockIndex.setLong(index, pos);

                    RecordStorage mapStore = RecordCache.openCommonStore();
                    try {
                        mapStore.open("datamap");
                        mapStore.readInto(2, this.blockIndex);
                    } finally {
                        RuntimeUtils.closeQuietly(mapStore);
                    }
                }
                // Set only after loading succeeds, so a failed read leaves the block cached but
                // closed, and the next call retries the load.
                block2.open = true;
            }
            return block2;
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    /**
     * Writes the cached block back at its position in blockIndex; an index with nothing cached
     * does nothing. If the index has no stored position, 0 is passed.
     */
    public final void saveBlock(int index) throws LoadException {
        RecordStorage store = null;
        try {
            RecipientStore block = (RecipientStore) this.blockCache.get(index);
            store = RecordCache.openCommonStore();
            if (block != null) {
                store.open("data_list");
                store.readInto(this.blockIndex.getLong(index, 0), block);
            }
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    /**
     * Loads a list the way getBlock loads a block, but reads a count and then each entry from a
     * stream, building both the items vector and a hash index keyed by the hash code of each
     * item's key. When a callback is given, it gets event 101 before the entries are read, at most
     * one 102 with a partial view, and 103 after the final sort.
     */
    public final RecipientList getList(int index, EventHandler callback) throws LoadException {
        RecordStorage store = null;
        try {
            RecipientList list = (RecipientList) this.listCache.get(index);
            if (list == null) {
                list = new RecipientList();
                list.sourceId = index;
                this.listCache.put(index, list);
            }

            RecipientList list2 = list;
            if (!list2.open) {
                long offset = this.listIndex.getLong(index, -1L);
                list2.factory = (EntrySource) this.owner.outbox.get(index);
                store = RecordCache.openCommonStore();
                store.open("data_list");
                if (offset != -1) {
                    // Record layout: an int count, followed by that many serialized Config
                    // entries.
                    DataInputStream dis = store.openStream(offset);
                    list2.count = dis.readInt();
                    long lastUpdate = System.currentTimeMillis();

                    ModCountVector vec = new ModCountVector();
                    // Pre-sized to the stored count so that adding entries doesn't regrow the
                    // vector.
                    vec.ensureCapacity(list2.count);

                    boolean callback2 = callback != null;
                    boolean sort = false;
                    if (callback2) {
                        // A nonzero reply enables at most one partial view during this load.
                        sort = callback.handleEvent(5000132, 101, 0, 0, null, null, null) != 0;
                    }

                    Config config = new Config();
                    for (int i = 0; i < list2.count; ++i) {
                        // An IOException on one entry skips that entry and moves on to the next,
                        // so items can end up holding fewer than count entries. The Config is
                        // cleared first so that no fields carry over from the previous entry.
                        try {
                            config.clear();
                            config.readFrom(dis);

                            ListItem item = list2.factory.getEntry(index);
                            item.readFrom(config);

                            vec.addElement(item);
                            list2.index.put(item.key.hashCode(), item);

                            // Publish a partial, sorted view once if loading takes a second or more
                            if (callback2 && sort && System.currentTimeMillis() - lastUpdate >= 1000L) {
                                // Cleared before publishing, so only one partial view is sent per
                                // load.
                                sort = false;
                                try {
                                    // The view is a copy of the entries read so far, so sorting it
                                    // doesn't reorder vec while the loop keeps appending. For
                                    // example, after 300 of 1000 entries the callback sees 300
                                    // sorted items, and the remaining 700 go only into vec.
                                    ModCountVector view = new ModCountVector();
                                    view.appendRange(vec.getElementData(), 0, vec.size());
                                    list2.items = view;
                                    list2.items.sortSimple();
                                    if (callback != null) callback.handleEvent(5000132, 102, list2.sourceId, 0, list2, null, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException ioe) {
                        }
                    }
                    // Replaces any partial view with the full vector, which is sorted below.
                    list2.items = vec;
                } else {
                    // A new list is written as a new record, as in getBlock, and listIndex is
                    // persisted as record 1 of "datamap".
                    offset = store.readInto(offset, list2);
                    this.listIndex.setLong(index, offset);

                    RecordStorage mapStore = RecordCache.openCommonStore();
                    try {
                        mapStore.open("datamap");
                        mapStore.readInto(1, this.listIndex);
                    } finally {
                        RuntimeUtils.closeQuietly(mapStore);
                    }
                }
                list2.open = true;
            }

            // Sorted on every call, including cache hits, before the 103 event fires.
            list2.items.sortSimple();
            if (callback != null) callback.handleEvent(5000132, 103, index, 0, list2, null, null);
            return list2;
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    public final void saveList(int index) throws LoadException {
        RecordStorage store = null;
        try {
            RecipientList list = (RecipientList) this.listCache.get(index);
            if (list != null) {
                RecipientList ref = list;
                // Sorted before writing, so the stored entries are in order.
                list.items.sortSimple();
                store = RecordCache.openCommonStore();
                store.open("data_list");
                store.readInto(this.listIndex.getLong(index, 0), list);
            }
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    /**
     * Writes state as a new record in the content store for bucket index. The returned position
     * becomes the item's timestamp and is also stored under key 65534, where appendRecord later
     * looks for it.
     */
    public final void appendEntry(int index, ListItem item, RecipientRecord state) throws LoadException {
        RecordStorage store = RecordCache.openContentStore();
        try {
            store.open("data_content_" + index);
            item.timestamp = store.readInto(-1, state);
            state.setLong(65534, item.timestamp);
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    public final void readEntry(int index, ListItem item, RecipientRecord state) throws LoadException {
        RecordStorage store = RecordCache.openContentStore();
        try {
            // An item.index other than -1 takes precedence over the bucket argument.
            if (item.index != -1) index = item.index;
            store.open("data_content_" + index);
            // The timestamp holds the record position that appendEntry assigned.
            store.read(item.timestamp, state);
            state.recipient = item;
            state.setLong(65534, item.timestamp);
        } catch (IOException e) {
            throw new LoadException(e);
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    /**
     * Reads record number record of bucket index into state and stores that number under key 65534
     * with set, where appendRecord reads it back with getInt.
     */
    public final void writeSlot(int index, int record, RecipientRecord state) throws LoadException {
        RecordStorage store = RecordCache.openContentStore();
        try {
            store.open("data_content_" + index);
            store.read(record, state);
            state.set(65534, record);
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    public final void appendRecord(int index, RecipientRecord state) throws LoadException {
        RecordStorage store = RecordCache.openContentStore();
        try {
            // The record to write comes from key 65534 and defaults to 0 when unset.
            // state.recipient must be non-null, because its index is checked next.
            int record = state.getInt(65534, 0);
            if (state.recipient.index != -1) index = state.recipient.index;
            store.open("data_content_" + index);
            store.readInto(record, state);
        } catch (IOException e) {
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    /**
     * Deletes the record at the item's timestamp, using item.index instead of the bucket when
     * item.index is not -1.
     */
    public final void deleteEntry(int index, ListItem item) {
        RecordStorage store = RecordCache.openContentStore();
        try {
            if (item.index != -1) index = item.index;
            store.open("data_content_" + index);
            store.delete(item.timestamp);
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    /**
     * Chooses, for each item, between the item's own index and the bucket, so one call can touch
     * several content stores.
     */
    public final void deleteEntries(int bucket, ModCountVector vector) {
        RecordStorage store = RecordCache.openContentStore();
        try {
            for (int index = 0; index < vector.size(); ++index) {
                ListItem item = (ListItem) vector.elementAt(index);
                int idx = bucket;
                if (item.index != -1) idx = item.index;
                store.open("data_content_" + idx);
                store.delete(item.timestamp);
            }
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    /**
     * Instantiates the store class named by property "recordstore.common". Callers close each
     * instance they obtain.
     */
    private static RecordStorage openCommonStore() {
        return (RecordStorage) RuntimeUtils.newInstanceByName(
                RuntimeUtils.getProperty("recordstore.common", ""));
    }

    /**
     * Instantiates the store class named by property "recordstore.compressed" for the per-bucket
     * content stores.
     */
    private static RecordStorage openContentStore() {
        return (RecordStorage) RuntimeUtils.newInstanceByName(
                RuntimeUtils.getProperty("recordstore.compressed", ""));
    }

    public final void clear() {
        RecordStorage store = null;
        try {
            store = RuntimeUtils.getCommonStore();
            store.open("datasync");
            store.compact();
        } catch (LoadException e) {
            e.printStackTrace();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }

        // Re-seeds the 20 sync records after the compaction above.
        RecordCache.initialize();

        try {
            store = RecordCache.openCommonStore();
            store.open("data_list");
            store.compact();
        } catch (LoadException e) {
            e.printStackTrace();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }

        // The content stores are found through the listIndex keys, so this loop must run before
        // listIndex is replaced below.
        HashEntryIterator iterator = this.listIndex.entryIterator();
        while (iterator.hasNext()) {
            IntHashEntry entry = iterator.next();
            try {
                store = RecordCache.openContentStore();
                store.open("data_content_" + entry.key);
                store.compact();
            } catch (LoadException e2) {
                e2.printStackTrace();
            } finally {
                RuntimeUtils.closeQuietly(store);
            }
        }

        store = RecordCache.openCommonStore();
        try {
            // Fresh caches drop every loaded list and block, but the use-count arrays keep their
            // values.
            this.listIndex = new Config();
            this.blockIndex = new Config();
            this.listCache = new IntHashMap();
            this.blockCache = new IntHashMap();

            store.open("datamap");
            store.compact();
            store.close();
            store.open("datamap");

            // Recreate the empty index records
            store.readInto(-1, this.listIndex);
            store.readInto(-1, this.blockIndex);

            store.close();
            // Already closed; nothing left for the finally block
            store = null;
        } catch (Exception e3) {
            e3.printStackTrace();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }
}
