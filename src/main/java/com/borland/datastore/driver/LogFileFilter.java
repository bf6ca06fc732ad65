package com.borland.datastore.driver;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class filters a directory listing for server log files
 * named datastoreserver_log_ followed by digits.
 */

class LogFileFilter implements FilenameFilter {

  /**
   * Offset that fixes the expected name length and the range
   * of characters that must be digits.
   */
  private int yearLength;

  /**
   * Accepts names that begin with datastoreserver_log_, have the
   * expected length and hold only digits in the checked range.
   */
  public boolean
  accept(File dir, String file) {
    boolean got = false;

    // The name must be exactly 10 + yearLength characters long. For example, yearLength 20
    // requires a length of 30.
    if (file.startsWith("datastoreserver_log_") &&
        file.length() == 10 + yearLength) {
      got = true;
      parse: {
        // The range ends at index yearLength + 9, which is the last character of a name of the
        // required length.
        for (int i = yearLength; i < yearLength + 10; ++i) {
          char c = file.charAt(i);
          if (c < '0' || c > '9') {
            got = false;
            break parse;
          }
        }
      }
    }
    return got;
  }

  LogFileFilter(int yearLength) {
    this.yearLength = yearLength;
  }
}
