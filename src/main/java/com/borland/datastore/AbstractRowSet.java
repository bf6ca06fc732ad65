/*
 * Base for store-backed row sets that present a RowFormat cursor as IndexData. attachCursor must
 * run before initColumns, because initColumns takes the cursor's buffer. initColumns then checks
 * each column's type and builds RowVariant holders sized either to the given columns or to the
 * projection's dataset columns. Reads go through getRowData and getVariant, both synchronized on
 * the shared lock, and rely on the subclass methods fetchRow and seekRow to position that buffer.
 * The restructure hooks do nothing, while restructure and getOriginalVariant throw, and
 * closeCursor disposes the cursor and clears it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

abstract class AbstractRowSet
  extends IndexData {
  StreamProperties streamProps;
  /**
   * Monitor for every synchronized read, also returned by getDataMonitor; the constructor sets it
   * to this row set when no lock is passed.
   */
  Object lock;
  String name;
  ColumnFactory context;
  /**
   * Buffer taken from the cursor in initColumns; getVariant reads column values from it once
   * seekRow has positioned it.
   */
  StreamView values;
  RowFormat cursor;
  /**
   * When non-null, columnMap translates a requested column to a stored one, and an entry of -1 or
   * lower means the column has no stored value.
   */
  ColumnMapping projection;

  void reset() {}

  /**
   * Always ends in the store's unsupported-operation error.
   */
  public void getOriginalVariant(long row, int column, Variant value) {
    unsupportedOperation();
  }

  /**
   * If the cursor's buffer has blob access, the row set's lock is handed to it as its monitor.
   */
  final void attachCursor(RowFormat cursor) {
    this.cursor = cursor;
    if (((Cursor)this.cursor.buffer).blobAccess != null) {
      ((Cursor)this.cursor.buffer).blobAccess.setMonitor(this.getDataMonitor());
    }

  }

  void positionCursor(int event) {
    this.cursor.onEvent(event);
  }

  /**
   * Returns this row set unchanged; the column array is ignored.
   */
  public final MatrixData setColumns(StorageDataSet dataSet, Column[] columns) {
    return this;
  }

  /**
   * Closes the other dataset before delegating to the column factory with a fixed false argument,
   * and closes the aggregate manager only afterwards; a null dataset or manager is skipped, and
   * the factory's result is returned.
   */
  public MatrixData closeDataSet(StorageDataSet dataSet, int closeReason, AggManager aggManager, StorageDataSet otherDataSet, int otherReason, boolean flag) {
    if (otherDataSet != null) {
      otherDataSet.close();
    }

    MatrixData result = this.context.closeDataSet(dataSet, closeReason, false, otherReason, flag);
    if (aggManager != null) {
      aggManager.close();
    }

    return result;
  }

  void setProjection(ColumnMapping projection) {}

  ColumnMapping getProjection() {
    return this.projection;
  }

  /**
   * Any column rejected by validColumnType raises through DataSetException before the buffer is
   * touched.
   */
  final void initColumns(Column[] columns) {
    for(int index = 0; index < columns.length; ++index) {
      Column column = columns[index];
      if (!this.validColumnType(column)) {
        DataSetException.invalidColumnType(column);
      }
    }

    this.values = this.cursor.getBuffer();
    // With a projection the holders follow the projection dataset's columns, not the columns
    // passed in.
    if (this.projection == null) {
      ((Cursor)this.values).rowVariants = createRowVariants(columns);
    } else {
      ((Cursor)this.values).rowVariants = createRowVariants(this.projection.dataSet.getColumns());
    }

  }

  public boolean getNeedsRestructure() {
    return false;
  }

  public void commitRestructure(StorageDataSet dataSet) {}

  public void prepareRestructure(StorageDataSet dataSet) {}

  public void changeColumn(int ordinal, Column oldColumn, Column newColumn) {}

  public void moveColumn(int from, int to) {}

  public void dropColumn(int ordinal) {}

  public void addColumn(Column column) {}

  /**
   * Static variant of the type check, without the auto-increment and store-version rules of
   * validColumnType.
   */
  static final void checkColumnType(Column column) {
    if (!isSupportedType(column)) {
      DataSetException.invalidColumnType(column);
    }

  }

  /**
   * The null return is only reached if unsupportedOperation returns instead of throwing.
   */
  public MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener calcListener, CalcAggFieldsListener aggListener) {
    unsupportedOperation();
    return null;
  }

  /**
   * A second call finds the cursor null and does nothing, so dispose runs at most once.
   */
  void closeCursor() {
    if (this.cursor != null) {
      this.cursor.dispose();
      this.cursor = null;
    }

  }

  /**
   * Data type codes 2 to 7 and 10 to 17 return true; 8, 9 and any other code return false.
   */
  private static final boolean isSupportedType(Column column) {
    switch(column.getDataType()) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        return true;
      case 8:
      case 9:
      default:
        return false;
    }
  }

  /**
   * An auto-increment column must have type code 4 or 5, otherwise false is returned; if it
   * passes, a store older than the required version raises an error naming the store file. Every
   * column then goes through isSupportedType.
   */
  public final boolean validColumnType(Column column) {
    if (column.isAutoIncrement()) {
      if (column.getDataType() != 4 && column.getDataType() != 5) {
        return false;
      }

      // Auto-increment columns need a store of at least this version.
      if (this.context.dataStore.versionNumber < 524288) {
        DataStoreException.throwOlderVersion(this.context.dataStore.getFileName());
      }
    }

    return isSupportedType(column);
  }

  public final boolean copyStreams() {
    return false;
  }

  public void setStatus(long row, int status) {}

  public int getStatus(long row) {
    return 0;
  }

  public void setResolved(long row, boolean resolved) {}

  public void getOriginalRow(long row, Variant[] values) {}

  public void getModifiedRows(DataSet inserted, DataSet deleted, DataSet updated) {}

  /**
   * The cursor's position is reported as the row count.
   */
  public final long getRowCount() {
    return this.cursor.getPosition();
  }

  public void getDeletedRows(DataSet dataSet) {}

  final RowFormat getCursor() {
    return this.cursor;
  }

  /**
   * Without a projection, values are copied index by index from the fetched row, so values must be
   * no longer than that row; the copy is skipped when the caller passed the fetched array itself.
   * With a projection, mapValues does the mapping.
   */
  public void getRowData(long row, Variant[] values) {
    synchronized(this.lock) {
      RowVariant[] rowValues = this.fetchRow(row);
      if (this.projection == null) {
        if (values != rowValues) {
          for(int index = 0; index < values.length; ++index) {
            values[index].setVariant(rowValues[index]);
          }
        }
      } else {
        this.projection.mapValues(rowValues, values);
      }

    }
  }

  public final void getVariant(long row, int column, Variant value) {
    synchronized(this.lock) {
      // Example: with columnMap {2, -1}, column 0 reads stored column 2 while column 1 gets an
      // unassigned null; an empty cursor (position 0 or less) also gives an unassigned null.
      if (this.cursor.getPosition() <= 0 || this.projection != null && this.projection.columnMap[column] <= -1) {
        value.setUnassignedNull();
      } else {
        if (this.projection != null) {
          column = this.projection.columnMap[column];
        }

        // seekRow must come before getValue, since the buffer holds one row at a time.
        this.seekRow(row);
        value.setVariant(this.values.getValue(column));
      }

    }
  }

  /**
   * Subclasses position on the row and return its value holders.
   */
  abstract RowVariant[] fetchRow(long row);

  /**
   * Subclasses position the shared buffer on the row so that values.getValue reads it.
   */
  abstract void seekRow(long row);

  /**
   * One RowVariant per column, in column order, typed by that column's data type code.
   */
  static final RowVariant[] createRowVariants(Column[] columns) {
    RowVariant[] variants = new RowVariant[columns.length];

    for(int index = 0; index < variants.length; ++index) {
      variants[index] = new RowVariant(columns[index].getDataType());
    }

    return variants;
  }

  static final void unsupportedOperation() {
    DataStoreException.throwStoreOperationUnsupported();
  }

  public Object getDataMonitor() {
    return this.lock;
  }

  /**
   * A null lock makes the row set its own monitor.
   */
  AbstractRowSet(ColumnFactory context, String name, Object lock) {
    this.context = context;
    this.name = name;
    if (lock == null) {
      this.lock = this;
    } else {
      this.lock = lock;
    }

  }
}
