/*
 * Combines two boolean operands. evaluate skips the right side when the left is true and otherwise
 * derives a possibly null result from both. visitRight and acceptRewriter try to replace the node
 * with an InExpr when rewrite over both operands yields a column expression.
 */
package com.borland.datastore.query;

class BinaryExpr
    extends ExprNode {

  void writeCode(CodeBuffer code, int options) {
    writeCodeBranch(code, options, 6);
  }

  /**
   * The right side's value stands unless the left was null and the right is not true, in which
   * case the result is set to null.
   */
  void evaluate(AccessContext cx) {
    left.evaluate(cx);
    boolean left_v_null = cx.current.isNull();
    if (!cx.current.getBoolean()) {
      right.evaluate(cx);
      if (cx.current.getBoolean() || !left_v_null) {
        return;
      }
      cx.current.setAssignedNull();
    }
  }

  ColumnExpr rewrite(ColumnExpr changed, ExprList exprs) {
    changed = left.rewrite(changed, exprs);
    if (changed != null) {
      changed = right.rewrite(changed, exprs);
    }
    return changed;
  }

  void visitRight(ExprVisitor tx) {
    StoreAccess ax = tx.store;
    ExprList exprs = ax.acquireList();
    // rewrite returns null when either side cannot be folded, and the borrowed list then goes back
    // to the store.
    ColumnExpr changed = rewrite(null, exprs);
    if (changed != null) {
      InExpr target = new InExpr(0, changed, exprs);
      target.bindTo(tx.store.evalState, 11);
      target.visitRight(tx);
    }
    else {
      ax.releaseList(exprs);
      super.visitRight(tx);
    }
  }

  void acceptRewriter(RewriteVisitor tx) {
    ColumnExpr changed = null;
    ExprList exprs = null;
    if (ColumnType.hasFlag(flags)) {
      exprs = tx.store.acquireList();
      changed = rewrite(null, exprs);
      if (changed == null) {
        tx.store.releaseList(exprs);
      }
    }
    if (changed != null) {
      InExpr target = new InExpr(0, changed, exprs);
      target.bindTo(tx.store.evalState, 11);
      target.acceptRewriter(tx);
    }
    else {
      left.acceptRewriter(tx);
      right.acceptRewriter(tx);
    }
  }

  /**
   * The left side binds into the current top slot and the right into a pushed one. After the check
   * the pair collapses back to the left slot, which takes the right's type with kind 11.
   */
  Expr bindTo(ResolveContext cx, int type) {
    ColumnType t1 = cx.topFrame();
    left = left.bindTo(cx, 11);
    ColumnType t2 = cx.pushValue();
    right = right.bindTo(cx, 11);
    if (!cx.matchesTwo(11, 11)) {
      QueryError.a(position,
                         operator, t1, t2);
    }
    t1 = cx.popFrames(1);
    t1.copyFrom(t2);
    t1.setKind(11);
    flags = t1.type;
    return this;
  }

  BinaryExpr(int position, Expr left, Expr right) {
    super(position, 22, left, right);
  }
}
