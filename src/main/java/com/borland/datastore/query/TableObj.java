/*
 * Represents one table a statement refers to. It is a column set that also carries the base and
 * temporary data sets, the cursor over them, a whole-row column created on demand and links in the
 * owning State's table list. The constructor registers it as an access listener on the data set.
 * Access events with id 2 mark it detached and flag the owning State as invalidated. closeTable
 * removes the listener, optionally closes the temporary data and cursor, and drops all references.
 * paramCol is kept in step with the column set through bind, reset, ordinal assignment and mark
 * clearing.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;

public class TableObj extends ColumnSet implements AccessListener {
  TableObj nextTable;
  TableObj prevTable;
  String storeName;
  /**
   * Lock and limit bits: setLimit ANDs a mask in, and State resets them to 224 and ORs in lock
   * flags.
   */
  int flags;
  int pendingCount;
  boolean detached;
  boolean dirty;
  /**
   * State to notify on invalidation; cleared by markInvalid and by State.detachTables.
   */
  State owner;
  DataStoreConnection connection;
  private StorageDataSet dataSet;
  private StorageDataSet tempDataSet;
  Cursor cursor;

  Identifier keyDef;

  ParamColumn paramCol;

  /**
   * Links the cursor back to this table; cursor is null after closeTable.
   */
  Cursor openCursor(AccessContext context) {
    cursor.tableObj = this;
    return cursor;
  }

  final TableObj asTableObj() {
    return this;
  }

  final String getStoreName() {
    return storeName;
  }

  final StorageDataSet getDataSet() {
    return dataSet;
  }

  final StorageDataSet getTempDataSet() {
    return tempDataSet;
  }

  void bind(int tableNo, Identifier database, Identifier table,
            Identifier cols[]) {
    super.bind(tableNo, database, table, cols);
    // paramCol is re-targeted only when its table number or table identifier object differs.
    if (paramCol != null && (paramCol.index != tableNo ||
                             ( (ColumnBase) paramCol).tableId != table)) {
      paramCol.index = tableNo;
      paramCol.typeInfo.tableNo = tableNo;
      ( (ColumnBase) paramCol).tableId = table;
      ( (ColumnBase) paramCol).databaseId = database;
    }
  }

  final boolean needsRemap(int tableNo, Identifier table) {

    // Only the first column is checked, and the table id is compared by identity.
    if (super.columns.length > 0 &&
        (super.columns[0].index != tableNo ||
         ( (ColumnBase) super.columns[0]).tableId != table)) {
      return true;
    }

    if (paramCol != null &&
        (paramCol.index != tableNo || ( (ColumnBase) paramCol).tableId != table)) {
      return true;
    }

    return false;
  }

  /**
   * Exceptions from closing are ignored, since the table is already marked invalid.
   */
  public void accessChange(AccessEvent event) {
    if (event.getID() == 2) {
      markInvalid();
      if (tempDataSet == null && event.getReason() == 7) {
        try {
          closeTable(true);
        }
        catch (DataSetException ex) {
        }
      }
    }
  }

  private final void markInvalid() {
    detached = true;
    if (owner != null) {
      owner.invalidated = true;
      owner = null;
    }
  }

  /**
   * With really false, the temporary data set and cursor stay open but references are still
   * dropped. IllegalArgumentException from removing the listener or closing is ignored.
   */
  final void closeTable(boolean really) {
    try {
      if (dataSet != null) {
        dataSet.removeAccessListener(this);
      }
      if (tempDataSet != null && really) {
        tempDataSet.close();
      }
    }
    catch (IllegalArgumentException ex) {
    }
    if (cursor != null && really) {
      SqlHelp.close(connection, cursor, tempDataSet);
    }
    cursor = null;
    tempDataSet = null;
    dataSet = null;
    markInvalid();
  }

  final int assignOrdinals(int startAt) {
    if (paramCol != null) {
      // Encodes the index as a negative ordinal: index 0 gives -1 and index 3 gives -4.
      paramCol.outputOrdinal = - (paramCol.index + 1);
    }
    return super.assignOrdinals(startAt);
  }

  final void addColumns(ParamVisitor v) {
    super.addColumns(v);
    if (paramCol != null && paramCol.refCount > 0) {
      v.add(paramCol);
    }
  }

  public void remap(boolean simple) {
    reset(0);
  }

  int getLimit() {
    return flags;
  }

  /**
   * ANDing can only clear bits, never set them.
   */
  void setLimit(int limit) {
    flags &= limit;
  }

  final void reset(int limit) {
    super.reset(limit);
    if (paramCol != null) {
      paramCol.chain = null;
      paramCol.position = limit;
      paramCol.ordinal = -2;
      paramCol.outputOrdinal = -2;
    }
  }

  final void clearMarks() {
    for (int i = 0; i < super.columns.length; ++i) {
      super.columns[i].refCount = 0;
    }
    if (paramCol != null) {
      paramCol.refCount = 0;
    }
  }

  ParamColumn getTableColumn() {
    if (paramCol == null) {
      paramCol = new ParamColumn(super.source, super.tableIndex);
    }
    return paramCol;
  }

  public String toString() {
    return keyDef.toString();
  }

  TableObj(DataStoreConnection aConnection,
           Identifier name, Identifier keyDef, Cursor cursor,
           StorageDataSet temp, StorageDataSet actual,
           ParamColumn[] cols, int tableNo) {
    super(name, null, tableNo, cols);
    this.keyDef = keyDef;
    this.cursor = cursor;
    tempDataSet = temp;
    dataSet = actual;
    connection = aConnection;
    // With no base data set, the temporary one serves as both, and the listener is registered on
    // it.
    if (dataSet == null) {
      dataSet = tempDataSet;
    }
    dataSet.addAccessListener(this);
  }
}
