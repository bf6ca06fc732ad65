/*
 * Writes a trace of SQL activity (connects, prepares, parameter sets, executes, commits, rollbacks
 * and exceptions) to a PrintLogContext. Most event methods first call logHeader, which prints a
 * legend once when the context has logInit set, then build a line prefixed with the thread,
 * connection and statement hash codes in hex. The prefix helpers keep the last hash of each kind
 * in static fields shared by all callers and print a placeholder when it repeats. setLogFilters
 * turns a number or a list of filter names into a bit mask and hands it to the context.
 */
package com.borland.datastore.query;

import com.borland.datastore.PrintLogContext;
import com.borland.dx.dataset.Variant;

import java.io.PrintWriter;
import java.util.StringTokenizer;

public class SqlLog {
  /**
   * Set once the legend has been printed and never reset here, so the legend appears at most once
   * while the class is loaded, whichever context triggers it.
   */
  private static boolean initialized;

  /**
   * Names accepted by setLogFilters and listed in the legend. ERRORS maps to 192, which also sets
   * LOCK_ERRORS' bit 128, so selecting ERRORS implies LOCK_ERRORS.
   */
  private static String[] filterNames = {
        "INIT",
        "CONNECT",
        "PREPARE",
        "SET_PARAMETER",
        "EXECUTE",
        "TRANSACTIONS",
        "ERRORS",
        "LOCK_ERRORS",
        "XA",
        "SYSTEM",
        "MIRROR"
  };

  // filter bits, in the same order as filterNames
  private static int[] filterValues = {
        1,
        2,
        4,
        8,
        16,
        32,
        192,
        128,
        256,
        1024,
        512,
  };
  /**
   * Printed in place of a hex hash when the thread, connection or statement is the same as on the
   * previous prefixed line.
   */
  private static String unchangedPrefix = "   \"    :";
  /**
   * Last hash codes seen, shared by all threads and contexts; each prefix helper compares against
   * its own field and then updates it.
   */
  private static int lastConnectionHash;
  private static int lastStatementHash;
  private static int lastThreadHash;

  /**
   * Writes to the extra PrintWriter when one is given, and always to the log context.
   */
  public static final void println(PrintLogContext logCxt, PrintWriter log,
                                   String message) {
    if (log != null) {
      log.println(message);
    }
    logCxt.println(message);
  }

  public static final void println(PrintLogContext logCxt,
                                   PrintWriter log,
                                   Object connection,
                                   String message) {
    println(logCxt, log,
            threadPrefix() + connectionPrefix(connection) + message);
  }


  /**
   * Unlike the overload above, writes only to the context; commit, rollback and xaOpen go through
   * here.
   */
  public static final void println(PrintLogContext logCxt,
                                   Object connection,
                                   String message) {
    logCxt.println(threadPrefix() + connectionPrefix(connection) + message);
  }


  /**
   * Only the first character is checked: "16" counts as numeric, "XA" and the empty string do not,
   * and a value such as "1x" passes and then makes Integer.parseInt throw NumberFormatException.
   */
  private static final boolean isNumeric(String s) {
    if (s.length() > 0) {
      return s.charAt(0) >= '0' && s.charAt(0) <= '9';
    }
    return false;
  }

  /**
   * Exact, case-sensitive match against filterNames; an unknown name returns 0, which
   * setLogFilters uses to detect it.
   */
  private static int filterValue(String name) {
    for (int i = 0; i < filterNames.length; i++) {
      if (filterNames[i].equals(name)) {
        return filterValues[i];
      }
    }
    return 0;
  }

  /**
   * A leading digit means the whole option is a decimal mask. Otherwise names separated by commas
   * or semicolons are ORed, so "PREPARE,EXECUTE" gives 4 | 16 = 20. Unknown names add nothing and
   * are reported when logErrors is set; an empty option yields 0.
   */
  public static final void setLogFilters(PrintLogContext cxt, String option) {
    int filter = 0;
    if (isNumeric(option)) {
      filter = Integer.parseInt(option);
    }
    else {
      // Otherwise treat it as a string or comma delimited string of values
      StringTokenizer st = new StringTokenizer(option, ",;");
      while (st.hasMoreTokens()) {
        String optionValue = st.nextToken().toString();
        int sqlHash = filterValue(optionValue);
        filter |= sqlHash;
        if (sqlHash == 0 && cxt.logErrors) {
          cxt.println("Unknown logFilter option:  " + optionValue);
        }
      }
    }
    cxt.setFilter(filter);
  }

  static final void logExecuteCounts(PrintLogContext cxt,
                                     Object connection,
                                     Object statement,
                                     long row,
                                     long cnt) {
    logHeader(cxt);
    cxt.println(prefix(connection, statement) +
                           "Execute updateCount:  " + cnt+
                           " rowCount:  " + row);
  }


  public static final void prepare(PrintLogContext cxt,
                                                   Object connection,
                                                   Object statement,
                                                   String sqlText) {
    logHeader(cxt);
    cxt.println(prefix(connection, statement) +
                           "Prepare:  " + sqlText);
  }

  final static void logExecute(PrintLogContext cxt,
                                                   Object connection,
                                                   Object statement,
                                                   String sqlText) {
    logHeader(cxt);
    cxt.println(prefix(connection, statement) +
                           "Execute:  " + sqlText);
  }


  final static void logSet(PrintLogContext cxt,
                                               Object connection,
                                               Object statement,
                                               int param,
                                               Variant value) {
    logHeader(cxt);
    cxt.println(prefix(connection, statement) +
                           "Set:  " + param + " value:  " + (value == null ? "NULL" : value.toString()));


  }

  /**
   * Falls back to toString when the exception has no message. The line and the stack trace are
   * printed while holding the context's multiplex object, so other code locking the same object
   * cannot interleave output between them.
   */
  public static final void ex(PrintLogContext cxt,
                                              Throwable ex) {
    logHeader(cxt);
    String message = ex.getMessage();
    message = (message != null) ? message : ex.toString();
    synchronized (cxt.getPrintLogMultiplex()) {
      cxt.println(threadPrefix() + "Exception: " + message);
      cxt.printStackTrace(ex);
    }
  }


  public static final void connect(PrintLogContext cxt,
                                                   Object datastore,
                                                   String connDescription) {
    logHeader(cxt);
    cxt.println(threadPrefix() + connectionPrefix(datastore) +
                           "Connect: " + connDescription);
  }

  public static final void close(PrintLogContext cxt,
                                                 Object datastore,
                                                 String connDescription) {
    logHeader(cxt);
    cxt.println(threadPrefix() + connectionPrefix(datastore) +
                           "DisConnect: " + connDescription);
  }

  public static final void commit(PrintLogContext cxt, Object targetContext) {
    logHeader(cxt);
    println(cxt, targetContext, "COMMIT");
  }

  public static final void rollback(PrintLogContext cxt, Object targetContext) {
    logHeader(cxt);
    println(cxt, targetContext, "ROLLBACK");
  }

  /**
   * Writes directly, without logHeader or any hash prefix.
   */
  public static final void prop(PrintLogContext cxt, String key, String value) {
    String message = key + " property set to: " + (value == null ? "NULL" : value);
    cxt.println(message);
  }

  public static final void xaOpen(PrintLogContext cxt, Object targetContext) {
    logHeader(cxt);
    println(cxt, targetContext, "XA open");
  }

  /**
   * Prints only when the context has logInit set; a first caller whose context lacks it leaves the
   * flag false, so a later context that has it still gets the legend.
   */
  private static final void logHeader(PrintLogContext cxt) {
    if (!initialized && cxt.logInit) {
      initialized = true;
      cxt.println("Prefix format: <thread.hashCode()>:[<connection.hashCode()>[:<statement.hashCode():>]]");
      cxt.println("");
      cxt.println("Set logFilters extended property to filter log output.");
      cxt.println("Concatenate one or more of the following string values with ',' as a separator:");
      String filters = "";
      for (int i = 0; i < filterNames.length; i++) {
        filters += filterNames[i];
        if (i < filterNames.length - 1) {
          filters += ',';
        }
      }
      cxt.println(filters);
      cxt.println("");
      String versionString = "debug_build";
      cxt.println("Product Version:  " + versionString);
      cxt.println("");
    }
  }

  /**
   * Order is thread, connection, statement; each part turns into the placeholder on its own when
   * unchanged.
   */
  private static final String prefix(Object connection, Object statement) {
    return threadPrefix() + connectionPrefix(connection) + statementPrefix(statement);


  }

  /**
   * Hashes are compared rather than identities, so two objects with equal hash codes count as
   * unchanged. The field is updated before the hex form is returned, so hash 255 gives "ff:".
   */
  private static final String statementPrefix(Object statement) {
    int hash = statement.hashCode();
    if (hash == lastStatementHash) {
      return unchangedPrefix;
    }
    lastStatementHash = hash;
    return Integer.toHexString(hash) + ":";
  }

  private static final String connectionPrefix(Object connection) {
    int hash = connection.hashCode();
    if (hash == lastConnectionHash) {
      return unchangedPrefix;
    }
    lastConnectionHash = hash;
    return Integer.toHexString(hash) + ":";
  }

  /**
   * Uses the current thread's hash; another thread logging in between replaces the cached value,
   * so the next line from the first thread shows its hex hash again.
   */
  private static final String threadPrefix() {
    Thread thread = Thread.currentThread();
    int hash = Thread.currentThread().hashCode();
    if (hash == lastThreadHash) {
      return unchangedPrefix;
    }
    lastThreadHash = hash;
    return Integer.toHexString(hash) + ":";
  }
}
