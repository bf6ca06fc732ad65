/*
 * Cross product of two cursors, filtered by an optional condition expression. compute evaluates
 * the condition for the current combined row through the shared execution context, and next and
 * first skip rows until the condition yields true or the input runs out. close, discard and
 * prepare are passed straight to both input cursors.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.dx.dataset.Variant;

class CursorBase extends SqlCrossProductCursor implements RowContext {
    Expr condition;
    ExecContext context;

    public Variant getAggValue(int mode) {
        QueryError.unsupported();
        return null;
    }

    public Variant getValue(ResultColumn cs) {
        return getValue(cs.outputOrdinal);
    }

    protected boolean compute() {
        // A missing condition accepts every row; otherwise this cursor is registered as the
        // current row source before the condition reads column values through getValue.
        if (condition != null) {
            context.setCurrentAgg(this);
            condition.evaluate(context);
            return context.current.getBoolean();
        } else {
            return true;
        }
    }

    public boolean next() {
        do {
            if (!super.next()) {
                return false;
            }
        } while (!compute());
        return true;
    }

    public boolean first() {
        remap(false);
        if (!super.first()) {
            return false;
        }
        // If the first row fails the condition, next keeps scanning from there, so first also
        // returns false when no row qualifies.
        return compute() ? true : next();
    }

    public void close() {
        cursors[0].close();
        cursors[1].close();
    }

    public void discard() {
        cursors[0].discard();
        cursors[1].discard();
    }

    public Cursor prepare() {
        cursors[0].prepare();
        cursors[1].prepare();
        // Returns this cursor itself, not whatever the inputs' prepare calls return.
        return this;
    }

    CursorBase(ExecContext context, Cursor a, Cursor b, Expr condition) {
        super(new Cursor[]{a, b});
        this.condition = condition;
        this.context = context;
    }
}
