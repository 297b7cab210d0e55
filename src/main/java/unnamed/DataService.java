/*
 * Serves a record cache, held in table, through an event queue: each public request method posts
 * an event addressed to this object with target kind 900001, a command code, an id, a mode and up
 * to three data objects, and handleEvent later receives those same values and runs the matching
 * table or list operation. The constructor needs the runtime attributes "service.queue" and
 * "app.serv" set; it publishes itself under "service.data" and registers as a plugin.
 * List-changing commands bracket their work with retainList, then saveList and releaseList, and
 * most end by notifying the list with a code. Any exception during handling is logged and rethrown
 * as GameException.
 */
package unnamed;

public final class DataService implements Plugin, EventHandler {

    /**
     * Created at field initialisation, so it already exists when the constructor calls open on it.
     */
    public RecordCache table = new RecordCache();

    /**
     * Read once in the constructor from the "service.queue" attribute; every request method goes
     * through it, so if that attribute is unset it stays null and the first request throws
     * NullPointerException.
     */
    private EventQueue queue;


    public DataService() {
        // open runs before outbox is assigned and before this service is published under
        // "service.data".
        table.open(this);

        outbox = new IntHashMap();
        queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
        RuntimeUtils.setAttribute("service.data",this);
        
        // If "app.serv" is unset the cast yields null and registerPlugin throws, so construction
        // fails after "service.data" has already been set to this object.
        AppService service = (AppService)RuntimeUtils.getAttribute("app.serv");
        service.registerPlugin(this);
    }


    public final void applyConfig(Config config) {
    }

    public final long getIntervalMillis() {
        return Long.MAX_VALUE;
    }

    public final void attach(AppService service) {
    }

    /**
     * The arguments after this line up with handleEvent's parameters: 900001 becomes targetKind,
     * 50002 the command, requestId the itemId, 0 the mode and handler data1, which case 50002
     * passes on to table.getList.
     */
    public final void requestItems(int requestId, EventHandler handler) {
        queue.enqueueWithTarget(this,900001,50002,requestId,0,handler,null,null);
    }

    public final void unlockItems(int requestId) {
        queue.enqueueWithTarget(this,900001,70003,requestId,0,null,null,null);
    }

    public final void lockItems(int requestId) {
        queue.enqueueWithTarget(this,900001,70002,requestId,0,null,null,null);
    }

    public final void unlockItemsSoft(int requestId) {
        queue.enqueueWithTarget(this,900001,70003,requestId,1,null,null,null);
    }

    public final void lockItemsSoft(int requestId) {
        queue.enqueueWithTarget(this,900001,70002,requestId,1,null,null,null);
    }

    /**
     * Unlike the other requests this returns a value, so the event is built here and its data
     * field read after queue.send; case 40001 fills that field through queue.getCurrent(). The
     * cast holds the block only if send has dispatched this event to handleEvent, as the current
     * event, before returning.
     */
    public final RecipientStore getBucket(int requestId) {
        jz ev = new jz(this,900001,40001,requestId,0,null,null,null);
        queue.send(ev,0);
        return (RecipientStore)ev.data;
    }

    /**
     * Each element must be an Identifier; case 40003 removes the block entry keyed by its hashCode
     * and saves the block once after the loop.
     */
    public final void removeItems(int requestId, ModCountVector items) {
        queue.enqueueWithTarget(this,900001,40003,requestId,0,items,null,null);
    }

    /**
     * The record carries its action under 990099001 and, for actions 2 and 3, its key under
     * 990099002; see case 51001 for how each action is applied.
     */
    public final void addItem(int listId, RecipientRecord item) {
        queue.enqueueWithTarget(this,900001,51001,listId,0,item,null,null);
    }

    /**
     * Batch form of addItem: case 52001 applies every record and notifies the list once, with
     * 10201, after the loop.
     */
    public final void addItems(int listId, ModCountVector items) {
        queue.enqueueWithTarget(this,900001,52001,listId,0,items,null,null);
    }

    /**
     * flags is delivered as handleEvent's itemId, which case 51002 passes to table.readEntry
     * together with item and config.
     */
    public final void updateItem(int flags, ListItem item, RecipientRecord config) {
        queue.postWithTarget(this,900001,51002,flags,0,item,config,null);
    }

    /**
     * listId and flags arrive as itemId and mode, and config as data2, for table.writeSlot in case
     * 40002.
     */
    public final void putItem(int listId, int flags, RecipientRecord config) {
        queue.postWithTarget(this,900001,40002,listId,flags,null,config,null);
    }

    /**
     * oldItem supplies the key that locates the entry to overwrite and newItem the new values; see
     * case 51009.
     */
    public final void replaceItem(int listId, ListItem oldItem, RecipientRecord newItem) {
        queue.postWithTarget(this,900001,51009,listId,0,oldItem,newItem,null);
    }

    public final void removeItem(int listId, ListItem item) {
        queue.postWithTarget(this,900001,51003,listId,0,item,null,null);
    }

    /**
     * Carries no id or data; case 71008 clears the whole table.
     */
    public final void clearAll() {
        queue.postWithTarget(this,900001,71008,0,0,null,null,null);
    }

    /**
     * Dispatches on targetKind, then on command; only 900001 is handled, and any other kind or
     * command does nothing and returns 0. Every exception, including a ClassCastException when a
     * data slot holds the wrong type, is logged at info level when enabled and replaced by
     * GameException with code 0, so callers never receive the original exception.
     */
    public final int handleEvent(int targetKind, int command, int itemId, int mode, Object data1, Object data2, Object data3) {
        try {
            switch (targetKind) {
                case 900001: {
                    // entry and i are shared across cases; in case 51008 entry ends as the last
                    // element of the vector, or null when it is empty, and is what the list is
                    // notified with.
                    ListItem entry = null;
                    int i = 0;
                    switch(command) {
                        // fetch the bucket for the event that is being processed
                        case 40001: {
                            queue.getCurrent().data = this.table.getBlock(itemId);
                            break;
                        }
                        case 40002: {
                            RecipientRecord item = (RecipientRecord)data2;
                            // mode carries the flags given to putItem.
                            this.table.writeSlot(itemId,mode,item);
                            break;
                        }
                        case 50002: {
                            this.table.getList(itemId,(EventHandler)data1);
                            break;
                        }
                        case 52001: {
                            ModCountVector items = (ModCountVector)data1;
                            // The list is retained before it is fetched and released only after
                            // saveList, so it stays held for the whole batch.
                            this.table.retainList(itemId);
                            RecipientList dest = this.table.getList(itemId,null);
                            // Each record has its own try, so a LoadException from one record is
                            // logged and the loop goes on with the next.
                            for (i = 0;i < items.size();++i) {
                                try {
                                    int state = 0;
                                    Object item_id = null;
                                    RecipientRecord item = (RecipientRecord)items.elementAt(i);
                                    // A record without 990099001 reads as state 0, matches no case
                                    // and is skipped; any other unmatched state, such as 4, is
                                    // skipped the same way.
                                    state = item.getInt(990099001,0);
                                    item_id = item.get(990099002);
                                    // 1 adds, 2 updates an existing entry or adds it, 3 removes
                                    switch(state) {
                                        case 1: {
                                            // A new entry for this list is obtained and filled
                                            // from the record by bindTo before it joins dest.
                                            ListItem result = dest.factory.getEntry(itemId);
                                            result.bindTo(dest.sourceId,item);
                                            dest.add(result);
                                            // The action and key fields are stripped only when
                                            // isValid holds, just before the record goes to
                                            // appendEntry with the entry; otherwise the entry
                                            // joins dest but nothing is appended to the table.
                                            if (dest.factory.isValid(itemId)) {
                                                 item.remove(990099001);
                                                 item.remove(990099002);
                                                 this.table.appendEntry(itemId,result,item);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            entry = dest.factory.getEntry(itemId);
                                            entry.bindTo(dest.sourceId,item);
                                            boolean add = true;
                                            // Lookup goes by the key's hashCode, so two keys with
                                            // equal hashes resolve to the same existing entry. A
                                            // record with state 2 or 3 and no 990099002 value
                                            // throws here, and that exception escapes the
                                            // LoadException catch and aborts the whole batch.
                                            ListItem existing = (ListItem)dest.index.get(item_id.hashCode());
                                            if (existing != null) {
                                                add = false;
                                                // Giving the new entry the existing timestamp first
                                                // means the Config round trip, which in ListItem
                                                // carries the timestamp, copies the new values into
                                                // the existing entry without changing its time.
                                                entry.timestamp = existing.timestamp;
                                                Config temp = new Config();
                                                entry.writeTo(temp);
                                                existing.readFrom(temp);
                                                if (dest.factory.isValid(itemId)) {
                                                    // For an update the kept timestamp is stored on the
                                                    // record under 65534 and the new entry set as its
                                                    // recipient, and appendRecord is used instead of
                                                    // appendEntry.
                                                    item.setLong(65534,existing.timestamp);
                                                    item.recipient = entry;
                                                    item.remove(990099001);
                                                    item.remove(990099002);
                                                    this.table.appendRecord(itemId,item);
                                                }
                                            }
                                            // Example: a state-2 record whose key hash finds
                                            // nothing in dest.index ends here and is added exactly
                                            // as a state-1 record would be.
                                            if (add) {
                                                dest.add(entry);
                                                if (dest.factory.isValid(itemId)) {
                                                     item.remove(990099001);
                                                     item.remove(990099002);
                                                     this.table.appendEntry(itemId,entry,item);
                                                }
                                            }
                                            break;
                                        }
                                        case 3: {
                                            ListItem recipient = null;
                                            // A state-3 record whose key hash is absent from the
                                            // index is ignored; a found entry is deleted from the
                                            // table only if isValid holds, but is removed from
                                            // dest either way.
                                            recipient = (ListItem)dest.index.get(item_id.hashCode());
                                            if (recipient != null) {
                                                if (dest.factory.isValid(itemId)) {
                                                    this.table.deleteEntry(itemId,recipient);
                                                }
                                                dest.removeItem(recipient);
                                            }
                                            break;
                                        }
                                    }
                                }
                                catch (LoadException ex) {
                                    if (Log.isInfoEnabled("data.service")) {
                                        Log.logInfoMessage("data.service","add items exception : " + ex.getMessage() + ' ' + ex);
                                    }
                                }
                            }
                            // Saving, releasing and notifying happen once per batch, after every
                            // record, whether or not any record raised a LoadException.
                            this.table.saveList(itemId);
                            this.table.releaseList(itemId);
                            dest.notifyItem(10201,null);
                            break;
                        }
                        case 51002: {
                            ListItem result = (ListItem)data1;
                            RecipientRecord item = (RecipientRecord)data2;
                            this.table.readEntry(itemId,result,item);
                            break;
                        }
                        case 51009: {
                            ListItem replacement = (ListItem)data1;
                            // result.key is set to this key after bindTo, so whatever bindTo left
                            // there is overridden and both the index lookup and the block state
                            // use the replacement's key.
                            Identifier itemId2 = replacement.key;
                            RecipientRecord item = (RecipientRecord)data2;
                            this.table.retainList(itemId);
                            RecipientList dest = this.table.getList(itemId,null);
                            ListItem result = dest.factory.getEntry(itemId);
                            result.bindTo(dest.sourceId,item);
                            result.key = itemId2;
                            ListItem existing;
                            // When no entry has that key hash nothing changes; the list is still
                            // saved and released, and no notification is sent.
                            if ((existing = (ListItem)dest.index.get(itemId2.hashCode())) != null) {
                                result.timestamp = existing.timestamp;
                                RecipientRecord temp = new RecipientRecord();
                                result.writeTo(temp);
                                existing.readFrom(temp);
                                item.setLong(65534,existing.timestamp);
                                item.recipient = result;
                                item.remove(990099001);
                                item.remove(990099002);
                                this.table.appendRecord(itemId,item);
                                // The block gets a state with code 2, the same code case 51001
                                // uses for an update, stored under its content's hashCode before
                                // the block is saved.
                                if (dest.factory.containsEntry(itemId)) {
                                    RecipientStore block = this.table.getBlock(itemId);
                                    RecipientState state__ = new RecipientState(result.key,2,result.timestamp);
                                    dest.factory.saveEntry(result,state__);
                                    block.entries.put(state__.content.hashCode(),state__ );
                                    this.table.saveBlock(itemId);
                                }
                            }
                            this.table.saveList(itemId);
                            this.table.releaseList(itemId);
                            break;
                        }
                        case 51003: {
                            ListItem item = (ListItem)data1;
                            this.table.retainList(itemId);
                            RecipientList dest;
                            // isValid gates the table deletion and containsEntry gates the block
                            // record; the two checks are independent, so either, both or neither
                            // may run before the item leaves dest.
                            if ((dest = this.table.getList(itemId,null)).factory.isValid(itemId)) {
                                this.table.deleteEntry(itemId,item);
                            }
                            if (dest.factory.containsEntry(itemId)) {
                                RecipientStore block = this.table.getBlock(itemId);
                                // Code 3 marks the removal with timestamp -1, whereas the removal
                                // in case 51001 records the entry's own timestamp.
                                RecipientState state__ = new RecipientState(item.key,3,-1L);
                                dest.factory.loadEntry(item,state__);
                                block.entries.put(state__.content.hashCode(),state__ );
                                this.table.saveBlock(itemId);
                                // The removal is now pending, so leaving the list uploads it.
                                ((PimService) RuntimeUtils.getAttribute("locator.pim")).putBoolean(itemId, true);
                            }
                            dest.removeItem(item);
                            this.table.saveList(itemId);
                            this.table.releaseList(itemId);
                            dest.notifyItem(10202,item);
                            break;
                        }
                        case 51004: {
                            // Changes no entry: it retains, saves and releases the list, then
                            // notifies with 10203 and the given item.
                            ListItem item = (ListItem)data1;
                            this.table.retainList(itemId);
                            RecipientList dest = this.table.getList(itemId,null);
                            this.table.saveList(itemId);
                            this.table.releaseList(itemId);
                            dest.notifyItem(10203,item);
                            break;
                        }
                        case 51005: {
                            RecipientRecord item = (RecipientRecord)data1;
                            // Appends the record straight to the table, without retaining the list
                            // or touching any entry.
                            this.table.appendRecord(itemId,item);
                            break;
                        }
                        case 51008: {
                            ModCountVector removed = (ModCountVector)data1;
                            this.table.retainList(itemId);
                            RecipientList dest = this.table.getList(itemId,null);
                            // passing the list's own item vector empties the whole list
                            boolean removeAll = removed == dest.items;
                            // removeAll compares references, so a separate vector holding the same
                            // items is removed item by item rather than by reset. When removeAll
                            // holds the loop still runs, only to leave entry as the last element.
                            for (i = 0;i < removed.size();++i) {
                                entry = (ListItem)removed.elementAt(i);
                                if (!removeAll) {
                                    dest.removeItem(entry);
                                }
                            }
                            RuntimeUtils.yield();
                            // For a full removal the block is saved, after a flush when isValid
                            // also holds, only if containsEntry is true, and the list is then
                            // emptied by reset.
                            if (removeAll) {
                                if (dest.factory.containsEntry(itemId)) {
                                    if (dest.factory.isValid(itemId)) {
                                        dest.factory.flush();
                                    }
                                    this.table.saveBlock(itemId);
                                }
                                dest.reset();
                            }
                            if (dest.factory.isValid(itemId)) {
                                this.table.deleteEntries(itemId,removed);
                            }
                            this.table.saveList(itemId);
                            this.table.releaseList(itemId);
                            dest.notifyItem(10201,entry);
                            break;
                        }
                        // Single-record form of case 52001 with the same action codes; in
                        // addition, when containsEntry holds, each action stores a RecipientState
                        // in the block, coded 1 for an add, 2 for an update of an existing entry
                        // and 3 for a removal.
                        case 51001: {
                            ListItem temp = null;
                            RecipientRecord item = (RecipientRecord)data1;
                            this.table.retainList(itemId);
                            RecipientList dest = this.table.getList(itemId,null);
                            // The try covers only the action, so after a LoadException the list is
                            // still saved, released and notified.
                            try {
                                int state = 0;
                                Identifier item_id = null;
                                state = item.getInt(990099001,0);
                                item_id = (Identifier)item.get(990099002);
                                switch(state) {
                                    case 1: {
                                        temp = dest.factory.getEntry(itemId);
                                        temp.bindTo(dest.sourceId,item);
                                        dest.add(temp);
                                        if (dest.factory.isValid(itemId)) {
                                             item.remove(990099001);
                                             item.remove(990099002);
                                             this.table.appendEntry(itemId,temp,item);
                                        }
                                        if (dest.factory.containsEntry(itemId)) {
                                            RecipientStore block = this.table.getBlock(itemId);
                                            RecipientState state__ = new RecipientState(temp.key,1,temp.timestamp);
                                            dest.factory.updateEntry(temp,state__);
                                            block.entries.put(state__.content.hashCode(),state__ );
                                            this.table.saveBlock(itemId);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        temp = dest.factory.getEntry(itemId);
                                        temp.bindTo(dest.sourceId,item);
                                        boolean add = true;
                                        ListItem existing = (ListItem)dest.index.get(item_id.hashCode());
                                        if (existing != null) {
                                            add = false;
                                            temp.timestamp = existing.timestamp;
                                            Config config = new Config();
                                            temp.writeTo(config);
                                            existing.readFrom(config);
                                            if (dest.factory.isValid(itemId)) {
                                                item.setLong(65534,existing.timestamp);
                                                item.recipient = temp;
                                                item.remove(990099001);
                                                item.remove(990099002);
                                                this.table.appendRecord(itemId,item);
                                            }
                                            // An update that finds no existing entry falls to the
                                            // add branch below and stores no block state, unlike a
                                            // state-1 add.
                                            if (dest.factory.containsEntry(itemId)) {
                                                RecipientStore block = this.table.getBlock(itemId);
                                                RecipientState state__ = new RecipientState(temp.key,2,temp.timestamp);
                                                dest.factory.saveEntry(temp,state__);
                                                block.entries.put(state__.content.hashCode(),state__ );
                                                this.table.saveBlock(itemId);
                                            }
                                        }
                                        if (add) {
                                            dest.add(temp);
                                            if (dest.factory.isValid(itemId)) {
                                                item.remove(990099001);
                                                item.remove(990099002);
                                                this.table.appendEntry(itemId,temp,item);
                                            }
                                        }
                                        break;
                                    }
                                    case 3: {
                                        ListItem recipient = null;
                                        recipient = (ListItem)dest.index.get(item_id.hashCode());
                                        if (recipient != null) {
                                            if (dest.factory.isValid(itemId)) {
                                                this.table.deleteEntry(itemId,recipient);
                                            }
                                            dest.removeItem(recipient);
                                            if (dest.factory.containsEntry(itemId)) {
                                                RecipientStore block = this.table.getBlock(itemId);
                                                RecipientState state__ = new RecipientState(recipient.key,3,recipient.timestamp);
                                                dest.factory.loadEntry(recipient,state__);
                                                block.entries.put(state__.content.hashCode(),state__ );
                                                this.table.saveBlock(itemId);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            catch (LoadException ex) {
                                if (Log.isInfoEnabled("data.service")) {
                                    Log.logInfoMessage("data.service","add items exception : " + ex.getMessage() + ' ' + ex);
                                }
                            }
                            this.table.saveList(itemId);
                            this.table.releaseList(itemId);
                            // temp stays null for a removal, an unmatched state or a failure
                            // before getEntry, so listeners then receive 10200 with null.
                            dest.notifyItem(10200,temp);
                            break;
                        }
                        case 40003: {
                            ModCountVector items = (ModCountVector)data1;
                            RecipientStore block = this.table.getBlock(itemId);
                            for (i = 0;i < items.size();++i) {
                                Identifier id = (Identifier)items.elementAt(i);
                                block.entries.remove(id.hashCode());
                            }
                            this.table.saveBlock(itemId);
                            break;
                        }
                        case 71008: {
                            this.table.clear();
                            break;
                        }
                        case 70003: {
                            // Mode 1, which the Soft request methods send, acts on the block; any
                            // other mode, including the 0 the plain variants send, acts on the
                            // list.
                            if (mode == 1) {
                                this.table.retainBlock(itemId);
                            }
                            else {
                                this.table.retainList(itemId);
                            }
                            break;
                        }
                        case 70002: {
                            if (mode == 1) {
                                this.table.releaseBlock(itemId);
                            }
                            else {
                                this.table.releaseList(itemId);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            if (Log.isInfoEnabled("data.service")) {
                Log.logInfoMessage("data.service","exception : " + ex.getMessage() + ' ' + ex);
            }
            throw new GameException((byte) 0);
        }
        return 0;
    }

    /**
     * Filled only by send, keyed by target kind; it is assigned in the constructor after
     * table.open has run.
     */
    public IntHashMap outbox;

    /**
     * Stores source under targetKind in outbox; handleEvent never reads it.
     */
    public final void send(int targetKind, EntrySource source) {
        outbox.put(targetKind,source);
    }

}
