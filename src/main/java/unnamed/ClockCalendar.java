package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A Calendar for accessing the hours and minutes of the current time.
 */
public final class ClockCalendar {
  /**
   * The default time zone, read when the class is initialized.
   */
  public static final TimeZone defaultZone;

  /**
   * The shared calendar returned by getClock.
   */
  private static Calendar cal;
  static {
    // Read once; later changes to the default zone are not seen by getClock.
    defaultZone = TimeZone.getDefault();
    // Created and discarded only for their side effects during initialization.
    Calendar.getInstance(defaultZone);
    new StringBuffer();
    new Date();
    cal = Calendar.getInstance();
  }

  /**
   * Returns a shared Calendar whose hour, minute and second fields are set
   * to the current time of day in the default time zone's raw offset.
   * @return the shared Calendar object.
   */
  public static Calendar getClock() {
    long time = System.currentTimeMillis();
    // Within one minute of the epoch the fields are left as they were.
    if ( Math.abs( time ) > 60000 ) {
      // Uses only the raw offset, so daylight saving time is not applied.
      time += defaultZone.getRawOffset();
      long hour24 = 86400000;

      // Milliseconds since local midnight; for example 3,723,000 gives hour 1, minute 2, second 3.
      long madj = time % hour24;
      long hour = 3600000;
      int hr = (int) ( madj  / hour);
      // Only the hour, minute and second are set; the date fields keep whatever the shared
      // calendar held.
      cal.set( Calendar.HOUR_OF_DAY, hr );
      long min = 60000;
      madj = time % hour;
      int mn = (int) ( madj / min);
      cal.set( Calendar.MINUTE, mn );
      madj = time % min;
      int sec = (int) (madj / 1000);
      cal.set( Calendar.SECOND, sec );
    }
    return cal;
  }
}
