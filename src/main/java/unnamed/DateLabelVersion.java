package unnamed;

import java.util.TimeZone;

/**
 * Version stamp of cached date and time labels; it changes with the time zone they were formatted in.
 */
public final class DateLabelVersion {
    /**
     * UTC+2 gives 0x10000 + 120 = 0x10078; daylight saving is not counted.
     */
    public static final int recordVersion = 0x10000 + TimeZone.getDefault().getRawOffset() / 60000;
}
