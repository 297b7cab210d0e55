/*
 * Keeps a store's message items in a ModCountVector ordered with sortStable, counting items whose
 * state is 0 in unreadCount. Items are added and removed one at a time, or replaced as a whole by
 * readFrom from a stream that writeTo produced: an item count followed by one Config record per
 * item. handleEvent answers event 90005 with a search over the items and sends the results to the
 * EventHandler passed as the source. After a load, the PushService is told when notifyEnabled is
 * set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MessageStore implements EventHandler, RecordReader
{
    /**
     * readFrom replaces the vector rather than refilling it, so references held elsewhere keep the
     * old list.
     */
    public ModCountVector items;
    public int storeId;
    /**
     * Counts items with state 0, not items whose unread flag is set.
     */
    public int unreadCount;
    /**
     * Set to the item count by addItem and readFrom, to the old size minus one by removeItem, and
     * to 0 by reset.
     */
    public int lastIndex;
    public PushService pushService;
    public boolean notifyEnabled;
    
    public MessageStore() {
        this.items = new ModCountVector();
        new Object();
    }
    
    public final void addItem(final MessageItem messageItem) {
        boolean b = false;
        if (messageItem.state == 0) {
            ++this.unreadCount;
        }
        this.lastIndex = this.items.size() + 1;
        // A sort is needed only when the new item is older than the current last one; items
        // appended in timestamp order need none.
        if (this.items.size() != 0) {
            b = (((MessageItem)this.items.lastElement()).timestamp > messageItem.timestamp);
        }
        this.items.addElement(messageItem);
        if (b) {
            this.items.sortStable();
        }
    }
    
    public final int removeItem(final MessageItem anObject) {
        // The count drops for a state-0 item even when it is not in the vector, and lastIndex is
        // lowered either way; the result is the old index or -1.
        if (anObject.state == 0) {
            --this.unreadCount;
        }
        this.lastIndex = this.items.size() - 1;
        final int index = this.items.indexOf(anObject);
        this.items.size();
        if (index != -1) {
            this.items.removeElementAt(index);
        }
        return index;
    }
    
    public final void sortItems() {
        this.items.sortStable();
    }
    
    public final void reset() {
        this.items.clear();
        this.unreadCount = 0;
        this.lastIndex = 0;
    }
    
    public final void readFrom(final DataInputStream dataInputStream) throws IOException {
        final Config record = new Config();
        this.unreadCount = 0;
        this.lastIndex = 0;
        this.lastIndex = dataInputStream.readInt();
        final ModCountVector list = new ModCountVector();
        list.ensureCapacity(this.lastIndex);
        // setSize makes every slot addressable so records can be placed from the end backwards.
        list.setSize(this.lastIndex);
        System.currentTimeMillis();
        if (this.notifyEnabled) {
            final PushService pushService = this.pushService;
        }
        for (int i = 0; i < this.lastIndex; ++i) {
            record.clear();
            record.readFrom(dataInputStream);
            final MessageItem messageItem = new MessageItem();
            messageItem.readFrom(record);
            // writeTo emits the last item first, so record i goes to slot count-1-i; with 3
            // records, the first one read lands in slot 2, restoring the original order.
            list.setElementAt(messageItem, this.lastIndex - 1 - i);
            if (messageItem.state == 0) {
                ++this.unreadCount;
            }
        }
        this.items = list;
        this.items.sortStable();
        if (this.notifyEnabled) {
            // The store passes itself as the object, with event 900002, action 3 and its storeId.
            this.pushService.handleEvent(900002, 3, this.storeId, 0, this, null, null);
        }
    }
    
    public final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
        final int size = this.items.size();
        dataOutputStream.writeInt(size);
        final Config record = new Config();
        // Sorting first fixes the order that is written last element first and that readFrom
        // reverses.
        this.items.sortStable();
        for (int i = 0; i < size; ++i) {
            record.clear();
            ((MessageItem)this.items.elementAt(size - 1 - i)).writeTo(record);
            record.writeTo(dataOutputStream);
        }
    }
    
    public final int handleEvent(final int event, final int mode, final int arg1, final int arg2, final Object source, final Object query, final Object extra) {
        switch (event) {
            case 90005: {
                String lowerCase;
                if ((lowerCase = (String)query) != null) {
                    lowerCase = lowerCase.trim().toLowerCase();
                }
                if (mode == 6) {
                    final int colon;
                    // In mode 6 only the text after the query's last colon is kept, so "re: hello"
                    // searches for "hello".
                    if ((colon = lowerCase.lastIndexOf(58)) != -1) {
                        lowerCase = lowerCase.substring(colon + 1).trim();
                    }
                }
                final ModCountVector list = new ModCountVector();
                final long currentTimeMillis = System.currentTimeMillis();
                final EventHandler listener = (EventHandler)source;
                EventHandler pendingListener = listener;
                // Items are scanned from last to first, so matches come out in reverse of the
                // stored order.
                for (int n = this.items.size() - 1; n >= 0; --n) {
                    // a slow search reports its partial result once
                    if (pendingListener != null && System.currentTimeMillis() - currentTimeMillis >= 800L) {
                        // The partial copy ends with a null element and goes out as action 5.
                        final ModCountVector partial = new ModCountVector(list.size());
                        partial.appendRange(list.getElementData(), 0, list.size());
                        partial.addElement(null);
                        listener.handleEvent(900002, 5, mode, 0, partial, lowerCase, null);
                        pendingListener = null;
                    }
                    final MessageItem messageItem = (MessageItem)this.items.elementAt(n);
                    boolean b = false;
                    // Mode 1 searches subject, title and sender; 2 needs an exact account match; 3
                    // the unread flag; 4 state 0; 5 title and sender; any other mode matches
                    // nothing.
                    switch (mode) {
                        case 1: {
                            b = (messageItem.subject.toLowerCase().indexOf(lowerCase) != -1 || messageItem.title.toLowerCase().indexOf(lowerCase) != -1 || messageItem.fromAddress.toLowerCase().indexOf(lowerCase) != -1);
                            break;
                        }
                        case 2: {
                            b = messageItem.account.toLowerCase().equals(lowerCase);
                            break;
                        }
                        case 3: {
                            b = (messageItem.unread == 1);
                            break;
                        }
                        case 4: {
                            b = (messageItem.state == 0);
                            break;
                        }
                        case 5: {
                            b = (messageItem.title.toLowerCase().indexOf(lowerCase) != -1 || messageItem.fromAddress.toLowerCase().indexOf(lowerCase) != -1);
                            break;
                        }
                        case 6: {
                            // the subject ends with the query, either as a whole or after a "prefix: "
                            final String lowerCase2 = messageItem.subject.toLowerCase();
                            final int index;
                            // Example: subject "re: hello" with query "hello" gives index 4 at the
                            // end. The colon at 2 is walked forward to the space at 3, and 3 + 1
                            // equals 4, so it matches. In "fwd:hello" the walk stops at 4, so it
                            // does not.
                            if ((index = lowerCase2.indexOf(lowerCase)) != -1 && index + lowerCase.length() == lowerCase2.length()) {
                                if (index == 0) {
                                    b = true;
                                    break;
                                }
                                int colon2;
                                if ((colon2 = lowerCase2.lastIndexOf(58, index)) != -1) {
                                    for (; colon2 < index && lowerCase2.charAt(colon2) != ' '; colon2++) {}
                                    if (colon2 + 1 == index) {
                                        b = true;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    if (b) {
                        list.addElement(messageItem);
                    }
                }
                // The full list goes out as action 6 together with the normalized query.
                listener.handleEvent(900002, 6, mode, 0, list, lowerCase, null);
                break;
            }
        }
        return 0;
    }
}
