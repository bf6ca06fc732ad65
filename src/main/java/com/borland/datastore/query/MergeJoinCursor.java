/*
 * Merge join over two input cursors with an optional where expression checked for each joined row.
 * When a plan is attached it supplies the column list and position mapping instead of the base
 * class; the second constructor also records a join map and key list. With a joined cursor set,
 * prepare discards any input whose source prepares to null, and if either input is lost the
 * remaining parts and the keys go to the join map and prepare returns null.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlMergeOuterJoinCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class MergeJoinCursor extends SqlMergeOuterJoinCursor implements RowContext {
    private ExecContext context;
    private Expr where;
    private Column[] columns3;
    private RefList plan;
    private Cursor joined;
    private ExprList keys;
    private JoinPart joinMap;

    /**
     * With a plan, the plan assigns column positions starting from 0; otherwise the base class
     * remaps.
     */
    public void remap(boolean fixy) {
        if (plan != null) {
            plan.assignIndexes(fixy, 0, -1);
        } else {
            super.remap(fixy);
        }
    }

    /**
     * Rebuilds the column array from the plan on every call, one column per plan entry.
     */
    public Column[] getColumns() {
        if (plan != null) {
            columns3 = new Column[plan.count];
            for (int ii = 0; ii < plan.count; ii++) {
                columns3[ii] = plan.items[ii].ensureColumn();
            }
            return columns3;
        } else {
            return super.getColumns();
        }
    }

    public Variant getAggValue(int mode) {
        QueryError.unsupported();
        return null;
    }

    public Variant getValue(ResultColumn cs) {
        return getValue(cs.outputOrdinal);
    }

    /**
     * The cursor registers itself as the current row source so column references in the condition
     * read from this join's row.
     */
    protected boolean calcWhereClause() {
        if (where == null) {
            return true;
        } else {
            context.setCurrentAgg(this);
            where.evaluate(context);
            return context.current.getBoolean();
        }
    }

    public boolean first() {
        // Remapping is done only when there is a condition to evaluate.
        if (where != null) {
            remap(false);
        }
        return super.first();
    }

    public void discard() {
        // Each input is discarded through its underlying cursor before both references are
        // cleared; the plan field then takes releasePlan's result.
        if (original != null) {
            original.original.discard();
        }
        if (originalB != null) {
            originalB.original.discard();
        }
        originalB = null;
        original = null;
        plan = context.releasePlan(plan);
    }

    /**
     * Merges a filter list into the where expression through the context's plan; key filters are
     * also added to the key list and registered with the context, and a null filter changes
     * nothing.
     */
    final void attachFilter(ExprList filter, boolean isKey) {
        if (filter != null) {
            where = filter.combineWith(context.plan, where);
            if (isKey) {
                keys.addAllFrom(filter);
                context.addFilter(filter);
            }
        }
    }

    public void addJoinMap() {
        original.original.addJoinMap();
        originalB.original.addJoinMap();
    }

    public void addJoinPart(Cursor joined) {
        addJoinMap();
        // Both inputs add their join maps first, then the stored joined cursor and plan are added
        // as a part.
        joinMap.addPart(this.joined, plan);
    }

    public Cursor prepare() {
        if (joined != null) {
            original = prepareOrDiscard(original);
            originalB = prepareOrDiscard(originalB);
            // If either side was discarded the join is dissolved: remaining parts go back to the
            // join map and null is returned.
            if (original == null || originalB == null) {
                return releaseCursors();
            }
        }
        return super.prepare();
    }

    /**
     * Without a join map the inputs are left in place and only the keys are dropped.
     */
    private final Cursor releaseCursors() {
        if (joinMap != null) {
            original = detachPart(original);
            originalB = detachPart(originalB);
            joinMap.addPredicate(keys);
        }
        keys = null;
        return null;
    }

    /**
     * Hands a surviving part's source to the join map, discards that source, and returns null so
     * the caller clears its reference.
     */
    private Cursor detachPart(Cursor part) {
        if (part != null) {
            part.original.addJoinPart(joinMap);
            part.original.discard();
        }
        return null;
    }

    /**
     * Returns the part unchanged when its source prepares to a non-null cursor; otherwise discards
     * the source and returns null.
     */
    private Cursor prepareOrDiscard(Cursor part) {
        Cursor source = part.original;
        if (source.prepare() == null) {
            source.discard();
            part = null;
        }
        return part;
    }

    public void dump(Cursor handle) {
        ExprVisitor.dump(handle);
    }

    void setJoined(Cursor joined) {
        this.joined = joined;
    }

    /**
     * Passes distinctness, index and grouping details to the base class and leaves the plan, join
     * map and keys unset.
     */
    MergeJoinCursor(ExecContext context, Cursor leftHandle, Cursor rightHandle, int joinKind,
            boolean leftDistinct, boolean rightDistinct,
            boolean leftIndexed, boolean rightIndexed, int[] groupPos, int[] groupNeg,
            Expr where) {
        super(leftHandle, rightHandle, joinKind, leftDistinct, rightDistinct, leftIndexed, rightIndexed, groupPos, groupNeg);
        this.context = context;
        this.where = where;
    }

    MergeJoinCursor(ExecContext context, JoinPart joinMap, Cursor leftHandle, Cursor rightHandle, int joinKind,
            boolean leftDistinct, boolean rightDistinct, Expr where, ExprList keys, RefList plan) {
        // The context must be a QueryState here, or the cast throws.
        super(((QueryState)context).sqlHelp, leftHandle, rightHandle, joinKind, leftDistinct, rightDistinct);
        this.context = context;
        this.joinMap = joinMap;
        this.where = where;
        this.keys = keys;
        this.plan = plan;
    }
}
