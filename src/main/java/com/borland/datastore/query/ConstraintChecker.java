/*
 * Checks a predicate against cursor rows and raises an error for any row where it is not true. It
 * registers itself as the context's row source, so column references in the predicate read the
 * cursor's current row through getValue.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Variant;

class ConstraintChecker implements RowContext {

  final void checkAll(Cursor cursor) {
    this.cursor = cursor;
    // An empty cursor checks nothing. After a full pass, the cursor is moved back to its first
    // row.
    if (cursor.first()) {
      context.setCurrentAgg(this);
      do {
        predicate.evaluate(context);
        if (!context.current.getBoolean()) {
          QueryError.notBoolean(pos, binding.nameId, binding.schemaId);
        }
      }
      while (cursor.next());
      cursor.first();
    }
  }

  final void checkRow(long rowid) {
    // Positions the cursor on one internal row id before evaluating.
    cursor.goToInternalRow(rowid);
    context.setCurrentAgg(this);
    predicate.evaluate(context);
    if (!context.current.getBoolean()) {
      QueryError.notBoolean(pos, binding.nameId, binding.schemaId);
    }
  }

  public Variant getAggValue(int ord) {
    return null;
  }

  public Variant getValue(ResultColumn ref) {
    return cursor.getValue(ref.ordinal);
  }

  ConstraintChecker(ExecContext context, ObjectRef binding, int pos, Cursor cursor, Expr expr) {
    this.context = context;
    this.binding = binding;
    this.pos = pos;
    predicate = expr;
    this.cursor = cursor;
  }

  ExecContext context;
  private Cursor cursor;
  private int pos;
  private Expr predicate;
  private ObjectRef binding;
}
