/*
 * A double constant: resolve calls setSize(7, 0) on the operand type, evaluate stores the value,
 * and generate writes its String.valueOf text.
 */
package com.borland.datastore.query;

class DoubleLiteral extends Expr {

  String toText() {
    return String.valueOf(value);
  }

  void generate(CodeBuffer buf, int indent) {
    buf.appendName(String.valueOf(value));
  }

  void evaluate(ExecContext context) {
    context.current.setDouble(value);
  }

  Expr resolve(ResolveContext context, int mode) {
    context.operandType().setSize(7, 0);
    return this;
  }

  DoubleLiteral(int pos, double value) {
    super(pos);
    this.value = value;
  }

  private double value;
}
