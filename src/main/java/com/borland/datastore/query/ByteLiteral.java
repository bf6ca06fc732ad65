/*
 * A byte constant node: generated code and SQL text both print the stored value, evaluation writes
 * it into the context's current value, and binding sets a category on a new column type.
 */
package com.borland.datastore.query;

/**
 * A byte literal expression.
 */
class ByteLiteral extends Expr {
  private byte value;

  void writeCode(CodeBuffer code, int flags) {
    code.append(String.valueOf(value));
  }

  String getSqlText() {
    return String.valueOf(value);
  }

  void evaluate(ExecContext ctx) {
    ctx.current.setByte(value);
  }

  Expr bindTo(ResolveContext ctx, int siblingFlags) {
    ColumnType result = ctx.newColumnType();
    result.setCategory(2, 0);
    return this;
  }

  ByteLiteral(int position, byte operand) {
    super(position);
    this.value = operand;
  }
}
