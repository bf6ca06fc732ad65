/*
 * Wraps another cursor, passing on only rows that satisfy an optional filter and supplying result
 * columns either straight from the underlying cursor or by evaluating expressions. prepare() opens
 * the underlying cursor and maps each expression to a source ordinal, marking the rest as missing.
 * next() and first() then skip rejected rows and run the calculation only when some column is
 * missing. Every evaluation writes into the shared ctx.current, so a value read from it must be
 * used before the next evaluation.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * Calculates and filters columns according to the necessities of the query.
 */
class CalcCursor extends SqlCalcCursor implements RowContext {
  private boolean preserveNulls;
  private Column[] columns;
  private int[] indexMap;
  /**
   * Count of expressions with no direct source column. It is -1 until the first prepare() builds
   * the mapping, which lets prepare() choose between full initialization and remapping.
   */
  private int missingCount;
  private RefList indexRefs;
  private Expr filter;
  private Expr[] exprs;
  private ExecContext ctx;

  /**
   * Returns the underlying ordinal for a plain result column with no expression of its own, the
   * join index for a join filter operand, -2 for anything that must be computed, and -1 while no
   * underlying cursor is open.
   */
  private int resolveIndex(Expr expr) {
    if (cursor == null)
      return -1;

    ColumnExpr col;
    Expr operand = expr.getDistinctNode().getChild();

    if ((col = operand.getColumnSet()) != null) {
      ResultColumn column = col.column;
      int ord = column.outputOrdinal;
      return (ord >= 0 && column.expression == null) ? ord : -2;
    } else {
      JoinFilter join;
      return ((join = operand.getJoinSpec()) == null) ? -2 : join.index;
    }
  }

  private void remapIndexes() {
    for (int ii = 0; ii < indexMap.length; ++ii) {
      // Entries fixed at -2 stay computed; only direct mappings and entries resolved before a
      // cursor existed (-1) are looked up again against the new cursor.
      if (indexMap[ii] >= -1)
        indexMap[ii] = resolveIndex(exprs[ii]);
    }
    redoMappings(cursor, indexMap);
  }

  private void initMappings() {
    Column[] cols = getColumns();
    indexMap = new int[exprs.length];
    missingCount = 0;
    for (int ii = 0; ii < exprs.length; ++ii) {
      indexMap[ii] = resolveIndex(exprs[ii]);
      // Any negative entry counts as missing, so matchRow() calls calc() to fill it for each
      // accepted row.
      if (indexMap[ii] < 0) {
        ++missingCount;
      }
    }

    init(ctx.connection, cursor, indexMap, missingCount, cols, preserveNulls);
  }

  public Variant getAggValue(int column) {
    return cursor.getValue(column);
  }

  public long getThisInternalRow(int index) {
    return original.getThisInternalRow(index);
  }

  public Variant getValue(ResultColumn operand) {
    int index = operand.outputOrdinal;
    if (index >= 0) {
      if (operand.expression == null)
        return cursor.getValue(index);
      else {
        operand.expression.evaluate(ctx);
        return ctx.current;
      }
    }
    // A negative ordinal encodes a row-handle position: -1 maps to position 0 and -3 to position
    // 2.
    ctx.current.setLong(cursor.getThisInternalRow(-1 - index));
    return ctx.current;
  }

  public long getRowCount() {
    if (cursor == null)
      return 0;
    long count = cursor.getRowCount();
    if (filter == null)
      return count;
    // With a filter the surviving count is unknown, so -1 is reported unless the underlying cursor
    // is already empty.
    return (count == 0) ? 0 : -1;
  }

  public void close() {
    super.close();
    original.close();
  }

  public long getEstimatedRowCount() {
    return (cursor == null) ? 0 : cursor.getEstimatedRowCount();
  }

  public Column[] getColumns() {
    if (columns == null && exprs != null) {
      columns = new Column[exprs.length];
      int lastord = -1;
      for (int ii = 0; ii < exprs.length; ++ii) {
        DistinctNode node = exprs[ii].getDistinctNode();
        String name = node.describe(ii);
        Column column = node.getColumn();
        int ord;
        // A source column is reused only when its ordinal is above the last reused one and its
        // name equals the described name. For example, source ordinals 0, 2, 1 reuse the first two
        // columns and build a new one for the third. A built column takes type and scale from the
        // operand type, and precision and inline size from the source column when there is one.
        if (column != null && (ord = column.getOrdinal()) > lastord &&
            column.getColumnName().equals(name)) {
          lastord = ord;
          columns[ii] = column;
        } else {
          ColumnType childType = node.getOperandType();
          columns[ii] = new Column(name, null, childType.type);
          columns[ii].setPrecision(column == null ? -1 :
                                   column.getPrecision());
          columns[ii].setMaxInline(column == null ? 0 :
                                   column.getMaxInline());
          columns[ii].setScale(childType.scale);
        }
      }
    }
    return columns;
  }

  public void calc(int index, Variant target) {
    // Without expressions, or for a null slot, the column holds the current row handle of the
    // underlying cursor.
    if (exprs == null) {
      long rowhandle = cursor.getThisInternalRow(0);
      target.setLong(rowhandle);
    } else {
      Expr expr = exprs[index];
      if (expr == null) {
        long rowhandle = cursor.getThisInternalRow(0);
        target.setLong(rowhandle);
      } else {
        expr.evaluate(ctx);
        // convert to target type as required.
        if (target.getSetType() != 0 &&
            target.getSetType() != ctx.current.getType())
          TypeCoercer.convert(ctx.current, target.getSetType(), -1,
                              expr.position);
        target.setVariant(ctx.current);
      }
    }
  }

  private final boolean matchRow() {
    ctx.setCurrentAgg((RowContext) this);
    if (filter != null) {
      filter.evaluate(ctx);
      if (!ctx.current.getBoolean())
        return false;
    }
    if (missingCount > 0)
      calc();
    return true;
  }

  public boolean next() {
    if (cursor == null)
      return false;
    do {
      if (!cursor.next())
        return false;
    } while (!matchRow());
    return true;
  }

  public boolean first() {
    if (cursor == null)
      return false;
    if (!cursor.first())
      return false;
    return (matchRow()) ? true : next();
  }

  public String[] getKeyColumnNames() {
    return original.getKeyColumnNames();
  }

  public void remap(boolean skipLevel) {
    if (indexRefs != null)
      indexRefs.assignIndexes(skipLevel, 0, -1);
    else
      super.remap(skipLevel);
  }

  public void discard() {
    original.discard();
  }

  public Cursor prepare() {
    cursor = original.prepare();
    if (cursor != null) {
      // The original cursor is remapped before indexes are resolved. The first prepare builds the
      // mapping, and later calls only refresh it.
      original.remap(false);
      if (missingCount < 0)
        initMappings();
      else
        remapIndexes();
      ((SqlExecContext) ctx).sqlHelp.setBlobUser(this);
    }
    return this;
  }

  CalcCursor(ExecContext ctx, Cursor original, Expr[] exprs, Expr filter,
             RefList indexRefs, ColumnSet tableObj, boolean preserveNulls) {
    this.ctx = ctx;
    this.original = original;
    this.exprs = exprs;
    this.preserveNulls = preserveNulls;
    this.filter = filter;
    this.indexRefs = indexRefs;
    // Sentinel telling prepare() that the mappings have not been built yet.
    missingCount = -1;
    this.tableObj = tableObj;
  }
}
