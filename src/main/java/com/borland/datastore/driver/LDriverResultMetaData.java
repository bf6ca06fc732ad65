/*
 * Supplies result-set metadata from a cursor's columns. init reads the column array, asks the
 * query engine for a flag per column and sets the visible count, leaving out the last column when
 * hide is true. The package-level getters then read name, type, precision, scale and Java class by
 * 0-based index.
 */
package com.borland.datastore.driver;

import com.borland.datastore.Cursor;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

import java.sql.SQLException;

public class LDriverResultMetaData extends BResultMetaData {
  String getJavaClassName(int n) {
    return columns[n].getJavaClass();
  }

  String getRawColumnName(int n) {
    return columns[n].getColumnName();
  }

  int getRawPrecision(int n) {
    return columns[n].getPrecision();
  }

  int getRawScale(int n) {
    return columns[n].getScale();
  }

  int getRawType(int n) {
    return columns[n].getDataType();
  }

  private PrintLogContext logContext;

  private Column[] columns;

  public void init(
      PrintLogContext logContext,
      LDriverResult result,
      Cursor cursor,
      boolean hide)
      throws SQLException {
    try {
      columns = cursor.getColumns();
      flags = new int[columns.length];
      columnCount = columns.length - (hide ? 1 : 0);
      this.logContext = logContext;

      // Flags are computed for every cursor column, including a hidden last one.
      for (int i = 0; i < columns.length; i++) {
        flags[i] = QueryEngine.getColumnFlags(result.getLDriverStatement(), i, columns[i].getDataType());
      }
    }
    catch (DataSetException dse) {
      SqlState.throwSystemError(logContext, dse);
    }
  }
}
