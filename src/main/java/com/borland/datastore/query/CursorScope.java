/*
 * Pools ExprVisitor objects and holds a cursor array for one scope. acquire hands out the next
 * visitor, unwind and combine act on the visitors acquired so far, and reset or clearAll empty the
 * scope for reuse.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class CursorScope {

  final ExprVisitor acquire(Expr expr) {
    // A full pool grows by five slots; visitors already created are reused, not rebuilt.
    if (used == nodes.length) {
      ExprVisitor[] newNodes = new ExprVisitor[nodes.length + 5];
      for (int i = 0; i < nodes.length; ++i) {
        newNodes[i] = nodes[i];
      }
      nodes = newNodes;
    }
    ExprVisitor visit = nodes[used];
    if (visit == null) {
      nodes[used] = visit = new ExprVisitor(context, this);
    }
    ++used;
    visit.expr = expr;
    return visit;
  }

  final void unwind(Expr[] allocated) {
    for (int i = 0; i < allocated.length; ++i) {
      allocated[i].incrementRef(0);
    }
    // This works on the most recently acquired visitor, so at least one acquire must come before
    // this call.
    ExprVisitor visit = nodes[used - 1];
    if (visit.ALLCOUNTs != null) {
      visit.ALLCOUNTs.push(0);
    }
    if (visit.OCmasks != null) {
      visit.OCmasks.push(0);
    }
  }

  /**
   * ANDs the non-null visitor expressions in acquisition order and merges their flags; each later
   * visitor is attached to a link wrapped around the result so far.
   */
  final void combine() {
    Expr result = null;
    int flags = 0;
    for (int i = 0; i < used; ++i) {
      if (result != null) {
        Expr link = context.plan.wrap(0, context.plan.binary(0, result, 53));
        link.typeFlags = flags;
        link.attach(nodes[i]);
      }
      if (nodes[i].expr == null) {
        continue;
      }
      result = (result == null ? nodes[i].expr : context.plan.and(0,
          result, nodes[i].expr));
      flags = ColumnType.mergeFlags(flags, nodes[i].expr.typeFlags);
    }
  }

  final void reset() {
    // Unlike clearAll, this keeps the cursor array and cursorCount and only resets the visitors.
    for (int i = 0; i < used; ++i) {
      nodes[i].reset();
    }
    used = 0;
  }

  final void clearAll() {
    for (int i = 0; i < cursorCount; ++i) {
      cursors[i] = null;
    }
    for (int i = 0; i < used; ++i) {
      nodes[i].clear();
    }
    cursorCount = 0;
    used = 0;
  }

  final boolean isDefault() {
    return cursors.length == 5 &&
        nodes.length == 5;
  }

  CursorScope(ExecContext context, int cursorCount, boolean keepOpen) {
    this.context = context;
    this.keepOpen = keepOpen;
    cursors = new Cursor[Math.max(cursorCount, 5)];
    nodes = new ExprVisitor[5];
    this.cursorCount = cursorCount;
  }

  CursorScope outer;
  boolean keepOpen;
  ExecContext context;
  int cursorCount;
  Cursor[] cursors;
  int used;
  ExprVisitor[] nodes;
}
