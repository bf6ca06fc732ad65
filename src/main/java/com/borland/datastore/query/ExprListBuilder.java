/*
 * Expression visitor that sorts the nodes it is given into two lists, each acquired on first use.
 * A node goes to secondaryList when its type code equals typeMask and its 0x40000000 flag is
 * clear; every other node goes to primaryList, as does anything passed to addTail or addSignature.
 * clear returns both lists to StreamLocks and resets them to null.
 */
package com.borland.datastore.query;

class ExprListBuilder extends ExprVisitor {
  private int typeMask;
  ExprList primaryList;
  ExprList secondaryList;

  void clear() {
    StreamLocks.release(primaryList);
    StreamLocks.release(secondaryList);
    primaryList = null;
    secondaryList = null;
  }

  private final ExprList appendExpr(ExprList current, Expr node) {
    if (current == null)
      current = StreamLocks.acquire();
    current.add(node);
    return current;
  }

  final void addExpr(Expr node) {
    addByType(node);
  }

  final void addByType(Expr node) {
    if (ColumnType.typeCode(node.flags) == typeMask && (node.flags & 0x40000000) == 0)
      secondaryList = appendExpr(secondaryList, node);
    else
      primaryList = appendExpr(primaryList, node);
  }

  final void addOperand(Expr node) {
    addByType(node);
  }

  final void addTail(Expr node) {
    primaryList = appendExpr(primaryList, node);
  }

  final void addSignature(ComparisonExpr node, boolean rightSide) {
    primaryList = appendExpr(primaryList, node);
  }

  ExprListBuilder(ExecContext cx2, int typeMask) {
    super(cx2, null);
    this.typeMask = typeMask;
  }
}
