/*
 * Converts java.sql Timestamp, Time and Date values, or Variant contents, to stored long values
 * and back, adjusting each one according to the time zone mode. The get methods produce the stored
 * long. The set methods undo the same shift while writing into a Variant, so a value round-trips
 * only when it is read and written with the same mode and calendar. Mode 1 shifts by the
 * calendar's raw offset or, with no calendar, by Variant's default offset; mode 2 keeps the
 * milliseconds as they are; mode 3 uses the LocalDateUtil helpers or the Variant's int encoding.
 */
package com.borland.datastore;

import com.borland.dx.dataset.LocalDateUtil;
import com.borland.dx.dataset.Variant;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/*
Time zone modes: 1 = local time, 2 = UTC time, 3 = unqualified time.
*/

public class DateTimeUtil extends LocalDateUtil {

  public DateTimeUtil() {
  }

  public static long getTimestampAsLong(Timestamp timestamp,
                                        int timeZoneMode,
                                        Calendar timeCalendar) {
    // Nanos are cleared before getTime so only whole seconds are returned: for 10:00:00.750 the
    // 750 ms would be included, but after setNanos(0) the .000 value comes back. The old nanos are
    // then restored, leaving the caller's Timestamp unchanged.
    int nanos = timestamp.getNanos();
    timestamp.setNanos(0);
    long val = timestamp.getTime();
    timestamp.setNanos(nanos);
    switch (timeZoneMode) {
    case 1:
      // Example: with a calendar whose raw offset is 3600000 ms, a value of 0 becomes 3600000.
      return (timeCalendar != null) ? (val + timeCalendar.getTimeZone().getRawOffset()) : (val - Variant.getTimeZoneOffset());
    case 2:
    case 3:
      return val;
    }
    // Modes other than 1, 2 and 3 match no case and yield -1.
    return -1; // shouldn't get here
  }

  public static long getTimeAsLong(Time time,
                                   int timeZoneMode,
                                   Calendar timeCalendar) {
    switch (timeZoneMode) {
    case 2:
      return time.getTime();
    case 1: {
      long val = time.getTime();
      // Without a calendar, subtract the default time zone offset,
      // otherwise add the raw offset of the calendar's time zone.
      // No daylight saving adjustment is made.
      return (timeCalendar != null) ? (val + timeCalendar.getTimeZone().getRawOffset()) : (val - Variant.getTimeZoneOffset());
    }
    case 3:
      return getLocalTimeAsLong(time, timeCalendar);
    }
    return -1; // shouldn't get here
  }

  public static long getTimeAsLong(Variant variant,
                                   int timeZoneMode) {
    // Mode 3 reads the Variant's int encoding, which is the form setAsTime stores with
    // setEncodedTime when no calendar is given. Other modes convert with no calendar, so mode 1
    // uses the default offset.
    return (timeZoneMode == 3) ? variant.getAsInt() :
                                 getTimeAsLong(variant.getTime(), timeZoneMode, null);
  }

  public static long getDateAsLong(Date date,
                                   int timeZoneMode,
                                   Calendar timeCalendar) {
    switch (timeZoneMode) {
    case 2:
      return date.getTime();
    case 1: {
      long val = date.getTime();
      // Without a calendar, subtract the default time zone offset,
      // otherwise add the raw offset of the calendar's time zone.
      // No daylight saving adjustment is made.
      return (timeCalendar != null) ? (val + timeCalendar.getTimeZone().getRawOffset()) : (val - Variant.getTimeZoneOffset());
    }
    case 3:
      return getLocalDateAsLong(date, timeCalendar);
    }
    return -1; // shouldn't get here
  }

  public static long getDateAsLong(Variant variant,
                                   int timeZoneMode) {
    return (timeZoneMode == 3) ? variant.getAsInt() :
                                 getDateAsLong(variant.getDate(), timeZoneMode, null);
  }

  public static void setAsTimestamp(Variant variant,
                                    long value, int nanos, int timeZoneMode,
                                    Calendar timeCalendar) {
    switch (timeZoneMode) {
    case 1:
      // Reverses the getter's shift: with a raw offset of 3600000, a stored 3600000 is written
      // back as 0.
      if (timeCalendar != null)
        value -= timeCalendar.getTimeZone().getRawOffset();
      else
        value += Variant.getTimeZoneOffset();
      break;
    case 3:
    case 2:
      // do nothing
      break;
    }
    // Nanos are passed separately to match the getter, which reads the time with nanos cleared. An
    // unknown mode stores the value unadjusted.
    variant.setTimestamp(value, nanos);
  }

  public static void setAsTime(Variant variant,
                               long value, int timeZoneMode,
                               Calendar timeCalendar) {
    // An unrecognised mode matches no case and leaves the Variant unchanged.
    switch (timeZoneMode) {
    case 1:
      variant.setTime((timeCalendar != null) ? (value - timeCalendar.getTimeZone().getRawOffset()) :
                                               (value + Variant.getTimeZoneOffset()));
      break;
    case 3:
      if (timeCalendar == null) {
        // With no calendar the long is used as the int encoding; the cast keeps only its low 32
        // bits.
        variant.setEncodedTime((int)value);
      } else {
        setAsLocalTime(variant, value, timeCalendar);
      }
      break;
    case 2:
      variant.setTime(value);
      break;
    }
  }

  public static void setAsDate(Variant variant,
                               long value, int timeZoneMode,
                               Calendar timeCalendar) {
    switch (timeZoneMode) {
    case 1:
      variant.setDate((timeCalendar != null) ? (value - timeCalendar.getTimeZone().getRawOffset()) :
                                               (value + Variant.getTimeZoneOffset()));
      break;
    case 3:
      if (timeCalendar == null) {
        variant.setEncodedDate((int)value);
      } else {
        setAsLocalDate(variant, value, timeCalendar);
      }
      break;
    case 2:
      variant.setDate(value);
      break;
    }
  }

}
