/*
 * Adapts the driver's LDriverResult row access to java.sql.ResultSet. Name-based getters resolve
 * the column with findColumn and then delegate to the index-based form, and getMetaData wraps this
 * result's cursor in a JdbcResultSetMetaData. Array, Clob, Blob, Ref and character-stream reads
 * and writes are routed to SqlState.unsupported(), while the Array, Clob, Blob and Ref update
 * methods throw UnsupportedOperationException directly. An instance either receives its log,
 * statement and cursor through the full constructor or is created empty by LStatement.newResult.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.driver.LDriverResult;
import com.borland.datastore.driver.LDriverStatement;
import com.borland.datastore.driver.SqlState;
import com.borland.sql.SQLAdapter;

import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;

/**
 * This is the implementation of JDBC's <code>ResultSet</code>
 */
class JdbcResultSet extends LDriverResult implements SQLAdapter, ResultSet {

  /**
   * Casts the inherited statement field to java.sql.Statement; LStatement, which creates these
   * results, implements that interface.
   */
  public Statement getStatement() {
    return (Statement) statement;
  }

  /**
   * These update methods throw the unchecked UnsupportedOperationException rather than an
   * SQLException, so a caller's catch of SQLException will not see it.
   */
  public void updateArray(String columnName, Array x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateArray(int columnIndex, Array x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateClob(String columnName, Clob x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateClob(int columnIndex, Clob x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateBlob(String columnName, Blob x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateRef(String columnName, Ref x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public URL getURL(String columnName) throws SQLException {
    int colIx = findColumn(columnName);
    return getURL(colIx);
  }

  /**
   * Reads the column as text and parses it. An SQL NULL gives null, and text with no recognised
   * protocol, such as abc, raises MalformedURLException, which is rethrown as an SQLException
   * carrying only its message.
   */
  public URL getURL(int columnIndex) throws SQLException {
    String urlStr = getString(columnIndex);
    if (urlStr == null) {
      return null;
    }
    try {
      return new URL(urlStr);
    } catch (MalformedURLException e) {
      throw new SQLException(e.getMessage());
    }
  }

  public Object getObject(String columnName, Map map) throws SQLException {
    int colIx = findColumn(columnName);
    return getObject(colIx, map);

  }

  public Object getObject(int columnIndex, Map map) throws SQLException {
    // The type map is ignored
    return getObject(columnIndex);
  }

  /**
   * Each of these defers to SqlState.unsupported(); the null return is reached only if that call
   * returns normally.
   */
  public Array getArray(String columnName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Clob getClob(String columnName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Blob getBlob(String columnName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Ref getRef(String columnName) throws SQLException {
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

  public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
    SqlState.unsupported();

  }

  public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException {
    SqlState.unsupported();

  }

  public Reader getCharacterStream(String columnName) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  public Reader getCharacterStream(int i) throws SQLException {
    SqlState.unsupported();
    return null;
  }

  /**
   * Warnings are not tracked, so clearing has nothing to do and getWarnings always reports null.
   */
  public void clearWarnings() {
  }

  public SQLWarning getWarnings() {
    return null;
  }

  /**
   * A null cursor marks a closed result. The metadata shares this result's cursor and gets true
   * for its updatable flag only when concur equals CONCUR_UPDATABLE.
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    if (cursor == null) {
      SqlState.resultSetHasBeenClosed();
    }
    return new JdbcResultSetMetaData(logContext, this, cursor, concur == ResultSet.CONCUR_UPDATABLE);
  }


  /**
   * Binds the log, owning statement, cursor, scroll type, concurrency, fetch direction and fetch
   * size through the inherited init.
   */
  JdbcResultSet(PrintLogContext log, LDriverStatement s, Cursor crsr, int type, int concurrency,
                int direction, int fetchSize) {
    init(log, s, crsr, type, concurrency, direction, fetchSize);
  }

  /**
   * Leaves the result unbound; LStatement.newResult creates results this way.
   */
  JdbcResultSet() {
  }
} // End of class JdbcResultSet
