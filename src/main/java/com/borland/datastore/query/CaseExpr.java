package com.borland.datastore.query;

/**
 * CASE expression in simple form (operand compared with each WHEN) or searched form (each WHEN is
 * a condition). whenExprs[i] pairs with resultExprs[i].
 */
class CaseExpr extends Expr {
  Expr operand;
  Expr[] whenExprs;
  Expr[] resultExprs;
  Expr elseExpr;
  Expr[] currentList;

  void writeSql(CodeBuffer buf, int mode) {
    buf.appendToken(74);
    if (operand != null)
      operand.writeSql(buf, 0);
    for (int i = 0; i < whenExprs.length; ++i) {
      buf.appendToken(75);
      whenExprs[i].writeSql(buf, 0);
      buf.appendToken(76);
      resultExprs[i].writeSql(buf, 0);
    }
    if (elseExpr != null) {
      buf.appendToken(77);
      elseExpr.writeSql(buf, 0);
    }
    buf.appendToken(78);
  }

  void bindColumns(ResultColumn[] matches) {
    if (operand != null)
      operand.bindColumns(matches);
    if (elseExpr != null)
      elseExpr.bindColumns(matches);
    for (int i = 0; i < whenExprs.length; ++i) {
      whenExprs[i].bindColumns(matches);
      resultExprs[i].bindColumns(matches);
    }
  }

  void setBoundAt(int queryId) {
    if (operand != null)
      operand.setBoundAt(queryId);
    if (elseExpr != null)
      elseExpr.setBoundAt(queryId);
    for (int i = 0; i < whenExprs.length; ++i) {
      whenExprs[i].setBoundAt(queryId);
      resultExprs[i].setBoundAt(queryId);
    }
  }

  void evaluate(ExecContext cx) {
    Ast result = null;

    // If a CASE operand was specified, search for a WHEN operand matching it.
    // Otherwise, search for a WHEN clause that tests true.
    if (operand != null) {
      operand.evaluate(cx);
      // The operand is pushed so it stays at stack depth 1 while each WHEN value is evaluated into
      // cx.current. It is popped before the chosen result is evaluated.
      cx.pushValue();
    }
    // The first matching WHEN wins. The loop stops as soon as a result is picked.
    for (int i = 0; i < whenExprs.length && result == null; ++i) {
      whenExprs[i].evaluate(cx);
      if (operand != null) {
        if (TypeCoercer.compareValues(27, cx.peekValue(1), cx.current))
          result = resultExprs[i];
      }
      else {
        if (cx.current.getAsBoolean())
          result = resultExprs[i];
      }
    }
    if (operand != null)
      cx.popValues(1);
    // If no WHEN matches and there is no ELSE, the CASE yields NULL.
    if (result == null)
      result = elseExpr;

    if (result == null)
      cx.current.setAssignedNull();
    else
      result.evaluate(cx);
  }

  Expr bindTo(ResolveContext cx, int mode) {
    flags = 0;
    ColumnType optype = null;
    int implicitExpr = 0;

    // Without a CASE operand the WHEN clauses are resolved against a
    // fixed condition type; otherwise against the operand's type.
    if (operand == null)
      optype = new ColumnType(flags, 11, -1);
    else {
      ColumnType runType = cx.nextType();
      // The operand's type slot stays on the stack, so the range resolved below includes it along
      // with the WHEN types.
      operand = operand.bindTo(cx, -6);
      flags = runType.flags;
      ++implicitExpr;
    }

    // Bind and resolve all the WHEN clauses.
    currentList = whenExprs;
    // This local flags shadows the field. From here on the field is reached only as this.flags.
    int flags = bindArray(whenExprs, cx, -6);

    // The range counts the operand slot (implicitExpr is 0 or 1) plus every WHEN, so all of them
    // must be mutually comparable.
    resolveRange(cx, implicitExpr + whenExprs.length, optype);
    this.flags = ColumnType.mergeFlags(this.flags, flags);
    cx.popTypes(whenExprs.length);

    // Bind the ELSE clause (if any) together with the result expressions.
    currentList = resultExprs;
    int elseCount = 0;
    if (elseExpr != null) {
      ColumnType ti = cx.nextType();
      elseExpr = elseExpr.bindTo(cx, -6);
      this.flags = ColumnType.mergeFlags(this.flags, ti.flags);
      elseCount = 1;
    }
    flags = bindArray(resultExprs, cx, -6);
    ColumnType tr = resolveRange(cx, elseCount + resultExprs.length, null);
    this.flags = ColumnType.mergeFlags(this.flags, flags);

    // Save overall type in result slot and finish up.
    ColumnType t0 = cx.popTypes(resultExprs.length);
    currentList = null;
    t0.copyFrom(tr);
    t0.flags = this.flags;

    return this;
  }
  
  void reportConflict(int index, ColumnType preceding, int pos, ColumnType firstOber) {
    // Report a type conflict among the WHEN clauses or the result expressions.
    if (currentList == whenExprs && operand == null && pos >= 0)
      QueryError.operandTypeError(whenExprs[pos].position, 74, 75, firstOber.dataType, 11);
    else
      QueryError.typeConflict(position, 74, preceding.dataType, firstOber.dataType);
  }

  /**
   * Types are compatible when they are comparable under operator 27, the same comparison evaluate
   * uses.
   */
  boolean isCompatible(ColumnType t1, ColumnType t2) {
    return ComparisonExpr.areComparable(27, t1, t2);
  }

  CaseExpr(int pos, Expr operand, ExprList whenList, ExprList resultList, Expr elseExpr) {
    super(pos);
    this.operand = operand;
    this.elseExpr = elseExpr;
    whenExprs = ExprList.toExprArray(whenList);
    resultExprs = ExprList.toExprArray(resultList);
  }
}
