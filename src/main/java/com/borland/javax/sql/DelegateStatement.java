package com.borland.javax.sql;

import com.borland.datastore.driver.SqlState;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Wraps one driver Statement or PreparedStatement. Every call goes through checkOpen, and close()
 * hands this object back to the owning DelegateConnection instead of closing the driver statement
 * itself.
 */
public class DelegateStatement implements PreparedStatement {

  /*
   * The delegate is either a Statement or a PreparedStatement; the one
   * that is set is used by currentStatement().
   */
  private PreparedStatement preparedStatement;
  /**
   * If both fields are set, currentStatement() uses preparedStatement and ignores this one.
   */
  private Statement statement;

  /**
   * A null connection.delegate means the connection is closed. checkOpen tests this before every
   * delegated call.
   */
  private final DelegateConnection connection;

  /**
   * True after this Statement has been closed. Subsequently, attempts to
   * reuse this statement will result in an SQLException.
   */
  boolean closed;

  /**
   * String supplied when this statement was created.
   */
  String sql;

  /**
   * The options value supplied when this statement was created.
   */
  int options;

  DelegateStatement parentStatement;


  /**
   * Loads a class by name, rethrowing a missing class as a
   * NoClassDefFoundError.
   */
  static Class forName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe) {
      // Turns the checked exception into an Error, so callers such as the lazy class lookups need
      // no catch clause.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }


  /**
   * Looked up by reflection on first use.
   */
  private Method generatedKeysMethod;

  /**
   * Get the generated keys result set for this statement. The method is
   * invoked by reflection on the current delegate statement.
   *
   * @return the generated keys result set
   * @throws SQLException
   */

  public ResultSet getGeneratedKeys() throws SQLException {

    try {
      // The Method is cached on the first call and tied to the delegate class seen then. It is
      // looked up and invoked on currentStatement().
      if (generatedKeysMethod==null) {
        Class c = currentStatement().getClass();
        // A null parameter-type array selects the no-argument overload.
        generatedKeysMethod = c.getMethod("getGeneratedKeys", (Class[])null);
      }
      return (ResultSet) generatedKeysMethod.invoke(currentStatement(), (Object[])null);
    }
    catch (Exception ex) {
      // Every failure, including errors raised inside the driver call, becomes a new SQLException
      // with only the message text. The SQLState and cause are not carried over.
      throw new SQLException(ex.getMessage());
    }
  }


  /**
   * Constructor for a Statement delegate. The actual Statement or
   * PreparedStatement is supplied later through setStatement() or
   * setPreparedStatement().
   *
   * @param connection the Connection delegate
   * @param sql        the SQL string or null if one isn't provided
   * @param options    the statement creation options
   */
  public DelegateStatement(DelegateConnection connection, String sql, int options) {

    this.sql = sql;
    this.connection = connection;
    this.options = options;
  }


  /**
   * Retrieves the parameter metadata for the PreparedStatement object. If there is
   * no PreparedStatement an exception will be thrown.
   *
   * @return ParameterMetaData data for the parameters
   * @throws SQLException
   */

  private Method parameterMetaDataMethod;

  public ParameterMetaData getParameterMetaData() throws SQLException {

    try {
      // Same lazy caching as getGeneratedKeys: the lookup uses the class found on the first call,
      // and the invocation targets preparedStatement.
      if (parameterMetaDataMethod==null) {
        Class c = currentStatement().getClass();
        parameterMetaDataMethod = c.getMethod("getParameterMetaData", (Class[])null);
      }
      return (ParameterMetaData) parameterMetaDataMethod.invoke(preparedStatement, (Object[])null);
    }
    catch (Exception ex) {
      // Only the message text survives; the original exception type and SQLState are dropped.
      throw new SQLException(ex.getMessage());
    }
  }


  /**
   * Set a parameter to a java.net.URL object. The method is invoked by
   * reflection on the PreparedStatement delegate.
   *
   * @param parameterIndex  index of the first parameter is the value 1
   * @param x the java.net.URL object to be set
   */

  private static Class urlClass;
  private Method setUrlMethod;

  public void setURL(int parameterIndex, URL x) throws SQLException {

    try {
      if (setUrlMethod==null) {
        Class c = currentStatement().getClass();
        // The static class reference is filled in lazily. Concurrent first calls may each load it,
        // but they always store the same Class.
        if (urlClass==null) {
          urlClass = forName("java.net.URL");
        }
        // Integer.TYPE matches the primitive int parameter of setURL(int, URL); Integer.class
        // would not match it.
        setUrlMethod = c.getMethod("setURL", new Class[]{Integer.TYPE, urlClass});
      }
      // The index is boxed here, and reflection unboxes it to the primitive int parameter.
      setUrlMethod.invoke(preparedStatement, new Object[]{Integer.valueOf(parameterIndex), x});
    }
    catch (Exception ex) {
      throw new SQLException(ex.getMessage());
    }
  }


  /**
   * Determine the result set handling capabilities of the delegate Statement.
   *
   * @return ResultSet.HOLD_CURSORS_OVER_COMMIT if the statement can be kept
   *    on a commit, or ResultSet.CLOSE_CURSORS_AT_COMMIT otherwise
   * @throws SQLException
   */

  public int getResultSetHoldability() throws SQLException {
    return currentStatement().getResultSetHoldability();
  }


  /**
   * Executes the given SQL statement and signals the driver that any
   * automatically generated keys should be made available
   * for retrieval.
   *
   * @return true if the first result is a ResultSet object;
   *         false if the first result is an update count or there is no result
   * @throws SQLException
   */

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    return currentStatement().execute(sql, columnNames);
  }


  /**
   * Executes the given SQL statement and signals the driver that any
   * auto-generated keys should be made available
   * for retrieval.
   *
   * @return true if the first result is a ResultSet object;
   *         false if the first result is an update count or there is no result
   * @throws SQLException
   */

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    return currentStatement().execute(sql, columnIndexes);
  }


  /**
   * Executes the given SQL statement and signals the driver with the
   * given flag about whether the
   * auto-generated keys produced
   * by this <code>Statement</code> object should be made available
   * for retrieval.
   *
   * @param sql    the SQL statement to execute
   * @param option a flag indicating whether auto-generated keys should
   *               be made available for retrieval;
   *               one of the following constants:
   *               <code>Statement.RETURN_GENERATED_KEYS</code> or
   *               <code>Statement.NO_GENERATED_KEYS</code>
   * @return true if the first result is a ResultSet object;
   *         false if the first result is an update count or there is no result
   * @throws SQLException
   */

  public boolean execute(String sql, int option) throws SQLException {
    return currentStatement().execute(sql, option);
  }

  /**
   * Executes the given SQL statement and signals the driver that any
   * automatically generated keys should be made available
   * for retrieval.
   *
   * @return either the row count for <code>INSERT</code>, <code>UPDATE</code>
   *         or <code>DELETE</code> statements, or 0 for SQL statements
   *         that return nothing
   * @throws SQLException
   */

  public int executeUpdate(String query, String[] columnNames) throws SQLException {
    return currentStatement().executeUpdate(query, columnNames);
  }


  /**
   * Executes the given SQL statement and signals the driver that any
   * auto-generated keys should be made available
   * for retrieval.
   *
   * @return either the row count for <code>INSERT</code>, <code>UPDATE</code>
   *         or <code>DELETE</code> statements, or 0 for SQL statements
   *         that return nothing
   * @throws SQLException
   */

  public int executeUpdate(String query, int[] columnIndexes) throws SQLException {
    return currentStatement().executeUpdate(query, columnIndexes);
  }


  /**
   * Executes the given SQL statement and signals the driver with the
   * given flag about whether the
   * auto-generated keys produced
   * by this <code>Statement</code> object should be made available
   * for retrieval.
   *
   * @param query  an SQL Data Manipulation Language (DML) statement,
   *               such as <code>INSERT</code>, <code>UPDATE</code> or
   *               <code>DELETE</code>; or an SQL statement that
   *               returns nothing, such as a DDL statement.
   * @param option a flag indicating whether auto-generated keys
   *               should be made available for retrieval;
   *               one of the following constants:
   *               <code>Statement.RETURN_GENERATED_KEYS</code>
   *               <code>Statement.NO_GENERATED_KEYS</code>
   * @return either the row count for <code>INSERT</code>, <code>UPDATE</code>,
   *         or <code>DELETE</code> statements, or 0 for SQL statements
   *         that return nothing
   * @throws SQLException
   */

  public int executeUpdate(String query, int option) throws SQLException {
    return currentStatement().executeUpdate(query, option);
  }


  /**
   * Moves to this <code>Statement</code> object's next result, deals with
   * any current <code>ResultSet</code> object(s) according to the instructions
   * specified by the given flag, and returns
   * <code>true</code> if the next result is a <code>ResultSet</code> object.
   *
   * @return <code>true</code> if the next result is a <code>ResultSet</code> object;
   *         <code>false</code> if it is an update count or there are no more results
   * @throws SQLException
   */

  public boolean getMoreResults(int option) throws SQLException {
    return currentStatement().getMoreResults(option);
  }


  /**
   * Returns the Connection delegate that this statement belongs to.
   *
   * @return the Connection delegate
   * @throws SQLException
   */

  public Connection getConnection() throws SQLException {

    // Checking first means a closed statement cannot hand out its connection.
    checkOpen();
    return this.connection;
  }


  /**
   * Execute all of the statements in the batch.
   *
   * @return the array of update counts
   * @throws SQLException
   */

  public int[] executeBatch() throws SQLException {
    return currentStatement().executeBatch();
  }


  public void clearBatch() throws SQLException {
    currentStatement().clearBatch();
  }


  public void addBatch(String arg) throws SQLException {
    currentStatement().addBatch(arg);
  }


  /**
   * Drivers that do not support result set types should return
   * <code>ResultSet.TYPE_FORWARD_ONLY</code>.
   *
   * @return the result set type for result sets from this statement.
   *         One of <code>ResultSet.TYPE_FORWARD_ONLY</code>,
   *         <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or
   *         <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
   * @throws SQLException
   */

  public int getResultSetType() throws SQLException {
    return currentStatement().getResultSetType();
  }


  public int getResultSetConcurrency() throws SQLException {
    return currentStatement().getResultSetConcurrency();
  }


  /**
   * Retrieves the number of result set rows that is the default
   * fetch size for result sets
   * generated from this <code>Statement</code> object.
   * If this <code>Statement</code> object has not set
   * a fetch size by calling the method <code>setFetchSize</code>,
   * the return value is implementation-specific.
   *
   * @return the default fetch size for result sets generated
   *         from this <code>Statement</code> object
   */

  public int getFetchSize() throws SQLException {
    return currentStatement().getFetchSize();
  }


  /**
   * Sets the fetch size of the delegate statement.
   *
   * @param rows the number of rows to fetch
   * @throws SQLException
   */
  public void setFetchSize(int rows) throws SQLException {
    currentStatement().setFetchSize(rows);
  }


  /**
   * Returns the fetch direction of the delegate statement.
   *
   * @return the direction in which result set rows are processed.
   */

  public int getFetchDirection() throws SQLException {
    return currentStatement().getFetchDirection();
  }


  /**
   * Sets the fetch direction of the delegate statement.
   *
   * @param direction the suggested direction in which result set rows should be processed.
   * @throws SQLException
   */
  public void setFetchDirection(int direction) throws SQLException {
    currentStatement().setFetchDirection(direction);
  }


  public boolean getMoreResults() throws SQLException {
    return currentStatement().getMoreResults();
  }


  public int getUpdateCount() throws SQLException {
    return currentStatement().getUpdateCount();
  }


  public ResultSet getResultSet() throws SQLException {
    return currentStatement().getResultSet();
  }


  public boolean execute(String arg0) throws SQLException {
    return currentStatement().execute(arg0);
  }


  public void setCursorName(String name) throws SQLException {
    currentStatement().setCursorName(name);
  }


  public void clearWarnings() throws SQLException {
    currentStatement().clearWarnings();
  }


  public SQLWarning getWarnings() throws SQLException {
    return currentStatement().getWarnings();
  }


  public void cancel() throws SQLException {
    currentStatement().cancel();
  }


  public void setQueryTimeout(int seconds) throws SQLException {
    currentStatement().setQueryTimeout(seconds);
  }


  public int getQueryTimeout() throws SQLException {
    return currentStatement().getQueryTimeout();
  }


  public void setEscapeProcessing(boolean cooked) throws SQLException {
    currentStatement().setEscapeProcessing(cooked);
  }


  public void setMaxRows(int rows) throws SQLException {
    currentStatement().setMaxRows(rows);
  }


  public int getMaxRows() throws SQLException {
    return currentStatement().getMaxRows();
  }


  /**
   * Set the maximum number of bytes that can be returned for a column value.
   *
   * @param max the maximum field size, where zero implies no limit.
   * @throws SQLException
   */
  public void setMaxFieldSize(int max) throws SQLException {
    currentStatement().setMaxFieldSize(max);
  }


  public int getMaxFieldSize() throws SQLException {
    return currentStatement().getMaxFieldSize();
  }


  public void close() throws SQLException {

    // A statement that never received a driver delegate has nothing to release.
    if (preparedStatement==null && statement==null) {
      return;
    }
    if (closed) {
      return;
    }
    // Reached only when a delegate exists and closed is false. If the connection is already
    // closed, this throws even though the statement is still open.
    checkOpen();
    // The statement is returned to the connection rather than closed here. The driver statements
    // are closed only through closeStatements().
    connection.releaseStatement(this);
  }


  public int executeUpdate(String sql) throws SQLException {
    checkOpen();
    return currentStatement().executeUpdate(sql);
  }


  /**
   * Closes the real driver statements and clears both fields. After this, close() returns early on
   * the null check.
   */
  final void closeStatements() throws SQLException {

    // The prepared statement is closed first. If its close throws, statement is neither closed nor
    // cleared.
    if (preparedStatement!=null) {
      preparedStatement.close();
      preparedStatement = null;
    }
    if (statement!=null) {
      statement.close();
      statement = null;
    }
  }


  public ResultSet executeQuery(String arg) throws SQLException {
    return currentStatement().executeQuery(arg);
  }


  /**
   * Every Statement-level method passes through here, so the open check always runs before
   * delegation. preparedStatement takes precedence over statement.
   */
  private final Statement currentStatement() throws SQLException {
    checkOpen();
    return (preparedStatement!=null?(Statement) preparedStatement:(Statement) statement);
  }


  /**
   * From here on, the PreparedStatement-only methods call preparedStatement directly. They require
   * that setPreparedStatement was called with a non-null value.
   */
  public void setNull(int arg0, int arg1, String arg2) throws SQLException {
    checkOpen();
    preparedStatement.setNull(arg0, arg1, arg2);
  }


  public void setTimestamp(int arg0, Timestamp arg1, Calendar arg2) throws SQLException {
    checkOpen();
    preparedStatement.setTimestamp(arg0, arg1, arg2);
  }


  public void setTime(int arg0, Time arg1, Calendar arg2) throws SQLException {
    checkOpen();
    preparedStatement.setTime(arg0, arg1, arg2);
  }


  public void setDate(int arg0, Date arg1, Calendar arg2) throws SQLException {
    checkOpen();
    preparedStatement.setDate(arg0, arg1, arg2);
  }


  public ResultSetMetaData getMetaData() throws SQLException {
    checkOpen();
    return preparedStatement.getMetaData();
  }


  public void setArray(int arg0, Array arg1) throws SQLException {
    checkOpen();
    preparedStatement.setArray(arg0, arg1);
  }


  public void setClob(int arg0, Clob arg1) throws SQLException {
    checkOpen();
    preparedStatement.setClob(arg0, arg1);
  }


  public void setBlob(int arg0, Blob arg1) throws SQLException {
    checkOpen();
    preparedStatement.setBlob(arg0, arg1);
  }


  public void setRef(int arg0, Ref arg1) throws SQLException {
    checkOpen();
    preparedStatement.setRef(arg0, arg1);
  }


  public void setCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
    checkOpen();
    preparedStatement.setCharacterStream(arg0, arg1, arg2);
  }


  public void addBatch() throws SQLException {
    checkOpen();
    preparedStatement.addBatch();
  }


  public boolean execute() throws SQLException {
    checkOpen();
    return preparedStatement.execute();
  }


  public void setObject(int arg0, Object arg1) throws SQLException {
    checkOpen();
    preparedStatement.setObject(arg0, arg1);
  }


  public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
    checkOpen();
    preparedStatement.setObject(arg0, arg1, arg2);
  }


  public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
    checkOpen();
    preparedStatement.setObject(arg0, arg1, arg2, arg3);
  }


  public void clearParameters() throws SQLException {
    checkOpen();
    preparedStatement.clearParameters();
  }


  public void setBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
    checkOpen();
    preparedStatement.setBinaryStream(arg0, arg1, arg2);
  }


  public void setUnicodeStream(int arg0, InputStream arg1, int arg2) throws SQLException {
    checkOpen();
    preparedStatement.setUnicodeStream(arg0, arg1, arg2);
  }


  public void setAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
    checkOpen();
    preparedStatement.setAsciiStream(arg0, arg1, arg2);
  }


  public void setTimestamp(int arg0, Timestamp arg1) throws SQLException {
    checkOpen();
    preparedStatement.setTimestamp(arg0, arg1);
  }


  public void setTime(int arg0, Time arg1) throws SQLException {
    checkOpen();
    preparedStatement.setTime(arg0, arg1);
  }


  public void setDate(int arg0, Date arg1) throws SQLException {
    checkOpen();
    preparedStatement.setDate(arg0, arg1);
  }


  public void setBytes(int arg0, byte[] arg1) throws SQLException {
    checkOpen();
    preparedStatement.setBytes(arg0, arg1);
  }


  public void setString(int arg0, String arg1) throws SQLException {
    checkOpen();
    preparedStatement.setString(arg0, arg1);
  }


  public void setBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
    checkOpen();
    preparedStatement.setBigDecimal(arg0, arg1);
  }


  public void setDouble(int arg0, double arg1) throws SQLException {
    checkOpen();
    preparedStatement.setDouble(arg0, arg1);
  }


  public void setFloat(int arg0, float arg1) throws SQLException {
    checkOpen();
    preparedStatement.setFloat(arg0, arg1);
  }


  public void setLong(int arg0, long arg1) throws SQLException {
    checkOpen();
    preparedStatement.setLong(arg0, arg1);
  }


  public void setInt(int arg0, int arg1) throws SQLException {
    checkOpen();
    preparedStatement.setInt(arg0, arg1);
  }


  public void setShort(int arg0, short arg1) throws SQLException {
    checkOpen();
    preparedStatement.setShort(arg0, arg1);
  }


  public void setByte(int arg0, byte arg1) throws SQLException {
    checkOpen();
    preparedStatement.setByte(arg0, arg1);
  }


  public void setBoolean(int arg0, boolean arg1) throws SQLException {
    checkOpen();
    preparedStatement.setBoolean(arg0, arg1);
  }


  public void setNull(int arg0, int arg1) throws SQLException {
    checkOpen();
    preparedStatement.setNull(arg0, arg1);
  }


  public int executeUpdate() throws SQLException {
    checkOpen();
    return preparedStatement.executeUpdate();
  }


  public ResultSet executeQuery() throws SQLException {
    checkOpen();
    return preparedStatement.executeQuery();
  }


  /**
   * The connection check runs first, so a statement on a closed connection is reported as a closed
   * connection rather than a closed statement.
   */
  private final void checkOpen() throws SQLException {
    if (connection.delegate==null) {
      SqlState.connectionHasBeenClosed();
    }
    if (closed) {
      SqlState.statementHasBeenClosed();
    }
  }


  /**
   * Has no open check. The owning connection uses it to attach the driver statement after
   * construction.
   */
  final void setPreparedStatement(PreparedStatement preparedStatement) {
    this.preparedStatement = preparedStatement;
  }


  /**
   * Has no open check either. It is ignored by currentStatement() whenever a prepared statement is
   * also set.
   */
  final void setStatement(Statement statement) {
    this.statement = statement;
  }

}
