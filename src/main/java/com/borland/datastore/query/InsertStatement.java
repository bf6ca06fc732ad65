/*
 * Runs an INSERT whose rows come from a source query. bindTo binds the target table, the optional
 * column list and the source. It then resolves the target to its base table, rearranges the source
 * select list so that slot i feeds target column i, and type-checks each slot, filling in defaults
 * and converting precision or scale. evaluate opens the source cursor once, materializing it if it
 * is not a table. It applies any row filter taken from the target, appends the rows to the target
 * store and records the count.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class InsertStatement extends ParsedStatement {
  QueryNode targetTable;
  Expr[] columnExprs;
  QueryNode sourceQuery;
  Expr[] targetExprs;

  RowFilter rowFilter;
  long rowCount;
  Cursor cursor;

  Expr[] children() {
    return targetExprs;
  }

  /**
   * Writes the INSERT tokens, the target, an optional parenthesized comma-separated column list,
   * and then the source query.
   */
  void writeSql(CodeBuffer buf, int mode) {
    buf.appendToken(103);
    buf.appendToken(104);
    targetTable.writeSql(buf, 0);

    if (columnExprs != null) {
      buf.appendToken(13);
      for (int i = 0; i < columnExprs.length; ++i) {
        if (i > 0)
          buf.appendToken(11);
        columnExprs[i].writeSql(buf, 0);
      }
      buf.appendToken(14);
    }
    sourceQuery.writeSql(buf, 0);
  }

  void evaluate(ExecContext cx) {
    rowCount = 0;
    cx.markTxStarted();
    cx.state.setUpdating(true);

    TableObj obj = targetTable.getColumnSet().getTableObj();
    // The source cursor is created, and materialized if needed, only on the first run; later runs
    // reuse it through prepare().
    if (cursor == null) {
      cx.state.prepareQuery(sourceQuery);
      obj.setLimit(160);
      sourceQuery.setBoundAt(-999);
      cursor = sourceQuery.openCursor(cx, true);
      if (!cursor.isTable())
        cursor = cx.state.materialize(cx, cursor, false);
    }
    cx.state.lockDataSet(cx, 1, obj.getDataSet(), 2);
    Cursor cmp = cursor.prepare();
    if (rowFilter != null)
      rowFilter.apply(cmp);
    rowCount = 1;
    // append returns the number of rows added, which becomes both the offset and the update count.
    rowCount = ((StoreAccess)cx).sqlHelp.append(obj.getStoreName(), cmp);
    cx.addUpdateCount(rowCount);
    cmp.close();
  }

  long getOffset() {
    return rowCount;
  }

  /**
   * Returns the names of the columns being written. It prefers the explicit column list, then the
   * source binding's columns, and otherwise uses every column of the resolved table.
   */
  String[] lockNames() {
    ColumnBinding resource = targetTable.getBinding();
    int numColumns = (columnExprs != null) ? columnExprs.length
        : ((QueryNode)targetTable).source == null ? ((ColumnSet)resource.table).columns.length
        : ((QueryNode)targetTable).source.columns.length;
    String[] names = new String[numColumns];
    for (int i = 0; i < numColumns; ++i)
      if (columnExprs != null)
        names[i] = columnExprs[i].asColumn().columnName.toString();
      else if (((QueryNode)targetTable).source != null)
        names[i] = ((QueryNode)targetTable).source.columns[i].getColumnName();
      else
        names[i] = ((ColumnSet)resource.table).columns[i].dataColumn.getColumnName();
    return names;
  }

  Expr bindTo(ResolveContext cx, int mode) {
    super.bindTo(cx, mode);
    // Mode -11 stops after the base binding, without touching the target or the source.
    if (mode == -11)
      return this;
    // The target stays pushed while the column list and source query are bound, and it is popped
    // once both are done.
    cx.pushTable(targetTable, -7);

    // Bind the target table first.
    targetTable = targetTable.bindWith(cx, false, false, -10);
    
    cx.insertTarget = true;

    bindAll(columnExprs, cx, -6);
    sourceQuery = sourceQuery.bindWith(cx, false, false, -7);
    cx.popTable(targetTable, -7);

    ColumnSet ts = targetTable.getColumnSet();
    ColumnSet qs = sourceQuery.getColumnSet();

    // The source's output width must match the explicit list length, or the whole table width when
    // there is no list. buildColumnMask then rejects placeholders and repeated columns.
    if (columnExprs != null) {
      if (columnExprs.length != qs.columns.length)
        QueryError.semanticError(position, 55);
      buildColumnMask();
    }
    else if (ts.columns.length != qs.columns.length)
      QueryError.semanticError(position, 55);

    // Order matters here. resolveSourceTable may fill columnExprs, normalizeColumns consumes it
    // and sets it to null, and checkColumnTypes relies on the realigned source columns.
    lockTable(cx, targetTable, 16);
    resolveSourceTable(cx);
    normalizeColumns(cx);
    checkColumnTypes(cx);
    return this;
  }

  /**
   * Example: a four-column table with the list (c, a) gives tc = 4 and cc = 2. Source item 0 lands
   * in slot 2 and item 1 in slot 0, leaving slots 1 and 3 null for checkColumnTypes to fill with
   * defaults. A complete list already in table order is left as it is.
   */
  private final void normalizeColumns(ResolveContext cx) {
    // If column exprs were specified, or are out of order, build a complete
    // ordered list of columns matching the entire table's column list.
    //
    if (columnExprs != null) {
      int tc = ((ColumnSet)targetTable.getColumnSet()).columns.length;
      int cc = columnExprs.length;

      if (tc != cc || !isInOrder(cc)) {
        TableDescriptor literal = sourceQuery.getLiteral();
        ColumnSet ts = sourceQuery.getColumnSet();

        // A source without its own select descriptor is first wrapped in a plain select, so its
        // list can be rearranged.
        if (literal == null)
          literal = buildSourceQuery(cx);

        Expr[] sexprs = new Expr[tc];
        ResultColumn[] dc = new ResultColumn[tc];

        for (int i = 0; i < cc; ++i) {
          int targetPos = (columnExprs != null) ? columnExprs[i].asColumn().column.ordinal : i;
          sexprs[targetPos] = literal.selectList[i];
          dc[targetPos] = new ResultColumn(ts.columns[i]);
        }
        literal.selectList = sexprs;
        literal.columnSet = new ColumnSet(Identifier.PSEUDO_TABLE_NAME, literal, cx.currentScope(), dc);
      }
    }

    // Set columnExprs to null to indicate we've done with it.
    columnExprs = null;
  }

  /**
   * True when each listed column's ordinal equals its position in the list.
   */
  private final boolean isInOrder(int cc) {
    for (int i = 0; i < cc; ++i) {
      int targetPos = (columnExprs != null) ? columnExprs[i].asColumn().column.ordinal : i;
      if (i != targetPos)
        return false;
    }
    return true;
  }

  /**
   * Replaces sourceQuery with a select over it that names each of its columns, and returns that
   * select's descriptor for the caller to edit.
   */
  private final TableDescriptor buildSourceQuery(ResolveContext cx) {
    ColumnSet ts = sourceQuery.getColumnSet();

    // Wrap the source query in a plain select over its columns.
    QueryNode select = cx.factory.createSelect(0, false, null, null, null, null, null, null);
    TableDescriptor literal = select.getLiteral();
    literal.from = new QueryNode[] {sourceQuery};
    literal.selectList = new Expr[ts.columns.length];
    for (int si = 0; si < literal.selectList.length; ++si) {
      Expr expr = cx.factory.createColumnRef(0, ((ColumnBase)ts.columns[si]).name, null, null, null, 0);
      literal.selectList[si] = cx.factory.createSelectItem(0, expr, (Identifier)null);
    }
    sourceQuery = select;
    
    return literal;
  }

  /**
   * Compares target and source columns by position, so it must run after the source has been
   * realigned to the table layout.
   */
  private void checkColumnTypes(ResolveContext cx) {
    ColumnSet ts = targetTable.getColumnSet();
    TableDescriptor literal = sourceQuery.getLiteral();
    ColumnSet cs = sourceQuery.getColumnSet();

    // Loop through the column list and perform type checks.
    //
    int cn = ts.columns.length;
    for (int i = 0; i < cn; ++i) {
      ResultColumn tc = ts.columns[i];
      ResultColumn sc = cs.columns[i];

      if (sc == null) {
        // If a column wasn't specified, substitute its default value.
        //
        Expr defaultExpr = Expr.fromColumnDefault(cx.session, tc);
        Expr proxyExpr = cx.factory.createSelectItem(0, defaultExpr, (Identifier)null);
        // The default is bound with the target column's type code, and its result type is then set
        // to that column's type.
        literal.selectList[i] = proxyExpr.bindTo(cx, tc.type.code);
        proxyExpr.getFilterNode().target.assign(tc.type);
        continue;
      }

      if (literal != null)
        literal.selectList[i].setOrdering(tc, true);

      // A source type the target does not accept is an assignment error. Accepted types whose
      // precision or scale differ are converted below.
      if (!tc.type.accepts(sc.type))
        QueryError.assignTypeError(position, tc.type.describe(), sc.type.describe());

      // Where the types differ in precision or scale, the source
      // column is converted to the target's range.
      //
      else if (tc.type.precision != sc.type.precision || tc.type.scale != sc.type.scale) {
        if (literal == null)
          literal = buildSourceQuery(cx);
        ExprBinding rf = literal.selectList[i].getFilterNode();
        rf.expr = rf.expr.convertRange(cx, sc.type, tc.type);
        rf.target.assign(tc.type);
      }
    }
  }

  /**
   * Places each source item at the ordinal of its listed column and clears columnExprs, leaving
   * the slots of unlisted columns null.
   */
  private final void reorderToTarget(TableDescriptor literal) {
    Expr[] newExprs = new Expr[((ColumnSet)targetTable.getColumnSet()).columns.length];
    for (int i = 0; i < columnExprs.length; ++i)
      newExprs[columnExprs[i].asColumn().column.ordinal] = literal.selectList[i];
    columnExprs = null;
    literal.selectList = newExprs;
  }

  byte[] buildColumnMask() {
    // Check for duplicates among the columns.  We'll build a mask corresponding
    // to the table's columns and mark each column we've encountered so far.
    byte[] columnMap = new byte[((ColumnSet)targetTable.getColumnSet()).columns.length];
    for (int i = 0; i < columnExprs.length; ++i) {
      ColumnExpr ce = columnExprs[i].asColumn();
      if (ce.isPlaceholder())
        QueryError.invalidColumn(ce.position);
      // A nonzero mark means the ordinal was already listed; for example, (a, b, a) fails on the
      // third entry.
      if (columnMap[ce.column.ordinal] > 0)
        QueryError.duplicateColumn(ce.position);
      columnMap[ce.column.ordinal] = 1;
    }
    return columnMap;
  }

  /**
   * The target must resolve to a table. When the target carries its own select descriptor, any
   * filter extracted from it becomes a row filter applied on insert, and the target is replaced by
   * the node underneath.
   */
  void resolveSourceTable(ResolveContext cx) {
    ColumnBinding binding = ((QueryNode)targetTable).source;
    if (targetTable.getTable() == null)
      QueryError.tableNotFound(position, binding.schemaName, binding.tableName);
    
    TableDescriptor literal = targetTable.getLiteral();
    if (literal != null) {
      Expr vals = literal.extractFilter(cx, false, true);
      targetTable = literal.from[0];
      ColumnBinding resolved = targetTable.getBinding();
      TableObj obj = resolved.table;

      // Create row filter if a filter expression was extracted.
      //
      if (vals != null)
        rowFilter = new RowFilter(cx.session, binding, position, obj.descriptor, vals);

      // Each result column is replaced by the base column that its select item refers to, so the
      // column list below binds to base columns.
      ResultColumn[] gc = ((ColumnSet)literal.getColumnSet()).columns;
      for (int i = 0; i < literal.selectList.length; ++i)
        gc[i] = TableDescriptor.findColumn(literal.selectList[i]).column;

      // If no table column expressions were supplied, build the full
      // set based on the table layout.
      if (columnExprs == null) {
        columnExprs = new Expr[gc.length];
        for (int i = 0; i < columnExprs.length; ++i) {
          ColumnExpr columnExpr = cx.factory.createColumnRef(0, ((ColumnBase)gc[i]).name,
                                                 resolved.schemaName, resolved.tableName, null, 0).asColumn();
          columnExpr.column = gc[i];
          columnExprs[i] = columnExpr;
        }
      }
      else {
        for (int i = 0; i < columnExprs.length; ++i)
          columnExprs[i].bindColumns(gc);
      }
    }
  }

  /**
   * True once an evaluation has recorded at least one inserted row.
   */
  boolean isSorted() {
    return (rowCount > 0);
  }

  boolean isGrouped() {
    return true;
  }

  InsertStatement(int pos, QueryNode target, ExprList columns, QueryNode subquery, ExprList targets) {
    super(pos);
    targetTable = target;
    columnExprs = ExprList.toExprArray(columns);
    sourceQuery = subquery;
    targetExprs = ExprList.toExprArray(targets);
  }
}
