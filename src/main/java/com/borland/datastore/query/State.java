/*
 * Holds the execution state of one statement for the query engine: the parsed statement, its
 * result and bound cursors, the tables it touches and a pool of reusable index specs. insert,
 * update and delete work the same way. They build a row from parameter values and, for inserts,
 * column defaults. They then lock the statement's tables and, when a row log exists outside
 * auto-commit, mark a savepoint on it. After the change, a failure rolls back to that savepoint,
 * and auto-commit and unlocking run in finally blocks. Batches queue either parameter arrays or
 * SQL strings, and executeBatch replays them one by one. Tables form a linked list through
 * nextTable, and lookups fall back to callingState.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.driver.SqlState;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class State extends Savepoint {
  public PrintLogContext logContext;
  /**
   * Set to -1 by invalidate.
   */
  int cursorIndex;
  /**
   * Searched by findTableObj when a table is not found in this state's own list.
   */
  public State callingState;
  private IndexSpec currentSlot;
  /**
   * The first slotCount entries are in use, and each in-use spec's slot field equals its index
   * here; entries beyond that are kept for reuse.
   */
  private IndexSpec[] slotPool;
  private int slotCount;
  public boolean mkUpdateable;
  public int fieldLimit;
  public int rowLimit;
  public boolean prepared;
  public Exception paramEx;
  /**
   * Holds Variant[] entries when prepared is true and SQL strings otherwise; executeBatch reads
   * them the same way.
   */
  private Vector batchList;
  /**
   * Set by TableObj.markInvalid when an access event or closeTable detaches one of this state's
   * tables.
   */
  boolean invalidated;
  Object lastSqlMonitor;
  /**
   * lockedTable is the list head captured at lock time; lockedTables is filled only when more than
   * one table is listed, and a non-null lockedTable means the tables are currently locked.
   */
  private TableObj lockedTable;
  private TableObj[] lockedTables;
  private int tableCount;
  /**
   * Newest table first, linked through nextTable; tableCount tracks its length.
   */
  private TableObj tableList;
  /**
   * Parallel arrays built lazily by initDefaults and dropped by resetState; index i of one matches
   * index i of the other.
   */
  private ParamColumn[] defaultColumns;
  private Variant[] defaultValues;
  public DataStoreModel model;
  /**
   * Column names the cached row was built for; rowFor reuses cachedRow while they match.
   */
  private String[] lastColumnNames;
  private DataRow cachedRow;
  ResultHolder cachedResult;
  public long updateCount;
  public Cursor resultCursor;
  public String sql;
  public ParsedStatement ast;
  public RowBlob rowBlob;
  private boolean ready;
  /**
   * Temporary cursor held cached until releaseCursor uncaches it.
   */
  private Cursor boundCursor;
  public Cursor genKeyCursor;
  /**
   * Incremented by init to give each state its stateId.
   */
  static int stateCounter;
  int stateId;

  /**
   * Returns the connection's current SQL monitor; when it differs from the one seen last time,
   * open results are closed first so they do not carry over to another monitor.
   */
  final Object lockSqlMonitor() {
    Object o = model.sqlHelp.getSqlMonitor();
    if (lastSqlMonitor != o) {
      closeResults();
      lastSqlMonitor = o;
    }
    return o;
  }

  /**
   * Forgets resultCursor without closing it and hands the statement's cursor to the caller, who
   * then owns it; returns null when no statement is parsed.
   */
  public Cursor stealResultCursor() {
    resultCursor = null;
    return ast != null ? ast.getCursor() : null;
  }

  /**
   * Keeps in-use specs packed at the front by swapping the released spec with the last in-use one.
   * Example: slotCount 3, releasing the spec in slot 0 leaves slotCount 2, pool[0] holding the old
   * pool[2] (its slot set to 0) and pool[2] holding the released spec. The spec must currently be
   * acquired from this pool.
   */
  final void releaseSlot(IndexSpec specIn) {
    if (specIn != null) {
      specIn.release();
      // The decrement happens inside the comparison, so slotCount drops even when the released
      // spec is already the last one in use.
      if (specIn.slot != --slotCount) {
        slotPool[specIn.slot] = slotPool[slotCount];
        slotPool[slotCount] = specIn;
        slotPool[specIn.slot].slot = specIn.slot;
      }
    }
  }

  /**
   * Reuses the spec at slotCount when one was allocated before, releasing it first, or creates
   * one. ensureSlotCapacity must have made room, or the array index is out of range.
   */
  final IndexSpec acquireSlot() {
    IndexSpec spec = slotPool[slotCount];
    if (spec == null) {
      spec = new IndexSpec();
      slotPool[slotCount] = spec;
    }
    else {
      spec.release();
    }
    spec.slot = slotCount;
    ++slotCount;
    return spec;
  }

  /**
   * Grows the pool so n more acquisitions fit, with 5 spare. Example: length 8, slotCount 4, n 4
   * gives 8 <= 8, so a new array of 13 is made and the old entries are copied over.
   */
  final void ensureSlotCapacity(int n) {
    if (n > 0) {
      if (slotPool == null) {
        slotPool = new IndexSpec[n + 5];
      }
      else if (slotPool.length <= slotCount + n) {
        IndexSpec[] a = new IndexSpec[slotCount + n + 5];
        for (int i = 0; i < slotPool.length; ++i) {
          a[i] = slotPool[i];
        }
        slotPool = a;
      }
    }
  }

  /**
   * Builds one PData entry per parameter expression, with each expression filling in its own
   * index; returns null when no statement is parsed or it has no parameters.
   */
  public PData getParameterInfo() {
    if (ast != null) {
      Expr[] parameters = ast.children();
      if (parameters != null && parameters.length != 0) {
        PData pData = new PData(parameters.length);
        for (int i = 0; i < parameters.length; i++) {
          Expr expr = parameters[i];
          expr.getValueHolder().fillInfo(i, pData);
        }
        return pData;
      }
    }
    return null;
  }

  /**
   * Deletes by internal row id from the temporary data set; auto-commit and unlocking run in
   * finally, so tables are unlocked even when the delete throws.
   */
  public void delete(QueryEngine engine, long rowId) {
    ast.getStatementInfo();
    StorageDataSet dataSet = tableList.getTempDataSet();

    setTableLocks(true);
    try {
      MatrixData.deleteRow(dataSet, rowId);
    }
    finally {
      engine.autoCommit();
      setTableLocks(false);
    }
  }

  public void insert(QueryEngine engine, Variant[] param) throws SQLException {
    String[] colNames;
    DataRow dataRow;
    long rowId;
    boolean success = false;
    StatementInfo dbStmt = ast.getStatementInfo();
    // Must run before buildRow: it creates defaultColumns/defaultValues on first use and refreshes
    // the now/today values that buildRow copies into the row.
    colNames = new String[countInsertColumns(param)];
    StorageDataSet dataSet = tableList.getTempDataSet();
    dataRow = buildRow(true, param, colNames, null);

    setTableLocks(true);
    // A savepoint is marked only when a row log exists and the engine is not auto-committing,
    // matching the rollback condition in finally.
    if (dbStmt.rowLog != null && (!engine.isAutoCommit())) {
      dbStmt.rowLog.savepoints.mark(this);
    }
    try {
      try {
        // Locks the base data set, which may differ from the temporary data set the row is added
        // to; the returned internal row id is then recorded in the row log.
        model.sqlHelp.lock(tableList.getDataSet(), 162);
        rowId = dataSet.addRowReturnInternalRow(dataRow);
        if (dbStmt.rowLog != null) {
          dbStmt.rowLog.addRow(rowId);
        }
        success = true;
      }
      catch (QueryError err) {
        // success stays false on this path, so the finally block rolls back to the savepoint
        // before auto-commit and unlocking.
        SqlState.runtimeError(logContext, err);
      }
    }
    finally {
      // Undo to the savepoint taken above when the insert did not complete
      if (!success && dbStmt.rowLog != null && (!engine.isAutoCommit())) {
        dbStmt.rowLog.savepoints.rollbackTo(this);
      }
      engine.autoCommit();
      setTableLocks(false);
    }
  }

  public void update(QueryEngine engine, Variant[] param) throws SQLException {
    String[] colNames;
    Column[] forUpdate;
    DataRow dataRow;
    boolean success = false;

    StatementInfo dbStmt = ast.getStatementInfo();

    // Only assigned parameters become updated columns, with no defaults. Example: four parameters,
    // one of the first three unassigned, give 2 columns.
    int logicalOrdinal = countAssigned(param);
    colNames = new String[logicalOrdinal];
    forUpdate = new Column[colNames.length];
    StorageDataSet dataSet = tableList.getTempDataSet();
    dataRow = buildRow(false, param, colNames, forUpdate);

    // The last parameter carries the internal row id
    long rowId = param[param.length - 1].getLong();

    setTableLocks(true);
    if (dbStmt.rowLog != null && (!engine.isAutoCommit())) {
      dbStmt.rowLog.savepoints.mark(this);
    }
    try {
      try {
        MatrixData.updateRow(dataSet, rowId, dataRow, forUpdate);
        if (dbStmt.rowLog != null) {
          dbStmt.rowLog.addRow(rowId);
        }
        success = true;
      }
      catch (QueryError err) {
        SqlState.runtimeError(logContext, err);
      }
    }
    finally {
      if (!success && dbStmt.rowLog != null && (!engine.isAutoCommit())) {
        dbStmt.rowLog.savepoints.rollbackTo(this);
      }
      engine.autoCommit();
      setTableLocks(false);
    }
  }

  /**
   * Counts every default column plus each assigned parameter whose column has no default. Example:
   * 2 default columns and parameters a (assigned, no default), b (assigned, column d1 with a
   * default), c (unassigned) and the row id give 2 + 1 = 3. That matches buildRow's names: a, b,
   * then d2, because d1 is already covered by b.
   */
  private final int countInsertColumns(Variant[] param) {
    TableObj table = tableList;
    if (defaultValues == null) {
      initDefaults();
    }
    applyDateDefaults();
    int n = defaultColumns.length;
    StatementInfo dbStmt = ast.getStatementInfo();
    ParamColumn[] insertColumns = ( (ColumnSet) dbStmt.tableRef.getTable()).columns;
    // The last parameter is excluded because it holds the row id, not a column value.
    int paramLen = param.length - 1;
    for (int i = 0; i < paramLen; ++i) {
      if ( (!param[i].isUnassignedNull()) &&
          (!insertColumns[i].hasDefault())) {
        ++n;
      }
    }

    return n;
  }

  /**
   * Reads the clock once, so every now/today default in one insert gets the same instant. Date
   * columns (case 13) get setDate, timestamp columns (case 15) setTimestamp and time columns (case
   * 14) setTime. Cached values are replaced on each insert instead of keeping the value from
   * initDefaults.
   */
  private void applyDateDefaults() {
    long now = System.currentTimeMillis();
    for (int i = 0; i < defaultColumns.length; ++i) {
      ParamColumn col = defaultColumns[i];
      String dflt = col.column.getDefault();
      int type = col.typeInfo.sqlType;
      if ( (dflt.equals("now") || dflt.equals("today")) &&
          (type == 14 || type == 15 || type == 13)) {
        switch (type) {
          case 13:
            defaultValues[i].setDate(now);
            break;

          case 15:
            defaultValues[i].setTimestamp(now);
            break;

          case 14:
            defaultValues[i].setTime(now);

          default:
            break;
        }
      }
    }
  }

  /**
   * Counts the columns with defaults, then fills both arrays. Each value comes from
   * getDefaultValue when that is non-null and from the default string otherwise, and is converted
   * to the column's data type and scale. With no defaults the arrays are empty rather than null,
   * so countInsertColumns does not call this again.
   */
  private final void initDefaults() {
    ParamColumn[] pc = ( (ColumnSet) tableList).columns;
    int n = 0;
    for (int i = 0; i < pc.length; ++i) {
      if (pc[i].hasDefault()) {
        ++n;
      }
    }

    defaultValues = new Variant[n];
    defaultColumns = new ParamColumn[n];
    if (n > 0) {
      int j;

      // j starts at -1 and is pre-incremented, so it indexes both arrays in step.
      j = -1;
      for (int i = 0; i < pc.length; ++i) {
        if (pc[i].hasDefault()) {
          ParamColumn col = pc[i];
          String dflt = col.column.getDefault();
          Variant v = col.column.getDefaultValue();
          defaultColumns[++j] = col;
          defaultValues[j] = new Variant();
          if (v != null) {
            defaultValues[j].setVariant(v);
            VariantConverter.convert(defaultValues[j],
                                      col.column.getDataType(),
                                      col.column.getScale(), 0);
          }
          else {
            defaultValues[j].setString(dflt);
            VariantConverter.convert(defaultValues[j],
                                      col.column.getDataType(),
                                      col.column.getScale(), 0);
          }
        }
      }

    }
  }

  /**
   * Works in three passes. It names columns (assigned parameters, then defaults not given
   * explicitly), gets a row for those names, then writes values in the same order so each value
   * lands under its name. forUpdate, when given, receives the Column objects in that same order.
   */
  private final DataRow buildRow(boolean useDefaults, Variant[] param,
                                 String[] colNames, Column[] forUpdate) {
    int logicalOrdinal = -1;
    DataRow dataRow;
    StatementInfo dbStmt = ast.getStatementInfo();
    ParamColumn[] insertColumns = ( (ColumnSet) dbStmt.tableRef.getTable()).columns;
    TableObj table = tableList;

    int paramLen = param.length - 1;
    for (int i = 0; i < paramLen; ++i) {
      if (!param[i].isUnassignedNull()) {
        Column col = insertColumns[i].column;
        colNames[++logicalOrdinal] = col.getColumnName();
        if (forUpdate != null) {
          forUpdate[logicalOrdinal] = col;
        }
        // A column whose computed flags have bit 1 set raises a QueryError naming its source
        // instead of being written.
        if ( (insertColumns[i].computeFlags(true) & 1) != 0) {
          QueryError.raise( ( (ColumnBase) insertColumns[i]).source);
        }
        // The parameter Variant is converted in place to the column's type and scale before the
        // row stores it.
        VariantConverter.convert(param[i],
                                  col.getDataType(), col.getScale(), 0);
      }
    }

    // Default columns not given explicitly are added after the parameters
    if (useDefaults) {
      for (int dc = 0; dc < defaultColumns.length; ++dc) {
        ParamColumn col = defaultColumns[dc];
        // An assigned parameter for the same column ordinal takes the place of the default, so the
        // default is skipped.
        for (int ic = 0; ic < paramLen; ++ic) {
          if (insertColumns[ic].column.getOrdinal() == col.ordinal &&
              (!param[ic].isUnassignedNull())) {
            col = null;
            break;
          }
        }
        if (col != null) {
          colNames[++logicalOrdinal] = col.column.getColumnName();
          if (forUpdate != null) {
            forUpdate[logicalOrdinal] = col.column;
          }
        }
      }
    }

    // May return the row cached by an earlier call when the column names match.
    dataRow = rowFor(table.getTempDataSet(), colNames);

    // The value passes must skip exactly the entries the naming passes skipped, or values would
    // shift under the wrong columns.
    logicalOrdinal = -1;
    for (int i = 0; i < paramLen; ++i) {
      if (!param[i].isUnassignedNull()) {
        ++logicalOrdinal;
        dataRow.setVariant(logicalOrdinal, param[i]);
      }
    }

    if (useDefaults) {
      for (int dc = 0; dc < defaultColumns.length; ++dc) {
        ParamColumn col = defaultColumns[dc];
        for (int ic = 0; ic < paramLen; ++ic) {
          if (insertColumns[ic].column.getOrdinal() == col.ordinal &&
              (!param[ic].isUnassignedNull())) {
            col = null;
            break;
          }
        }
        if (col != null) {
          ++logicalOrdinal;
          dataRow.setVariant(logicalOrdinal, defaultValues[dc]);
        }
      }
    }

    return dataRow;
  }

  /**
   * Counts assigned entries, leaving out the last one, which holds the row id.
   */
  private final int countAssigned(Variant[] value) {
    int logicalOrdinal = 0;
    int valueLen = value.length - 1;
    for (int i = 0; i < valueLen; ++i) {
      if (!value[i].isUnassignedNull()) {
        ++logicalOrdinal;
      }
    }
    return logicalOrdinal;
  }

  public boolean isUpdateable() {
    return mkUpdateable && ast.isUpdatable();
  }

  /**
   * Synchronised on the engine and closes any earlier result first. Each prepared entry is copied
   * into the statement parameters. Each string entry is parsed afresh; ast is cleared first so a
   * parse failure leaves it null and execution is skipped. Entries record their update count,
   * SUCCESS_NO_INFO when negative, or EXECUTE_FAILED. Example: three statements with the second a
   * select give [n1, EXECUTE_FAILED, n3], and the batch commits because two succeeded.
   */
  public final int[] executeBatch(QueryEngine engine) throws
      BatchUpdateException {
    synchronized (engine) {
      try {
        if (resultCursor != null) {
          resultCursor.close();
        }
        resultCursor = null;
        int[] counts = null;
        Exception ex = null;
        boolean notInsert = false;
        int success = 0;
        int max = batchList == null ? 0 : batchList.size();
        counts = new int[max];
        for (int i = 0; i < max; ++i) {
          if (prepared) {
            Variant[] prepVal = (Variant[]) batchList.elementAt(i);
            for (int j = 0; j < prepVal.length; ++j) {
              engine.getParameterValue(ast, j).setVariant(prepVal[j]);
            }
          }
          else {
            ast = null;
            sql = batchList.elementAt(i).toString();
            try {
              engine.parse(this);
            }
            catch (Exception err) {
              notInsert = true;
              counts[i] = Statement.EXECUTE_FAILED;
              if (ex == null) {
                ex = err;
              }
            }
          }
          if (ast != null) {
            try {
              engine.execute(this);
              if (resultCursor != null) {
                resultCursor.close();
                resultCursor = null;
                updateCount = Statement.EXECUTE_FAILED;
                // A batch entry must not return rows; the throw is caught below and the entry
                // counts as failed.
                throw new SQLException("select not allowed");
              }
              if (updateCount < 0) {
                updateCount = Statement.SUCCESS_NO_INFO;
              }
              counts[i] = (int) updateCount;
              ++success;
            }
            catch (Exception err) {
              counts[i] = Statement.EXECUTE_FAILED;
              if (ex == null) {
                ex = err;
              }
            }
          }
        }
        // Commits when at least one entry succeeded and rolls back only when none did.
        if (success > 0) {
          engine.autoCommit();
        }
        else {
          engine.autoRollback();
        }
        // Only the first exception is reported. Any parse failure in the batch sends it through
        // syntaxError. An SQLException raised while reporting is rethrown as BatchUpdateException
        // carrying the counts array.
        if (ex != null) {
          try {
            if (notInsert) {
              SqlState.syntaxError(logContext, ex);
            }
            else {
              SqlState.runtimeError(logContext, ex);
            }
          }
          catch (SQLException se) {
            throw new BatchUpdateException(se.getMessage(), se.getSQLState(),
                                           se.getErrorCode(), counts);
          }
        }
        return counts;
      }
      finally {
        // The queue is cleared whether the batch returns or throws.
        batchVector().clear();
      }
    }
  }

  public final void addBatch(QueryEngine engine) throws BatchUpdateException {
    synchronized (engine) {
      // Queues the array returned by QueryEngine.copyParameterValues for this state's current
      // parameters.
      Variant[] values = QueryEngine.copyParameterValues(this);
      batchVector().addElement(values);
    }
  }

  public void clearBatch() throws SQLException {
    batchVector().clear();
  }

  public void addBatch(String sql) throws SQLException {
    batchVector().addElement(sql);
  }

  private final Vector batchVector() {
    if (batchList == null) {
      batchList = new Vector();
    }

    return batchList;
  }

  final void clearLockedTables() {
    lockedTables = null;
    lockedTable = null;
  }

  /**
   * Only the column names decide reuse; dataSet is used only when a new row is built.
   */
  final DataRow rowFor(StorageDataSet dataSet, String[] colNames) {
    if (cachedRow == null || !sameColumns(dataSet, cachedRow, colNames)) {
      cachedRow = new DataRow(dataSet, colNames);
      lastColumnNames = colNames;
    }

    return cachedRow;
  }

  /**
   * An identical array is a fast match. Otherwise names are compared one by one, and on a match
   * the new array is kept so the next call with it hits the identity check.
   */
  private final boolean sameColumns(StorageDataSet dataSet, DataRow dataRow,
                                    String[] colNames) {
    if (lastColumnNames == colNames) {
      return true;
    }

    if (lastColumnNames == null) {
      return false;
    }

    if (lastColumnNames.length != colNames.length) {
      return false;
    }

    for (int i = 0; i < colNames.length; ++i) {
      if (!colNames[i].equals(lastColumnNames[i])) {
        return false;
      }
    }
    lastColumnNames = colNames;

    return true;
  }

  /**
   * Each table is locked with its own flags plus tLock when its data set is the target and eLock
   * otherwise; nothing happens on a read-only connection.
   */
  final void lockTables(AccessContext sh, int eLock, StorageDataSet target,
                        int tLock) {
    if (!model.con.isReadOnly()) {
      if (lockedTable != null && lockedTables == null) {
        TableObj tbl = lockedTable;
        StorageDataSet dataSet = tbl.getDataSet();
        int lockFlags = dataSet == target ? tbl.flags | tLock : tbl.flags |
            eLock;
        ( (StoreAccess) sh).sqlHelp.lock(dataSet, lockFlags);
      }
      if (lockedTables != null) {
        for (int i = 0; i < lockedTables.length; ++i) {
          TableObj tbl = lockedTables[i];
          StorageDataSet dataSet = tbl.getDataSet();
          int lockFlags = dataSet == target ? tbl.flags | tLock : tbl.flags |
              eLock;
          ( (StoreAccess) sh).sqlHelp.lock(dataSet, lockFlags);
        }
      }
    }
  }

  /**
   * Acts only on a state change. Locking happens when nothing is locked yet, and unlocking when
   * something is. Repeated calls, read-only connections and an empty table list do nothing.
   * Unlocking clears the captured tables so the next lock captures the current list again.
   */
  final void setTableLocks(boolean locks) {
    if (!model.con.isReadOnly() && tableList != null &&
        ( (lockedTable == null && locks) ||
         ( (!locks) && lockedTable != null))) {
      if (locks) {
        captureLockedTables();
      }
      if (lockedTable != null && lockedTables == null) {
        StorageDataSet dataSet = lockedTable.getDataSet();
        model.sqlHelp.lockDataSet(dataSet, locks);
      }
      if (lockedTables != null) {
        for (int i = 0; i < lockedTables.length; ++i) {
          TableObj tbl = lockedTables[i];
          StorageDataSet dataSet = tbl.getDataSet();
          tbl.flags = 224;
          model.sqlHelp.lockDataSet(dataSet, locks);
        }
      }
      if (!locks) {
        clearLockedTables();
      }
    }
  }

  private void captureLockedTables() {
    TableObj list = tableList;
    lockedTable = tableList;
    int n = 0;
    // A single table is locked through lockedTable alone; the array is built only for two or more.
    if (tableCount > 1) {
      lockedTables = new TableObj[tableCount];
      n = -1;
      list = tableList;
      while (list != null) {
        lockedTables[++n] = list;
        list = list.nextTable;
      }
      // Lock in a fixed order by store name
      sortTablesByStoreName(lockedTables);
    }
  }

  private final void resetTableFlags() {
    TableObj table = tableList;
    while (table != null) {
      table.clearMarks();
      table.flags = 224;
      table = table.nextTable;
    }
  }

  final void finishWith(ResetTarget rt) {
    resetTableFlags();
    if (rt != null) {
      rt.reset();
    }
  }

  /**
   * Insertion sort, ascending by store name, with equal names keeping their order.
   */
  static void sortTablesByStoreName(TableObj[] a) {
    for (int i = 1; i < a.length; i++)
      for (int j = i; j > 0 &&
           a[j].getDataSet().getStoreName().compareTo(a[j - 1].getDataSet().
          getStoreName()) < 0; j--) {
        TableObj tmp = a[j];
        a[j] = a[j - 1];
        a[j - 1] = tmp;
      }
  }

  /**
   * Matches by identity of the storeName key and the table id key. A null table falls back to
   * database, and storeName must not be null. A miss searches the calling state chain.
   */
  TableObj findTableObj(Identifier database, Identifier table,
                        Identifier storeName) {
    if (table == null) {
      table = database;
    }
    TableObj obj = tableList;
    while (obj != null) {
      if (obj.keyDef.key == storeName.key &&
          table.key == ( (ColumnBase) obj).tableId.key) {
        return obj;
      }
      obj = obj.nextTable;
    }
    return callingState != null ?
        callingState.findTableObj(database, table, storeName) : null;
  }

  /**
   * Prepends the table only when no match exists here or in any calling state, so a table already
   * known to a caller is not listed twice.
   */
  void addTable(TableObj tbl) {
    TableObj obj = findTableObj(null, ( (ColumnBase) tbl).tableId, tbl.keyDef);
    if (obj == null) {
      tbl.nextTable = tableList;
      tableList = tbl;
      ++tableCount;
    }
  }

  /**
   * Asks SqlHelp for keys using the held cursor and the statement's row limit. A new cursor is
   * cached and kept only when none was held; otherwise the held cursor is returned.
   */
  public final Cursor getGeneratedKeysCursor(DataStoreConnection aCon) {
    Cursor keyCursor = genKeyCursor;
    boolean keysDropped = false;
    if (keyCursor == null || (!keyCursor.isCached())) {
      keysDropped = true;
    }
    Cursor newKeys = SqlHelp.getGeneratedKeysCursor(aCon, genKeyCursor,
                                                     ast.getRowLimit());
    if (keysDropped && genKeyCursor == null) {
      newKeys.cache();
      genKeyCursor = newKeys;
    }
    return genKeyCursor;
  }

  public DataStoreConnection getCon() {
    return model.con;
  }

  /**
   * Row and field limits are passed only when force is true; otherwise both are 0.
   */
  final Cursor makeTempCursor(AccessContext context, Cursor cursor,
                              boolean force) {
    int mx = force ? rowLimit : 0;
    int fx = force ? fieldLimit : 0;
    SqlHelp ca = ( (StoreAccess) context).sqlHelp;
    return ca.makeTempTable(cursor, mx, fx);
  }

  private final boolean sameShape(Cursor cursor) {
    boolean result = false;
    if (cursor == boundCursor.original) {
      result = true;
    }
    else {
      Column[] a = boundCursor.getColumns();
      Column[] b = cursor.getColumns();
      if (a.length == b.length) {
        result = true;
        for (int i = 0; i < b.length; ++i) {
          Column ca = b[i];
          Column cb = a[i];
          if ( (!ca.getColumnName().equals(cb.getColumnName())) ||
              ca.getDataType() != cb.getDataType() ||
              ca.getScale() != cb.getScale()) {
            result = false;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Caches the new cursor after uncaching the previous one; binding the same cursor again does
   * nothing.
   */
  final void bindCursor(Cursor newCursor) {
    if (newCursor != boundCursor) {
      releaseCursor();
      boundCursor = newCursor;
      boundCursor.cache();
    }
  }

  /**
   * Takes the live cursor and the statement's offset as the result, and makes the ordered cursor
   * the blob owner. When the owner changes, the old bound cursor is released, and the owner is
   * bound and cached only if it is a temporary cursor.
   */
  final void captureResult(AccessContext context) {
    resultCursor = ast.getLiveCursor();
    updateCount = ast.getOffset();
    Cursor owner = ast.getOrderedCursor();
    ( (StoreAccess) context).sqlHelp.setBlobOwner(owner);
    if (owner != boundCursor) {
      releaseCursor();
      if (owner != null && owner.isTemp()) {
        boundCursor = owner;
        boundCursor.cache();
      }
    }
  }

  final void closeResults() {
    if (cachedResult != null) {
      cachedResult.close();
      cachedResult = null;
    }
    if (resultCursor != null) {
      resultCursor.close();
      resultCursor = null;
    }

    // The cached row is dropped too, so the next rowFor builds a fresh one.
    cachedRow = null;
  }

  /**
   * Drops the list without detaching its tables; invalidate and closeState call detachTables
   * first.
   */
  final void clearTables() {
    tableList = null;
    tableCount = 0;
  }

  /**
   * Keeps the slot pool arrays but marks every slot free, and drops defaults so the next insert
   * rebuilds them for the next statement's table.
   */
  public final void resetState() {
    if (ast != null) {
      ast.clearDependencies();
    }
    ast = null;
    slotCount = 0;
    closeResults();
    clearTables();
    defaultValues = null;
    defaultColumns = null;
  }

  public void closeState() {
    // Detaching comes first because resetState clears the list without resetting each table's
    // owner and dirty flag.
    detachTables();
    releaseCursor();
    resetState();

    if (genKeyCursor != null) {
      genKeyCursor.uncache();
      genKeyCursor = null;
    }

    if (ast != null) {
      ast.clearDependencies();
    }
    ast = null;
    if (resultCursor != null) {
      resultCursor.close();
    }
    resultCursor = null;
  }

  /**
   * Walks the list clearing owner and dirty, leaving tableList null when done.
   */
  private void detachTables() {
    while (tableList != null) {
      tableList.owner = null;
      tableList.dirty = false;
      tableList = tableList.nextTable;
    }
    tableCount = 0;
  }

  final void invalidate() {
    cursorIndex = -1;
    detachTables();
    releaseCursor();
    closeResults();
    clearTables();
  }

  private void releaseCursor() {
    if (boundCursor != null) {
      boundCursor.uncache();
      boundCursor = null;
    }
  }

  public State() {
  }

  /**
   * Must be called before any method that uses model or logContext.
   */
  public void init(DataStoreModel model) {
    this.model = model;
    logContext = SqlHelp.getPrintLogContext(model.con);
    stateId = ++stateCounter;
  }
}
