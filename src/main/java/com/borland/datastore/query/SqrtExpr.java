/*
 * Square root of its operand: a null value passes through unchanged, a negative value is reported
 * through QueryError.negativeArgument, and otherwise the value is read as a double and replaced by
 * its root; binding checks the operand and adds flags 7.
 */
package com.borland.datastore.query;

class SqrtExpr extends SingleChildExpr {
  void evaluate(AccessContext ctx) {
    operand.evaluate(ctx);
    if (!ctx.current.isNull()) {
      double d = ctx.current.getAsDouble();
      if (d < 0) {
        QueryError.negativeArgument(position);
      }
      d = Math.sqrt(d);
      ctx.current.setDouble(d);
    }
  }

  Expr bindTo(ResolveContext ctx, int parentPrecedence) {
    ColumnType type = ctx.getColumnType();
    operand = operand.bindTo(ctx, -4);
    if (!ctx.checkOperand(-4)) QueryError.invalidOperand(position, operator, type);
    type.addFlags(7);
    flags = type.subtype;
    return this;
  }

  SqrtExpr(int pos, Expr child) {
    super(pos, 152, child);
  }
}
