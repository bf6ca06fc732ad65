/*
 * Exception type for the transactional store. Each failure has an int code in the 6000 range.
 * Static helpers build the message from the resource bundle or a format string and throw; each
 * helper throws on every path. Row lock timeouts carry the table, position and retry flag, and
 * lock timeouts carry the manager, entry and count. Deadlocks carry a description that replaces
 * the message text.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.text.MessageFormat;

public class TxException extends DataSetException {
  // Position of the row whose lock timed out
  long position;
  // Flag if the row lock request may be retried
  boolean retryable;
  // Table where the row lock timed out
  TransactionalMatrixData logFile;
  /**
   * Set only by throwLockTimeout, from its n argument.
   */
  int count;
  /**
   * For LOCK_TIMEOUT, the lock manager passed to throwLockTimeout.
   */
  RowLockManager owner;
  /**
   * For LOCK_TIMEOUT, the lock entry passed to throwLockTimeout.
   */
  LockEntry entity;

  // Description of the cycle of transactions causing a deadlock.
  ChainedDescription detail;

  //----------------------------------------------------------------------------------
  public static final int LOG_EXISTS = 6000;

  /**
   * Not every value from 6000 upward has a constant here, so codes cannot be assumed contiguous.
   */
  public static final int NEED_A_LOGDIR = 6003;
  public static final int LOGDIR_MISMATCH = 6004;
  public static final int AMBIGUOUS_LOGDIR = 6005;
  public static final int INVALID_ANCHOR_LENGTH = 6006;
  public static final int INVALID_ANCHOR_FILE = 6007;
  public static final int BIRTHSTAMP_MISMATCH = 6008;
  public static final int ANCHOR_TOO_OLD = 6009;
  public static final int TOO_MANY_OPEN_FILES = 6010;
  public static final int INVALID_USER_NAME = 6011;

  public static final int NOT_TRANSACTIONAL = 6014;
  public static final int INVALID_LSN = 6015;
  public static final int MISSING_LOG_FILE = 6016;
  public static final int MISSING_CHECKPOINT_FILE = 6017;

  public static final int TX_MANAGER_INUSE = 6018;

  public static final int TX_REQUIRED = 6020;
  public static final int TX_NOT_ALLOWED = 6021;
  public static final int RECOVERY_DENIED = 6022;

  /**
   * Package-private, and no helper in this class raises it.
   */
  static final int RESERVED_CODE = 6023;

  public static final int LOCK_TIMEOUT = 6024;
  public static final int OLD_LOG = 6025;
  public static final int ROW_LOCK_TIMEOUT = 6026;
  public static final int XA_ACTIVE = 6027;
  public static final int DEADLOCK = 6028; // deadlock detected

  public static final int APPEND_FAILED = 6029;

  public static final int TX_ALREADY_STARTED = 6030;

  public static final int PHYS_UNDO_NEEDED = 6032;

  public static final int READONLYTX_START_FAILED = 6033;

  // First code of this exception's range
  private static final int FIRST_CODE = 6000;

  /**
   * Both constructors are package-private, so only classes in this package create these exceptions
   * directly.
   */
  TxException(int errorCode, String msg) {
    super(errorCode, msg);
  }

  TxException(int errorCode, String msg, Exception cause) {
    super(errorCode, msg, cause);
  }

  /**
   * When a detail description is present, its text replaces the message. Deadlock exceptions are
   * built with a null message and rely on this.
   */
  public String getMessage() {
    if (detail == null) {
      return super.getMessage();
    } else {
      return detail.toString();
    }
  }

//---------------------------------------------------------------------------------------  
  static final void throwReadOnlyTxStart(long timeout, DataStoreConnection xc) {
    // MessageFormat fills {0} with the timeout in milliseconds and {1} with the connection
    // description, following the array order.
    raise(READONLYTX_START_FAILED, MessageFormat.format("Read only transaction could not start because {1} connection with modifications to the database has not commited for {0} milliseconds", new String[] { Long.toString(timeout),
        RowLockManager.describeConnection(xc) }));
  }

  static final void throwPhysUndoNeeded() {
    raise(PHYS_UNDO_NEEDED, Res.bundle.getString(37));
  }

  /**
   * Unlike the other helpers this one is public. It reports who started the transaction and on
   * which table.
   */
  public static final void transactionStarted(String bywhom, String tablen) {
    raise(TX_ALREADY_STARTED, Res.bundle.format(7, bywhom, tablen));
  }

  static final void throwAppendFailed() {
    raise(APPEND_FAILED, Res.bundle.getString(18));
  }

  static final void throwDeadlock(ChainedDescription det) {
    // Built with a null message, so getMessage returns the cycle description instead.
    TxException e = new TxException(TxException.DEADLOCK, null);
    e.detail = det;
    throw e;
  }

  static final void throwXaActive() {
    raise(XA_ACTIVE, Res.bundle.getString(9));
  }

  static final void throwOldLog(String logname, long logLsnL, long b_hdrLsnL) {
    // Both LSNs are shown in hexadecimal; for example, 255 appears as ff.
    raise(OLD_LOG, Res.bundle.format(41, logname, Long.toHexString(logLsnL), Long.toHexString(b_hdrLsnL)));
  }

  static final void throwRowLockTimeout(TransactionalMatrixData logFile, long position, boolean isRetryable) {
    // Carries no message text, only the table, position and retry flag. The detailed variant below
    // adds a bundle message.
    raiseRowLock(ROW_LOCK_TIMEOUT, null, logFile, position, isRetryable);
  }

  static final void throwRowLockTimeoutDetail(String tableName, String info1, String connectionName, TransactionalMatrixData logFile, long position,
                                              boolean isRetryable) {
    // The position is formatted as decimal text here, after the table, info and connection names.
    raiseRowLock(ROW_LOCK_TIMEOUT, Res.bundle.format(8, new String[] { tableName, info1, connectionName, Long.toString(position) }),
                 logFile, position, isRetryable);
  }

  static final void throwLockTimeout(RowLockManager manager, LockEntry entry, int n) {
    // Carries no message text. Callers read owner, entity and count from the exception.
    TxException e = new TxException(TxException.LOCK_TIMEOUT, null);
    e.owner = manager;
    e.entity = entry;
    e.count = n;
    throw e;
  }

  static final void throwLockTimeoutDetail(String bywhom, String lockWho, String connectionName) {
    raise(LOCK_TIMEOUT, Res.bundle.format(26, bywhom, lockWho, connectionName));
  }

  static final void throwTxManagerInUse(String storeName) {
    raise(TX_MANAGER_INUSE, Res.bundle.format(112, storeName));
  }

  static final void throwRecoveryDenied(String storeName) {
    raise(RECOVERY_DENIED, Res.bundle.format(117, storeName));
  }

  static final void throwTxNotAllowed(String storeName) {
    raise(TX_NOT_ALLOWED, Res.bundle.format(160, storeName));
  }

  static final void throwTxRequired(String storeName) {
    raise(TX_REQUIRED, Res.bundle.format(168, storeName));
  }

  static final void throwTxRequiredByName(String tableName) {
    raise(TX_REQUIRED, Res.bundle.format(46, tableName));
  }

  static final void throwMissingCheckpointFile(String fn) {
    raise(MISSING_CHECKPOINT_FILE, Res.bundle.format(55, fn));
  }

  static final void throwMissingLogFile(String fn) {
    raise(MISSING_LOG_FILE, Res.bundle.format(45, fn));
  }

  static final void throwInvalidLsn(String fn, long lsn) {
    raise(INVALID_LSN, Res.bundle.format(105, fn, Long.toHexString(lsn)));
  }

  static final void throwNotTransactional(String logType, String fn) {
    raise(NOT_TRANSACTIONAL, Res.bundle.format(148, logType, fn));
  }

  static final void throwInvalidUserName(String userName) {
    raise(INVALID_USER_NAME, Res.bundle.format(145, userName));
  }

  static final void throwTooManyOpenFiles(String fileName) {
    raise(TOO_MANY_OPEN_FILES, Res.bundle.format(128, fileName));
  }

  static final void throwAnchorTooOld(String anchorName, String logName) {
    // Only logName reaches the message; anchorName is not passed to the bundle.
    raise(ANCHOR_TOO_OLD, Res.bundle.format(111, logName));
  }

  static final void throwBirthstampMismatch(String lp, String log, String birthStamp1, String birthStamp2) {
    raise(BIRTHSTAMP_MISMATCH, Res.bundle.format(59, new String[] { lp, log, birthStamp1, birthStamp2 }));
  }

  static final void throwInvalidAnchorLength(String fn) {
    raise(INVALID_ANCHOR_LENGTH, Res.bundle.format(147, fn));
  }

  static final void throwInvalidAnchorLengthAt(String fn, int len) {
    // Same code as throwInvalidAnchorLength, with the offending length as an extra message
    // argument.
    raise(INVALID_ANCHOR_LENGTH, Res.bundle.format(147, fn, Integer.toString(len)));
  }

  static final void throwAmbiguousLogDir(String fn, String spec, String defaultDir) {
    raise(AMBIGUOUS_LOGDIR, Res.bundle.format(110, fn, spec, defaultDir));
  }

  static final void throwNeedLogDir(String fn) {
    raise(NEED_A_LOGDIR, Res.bundle.format(129, fn));
  }

  static final void throwLogDirMismatch(String fn) {
    raise(LOGDIR_MISMATCH, Res.bundle.format(93, fn));
  }

  static final void throwLogExists(String name) {
    raise(LOG_EXISTS, Res.bundle.format(35, name));
  }

  private final static void raiseRowLock(int code, String msg, TransactionalMatrixData logFile, long position, boolean isRetryable) {
    // Shared by both row lock helpers, so ROW_LOCK_TIMEOUT exceptions always carry the table,
    // position and retry flag.
    TxException e = new TxException(code, msg);
    e.logFile = logFile;
    e.position = position;
    e.retryable = isRetryable;
    throw e;
  }

  /**
   * Every bundle-based helper ends here, so each call always throws.
   */
  private final static void raise(int code, String msg) {
    throw new TxException(code, msg);
  }
}
