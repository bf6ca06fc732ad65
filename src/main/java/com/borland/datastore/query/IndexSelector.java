/*
 * Picks how a table cursor can be reached for a list of key expressions: a direct single-key
 * lookup, an existing sort index whose leading columns match keys, or a list of candidate specs.
 * Each planning entry point first stores the keys, optional column map, target position, ordinal
 * and key limit in fields, and every helper reads those fields, so a selector serves one planning
 * call at a time. sideOf decides which side of a comparison belongs to the planned table, indexFor
 * matches one index, nextKeyPart builds single-key specs, and chooseIndex ranks and prunes the
 * results. IndexSpec objects are obtained from and returned to the execution context.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

class IndexSelector {
    private ExprList keys;
    /**
     * Optional translation from column set positions to join positions; null leaves positions as
     * read from the flags.
     */
    private int[] columnMap;
    private ExecContext context;
    /**
     * Keys at slots below this limit are the leading keys that can complete a match; planOrdered
     * and planIndexed set it to the whole key count.
     */
    private int keyLimit;
    private int ordinal;
    /**
     * Negative in simple mode, where each key maps straight to a result column; otherwise the
     * position of the table being planned.
     */
    private int targetIndex;

    /**
     * In simple mode returns the key's result column. Otherwise the key must be a comparison with
     * one side at targetIndex and the other at ordinal: takeExpr true returns the ordinal side,
     * false the target side, and null when neither pairing holds. Example: left side at 2, right
     * side at 0, targetIndex 0, ordinal 2 gives the right side for false.
     */
    private ColumnExpr sideOf(Expr e, boolean takeExpr) {
        if (targetIndex < 0) {
            return e.getResultColumn();
        }
        ExprNode node = e.getSourceNode();
        ColumnExpr el = node.right.getColumnSet();
        ColumnExpr er = node.left.getColumnSet();
        // Positions come from each side's flags and are translated through columnMap when one is
        // given.
        int il = ColumnType.positionOf(((Expr) el).flags);
        int ir = ColumnType.positionOf(((Expr) er).flags);
        if (columnMap != null) {
            il = columnMap[il];
            ir = columnMap[ir];
        }
        if (il == targetIndex && ir == ordinal) {
            return takeExpr ? er : el;
        }
        if (ir == targetIndex && il == ordinal) {
            return takeExpr ? el : er;
        }
        return null;
    }

    /**
     * For each matched key, in key order, stores the output ordinal of the column on the ordinal
     * side; every recorded slot must pair with the target, since the result is used without a null
     * check.
     */
    private void computeKeyPositions(IndexSpec where) {
        where.columnIds = new int[where.keyCount];
        for (int ii = 0; ii < where.keyCount; ii++) {
            int slot = where.keyIndexes[ii];
            ColumnExpr oe = sideOf(keys.items[slot], true);
            where.columnIds[ii] = oe.column.outputOrdinal;
        }
    }

    /**
     * Matches one index against the keys: it needs exactly the visible and invisible masks checked
     * below and no row filter, sort options that include every bit of reqOpts, and the name
     * reqName when one is given. The sort's key columns are then walked in order, each needing a
     * key whose target side is a plain column of that name; the walk stops at the first column
     * without such a key, or right after using a key at or past keyLimit.
     */
    private IndexSpec indexFor(DirectIndex index, int reqOpts, String reqName) {
        if (index.getVisibleMask() != 14 ||
            index.getInvisibleMask() != 17 ||
            index.getRowFilterListener() != null) {
            return null;
        }
        SortDescriptor sd = index.getSort();
        String[] skeys = sd.getKeys();
        if ((sd.getOptions() & reqOpts) != reqOpts) {
            return null;
        }
        if (reqName != null && !sd.getIndexName().equals(reqName)) {
            return null;
        }
        IndexSpec softMatch = null;
        Expr candidate = null;
        String columnName = null;
        Column column = null;
        boolean needsFilter = false;
        int limit = reqOpts != 0 ? keyLimit : keys.count;
        for (int ii = 0; ii < skeys.length; ii++) {
            int slot;
            for (slot = 0; slot < keys.count; slot++) {
                candidate = keys.items[slot];
                ColumnExpr oe = sideOf(candidate, false);
                // Only columns not computed from an expression can match a sort key by name.
                column = (oe != null && oe.column.expression == null) ? oe.column.column : null;
                if (column != null && column.getColumnName().equals(skeys[ii])) {
                    break;
                }
            }
            if (slot >= keys.count) {
                break;
            }
            // The spec is created lazily, so when the first sort column has no key nothing is
            // allocated and null is returned.
            if (softMatch == null) {
                softMatch = context.newIndexSpec();
                softMatch.index = index;
                softMatch.keyCount = 0;
                softMatch.ensureSize(skeys.length);
            }
            softMatch.keyCount++;
            // Sort column ii is served by key slot, and keyCount grows by one per matched leading
            // sort column.
            softMatch.keyIndexes[ii] = slot;
            if (ColumnType.needsFilter(candidate.flags)) {
                needsFilter = true;
            }
            // Case-insensitive binding is chosen only when the column's data type is 16 and the
            // sort itself is case-insensitive.
            boolean insensitive = column.getDataType() == 16 &&
                                  sd.isCaseInsensitive();
            softMatch.bindKey(keys, ii, insensitive);
            // A key at or past keyLimit may extend the match but always ends it.
            if (slot >= keyLimit) {
                break;
            }
        }
        if (softMatch == null) {
            return null;
        }
        // Only the last matched key can lie at or past keyLimit, since such a key ends the walk,
        // so checking it covers the whole matched prefix.
        boolean inPredicate = softMatch.keyIndexes[softMatch.keyCount - 1] < keyLimit;
        // Example: sort on (A, B), keys for A and B at slots 0 and 1, keyLimit 2 and reqOpts 14
        // gives complete true; with only A matched it is false.
        softMatch.complete = reqOpts != 0 &&
                             softMatch.keyCount == skeys.length &&
                             inPredicate;
        softMatch.needsFilter = needsFilter;
        if (targetIndex >= 0 && softMatch != null) {
            computeKeyPositions(softMatch);
        }
        // Without required options any non-empty prefix is accepted; with them only a complete
        // match is, and a rejected spec goes back to the context.
        if (softMatch.keyCount > 0 && (reqOpts == 0 || softMatch.complete)) {
            return softMatch;
        }
        context.releaseIndexSpec(softMatch);
        return null;
    }

    /**
     * Builds an index-less single-key spec for the first key whose target side is a placeholder or
     * auto-increment column. isStart scans the leading keys below keyLimit and marks the spec
     * complete; otherwise the scan runs from keyLimit, or from just past base's key, to the end,
     * so repeated calls walk the trailing keys one at a time. Returns null when none qualifies.
     */
    private final IndexSpec nextKeyPart(boolean isStart, IndexSpec base) {
        int ii, istart = isStart ? 0 : base == null ? keyLimit : base.keyIndexes[0] + 1;
        int iend = isStart ? keyLimit : keys.count;
        for (ii = istart; ii < iend; ii++) {
            Expr candidate = keys.items[ii];
            ColumnExpr oe = sideOf(candidate, false);
            if (oe == null || (!oe.isPlaceholder() && !oe.isAutoIncrement())) {
                continue;
            }
            IndexSpec where = context.newIndexSpec();
            where.index = null;
            where.keyCount = 1;
            where.ensureSize(1);
            where.keyIndexes[0] = ii;
            where.complete = isStart;
            where.needsFilter = ColumnType.needsFilter(candidate.flags);
            if (targetIndex >= 0) {
                computeKeyPositions(where);
            }
            return where;
        }
        return null;
    }

    /**
     * Returns null for cursors that are not tables. With leading keys it tries a direct key lookup
     * (not for temp tables), then indexes whose options include all bits of 14, then those
     * including 2, and returns the first hit. Otherwise it gathers trailing single-key specs and
     * partial index matches into a list and prunes entries sharing a key prefix.
     */
    private IndexSpec chooseIndex(Cursor original) {
        if (!original.isTable()) {
            return null;
        }
        StorageDataSet table = SqlHelp.getDataSet(original);
        // The dataset is opened before its index list is read from the matrix data.
        table.open();
        MatrixData impl = MatrixData.getData(table);
        DirectIndex[] indices = impl.getIndices();
        IndexSpec foundIndex = null, list = null;
        if (keyLimit > 0) {
            if (!original.isTemp()) {
                foundIndex = nextKeyPart(true, null);
                if (foundIndex != null) {
                    return foundIndex;
                }
            }
            if (indices != null) {
                for (int ii = 0; ii < indices.length; ii++) {
                    foundIndex = indexFor(indices[ii], 14, null);
                    if (foundIndex != null) {
                        return foundIndex;
                    }
                }
                for (int ii = 0; ii < indices.length; ii++) {
                    foundIndex = indexFor(indices[ii], 2, null);
                    if (foundIndex != null) {
                        return foundIndex;
                    }
                }
            }
        }
        foundIndex = null;
        // Trailing keys exist only when the list extends past keyLimit, so planOrdered never
        // reaches this loop body.
        if (!original.isTemp() && keys.count > keyLimit) {
            foundIndex = nextKeyPart(false, null);
            while (foundIndex != null) {
                // Each new spec is pushed on the front, so the list holds specs in reverse
                // discovery order.
                foundIndex.next = list;
                list = foundIndex;
                foundIndex = nextKeyPart(false, foundIndex);
            }
        }
        if (indices != null) {
            for (int ii = 0; ii < indices.length; ii++) {
                foundIndex = indexFor(indices[ii], 0, null);
                if (foundIndex != null) {
                    // In simple mode every matching index is kept; with a target the head is
                    // replaced only by a spec with strictly more keys, so ties keep the earlier
                    // one.
                    if (targetIndex < 0) {
                        foundIndex.next = list;
                        list = foundIndex;
                        continue;
                    }
                    if (list == null || foundIndex.keyCount > list.keyCount) {
                        context.releaseIndexSpec(list);
                        list = foundIndex;
                    }
                }
            }
        }
        if (list != null && list.next != null) {
            // drop candidates sharing a key prefix, keeping the better one
            IndexSpec pivot = context.newIndexSpec(), prev1, prev2, match;
            pivot.next = list;
            for (prev1 = pivot; prev1.next != null; prev1 = prev1.next) {
                for (prev2 = prev1.next; prev2.next != null; prev2 = prev2.next) {
                    if (prev1.next.hasSamePrefix(prev2.next)) {
                        // Of two specs with the same prefix the worse one is unlinked and
                        // released; match is the node just before it.
                        match = prev1.next.isBetterThan(prev2.next) ? prev2 : prev1;
                        foundIndex = match.next;
                        match.next = foundIndex.next;
                        foundIndex.next = null;
                        context.releaseIndexSpec(foundIndex);
                        // When the outer candidate was dropped, the inner scan restarts so the new
                        // node after prev1 is compared against all that follow it.
                        if (match == prev1) {
                            prev2 = prev1;
                            continue;
                        }
                        // Stops the inner scan when the removed node was the last in the list.
                        if (prev2.next == null) {
                            break;
                        }
                    }
                }
            }
            list = pivot.next;
            pivot.next = null;
            context.releaseIndexSpec(pivot);
        }
        return list;
    }

    /**
     * Join planning: id is the target position and column the ordinal of the other side, and every
     * key counts as leading.
     */
    IndexSpec planOrdered(Cursor original, ExprList keys, int[] map, int column, int id) {
        this.keys = keys;
        this.columnMap = map;
        targetIndex = id;
        ordinal = column;
        keyLimit = keys.count;
        return chooseIndex(original);
    }

    /**
     * Simple planning, where each key is a plain result column and only keys below keyLimit are
     * leading.
     */
    IndexSpec planSimple(Cursor original, ExprList keys, int keyLimit) {
        this.keys = keys;
        this.columnMap = null;
        this.targetIndex = -1;
        this.ordinal = -1;
        this.keyLimit = keyLimit;
        return this.chooseIndex(original);
    }

    /**
     * Takes the first index whose name equals indexName, accepting any sort options and any
     * partial key match; if none matches it reports the index as missing with the table's catalog
     * and schema, and sortOpts is used only in that report.
     */
    IndexSpec planByIndex(Cursor original, int sortOpts, String indexName) {
        StorageDataSet table = SqlHelp.getDataSet(original);
        table.open();
        MatrixData impl = MatrixData.getData(table);
        DirectIndex[] indices = impl.getIndices();
        IndexSpec foundIndex = null;
        if (indices != null) {
            for (int ii = 0; ii < indices.length; ii++) {
                foundIndex = indexFor(indices[ii], 0, indexName);
                if (foundIndex != null) {
                    return foundIndex;
                }
            }
        }
        ColumnBinding tm = context.model.lookupTable(table.getSchemaStoreName());
        QueryError.indexNotFound(sortOpts, indexName, tm.catalog, tm.schema);
        return null;
    }

    /**
     * Join form of planByIndex: fields are set as in planOrdered before searching by name.
     */
    IndexSpec planIndexed(Cursor original, int sortOpts, String indexName, ExprList keys, int[] map, int column, int id) {
        this.keys = keys;
        this.columnMap = map;
        this.targetIndex = id;
        this.ordinal = column;
        this.keyLimit = keys.count;
        return this.planByIndex(original, sortOpts, indexName);
    }

    /**
     * Simple form of planByIndex: fields are set as in planSimple before searching by name.
     */
    IndexSpec planIndexedSimple(Cursor original, int sortOpts, String indexName, ExprList keys, int keyLimit) {
        this.keys = keys;
        this.columnMap = null;
        this.targetIndex = -1;
        this.ordinal = -1;
        this.keyLimit = keyLimit;
        return this.planByIndex(original, sortOpts, indexName);
    }

    IndexSelector(ExecContext context) {
        this.context = context;
    }
}
