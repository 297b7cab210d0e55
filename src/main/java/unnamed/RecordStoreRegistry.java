/*
 * Tracks, by the hash of each store name, whether a record store exists ("1") or is claimed ("2"),
 * seeded at class load with every store the device lists. claim tells open whether to create the
 * store, release returns a name to the existing state, delete forgets it, and register caches the
 * open RecordStore under the same key. Names with equal hashCode share one entry.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreRegistry {

    // name hash -> "1" (store exists) or "2" (store claimed)
    private static IntHashMap openFlags = new IntHashMap();
    /**
     * Open RecordStore objects keyed by name hash, filled by register and cleared name by name in
     * release.
     */
    private static IntHashMap storeCache = new IntHashMap();

    static {

        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                openFlags.put(stores[i].hashCode(), "1");
            }
        }

    }

    /** Claims the name; returns true if the store does not exist yet and must be created. */
    public static boolean claim(String name) {
        // A known name means the store already exists, so it is opened without creating it.
        if (openFlags.containsKey(name.hashCode())) {
            openFlags.put(name.hashCode(), "2");
            return false;
        } else {
            openFlags.put(name.hashCode(), "2");
        }
        return true;
    }

    public static void delete(String name) {
        openFlags.remove(name.hashCode());
    }

    public static void release(String name) {
        if (openFlags.containsKey(name.hashCode())) {
            openFlags.put(name.hashCode(), "1");
        } else {
            openFlags.put(name.hashCode(), "1");
        }

        storeCache.remove(name.hashCode());
    }

    public static void register(RecordStore store) {
        try {
            String name = store.getName();
            storeCache.put(name.hashCode(), store);
        } catch (RecordStoreNotOpenException e) {
            // getName fails on a closed store, and such a store is then left out of the cache.
            e.printStackTrace();
        }
    }
}
