/*
 * Expression that takes one field (year, month, day, hour, minute or second) from a date, time or
 * timestamp operand and yields it as an int. bindTo checks the operand with type code -5 and sets
 * the result type; evaluate reads the field through java.util.Date accessors.
 */
package com.borland.datastore.query;

import java.util.Date;

class DatePartExpr extends Expr {

  private Expr operand;

  private int datePart;

  void emitCode(CodeBuffer codeBuf, int ignoredDepth) {
    codeBuf.emit(113);
    codeBuf.emit(13);
    codeBuf.emit(datePart);
    codeBuf.emit(56);
    operand.emitCode(codeBuf, 0);
    codeBuf.emit(14);
  }

  void evaluate(ExecContext ctx) {
    operand.evaluate(ctx);
    // A null operand leaves ctx.current null, so the result is null rather than zero.
    if (ctx.current.isNull())
      return;
    int iPart = 0;
    Date jdTmp = null;
    switch (ctx.current.getType()) {
    case 13:
      jdTmp = ctx.current.getDate();
      break;

    case 14:
      jdTmp = ctx.current.getTime();
      break;

    case 15:
      jdTmp = ctx.current.getTimestamp();
      break;

    default:
      QueryError.internalError();
      break;
    }
    // Date.getYear counts from 1900 and getMonth from 0, hence the adjustments: getYear 124 gives
    // 2024, and getMonth 0 gives 1.
    switch (datePart) {
    case 114:
      iPart = jdTmp.getYear() + 1900;
      break;

    case 115:
      iPart = jdTmp.getMonth() + 1;
      break;

    case 116:
      iPart = jdTmp.getDate();
      break;

    // Two part codes read the hour, and the next two both read the minute.
    case 117:
    case 120:
      iPart = jdTmp.getHours();
      break;

    case 118:
    case 121:
      iPart = jdTmp.getMinutes();
      break;

    case 119:
      iPart = jdTmp.getSeconds();
      break;

    default:
      QueryError.internalError();
      break;
    }
    ctx.current.setInt(iPart);
  }

  Expr bindTo(ResolveContext ctx, int ignoredContext) {
    TypeInfo uRec = ctx.currentType();
    operand = operand.bindTo(ctx, -5);
    if (!ctx.checkType(-5))
      QueryError.badOperand(position, 113, uRec);
    // uRec is the operand's type slot, retyped to code 4 once the operand passes the check.
    uRec.setType(4);
    flags = uRec.flags;
    return this;
  }

  void bindColumns(ResultColumn columns[]) {
    operand.bindColumns(columns);
  }

  void setBoundAt(int tmp1) {
    operand.setBoundAt(tmp1);
  }

  Expr getChild(int position) {
    return position != 0 ? null : operand;
  }

  int getChildCount() {
    return 1;
  }

  DatePartExpr(int pos, int datePart, Expr source) {
    super(pos);
    this.datePart = datePart;
    operand = source;
  }
}
