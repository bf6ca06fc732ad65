/*
 * Forwards code generation, evaluation, column binding and ordering to its single operand, keeping
 * only its own column type, into which binding folds a fresh context type.
 */
package com.borland.datastore.query;

/**
 * Wraps a single operand expression and delegates to it.
 */
class UnionNode extends Expr {
  Expr operand;
  ColumnType type;

  UnionNode getUnionNode() {
    return this;
  }

  void writeCode(CodeBuffer code, int flags) {
    // The caller's flags are not passed on; the operand always receives 0.
    operand.writeCode(code, 0);
  }

  void evaluate(ExecContext ctx) {
    operand.evaluate(ctx);
  }

  void bindColumns(ResultColumn[] columns) {
    operand.bindColumns(columns);
  }

  void setBoundAt(int index) {
    operand.setBoundAt(index);
  }

  Expr bindTo(ResolveContext ctx, int siblingFlags) {
    // Taken before the operand is bound, then absorbed into this node's type and used as its
    // flags.
    ColumnType childSiblings = ctx.newColumnType();
    operand = operand.bindTo(ctx, siblingFlags);
    type.absorb(childSiblings);
    flags = childSiblings.flags;
    return this;
  }

  void setOrdering(ResultColumn column, boolean descending) {
    operand.setOrdering(column, descending);
  }

  UnionNode(int position, Expr operand) {
    super(position);
    this.operand = operand;
    type = new ColumnType();
  }
}
