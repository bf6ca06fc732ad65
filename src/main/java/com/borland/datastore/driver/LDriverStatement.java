/*
 * Implements the driver's common JDBC statement and prepared-statement behaviour on top of the
 * query engine's State. prepare has the connection parse the SQL and count its parameters. Each
 * setter then loads one shared Variant and stores it in the engine's parameter slot, while each
 * getter reads a slot back into that same Variant and converts it to the requested type. Every
 * execute, executeUpdate and executeDriverQuery overload runs the statement through the connection
 * and finishes its automatic transaction in a finally block, passing whether execution returned
 * normally. Query results are wrapped by subclass-made result objects in createResult, and close
 * releases state while holding the connection's lock.
 */
package com.borland.datastore.driver;

import com.borland.datastore.jdbc.JdsStatement;
import com.borland.datastore.query.Expr;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.State;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.borland.platform.datastore.driver.DriverException;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Subclasses supply result handling, generated keys, parameter metadata, out-parameter
 * registration and the typed setObject. The rest works on the State fields sql, ast, resultCursor,
 * updateCount, rowLimit and fieldLimit.
 */
public abstract class LDriverStatement extends State implements JdsStatement {
  /**
   * Requested type and concurrency, stored by init. The concurrency a result actually receives
   * comes from isUpdateable in createResult, not from this field.
   */
  private int resultSetConcurrency;
  private int resultSetType;
  /**
   * Rows per fetch handed to each new result; setFetchSize keeps it non-negative and within a
   * positive row limit.
   */
  protected int fetchSize;
  private int fetchDirection;

  /**
   * Declared type and scale of each parameter, indexed from zero; fetchValue uses them to convert
   * a value for getObject.
   */
  protected int[] paramScales;
  protected int[] paramTypes;
  protected int paramCount;

  /**
   * Single scratch value shared by every setter and getter: setters fill it and pass it to the
   * engine, and getters overwrite it with the fetched value. It is created lazily by
   * initSetParameter and dropped on close.
   */
  protected Variant variant;

  /** The JDS connection that generated this statement object. */
  protected LDriverConnection connection;

  /** The generating statement; cleared on close. */
  LDriverStatement parentStatement;

  public abstract ResultSet getGeneratedKeys() throws SQLException;

  public abstract ParameterMetaData getParameterMetaData() throws SQLException;

  final QueryEngine getQueryEngine() throws SQLException {
    return connection.getParser();
  }

  final Expr getAst() {
    return ast;
  }

  /**
   * Reads the value of a parameter into the variant, converted to the given
   * variant type and scale.
   */
  private final void fetchValue(int pIndex, int pType, int pScale)
      throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();
    initSetParameter();
    // Thows an exception if the statement was not prepared.... Ignore the
    // result
    connection.getParser();

    // JDBC numbers parameters from 1 but the engine from 0, so index 1 reads slot 0; paramTypes
    // and paramScales use the same zero-based index.
    --pIndex;
    Variant paramValue = QueryEngine.getParameterValue(this,pIndex);
    variant.setVariant(paramValue);
    // For getObject, which passes 17, the value is first brought to the type and scale recorded
    // for that parameter.
    if (pType == 17)
      BResult.convertForStream(connection.logContext, variant, paramTypes[pIndex], paramScales[pIndex]);

    // Convert to the requested type only when the type differs or isScaleCompatible rejects the
    // scale; the scale is -1 for every getter except getBigDecimal(int,int).
    if (variant.getType() != pType ||
        !BResult.isScaleCompatible(variant, pScale))
      BResult.convertForStream(logContext, variant, pType, pScale);
  }

  /**
   * Copies the current variant into the engine's parameter slot, so callers must have filled
   * variant first; index 1 maps to slot 0.
   */
  protected void setParameter(int pIndex)
      throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    // Thows an exception if the statement was not prepared.... Ignore the
    // result
    connection.getParser();

    pIndex--;
    QueryEngine.setParameter(this,pIndex, variant);
  }
  
  protected void initSetParameter() {
    if (variant==null)
      variant=new Variant();
  }

  /**
   * Finishes the connection's automatic transaction with the success flag; each execute method
   * calls it from a finally block, so it runs even when execution throws.
   */
  final void endExecution(boolean doNewState, boolean success)
      throws SQLException {
    connection.finishAutoTransaction(success);
  }

  /**
   * Closes any open result before replacing the SQL text, then has the connection parse this
   * statement and keeps the parameter count it returns.
   */
  final void prepare(String pQuery) throws SQLException {
    closeResult();
    sql = pQuery;
    paramCount = connection.parseStatement(this);
  }

  /**
   * Parameters by name are not supported; each by-name overload raises an unsupported error
   * through SqlState.
   */
  public void registerOutParameter(String a,int b, String c)
      throws SQLException {
    SqlState.unsupported();
  }

  public void registerOutParameter(String a,int b, int c) throws SQLException {
    SqlState.unsupported();
  }

  public void registerOutParameter(String a,int b) throws SQLException {
    SqlState.unsupported();
  }

  public abstract void registerOutParameter(int a,int b) throws SQLException;

  /**
   * The type name is ignored and registration uses only the index and type.
   */
  public void registerOutParameter(int a,int b, String c) throws SQLException {
    registerOutParameter(a,b);
  }

  public Timestamp getTimestamp(int a,Calendar c) throws SQLException{
    // we lose the time zone information here
    return getTimestamp(a);
  }
  public Time getTime(int a,Calendar c) throws SQLException{
    // we lose the time zone information here
    return getTime(a);
  }
  public Date getDate(int a,Calendar c) throws SQLException{
    // we lose the time zone information here
    return getDate(a);
  }
  /**
   * The type map is ignored.
   */
  public Object getObject(int a,Map b) throws SQLException{
    return getObject(a);
  }

  public BigDecimal getBigDecimal(int pIndex) throws SQLException {
    // A null parameter yields null; otherwise the converted variant's BigDecimal is returned.
    fetchValue(pIndex,10,-1);
    return variant.isNull()
        ? null
      : variant.getBigDecimal();
  }

  public Object getObject(int pIndex) throws SQLException {
    fetchValue(pIndex,17,-1);
    
    return variant.isNull()
        ? null
      : variant.getObject();
  }

  public Timestamp getTimestamp(int pIndex) throws SQLException {
    fetchValue(pIndex,15,-1);
    if (variant.isNull())
      return null;

    // the nanos have to be set separately
    Timestamp rv=new Timestamp(variant.getAsLong());
    // new Timestamp(millis) keeps only millisecond precision, so setNanos replaces it with the
    // full nanosecond value from the variant.
    rv.setNanos(variant.getTimestamp().getNanos());
    return rv;
  }

  public Time getTime(int pIndex) throws SQLException {
    fetchValue(pIndex,14,-1);
    if (variant.isNull())
      return null;

    // Only the millisecond value of the variant's date is carried into the new java.sql.Time.
    java.util.Date dateValue=variant.getTime();
    return new Time(dateValue.getTime());
  }

  public Date getDate(int pIndex) throws SQLException {
    fetchValue(pIndex,13,-1);
    if (variant.isNull())
      return null;

    java.util.Date dateValue=variant.getDate();
    return new Date(dateValue.getTime());
  }

  public byte[] getBytes(int pIndex) throws SQLException {
    fetchValue(pIndex,18,-1);
    return variant.isNull()
        ? null
        : variant.getByteArray();
  }

  public BigDecimal getBigDecimal(int pIndex,int pScale) throws SQLException {
    fetchValue(pIndex,10,pScale);
    return variant.isNull()
        ? null
        : variant.getBigDecimal();
  }

  /**
   * Primitive getters return the variant's value with no null check; callers use wasNull to tell a
   * null parameter apart.
   */
  public double getDouble(int pIndex) throws SQLException {
    fetchValue(pIndex,7,-1);
    return variant.getDouble();
  }

  public float getFloat(int pIndex) throws SQLException {
    fetchValue(pIndex, 6, -1);
    return variant.getFloat();
  }

  public long getLong(int pIndex) throws SQLException {
    fetchValue(pIndex,5,-1);
    return variant.getLong();
  }

  public int getInt(int pIndex) throws SQLException {
    fetchValue(pIndex, 4,-1);
    return variant.getInt();
  }

  public short getShort(int pIndex) throws SQLException {
    fetchValue(pIndex, 3,-1);
    return variant.getShort();
  }

  public byte getByte(int pIndex) throws SQLException {
    fetchValue(pIndex, 2,-1);
    return variant.getByte();
  }

  public boolean getBoolean(int pIndex) throws SQLException {
    fetchValue(pIndex, 11,-1);
    return variant.getBoolean();
  }

  public String getString(int pIndex) throws SQLException {
    fetchValue(pIndex, 16,-1);
    return variant.isNull()
        ? null
      : variant.getString();
  }

  /**
   * Reports on the shared variant, so it reflects the last getter or setter call. Before any such
   * call the variant is null and the answer is false.
   */
  public boolean wasNull() throws SQLException {
    return variant != null
        ? variant.isNull()
      : false;
  }

  // For reusable pStatements
  public void addBatch() throws SQLException {
    // throws an exception if no statement is prepared
    addBatch(connection.getParser());
  }

  public synchronized boolean execute() throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    // doNewState becomes true only if executeStatement returns normally. The finally passes it as
    // the success flag, so a failed run still finishes the auto transaction.
    boolean doNewState = false;
    boolean status = false;
    try {
      connection.executeStatement(this, false);
      doNewState = true;
      // True when execution left a result cursor, that is, the statement was a query.
      status = resultCursor != null;
    }
    finally {
      endExecution(false, doNewState);
    }
    return status;
  }

  /**
   * Every setter follows the same order: ensure the variant exists, load the value into it, then
   * copy it into the engine slot with setParameter.
   */
  public void setObject(int pIndex,Object pValue) throws SQLException {
    initSetParameter();
    variant.setObject(pValue);
    setParameter(pIndex);
  }

  public abstract void setObject(int a,Object b,int c,int d)
      throws SQLException;

  public void setObject(int a,Object b,int c )
      throws SQLException{
    // Delegates with a scale of 0.
    setObject(a,b,c,0);
  }

  public void clearParameters() throws SQLException {
    connection.getParser();
    // After getParser has checked that a statement is prepared, the engine is called with slot 0
    // and a null value.
    QueryEngine.setParameter(this, 0, null);
  }

  /**
   * The length argument is ignored and only the stream is stored; the same holds for the Unicode
   * and ASCII stream setters.
   */
  public void setBinaryStream(int pIndex,InputStream x,int length)
      throws SQLException{
    initSetParameter();
    variant.setInputStream(x);
    setParameter(pIndex);
  };

  public void setUnicodeStream(int pIndex,InputStream x,int length)
      throws SQLException{
    initSetParameter();
    variant.setInputStream(x);
    setParameter(pIndex);
  };

  public void setAsciiStream(int pIndex,InputStream x,int length)
      throws SQLException{
    initSetParameter();
    variant.setInputStream(x);
    setParameter(pIndex);
  };
  public void setTimestamp(int pIndex,Timestamp x) throws SQLException{
    initSetParameter();
    variant.setTimestamp(x);
    setParameter(pIndex);
  }

  public void setTime(int pIndex,Time x) throws SQLException{
    initSetParameter();
    variant.setTime(x);
    setParameter(pIndex);
  }

  public void setDate(int pIndex,Date x) throws SQLException{
    initSetParameter();
    variant.setDate(x);
    setParameter(pIndex);
  }

  public void setBytes(int pIndex,byte[] x) throws SQLException {
    initSetParameter();
    // A null array is stored as an assigned null, because its length cannot be read.
    if (x == null)
      variant.setAssignedNull();
    else
      variant.setByteArray(x, x.length);
    setParameter(pIndex);
  }

  public void setString(int pIndex, String x) throws SQLException {
    initSetParameter();
    variant.setString(x);
    setParameter(pIndex);
  }

  public void setBigDecimal(int pIndex,BigDecimal x) throws SQLException{
    initSetParameter();
    variant.setBigDecimal(x);
    setParameter(pIndex);
  }

  public void setDouble(int pIndex, double x) throws SQLException {
    initSetParameter();
    variant.setDouble(x);
    setParameter(pIndex);
  }

  public void setFloat(int pIndex, float x) throws SQLException {
    initSetParameter();
    variant.setFloat(x);
    setParameter(pIndex);
  }

  public void setLong(int pIndex,long x) throws SQLException{
    initSetParameter();
    variant.setLong(x);
    setParameter(pIndex);
  }

  public void setInt(int pIndex,int x) throws SQLException{
    initSetParameter();
    variant.setInt(x);
    setParameter(pIndex);
  }

  public void setShort(int pIndex,short x) throws SQLException{
    initSetParameter();
    variant.setShort(x);
    setParameter(pIndex);
  }

  public void setByte(int pIndex, byte x) throws SQLException {
    initSetParameter();
    variant.setByte(x);
    setParameter(pIndex);
  }

  public void setBoolean(int pIndex, boolean x) throws SQLException {
    initSetParameter();
    variant.setBoolean(x);
    setParameter(pIndex);
  }

  /**
   * The SQL type argument is ignored; the parameter becomes an assigned null.
   */
  public void setNull(int pIndex, int x) throws SQLException {
    initSetParameter();
    variant.setAssignedNull();
    setParameter(pIndex);
  }

  public synchronized int executeUpdate() throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    boolean doNewState = false;
    try {
      connection.executeStatement(this, true);
      // A negative update count means the statement produced a cursor, so the error is raised
      // before doNewState is set and the transaction finishes as failed.
      if (updateCount < 0L)
        SqlState.executeUpdateOnCursorStmt();
      doNewState = true;
      // The long count is narrowed to int.
      return (int) updateCount;
    }
    finally {
      endExecution(false, doNewState);
    }
  }

  public synchronized void executeDriverQuery() throws SQLException {
    if (connection==null)
      SqlState.statementHasBeenClosed();

    closeResult();
    boolean doNewState = false;
    try {
      connection.executeStatement(this, false);
      // doNewState is set before the result check, so a statement with no result set finishes its
      // transaction as successful before the no-result error is raised.
      doNewState = true;
      if (createResult() == null)
        SqlState.queryHasNoResultSet();
    }
    finally {
      endExecution(false, doNewState);
    }
  }

  //
  // jdbc 2.0 methods
  //

  public int[] executeBatch() throws SQLException {
    // throws an exception if no statement is prepared
    return executeBatch(connection.getParser());
  }

  public int getResultSetType() {
    return resultSetType;
  }

  public int getResultSetConcurrency() {
    return resultSetConcurrency;
  }

  public int getFetchSize() {
    return fetchSize;
  }

  /**
   * Rejects a negative fetch size and one greater than a positive row limit.
   */
  public void setFetchSize(int pFetchSize) throws SQLException {
    // A row limit of 0 means no limit, so any non-negative size passes. With rowLimit 100, a size
    // of 150 is rejected and 100 is accepted.
    if (pFetchSize < 0 ||
        (pFetchSize > rowLimit) && rowLimit > 0)
      SqlState.throwInvalidCursor();
    this.fetchSize = pFetchSize;
  }

  public int getFetchDirection() {
    return fetchDirection;
  }

  /**
   * Records FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN; any other value is
   * rejected.
   */
  public void setFetchDirection(int fetchDirection) throws SQLException {
    // Any value other than these three ResultSet constants falls to the default branch and raises
    // an error through SqlState.
    switch (fetchDirection) {
      case ResultSet.FETCH_FORWARD:
        this.fetchDirection = fetchDirection;
        break;
      case ResultSet.FETCH_REVERSE:
      case ResultSet.FETCH_UNKNOWN:
        this.fetchDirection = fetchDirection;
        break;
      default:
        SqlState.throwNoActiveStatement();
    }
  }

  public boolean getMoreResults() throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();
    // Each execution yields at most one result: the update count is reset to -1, the open result
    // is closed, and false is returned.
    updateCount = -1L;
    closeResult();
    return false;
  }

  public int getUpdateCount() throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();
    return (int) updateCount;
  }

  public synchronized boolean execute(String a) throws SQLException {
    if (connection == null)
      SqlState.statementHasBeenClosed();

    boolean doNewState = false;
    boolean status = false;
    try {
      // prepare runs inside the try, so a parse error also reaches the finally and finishes the
      // auto transaction as failed.
      prepare(a);
      connection.executeStatement(this, false);
      doNewState = true;
      status = resultCursor != null;
    }
    finally {
      endExecution(true, doNewState);
    }
    return status;
  }

  public void setCursorName(String a) throws SQLException {
    SqlState.unsupported();
  }

  public void cancel() throws SQLException {
    SqlState.unsupported();
  }

  public void setQueryTimeout(int a) throws SQLException {
    SqlState.unsupported();
  }

  public int getQueryTimeout() throws SQLException {
    // No timeout can be set, so 0 is reported.
    return 0;
  }

  public void setEscapeProcessing(boolean a) throws SQLException {
    SqlState.unsupported();
  }

  public void setMaxRows(int maxRows) throws SQLException {
    // Negative limits are rejected. A limit of 0 is treated by setFetchSize as no limit.
    if (maxRows < 0)
      SqlState.throwBadState();
    this.rowLimit = maxRows;
  }

  public int getMaxRows() throws SQLException {
    return rowLimit;
  }

  public void setMaxFieldSize(int maxFields) throws SQLException {
    if (maxFields < 0)
      SqlState.throwInvalidMaxFieldSize();
    this.fieldLimit = maxFields;
  }

  public int getMaxFieldSize() throws SQLException {
    return fieldLimit;
  }

  // The connection may be closed at the same time as the statement, so the
  // work is done while holding the connection's lock.
  public synchronized void close() throws SQLException {

    // Closing a closed statement is a null op
    if (connection == null)
      return;
    synchronized (connection) {
      closeResult();
      // State is released only while the connection is still open. Once this branch is entered,
      // the finally nulls connection, so a DataSetException from closeState still leaves the
      // statement reporting closed.
      if (!connection.isClosed()) {
        try {
          if (connection.con != null) {
            closeState();
            parentStatement = null;
            connection = null;
            variant = null;
          }
        }
        catch (DataSetException dse) {
          // A DataSetException from closeState is swallowed and close completes.
          ; // do nothing
        }
        finally {
          connection = null;
        }
      }
    }
  }

  /**
   * This method creates the statement and executes it as an updating
   * statement
   *
   * @param pQuery the SQL text to execute
   * @return the number of rows updated
   * @throws SQLException
   */
  public synchronized int executeUpdate(String pQuery) throws SQLException {
    if (connection==null)
      SqlState.statementHasBeenClosed();

    boolean doNewState=false;
    try {
      // Same flow as executeUpdate(), but the SQL is parsed first inside the try.
      prepare(pQuery);
      connection.executeStatement(this, true);
      if (updateCount < 0L)
        SqlState.executeUpdateOnCursorStmt();

      doNewState = true;
      return (int) updateCount;
    }
    finally {
      endExecution(true, doNewState);
    }
  }

  /**
   * When the statement implemented is executing a query, then we create a
   * resultSet associated with this statement; returns null when there is no
   * result cursor.
   * @throws SQLException
   */
  protected LDriverResult createResult() throws SQLException {
    if (resultCursor == null)
      return null;
    
    // Concurrency follows whether the executed statement is updateable: a CONCUR_UPDATABLE request
    // over a non-updateable query gives a read-only result.
    int conc = isUpdateable()
        ? ResultSet.CONCUR_UPDATABLE
        : ResultSet.CONCUR_READ_ONLY;

    // The subclass creates the result object; init binds it to this statement's cursor with the
    // stored type, direction and fetch size.
    LDriverResult result = newResult();
    result.init(logContext, this, resultCursor, resultSetType, conc,
                fetchDirection, fetchSize);
    return result;
  }

  public synchronized void executeDriverQuery(String pSql) throws SQLException {
    if (connection==null)
      SqlState.statementHasBeenClosed();

    boolean doNewState = false;
    try {
      // Same flow as executeDriverQuery(), with the SQL parsed first; prepare closes any open
      // result itself.
      prepare(pSql);
      connection.executeStatement(this, false);
      doNewState = true;
      if (createResult() == null)
        SqlState.queryHasNoResultSet();
    }
    finally {
      endExecution(true, doNewState);
    }
  }

  public void finalize() {
    try {
      // Closes the statement when it is collected, discarding any SQLException because there is no
      // caller to receive it.
      close();
    }
    catch (SQLException e) {
      ;
    }
  }

  protected void init(LDriverConnection connection,
                      int resultSetType,
                      int resultSetConcurrency) {
    // init must run before any other call. Until connection is set, every method that checks it
    // reports the statement as closed.
    init(connection.model);
    this.connection = connection;
    fetchDirection = ResultSet.FETCH_FORWARD;
    this.resultSetType = resultSetType;
    this.resultSetConcurrency = resultSetConcurrency;
    // An updateable result is requested only for CONCUR_UPDATABLE; createResult later checks
    // isUpdateable.
    mkUpdateable = (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE);
  }

  protected final void closeDriverResult() throws DriverException {
    // Closes and forgets the current cursor; with no cursor, resultCursor simply stays null.
    if (resultCursor != null)
      resultCursor.close();
    resultCursor = null;
  }

  /**
   * prepare, executeDriverQuery, getMoreResults and close all call this before moving on.
   */
  public abstract void closeResult() throws DriverException;

  public abstract LDriverResult getResult();

  /**
   * Creates an uninitialised result; createResult calls init on it.
   */
  public abstract LDriverResult newResult();
}
