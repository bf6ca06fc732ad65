/*
 * Describes one column of a query result: its name, type, backing storage column, and the ordinals
 * it holds for input and output positions. Columns can be chained so setOrdinals updates linked
 * columns together. computeFlags derives a flag word from storage properties and data type.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

class ResultColumn extends ColumnBase {
  ResultColumn origin;
  int position;
  int ordinal;
  int outputOrdinal;
  int refCount;
  int index;
  boolean isAggregated;
  Column column;
  ColumnType typeInfo;
  Expr expression;
  /**
   * Next column that receives the same position and ordinals; built by appendChain.
   */
  ResultColumn chain;

  public String toString() {
    return this.column.getColumnName();
  }

  /**
   * Creates the storage column on first use from the name and type, copying the scale.
   */
  final Column ensureColumn() {
    if (this.column == null) {
      this.column = new Column(super.name.toString(), null, this.typeInfo.dataType);
      this.column.setScale(this.typeInfo.scale);
    }

    return this.column;
  }

  final ResultColumn self() {
    return this;
  }

  /**
   * Starts at 8. A stored, non-calculated column adds 65 when auto-increment, adds 1 when its
   * ordinal is negative, or clears the 8 when required, then adds 2; other columns add 1, plus 2
   * when they have a column or no name. The type then adds 16 or 32 or clears the 2, e.g. a
   * required stored column of type 4 gives 0 + 2 + 16 = 18.
   */
  final int computeFlags(boolean fromStorage) {
    int flags = 8;
    if (fromStorage && this.column != null && this.column.getCalcType() == 0) {
      if (this.column.isAutoIncrement()) {
        flags += 65;
      } else if (this.ordinal < 0) {
        ++flags;
      } else if (this.isRequiredColumn(this.column)) {
        flags &= -9;
      }

      flags += 2;
    } else {
      ++flags;
      if (this.column != null || super.name.text == Identifier.NO_NAME.text) {
        flags += 2;
      }
    }

    switch(this.typeInfo.dataType) {
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 10:
      flags += 16;
      break;
    case 8:
    case 9:
    case 11:
    case 13:
    case 14:
    case 15:
    default:
      break;
    case 12:
    case 17:
    case 18:
      flags &= -3;
      break;
    case 16:
      flags += 32;
    }

    return flags;
  }

  /**
   * A column counts as required by its own flag or by its ordinal appearing in the storage data's
   * required-ordinal list.
   */
  private final boolean isRequiredColumn(Column candidate) {
    if (candidate.isRequired()) {
      return true;
    } else {
      StorageDataSet dataSet = candidate.getDataSet();
      MatrixData data = dataSet != null ? MatrixData.getData(dataSet) : null;
      int[] requiredOrdinals = data != null ? data.getRequiredOrdinals() : null;
      if (requiredOrdinals != null) {
        for(int index = 0; index < requiredOrdinals.length; ++index) {
          if (requiredOrdinals[index] == candidate.getOrdinal()) {
            return true;
          }
        }
      }

      return false;
    }
  }

  /**
   * position is always set, useOrdinal chooses ordinal or outputOrdinal, and the same values pass
   * down the whole chain.
   */
  final void setOrdinals(boolean useOrdinal, int position, int ordinal) {
    this.position = position;
    if (useOrdinal) {
      this.ordinal = ordinal;
    } else {
      this.outputOrdinal = ordinal;
    }

    if (this.chain != null) {
      this.chain.setOrdinals(useOrdinal, position, ordinal);
    }

  }

  /**
   * other's chain is added to the end of this chain, then other points to this, e.g. this→A and
   * other→B become this→A→B and other→this.
   */
  final void appendChain(ResultColumn other) {
    if (other.chain != null) {
      if (this.chain == null) {
        this.chain = other.chain;
      } else {
        ResultColumn last;
        for(last = this.chain; last.chain != null; last = last.chain) {
          ;
        }

        last.chain = other.chain;
      }
    }

    other.chain = this;
  }

  final boolean hasDefault() {
    return this.column.getDefault() != null;
  }

  ResultColumn(ResultColumn source) {
    super.name = source.name;
    super.tableName = source.tableName;
    super.qualifier = source.qualifier;
    this.column = source.column;
    this.ordinal = source.ordinal;
    this.index = source.index;
    this.typeInfo = source.typeInfo;
  }

  /**
   * Expression columns start with ordinal -999 and one reference.
   */
  static ResultColumn create(int index, Expr expression, Identifier name, ColumnType typeInfo) {
    ResultColumn result = new ResultColumn();
    result.ordinal = -999;
    result.index = index;
    result.name = name;
    result.typeInfo = typeInfo;
    result.expression = expression;
    result.refCount = 1;
    return result;
  }

  /**
   * Placeholder column with no name or storage column: ordinal -1, type 5, scale 0.
   */
  ResultColumn(Identifier tableName, int index) {
    super.name = Identifier.NO_NAME;
    super.tableName = tableName;
    this.column = null;
    this.ordinal = -1;
    this.index = index;
    this.typeInfo = new ColumnType(index, 5, 0);
  }

  ResultColumn(Identifier tableName, Column column, int ordinal, int index) {
    super.name = Identifier.fromString(column.getColumnName());
    super.tableName = tableName;
    this.column = column;
    this.ordinal = ordinal;
    this.index = index;
    this.typeInfo = new ColumnType(index, column.getDataType(), column.getScale());
  }

  ResultColumn(Identifier name, ColumnType typeInfo, Column column, int ordinal, int index) {
    super.name = name;
    this.typeInfo = typeInfo;
    this.column = column;
    this.ordinal = ordinal;
    this.index = index;
  }

  private ResultColumn() {
  }
}
