/*
 * Exposes ResultSetMetaData for a result by handing the log context, owning result, cursor and
 * updatable flag to the inherited init, so column description comes from LDriverResultMetaData.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.driver.LDriverResult;
import com.borland.datastore.driver.LDriverResultMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * JDBC metadata implementation
 */
class JdbcResultSetMetaData extends LDriverResultMetaData implements ResultSetMetaData {

  public JdbcResultSetMetaData(PrintLogContext logContext, LDriverResult r, Cursor cursor, boolean updateable)
      throws SQLException {
    init(logContext, r, cursor, updateable);
  }
}
