package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Provides date patterns and formatting for displaying dates and date and time values.
 */
public final class DateFormatter {
  
  /**
   * Argument order for these patterns is day, month, year, hour, minute, so the date reads
   * day/month/year.
   */
  private static String datePattern = "{0,z}/{1,z}/{2}";  

  private static String timePattern = "{3,z}:{4,z}";  

  private static String dateTimePattern = "{0,z}/{1,z}/{2} {3,z}:{4,z}";  

  private static String monthDayPattern = "{0} {1}";
  
  /**
   * Shared by every call with no locking, so format is not safe to call from several threads at
   * once.
   */
  private static final Calendar calendar = Calendar.getInstance();

  private static TimeZone lastZone = null;
  
  /**
   * Formats a time in the default time zone.
   * @param format 0 for the date, 1 for the time, 3 for the month name and
   *     day, anything else for date and time.
   * @param time the time in milliseconds.
   * @return the formatted time.
   */
  public static String format(int format, long time) {
    TimeZone zone = TimeZone.getDefault();
    String pattern;
    switch(format) {
      case 0: { pattern =   DateFormatter.datePattern; } break;
      case 1: { pattern =  DateFormatter.timePattern; } break;
      case 3: {
        pattern = monthDayPattern;  
        // This path sets the zone directly without updating lastZone, so the cached zone check
        // below still holds.
        calendar.setTimeZone(zone);
        calendar.setTime(new Date(time));
        // Calendar.MONTH is zero-based, so it indexes the name array directly; January picks
        // element 0.
        String[] strings = UiStrings.monthNames;
        return MessageFormat.format( pattern, new Object[] { strings[calendar.get(Calendar.MONTH)],
          new Integer(calendar.get(Calendar.DAY_OF_MONTH))});
      }
      default: { pattern = DateFormatter.dateTimePattern; } break;
    }
    // Compared by reference: a different TimeZone object with the same ID still resets the
    // calendar.
    if ( lastZone != zone ) {
      calendar.setTimeZone(zone);
      lastZone = zone;
    }
    calendar.setTime(new Date(time));
    return MessageFormat.format( pattern, new Object[] { new Integer(calendar.get(Calendar.DAY_OF_MONTH)),
       new Integer( calendar.get( Calendar.MONTH ) + 1),
       new Integer( calendar.get( Calendar.YEAR )),
       new Integer( calendar.get( Calendar.HOUR_OF_DAY )),
       new Integer( calendar.get( Calendar.MINUTE ))});
  }
}
