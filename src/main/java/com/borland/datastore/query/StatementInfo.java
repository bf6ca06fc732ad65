/*
 * Parsed statement over a ResetTarget with optional order items. bindTo binds the target, may
 * build a RowFilter for an updatable target, and resolves order items to 1-based column ordinals.
 * evaluate then, under the state's monitor when one exists, opens the target cursor, wraps it in a
 * SortedSource when order items remain, and prepares it. The cursor field carries state between
 * these steps: getCursor hands it off and clears it, and clearDependencies discards it.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class StatementInfo extends ParsedStatement {
  RowFilter rowFilter;
  Cursor cursor;
  int skipColumns;
  boolean updatable;
  boolean preserveAll;
  boolean updateAllowed;
  Expr[] childArray;
  Expr[] orderArray;
  ResetTarget target;

  StatementInfo getStatementInfo() {
    return this;
  }

  Expr[] children() {
    return childArray;
  }

  ColumnSet getTargetColumns() {
    return target.toOperand();
  }

  boolean allowsUpdate() {
    return updateAllowed;
  }

  boolean isUpdatable() {
    return updatable;
  }

  void emit(CodeBuffer code, int op) {
    target.emit(code, op);
    // Order items add two fixed tokens, then the items separated by token 11; when updates are not
    // allowed the output ends with '=' and token 105.
    if (orderArray != null) {
      code.write(102);
      code.write(93);
      for (int ix = 0; ix < orderArray.length; ++ix) {
        if (ix > 0) code.write(11);
        orderArray[ix].emit(code, 0);
      }
    }
    if (!updateAllowed) {
      code.write('=');
      code.write(105);
    }
  }

  private final void bindOrderExprs(ResolveContext ctx) {
    ColumnSet cs = null;
    PageStore list = target.getLiteral();
    int numCols = 0;
    if (list != null) {
      numCols = list.columnDescs.length;
      skipColumns = list.skipCount;
    } else {
      cs = target.toOperand();
      numCols = cs.columns.length;
    }
    ExprList order = ExprList.obtain();
    for (int ix = 0; ix < orderArray.length; ix++) {
      Expr expr = orderArray[ix];
      if (expr == null) continue;
      OrderByKey colName = expr.getGroupSpec();
      int orig = colName.ordinal;
      // A named item (expression set, ordinal 0) is matched only when unqualified and
      // uncorrelated; a positive 1 + indexOfName result becomes the ordinal, so an index of 2
      // gives ordinal 3, and the expression is dropped.
      if (colName.expr != null && colName.ordinal == 0) {
        // named order item: try to resolve it to an ordinal through the column names
        ColumnExpr col = colName.expr.getColumnSet();
        if (col == null) {
          QueryError.internalError();
        }
        if ((col.qualifier == null) && (col.correlatedName == null)) {
          if (cs == null) cs = target.toOperand();
          orig = 1 + cs.indexOfName(col.columnName);
          if (orig > 0) {
            colName.expr = null;
            colName.ordinal = orig;
          }
        }
        if (colName.ordinal == 0)
          QueryError.columnNotFound(colName.position, col.columnName);
      } else if (orig < 1 || (orig > numCols)) {
        QueryError.badOrdinal(colName.position, colName.ordinal, 102);
      }
      order.add(colName);
    }
    // Sorting the literal source moves here: preserveAll is later passed to createSorted as
    // addTail, so all remaining columns become trailing keys.
    if (list != null && list.needsSort) {
      preserveAll = true;
      list.needsSort = false;
    }
    // Null items were skipped, and with none left orderArray becomes null so no sort is built.
    orderArray = (order.count > 0) ? ExprList.toExprArray(order) : null;
  }

  private void prepareCursor(AccessContext ctx) {
    ctx.markTxStarted();
    ctx.state.setLocked(true);
    ((StoreAccess) ctx).sqlHelp.mkBlob();
    // A cursor is built only when none is held, so one kept from an earlier run is just prepared
    // again; prepareMode gets mode 1 when updates are allowed, else 4.
    if (cursor == null) {
      ctx.state.registerTarget(target);
      target.setBoundAt(-999);
      Cursor c = target.openCursor(ctx, true);
      if (orderArray != null) {
        c = SortedSource.createSorted(ctx, c, orderArray, preserveAll, skipColumns);
      }
      if (!c.isTable()) c = ctx.state.wrapCursor(ctx, c, true);
      cursor = c;
    }
    ctx.state.prepareMode(ctx, updateAllowed ? 1 : 4, null, 0);
    cursor = cursor.prepare();
  }

  void evaluate(AccessContext ctx) {
    Object monitor = ctx.state.getMonitor();
    if (monitor != null) {
      synchronized (monitor) {
        prepareCursor(ctx);
      }
    } else {
      prepareCursor(ctx);
    }
  }

  Cursor getCursor() {
    // Hands the cursor to the caller and forgets it, so clearDependencies will not discard it;
    // getOrderedCursor and getLiveCursor keep it.
    Cursor temp = cursor;
    cursor = null;
    return temp;
  }

  Cursor getOrderedCursor() {
    return cursor;
  }

  Cursor getLiveCursor() {
    return cursor;
  }

  long getOffset() {
    return -1;
  }

  void clearDependencies() {
    if (cursor != null) {
      cursor.discard();
    }
    cursor = null;
    super.clearDependencies();
  }

  private void setupUpdateTarget(ResolveContext ctx) {
    TableObj tm = target.getTable();
    // A target without a table is not updatable; a RowFilter is built only when mkUpdateable is
    // set and bindAsExpr returns an expression.
    updatable = tm != null;
    if (updatable && ctx.options.mkUpdateable) {
      target.toOperand();
      // Requires a literal whose first ref is a ResetTarget; the ColumnSet returned by toOperand
      // is not used.
      ColumnBinding binding = ((ResetTarget) target.getLiteral().refs[0]).source;

      Expr expr = target.bindAsExpr(ctx);
      if (expr != null) {
        rowFilter = new RowFilter(ctx.store, binding, position, tm.cursor, expr);
      }
    }
  }

  Expr bindTo(ResolveContext ctx, int parentPrecedence) {
    // The target gets the order items before bindWith, and ordinals are resolved only after
    // setupUpdateTarget, on the bound target's columns.
    super.bindTo(ctx, parentPrecedence);
    ctx.hasUpdates = true;
    if (target.isAggregate()) {
      target = toSelectStatement(target);
    }
    target.setArgs(orderArray);
    target = target.bindWith(ctx, false, false, -7);
    setupUpdateTarget(ctx);
    if (orderArray != null)
      bindOrderExprs(ctx);
    return this;
  }

  StatementInfo(int pos, ResetTarget reset, ExprList order, int flags, ExprList children) {
    super(pos);
    target = reset;
    orderArray = ExprList.toExprArray(order);
    // Updates are allowed only when flags is exactly 0.
    updateAllowed = flags == 0;
    childArray = ExprList.toExprArray(children);
  }
}
