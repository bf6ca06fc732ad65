/*
 * Runs a stored procedure call. It either assigns the call's value to an output parameter or, when
 * the value has type code 17, turns it into a cursor the caller can take. The reported row count
 * is the change in the context's update count across the call.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.jdbc.EncapsulatedConnection;

class ProcedureCall extends ParsedStatement {
  StoredProcCall callExpr;
  ParamExpr resultTarget;
  Expr[] args;
  
  long rowCount;
  Cursor resultCursor;
  
  Expr[] children() {
    return args;
  }

  void writeSql(CodeBuffer buf, int mode) {
    if (resultTarget != null) {
      resultTarget.writeSql(buf, 0);
      buf.appendToken(27);
    }
    buf.appendToken(171);
    callExpr.writeSql(buf, 0);
  }

  /**
   * Hands the cursor over and clears the field, so a second call returns null; getLiveCursor only
   * looks at it.
   */
  Cursor getCursor() {
    Cursor cursor = resultCursor;
    resultCursor = null;
    return cursor;
  }

  long getOffset() {
    return rowCount;
  }

  Cursor getLiveCursor() {
    return resultCursor;
  }

  void evaluate(ExecContext cx) {
    cx.markTxStarted();
    long updCount = cx.getUpdateCount();
    callExpr.evaluate(cx);
    if (resultTarget != null)
      resultTarget.assignValue(cx.current);
    else if (cx.current.getType() == 17) {
      resultCursor = EncapsulatedConnection.getCursorFromResultSet(cx.connection, cx.current.getObject());
      cx.current.setObject(null);
    }
    rowCount = cx.getUpdateCount() - updCount;
  }

  Expr bindTo(ResolveContext cx, int mode) {
    super.bindTo(cx, mode);
    // The call is enabled only when a result target exists, and that target is then bound with the
    // call's data type.
    callExpr.setEnabled(resultTarget != null);

    ColumnType tiCall = cx.nextType();
    callExpr.bindTo(cx, -6);

    if (resultTarget != null)
      resultTarget.setBindMode(tiCall.dataType, false);
    return this;
  }

  ProcedureCall(int pos, StoredProcCall callExpr, ParamExpr target, ExprList args) {
    super(pos);
    this.callExpr = callExpr;
    this.resultTarget = target;
    this.args = ExprList.toExprArray(args);
  }
}
