/*
 * Implements the embedded JDBC connection on top of a DataStoreConnection. init opens the store
 * file, or creates it, from the URL and properties, then builds a DataStoreModel and a QueryEngine
 * over it. Statements are parsed through parseStatement and run through executeStatement, and
 * metadata cursors are opened through fetchResult. The con field marks the connection as live:
 * close releases the model, drops the engine and nulls con, and after that isClosed is true and
 * calls guarded by failIfClosed raise a closed-connection error.
 */
package com.borland.datastore.driver;

import com.borland.datastore.BlockStream;
import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.MirrorManager;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxManager;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.DataSetException;
import com.borland.platform.datastore.driver.LogController;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

public abstract class LDriverConnection extends BConnection {
  protected DataStoreModel model;
  /**
   * Built lazily by getParser and set back to null by close.
   */
  protected QueryEngine engine;
  /**
   * Null before init and after close; a non-null connection that is no longer open also counts as
   * closed.
   */
  protected DataStoreConnection con;

  /**
   * Opens the metadata cursor and hands it to the result with fixed type, concurrency and fetch
   * settings; a DataSetException thrown while opening is reported as an SQL error.
   */
  final void fetchResult(LDriverResult result, MetaCursor cursor) throws SQLException {
    this.failIfClosed();

    try {
      cursor.open();
      result.init(this.logContext, null, cursor, 1003, 1007, 1000, 0);
    } catch (DataSetException e) {
      SqlState.dataSetError(this.logContext, e);
    }

  }

  public DataStoreConnection getCon() {
    return this.con;
  }

  /**
   * Runs a statement the engine has already parsed; when closeResult is set, any result cursor is
   * closed at once so only the side effects remain. Any failure is checked against isClosed first,
   * so a connection closed during execution reports as closed rather than as a runtime error.
   */
  final synchronized void executeStatement(LDriverStatement statement, boolean closeResult) throws SQLException {
    try {
      this.engine.execute(statement);
      if(closeResult && statement.resultCursor != null) {
        statement.resultCursor.close();
      }
    } catch (Exception e) {
      if(this.isClosed()) {
        SqlState.connectionHasBeenClosed();
      }

      SqlState.runtimeError(this.logContext, e);
    }

  }

  /**
   * Logs the statement when prepare logging is on. It then calls getParser, which checks the
   * connection is open and creates the engine if needed, before parsing; parse failures are
   * reported as syntax errors.
   */
  final synchronized int parseStatement(LDriverStatement statement) throws SQLException {
    if(this.logContext.logPrepare) {
      SqlLog.prepare(this.logContext, this.con, statement, statement.sql);
    }

    try {
      this.getParser();
      return this.engine.parse(statement);
    } catch (Exception e) {
      SqlState.syntaxError(this.logContext, e);
      return 0;
    }
  }

  /**
   * Ends an automatic transaction on the engine and does nothing when there is no engine, as after
   * close.
   */
  final void finishAutoTransaction(boolean commit) throws SQLException {
    if(this.engine != null) {
      if(commit) {
        this.engine.autoCommit();
      } else {
        this.engine.autoRollback();
      }
    }

  }

  /**
   * When the store connection has closed underneath this one, close is called first so the model
   * and engine are released before the error is raised.
   */
  public QueryEngine getParser() throws SQLException {
    if(this.con == null) {
      SqlState.connectionHasBeenClosed();
    }

    if(!this.con.isOpen()) {
      this.close();
      SqlState.connectionHasBeenClosed();
    }

    if(this.engine == null) {
      try {
        this.engine = new QueryEngine(this.model);
      } catch (DataSetException e) {
        SqlState.dataSetError(this.logContext, e);
      }
    }

    return this.engine;
  }

  public synchronized int getTransactionIsolation() throws SQLException {
    this.failIfClosed();
    return this.con.getTxIsolation();
  }

  public synchronized void setTransactionIsolation(int level) throws SQLException {
    this.failIfClosed();
    this.con.setTxIsolation(level);
  }

  public synchronized boolean isReadOnly() throws SQLException {
    this.failIfClosed();
    // True when the connection was opened read-only or the current transaction is read-only.
    return this.readOnly || this.con.isReadOnlyTx();
  }

  public synchronized void setReadOnly(boolean readOnlyTx) throws SQLException {
    // On a connection opened read-only the request is ignored, since isReadOnly already reports
    // true through the readOnly flag set by init.
    if(!this.readOnly) {
      this.failIfClosed();

      try {
        this.con.setReadOnlyTx(readOnlyTx);
      } catch (DataSetException e) {
        SqlState.connectionError(this.logContext, e);
      }

    }
  }

  protected final void failIfClosed() throws SQLException {
    if(this.con == null || !this.con.isOpen()) {
      SqlState.connectionHasBeenClosed();
    }

  }

  public final synchronized boolean isClosed() {
    return this.con == null || !this.con.isOpen();
  }

  /**
   * Closes the model, drops the engine and closes the store connection, committing or not
   * according to the flag. con is nulled in finally, so even a failed close leaves the connection
   * marked closed, and a second call does nothing.
   */
  public synchronized void close(boolean commit) throws SQLException {
    if(this.con != null) {
      if(this.logContext.logConnect) {
        SqlLog.close(this.logContext, this.con, this.con.getFileName());
      }

      if(this.model != null) {
        this.model.close();
      }

      this.engine = null;

      try {
        this.con.close(commit);
      } catch (DataSetException e) {
        SqlState.dataSetError(this.logContext, e);
      } finally {
        this.con = null;
      }
    }

  }

  public void close() throws SQLException {
    // A plain close commits pending work.
    this.close(true);
  }

  public synchronized void rollback() throws SQLException {
    this.engine.rollback(null);
  }

  public synchronized void commit() throws SQLException {
    this.engine.commit();
  }

  public boolean getAutoCommit() throws SQLException {
    return this.engine.isAutoCommit();
  }

  public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
    this.failIfClosed();
    this.engine.setAutoCommit(autoCommit);
  }

  public void prepareCall(LDriverStatement statement, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    statement.init(this, resultSetType, resultSetConcurrency);
    // Stays false if parse throws, so endPrepare receives the failed flag while the exception
    // still propagates; prepareStatement follows the same steps under the connection lock.
    boolean prepared = false;

    try {
      statement.parse(sql);
      statement.prepared = true;
      prepared = true;
    } finally {
      statement.endPrepare(!prepared, prepared);
    }

  }

  public synchronized void prepareStatement(LDriverStatement statement, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    statement.init(this, resultSetType, resultSetConcurrency);
    boolean prepared = false;

    try {
      statement.parse(sql);
      statement.prepared = true;
      prepared = true;
    } finally {
      statement.endPrepare(!prepared, prepared);
    }

  }

  /**
   * Order matters here: con must exist before the model is built, and getParser must create the
   * engine before auto-commit is set. Auto-commit is turned on only for writable connections. One
   * particular store error code is reported as a refused connection and any other as a general
   * connection error.
   */
  public final void init(String url, Properties properties) throws SQLException {
    try {
      this.con = this.createConnection(properties, url);
      this.readOnly = this.con.isReadOnly();
      this.model = new DataStoreModel(this.con);
      this.getParser();
      this.engine.setAutoCommit(!this.readOnly);
      if(this.logContext.logConnect) {
        SqlLog.connect(this.logContext, this.con, url);
      }
    } catch (DataSetException e) {
      if(e.getErrorCode() == 6020) {
        SqlState.connectionRefused();
      } else {
        SqlState.connectionError(this.logContext, e);
      }
    }

  }

  /**
   * Creates a new store file with a fresh transaction manager, applies the prefixed properties to
   * each, and shuts the store down so the caller can then open it normally. When
   * TXMANAGER_BIRTHSTAMP is given, TXMANAGER_FILE_ID must also be present as a parsable int.
   */
  private static final void createDatabase(String fileName, String user, String password, Properties properties) {
    DataStore store = new DataStore();
    TxManager manager = new TxManager();
    store.setFileName(fileName);
    store.setUserName(user);
    store.setPassword(password);
    applyProperties(store, "DatStore.", properties);
    applyProperties(manager, "TxManager.", properties);
    String birthStamp = properties.getProperty("TXMANAGER_BIRTHSTAMP");
    if(birthStamp != null) {
      MirrorManager.setBirthStamp(manager, Long.parseLong(birthStamp), Integer.parseInt(properties.getProperty("TXMANAGER_FILE_ID")));
    }

    store.setTxManager(manager);
    store.create();
    store.shutdown();
  }

  // Calls each one-argument setter of the target whose name, after the prefix, is a key in the properties.
  private static final void applyProperties(Object target, String prefix, Properties properties) {
    Method[] methods = target.getClass().getMethods();

    try {
      for(int i = 0; i < methods.length; ++i) {
        Method method = methods[i];
        if(method.getName().startsWith("set")) {
          Class[] parameterTypes = method.getParameterTypes();
          if(parameterTypes.length == 1) {
            // The key uses the full method name, so with prefix TxManager. a setter setFoo is
            // looked up under TxManager.setFoo.
            String name = method.getName();
            String value = (String)properties.get(prefix + name);
            if(value != null) {
              // Only String, boolean, int and long parameters are converted; for any other type
              // the argument stays null and the setter is still invoked with it.
              String typeName = parameterTypes[0].getName();
              Object argument = null;
              if(typeName.equals("java.lang.String")) {
                argument = value;
              } else if(typeName.equals("boolean")) {
                argument = Boolean.valueOf(value);
              } else if(typeName.equals("int")) {
                argument = Integer.valueOf(value);
              } else if(typeName.equals("long")) {
                argument = Long.valueOf(value);
              }

              method.invoke(target, new Object[]{argument});
            }
          }
        }
      }
    } catch (Exception e) {
      // Any reflection or conversion failure, such as a non-numeric value for an int setter, is
      // rethrown through DataSetException's chain.
      DataSetException.throwExceptionChain(e);
    }

  }

  /**
   * Reads each connection option from the properties with its default, configures a new
   * DataStoreConnection, opens it, and checks that the read-only state it opened with matches the
   * request. logContext is set first because log filters and later error reporting use it.
   */
  final DataStoreConnection createConnection(Properties properties, String url) throws SQLException {
    DataStoreConnection connection = new DataStoreConnection();
    this.logContext = SqlHelp.getPrintLogContext(connection);
    String fileName = parseFileName(url, properties);
    String user = getStringProperty("user", properties, "");
    String password = getStringProperty("password", properties, "");
    int lockWaitTime = getIntProperty("lockWaitTime", properties, 0);
    // -1 leaves the store's delay unchanged; maxRowLocks, lockWaitTime and minCacheSize are
    // likewise applied only when positive, and fileIO only when nonzero.
    int readOnlyTxDelay = getIntProperty("readOnlyTxDelay", properties, -1);
    boolean readOnlyTx = getBooleanProperty("readOnlyTx", properties, false);
    int minCacheSize = getIntProperty("minCacheSize", properties, 0);
    int maxSortBuffer = getIntProperty("maxSortBuffer", properties, 0);
    boolean readOnlyRequested = getBooleanProperty("readonly", properties, false);
    PrintWriter diagWriter = (PrintWriter)properties.get("diagWriter");
    String tableLockTables = getStringProperty("tableLockTables", properties, null);
    String logFilters = getStringProperty("logFilters", properties, null);
    int maxRowLocks = getIntProperty("maxRowLocks", properties, -1);
    boolean create = getBooleanProperty("create", properties, false);
    String heuristic = getStringProperty("heuristicCompletion", properties, "");
    String tempDir = getStringProperty("tempDir", properties, null);
    int fileIO = BlockStream.getFileIO(getStringProperty("fileio", properties, null));
    boolean extendedMetaData = getBooleanProperty("extendedMetaData", properties, false);
    // Stays 0, meaning not set, for an empty or unrecognised heuristicCompletion; commit maps to
    // 1, rollback to 2 and none to 3.
    int heuristicCompletion = 0;
    SqlHelp.noInstantSynch(connection, getIntProperty("nO_instantsyncH$", properties, 0));
    if(heuristic.length() > 0) {
      if(heuristic.equals("commit")) {
        heuristicCompletion = 1;
      } else if(heuristic.equals("rollback")) {
        heuristicCompletion = 2;
      } else if(heuristic.equals("none")) {
        heuristicCompletion = 3;
      }
    }

    if(tempDir != null) {
      connection.setTempDirName(tempDir);
    }

    connection.setReadOnly(readOnlyRequested);
    connection.setFileName(fileName);
    connection.setUserName(user);
    connection.setPassword(password);
    connection.setTableLockTables(tableLockTables);
    if(maxRowLocks > 0) {
      connection.setMaxRowLocks(maxRowLocks);
    }

    if(lockWaitTime > 0) {
      connection.setLockWaitTime(lockWaitTime);
    }

    if(logFilters != null) {
      SqlLog.setLogFilters(this.logContext, logFilters);
    }

    if(readOnlyTxDelay != -1) {
      connection.setReadOnlyTxDelay(readOnlyTxDelay);
    }

    connection.setReadOnlyTx(readOnlyTx);
    if(heuristicCompletion != 0) {
      SqlHelp.setHeuristicCompletion(connection, heuristicCompletion);
    }

    SqlHelp.setTxRequired(connection);
    SqlHelp.setExtendedMetaData(connection, extendedMetaData);
    if(minCacheSize > 0) {
      connection.setMinCacheSize(minCacheSize);
    }

    if(fileIO != 0) {
      connection.setFileIO(fileIO);
    }

    try {
      connection.open();
      LogController.isLogging(this.logContext);
      // The birth stamp property only applies when a new file is created. If the file already
      // opens, it is closed and an error is raised, which the catch below rethrows because its
      // code is not the one that triggers creation.
      if(properties.getProperty("TXMANAGER_BIRTHSTAMP") != null) {
        connection.close();
        throw new DataStoreException(2066, Res.bundle.format(19, connection.getFileName()));
      }
    } catch (DataStoreException e) {
      // With create set and the single error code that triggers creation, the file is built
      // through createDatabase and opened again; every other store error is rethrown.
      if(create && e.getErrorCode() == 2011) {
        createDatabase(fileName, user, password, properties);
        connection.open();
      } else {
        DataSetException.throwExceptionChain(e);
      }
    }

    if(maxSortBuffer > 0) {
      connection.getDataStore().setMaxSortBuffer(maxSortBuffer);
    }

    SqlHelp.setDiagWriter(connection, diagWriter);
    // If the store opened with a different read-only state than requested, for example
    // readonly=false but the file opens only read-only, the connection is closed and the matching
    // error is raised.
    if(connection.isReadOnly() != readOnlyRequested) {
      connection.close();
      if(readOnlyRequested) {
        SqlState.cannotOpenReadOnly();
      } else {
        SqlState.cannotOpenWritable();
      }
    }

    return connection;
  }
}
