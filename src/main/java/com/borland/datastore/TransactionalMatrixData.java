/*
 * Wraps a row set so that each data, index and restructure call runs under the store's locks. Most
 * methods follow one pattern: take stream locks through the shared LockEntry and lock the
 * connection (ensureAcquired, acquireLock, prepareRowAccess or beginRestructure), delegate to
 * dataSet or indexData, then call finishOperation, which ends the transaction-log operation before
 * unlocking, or releaseLock, which only unlocks. Row reads and writes may also take per-row locks
 * through accessRow, which switches to a wider stream lock once pendingCount exceeds the
 * connection's maxRowLocks.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.InternalRow;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.sql.Connection;
import java.util.Locale;

class TransactionalMatrixData extends MatrixData {
  DataStoreConnection connection;
  RowLockManager lockManager;
  HandleTable lockSource;
  /**
   * Stream lock held for this data; each lockStream call in updateLockState replaces it, and
   * openIndex shares it with the GuardedIndex it builds. A mask of 0 means nothing is held yet.
   */
  private LockEntry lockState;
  AbstractRowSet dataSet;
  StoreDataSet indexData;
  private boolean busy;
  /**
   * Set once in the constructor from the connection's table-lock list; while true, needsRowLock
   * returns false and no row locks are taken.
   */
  private boolean tableLocked;
  /**
   * When true, updateLockState requests nothing, and currentLockMode returns a fixed mask if
   * tableLocked is also set.
   */
  private boolean deferredLock;
  /**
   * Together with transactionId, names the transaction that pendingCount belongs to; accessRow
   * resets the count when either the connection's tx object or its state changes.
   */
  private Tx transaction;
  private int transactionId;
  /**
   * Compared with maxRowLocks using greater-than, so with a limit of 100 the switch to a stream
   * lock happens at a count of 101.
   */
  int pendingCount;
  private InternalRow internalReadRow;

  public int[] getRequiredOrdinals() {
    return indexData.getRequiredOrdinals();
  }

  /**
   * Ends with releaseLock only, so no transaction-log operation is closed here.
   */
  final int verifyStream(StreamVerifier verifier) {
    ensureAcquired();
    int result = verifier.runVerify();
    releaseLock();
    return result;
  }

  /**
   * Holds the connection monitor across the lock, read and unlock steps, so threads synchronizing
   * on the getDataMonitor object cannot interleave with them.
   */
  public final void getOriginalVariant(long rowIndex, int ordinal, Variant v) {
    synchronized(connection) {
      ensureAcquired();
      dataSet.getOriginalVariant(rowIndex, ordinal, v);
      releaseLock();
    }
  }

  public void updateProperties(StorageDataSet ds) {
    dataSet.updateProperties(ds);
  }

  public MatrixData getData() {
    return dataSet;
  }

  public final void removeDataSet(DataSet ds) {
    ensureAcquired();
    indexData.removeDataSet(ds);
    releaseLock();
  }

  public final void addDataSet(DataSet ds) {
    ensureAcquired();
    indexData.addDataSet(ds);
    releaseLock();
  }

  public IndexData getIndexData() {
    return indexData;
  }

  public boolean isEmpty() {
    ensureAcquired();
    boolean result = dataSet.isEmpty();
    finishOperation();
    return result;
  }

  public void setCalcNames(String calcFields, String calcAggFields) {
    dataSet.setCalcNames(calcFields, calcAggFields);
  }

  public String getCalcAggFieldsName() {
    return dataSet.getCalcAggFieldsName();
  }
  public String getCalcFieldsName() {
    return dataSet.getCalcFieldsName();
  }

  public void notifyRecalc(StorageDataSet ds) {
    ensureAcquired();
    dataSet.notifyRecalc(ds);
    finishOperation();
  }

  public boolean needsRecalc(StorageDataSet ds) {
    return dataSet.needsRecalc(ds);
  }

  /**
   * First tries to open an existing index without regrouping, under the connection lock alone. If
   * that gives null, the stream lock is widened, the entry is marked blocked and the transaction
   * closed before the index is built with the caller's regroup setting; the finally block unlocks
   * the connection if that attempt also gives null or throws.
   */
  public DirectIndex openIndex(DataSet ds, boolean regroup) {
    lockManager.lockConnection(connection);
    dataSet.reset();
    DirectIndex di = dataSet.openIndex(ds, false);
    if (di == null) {
      try {
        updateLockState(134758721, true);
        lockState.blocked = true;
        ( (DataStoreConnection) connection).tx.closed = true;
        di = dataSet.openIndex(ds, regroup);
      }
      finally {
        if (di == null) {
          lockManager.unlock(connection, false);
        }
      }
    }
    GuardedIndex gi = new GuardedIndex(connection, this, indexData,
                                       dataSet, di, lockState);
    finishOperation();
    return gi;
  }

  public void dropIndex(DataSet masterDS) {
    // beginRestructure widens the stream lock and closes the current transaction before the
    // connection's ensureLocks runs and the index is dropped.
    beginRestructure();
    connection.ensureLocks();
    dataSet.dropIndex(masterDS);
    finishOperation();
  }

  public void dropAllIndexes() {
    beginRestructure();
    connection.ensureLocks();
    dataSet.dropAllIndexes();
    finishOperation();
  }

  public void addIndex(DirectIndex index, int masterRows) {
    beginRestructure();
    dataSet.addIndex(index, masterRows);
    finishOperation();
  }

  /**
   * Locks are taken in this order: the stream lock for tag 3, then the row lock when row locks
   * apply, then the connection.
   */
  public void deleteRow(long rowIndex) {
    acquireLock(3);
    if (needsRowLock()) {
      accessRow(rowIndex, false, true);
    }
    lockManager.lockConnection(connection);
    lockState.blocked = true;
    dataSet.deleteRow(rowIndex);
    finishOperation();
  }

  /**
   * The row lock can only be taken after the insert, once the new row index is known. If
   * pendingCount already exceeds maxRowLocks, the stream lock is widened first and the insert
   * takes no row lock.
   */
  public long insertRow(ReadRow row, RowVariant[] oldEntries, int append) {
    acquireLock(2);
    //
    // Only rows >= 0 get a row lock.
    //
    boolean lockRows = needsRowLock();
    if (lockRows) {
      if (pendingCount > ( (DataStoreConnection) connection).maxRowLocks) {
        resolveLockMode(false);
        lockRows = false;
      }
    }
    lockManager.lockConnection(connection);
    lockState.blocked = true;
    long index = dataSet.insertRow(row, oldEntries, append);
    if (lockRows && index >= 0) {
      accessRow(index, false, true);
    }
    finishOperation();
    return index;
  }

  public void updateRow(long rowIndex, Variant[] values,
                        RowVariant[] oldEntries, Column[] columns) {
    // prepareRowAccess takes the stream, row and connection locks in that order, and skips the row
    // lock when the connection defers copying.
    prepareRowAccess(rowIndex);
    lockState.blocked = true;
    dataSet.updateRow(rowIndex, values, oldEntries, columns);
    finishOperation();
  }

  public void emptyRow(long rowIndex) {
    ensureAcquired();
    dataSet.emptyRow(rowIndex);
    finishOperation();
  }

  public long replaceLoadedRow(long rowIndex, ReadWriteRow row,
                               RowVariant[] oldEntries, int append) {
    ensureAcquired();
    long result = dataSet.replaceLoadedRow(rowIndex, row, oldEntries, append);
    finishOperation();
    return result;
  }

  public void resetPendingStatus(boolean toResolved) {
    ensureAcquired();
    dataSet.resetPendingStatus(toResolved);
    finishOperation();
  }

  public void resetPendingStatus(long rowNum, boolean toResolved) {
    ensureAcquired();
    dataSet.resetPendingStatus(rowNum, toResolved);
    finishOperation();
  }

  public void recalc(StorageDataSet ds, AggManager aggManager) {
    ensureAcquired();
    dataSet.recalc(ds, aggManager);
    finishOperation();
  }

  /**
   * Built on the first call and reused after that; ds matters only the first time, and no lock is
   * taken.
   */
  public InternalRow getInternalReadRow(StorageDataSet ds) {
    if (internalReadRow == null) {
      internalReadRow = new InternalRow(ds);
    }
    return internalReadRow;
  }

  /**
   * Ends with releaseLock rather than finishOperation, so no transaction-log operation is closed;
   * setLoadCancel, openData, getNeedsRestructure and the synchronized read methods do the same.
   */
  public void clearInternalReadRow() {
    ensureAcquired();
    dataSet.clearInternalReadRow();
    releaseLock();
  }

  public void getUpdatedRows(StorageDataSet source, DataSetView destination) {
    ensureAcquired();
    dataSet.getUpdatedRows(source, destination);
    finishOperation();
  }

  public void getDeletedRows(StorageDataSet source, DataSetView destination) {
    ensureAcquired();
    dataSet.getDeletedRows(source, destination);
    finishOperation();
  }

  public void getInsertedRows(StorageDataSet source, DataSetView destination) {
    ensureAcquired();
    dataSet.getInsertedRows(source, destination);
    finishOperation();
  }

  public long getUpdatedRowCount() {
    ensureAcquired();
    long n = dataSet.getUpdatedRowCount();
    finishOperation();
    return n;
  }

  public long getDeletedRowCount() {
    ensureAcquired();
    long n = dataSet.getDeletedRowCount();
    finishOperation();
    return n;
  }

  public long getInsertedRowCount() {
    ensureAcquired();
    long n = dataSet.getInsertedRowCount();
    finishOperation();
    return n;
  }

  public void freeFetchIndex() {
    ensureAcquired();
    dataSet.freeFetchIndex();
    finishOperation();
  }

  public DirectIndex[] getIndices() {
    // $ not sure of locking issues here.
    return dataSet.getIndices();
  }

  public boolean indexExists(SortDescriptor descr,
                             RowFilterListener rowFilter) {
    ensureAcquired();
    boolean flag = dataSet.indexExists(descr, rowFilter);
    finishOperation();
    return flag;
  }

  /**
   * Unlike the other dropIndex, this one takes the current lock mode through ensureAcquired
   * instead of the restructure mask.
   */
  public boolean dropIndex(SortDescriptor descr, Locale locale,
                           RowFilterListener rowFilter, int rowID,
                           int internalFlags) {
    ensureAcquired();
    connection.ensureLocks();
    boolean flag = dataSet.dropIndex(descr, locale, rowFilter, rowID,
                                     internalFlags);
    finishOperation();
    return flag;
  }

  public boolean canCalc() {
    return dataSet.canCalc();
  }

  public void setLoadCancel(StorageDataSet ds, LoadCancel cancel) {
    ensureAcquired();
    dataSet.setLoadCancel(ds, cancel);
    releaseLock();
  }

  public void cancelOperation() {
    // WHY are we acquiring a lock here???
    ensureAcquired();
    dataSet.cancelOperation();
    finishOperation();
  }

  public Object getDataMonitor() {
    return connection;
  }

  public final MatrixData setColumns(StorageDataSet ds, Column[] cols) {
    ensureAcquired();
    MatrixData md = dataSet.setColumns(ds, cols);
    finishOperation();
    return md;
  }

  /**
   * lockManager.inUse guards against re-entry: a call made while it is clear locks the connection,
   * sets the flag while holding the row set's context monitor, and closes the data; a call made
   * while it is set closes directly, without locking. The finally block clears the flag even if
   * the close throws.
   */
  public MatrixData closeDataSet(StorageDataSet ds, int loaded,
                                 AggManager aggMgr, StorageDataSet calcSource,
                                 int dataHint, boolean calcOK) {

    MatrixData md;
    if (!lockManager.inUse) {
      try {
        lockManager.lockConnection(connection);
        synchronized( ( (AbstractRowSet) dataSet).context) {
          lockManager.inUse = true;
          md = dataSet.closeDataSet(ds, loaded, aggMgr, calcSource, dataHint,
                                    calcOK);
        }
        finishOperation();
      }
      finally {
        lockManager.inUse = false;
      }
    }
    else {
      md = dataSet.closeDataSet(ds, loaded, aggMgr, calcSource, dataHint,
                                calcOK);
    }
    return md;
  }

  public boolean getNeedsRestructure() {
    ensureAcquired();
    boolean flag = dataSet.getNeedsRestructure();
    releaseLock();
    return flag;
  }

  public void commitRestructure(StorageDataSet source) {
    beginRestructure();
    dataSet.commitRestructure(source);
    finishOperation();
  }

  public void prepareRestructure(StorageDataSet ds) {
    beginRestructure();
    connection.ensureLocks();
    dataSet.prepareRestructure(ds);
    finishOperation();
  }

  public void moveColumn(int fromColumn, int toColumn) {
    ensureAcquired();
    dataSet.moveColumn(fromColumn, toColumn);
    finishOperation();
  }

  public void changeColumn(int ordinal, Column column, Column old) {
    ensureAcquired();
    dataSet.changeColumn(ordinal, column, old);
    finishOperation();
  }

  public void dropColumn(int ordinal) {
    ensureAcquired();
    dataSet.dropColumn(ordinal);
    finishOperation();
  }

  public void addColumn(Column column) {
    ensureAcquired();
    dataSet.addColumn(column);
    finishOperation();
  }

  public MatrixData restructure(StorageDataSet target, CalcFieldsListener cfl,
                                CalcAggFieldsListener cagfl) {
    beginRestructure();
    MatrixData md = dataSet.restructure(target, cfl, cagfl);
    finishOperation();
    return md;
  }

   public final boolean validColumnType(Column col) {
     return dataSet.validColumnType(col);
  }


   public final boolean copyStreams() {
     return false;
  }

  public void setStatus(long row, int status) {
    ensureAcquired();
    dataSet.setStatus(row, status);
    finishOperation();
  }

  public int getStatus(long row) {
    synchronized (connection) {
      ensureAcquired();
      int result = dataSet.getStatus(row);
      releaseLock();
      return result;
    }
  }

   public void setResolved(long row, boolean v) {
    ensureAcquired();
    dataSet.setResolved(row, v);
    finishOperation();
  }

  public void getOriginalRow(long row, Variant[] vs) {
    synchronized(connection) {
      ensureAcquired();
      dataSet.getOriginalRow(row, vs);
      releaseLock();
    }
  }

  public void getModifiedRows(DataSet src, DataSet delTarget,
                              DataSet insTarget) {
    ensureAcquired();
    dataSet.getModifiedRows(src, delTarget, insTarget);
    finishOperation();
  }

   public final long getRowCount() {
     synchronized(connection) {
       ensureAcquired();
       long n = dataSet.getRowCount();
       releaseLock();
       return n;
     }
  }

  public void getDeletedRows(DataSet target) {
    ensureAcquired();
    dataSet.getDeletedRows(target);
    finishOperation();
  }

  /**
   * Takes a read row lock (isRead true), which accessRow skips entirely under READ_UNCOMMITTED
   * isolation.
   */
  public void getRowData(long index, Variant[] v) {
    synchronized (connection) {
      acquireLock(1);
      if (needsRowLock()) {
        accessRow(index, true, true);
      }
      lockManager.lockConnection(connection);
      dataSet.getRowData(index, v);
      releaseLock();
    }
  }

  public final void getVariant(long rowIndex, int ordinal, Variant v) {
    synchronized(connection) {
      ensureAcquired();
      dataSet.getVariant(rowIndex, ordinal, v);
      releaseLock();
    }
  }

  public void openData(StorageDataSet ds, boolean mergeHierarchy) {
    ensureAcquired();
    dataSet.openData(ds,mergeHierarchy);
    releaseLock();
  }

  /**
   * Shares prepareRowAccess with updateRow, but does not mark lockState blocked and finishes with
   * releaseLock only.
   */
  public void updateStoreRow(long row, RowVariant[] old, Column[] cols) {
    prepareRowAccess(row);
    dataSet.updateStoreRow(row, old, cols);
    releaseLock();
  }

  /**
   * Tag 4 sets the stream lock only when none is held yet.
   */
  final void prepareRowAccess(long row) {
    acquireLock(4);
    if (!( (DataStoreConnection) connection).deferredCopy) {
      if (needsRowLock()) {
        accessRow(row, false, true);
      }
    }
    lockManager.lockConnection(connection);
  }

  /**
   * The log operation is ended before unlocking, so it closes while the connection is still
   * locked.
   */
  final void finishOperation() {
    ( (DataStoreConnection) connection).txLog.endOperation();
    releaseLock();
  }

  final void releaseLock() {
    lockManager.unlock(connection, false);
  }

  /**
   * Does nothing while any stream lock is held, so a mask already taken for another tag is kept;
   * the connection turns the tag into a mask.
   */
  private final void acquireLock(int lockTag) {
    if (lockState.mask == 0) {
      updateLockState(connection.lockMaskFor(lockTag), true);
    }
  }

  /**
   * Unlike acquireLock, always passes the mask on to updateLockState, which still asks for a new
   * lock only when the mask adds bits above the low 16.
   */
  final void acquireLockWith(int lockTags) {
    updateLockState(lockTags, true);
    lockManager.lockConnection(connection);
  }

  /**
   * The current lock mode is used only when nothing is held, but the connection is locked on every
   * call.
   */
  final void ensureAcquired() {
    if (lockState.mask == 0) {
      updateLockState(currentLockMode(), true);
    }
    lockManager.lockConnection(connection);
  }

  /**
   * strictMode is not read: the mask depends only on deferredLock, and it is requested with
   * immediate set to false.
   */
  private final void resolveLockMode(boolean strictMode) {
    if (deferredLock) {
      updateLockState(84231493, false);
    }
    else {
      updateLockState(572670016, false);
    }
  }

  final void accessRow(long rowID, boolean isRead, boolean strictMode) {
    if ( ( (deferredLock || isRead) &&
          connection.txIsolation == Connection.TRANSACTION_READ_UNCOMMITTED)) {
      // No locking is necessary in this case.
      return;
    }
    // Transaction identity is the pair of the tx object and its state, so a new state on the same
    // tx object also resets pendingCount.
    if (transaction != ( (DataStoreConnection) connection).tx ||
        transactionId != ( (DataStoreConnection) connection).tx.state) {
      // The row count starts over for a new transaction.
      pendingCount = 0;
      transaction = ( (DataStoreConnection) connection).tx;
      transactionId = transaction.state;
    }
    // Above the limit, the row lock is replaced by the wider stream lock from resolveLockMode.
    if (pendingCount > ( (DataStoreConnection) connection).maxRowLocks) {
      resolveLockMode(strictMode);
    }
    else {
      lockManager.lockRow(connection, this, rowID, isRead, strictMode);
    }
  }

  /**
   * Updates the stream lock without immediate, then makes this object the owner of indexData only
   * while row locks still apply, and clears the owner otherwise.
   */
  final void attachIndexOwner(int lockTag) {
    synchronized(connection) {
      updateLockState(lockTag, false);
      if (needsRowLock()) {
        indexData.owner = this;
      }
      else {
        indexData.owner = null;
      }
    }
  }

  /**
   * The constant compared with equals 0x22220000, so row locks are skipped when all four of those
   * bits are set in the mask, when the mask equals the one other exact value, or when the table is
   * on the lock list.
   */
  final boolean needsRowLock() {
    if (!tableLocked) {
      int mask = lockState.mask;
      return ( ( (mask & 0x22220000) != 572653568) &&
              mask != 84213760);
    }
    else {
      return false;
    }
  }

  //
  // The bits above the low 16 are merged with the demand; the low 16 bits
  // keep only what both the held mask and the demand share.
  //
  private final void updateLockState(int demand, boolean immediate) {
    // With deferredLock set, the result of currentLockMode is discarded, so no lock is requested.
    if (deferredLock) {
      currentLockMode();
    }
    else {
      int mask = lockState.mask;
      if (mask == 0) {
        lockState = lockManager.lockStream(connection, lockState, demand,
                                           immediate);
      }
      else if ( ( (demand | mask) & ~0xffff) !=
               (mask & ~0xffff)) {
        lockState = lockManager.lockStream(connection, lockState,
                              ((mask | demand) & ~0xffff) |
                              (mask & demand & 0xffff),
                              immediate);
      }
    }
  }

  /**
   * Widens the stream lock, closes the current transaction and marks the entry blocked before
   * ensureAcquired locks the connection.
   */
  private final void beginRestructure() {
    updateLockState(572670016, true);
    ( (DataStoreConnection) connection).tx.closed = true;
    lockState.blocked = true;
    ensureAcquired();
  }

  /**
   * The fixed mask applies only when deferredLock and tableLocked are both set; otherwise the
   * connection's default mask is used.
   */
  final int currentLockMode() {
    return (deferredLock && tableLocked) ?
        84231493 : connection.defaultLockMask;
  }

  /**
   * lockSource comes from the store's handle table, and tableLocked is computed once from the name
   * of the index data.
   */
  TransactionalMatrixData(DataStoreConnection theDatabase,
                          StoreDataSet storeIndexData, AbstractRowSet theDataSet,
                          RowLockManager manager, LockEntry theLockState) {

    connection = theDatabase;
    dataSet = theDataSet;
    indexData = storeIndexData;
    lockManager = manager;
    lockState = theLockState;
    lockSource = theDatabase.dataStore.handleTable;
    tableLocked = connection.isTableLockTable(indexData.name);
  }
}
