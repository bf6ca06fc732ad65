/*
 * Integer literal node of an expression tree: it writes its value as SQL text, loads it into the
 * context's current variant when evaluated, and pushes a fixed type entry when bound.
 */
package com.borland.datastore.query;

class LongConstant extends Expr {
  private long value;

  void writeSql(CodeBuffer buf, int options) { buf.append(String.valueOf(value)); }
  String getSqlText() { return String.valueOf(value); }

  void evaluate(ExecContext context) {
    context.current.setLong(value);
  }

  Expr bindTo(ResolveContext context, int columnOnly) {
    context.typeStack().push(5, 0);
    return this;
  }

  LongConstant(int position, long value_) {
    super(position);
    value = value_;
  }
}
