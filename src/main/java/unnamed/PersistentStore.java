/*
 * Keeps a named cache in two record stores: name + "_list" holds the serialized CacheIndex and
 * name + "_bin", from the compressed store, holds the data records. The data methods do not open
 * storage themselves. They post type 90005 events to the shared "service.queue" EventQueue with
 * this object as target, and handleEvent does the storage work. getData loads the index on first
 * use and counts an open; release counts a close, and when the count reaches zero the in-memory
 * index is dropped. Every put, remove and modify ends by rewriting the whole index through commit.
 */
package unnamed;

/**
 * Кэш в постоянных хранилищах
 */
public final class PersistentStore implements EventHandler {
    private CacheIndex data;
    /**
     * Balance of getData calls minus release calls. Only the 9900102 case changes it, and reaching
     * zero clears data.
     */
    private int openCount;
    private String name;
    
    public PersistentStore(String cacheName) {
        this.name = cacheName;
    
        // получить дескриптор хранилища записей
        RecordStorage storage = RuntimeUtils.getCommonStore();
        try {
            // проверить наличие записи индекса
            String storeName = this.name;
            storage.open(storeName + "_list");
            // An empty "_list" store gets a fresh, empty CacheIndex written into it, so the store
            // holds an index record before the first LOAD reads one.
            if (storage.size() == 0) {
                // создать индекс
                CacheIndex strategy = new CacheIndex();
                storage.readInto(-1L, strategy);
            }

        } catch(Exception ire) {
            ire.printStackTrace();
        } finally {
            // Closed in finally so the store is released even when open or the write throws.
            storage.close();
        }
    }

    public final CacheIndex getData() {
        EventQueue queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");

        // getData returns this.data right after posting, so callers see a non-null index only once
        // the queue has handled LOAD.
        if (this.data == null) {
            Log.logInfo("session", "f.send load", null);
            queue.postWithTarget(this, 90005, 9100101 /* LOAD */, 0, 0, null, null, null);
            Log.logInfo("session", "f.load finished", null);
        }
        Log.logInfo("session", "f.modify count", null);
        // Every call counts +1 through x, even when the index was already loaded, so each getData
        // must be matched by one release.
        queue.postWithTarget(this, 90005, 9900102 /* modify count */, 1, 0, null, null, null);
        return this.data;
    }

    public final void release() {
        // отправить на закрытие кэша
        EventQueue queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
        // Sends x = -1 to the same counter that getData raises.
        queue.postWithTarget(this, 90005, 9900102 /* modify count */, -1, 0, null, null, null);
    }

    /**
     * Загрузить данные в кэш
     * @param aKey ключ
     * @param aData данные
     */
    public final void save(RecordEntry aKey, ByteBuffer aData) {
        EventQueue queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
        // The key and buffer travel as t1 and t2. The write itself happens when the queue delivers
        // 9200100 to handleEvent.
        queue.postWithTarget(this, 90005, 9200100 /* put data */, 0, 0, aKey, aData, null);
    }

    /**
     * Загрузить данные из кэш
     * @param aKey ключ
     * @return данные
     */
    public final ByteBuffer loadValue(RecordEntry aKey) {
        // проверить наличие записи
        jz event = new jz(this, 90005, 9200103 /* load */, 0, 0, aKey, null, null);
        ((EventQueue)RuntimeUtils.getAttribute("service.queue")).send(event, 0);

        // вернуть загруженные данные
        return (ByteBuffer)event.data;
    }

    /**
     * Handles only type 90005 and returns 0 on every path. The data cases read this.data without a
     * null check, so LOAD must have run first, which getData arranges.
     */
    public final int handleEvent(int type, int param, int x, int y, Object t1, Object t2, Object t3) {
        switch (type) {
        case 90005:
            switch (param) {
            case 9100101 /* LOAD */:
                // создать экземпляр кэша, прочитать из хранилища
                this.data = new CacheIndex();
                // owner is set before reading so that put and get on the new index reach this
                // store.
                this.data.owner = this;

                RecordStorage storage2 = RuntimeUtils.getCommonStore();
                try {
                    Log.logInfo("session", "f.load db", null);
                    storage2.open(this.name + "_list");
                    storage2.read(1L, this.data);
                    Log.logInfo("session", "f.load db finished", null);
                } catch(Exception ire) {
                    Log.logInfo("session", "f.exception " + ire.getClass() + " " + ire.getMessage(), null);
                    ire.printStackTrace();
                } finally {
                    storage2.close();
                }
                break;
            case 9100103 /* save */:
                // Only rewrites the index record; no data record is touched.
                this.commit();
                break;
            case 9200100 /* put data */:
                RecordEntry key = (RecordEntry)t1;

                // задать идентификатор записи
                RecordEntry findKey = (RecordEntry)this.data.index.get(key.name.hashCode());
                if (findKey != null) {
                    // Reusing the indexed recordId for the same name makes writeRecord target the
                    // existing record instead of a new one. For example, if "a" is indexed with
                    // recordId 3, a new key named "a" is written with id 3.
                    key.recordId = findKey.recordId;
                }

                // записать буфер в базу
                ByteBuffer bytes = (ByteBuffer)t2;
                RecordStorage storage = RuntimeUtils.getCompressedStore();
                try {
                    String storeName = this.name;
                    storage.open(storeName + "_bin");
                    key.recordId = storage.writeRecord(key.recordId, bytes);
                    // The returned id is stored in the key before the key replaces the index
                    // entry. If writeRecord throws, the index is left as it was.
                    this.data.index.put(key.name.hashCode(), key);
                } catch(Exception ire) {
                    ire.printStackTrace();
                } finally {
                    storage.close();
                }

                // сохранить индекс
                this.commit();
                break;
            case 9200101 /* remove data */:
                key = (RecordEntry)t1;

                // задать идентификатор записи
                int nameHashCode = key.name.hashCode();
                findKey = (RecordEntry)this.data.index.get(nameHashCode);
                if (findKey != null) {
                    // When no entry matches the name, delete receives the key's own recordId
                    // unchanged.
                    key.recordId = findKey.recordId;
                }
                storage = RuntimeUtils.getCompressedStore();
                try {
                    String storeName2 = this.name;
                    storage.open(storeName2 + "_bin");
                    storage.delete(key.recordId);
                    // The index entry is removed only after delete returns without throwing.
                    this.data.index.remove(nameHashCode);
                } catch(Exception ire) {
                    ire.printStackTrace();
                } finally {
                    storage.close();
                }

                // сохранить индекс
                this.commit();
                break;
            case 9200102 /* modify data */:
                key = (RecordEntry)t1;
                bytes = (ByteBuffer)t2;

                // задать идентификатор записи
                nameHashCode = key.name.hashCode();
                findKey = (RecordEntry)this.data.index.get(nameHashCode);
                if (findKey != null) {
                    key.recordId = findKey.recordId;
                }
                storage = RuntimeUtils.getCompressedStore();
                try {
                    String storeName3 = this.name;
                    storage.open(storeName3 + "_bin");
                    // Unlike put, the id returned by writeRecord is discarded and the index entry
                    // is not replaced. Only the stored bytes change.
                    storage.writeRecord(key.recordId, bytes);
                } catch(Exception ire) {
                    ire.printStackTrace();
                } finally {
                    storage.close();
                }

                // сохранить индекс
                this.commit();
                break;

            case 9200103 /* load */:
                // найти данные записи
                key = (RecordEntry)t1;

                EventQueue queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
                // loadValue delivers this event through send and then reads event.data. The result
                // is therefore placed on the event currently being handled, fetched here with
                // getCurrent.
                jz event = queue.getCurrent();
                // Cleared first so that an unknown name or a failed read both leave loadValue
                // returning null.
                event.data = null;

                // найти идентификатор записи
                findKey = (RecordEntry)this.data.index.get(key.name.hashCode());
                if (findKey == null) {
                    // An unknown name returns before any store is opened.
                    return 0;
                }

                // получить запись данных
                storage = RuntimeUtils.getCompressedStore();
                try {
                    String storeName4 = this.name;
                    storage.open(storeName4 + "_bin");
                    event.data = storage.readRecord(findKey.recordId);
                } catch(Exception ire) {
                    ire.printStackTrace();
                } finally {
                    storage.close();
                }
                break;

            case 9900102 /* open count */:
                // модифицировать счетчик вызовов
                this.openCount += x;
                if (this.openCount == 0) {
                    this.data = null;
                }
            }
        }
        return 0;
    }
    
    /**
     * Writes this.data into record 1 of the "_list" store, the same record LOAD reads back.
     */
    private void commit() {
        RecordStorage storage = RuntimeUtils.getCommonStore();
        try {
            String name2 = this.name;
            storage.open(name2 + "_list");
            storage.readInto(1L, this.data);
        } catch(Exception ire) {
            ire.printStackTrace();
        } finally {
            storage.close();
        }
    }
}
