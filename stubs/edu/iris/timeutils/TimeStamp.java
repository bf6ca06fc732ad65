// Stand-in for edu.iris.timeutils.TimeStamp, which no registry serves: a java.sql.Timestamp read from and written as "yyyy-MM-dd HH:mm:ss.s" in UTC.
package edu.iris.timeutils;

import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time (UTC, as in SEED data records) that the server's commands
 * give as <code>yyyy-MM-dd HH:mm:ss.s</code>: date, one space, time of day,
 * and an optional fraction of a second of 1 to 9 digits.
 */
public class TimeStamp extends Timestamp {

	private static final Pattern FORMAT = Pattern.compile(
		"(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?");

	/**
	 * @param ms milliseconds since 1970-01-01 00:00:00 UTC
	 */
	public TimeStamp(long ms) {
		super(ms);
	}

	/**
	 * Build a TimeStamp from <code>yyyy-MM-dd HH:mm:ss.s</code> (UTC).
	 * @return the TimeStamp, or null if the string is not such a date and time
	 */
	public static TimeStamp buildTimestamp(String dateTime) {
		if (dateTime == null) return null;
		Matcher m = FORMAT.matcher(dateTime.trim());
		if (!m.matches()) return null;
		LocalDateTime ldt;
		try {
			ldt = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
				Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
				Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		} catch (DateTimeException dtEx) {
			return null;
		}
		TimeStamp ts = new TimeStamp(ldt.toEpochSecond(ZoneOffset.UTC) * 1000);
		if (m.group(7) != null)
			ts.setNanos(Integer.parseInt((m.group(7) + "00000000").substring(0, 9)));
		return ts;
	}

	/**
	 * @return the time as <code>yyyy-MM-dd HH:mm:ss.ssss</code> (UTC, to 0.1 ms as in SEED)
	 */
	public String getDateTime() {
		LocalDateTime ldt = LocalDateTime.ofEpochSecond(Math.floorDiv(getTime(), 1000L), 0, ZoneOffset.UTC);
		return String.format("%04d-%02d-%02d %02d:%02d:%02d.%04d", ldt.getYear(), ldt.getMonthValue(),
			ldt.getDayOfMonth(), ldt.getHour(), ldt.getMinute(), ldt.getSecond(), getNanos() / 100000);
	}

	/**
	 * @return getDateTime(), so that what the server lists (GETI) can be given back to GETB
	 */
	public String toString() {
		return getDateTime();
	}

	/**
	 * @return the same point in time as a java.util.Date
	 */
	public Date toDate() {
		return new Date(getTime());
	}
}
