/*
 * Implements SQL scalar functions as static methods: date and time arithmetic and extraction,
 * string editing and Soundex, and numeric math over int, long, double and BigDecimal. The date
 * functions use the connection only to get its Calendar and Locale. They lock that Calendar while
 * they set and read it. TIMESTAMPDIFF runs through intervalDiff and TIMESTAMPADD through
 * addInterval, and both carry Timestamp nanoseconds alongside the millisecond time. The string
 * functions' BigDecimal overloads convert their numbers with toInt, which requires a whole value
 * within int range, and then call the int overload. RAND keeps one class-wide Random under the
 * class lock.
 */
package com.borland.datastore.driver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class DB_UTIL
{
  /**
   * Interval names accepted by TIMESTAMPDIFF and TIMESTAMPADD. They are matched with equals, so
   * spelling and case must be exact. Any other string yields 0 from intervalDiff and an unchanged
   * date from addInterval.
   */
  private static final String YEAR_UNIT = "SQL_TSI_YEAR";
  private static final String QUARTER_UNIT = "SQL_TSI_QUARTER";
  private static final String MONTH_UNIT = "SQL_TSI_MONTH";
  private static final String WEEK_UNIT = "SQL_TSI_WEEK";
  private static final String DAY_UNIT = "SQL_TSI_DAY";
  private static final String HOUR_UNIT = "SQL_TSI_HOUR";
  private static final String MINUTE_UNIT = "SQL_TSI_MINUTE";
  private static final String SECOND_UNIT = "SQL_TSI_SECOND";
  private static final String FRAC_SECOND_UNIT = "SQL_TSI_FRAC_SECOND";

  /**
   * Unit factors: intervalDiff uses them to reduce milliseconds step by step to coarser units, and
   * addInterval uses them to carry nanoseconds into seconds.
   */
  private static final int DAYS_PER_WEEK = 7;
  private static final int HOURS_PER_DAY = 24;
  private static final int MINUTES_PER_HOUR = 60;
  private static final int SECONDS_PER_MINUTE = 60;
  private static final int MILLIS_PER_SECOND = 1000;
  private static final int NANOS_PER_MILLI = 1000000;
  private static final int NANOS_PER_SECOND = 1000000000;
  /**
   * Filled with the JVM default locale the first time getLocale2 meets a connection without a
   * locale. Later changes to the JVM default are not picked up.
   */
  private static Locale defaultLocale = null;

  public static final int WEEK(Connection dummy, Date source)
  {
    // Each date function here locks the connection's Calendar, because its time is mutable state
    // between setTime and the following get.
    Calendar cal = getCalendar2(dummy);
    synchronized (cal)
    {
      cal.setTime(source);
      // WEEK_OF_YEAR depends on the Calendar's first-day-of-week and minimal-days-in-first-week
      // settings, so the same date can give different weeks under different locales.
      return cal.get(Calendar.WEEK_OF_YEAR);
    }
  }

  /**
   * Returns stop minus start in the named unit, truncated toward zero. Units from fractional
   * seconds to weeks come from the raw millisecond difference by successive integer division,
   * returning as soon as the requested unit is reached. Months, quarters and years instead compare
   * calendar fields and borrow one unit when the day, or the month and day, has not yet been
   * reached. nanos1 and nanos2 are the sub-second parts of stop and start and count only for
   * SQL_TSI_FRAC_SECOND.
   */
  private static final long intervalDiff(Connection con, String intervalType, java.util.Date stopDate, java.util.Date startDate, int nanos1, int nanos2)
  {
    // first, take the diff of the dates in milliseconds
    long timeDiff    = stopDate.getTime() - startDate.getTime();
    long millisDiff = timeDiff;

    if (intervalType.equals(FRAC_SECOND_UNIT)) {

      int         nanoDiff = (nanos1 - nanos2);

      // The result is in nanoseconds. Timestamp callers zero the nanos first, so millisDiff holds
      // only whole seconds and the fraction comes from the nanos. Example: stop at 1.5 s and start
      // at 0.2 s past the same minute give 1000 ms, so 1000 * 1000000 + (500000000 - 200000000) =
      // 1300000000.
      return (millisDiff * NANOS_PER_MILLI) + nanoDiff;
    }

    // Division truncates toward zero, so -1500 ms gives -1 second, not -2. Each coarser unit then
    // truncates the already truncated value: 90 minutes gives 1 hour.
    long secondDiff = millisDiff / MILLIS_PER_SECOND;

    if (intervalType.equals(SECOND_UNIT)) return secondDiff;

    long minuteDiff = secondDiff / SECONDS_PER_MINUTE;

    if (intervalType.equals(MINUTE_UNIT)) return minuteDiff;

    long hourDiff = minuteDiff / MINUTES_PER_HOUR;

    if (intervalType.equals(HOUR_UNIT)) return hourDiff;

    // Days are fixed 24-hour spans of elapsed time, so a span across a daylight-saving change can
    // count one day less than the calendar dates differ.
    long dayDiff = hourDiff / HOURS_PER_DAY;

    if (intervalType.equals(DAY_UNIT)) return dayDiff;

    long weekDiff = dayDiff / DAYS_PER_WEEK;

    if (intervalType.equals(WEEK_UNIT)) return weekDiff;

    // now work with months, years, and quarters

    Calendar cal = getCalendar2(con);

    boolean monthFlag = intervalType.equals(MONTH_UNIT);
    boolean quarterFlag = intervalType.equals(QUARTER_UNIT);

    int stopDay, stopMonth, stopYear;
    int startDay, startMonth, startYear;
    
    // Both dates' day, 0-based month and year are read inside one lock, so another thread cannot
    // reset the Calendar between the two readings.
    synchronized (cal)
    {
      cal.setTime(stopDate);
      stopDay = cal.get(Calendar.DAY_OF_MONTH);
      stopMonth = cal.get(Calendar.MONTH);
      stopYear = cal.get(Calendar.YEAR);
      
      cal.setTime(startDate);
      startDay = cal.get(Calendar.DAY_OF_MONTH);
      startMonth = cal.get(Calendar.MONTH);
      startYear = cal.get(Calendar.YEAR);
    }    

    // take month diff
    if (monthFlag)
    {
      // Whole month difference, then one month is borrowed when the stop day has not reached the
      // start day, toward zero in either direction. Example: start on day 31 of January and stop
      // on day 1 of March of the same year give 2 - 0 = 2, and 1 < 31 borrows down to 1.
      long monthDiff = stopMonth - startMonth + ( 12 * (stopYear - startYear));

      if (((monthDiff > 0) && (stopDay < startDay)) || ((monthDiff < 0) && (stopDay > startDay))) // if we wrapped around to the next month, borrow the month
      {
        monthDiff += (monthDiff > 0 ? -1 : 1);
      }

      return monthDiff;
    }

    // take quarter diff
    if (quarterFlag)
    {
      // Counts three-month steps between the month numbers, with Java division truncating toward
      // zero, plus four per year. The day borrow applies only when the month gap is an exact
      // multiple of three. Example: start on day 15 of February and stop on day 10 of May give (4
      // - 1) / 3 = 1 with remainder 0, and 10 < 15 borrows down to 0.
      long quarterDiff = ((stopMonth - startMonth) / 3) + ( 4 * (stopYear - startYear));

      if ((((stopMonth - startMonth) % 3) == 0)// no remainder months to worry about
      && (((quarterDiff > 0) && (stopDay < startDay)) || ((quarterDiff < 0) && (stopDay > startDay)))) // if we wrapped around to the next month, borrow the month
      {
        quarterDiff += (quarterDiff > 0 ? -1 : 1);
      }

      return quarterDiff;
    }

    // take year diff
    if (intervalType.equals(YEAR_UNIT))
    {
      // A year is borrowed when the stop's month and day fall before the start's within the year,
      // mirrored for negative differences; the same day one year on counts in full. Example: day
      // 15 of June to day 10 of June one year later gives 1, borrowed down to 0.
      long yearDiff = stopYear - startYear;

      if (((yearDiff > 0) && ((stopMonth < startMonth) // if we wrapped around to the next year, borrow the year
      || ((stopMonth == startMonth) && (stopDay < startDay))))
      || ((yearDiff < 0) && ((stopMonth > startMonth)
      || ((stopMonth == startMonth) && (stopDay > startDay)))))
      {
        yearDiff += (yearDiff > 0 ? -1 : 1);
      }
      return yearDiff;
    }

    // Reached only for an unrecognized interval name.
    return 0;
  }

  /**
   * Adds interval units to source with the connection's Calendar and writes the resulting
   * millisecond time into targetDate, which the caller supplies. interval must be whole and within
   * int range, as toInt requires. nanos is the sub-second part carried beside source. It changes
   * only for SQL_TSI_FRAC_SECOND, and the returned value is the new nanos. Calendar.add adjusts
   * larger fields, so one month added to day 31 lands on the last day of a shorter next month.
   */
  private static final int addInterval(Connection con, String intervalType, BigDecimal interval, java.util.Date source, int nanos, java.util.Date targetDate) throws SQLException
  {
    int count = toInt(interval);

    Calendar cal = getCalendar2(con);

    synchronized (cal) {
      cal.setTime(source);

      if (intervalType.equals(FRAC_SECOND_UNIT))
      {
        nanos += count;

        // Moves whole seconds out of the nanosecond sum and keeps 0 <= nanos < 1000000000. Integer
        // division truncates toward zero, so a negative sum needs one extra borrowed second.
        // Example: 100000000 plus -300000000 gives -200000000, and the division gives 0. nanos
        // then becomes 800000000, and -1 second is added.
        if ((nanos < 0) || (nanos >= NANOS_PER_SECOND))
        {
          int remainingSeconds = nanos / NANOS_PER_SECOND;
          nanos -= (remainingSeconds * NANOS_PER_SECOND);
          if (nanos < 0)
          {
            nanos += NANOS_PER_SECOND;
            remainingSeconds--;
          }

          cal.add(Calendar.SECOND, remainingSeconds);
        }
      } else if (intervalType.equals(SECOND_UNIT)) cal.add(Calendar.SECOND, count);
      else if (intervalType.equals(MINUTE_UNIT)) cal.add(Calendar.MINUTE, count);
      else if (intervalType.equals(HOUR_UNIT)) cal.add(Calendar.HOUR, count);
      else if (intervalType.equals(DAY_UNIT)) cal.add(Calendar.DAY_OF_YEAR, count);
      else if (intervalType.equals(WEEK_UNIT)) cal.add(Calendar.WEEK_OF_YEAR, count);
      else if (intervalType.equals(MONTH_UNIT)) cal.add(Calendar.MONTH, count);
      else if (intervalType.equals(QUARTER_UNIT)) cal.add(Calendar.MONTH, count * 3);
      else if (intervalType.equals(YEAR_UNIT)) cal.add(Calendar.YEAR, count);

      // Only the millisecond time is copied out. For a Timestamp target, setTime also derives
      // nanos from the milliseconds, which TIMESTAMPADD then overwrites with the returned value.
      targetDate.setTime(cal.getTime().getTime());
    }

    return nanos;
  }

  /**
   * Time and Date carry no separate nanos, so both sub-second arguments are 0. Any millisecond
   * part still counts through getTime.
   */
  public static final long TIMESTAMPDIFF(Connection con, String intervalType, java.sql.Time stopDate, java.sql.Time startDate)
  {
    return intervalDiff(con, intervalType, stopDate, startDate, 0, 0);
  }
  public static final long TIMESTAMPDIFF(Connection con, String intervalType, java.sql.Date stopDate, java.sql.Date startDate)
  {
    return intervalDiff(con, intervalType, stopDate, startDate, 0, 0);
  }
  /**
   * Timestamp.getTime already includes the milliseconds of the nanos. Zeroing them keeps the
   * fraction from being counted both there and in the nanos passed beside it. The caller's
   * Timestamps are changed in place for the call and then given their nanos back.
   */
  public static final long TIMESTAMPDIFF(Connection con, String intervalType, java.sql.Timestamp stopDate, java.sql.Timestamp startDate)
  {
    int stopNanos = stopDate.getNanos();
    int startNanos = startDate.getNanos();

    stopDate.setNanos(0);
    startDate.setNanos(0);

    long  result = intervalDiff(con, intervalType, stopDate, startDate, stopNanos, startNanos);

    stopDate.setNanos(stopNanos);
    startDate.setNanos(startNanos);

    return result;
  }

  public static final java.sql.Date TIMESTAMPADD
    (Connection con, String intervalType, BigDecimal interval, java.sql.Date tsTemplate)
      throws SQLException
  {
    // A null template or interval yields SQL NULL. The nanos returned by addInterval are dropped,
    // so a SQL_TSI_FRAC_SECOND amount affects only the whole seconds it carries: 1500000000 adds 1
    // second.
    if ((tsTemplate == null) || (interval == null)) return null;

    java.sql.Date   result = new java.sql.Date( 0L );
    addInterval( con, intervalType, interval, tsTemplate, 0, result );
    return result;
  }
  public static final java.sql.Time TIMESTAMPADD
    (Connection con, String intervalType, BigDecimal interval, java.sql.Time tsTemplate)
      throws SQLException
  {
    if ((tsTemplate == null) || (interval == null)) return null;

    java.sql.Time   result = new java.sql.Time( 0L );
    addInterval( con, intervalType, interval, tsTemplate, 0, result );
    return result;
  }
  public static final java.sql.Timestamp TIMESTAMPADD(Connection con, String intervalType, BigDecimal interval, java.sql.Timestamp rawTargetDate)
    throws SQLException
  {
    if ((rawTargetDate == null) || (interval == null)) return null;

    // Same scheme as the Timestamp TIMESTAMPDIFF: the input's nanos are zeroed so addInterval
    // works on whole-second milliseconds and the fraction travels separately. Afterwards the input
    // gets its nanos back and the result gets the adjusted ones.
    int rawNanos = rawTargetDate.getNanos();
    rawTargetDate.setNanos(0);

    java.sql.Timestamp result = new java.sql.Timestamp(0L);

    int newNanos =
      addInterval(con, intervalType, interval, rawTargetDate, rawNanos, result);

    rawTargetDate.setNanos(rawNanos);
    result.setNanos(newNanos);

    return result;
  }
  public static final int QUARTER(Connection con, Date source)
  {
    Calendar cal = getCalendar2(con);
    synchronized (cal)
    {
      cal.setTime(source);
      return monthToQuarter(cal.get(Calendar.MONTH));
    }
  }
  /**
   * Calendar.MONTH is 0-based, so months 0 to 2 give quarter 1 and 9 to 11 give quarter 4.
   */
  private static final int monthToQuarter(int monthNumber)
  {
    return 1 + (monthNumber / 3);
  }

  public static final String MONTHNAME(Connection con, Date source)
  {
    Calendar cal = getCalendar2(con);

    int month;
    
    synchronized (cal)
    {
      cal.setTime(source);
      month = cal.get(Calendar.MONTH);
    }

    // getMonths is indexed by the same 0-based Calendar.MONTH value. The language comes from the
    // connection's locale or the cached JVM default.
    return new DateFormatSymbols(getLocale2(con)).getMonths()[month];
  }

  public static final int DAYOFYEAR(Connection con, Date source)
  {
    Calendar cal = getCalendar2(con);

    synchronized (cal)
    {
      cal.setTime(source);
      return cal.get(Calendar.DAY_OF_YEAR);
    }
  }
  public static final int DAYOFWEEK(Connection con, Date source)
  {
    Calendar cal = getCalendar2(con);

    synchronized (cal)
    {
      cal.setTime(source);
      return cal.get(Calendar.DAY_OF_WEEK);
    }
  }
  public static final String DAYNAME(Connection con, Date source)
  {
    Calendar cal = getCalendar2(con);

    int day;
    
    synchronized (cal)
    {
      cal.setTime(source);
      day = cal.get(Calendar.DAY_OF_WEEK);
    }

    // DAY_OF_WEEK runs from 1 for Sunday to 7, which matches the indexes of getWeekdays, whose
    // index 0 is unused.
    return new DateFormatSymbols(getLocale2(con)).getWeekdays()[day];
  }
  private static Calendar getCalendar2(Connection con)
  {
    // Requires an LDriverConnection; any other Connection fails here with ClassCastException.
    return ((LDriverConnection)con).getCon().getCalendar();
  }
  private static Locale getLocale2(Connection con)
  {
    Locale  result = ((LDriverConnection)con).getCon().getLocale();
    if ( result == null )
    {
      if ( defaultLocale == null ) { defaultLocale = Locale.getDefault(); }
      result = defaultLocale;
    }

    return result;
  }
  public static final String SPACE(BigDecimal count) throws SQLException
  {
    if (count == null) return null;

    return SPACE(toInt(count));
  }
  public static final String SPACE(int count)
  {
    // A zero or negative count yields an empty string rather than an error.
    if (count <= 0) { return ""; }

    char[] buffer = new char[count];

    for (int i = 0; i < buffer.length; i++)
    {
      buffer[i] = ' ';
    }

    return new String(buffer);
  }
  /**
   * Builds a four-character code. The first character of the lowercased input is kept as it is,
   * followed by up to three digits for the consonant groups of the later characters, padded with
   * '0'. Null or empty input gives "0000". Example: "Robert" gives r, skips o, b=1, skips e, r=6,
   * t=3, so "r163".
   */
  public static String SOUNDEX(String source)
  {
    char[]  result = new char[ 4 ];
    result[ 3 ] = '0';
    result[ 2 ] = '0';
    result[ 1 ] = '0';
    result[ 0 ] = '0';

    if ( source == null || source.length() <= 0 )    { return new String( result ); }
    
    source = source.toLowerCase();

    result[ 0 ] = source.charAt( 0 );
    int idx = 1;
    // prevCode suppresses a digit equal to the one just before it. Vowels, h, w, y and any
    // non-letter reset it to '*', so the same digit on both sides of them is emitted twice. The
    // first character's own group is not seeded here.
    int prevCode = '*';

    for ( int ch = 1; ch < source.length(); ch++ )
    {
      char    original = source.charAt( ch );
      int     code = '*';

      switch ( original )
      {
      case 'b':         case 'f':         case 'p':         case 'v':   code = '1';   break;
      case 'c':         case 'g':         case 'j':         case 'k':   code = '2';   break;
      case 'q':         case 's':         case 'x':         case 'z':   code = '2';   break;
      case 'd':         case 't':                                       code = '3';   break;
      case 'l':                                                         code = '4';   break;
      case 'm':         case 'n':                                       code = '5';   break;
      case 'r':                                                         code = '6';   break;

      default:          case 'a':         case 'e':         case 'i':   code = '*';   break;
      case 'o':         case 'u':         case 'y':         case 'h':   code = '*';   break;
      case 'w':                                                         code = '*';   break;
      }

      if ( code == prevCode ) { code = '*'; }
      prevCode = code;

      if ( code != '*' )
      {
        result[ idx ] = (char) code;
        idx++;
        // Stops once positions 1 to 3 are filled; later characters are ignored.
        if ( idx > 3 ) { break; }
      }
    }

    return new String( result );
  }
  public static final String RIGHT_STRING(String source, BigDecimal length) throws SQLException { return RIGHT(source, length); }
  public static final String RIGHT_STRING(String source, int length) { return RIGHT(source, length); }
  public static final String RIGHT(String source, BigDecimal length) throws SQLException
  {
    if (source == null || length == null) return null;

    return RIGHT(source, toInt(length));
  }
  public static final String RIGHT(String source, int length)
  {
    if (source == null) return null;

    // The start index is clamped into 0..length. A length beyond the string returns all of it, and
    // a negative length returns an empty string. Example: "abcdef" with 2 starts at 4 and gives
    // "ef".
    int start = source.length() - length;
    if (start < 0) start = 0;
    if (start > source.length()) start = source.length();

    return source.substring(start);
  }
  public static final String REPLACE(String source, String fromString, String toString)
  {
    // Any null argument yields null. The loop replaces non-overlapping matches left to right,
    // resuming after each one. An empty fromString matches nothing, so the source comes back
    // unchanged. Example: "aaa" with "aa" to "b" gives "ba".
    if (source == null || fromString == null || toString == null) return null;

    StringBuffer sb = new StringBuffer(source.length() + 256);

    int startDex = 0;
    int dex = source.indexOf(fromString);

    while (dex >= 0 && fromString.length() > 0)
    {
      sb.append(source.substring(startDex, dex));
      sb.append(toString);
      startDex = dex + fromString.length();
      dex = source.indexOf(fromString, startDex);
    }

    sb.append(source.substring(startDex));

    return sb.toString();
  }
  public static final String REPEAT(String source, BigDecimal times) throws SQLException
  {
    if (source == null || times == null) return null;

    return REPEAT(source, toInt(times));
  }
  public static final String REPEAT(String source, int times)
  {
    if (source == null) return null;

    StringBuffer sb = new StringBuffer(source.length() * times);

    for (int i = 0; i < times; i++) sb.append(source);

    return sb.toString();
  }
  public static final String LEFT_STRING(String source, BigDecimal length) throws SQLException { return LEFT(source, length); }
  public static final String LEFT_STRING(String source, int length) { return LEFT(source, length); }
  public static final String LEFT(String source, BigDecimal length) throws SQLException
  {
    if (source == null || length == null) return null;

    return LEFT(source, toInt(length));
  }
  public static final String LEFT(String source, int length)
  {
    if (source == null) return null;

    // length is clamped into 0..source length, so out-of-range lengths give an empty or a whole
    // string instead of an exception.
    if (length < 0) length = 0;
    if (length > source.length()) length = source.length();

    return source.substring(0, length);
  }
  public static final String INSERT_STRING(String source, BigDecimal start, BigDecimal length, String addString)
    throws SQLException
  { return INSERT(source, start, length, addString); }
  public static final String INSERT_STRING(String source, int start, int length, String addString)
  { return INSERT(source, start, length, addString); }
  public static final String INSERT(String source, BigDecimal start, BigDecimal length, String addString) throws SQLException
  {
    if (source == null || addString == null || start == null || length == null)
      return null;

    return INSERT(source, toInt(start), toInt(length), addString);
  }
  /**
   * start is 1-based, and the length characters starting there are replaced by addString. A start
   * below 1 inserts at the front and replaces nothing. A start past the end appends. A length
   * running past the end is cut at the end. Example: "abcdef", 2, 3, "XY" keeps "a", drops "bcd"
   * and gives "aXYef".
   */
  public static final String INSERT(String source, int start, int length, String addString)
  {
    if (source == null || addString == null) return null;

    start--;

    if (start < 0)
    {
      length = 0;
      start = 0;
    }

    if (start >= source.length()) start = source.length();
    if (start + length > source.length()) length = source.length() - start;

    StringBuffer sb = new StringBuffer(source.length() + addString.length() - length);

    sb.append(source.substring(0, start));
    sb.append(addString);
    sb.append(source.substring(start + length));

    return sb.toString();
  }
  /**
   * Counts positions where the two Soundex codes agree, from 0 to 4. The first position compares
   * the lowercased letters themselves. Null and empty inputs both give "0000", so two empty
   * strings score 4.
   */
  public static int DIFFERENCE(String left, String right)
  {
    String leftCode = SOUNDEX(left);
    String rightCode = SOUNDEX(right);
    int result = 0;
    
    for (int i = 0; i < 4; i++)
    {
      if (leftCode.charAt(i) == rightCode.charAt(i)) result++;
    }

    return result;
  }

  public static final String CHAR(BigDecimal source) throws SQLException { return TO_CHAR(source); }
  public static final String CHAR(int source) { return TO_CHAR(source); }
  
  public static final String TO_CHAR(BigDecimal source) throws SQLException
  {
    // Values outside 0..255 give null without conversion. Values inside must still be whole, as
    // toInt requires.
    if (source == null || source.compareTo(new BigDecimal(0)) < 0 || source.compareTo(new BigDecimal(255)) > 0)
      return null;

    return TO_CHAR(toInt(source));
  }
  public static final String TO_CHAR(int source)
  {
    // The code becomes one char of that value, which for 0..255 is the Latin-1 character with that
    // code.
    if (source < 0 || source > 255) return null;

    char[] buffer = new char[1];
    buffer[0] = (char) source;

    return new String(buffer);
  }

  public static final int ASCII(String source)
  {
    if (source == null || source.length() == 0) return -1;

    char c = source.charAt(0);

    if (c < '\0' && c >= '\u00ff') return -1;

    return c;
  }

  /**
   * Negative decimalPlaces clear that many low digits, and pow ends as 10 to the power of
   * -decimalPlaces. Java's % keeps the dividend's sign, so this truncates toward zero. Example:
   * 1234 with -2 gives 1234 - 34 = 1200, and -1234 gives -1234 - (-34) = -1200. Zero or positive
   * places return an integer unchanged.
   */
  public static final int TRUNCATE(int value, int decimalPlaces)
  {
    if(decimalPlaces >= 0) return value;
    decimalPlaces = -decimalPlaces;
    int pow = 10;
    for(int i = 1; i < decimalPlaces; i++)
      pow *= 10;
    return value - value % pow;
  }

 public static final long TRUNCATE(long value, int decimalPlaces)
  {
    if(decimalPlaces >= 0) return value;
    decimalPlaces = -decimalPlaces;
    long pow = 10L;
    for(int i = 1; i < decimalPlaces; i++)
      pow *= 10L;
    return value - value % pow;
  }

  public static final BigDecimal TRUNCATE(BigDecimal value, BigDecimal decimalPlaces) throws SQLException
  {
    if (decimalPlaces == null || value == null) return null;
    int places = toInt(decimalPlaces);
    // Floor for positive values and ceiling for negative ones both truncate toward zero. Negative
    // places shift the point left, cut the fraction and shift back. Example: 1234.5 with -2
    // becomes 12.345, then 12, then 1200.
    int mode = (value.signum() < 0) ? BigDecimal.ROUND_CEILING : BigDecimal.ROUND_FLOOR;

    if (places >= 0) return value.setScale(places, mode);
    else return value.movePointRight(places).setScale(0, mode).movePointLeft(places);
  }

  public static final double TRUNCATE(double value, int decimalPlaces)
  {
    if (decimalPlaces == 0)
    {
      return (value < 0) ? Math.ceil(value) : Math.floor(value);
    }
    else
    {
      // Scales by 10 to the decimalPlaces, truncates toward zero and scales back. Negative places
      // scale down, so 1234.0 with -2 gives 12.34, then 12, then 1200. Results carry the usual
      // double rounding error.
      double multiplier = Math.pow((double) 10, decimalPlaces);
      value *= multiplier;
      value = (value < 0) ? Math.ceil(value) : Math.floor(value);

      return value / multiplier;
    }
  }

  public static final double TAN(double arg)
  {
    return Math.tan(arg);
  }

  public static final double SQRT(double arg)
  {
    return Math.sqrt(arg);
  }

  public static final double SIN(double arg)
  {
    return Math.sin(arg);
  }
  
  public static final int SIGN(int arg)
  {
    return (arg == 0) ? 0 : (arg < 0) ? -1 : 1;
  }

  public static final int SIGN(long arg)
  {
    return (arg == 0) ? 0 : (arg < 0) ? -1 : 1;
  }

  public static final int SIGN(BigDecimal arg)
  {
    return arg.signum();
  }

  public static final int SIGN(double arg)
  {
    return (arg == 0) ? 0 : (arg < 0) ? -1 : 1;
  }

  /**
   * Rounds to a multiple of 10 to the power of -places by adding half the step and then
   * truncating. Positive values add pow/2 and others add -pow/2 + 1, so ties go toward positive
   * infinity: 15 with -1 gives 20 - 0 = 20, and -15 gives -19 - (-9) = -10. Zero or positive
   * places return arg unchanged.
   */
  public static final int ROUND(int arg, int places)
  {
    if (places >= 0) return arg;

	places = -places;
 
	int pow = 10;
	for(int i = 1; i < places; i++)
	  pow *= 10;
    int half_pow = pow >> 1;

    if(arg > 0) arg += half_pow;
    else arg += -half_pow + 1;
    return arg - arg % pow;
  }
 
  public static final long ROUND(long arg, int places)
  {
    if (places >= 0) return arg;

	places = -places;
 
	long pow = 10L;
	for(int i = 1; i < places; i++)
	  pow *= 10L;
    long half_pow = pow >> 1;

    if(arg > 0) arg += half_pow;
    else arg += -half_pow + 1;
    return arg - arg % pow;
  }

  public static final BigDecimal ROUND(BigDecimal value, BigDecimal decimalPlaces) throws SQLException
  {
    if (decimalPlaces == null || value == null) return null;
    int places = toInt(decimalPlaces);
    // HALF_UP for positive values and HALF_DOWN for negative ones both send ties toward positive
    // infinity, matching the int and long overloads: 2.5 becomes 3 and -2.5 becomes -2. Negative
    // places use the same shift, round and shift-back as TRUNCATE.
    int mode = (value.signum() < 0) ? BigDecimal.ROUND_HALF_DOWN : BigDecimal.ROUND_HALF_UP;

    if (places >= 0) return value.setScale(places, mode);
    else return value.movePointRight(places).setScale(0, mode).movePointLeft(places);
  }

  /**
   * Math.round sends ties toward positive infinity and returns a long, so results beyond long
   * range are clamped to its limits. Other places scale by 10 to the decimalPlaces before
   * rounding.
   */
  public static final double ROUND(double value, int decimalPlaces)
  {
    if (decimalPlaces == 0)
    {
      return Math.round(value);
    }
    else
    {
      double multiplier = Math.pow((double) 10, decimalPlaces);
      
      return ((double) Math.round(value * multiplier)) / multiplier;
    }
  }

  // one shared Random for the whole class, guarded by the class lock

  private static Random random = null;

  /**
   * A seed with a nonzero fraction goes to normalizeScale's overflow call. A null seed falls back
   * to the unseeded sequence.
   */
  public static final synchronized double RAND(BigDecimal seed) throws SQLException
  {
    normalizeScale( seed );
    if (seed == null) return RAND();
    else
    {
      return RAND(seed.longValue());
    }
  }
  public static final synchronized double RAND(long seed)
  {
    // Reseeding the shared Random makes one seed always return the same value. It also restarts
    // the sequence that later unseeded RAND() calls continue.
    if (random == null) random = new Random(seed);
    else random.setSeed(seed);

    return random.nextDouble();
  }
  public static final synchronized double RAND()
  {
    // Created once without a seed. Later calls continue the sequence, unless a seeded call has
    // reseeded it.
    if (random == null) random = new Random();

    return random.nextDouble();
  }

  public static final double RADIANS(double arg)
  {
    return (arg / 180 * Math.PI);
  }

  public static final double POWER(double base, double exponent)
  {
    return Math.pow(base, exponent);
  }

  public static final double PI()
  {
    return Math.PI;
  }

  public static final int MOD(int arg0, int arg1)
  {
     return arg0 % arg1;
  }

  public static final long MOD(long arg0, long arg1)
  {
     return arg0 % arg1;
  }

  public static final BigDecimal MOD(BigDecimal arg0, BigDecimal arg1) throws SQLException
  {
     normalizeScale( arg0 );
     normalizeScale( arg1 );

     if (arg0 == null || arg1 == null) return null;
     // Computes arg0 - trunc(arg0 / arg1) * arg1, so the result takes the sign of arg0, like
     // Java's %. The quotient is rounded down at arg0's scale and then cut to a whole number.
     // Example: -7 and 3 give a quotient of -2 and a result of -7 + 6 = -1.
     return arg0.subtract(arg0.divide(arg1, BigDecimal.ROUND_DOWN).setScale(0, BigDecimal.ROUND_DOWN).multiply(arg1));
  }
  /**
   * Converts a whole BigDecimal to int. A nonzero fraction ends at normalizeScale's overflow call.
   * A value outside int range has an intValue that wraps, so rebuilding it at the original scale
   * and comparing catches it for SqlState.throwNumericOverflow. A null source gives 0. Example:
   * 3.00 gives 3, which is rebuilt as 3.00 and accepted.
   */
  private static final int toInt(BigDecimal source) throws SQLException
  {
    normalizeScale( source );
    if (source == null) return 0;
    
    int result = source.intValue();
    BigDecimal  resultDecimal = new BigDecimal( String.valueOf( result ) ).setScale( source.scale() );
    if ( !source.equals( resultDecimal ) ) { SqlState.throwNumericOverflow(); }
    
    return result;
  }
  // only checks that the value has no fractional part; the caller's value is not changed
  private static final void normalizeScale(BigDecimal source) throws SQLException
  {
    if ( source != null )
    {
      if ( source.scale() != 0 )
      {
        try {
          // setScale(0) without a rounding mode throws ArithmeticException when nonzero digits
          // would be lost. 2.50 therefore reaches throwDecimalOverflow, while 2.00 passes.
          source = source.setScale( 0 );
        } catch (ArithmeticException ae)
        {
          SqlState.throwDecimalOverflow( source );
        }
      }
    }
  }

  public static final double LOG10(double arg)
  {
    // Base-10 logarithm by change of base, so exact powers of ten may come out slightly off
    // through double rounding.
    return Math.log(arg) / Math.log(10);
  }

  public static final double LOG(double arg)
  {
    return Math.log(arg);
  }

  /**
   * Integers are already whole, so the int and long FLOOR and CEILING return their argument
   * unchanged.
   */
  public static final int FLOOR(int arg)
  {
     return arg;
  }

  public static final long FLOOR(long arg)
  {
     return arg;
  }

  public static final BigDecimal FLOOR(BigDecimal arg)
  {
     // ROUND_FLOOR moves toward negative infinity, so -2.5 becomes -3, and CEILING's ROUND_CEILING
     // turns it into -2.
     return arg.setScale(0, BigDecimal.ROUND_FLOOR);
  }

  public static final double FLOOR(double arg0)
  {
    return Math.floor(arg0);
  }

  public static final double EXP(double arg)
  {
     return Math.exp(arg);
  }

  public static final double DEGREES(double arg0)
  {
    return arg0 * 180 / Math.PI;
  }

  public static final double COT(double arg)
  {
    // At 0 Math.tan is 0, so the result is positive infinity rather than an error.
    return 1 / Math.tan(arg);
  }

  public static final double COS(double arg)
  {
    return Math.cos(arg);
  }

  public static final int CEILING(int arg)
  {
     return arg;
  }

 public static final long CEILING(long arg)
  {
     return arg;
  }

  public static final BigDecimal CEILING(BigDecimal arg)
  {
     return arg.setScale(0, BigDecimal.ROUND_CEILING);
  }

  public static final double CEILING(double arg0)
  {
    return Math.ceil(arg0);
  }

  public static final double ATAN2(double arg0, double arg1)
  {
    return Math.atan2(arg0, arg1);
  }

  public static final double ATAN(double arg)
  {
    return Math.atan(arg);
  }

  public static final double ASIN(double arg)
  {
     return Math.asin(arg);
  }

 public static final double ACOS(double arg)
  {
     return Math.acos(arg);
  }
}
