package unnamed;

public abstract class ListItem implements Sortable, Identifier {

    public long timestamp;
    public int index = -1;
    public Identifier key;



    public abstract void bindTo(int sourceId, RecipientRecord item);

    public int compareTo(Object o) {
        ListItem item = (ListItem)o;
        // The long difference is cut down to an int, so timestamps more than about 2^31 apart can
        // compare in the wrong order.
        return (int)(this.timestamp - item.timestamp);
    }

    public abstract boolean matches(String term);


    public void readFrom(Config config) {
        this.timestamp = config.getLong(9011000,0L);
        // A missing index reads back as 0, not as the field's default of -1.
        this.index = config.getInt(9011001,0);
    }

    public void writeTo(Config config) {
        config.setLong(9011000,this.timestamp);
        config.set(9011001,this.index);
    }
}
