/*
 * Answers column metadata for 1-based column indexes. Each public method checks the index and
 * converts it to 0-based, then reads either an abstract raw accessor or a bit in that column's
 * flags entry. The flag bits are 1 read-only, 2 searchable, 4 currency, 8 nullable, 16 signed and
 * 32 case-sensitive. Catalog, schema and table names are always empty, and no column is
 * auto-increment.
 */
package com.borland.datastore.driver;

import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.sql.SQLException;

public abstract class BResultMetaData {
  
  protected int columnCount;
  
  /**
   * One bit mask per column, at the column's 0-based position. It must hold at least columnCount
   * entries.
   */
  protected int[] flags;

  private boolean hasFlag(int columnIndex, int mask) throws SQLException { return ((this.flags[toZeroBasedIndex(columnIndex)] & mask) != 0); }

  /**
   * Valid indexes are 1 to columnCount, so column 3 maps to 2. Any other index goes to
   * SqlState.invalidColumnIndex.
   */
  private int toZeroBasedIndex(int columnIndex) throws SQLException {
    if (columnIndex <= 0 || columnIndex > this.columnCount)
      SqlState.invalidColumnIndex(); 
    columnIndex--;
    return columnIndex;
  }
  
  public String getColumnClassName(int columnIndex) throws SQLException {
    columnIndex = toZeroBasedIndex(columnIndex);
    return ConvertVariant.getColumnClassName(getRawType(columnIndex), getJavaClassName(columnIndex));
  }
  
  /**
   * Both writability answers are the inverse of the read-only bit.
   */
  public boolean isDefinitelyWritable(int columnIndex) throws SQLException { return !hasFlag(columnIndex, 1); }
  
  public boolean isWritable(int columnIndex) throws SQLException { return !hasFlag(columnIndex, 1); }
  
  public boolean isReadOnly(int columnIndex) throws SQLException { return hasFlag(columnIndex, 1); }
  
  public String getColumnTypeName(int columnIndex) throws SQLException { return Variant.typeName(getRawType(toZeroBasedIndex(columnIndex))); }
  
  /**
   * JdbcTypeMap.map is indexed by the raw type code, so it must cover every code that getRawType
   * returns.
   */
  public int getColumnType(int columnIndex) throws SQLException { return JdbcTypeMap.map[getRawType(toZeroBasedIndex(columnIndex))]; }
  
  public String getCatalogName(int columnIndex) throws SQLException { return ""; }
  
  public String getTableName(int columnIndex) throws SQLException { return ""; }
  
  public int getScale(int columnIndex) throws SQLException { return getRawScale(toZeroBasedIndex(columnIndex)); }
  
  public int getPrecision(int columnIndex) throws SQLException { return getRawPrecision(toZeroBasedIndex(columnIndex)); }
  
  public String getSchemaName(int columnIndex) throws SQLException { return ""; }
  
  public String getColumnName(int columnIndex) throws SQLException { return getRawColumnName(toZeroBasedIndex(columnIndex)); }
  
  public String getColumnLabel(int columnIndex) throws SQLException { return getRawColumnName(toZeroBasedIndex(columnIndex)); }
  
  /**
   * Types 12 and 10 get two characters more than their precision, so precision 8 shows as 10.
   * Types 16, 17 and 18 use the precision itself, and every other type takes a fixed width from
   * BConnection.displaySizes.
   */
  public int getColumnDisplaySize(int columnIndex) throws SQLException {
    columnIndex = toZeroBasedIndex(columnIndex);
    int type = getRawType(columnIndex);
    switch (type) {
      case 12:
      case 10:
        return getRawPrecision(columnIndex) + 2;
      case 16:
      case 17:
      case 18:
        return getRawPrecision(columnIndex);
    } 
    return BConnection.displaySizes[type];
  }
  
  public boolean isSigned(int columnIndex) throws SQLException { return hasFlag(columnIndex, 16); }
  
  /**
   * Returns 1 when the nullable bit is set and 0 otherwise, the values of
   * ResultSetMetaData.columnNullable and columnNoNulls. Unknown nullability is never reported.
   */
  public int isNullable(int columnIndex) throws SQLException { return hasFlag(columnIndex, 8) ? 1 : 0; }
  
  public boolean isCurrency(int columnIndex) throws SQLException { return hasFlag(columnIndex, 4); }
  
  public boolean isSearchable(int columnIndex) throws SQLException { return hasFlag(columnIndex, 2); }
  
  public boolean isCaseSensitive(int columnIndex) throws SQLException { return hasFlag(columnIndex, 32); }
  
  public boolean isAutoIncrement(int columnIndex) throws SQLException { return false; }
  
  public int getColumnCount() throws SQLException { return this.columnCount; }
  
  abstract String getJavaClassName(int paramInt);
  
  abstract String getRawColumnName(int paramInt);
  
  abstract int getRawPrecision(int paramInt);
  
  abstract int getRawScale(int paramInt);
  
  abstract int getRawType(int paramInt);
}
