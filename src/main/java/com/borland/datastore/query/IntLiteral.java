/*
 * An int constant: resolve calls setSize(4, 0) on the operand type, evaluate stores the value, and
 * generate and toText write it in decimal; code() returns the raw value.
 */
package com.borland.datastore.query;

class IntLiteral extends Expr {

  int code() {
    return value;
  }

  void generate(CodeBuffer buf, int indent) {
    buf.appendName(String.valueOf(value));
  }

  String toText() {
    return String.valueOf(value);
  }

  void evaluate(ExecContext context) {
    context.current.setInt(value);
  }

  Expr resolve(ResolveContext context, int mode) {
    context.operandType().setSize(4, 0);
    return this;
  }

  IntLiteral(int pos, int value) {
    super(pos);
    this.value = value;
  }

  private int value;
}
