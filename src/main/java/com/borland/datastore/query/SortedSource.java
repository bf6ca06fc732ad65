/*
 * Describes a sorted or column-mapped view of another Cursor, held in the inherited original
 * field. The static factories choose the column arrays, index map, per-column flags and
 * SortDescriptor, and the private constructor only stores them. prepare passes the original and
 * these settings to the store's sqlHelp.createSortCursor, so ctx must be a StoreAccess. When
 * sharedOriginal is set this wrapper never prepares, closes or discards the original; otherwise it
 * prepares it, closes the prepared cursor once the sort cursor exists, and discards the original
 * in discard.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.SortDescriptor;

/**
 * A wrapper for Cursors which add sorting or reordering rules and column subsets.
 */
class SortedSource extends Cursor {
  private boolean keepDups;
  private boolean keepOrder;
  private boolean sharedOriginal;
  private boolean unique;
  /**
   * Built only by createSorted: 2 marks an ORDER BY column, and 4 is added to each output column
   * when a tail is added; the other factories leave it null.
   */
  private int[] columnFlags;
  /**
   * For each key or output position, the index of the source column it reads.
   */
  private int[] sortIndexes;
  private SortDescriptor descriptor;
  private Column[] outputColumns;
  private Column[] sourceColumns;
  private AccessContext ctx;

  public void discard() {
    if (!sharedOriginal) original.discard();
  }

  public Cursor prepare() {
    Cursor c = sharedOriginal ? original : original.prepare();
    Cursor created =
        ((StoreAccess) ctx).sqlHelp.createSortCursor(
            c,
            sourceColumns,
            outputColumns,
            descriptor,
            sortIndexes,
            columnFlags,
            unique,
            keepOrder,
            keepDups);
    if (!sharedOriginal) c.close();
    return created;
  }

  public Column[] getColumns() {
    return outputColumns;
  }

  /*****
   * Marks every column referenced by the order items with -1 and
   * returns the number of distinct columns marked.
   *******/
  private static int markColumns(Expr[] args, int[] toSort) {
    int sortCount = 0;
    for (int ix = 0; ix < args.length; ix++) {
      int ordinal = args[ix].getGroupSpec().ordinal;
      // Ordinals are 1-based; an ordinal of 0 or beyond toSort's length makes the array access
      // throw.
      int sortIndex = ordinal - 1;
      if (toSort[sortIndex] == -1) continue;
      toSort[sortIndex] = -1;
      sortCount++;
    }
    return sortCount;
  }

  static SortedSource createSorted(
      AccessContext ctx, Cursor c, Expr[] args, boolean addTail, int skipColumns) {
    Column[] columns = c.getColumns();
    Column[] originalColumns = null;
    if (skipColumns == 0) originalColumns = columns;
    else {
      // Output keeps only the leading columns, dropping the last skipColumns ones, while flags
      // still cover every source column.
      originalColumns = new Column[columns.length - skipColumns];
      System.arraycopy(columns, 0, originalColumns, 0, originalColumns.length);
    }
    int[] columnFlags = new int[columns.length];

    // With addTail every column counts toward the key length, so markColumns is skipped and all
    // flags start at 0.
    int sortCount = addTail ? columns.length : markColumns(args, columnFlags);
    boolean[] descendingFlags = new boolean[sortCount];
    int[] sortFrom = new int[sortCount];

    int srcPos = -1;
    for (int ix = 0; ix < args.length; ix++) {
      OrderByKey order = args[ix].getGroupSpec();
      int sr = order.ordinal - 1;
      // A flag of 0 or -1 means the column is not yet a key, and setting 2 stops a repeated
      // ordinal from adding a second key. Example: three columns, ordinals 2 (descending) then 2,
      // no tail: markColumns returns 1, sortFrom becomes [1], descending [true], flags [0,2,0].
      if (columnFlags[sr] <= 0) {
        sortFrom[++srcPos] = sr;
        descendingFlags[srcPos] = order.descending;
        columnFlags[sr] = 2;
      }
    }
    // Appends each remaining output column as a further key, ascending because its descending flag
    // stays false, and adds 4 to every output column's flag; with ordinal 2 over three columns
    // sortFrom becomes [1,0,2] and flags [4,6,4].
    if (addTail) {
      for (int ix = 0; ix < originalColumns.length; ix++) {
        if (columnFlags[ix] <= 0) {
          sortFrom[++srcPos] = ix;
          columnFlags[ix] |= 0;
        }
        columnFlags[ix] |= 4;
      }
    }
    SortDescriptor desc =
        new SortDescriptor(null, null, descendingFlags, false, addTail, null);
    return new SortedSource(
        ctx,
        c,
        columns,
        originalColumns,
        desc,
        sortFrom,
        columnFlags,
        false,
        false,
        false,
        true);
  }

  /**
   * Shares the original cursor, sets unique, leaves columnFlags null and passes keepOrder and
   * keepDups through.
   */
  static SortedSource createUnsorted(
      AccessContext ctx,
      Cursor c,
      Column[] sourceColumns,
      Column[] outputColumns,
      int[] columnMap,
      boolean keepOrder,
      boolean keepDups) {
    SortDescriptor desc = new SortDescriptor(null, null, null, false, false, null);
    SortedSource src =
        new SortedSource(
            ctx,
            c,
            sourceColumns,
            outputColumns,
            desc,
            columnMap,
            null,
            true,
            true,
            keepOrder,
            keepDups);
    return src;
  }

  /**
   * Like createUnsorted, but this wrapper owns the original, unique is off, and keepOrder also
   * goes to the descriptor's fifth argument.
   */
  static SortedSource createOrdered(
      AccessContext ctx,
      Cursor c,
      Column[] sourceColumns,
      Column[] outputColumns,
      int[] columnMap,
      boolean keepOrder,
      boolean keepDups) {
    SortDescriptor desc = new SortDescriptor(null, null, null, false, keepOrder, null);
    SortedSource src =
        new SortedSource(
            ctx,
            c,
            sourceColumns,
            outputColumns,
            desc,
            columnMap,
            null,
            false,
            false,
            keepOrder,
            keepDups);
    return src;
  }

  /**
   * Identity column map over the cursor's own columns; owned original, unique set, keepOrder off,
   * keepDups on.
   */
  static SortedSource wrapUnsorted(AccessContext ctx, Cursor c) {
    SortDescriptor desc = new SortDescriptor(null, null, null, false, false, null);
    Column[] columns = c.getColumns();
    int[] map = new int[columns.length];
    for (int i = 0; i < map.length; i++) {
      map[i] = i;
    }
    SortedSource src =
        new SortedSource(ctx, c, columns, columns, desc, map, null, true, false, false, true);
    return src;
  }

  /**
   * Same as wrapUnsorted except that true is passed as the descriptor's fifth argument.
   */
  static SortedSource wrapSorted(AccessContext ctx, Cursor source) {
    SortDescriptor desc = new SortDescriptor(null, null, null, false, true, null);
    Column[] columns = source.getColumns();
    int[] map = new int[columns.length];
    for (int i = 0; i < map.length; i++) {
      map[i] = i;
    }
    SortedSource src =
        new SortedSource(ctx, source, columns, columns, desc, map, null, true, false, false, true);
    return src;
  }

  private SortedSource(
      AccessContext ctx,
      Cursor c,
      Column[] sourceColumns,
      Column[] outputColumns,
      SortDescriptor desc,
      int[] sortIndexes,
      int[] columnFlags,
      boolean unique,
      boolean sharedOriginal,
      boolean keepOrder,
      boolean keepDups) {
    this.ctx = ctx;
    original = c;
    this.sourceColumns = sourceColumns;
    this.outputColumns = outputColumns;
    descriptor = desc;
    this.sortIndexes = sortIndexes;
    this.columnFlags = columnFlags;
    this.unique = unique;
    this.sharedOriginal = sharedOriginal;
    this.keepOrder = keepOrder;
    this.keepDups = keepDups;
  }
}
