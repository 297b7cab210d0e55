/*
 * BaseItem for a timed entry: bindTo reads the text, start and end times, level, type and all-day
 * flag, and works out the local midnight of the start and end days. readFrom and writeTo add keys
 * 200 to 204 after BaseItem's keys 1 to 6.
 */
package unnamed;

public final class TimedItem extends BaseItem
{
    private int type;
    private boolean allDay;

    private long endTime;
    private long startDay;
    private long endDay;

    public final void bindTo(int p_item_type, RecipientRecord info)
    {
        statusCode = info.getInt(3, 0);

        key = (Uuid)info.get(990099002);

        String text = info.getString(20000, "");

        int index = 0;
        int length = text.length();

        while (index < length && text.charAt(index) <= ' ') ++index;

        int end = text.indexOf('\n', index);
        int lastNonWs = end;

        while (index < lastNonWs && text.charAt(lastNonWs - 1) < 0x20) --lastNonWs;
        if (lastNonWs > index) end = lastNonWs;

        if (end != -1) text = text.substring(index, end);

        setText(text);
        time = info.getLong(20002, 0L);
        endTime = info.getLong(20003, 0L);
        super.level = info.getString(20007, "");

        // Rounds down to midnight using the default zone's raw offset: with offset 3600000 and
        // time 90000000, (90000000 + 3600000) % 86400000 is 7200000, so startDay is 82800000. An
        // end falling exactly on midnight counts toward the previous day.
        startDay = time - (time + ClockCalendar.defaultZone.getRawOffset()) % 86400000L;
        long temp = endTime - (endTime + ClockCalendar.defaultZone.getRawOffset()) % 86400000L;
        endDay = temp == endTime ? endTime - 86400000L : temp;
        type = info.getInt(20006, 0);
        allDay = info.getBoolean(20005, false);
    }

    public final void readFrom(Config p_params)
    {
        super.readFrom(p_params);
        endTime = p_params.getLong(200, 0L);
        startDay = p_params.getLong(201, 0L);
        endDay = p_params.getLong(202, 0L);
        type = p_params.getInt(203, 0);
        allDay = p_params.getInt(204, 0) == 1;
    }

    public final void writeTo(Config p_params)
    {
        super.writeTo(p_params);
        p_params.putLong(200, endTime);
        p_params.putLong(201, startDay);
        p_params.putLong(202, endDay);
        p_params.set(203, type);
        p_params.set(204, allDay ? 1 : 0);
    }
}
