/*
 * Returns the JDBC DriverManager log writer, or the older log stream when no writer is set, and
 * null if either call throws.
 */
package com.borland.datastore;

import java.io.PrintWriter;
import java.sql.DriverManager;

class DriverLogWriter {
  static final Object getLogWriter() {
    try {
      PrintWriter writer = DriverManager.getLogWriter();
      if (writer != null) {
        return writer;
      } else {
        return java.sql.DriverManager.getLogStream();
      }
    } catch (Throwable error) {
      return null;
    }
  }
}
