/*
 * One row of point history, filled either from a synced RecipientRecord by bindTo or from a saved
 * Config by readFrom, and written back by writeTo; rows order by timestamp. Config copies also
 * keep the formatted date and time labels together with DateLabelVersion.recordVersion, so saved
 * labels are reused only while that version still matches.
 */
package unnamed;

public final class PointHistoryEntry extends ListItem
{
    public PointHistoryEntry()
    {
    }

    public final int compareTo(Object other)
    {
        PointHistoryEntry entry;
        // Sorts ascending by timestamp and gives 0 for equal timestamps; other must be a
        // PointHistoryEntry or the cast fails.
        if(timestamp2 < ((entry = (PointHistoryEntry)other)).timestamp2)
            return -1;
        return timestamp2 != entry.timestamp2 ? 1 : 0;
    }

    public final void readFrom(Config config)
    {
        super.readFrom(config);
        long key0 = config.getLong(998905, 0L);
        long key1 = config.getLong(998906, 0L);
        super.key = new Uuid(key0, key1);
        timestamp2 = config.getLong(17, 0L);
        titleText = config.getString(14, "");
        detailText = config.getString(13, "");
        typeCode = config.getString(11, "");
        points = config.getInt(15, 0);
        int version;
        // A missing key 20 reads as 0x80000000 (Integer.MIN_VALUE), so saved rows without a
        // version get fresh labels from DateFormatter.
        if((version = config.getInt(20, 0x80000000)) != DateLabelVersion.recordVersion)
        {
            dateText = DateFormatter.format(1, timestamp2);
            timeText = DateFormatter.format(0, timestamp2).intern();
        } else
        {
            dateText = config.getString(21, "");
            timeText = config.getString(22, "").intern();
        }
        // T maps to 1, O to 2, and every other code, empty included, to 3; PointRowRenderer uses
        // this for the icon column and the type label.
        if(typeCode.equals("T"))
            typeIndex = 1;
        else
        if(typeCode.equals("O"))
            typeIndex = 2;
        else
            typeIndex = 3;
    }

    public final void writeTo(Config config)
    {
        super.writeTo(config);
        config.setLong(998905, ((Uuid)super.key).mostSigBits);
        config.setLong(998906, ((Uuid)super.key).leastSigBits);
        config.setLong(17, timestamp2);
        config.setString(14, titleText);
        config.setString(13, detailText);
        config.setString(11, typeCode);
        config.set(15, points);
        config.set(20, DateLabelVersion.recordVersion);
        config.setString(21, dateText);
        config.setString(22, timeText);
    }

    public final boolean matches(String query)
    {
        return false;
    }

    public final void bindTo(int index, RecipientRecord record)
    {
        super.key = (Uuid)record.get(990099002);
        timestamp2 = record.getLong(17, 0L);
        titleText = record.getString(14, "");
        detailText = record.getString(13, "");
        typeCode = record.getString(11, "");
        points = record.getInt(15, 0);
        // Labels are formatted only when this entry has none yet; an entry that already holds a
        // dateText keeps it.
        if(dateText == null)
        {
            dateText = DateFormatter.format(1, timestamp2);
            timeText = DateFormatter.format(0, timestamp2);
        }
        if(typeCode.equals("T"))
            typeIndex = 1;
        else
        if(typeCode.equals("O"))
            typeIndex = 2;
        else
            typeIndex = 3;
        // The record is cleared once copied, so the caller cannot read its values again.
        record.clear();
    }

    private long timestamp2;
    private String typeCode;
    public String dateText;
    public String timeText;
    public String titleText;
    public String detailText;
    public int typeIndex;
    public int points;
}
