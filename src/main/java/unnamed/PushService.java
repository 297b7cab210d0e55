/*
 * Keeps alert items in eight cached slot summaries loaded from an AlertStore, together with
 * per-slot counts, unread totals and size limits. Each public method only puts an event on the
 * queue (or, for lookups, sends one and waits), and handleEvent does the work: it loads the slot
 * summary, changes items and counters, saves the summary, reloads the inbox and reports the change
 * to observers as a mode 900002 event. Item changes are also kept as AlertUpdate entries in the
 * store's update list. recordChange starts a delayed timer, and flushPending hands the first
 * update to the push handler. Each mode 90005/1003 reply removes the acknowledged update and sends
 * the next one, and busy stays set until the list is empty. Slots 0 to 2 also remember the hash
 * codes of item ids already taken, so pushes that repeat an id are dropped.
 */
package unnamed;

/**
 * Service for push alert items kept in 8 slots. All item changes go through the event queue as
 * mode 900001 events addressed to this object, and handleEvent applies them.
 */
public final class PushService implements Plugin, EventHandler {
    public AlertStore store;
    private EventQueue queue;
    private MessageStore[] slots;
    public SlotCounters stats;
    private ModCountVector pending;
    private long wakeTime;
    public AdCache observers;
    private boolean busy;
    private int[] limits;
    private static final int PUSH_LIMIT_DEFAULT = 100;
    private static final int REFRESH_DELAY = 2000;
    private IntHistory[] seenSets;
    private int timerId = -1;

    /**
     * Creates a new PushService, registers it under "service.push" and as a
     * plugin of the application service.
     */
    public PushService() {
        // The store is created first and given this service. The counters read a few lines below
        // come from it.
        this.store = new AlertStore();
        this.store.init(this);
        observers = new AdCache();
        // The queue must already be registered under "service.queue". Every public method below
        // posts to it, and the constructor does not check it for null.
        queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
        // Both arrays hold eight entries, one per slot, matching the loops that run from 0 to 7.
        // The limits stay zero until applyConfig runs.
        limits = new int[8];
        slots = new MessageStore[8];
        // stats is the store's own counter object, so the counts changed here are the ones the
        // store holds.
        stats = this.store.getCounters();
        RuntimeUtils.setAttribute("service.push", this);
        AppService appService
            = (AppService)RuntimeUtils.getAttribute("app.serv");
        appService.registerPlugin(this);
        // Only slots 0, 1 and 2 get a history of seen ids. The 51001 and 52001 handlers check
        // start <= 2 before using it.
        seenSets = new IntHistory[3];
        seenSets[0] = new IntHistory();
        seenSets[1] = new IntHistory();
        seenSets[2] = new IntHistory();
    }

    /**
     * Observers receive every mode 900002 event that handleEvent sends after a change, and any
     * 900002 event that reaches this service is forwarded to them.
     */
    public final void addObserver(EventHandler observer) {
        observers.addListener(observer);
    }

    /**
     * Long.MAX_VALUE tells the application service that this plugin has no finite interval to run
     * on.
     */
    public final long getIntervalMillis() {
        return Long.MAX_VALUE;
    }

    /**
     * Slot i reads config key 400 + i. For example, slot 3 uses key 403 and falls back to 100 when
     * the key is absent.
     */
    public final void applyConfig(Config config) {
        for (int i = 0; i < 8; i++)
            limits[i] = config.getInt(400 + i,
                PUSH_LIMIT_DEFAULT);
    }

    public final void attach(AppService service) {
    }

    /**
     * Returns true as soon as any slot's count is above its limit. Before applyConfig has run
     * every limit is zero, so any slot holding even one item counts as overflowing.
     */
    public final boolean hasOverflow() {
        for (int i = 0; i < 8; i++)
            if (stats.slotCounts[i] > limits[i])
                return true;

        return false;
    }

    /**
     * Posts one 3000 event for each overflowing slot, carrying the slot's limit as count, so the
     * 3000 handler trims that slot down to the limit.
     */
    public final void trimOverflow() {
        for (int i = 0; i < 8; i++)
            if (stats.slotCounts[i] > limits[i]) {
                int limit = limits[i];
                queue.postWithTarget(this,
                    900001, 3000,
                    i, limit, null, null, null);
            }
    }

    /**
     * The contact map travels as data1. The 5000 handler passes it on to the ads locator together
     * with the observer list.
     */
    public final void sendAlert(IntHashMap contacts) {
        queue.enqueueWithTarget(this,
            900001, 5000, 0, 0, contacts, 
            null, null);
    }

    /**
     * The 50002 handler only loads and caches this slot's summary. It does not notify observers.
     */
    public final void loadSlot(int slot) {
        queue.enqueueWithTarget(this,
            900001, 50002, slot, 0, 
            observers, null, null);
    }

    /**
     * The 51001 handler uses the given item instead of building one from the record. It takes the
     * slot from field 1002 of the record, not from the slot argument.
     */
    public final void enqueueItem(int slot, MessageItem item, MailRecord fields) {
        queue.enqueueWithTarget(this,
            900001, 51001, slot, 0, 
            fields, item, null);
    }

    /**
     * With data2 null, the 51001 handler creates a fresh item and fills it from the message.
     */
    public final void enqueueNewItem(int slot, MailRecord message) {
        queue.enqueueWithTarget(this,
            900001, 51001, slot, 0, 
            message, null, null);
    }

    /**
     * A batch of records goes through the 52001 handler, which deduplicates, adds and trims them
     * in a single pass and then posts a single notification.
     */
    public final void enqueueList(int slot, ModCountVector messages) {
        queue.enqueueWithTarget(this,
            900001, 52001, slot, 0, 
            messages, null, null);
    }

    /**
     * The 61008 handler only calls finish on the notification relay. The value given here travels
     * as start.
     */
    public final void dismissNotification(int item) {
        queue.enqueueWithTarget(this, 
            900001, 61008, item, 0, 
            null, null, null);
    }

    /**
     * Sends a 51009 event and waits for it. The handler writes the matching item, or null, into
     * the data of the queue's current event, and this method reads it back from the event it sent.
     */
    public final MessageItem findItem(int type, String id) {
        jz event = new jz(this, 900001,
            51009, type, 0, id, null, null);
        // send is used instead of enqueue so that the handler has run before event.data is read on
        // the next line.
        queue.send(event, 0);
        return (MessageItem)event.data;
    }

    /**
     * The item and the message go to store.loadData in the 51002 handler. Counters and observers
     * are left unchanged.
     */
    public final void updateItem(MessageItem item, MailRecord message) {
        queue.postWithTarget(this,
            900001, 51002, 0, 0, item,
            message, null);
    }

    /**
     * With start set to -1 and count set to 0, the 51004 handler neither changes the state nor
     * records a change. It only saves the summary, reloads the inbox and sends observers a param 8
     * event.
     */
    public final void removeItem(MessageItem item) {
        queue.enqueueWithTarget(this,
            900001, 51004, -1,
            0, item, null, null);
    }

    /**
     * The value is sent as start. The 51004 handler treats a start other than -1 as the item's new
     * state, not as a type.
     */
    public final void setItemType(MessageItem item, int type) {
        queue.enqueueWithTarget(this, 
            900001, 51004, type,
            0, item, null, null);
    }

    /**
     * With start set to -1, the 51004 handler leaves item.state as it is. A nonzero state is only
     * recorded as a pending update whose alertId equals it.
     */
    public final void setItemState(MessageItem item, int state) {
        queue.enqueueWithTarget(this, 
            900001, 51004, -1,
            state, item, null, null);
    }

    /**
     * The 51005 handler passes the message to store.updateData and does nothing else.
     */
    public final void deleteNewItem(MailRecord message) {
        queue.enqueueWithTarget(this, 
            900001, 51005, 0, 0,
            message, null, null);
    }

    /**
     * The item moves to slot id through the 51006 handler, which moves both counts and unread
     * totals along with it.
     */
    public final void moveItemTo(MessageItem item, int id) {
        queue.postWithTarget(this,
            900001, 51006, id, 0, item,
            null, null);
    }

    /**
     * A null list makes the 51007 handler move every item of slot into destination and then merge
     * the two summaries.
     */
    public final void move(int slot, int destination) {
        queue.postWithTarget(this,
            900001, 51007, slot, 
            destination, null, null, null);
    }

    /**
     * The 51007 handler retypes each listed item and moves it between the summaries one at a time.
     */
    public final void moveItems(int slot, ModCountVector items, int id) {
        queue.postWithTarget(this,
            900001, 51007, slot, 
            id, items, null, null);
    }

    /**
     * The 51003 handler deletes the item's data, removes it from its slot's summary and records a
     * deletion with alertId 3.
     */
    public final void insertItem(MessageItem item) {
        queue.enqueueWithTarget(this,
            900001, 51003, 0, 0, item, 
            null, null);
    }

    /**
     * A null list makes the 51008 handler empty slot id completely and zero its counters.
     */
    public final void delete(int id) {
        queue.enqueueWithTarget(this,
            900001, 51008, id, 0, 
            null, null, null);
    }

    /**
     * Only the listed items are removed from slot id and have their data deleted. Their ids are
     * recorded in a single deletion update.
     */
    public final void deleteItems(int id, ModCountVector messages) {
        queue.enqueueWithTarget(this,
            900001, 51008, id, 0, 
            messages, null, null);
    }

    /**
     * The 61009 handler clears the store, reloads any cached summaries and resets the seen-id
     * histories.
     */
    public final void clearAll() {
        queue.postWithTarget(this, 900001, 
            61009, 0, 0, 
            null, null, null);
    }

    /**
     * Sends a blocking tag query for the given slot and message id.
     * 
     * @return true if the query was answered with 0.
     */
    public final boolean isTagged(int slot, String messageId) {
        EventQueue queue = this.queue;
        // The event uses mode 90005 with param 1002, for which handleEvent below returns 1.
        jz event = new jz(this, 90005,
            1002, slot, 0, messageId, null, null);
        return (queue.send(event, 0) == 0);
    }

    /**
     * Starts sending the pending updates of the alert store.
     * 
     * @return the number of pending updates.
     */
    private int flushPending() {
        // Calls handleEvent directly rather than through the queue, so the flush runs on the
        // caller's thread before this returns.
        return handleEvent(900001, 12, 
                0, 0, null, null, null);
    }

    /**
     * Dispatches on mode and then on param. start and count carry slots, states, limits or
     * destinations depending on the param, and data1 to data3 carry items, records or lists. Every
     * path ends by returning 0, except the 1002 query, the pending count from param 12 and results
     * forwarded from observers.
     */
    public final int handleEvent(int mode, int param, int start, int count,
            Object data1, Object data2, Object data3) {
        // A LoadException from any store call stops the handling at that point, and the changes
        // made up to then remain.
        try {
            switch (mode) {
                case 90005:
                    switch (param) {
                        case 1002:
                            return 1;
                        // Reply from the push handler. The acknowledged update is found by serial
                        // and removed from the pending list.
                        case 1003: {
                            AlertUpdate update = (AlertUpdate)data2;
                            for (int i = 0; i < pending.size(); i++) {
                                AlertUpdate value =
                                    (AlertUpdate)pending.elementAt(i);
                                if (update.serial == value.serial) {
                                    pending.removeElementAt(i);
                                    break;
                                }
                            }
                            if (pending.size() > 0) {
                                // Send the next pending update.
                                AlertUpdate next = (AlertUpdate)
                                        pending.elementAt(0);
                                // Marking the next update as consumed stops recordChange from
                                // appending more ids to an update that is already being sent.
                                next.consumed = true;
                                // The reply object is reused: it is overwritten with the next
                                // update's fields and passed to startPush again with the same mode
                                // and param, so replies keep chaining until the list is empty.
                                update.copyFrom(next);
                                PushHandler pushHandler = (PushHandler)
                                        RuntimeUtils.getAttribute(
                                                "handler.pm");
                                pushHandler.startPush(this, 
                                    90005, 
                                    1003, update);
                            }
                            else {
                                // Clearing busy lets recordChange schedule timers again and lets
                                // the 51008 handler flush right away.
                                busy = false;
                            }
                            // Saves the store's updates, including the consumed flag just set on
                            // the next update.
                            store.saveUpdates();
                            return 0;
                        }
                    }
                    break;
                // The timer id is reset after the flush, so the next recordChange schedules a new
                // timer instead of trying to move this one.
                case 90007:
                    flushPending();
                    timerId = -1;
                    break;
                case 900001:
                    switch (param) {
                        // Starts a flush. Reloads the pending list from the store and hands its
                        // first entry to the push handler.
                        case 12: {
                            pending = store.getUpdates();
                            if (pending.size() > 0) {
                                // The store's updated flags are cleared before the push starts.
                                store.clearUpdatedFlags();
                                AlertUpdate update = (AlertUpdate)pending.firstElement();
                                // The first entry is marked consumed so that later changes open a
                                // new update rather than adding to the one in flight.
                                update.consumed = true;
                                AlertUpdate copy = new AlertUpdate();
                                copy.copyFrom(update);
                                // busy stays true until a 1003 reply finds no updates left.
                                busy = true;
                                PushHandler pushHandler =
                                    (PushHandler)RuntimeUtils.getAttribute(
                                       "handler.pm");
                                pushHandler.startPush(this, 
                                    90005, 
                                    1003, update);
                            }
                            else  {
                                // With nothing to send, the wake time is pushed to Long.MAX_VALUE.
                                wakeTime = Long.MAX_VALUE;
                            }
                            return pending.size();
                        }
                        // Removes the update with a matching serial, yields, and copies the next
                        // pending update into the given object. No push is started here.
                        case 2001: {
                            AlertUpdate update = (AlertUpdate)data1;
                            for (int i = 0; i < pending.size(); i++) {
                                AlertUpdate value =
                                    (AlertUpdate)pending.elementAt(i);
                                if (update.serial == value.serial) {
                                    pending.removeElementAt(i);
                                    break;
                                }
                            }
                            RuntimeUtils.yield();
                            if (pending.size() > 0)
                                update.copyFrom(
                                    (AlertUpdate)pending.elementAt(0));

                            store.saveUpdates();
                            break;
                        }
                        // Trims slot start to count items. start is the slot and count is the
                        // limit from trimOverflow.
                        case 3000: {
                            ModCountVector messages = new ModCountVector();
                            slots[start] = store.getSummary(start);
                            VectorCursor cursor =
                                slots[start].items.newCursor();
                            // Items are removed from the head of the summary's list until the size
                            // reaches the limit. For example, with 105 items and a limit of 100,
                            // the first five are removed.
                            while (cursor.hasNext() &&
                                    slots[start].items.size() > count) {
                                MessageItem item = (MessageItem)cursor.next();
                                // Each removed item lowers the lastIndex and count of its own
                                // type's slot, and lowers the unread counters too when its state
                                // is 0.
                                slots[item.type].lastIndex--;
                                stats.slotCounts[item.type]--;
                                if (item.state == 0) {
                                    slots[item.type].unreadCount--;
                                    stats.slotTotals[item.type]--;
                                }

                                messages.addElement(item);
                                cursor.remove();
                            }
                            RuntimeUtils.yield();
                            // The data of all removed items is deleted in one call once the loop
                            // has finished.
                            store.deleteAllData(messages);
                            store.saveSummary(start);
                            store.reloadInbox();
                            // The cached summary is dropped once it has been saved and the inbox
                            // reloaded.
                            slots[start] = null;
                            break;
                        }
                        case 5000: {
                            EventHandler locator =
                                (AdImageRequester)RuntimeUtils.getAttribute(
                                    "ads.locator");
                            // Nothing happens when no ads locator is registered. Otherwise the
                            // event is passed on as 50100, with the observer list as data2.
                            if (locator != null)
                                locator.handleEvent(900001,
                                   50100, start, 
                                   count, data1, observers, data3);
                            break;
                        }
                        case 50002:
                            slots[start] = store.getSummary(start);
                            break;
                        // Adds one pushed record.
                        case 51001: {
                            if (Log.isInfoEnabled("svc.pushitem"))
                                Log.logInfoMessage("svc.pushitem", 
                                        "new push item");
                            MailRecord message = (MailRecord)data1;
                            String type = message.getString(
                                1001, "");
                            // Records of type "photo" only go to the notification relay as info.
                            // They are not stored as items.
                            if ("photo".equals(type)) {
                                NotificationRelay notifier = (NotificationRelay)
                                        RuntimeUtils.getAttribute(
                                                "service.notification");
                                notifier.postInfo(message);
                            }
                            else {
                                MessageItem item = data2 != null ? 
                                        (MessageItem)data2 :
                                        AlertStore.createAlertData();
                                if (data2 == null)
                                    item.fromMessage(message);

                                // The target slot comes from record field 1002, defaulting to 0,
                                // and replaces start. Values outside 0 to 7 are dropped without
                                // any effect.
                                start = message.getInt(
                                    1002, 0);
                                if (start < 0 || start >= slots.length)
                                    break;
                                // Slots 0 to 2 skip any item whose serverId hash code they have
                                // already seen. Two different ids with the same hash code are
                                // treated as the same item.
                                if (start <= 2) {
                                    if (seenSets[start].contains(
                                            item.serverId.hashCode()))
                                        break;

                                    seenSets[start].add(
                                        item.serverId.hashCode());
                                }

                                slots[start] = store.getSummary(start);
                                slots[start].addItem(item);
                                store.saveData(item, message);

                                // Only unread items (state 0) raise the unread total, while every
                                // item raises the count. Both counters are indexed by item.type.
                                if (item.state == 0)
                                        stats.slotTotals[item.type]++;

                                stats.slotCounts[item.type]++;
                                
                                // Check for overflow. 
                                int limit = limits[start];
                                MessageItem added = item;
                                ModCountVector trimmed = new ModCountVector();
                                VectorCursor cursor = slots[start].items.newCursor();
                                while (cursor.hasNext() &&
                                        slots[start].items.size() > limit) {
                                    // item is reused here, so the new item is kept in added for the
                                    // observer and the notification.
                                    item = (MessageItem)cursor.next();
                                    slots[item.type].lastIndex--;
                                    stats.slotCounts[item.type]--;
                                    if (item.state == 0) {
                                        slots[item.type].unreadCount--;
                                        stats.slotTotals[item.type]--;
                                    }
                                    trimmed.addElement(item);
                                    cursor.remove();
                                }
                                if (trimmed.size() > 0)
                                    store.deleteAllData(trimmed);

                                store.saveSummary(start);
                                store.reloadInbox();
                                // Observers get param 9 with the updated summary and the item that
                                // was added.
                                observers.handleEvent(
                                    900002, 
                                    9, start, 0,
                                    slots[start], added, null);

                                // Post notification.
                                IntHashMap fields = new IntHashMap();
                                fields.put(2, 
                                    "alert".intern());
                                fields.put(1, added);
                                NotificationRelay notifier = 
                                    (NotificationRelay)RuntimeUtils.
                                        getAttribute("service.notification");
                                notifier.postAlert(fields);
                            }
                            break;
                        }
                        // Loads the stored data for the item into the given record. Nothing else
                        // changes.
                        case 51002: {
                            MessageItem item = (MessageItem)data1;
                            MailRecord message = (MailRecord)data2;
                            store.loadData(item, message);
                            break;
                        }
                        // Removes one item. Its slot's summary is loaded first if it is not
                        // cached.
                        case 51003: {
                            MessageItem item = (MessageItem)data1;
                            if (slots[item.type] == null)
                                slots[item.type] = store.getSummary(item.type);
                            store.deleteData(item);
                            // The index the item had before removal is sent to observers as a
                            // param 4 event.
                            int index = slots[item.type].removeItem(item);
                            stats.slotCounts[item.type]--;
                            if (item.state == 0)
                                stats.slotTotals[item.type]--;

                            store.saveSummary(item.type);
                            store.reloadInbox();

                            // Record the deletion for the next flush.
                            recordChange(item, 3);

                            observers.handleEvent(900002, 4, 
                                item.type, index, item, null, null);
                            break;
                        }
                        // Changes an item's state or records an update for it. start is the new
                        // state, with -1 meaning no change, and count is an alertId to record.
                        case 51004: {
                            MessageItem item = (MessageItem)data1;
                            if (slots[item.type] == null)
                                slots[item.type] = store.getSummary(item.type);
                            // A state change applies only when start differs from the current
                            // state. Moving to 1 counts as read and records alertId 1. Any other
                            // new state counts as unread again and records alertId 2.
                            if (start != -1 && start != item.state) {
                                item.state = (byte)start;
                                int alertId;
                                if (item.state == 1) {
                                    slots[item.type].unreadCount--;
                                    stats.slotTotals[item.type]--;
                                    alertId = 1;
                                }
                                else {
                                    slots[item.type].unreadCount++;
                                    stats.slotTotals[item.type]++;
                                    alertId = 2;
                                }

                                // For example, an unread item set to state 1 lowers unreadCount
                                // and the slot total by one, then records an update with alertId
                                // 1.
                                recordChange(item, alertId);
                            }
                            else if (count != 0)
                                recordChange(item, count);

                            store.saveSummary(item.type);
                            store.reloadInbox();
                            // The index sent to observers is looked up again in the summary after
                            // the change.
                            observers.handleEvent(900002, 8,
                                item.type, 
                                slots[item.type].items.indexOf(data1),
                                item, null, null);
                            break;
                        }
                        // Passes the record to store.updateData. No counters or summaries are
                        // touched.
                        case 51005: {
                            MailRecord message = (MailRecord)data1;
                            store.updateData(message);
                            break;
                        }
                        case 51006: {
                            // Set the slot.
                            MessageItem item = (MessageItem)data1;
                            // The origin slot has to be read before overrideType, because that
                            // call sets item.type to the destination.
                            int origin = item.type;
                            slots[start] = store.getSummary(start);
                            if (slots[origin] == null)
                                slots[origin] = store.getSummary(origin);
                            store.overrideType(item, start);
                            
                            // Add the item to the destination slot and remove
                            // it from the origin slot.
                            int index = slots[origin].removeItem(item);
                            slots[start].addItem(item);
                            stats.slotCounts[origin]--;
                            stats.slotCounts[start]++;

                            // item.type is already start at this point, so the decrement uses the
                            // saved origin.
                            if (item.state == 0)
                                stats.slotTotals[origin]--;

                            if (item.state == 0)
                                stats.slotTotals[start]++;

                            // Both summaries are saved, because the item has left one slot and
                            // joined the other.
                            store.saveSummary(origin);
                            store.saveSummary(start);
                            store.reloadInbox();
                            observers.handleEvent(
                                900002, 
                                4,
                                origin, index, item, null, null);
                            break;
                        }
                        // Moves items from slot start to slot count. A null list means every item
                        // in slot start.
                        case 51007: {
                            // Move each item from the origin slot to the destination slot.
                            ModCountVector messages = (ModCountVector)data1;
                            slots[start] = store.getSummary(start);
                            slots[count] = store.getSummary(count);
                            if (messages == null)
                                messages = slots[start].items;
                            int origin = start;
                            int destination = count;

                            // When the whole origin list is being moved, the items are only
                            // retyped in place. Adding them to the destination while iterating the
                            // same list would change it during the loop.
                            boolean sameList = messages == slots[origin].items;

                            // Items of the whole origin list are only retyped;
                            // the summaries are merged afterwards.
                            for (int i = 0; i < messages.size(); i++) {
                                MessageItem item = (MessageItem)messages.elementAt(i);

                                store.overrideType(item, count);
                                stats.slotCounts[origin]--;
                                stats.slotCounts[destination]++;
                                if (item.state == 0)
                                    stats.slotTotals[origin]--;

                                if (item.state == 0)
                                    stats.slotTotals[count]++;

                                if (!sameList) {
                                    slots[count].addItem(item);
                                    slots[start].removeItem(item);
                                }

                                // Yields after every item so that long moves do not hold up other
                                // work.
                                RuntimeUtils.yield();
                            }
                            RuntimeUtils.yield();

                            // For a whole-slot move, mergeSummary combines the two summaries in a
                            // single step.
                            if (sameList)
                                store.mergeSummary(start, count);

                            store.saveSummary(origin);
                            store.saveSummary(destination);
                            store.reloadInbox();
                            // Observers get param 7 for the origin slot only.
                            observers.handleEvent(
                                900002, 
                                7,
                                origin, 0, null, null, null);
                            break;
                        }
                        // Deletes items from slot start and records the deletion as a single
                        // update with alertId 3.
                        case 51008: {
                            ModCountVector messages = (ModCountVector)data1;
                            pending = store.getUpdates();
                            AlertUpdate update = new AlertUpdate();
                            update.alertId = 3;
                            update.type = start;
                            // The update is added to the pending list before its text is filled
                            // in. The list holds the same object, so the ids appended below end up
                            // in the list.
                            pending.addElement(update);

                            slots[start] = store.getSummary(start);
                            if (messages == null)
                                messages = slots[start].items;
                            // Deleting the whole list skips removing items one by one. The
                            // counters are zeroed afterwards and the summary is flushed instead.
                            boolean sameList = messages == slots[start].items;
                            for (int i = 0; i < messages.size(); i++) {
                                MessageItem item = (MessageItem)messages.elementAt(i);
                                // Each id is appended with a leading comma. For two items with ids
                                // a and b, the text gains ",a,b".
                                update.text = update.text + "," + item.serverId;
                                if (!sameList) {
                                    slots[start].removeItem(item);
                                    stats.slotCounts[item.type]--;
                                    if (item.state == 0)
                                        stats.slotTotals[item.type]--;

                                    RuntimeUtils.yield();
                                }
                            }
                            RuntimeUtils.yield();
                            
                            // Commit changes before deleting, and send them unless a push is
                            // running, whose reply sends what remains.
                            store.saveUpdates();
                            if (busy == false)
                                flushPending();
                            // For a whole-slot delete the counts are set to zero directly rather
                            // than decremented per item.
                            if (sameList) {
                                slots[start].unreadCount = 0;
                                stats.slotCounts[start] = 0;
                                stats.slotTotals[start] = 0;
                                store.flushSummary(start);
                            }
                            else
                                store.deleteAllData(messages);

                            store.saveSummary(start);
                            store.reloadInbox();
                            observers.handleEvent(900002, 
                                7, start, 0, null, null, null);
                            break;
                        }
                        // Looks up an item by serverId in slot start. The result goes into the
                        // current event's data, and the return value is 0 whether or not an item
                        // was found.
                        case 51009: {
                            String id = (String)data1;
                            slots[start] = store.getSummary(start);
                            for (int i = 0; i < slots[start].items.size(); i++) {
                                MessageItem item = (MessageItem)
                                    slots[start].items.elementAt(i);
                                if (item.serverId.equals(id)) {
                                    queue.getCurrent().data = item;
                                    return 0;
                                }
                            }
                            queue.getCurrent().data = null;
                            break;
                        }
                        // Adds a batch of records to slot start. Duplicates in slots 0 to 2 are
                        // detected by the hash code of record field 1007.
                        case 52001: {
                            if (Log.isInfoEnabled("svc.pushitem"))
                                Log.logInfoMessage("svc.pushitem", 
                                        "new push item");
                            ModCountVector messages = (ModCountVector)data1;
                            ModCountVector newItems = new ModCountVector();
                            MessageItem item = null;
                            slots[start] = store.getSummary(start);
                            for (int i = 0; i < messages.size(); i++) {
                                MailRecord message = (MailRecord)messages.elementAt(i);
                                String id = message.getString(1007);
                                if (start <= 2) {
                                    if (seenSets[start].contains(
                                            id.hashCode())) {
                                        continue;
                                    }
                                    seenSets[start].add(id.hashCode());
                                }

                                newItems.addElement(message);
                                item = AlertStore.createAlertData();
                                item.fromMessage(message);
                                slots[start].addItem(item);
                                store.saveData(item, message);

                                stats.slotCounts[item.type]++;
                                // Every added item raises the unread total, whatever its state.
                                stats.slotTotals[item.type]++;
                            }
                            int limit = limits[start];
                            // The list is sorted before trimming, so the items removed are the
                            // ones at the head in sorted order.
                            slots[start].sortItems();
                            // added is the last item created in the loop, or null when every
                            // record was a duplicate.
                            MessageItem added = item;
                            ModCountVector trimmed = new ModCountVector();
                            VectorCursor cursor = slots[start].items.newCursor();
                            while (cursor.hasNext() &&
                                    slots[start].items.size() > limit) {
                                item = (MessageItem)cursor.next();
                                slots[item.type].lastIndex--;
                                stats.slotCounts[item.type]--;
                                if (item.state == 0) {
                                    slots[item.type].unreadCount--;
                                    stats.slotTotals[item.type]--;
                                }
                                trimmed.addElement(item);
                                cursor.remove();
                            }
                            if (trimmed.size() > 0)
                                store.deleteAllData(trimmed);
                            store.saveSummary(start);
                            store.reloadInbox();
                            observers.handleEvent(
                                900002, 
                                9, start, 0,
                                slots[start], null, null);

                            // Post notification.
                            IntHashMap fields = new IntHashMap();
                            fields.put(2,
                                "alert".intern());
                            // A single new item is sent as the item itself. Otherwise field 1
                            // holds the slot and field 3 the count as strings. For example, three
                            // new items in slot 2 give "2" and "3", and a batch with nothing new
                            // still posts "0".
                            if (newItems.size() == 1)
                                fields.put(1, added);
                            else {
                                fields.put(1,
                                    String.valueOf(start));
                                fields.put(3, 
                                    String.valueOf(newItems.size()));
                            }
                            NotificationRelay notifier = (NotificationRelay)
                                    RuntimeUtils.getAttribute(
                                        "service.notification");
                            notifier.postAlert(fields);
                            break;
                        }
                        // Closes the current notification through the relay.
                        case 61008: {
                            NotificationRelay notifier = (NotificationRelay)
                                RuntimeUtils.getAttribute(
                                    "service.notification");
                            notifier.finish();
                            break;
                        }
                        case 61009:
                            store.clearAll();
                            // The held summaries are loaded again, so the open folder is told of
                            // its cleared store.
                            for (int i = 0; i < slots.length; i++)
                                if (slots[i] != null)
                                    slots[i] = store.getSummary(i);
                            // The ids seen so far are those of the cleared items, so a later push
                            // under one of them is new.
                            seenSets = new IntHistory[] { new IntHistory(), new IntHistory(), new IntHistory() };
                            break;
                    }
                    break;
                // Mode 900002 events are forwarded to the observers, and their return value is
                // passed back to the caller.
                case 900002:
                    return observers.handleEvent(mode, param, start, count,
                        data1, data2, data3);
            }
        }
        catch (LoadException e) {
            // The exception is printed and the method falls through to return 0.
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Records a change for a push item and schedules a flush of pending updates.
     */
    private void recordChange(MessageItem item, int state) throws LoadException {
        // Appends the item's id to the last pending update when that update has the same slot and
        // alertId and has not yet been handed to the push handler. Otherwise a new update is
        // started. For example, two items in slot 1 marked read before a flush give a single
        // update with alertId 1 and text ",id1,id2".
        pending = store.getUpdates();
        AlertUpdate update = (pending.size() > 0 ? 
            (AlertUpdate)pending.lastElement() : null);
        if (update == null || update.type != item.type || 
                update.alertId != state || update.consumed) {
            update = new AlertUpdate();
            pending.addElement(update);
        }

        update.alertId = state;
        update.type = item.type;
        update.text += "," + item.serverId;
        // The pending list is saved before any timer is set, so the change is stored even if no
        // flush follows.
        store.saveUpdates();

        // While a push is running, no timer is set. The reply chain in the 1003 handler sends
        // whatever is pending.
        if (busy == false) {
            // Each change moves the wake time to two seconds after itself, so a run of changes
            // close together is sent as one flush.
            wakeTime = System.currentTimeMillis() + REFRESH_DELAY;
            TimeKeeper timeKeeper = (TimeKeeper)RuntimeUtils.getAttribute("time-keeper");
            // A pending timer is moved to the new wake time; one that has already fired is
            // dropped, so a new one gets scheduled.
            if (timerId != -1 && !timeKeeper.reschedule(timerId, wakeTime))
                timerId = -1;

            // The returned id is kept so that later changes can reschedule this timer rather than
            // start another one.
            if (timerId == -1) {
                timerId = timeKeeper.schedule(wakeTime, this, 0, queue, null);
            }
        }
    }
}
