/*
 * Builds and throws SqlState exceptions, each pairing a localized message with an X/OPEN SQL state
 * and a native error code. Most methods are one-line wrappers that fix a state, a resource message
 * number and an error code. They reach the constructor through private helpers that look up the
 * message, format it with parameters via MessageFormat, or take it as given. Chained variants wrap
 * a caught exception and log it when error logging is on. For a DataSetException, they replace the
 * code with its own and remap the state through sqlStateFor.
 */
package com.borland.datastore.driver;

import com.borland.datastore.PrintLogContext;
import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.borland.platform.datastore.driver.DriverException;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * Exception thrown to the driver client. It carries a native DataStore
 * error code together with an X/OPEN SQL state.
 */

public class
SqlState
    extends DriverException {
  private static String
  typeNameFor(int type) {
    // Resource message 41 names type 256; other types use the name Variant gives them.
    if (type == 256) {
      return Res.getMessage(41);
    }
    else if (type == 256) {
      return Res.getMessage(32);
    }
    else {
      return Variant.typeName(type);
    }
  }

  /**
   * Throws an <a>SqlState</a> based on the exception passed in.
   */
  private static void
  throwChained(PrintLogContext plc, String state, int resCode, int errCode, Throwable ex)
      throws DriverException {
    // The caught exception's own text fills placeholder {0} of resource message resCode.
    String driverMessage = formatMessage(resCode,
                                         new Object[] {
                                         DriverException.getOriginalMessage(ex)});
    int dups = errCode;
    // A DataSetException's own code replaces errCode and picks the state; a code sqlStateFor has
    // no case for keeps the passed state.
    if (ex instanceof DataSetException) {
      dups = errCode = ( (DataSetException) ex).getErrorCode();
      state = sqlStateFor(errCode, state);
    }
    DriverException de = new SqlState(driverMessage, state, dups);
    de.setChainedException(ex);

    log(plc, ex);
    throw de;
  }

  public final static void
  log(PrintLogContext plc, Throwable t) {
    //
    // Only log when errors are wanted in the log.
    //
    if (plc != null && plc.logErrors) {
      SqlLog.ex(plc, t);
    }
  }

  /**
   * Like the one above this throws a message with a default error
   * number, taking the error number from a DataSetException.
   */
  private static void
  throwChainedMessage(PrintLogContext plc, String state, String msg, int code,
                      Exception ex)
      throws DriverException {
    // Unlike throwChained, this logs first and takes a ready-made message, so no resource text is
    // formatted around the original.
    log(plc, ex);
    if (ex instanceof DataSetException) {
      code = ( (DataSetException) ex).getErrorCode();
      state = sqlStateFor(code, state);
    }
    DriverException de = new SqlState(msg, state, code);
    de.setChainedException(ex);
    throw de;
  }

  /**
   * Throws with either the original exception message or the
   * resource message.
   */
  private static void
  throwWithFlag(PrintLogContext plc, String state, int resCode, int errCode,
                Exception ex, boolean orig) throws DriverException {
    String driverMessage = "";
    // With orig true, as both callers here pass, the wrapped exception's text is the message;
    // otherwise resource message resCode is used.
    if (orig) {
      driverMessage = DriverException.getOriginalMessage(ex);
    }
    else {
      driverMessage = Res.getMessage(resCode);
    }
    throwChainedMessage(plc, state, driverMessage, errCode, ex);
  }

  /**
   * Turns raw DataStore error numbers into a 5 character X/OPEN SQL state code.
   */
  static String
  sqlStateFor(int code, String def) {
    // For example, code 1017 gives 23000 and 2061 gives 42000; a code with no case, such as 1000,
    // returns def unchanged, so the caller's fallback state survives.
    switch (code) {
      case 1005:
      case 1017: // fall through
      case 1018: // fall through
        return "23000";

      case 1009:
        return "22001";

      case 2029: // fall through
      case 3085: // fall through
      case 3086: // fall through
        return "22003";

      case 2051: // fall through
      case 2061: // fall through
      case 2062: // fall through
      case 2063: // fall through
        return "42000";

      case 3026:
        return "22012";

      case 3048:
        return "22019";

      case 3051:
        return "22025";

      case 3054:
        return "22027";

      case 3060:
        return "22007";

      case 3068:
        return "21000";

      case 3071:
        return "22011";

      case 3106:
        return "44000";

      default:
        return def;
    }
  }

  /**
   * Throws with a message formatted from two parameters.
   */
  private static void
  throwFormatted2(String state, int code, int errCode, Object p1,
                  Object p2) throws DriverException {
    throw new SqlState(formatMessage(code, new Object[] {p1, p2}), state,
                       errCode);
  }

  /**
   * Throws with a message formatted from one parameter.
   */
  private static void
  throwFormatted1(String state, int code, int errCode, Object param)
      throws DriverException {
    throw new SqlState(formatMessage(code, new Object[] {param}), state,
                       errCode);
  }

  /**
   * Throws with the resource message.
   */
  private static void
  throwResource(String state, int code, int errCode)
      throws DriverException {
    throw new SqlState(Res.getMessage(code), state, errCode);
  }

  /**
   * Throws with the given message text.
   */
  private static void
  throwRaw(String state, int code, int errCode, String msg)
      throws DriverException {
    throw new SqlState(msg, state, errCode);
  }

  /**
   * Localized messageFormat(msg,params).
   */
  final static String
  formatMessage(int code, Object[] params) {
    // params fill {0}, {1} and so on in order; a placeholder with no matching parameter is left as
    // literal text by MessageFormat.
    return MessageFormat.format(Res.getMessage(code), params);
  }

  static void
  throwDecimalOverflow(BigDecimal n) throws DriverException {
    // The value is passed as an object, so MessageFormat formats it as a number.
    throwFormatted1("22003", 30, 3108, n);
  }

  static void
  throwNumericOverflow() throws DriverException {
    throwResource("22003", 4, 3085);
  }

  static void
  throwNotAllowed() throws DriverException {
    throwResource("IM000", 48, 3083);
  }

  public static void
  executeUpdateOnCursorStmt() throws DriverException {
    throwResource("IM000", 50, 3034);
  }

  static void
  throwInvalidCursor() throws DriverException {
    throwResource("IM000", 10, 3007);
  }

  static void
  throwUnknownParam() throws DriverException {
    throwResource("IM000", 18, 3008);
  }

  static void
  throwBadState() throws DriverException {
    throwResource("IM000", 53, 3009);
  }

  public static void
  unsupportedType() throws DriverException {
    throwResource("0A000", 2, 3029);
  }

  /**
   * Same state, message and code as unsupportedType, so the two can't be told apart by code.
   */
  public static void
  unsupported() throws DriverException {
    throwResource("0A000", 2, 3029);
  }

  static void
  throwConnectionFailed(String url, int port) throws DriverException {
    // The port is passed as a string so MessageFormat doesn't add grouping separators, which would
    // show 8080 as 8,080.
    throwFormatted2("08001", 31, 3076, url,
                    Integer.toString(port));
  }

  static void
  throwNotConnected() throws DriverException {
    throwResource("08004", 40, 3080);
  }

  static void
  throwNoActiveStatement() throws DriverException {
    throwResource("24000", 24, 3006);
  }

  static void
  throwNoCursor() throws DriverException {
    throwResource("24000", 9, 3031);
  }

  static void
  throwNotOpen() throws DriverException {
    throwResource("08004", 21, 3084);
  }

  static void
  throwConnectionLost() throws DriverException {
    throwResource("08004", 52, 3074);
  }

  static void
  throwLongData() throws DriverException {
    throwResource("HZ316", 39, 3058);
  }

  static void
  throwTruncated(String buf) throws DriverException {
    // Shows at most the first 32 characters plus "...": a 50-character buffer shows 32, a
    // 5-character one all 5; Math.min keeps substring from failing on short input.
    throwFormatted1("HZ316", 49, 3096,
                    buf.substring(0, Math.min(buf.length(), 32)) + "...");
  }

  static void
  throwOutOfRange(int i, int l) throws DriverException {
    // Both numbers are passed as strings for the same reason as the port, so 1500 is not shown as
    // 1,500.
    throwFormatted2("HZ320", 26, 3090, Integer.toString(i),
                    Integer.toString(l));
  }

  static void
  throwIoError(PrintLogContext plc, IOException ex) throws DriverException {
    String msg = ex.getMessage();
    // An IOException can carry no message; the class name is used then, so the text never reads
    // null.
    if (msg == null) {
      msg = ex.getClass().getName();
    }
    throwChainedMessage(plc, "IM000",
                        formatMessage(43,
                                      new String[] {msg}),
                        3057, ex);
  }

  static void
  throwClosedConnection() throws DriverException {
    throwResource("08001", 12, 3011);
  }

  public static void
  connectionError(PrintLogContext plc, Exception ex) throws DriverException {
    // Reports the caught exception's own text with state 08006 and code 3023, unless a
    // DataSetException supplies its own code.
    throwWithFlag(plc, "08006", 38, 3023, ex, true);
  }

  static void
  throwInvalidName(String name) throws DriverException {
    throwFormatted1("IM000", 1, 3103, name);
  }

  static void
  throwSystemError(PrintLogContext plc, Exception ex) throws DriverException {
    throwWithFlag(plc, "IM000", 35, 3041, ex, true);
  }

  static void
  throwNoTransaction() throws DriverException {
    throwResource("24000", 44, 3059);
  }

  static void
  throwNoRows() throws DriverException {
    throwResource("24000", 11, 3082);
  }

  static void
  throwTypeMismatch(int from, int to) throws DriverException {
    // Both type codes are shown by name through typeNameFor, not as raw numbers.
    throwFormatted2("22005", 5, 3015, typeNameFor(from),
                    typeNameFor(to));
  }

  static void
  throwNotPrepared() throws DriverException {
    throwResource("21000", 29, 3005);
  }

  public static void
  NoSuchParameter(int ordinal) throws DriverException {
    throwResource("22023", 47, 3077);
  }

  public static void
  queryHasNoResultSet() throws DriverException {
    throwResource("02000", 25, 3075);
  }

  static void
  throwCursorNotSupported() throws DriverException {
    throwResource("24000", 37, 3001);
  }

  static void
  throwEmptyStatement() throws DriverException {
    throwResource("24000", 3, 3012);
  }

  public static void
  resultSetHasBeenClosed() throws DriverException {
    throwResource("24000", 15, 3093);
  }

  public static void
  connectionHasBeenClosed() throws DriverException {
    throwResource("08003", 51, 3022);
  }

  public static void
  statementHasBeenClosed() throws DriverException {
    throwResource("24000", 36, 3095);
  }

  /**
   * Runtime and syntax errors both go through throwChained, so the original message is embedded in
   * the resource text and a DataSetException's code takes precedence.
   */
  public static void
  runtimeError(PrintLogContext plc, Throwable t) throws DriverException {
    throwChained(plc, "22000", 20, 3114, t);
  }

  public static void
  syntaxError(PrintLogContext plc, Exception ex) throws DriverException {
    throwChained(plc, "42000", 34, 3113, ex);
  }

  public static void
  connectError(String href) throws DriverException {
    // The href itself becomes the message text; the state and code match connectionError.
    throwRaw("08006", 38, 3023, href);
  }

  /**
   * Construct new SqlState
   * @param text localized message
   * @param state X/OPEN SQL state
   * @param code native error code
   */
  public
  SqlState(String text, String state, int code) {
    // Passes the message, state and code to DriverException as given.
    super(text, state, code);
  }

}
