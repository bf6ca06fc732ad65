/*
 * Serves as the driver's JDBC Statement and CallableStatement on top of LDriverStatement. The
 * resultSet field is the shared state: newResult fills it with an empty JdbcResultSet,
 * getResultSet asks createResult for one when a cursor is pending, the executeQuery methods return
 * it after executeDriverQuery, and closeResult releases and clears it. Parameters are set by
 * priming the inherited variant with initSetParameter, writing the value into it, and passing it
 * to setParameter. Output parameters record a mapped variant type and scale per zero-based slot,
 * while named-parameter and LOB access is routed to SqlState.unsupported().
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.driver.BResult;
import com.borland.datastore.driver.JdbcTypeMap;
import com.borland.datastore.driver.LDriverConnection;
import com.borland.datastore.driver.LDriverResult;
import com.borland.datastore.driver.LDriverStatement;
import com.borland.datastore.driver.SqlState;
import com.borland.datastore.query.ConvertVariant;
import com.borland.datastore.query.QueryEngine;
import com.borland.platform.datastore.driver.DriverException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * This is the implementation of JDBC's <code>Statement</code>.
 */
public class LStatement extends LDriverStatement implements JdsStatement, CallableStatement {
  /**
   * The JDBC result for the latest execution, or null when none exists or after closeResult;
   * results from getGeneratedKeys are not kept here, so closeResult does not close them.
   */
  private JdbcResultSet resultSet;

  public Connection getConnection() {
    return (Connection) connection;
  }

  /**
   * A null connection marks a closed statement. When a cursor is waiting but no result object
   * exists yet, createResult is called to build it before the field is returned.
   */
  public ResultSet getResultSet() throws SQLException {
    if (connection == null) {
      SqlState.statementHasBeenClosed();
    }
    if (resultSet == null && resultCursor != null) {
      createResult();
    }
    return resultSet;
  }

  /**
   * Every name-based parameter accessor in this run defers to SqlState.unsupported(); the zero,
   * false or null return is reached only if that call returns normally.
   */
  public URL getURL(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Time getTime(String parameterName, Calendar cal) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Date getDate(String parameterName, Calendar cal) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Array getArray(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Clob getClob(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Blob getBlob(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Ref getRef(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Object getObject(String parameterName, Map map) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Object getObject(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Timestamp getTimestamp(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Time getTime(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Date getDate(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public byte[] getBytes(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public double getDouble(String parameterName) throws SQLException {
    SqlState.unsupported();
    return 0;
  }

  public float getFloat(String parameterName) throws SQLException {
    SqlState.unsupported();
    return 0;
  }

  public long getLong(String parameterName) throws SQLException {
    SqlState.unsupported();
    return 0;
  }

  public int getInt(String parameterName) throws SQLException {
    SqlState.unsupported();
    return 0;
  }

  public short getShort(String parameterName) throws SQLException {
    SqlState.unsupported();
    return 0;
  }

  public byte getByte(String parameterName) throws SQLException {
    SqlState.unsupported();
    return 0;
  }

  public boolean getBoolean(String parameterName) throws SQLException {
    SqlState.unsupported();
    return false;
  }

  public String getString(String parameterName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  /**
   * Named parameter setters likewise defer to SqlState.unsupported() and store nothing.
   */
  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    SqlState.unsupported();
  }

  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
    SqlState.unsupported();
  }

  public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
    SqlState.unsupported();
  }

  public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
    SqlState.unsupported();
  }

  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
    SqlState.unsupported();
  }

  public void setObject(String parameterName, Object x) throws SQLException {
    SqlState.unsupported();
  }

  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
    SqlState.unsupported();
  }

  public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
    SqlState.unsupported();
  }

  public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
    SqlState.unsupported();
  }

  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
    SqlState.unsupported();
  }

  public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
    SqlState.unsupported();
  }

  public void setTime(String parameterName, Time x) throws SQLException {
    SqlState.unsupported();
  }

  public void setDate(String parameterName, Date x) throws SQLException {
    SqlState.unsupported();
  }

  public void setBytes(String parameterName, byte[] x) throws SQLException {
    SqlState.unsupported();
  }

  public void setString(String parameterName, String x) throws SQLException {
    SqlState.unsupported();
  }

  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
    SqlState.unsupported();
  }

  public void setDouble(String parameterName, double x) throws SQLException {
    SqlState.unsupported();
  }

  public void setFloat(String parameterName, float x) throws SQLException {
    SqlState.unsupported();
  }

  public void setLong(String parameterName, long x) throws SQLException {
    SqlState.unsupported();
  }

  public void setInt(String parameterName, int x) throws SQLException {
    SqlState.unsupported();
  }

  public void setShort(String parameterName, short x) throws SQLException {
    SqlState.unsupported();
  }

  public void setByte(String parameterName, byte x) throws SQLException {
    SqlState.unsupported();
  }

  public void setBoolean(String parameterName, boolean x) throws SQLException {
    SqlState.unsupported();
  }

  public void setNull(String parameterName, int sqlType) throws SQLException {
    SqlState.unsupported();
  }

  public void setURL(String parameterName, URL val) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Index-based reads of URL, Array, Clob, Blob and Ref output values are not supported either.
   */
  public URL getURL(int parameterIndex) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Array getArray(int i) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Clob getClob(int i) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Blob getBlob(int i) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Ref getRef(int i) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  /**
   * Passes scale -1, which the three-argument form can never pass because it rejects negative
   * scales, so -1 marks an out parameter registered without a scale.
   */
  public void registerOutParameter(int i, int sqlType) throws SQLException {
    setOutParameter(i, sqlType, -1);
  }

  /**
   * Builds fresh metadata from the inherited parameter information on each call.
   */
  public ParameterMetaData getParameterMetaData() throws SQLException {
    return BParameterMetaData.create(getParameterInfo());
  }

  /**
   * Stores the URL's string form through setString, so the parameter holds text rather than a URL
   * object.
   */
  public void setURL(int i, URL x) throws SQLException {
    setString(i, x.toString());
  }

  /**
   * Always reports HOLD_CURSORS_OVER_COMMIT, whatever the connection's settings.
   */
  public int getResultSetHoldability() throws SQLException {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  /**
   * Choosing key columns by name or index throws UnsupportedOperationException, which is unchecked
   * and not an SQLException.
   */
  public boolean execute(String sql, String[] columnNames) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    return execute(sql);
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    return executeUpdate(sql);

  }

  /**
   * Wraps the generated-keys cursor for the underlying connection in a new forward-only, read-only
   * result with this statement's fetch size; it is not stored in resultSet, so the caller must
   * close it.
   */
  public ResultSet getGeneratedKeys() throws SQLException {
    Cursor cursor = getGeneratedKeysCursor(connection.getCon());
    return new JdbcResultSet(logContext, this, cursor, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                             ResultSet.FETCH_FORWARD, fetchSize);
  }

  public boolean getMoreResults(int i) throws SQLException {
    throw new UnsupportedOperationException();
  }

  /**
   * The type name is dropped and the parameter is nulled exactly as by the two-argument setNull.
   */
  public void setNull(int i, int sqlType, String typeName) throws SQLException {
    setNull(i, sqlType);
  }

  /**
   * The Calendar is not used. Milliseconds and nanoseconds go to the variant separately because
   * Timestamp keeps sub-millisecond digits in getNanos: for 12:00:00.123456789, getTime ends in
   * 123 ms and getNanos is 123456789. initSetParameter must run before the variant is written, and
   * setParameter(i) after.
   */
  public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException {
    initSetParameter();
    long time = x.getTime();
    variant.setTimestamp(time, x.getNanos());

    setParameter(i);
  }

  /**
   * As with setTimestamp, the Calendar is ignored and only the epoch milliseconds reach the
   * variant, here as a time value.
   */
  public void setTime(int i, Time x, Calendar cal) throws SQLException {
    initSetParameter();
    long time = x.getTime();
    variant.setTime(time);
    setParameter(i);

  }

  /**
   * The Calendar is ignored; the epoch milliseconds are stored in the variant as a date value.
   */
  public void setDate(int i, Date x, Calendar cal) throws SQLException {
    initSetParameter();
    long time = x.getTime();
    variant.setDate(time);

    setParameter(i);
  }

  /**
   * Result metadata is not offered from the statement; JdbcResultSet.getMetaData supplies it once
   * a result exists.
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public void setArray(int i, Array x) throws SQLException {
    SqlState.unsupported();
  }

  public void setClob(int i, Clob x) throws SQLException {
    SqlState.unsupported();
  }

  public void setBlob(int i, Blob x) throws SQLException {
    SqlState.unsupported();
  }

  public void setRef(int i, Ref x) throws SQLException {
    SqlState.unsupported();
  }

  public void setCharacterStream(int i, Reader reader, int length) throws SQLException {
    SqlState.unsupported();
  }

  /**
   * Reads the field after executeDriverQuery, so a non-null return depends on that execution
   * having assigned resultSet, for example through newResult.
   */
  public ResultSet executeQuery() throws SQLException {
    executeDriverQuery();
    return resultSet;
  }

  /**
   * No warnings are collected, so getWarnings always returns null.
   */
  public void clearWarnings() throws SQLException {
  }

  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public ResultSet executeQuery(String query) throws SQLException {
    executeDriverQuery(query);

    return resultSet;
  }

  /**
   * Records the variant type and scale for one output parameter slot.
   */
  private void setOutParameter(int i, int sqlType, int scale) throws SQLException {

    if (connection == null) {
      SqlState.statementHasBeenClosed();
    }

    connection.getParser();

    try {
      // JDBC indexes start at 1, so slot 0 holds parameter 1: registerOutParameter(2,
      // Types.DECIMAL, 4) writes paramTypes[1] and sets paramScales[1] to 4.
      i--;
      QueryEngine.checkOutputParameter(this, i);
      int varType = JdbcTypeMap.mapTypeToVariant(sqlType);

      // Both arrays are allocated together on the first registration, sized to paramCount, and
      // reused by later registrations.
      if (paramTypes == null) {
        paramTypes = new int[paramCount];
        paramScales = new int[paramCount];
      }

      paramTypes[i] = varType;
      paramScales[i] = scale;
    } catch (Exception e) {
      SqlState.runtimeError(logContext, e);
    }
  }

  public void registerOutParameter(int i, int sqlType, int scale) throws SQLException {

    // Rejects negative scales so that -1 stays reserved for the two-argument registration.
    if (scale < 0) {
      throw new IllegalArgumentException(Res.getMessage(0));
    }
    setOutParameter(i, sqlType, scale);
  }

  /**
   * Conversion runs in three steps on the shared variant: store the raw object, set the variant's
   * type from that object, then convert to the type mapped from targetSqlType using scaleOrLength.
   * For example, an Integer sent with Types.VARCHAR is first typed as an integer and then
   * converted to the type VARCHAR maps to.
   */
  public void setObject(int i, Object obj, int targetSqlType, int scaleOrLength) throws SQLException {

    initSetParameter();
    variant.setObject(obj);
    // Ensure that variant has the type of the object
    ConvertVariant.setFromObject(variant);

    // Now convert to the target type
    int varType = JdbcTypeMap.mapTypeToVariant(targetSqlType);
    BResult.convertVariant(variant, varType, scaleOrLength);

    setParameter(i);
  }

  /**
   * Binds the statement to its connection with the requested result type and concurrency through
   * the inherited init.
   */
  LStatement(LDriverConnection con, int resultSetType, int resultSetConcurrency) {
    init(con, resultSetType, resultSetConcurrency);
  }

  /**
   * Leaves the statement unbound until init is called.
   */
  LStatement() {
  }


  /**
   * Called to close any resources associated with the last result
   *
   * @throws DriverException
   */
  public void closeResult() throws DriverException {
    // The driver-side result source is closed before the JDBC wrapper, and the field is then
    // cleared so a second call does nothing and a later execution does not see the old result.
    if (resultSet != null) {
      // Close the underlying result source objects
      super.closeDriverResult();
      resultSet.close();
      resultSet = null;
    }
  }

  /**
   * Return the result set if one has already been created, otherwise null
   *
   * @return the result set or null
   */
  public LDriverResult getResult() {
    // Creates nothing; unlike getResultSet it neither checks for a closed statement nor builds a
    // result from a pending cursor.
    return resultSet;
  }

  /**
   * Create a new result set object and return it.
   *
   * @return The concrete result set for this driver
   */
  public LDriverResult newResult() {
    // Create a new result set but don't bind it to a result source
    resultSet = new JdbcResultSet();
    // The new object also becomes the current result, replacing the field's previous value;
    // closeResult is the method that closes a held result.
    return resultSet;
  }

} // End of class LStatement
