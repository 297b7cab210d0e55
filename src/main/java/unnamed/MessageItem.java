/*
 * Represents one message in a list. It is built either from a MailRecord received from the server
 * or from a saved Config, and it is written back to a Config for storage. Besides the mail fields,
 * it keeps a date label, a time label and a hash of the time label, all formatted from the
 * timestamp. readFrom and writeTo use the same key numbers, so a record written by one is read
 * back by the other. compareTo orders items by timestamp alone.
 */
package unnamed;

public final class MessageItem implements Sortable, Identifier
{
    public String serverId;
    public int type;
    public long timestamp;
    public String fromAddress;
    public String title;
    public String subject;
    private String icon;
    public String account;
    public byte priority;
    public byte unread;
    public byte state;
    public long key;
    public int sortIndex;
    public String dateLabel;
    public String timeLabel;
    public int labelHash;
    public Object extra;
    
    public MessageItem() {
        // Text fields start empty rather than null so the searches and readFrom fallbacks have a
        // value; account is left null.
        this.serverId = "";
        this.fromAddress = "";
        this.title = "";
        this.subject = "";
        this.icon = "";
        this.sortIndex = -1;
    }
    
    public final void fromMessage(final MailRecord mailRecord) {
        this.serverId = mailRecord.getString(1007);
        this.type = MailRecord.folderIndex(mailRecord.getString(1001));
        String text = mailRecord.getString(1009, "");
        String text2 = mailRecord.getString(1008, "");
        // When key 1009 is empty, the sender from 1008 takes its place and is then added without
        // quotes.
        if ("".equals(text)) {
            text = text2;
            text2 = "";
        }
        final StringBuffer sb = new StringBuffer();
        if (!"".equals(text2)) {
            // A sender containing a comma is quoted, so a, b becomes "a, b"; with no sender, the
            // 1009 text is used.
            if (text2.indexOf(",") != -1) {
                sb.append('\"');
            }
            sb.append(text2);
            if (text2.indexOf(",") != -1) {
                sb.append('\"');
            }
        }
        else {
            sb.append(text);
        }
        this.fromAddress = sb.toString();
        this.title = mailRecord.getString(1009);
        this.account = mailRecord.getString(2009, "");
        this.subject = mailRecord.getString(1012);
        this.timestamp = mailRecord.getLong(1010, 0L);
        this.state = 0;
        // Any key 2008 value other than "0" counts as unread; a missing key counts as read.
        this.unread = ("0".equals(mailRecord.getString(2008, "0")) ? ((byte)0) : 1);
        this.icon = mailRecord.getString(3001, "");
        this.priority = mailRecord.getByte(2001, (byte)1);
        this.ensureFormatted();
    }
    
    public final void ensureFormatted() {
        // The null check on dateLabel alone decides recomputation, so changing timestamp on an
        // item that already has labels does not refresh them.
        if (this.dateLabel == null) {
            this.dateLabel = DateFormatter.format(1, this.timestamp);
            this.timeLabel = DateFormatter.format(3, this.timestamp);
            this.labelHash = this.timeLabel.intern().hashCode();
        }
    }
    
    public final void readFrom(final Config record) {
        // Each key missing from the record keeps the field's current value, so reading into a
        // fresh item leaves the constructor defaults.
        this.key = record.getLong(100, this.key);
        this.sortIndex = record.getInt(101, this.sortIndex);
        this.serverId = record.getString(200, this.serverId);
        this.type = record.getInt(201, this.type);
        this.timestamp = record.getLong(202, this.timestamp);
        this.fromAddress = record.getString(300, this.fromAddress);
        this.title = record.getString(301, this.title);
        this.subject = record.getString(302, this.subject);
        this.icon = record.getString(400, this.icon);
        this.account = record.getString(401, this.account);
        this.priority = record.getByte(500, this.priority);
        this.state = record.getByte(501, this.state);
        this.unread = record.getByte(502, this.unread);
        // stored labels are only reused when written with the current version
        if (record.getInt(1, Integer.MIN_VALUE) != DateLabelVersion.recordVersion) {
            this.dateLabel = DateFormatter.format(1, this.timestamp);
            this.timeLabel = DateFormatter.format(3, this.timestamp).intern();
        }
        else {
            this.dateLabel = record.getString(2, "");
            this.timeLabel = record.getString(3, "").intern();
        }
        // labelHash is recomputed in both branches from the time label just set.
        this.labelHash = this.timeLabel.intern().hashCode();
    }
    
    /**
     * Must stay key for key in step with readFrom; key 1 marks the version under which the
     * labels were written.
     */
    public final void writeTo(final Config record) {
        record.putLong(100, this.key);
        record.set(101, this.sortIndex);
        record.putString(200, this.serverId);
        record.set(201, this.type);
        record.putLong(202, this.timestamp);
        record.putString(300, this.fromAddress);
        record.putString(301, this.title);
        record.putString(302, this.subject);
        record.putString(400, this.icon);
        record.putString(401, this.account);
        record.put(500, this.priority);
        record.put(501, this.state);
        record.put(502, this.unread);
        // Labels are filled before writing so that key 1 vouches for them and readFrom reuses them
        // instead of formatting again.
        this.ensureFormatted();
        record.set(1, DateLabelVersion.recordVersion);
        record.putString(2, this.dateLabel);
        record.putString(3, this.timeLabel);
    }
    
    public final int compareTo(final Object o) {
        final MessageItem messageItem;
        // Only timestamps are compared, so equal timestamps compare as 0 and a stable sort keeps
        // their order; a non-MessageItem argument throws ClassCastException.
        if (this.timestamp < (messageItem = (MessageItem)o).timestamp) {
            return -1;
        }
        if (this.timestamp != messageItem.timestamp) {
            return 1;
        }
        return 0;
    }
}
