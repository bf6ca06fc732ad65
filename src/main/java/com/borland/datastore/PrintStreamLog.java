/*
 * A PrintStream that also acts as a PrintLog. When it is built with a non-null tag, every println
 * is followed by a "YYYY-MM-DD HH:MM:SS| " prefix, so each new line starts with a timestamp.
 * printTimestamp writes the current time into the shared buffer through appendNumber and keeps the
 * text in timestampPrefix.
 */
package com.borland.datastore;

import com.borland.jb.util.FastStringBuffer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;

public class PrintStreamLog
    extends PrintStream
    implements PrintLog {

  PrintStream stream;

  private String tag;
  FastStringBuffer buffer;
  private String timestampPrefix;
  private long lastTimestampMillis;
  private Timestamp timestamp = new Timestamp(0L);

  private final void printTimestamp(PrintLog stream) {
    if (stream == null) {
      return;
    }

    long timestampMillis = System.currentTimeMillis();
    // The prefix is rebuilt only when the clock is more than 1000 ms past lastTimestampMillis;
    // otherwise the stored timestampPrefix is printed again.
    if (timestampMillis - lastTimestampMillis > 1000) {
      timestamp.setTime(timestampMillis);

      int year = timestamp.getYear() + 1900;
      int month = timestamp.getMonth() + 1;
      int day = timestamp.getDate();
      int hour = timestamp.getHours();
      int minute = timestamp.getMinutes();
      int second = timestamp.getSeconds();

      buffer.setLength(0);
      appendNumber(year);
      buffer.append('-');
      appendNumber(month);
      buffer.append('-');
      appendNumber(day);
      buffer.append(' ');

      appendNumber(hour);
      buffer.append(':');
      appendNumber(minute);
      buffer.append(':');
      appendNumber(second);
      buffer.append('|');
      buffer.append(' ');

      timestampPrefix = buffer.toString();
    }
    stream.print(timestampPrefix);
  }

  /**
   * Values above 99 get four digits and smaller values get two zero-padded digits. For example,
   * 2024 gives 2, 0, 2, 4 (via 2024%1000=24, 24/100=0), and 7 gives "07".
   */
  private final void appendNumber(int number) {
    if (number > 99) {
      buffer.append( (char) (number / 1000 + '0'));
      number = number % 1000;
      buffer.append( (char) (number / 100 + '0'));
      number = number % 100;
    }
    buffer.append( (char) (number / 10 + '0'));
    number = number % 10;
    buffer.append( (char) (number + '0'));
  }

  public final void println(String s) {
    print(s);

    println();
  }

  /**
   * The prefix is printed after the line break, so it heads the next line rather than the one just
   * ended. println(String) also goes through here.
   */
  public final void println() {
    super.println();

    if (tag != null) {
      printTimestamp(this);
    }
  }

  public void printStackTrace(Throwable throwable) {
    throwable.printStackTrace(this);
  }

  public PrintStreamLog(OutputStream out, String tag) {
    super(out);

    buffer = new FastStringBuffer();
    this.tag = tag;
  }

  public Object getPrintLogObject() {
    return stream;
  }

}
