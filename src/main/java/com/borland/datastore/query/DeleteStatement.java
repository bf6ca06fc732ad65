/*
 * Deletes rows of one table for a DELETE statement. bindTo resolves and locks the target and
 * finishes binding an internal select descriptor; evaluate then removes rows from the table's temp
 * data set. With no where expression every row is deleted at once. Otherwise a cursor over the
 * matching row ids is opened on the first run and kept for later runs until clearDependencies
 * discards it. The number of rows removed is added to the context's update count.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

class DeleteStatement extends ParsedStatement {
  TableDescriptor deleteQuery;
  Expr[] args;
  long deletedCount;
  Cursor cursor;

  Expr[] children() {
    return args;
  }

  void writeSql(CodeBuffer buf, int mode) {
    QueryError.notSupported();
  }

  long getOffset() {
    return (int) deletedCount;
  }

  /**
   * Discarding the cached cursor forces the next evaluate to prepare and open the query again.
   */
  void clearDependencies() {
    if (cursor != null)
      cursor.discard();
    cursor = null;
    super.clearDependencies();
  }

  void evaluate(ExecContext cx) {
    cx.markTxStarted();
    cx.state.setUpdating(true);

    TableObj obj = deleteQuery.from[0].getBinding().table;
    StorageDataSet ds = obj.getTempDataSet();
    
    if (deleteQuery.where == null) {
      deletedCount = ds.getLongRowCount();
      if (ds.isResolvable())
        ds.deleteAllRows();
      else
        ds.deleteAllRows();
    }
    else {
      deletedCount = 0;
      // The cursor is built only on the first run; later runs reuse it through prepare().
      if (cursor == null) {
        cx.state.prepareQuery(deleteQuery);
        deleteQuery.setBoundAt(-999);
        cursor = deleteQuery.openCursor(cx, true);
      }

      cx.state.lockDataSet(cx, 1, obj.getDataSet(), 3);
      Cursor cmp = cursor.prepare();

      if (cmp.first()) {
        // Read up to 10 row ids and delete them directly; if there are
        // more rows, copy them to a temporary cursor first.
        if (!cmp.isTable()) {
          // Ten or fewer ids are deleted straight from the array once the scan cursor is closed.
          // With more than ten rows, they are first copied into a materialized cursor and then
          // deleted from that copy.
          long[] ids = readRowIds(cmp);
          // The list is null only when there were more than 10 rows.
          if (ids == null) {
            cursor = cx.state.materialize(cx, cursor, false);
            int[] standard = cmp.getOrdinals(true, 1);
            ((StoreAccess)cx).sqlHelp.copyTemp(cmp, cursor, standard, true, false, 0, 0);
            cmp = cursor;
            cmp.first();
          }
          else {
            cmp.close();
            cmp = null;
              // Stops at the -1 marker, or at the end of the array when exactly ten ids were read.
              for (int v = 0; v < ids.length && ids[v] >= 0; ++v) {
                MatrixData.deleteRow(ds, (ids[v]));
                ++deletedCount;
              }
          }
        }
        // Reached for a table cursor or for the materialized copy; column 0 of each row holds the
        // row id to delete.
        if (cmp != null) {
          deletedCount = cmp.getEstimatedRowCount();
          do {
            MatrixData.deleteRow(ds, cmp.getValue(0).getLong());
          } while (cmp.next());
          cmp.close();
        }
      }
      else
        cmp.close();
    }
    cx.addUpdateCount(deletedCount);
  }

  /**
   * Collects row ids from column 0 starting at the current row, so the caller must already have
   * positioned the cursor on a row. Example: three rows fill ids[0..2] and set ids[3] = -1;
   * exactly ten rows fill the array with no marker; an eleventh row makes it return null.
   */
  private long[] readRowIds(Cursor cursor) {
    final int maxValues = 10;
    long[] ids = new long[maxValues];
    int count = 0;
    do {
      ids[count++] = cursor.getValue(0).getLong();
    } while (count < ids.length && cursor.next());
    if (count < ids.length)
      ids[count] = -1L;
    else if (count == ids.length && cursor.next())
      ids = null; 
    return ids;
  }

  Expr bindTo(ResolveContext cx, int mode) {
    super.bindTo(cx, mode);
    
    ColumnType ti = cx.nextType();
    // Marks the context as binding a delete target before the descriptor is bound.
    cx.deleteTarget = true;
    deleteQuery.bindWith(cx, false, false, -9);
    flags = ti.flags;
    
    if (deleteQuery.from[0].getTable() == null) {
      ColumnBinding source = ((QueryNode)deleteQuery.from[0]).source;
      QueryError.tableNotFound(position, source.schemaName, source.tableName);
    }
    
    lockTable(cx, deleteQuery.from[0], 4);
    deleteQuery.finishBind(cx);
    return this;
  }

  boolean allowsUpdate() {
    return false;
  }

  /**
   * The statement is modelled as a select with an empty select list over the single source node,
   * with the range expression handed to the descriptor.
   */
  DeleteStatement(int pos, QueryNode source, Expr range, ExprList refs) {
    super(pos);
    ExprList.obtain();
    deleteQuery = new TableDescriptor(pos, false, null, null, null, range, null, null);
    deleteQuery.from = new QueryNode[] {source};
    deleteQuery.selectList = new Expr[]{};
    args = ExprList.toExprArray(refs);
  }
}
