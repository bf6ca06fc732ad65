/*
 * Combines several member cursors that move in lockstep on top of an original cursor, and holds an
 * optional plan that is handed back to the execution context on discard. A row exists only while
 * every member can reach one. prepare readies the original and then each member before the base
 * class prepares itself, and renumbers the plan afterwards.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCombineCursor;

class CombinedCursor extends SqlCombineCursor {
    private ExecContext context;
    private RefList plan;

    public boolean next() {
        // Stops at the first member that cannot advance, so false from any member ends the whole
        // cursor; with no members the loop is skipped and true is returned.
        for (int ii = 0; ii < cursors.length; ii++) {
            if (!cursors[ii].next()) {
                return false;
            }
        }
        return true;
    }

    public boolean first() {
        for (int ii = 0; ii < cursors.length; ii++) {
            if (!cursors[ii].first()) {
                return false;
            }
        }
        return true;
    }

    public void discard() {
        original.discard();
        if (plan != null) {
            // The field takes whatever releasePlan returns, and the members are discarded after
            // the original.
            plan = context.releasePlan(plan);
        }
        for (int ii = 0; ii < cursors.length; ii++) {
            cursors[ii].discard();
        }
    }

    public Cursor prepare() {
        Cursor prepared = original.prepare();
        for (int ii = 0; ii < cursors.length; ii++) {
            cursors[ii].prepare();
        }
        Cursor tmp = super.prepare();
        if (plan != null) {
            // Plan entries are renumbered from 0 only after the base class has prepared, and the
            // original's prepared cursor is closed last.
            plan.renumber(0);
        }
        prepared.close();
        return tmp;
    }

    CombinedCursor(ExecContext context, Cursor original, Cursor[] cursors, RefList plan) {
        super(cursors);
        this.context = context;
        this.original = original;
        this.plan = plan;
    }
}
