/*
 * Base entry for lists: holds a timestamp, list index and key, orders entries by ascending
 * timestamp, and copies timestamp and index to and from a Config; subclasses bind records and
 * match search terms.
 */
package unnamed;

public abstract class ListItem implements Sortable, Identifier {

    public long timestamp;
    public int index = -1;
    public Identifier key;



    public abstract void bindTo(int sourceId, RecipientRecord item);

    public int compareTo(Object o) {
        ListItem item = (ListItem)o;
        // The timestamps are compared directly, so items far apart in time still keep their order.
        return this.timestamp < item.timestamp ? -1 : (this.timestamp > item.timestamp ? 1 : 0);
    }

    public abstract boolean matches(String term);


    public void readFrom(Config config) {
        this.timestamp = config.getLong(9011000,0L);
        // A missing index reads as 0, not the field's initial -1.
        this.index = config.getInt(9011001,0);
    }

    public void writeTo(Config config) {
        config.setLong(9011000,this.timestamp);
        config.set(9011001,this.index);
    }
}
