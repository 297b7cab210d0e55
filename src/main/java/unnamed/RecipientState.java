/*
 * Wraps an Identifier with a state, a timestamp and optional tags, and writes them into one Config
 * after the content's own fields. Keys 98 and 99 hold state and timestamp, key 100 holds the tag
 * count and keys from 101 hold the tags; e.g. two tags use 101 and 102. readFrom needs content to
 * be set first.
 */
package unnamed;

public final class RecipientState implements Identifier {
    public Identifier content;
    public int state;
    public long timestamp;
    public String[] tags;

    public RecipientState() {
    }

    public RecipientState(Identifier content, int state, long timestamp) {
        this.content = content;
        this.state = state;
        this.timestamp = timestamp;
    }

    public final void readFrom(Config stream) {
        this.content.readFrom(stream);
        this.timestamp = stream.getLong(99, 0L);
        this.state = stream.getInt(98, 0);
        int count;
        // A missing count of -1 leaves tags as they were.
        if ((count = stream.getInt(100, -1)) != -1) {
            this.tags = new String[count];

            for (int i = 0; i < this.tags.length; ++i) {
                this.tags[i] = stream.getString(i + 101, "");
            }
        }

    }

    public final void writeTo(Config stream) {
        this.content.writeTo(stream);
        stream.setLong(99, this.timestamp);
        stream.set(98, this.state);
        if (this.tags != null) {
            stream.set(100, this.tags.length);

            for (int i = 0; i < this.tags.length; ++i) {
                stream.setString(i + 101, this.tags[i]);
            }
        }

    }
}
