/*
 * Describes one access path from the selector: an optional index, how many leading keys it binds,
 * which key slots serve them and, in join planning, the output ordinals of the other side. Specs
 * link through next into candidate lists. bindKey keeps a pending copy of the key list with served
 * slots blanked, and getExpr combines what remains into a residual expression once and caches it
 * until reset.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.DirectIndex;

class IndexSpec {
    static IndexSpec EMPTY = new IndexSpec();

    int slot;
    IndexSpec next;
    DirectIndex index;
    boolean needsFilter;
    int keyCount;
    ExprList pending;
    Expr cachedExpr;
    boolean complete;
    int[] keyIndexes;
    int[] columnIds;

    /**
     * More bound keys wins outright, and fewer loses. Otherwise, when both have an index, the
     * shorter sort key wins. Example: 2 keys against 2 keys, sorts of 3 and 4 columns gives true.
     * With equal keys and not both indexed, true only when this spec has no index.
     */
    final boolean isBetterThan(IndexSpec other) {
        if (keyCount > other.keyCount) {
            return true;
        } else if (keyCount < other.keyCount) {
            return false;
        } else if (index != null && other.index != null) {
            int l1 = index.getSort().getKeys().length;
            int l2 = other.index.getSort().getKeys().length;
            return l1 < l2;
        } else {
            return index == null;
        }
    }

    /**
     * Compares only up to the shorter key count, so a spec with no keys shares a prefix with any
     * other spec.
     */
    final boolean hasSamePrefix(IndexSpec other) {
        int ncomp = Math.min(keyCount, other.keyCount);
        for (int ii = 0; ii < ncomp; ii++) {
            if (keyIndexes[ii] != other.keyIndexes[ii]) {
                return false;
            }
        }
        return true;
    }

    final Expr getExpr(ExecContext context, ExprList exprs) {
        if (cachedExpr == null) {
            if (pending == null) {
                // With no pending copy yet, all keyCount served slots are blanked first, so only
                // the unserved keys are combined.
                bindKey(exprs, keyCount, true);
            }
            cachedExpr = pending.combineAll(context.plan);
            pending.recycle();
            pending = null;
        }
        return cachedExpr;
    }

    /**
     * The first bound call copies the key list and blanks the first boundCount served slots; later
     * bound calls restore the key at slot keyIndexes[boundCount] when in range, and an unbound
     * call blanks that slot, doing nothing without a copy. Example: keyIndexes {2, 0}, first bound
     * call with boundCount 1 blanks item 2.
     */
    final void bindKey(ExprList key, int boundCount, boolean didBind) {
        if (didBind) {
            if (pending == null) {
                pending = ExprList.copyOf(key);
                for (int ii = 0; ii < boundCount; ii++) {
                    pending.items[keyIndexes[ii]] = null;
                }
            } else if (boundCount < keyIndexes.length) {
                int index = keyIndexes[boundCount];
                pending.items[index] = key.items[index];
            }
        } else {
            if (pending != null) {
                pending.items[keyIndexes[boundCount]] = null;
            }
        }
    }

    /**
     * Reallocates only when too small, so existing indexes are lost on growth and a larger array
     * is reused as is.
     */
    final void ensureSize(int size) {
        if (keyIndexes == null || keyIndexes.length < size) {
            keyIndexes = new int[size];
        }
    }

    /**
     * Drops the cached expression and recycles the pending copy, so the next getExpr rebuilds
     * both.
     */
    final void reset() {
        cachedExpr = null;
        if (pending != null) {
            pending.recycle();
            pending = null;
        }
    }

    final void release() {
        reset();
    }
}
