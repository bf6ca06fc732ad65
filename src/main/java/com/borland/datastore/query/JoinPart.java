package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlIndexCursor;

/**
 * A group of tables that are joined with each other
 * through their predicates.
 */
class JoinPart extends Cursor {

    /**
     * The table sources that make up this group; each one adds its parts during initParts.
     */
    private CursorSource sources[];

    private ExecContext engine;

    private ExprList initialPredicates;
    private ExprList finalPredicates;
    private Expr constantTest;
    private ExprList pendingPredicates;

    /**
     * The links and costs of the parts, used to
     * determine the order in which the parts are joined.
     */
    private ChildLink partCosts[];

    /**
     * The number of parts in use
     */
    private int partCount;

    /**
     * The list of join parts. These may be tables or
     * other groups of joined tables
     */
    private Cursor partCursors[];

    /**
     * Maps the table indexes from the join statement or query to the
     * indexes into the part arrays.
     */
    private int partSlots[];

    /**
     * One state list per part. When two parts are joined, their lists are merged into the
     * surviving part.
     */
    private RefList partStates[];

    /**
     * The cursor built by the last prepare. remap and discard are forwarded to it when it is set.
     */
    private Cursor remapTarget;

    /**
     * Static, so it is created once, on first use, and shared by every JoinPart.
     */
    private static Expr falseExpr;

    /**
     * Tests whether the right cursor is a mergeable table source
     * that is large enough compared to the left one.
     */
    static boolean canMerge(Cursor left, Cursor right) {
        boolean benefit = false;

        if (!(right instanceof CursorSource))
            return false;

        // left >> 4 is left / 16. With 1600 rows on the left, the right table needs more than 100
        // rows to qualify.
        benefit = ((CursorSource)right).isMergeable() &&
                right.original.isTable() &&
                !right.original.isTemp() &&
                (left.getEstimatedRowCount() >> 4) < right.original.getEstimatedRowCount();

        return benefit;
    }

    /**
     * Moves the states of part from into part to and empties slot from. With keep, the old list of
     * from is refilled with a copy of the combined states and returned. Otherwise it is released
     * and null is returned.
     */
    private final RefList takePart(int to, int from, boolean keep) {
        partStates[to].addAll(partStates[from]);
        RefList states = partStates[from];
        partStates[from] = null;

        if (keep) {
            states.clear();
            states.addAll(partStates[to]);
            return states;
        }

        engine.releasePe(states);

        return null;
    }

    /**
     * Redirects every table index that maps to part replace so that it maps to part target.
     */
    private final void replaceSlot(int target, int replace) {
        for (int i = 0; i < partSlots.length; i++)
            if (partSlots[i] == replace)
                partSlots[i] = target;
    }

    /**
     * Fills the null entries with the last non-null parts and shrinks partCount to match. Table
     * indexes that pointed at removed parts are redirected to source. Returns the new index of
     * source, because it may have moved.
     */
    private final int compactParts(int source) {
        int t = partCount;

        for (int i = 0; i < t; i++) {
            if (partCursors[i] == null) {
                // Find a non-empty source
                while (partCursors[--t] == null) {
                    replaceSlot(source, t);
                }

                // Every entry from i onward is null, so the live count is t + 1.
                if (i > t) {
                    t++;
                    break;
                }

                // Replace the deleted entry
                // and delete the moved entry
                replaceSlot(source, i);

                // The last live part moves into the hole, along with its slots, states and cost.
                partCursors[i] = partCursors[t];
                partCursors[t] = null;

                // Move the state lists
                replaceSlot(i, t);
                RefList list = partStates[i];
                partStates[i] = partStates[t];
                partStates[t] = list;

                if (partCosts != null) {
                    partCosts[i].cost = partCosts[t].cost;
                }

                // The moved entry may be the one being tracked, so the returned index follows it.
                if (t == source)
                    source = i;
            }
        }

        partCount = t;

        return source;
    }

    /**
     * Extract all the join predicates between two slots
     */
    private final ExprList collectPredicates(int s1, int s2, boolean joins) {
        // Matches predicates between s1 and s2 in either direction. With s1 == s2 it takes those
        // that refer only to that part. Matched entries are nulled rather than removed, so callers
        // compact afterwards. Returns null when nothing matches.
        ExprList predicates = null;
        Expr expr;

        for (int i = 0; i < pendingPredicates.size; i++) {
            // With joins set, only join equalities are taken.
            if (((expr = pendingPredicates.items[i]) != null) &&
                    !(joins && !(ColumnType.isJoinEquality(expr.flags)))) {
                // Take those between the two slots
                int jl = partSlots[ColumnType.leftIndex(expr.flags)];
                int jr = partSlots[ColumnType.rightIndex(expr.flags)];

                if ((jl == s1 && jr == s2) ||
                        (jr == s1 && jl == s2)) {
                    if (predicates == null)
                        predicates = engine.acquireNf();

                    predicates.add(expr);
                    pendingPredicates.items[i] = null;
                }
            }
        }

        return predicates;
    }

    /**
     * Joins the parts referenced by the remaining predicates
     * pairwise with merge joins until no predicates are left.
     */
    private final void joinAllParts() {
        // Each pass consumes the predicate at index 0 together with every other predicate between
        // the same two parts.
        while (pendingPredicates.size > 0) {
            Expr expr = pendingPredicates.items[0];

            // There are two tables that this one references
            int s1 = partSlots[ColumnType.leftIndex(expr.flags)];
            int s2 = partSlots[ColumnType.rightIndex(expr.flags)];

            // The predicate at index 0 always matches its own two slots, so predicates is never
            // null here.
            ExprList predicates = collectPredicates(s1, s2, false);

            Cursor cur1 = partCursors[s1];
            Cursor cur2 = partCursors[s2];
            // Prepare and reset them
            cur1.remap(false);
            cur2.remap(false);

            // We must now map the predicates into separate left/right maps

            int ml[] = new int[predicates.size];
            int mr[] = new int[predicates.size];
            // The side that maps to s1 goes into ml and the other side into mr, so the two sorts
            // line up column by column.
            fillJoinColumns(predicates, partSlots, s1, 0, ml, 0, mr);

            // Sorted sources for the left and right child, ordered
            // by the columns that will be compared

            SortedSource ss1 = SortedSource.create(engine, cur1, cur1.getColumns(), cur1.getColumns(), ml, true, true);
            SortedSource ss2 = SortedSource.create(engine, cur2, cur2.getColumns(), cur2.getColumns(), mr, true, true);

            // Merge the state lists of both parts
            RefList parts = takePart(s1, s2, true);

            // parts is the list returned by takePart(s1, s2, true): s2's states merged into s1.
            MergeJoinCursor join = new MergeJoinCursor(engine, this, ss1, ss2, predicates.size, false, false, null, predicates, parts);

            // partCount still counts s2 here, so 2 means this join leaves a single part.
            if (partCount == 2) {
                // This is the last join, so it also gets the final predicates
                join.attachFilter(finalPredicates, false);
            }

            Cursor joined = engine.state.wrap(engine, join, false);

            // s1 holds the joined cursor and s2 is emptied. Compaction may then move s1, which is
            // why nextSlot is used afterwards.
            partCursors[s1] = joined.prepare();
            partCursors[s2] = null;
            // Close the gap left by the consumed slot
            int nextSlot = compactParts(s1);

            // Attach the predicates that now refer only to the joined part
            join.attachFilter(collectPredicates(nextSlot, nextSlot, false), true);
            // Done after the filters are attached, so that the reset covers them.
            join.remap(false);


            // Purge all the null entries

            pendingPredicates.compact();

            // Runs after compact, so at the next pass index 0 is a live predicate.
            join.setJoined(joined);
        }

    }

    /**
     * s1 is the outer part. Part s2 must be a CursorSource, which canMerge has already checked in
     * findJoinPart.
     */
    private void applyJoinPart(IndexSpec spec, int s1, int s2) {
        Cursor base = partCursors[s1];
        CursorSource baseSrc = (CursorSource)partCursors[s2];
        Expr baseFilter = baseSrc.getFilter();
        Expr secFilter = spec.getExpr(engine, pendingPredicates);

        // Combine the source's own filter with the index filter
        if (secFilter != null)
            baseFilter = (baseFilter == null) ? secFilter :
                    engine.plan.newBinary(0, baseFilter, secFilter);

        SqlIndexCursor joinCursor = null;

        // With no index in the spec, the join cursor is made without a named index.
        if (spec.index == null)
            joinCursor = ((QueryState)engine).sqlHelp.mkJoinCursor(baseSrc.original, new Expr[0]);
        else joinCursor = ((QueryState)engine).sqlHelp.mkJoinCursor(baseSrc.original, null, spec.index, false);

        RefList parts = takePart(s1, s2, true);
        // The predicates used as index keys go into their own list
        ExprList secParts = engine.acquireNf();

        // keyIndexes are positions in the uncompacted list, so the keys must be taken out before
        // compact is called.
        for (int i = 0; i < spec.keyCount; i++) {
            // Pull out the ones that match into a secondary list
            secParts.add(pendingPredicates.items[spec.keyIndexes[i]]);
            pendingPredicates.items[spec.keyIndexes[i]] = null;
        }

        // base is passed in two argument positions.
        JoinIndexCursor join = new JoinIndexCursor(engine, this, base, baseSrc, base, false, joinCursor, spec.columnIds,
                baseFilter, secParts, parts);

        Cursor joined = engine.state.wrap(engine, join, false);

        partCursors[s1] = joined;
        partCursors[s2] = null;

        // Compaction may move s1, so the remaining steps use nextSlot.
        int nextSlot = compactParts(s1);

        // Attach the predicates that now refer only to the joined part
        join.applyJoinMap(collectPredicates(nextSlot, nextSlot, false), true);

        // Checked after compaction, so the final predicates go only to the join that leaves a
        // single part.
        if (partCount == 1) {
            // The last cursor must also be assigned
            // the remaining join predicates
            join.applyJoinMap(finalPredicates, false);
        }

        // Purge all the null entries

        pendingPredicates.compact();

        // Prepared only after all filters and predicates have been attached.
        partCursors[nextSlot] = joined.prepare();

        join.setInnerCursor(joined);
    }

    /**
     * Returns an index specification that indicates whether an index
     * exists and how it can be used for a join.
     */
    private IndexSpec findJoinPart(int s1, int s2) {
        // Returns null unless cur2 is a mergeable, non-temporary table that is large enough
        // relative to cur1.
        Cursor cur1 = partCursors[s1];
        Cursor cur2 = partCursors[s2];

        if (!canMerge(cur1, cur2))
            return null;

        // Regardless of whether there is an index,
        // we must first reset the left cursor

        cur1.remap(false);

        // Also returns null when no usable index exists. The caller releases whatever is returned.
        IndexSpec spec = engine.statementCache.findIndexSpec(cur2.original, pendingPredicates, partSlots, s1, s2);

        return spec;
    }

    private final void reduceByJoins() {
        // Tries an index join for each remaining predicate, with either side as the outer part.
        int ren = 0;
        Expr expr;

        while (ren < pendingPredicates.size) {
            boolean add = true;

            expr = pendingPredicates.items[ren];

            // There are two tables that this one references
            int s1 = partSlots[ColumnType.leftIndex(expr.flags)];
            int s2 = partSlots[ColumnType.rightIndex(expr.flags)];

            // Both directions are checked, so the cheaper side can be chosen as the indexed one.
            IndexSpec spec1 = findJoinPart(s1, s2);
            IndexSpec spec2 = findJoinPart(s2, s1);

            // spec1 is used when it is the only option, or when s2 is larger and therefore better
            // suited to the index side.
            boolean flp = partCursors[s2].getEstimatedRowCount() > partCursors[s1].getEstimatedRowCount();

            if (spec1 != null && (spec2 == null || flp)) {
                applyJoinPart(spec1, s1, s2);
                add = false;
            } else if (spec2 != null) {
                applyJoinPart(spec2, s2, s1);
                add = false;
            }

            // Both specs are released whether they were used or not.
            engine.releaseBd(spec1);
            engine.releaseBd(spec2);

            // After a join the scan starts over
            if (add)
                ren++;
            else ren = 0;
        }

    }

    /**
     * Fills the left and right column maps from the join predicates.
     * @param expList The join predicates to scan
     * @return the number of predicates
     */
    static final int fillJoinColumns(ExprList expList, int[] keys, int slot,  int jp, int[] ml, int rp, int[] mr) {
        // Writes use pre-increment, so the offsets are lowered first. For example, jp = 3 makes
        // the first write go to ml[3].
        jp--; rp--;

        for (int i = 0; i < expList.size; i++) {
            ExprNode expr = expList.items[i].getSourceNode();

            int lc = expr.left.getColumnSet().table.index;
            int rc = expr.right.getColumnSet().table.index;

            int st = ColumnType.getTableIndex(((Expr)expr.left).flags);

            // With keys null, the table index is compared to slot directly.
            if (keys != null) st = keys[st];

            // The operand on slot's side always goes into ml. The return value lets callers
            // advance their offset, as kc does in mergeIntoPart.
            if (st == slot) {
                ml[++jp] = lc;
                mr[++rp] = rc;
            } else {
                ml[++jp] = rc;
                mr[++rp] = lc;
            }
        }

        // Return the size of the map
        return expList.size;
    }

    /**
     * Folds every part linked to s1 by a join equality into one sort join, with s1 as the base.
     */
    private final void mergeIntoPart(int s1) {
        Cursor base = partCursors[s1];

        base.remap(false);

        // The state size before merging, kept so the list can be truncated back to it if a source
        // is empty.
        int ss = partStates[s1].size;

        ChildLink link = partCosts[s1];

        // Index 0 is reserved for the base, so the children fill the array from index 1.
        Cursor sources[] = new Cursor[1 + link.childCount];
        ExprList preds = null;

        int kc = 0;
        int ks[] = new int[link.keyCount];
        int ms[] = null;
        int ri = 0;

        // Per-source key counts are only needed when some child joins on more than one key.
        if (link.keyCount > link.childCount) {
            // Some sources join on more than one key,
            // so the key count of each source is needed
            ms = new int[1 + link.childCount];
        }

        for (int i=0; i < partCount; i++) {
            if ( link.hasLink(i)) {
                Cursor cur = partCursors[i];

                cur.remap(false);

                preds = collectPredicates(s1, i, true);

                int ys[] = new int[preds.size];

                // Keys of all the children are packed one after another into ks; kc is the running
                // offset.
                kc += fillJoinColumns(preds, partSlots, s1, kc, ks, 0, ys);

                SortedSource sorted = SortedSource.create(engine, cur, cur.getColumns(), cur.getColumns(), ys, true, false);

                sources[++ri] = sorted;

                if (ms != null)
                    ms[ri] = preds.size;

                // The child's cursor and states are absorbed into s1, and its own state list is
                // released.
                partCursors[i] = null;

                takePart(s1, i, false);
            }
        }

        sources[0] = base;

        // Copy the part's states into a new list
        RefList parts = engine.acquirePe();
        parts.addAll(partStates[s1]);

        // Replace it with a join cursor accepting an array of
        // sources and the corresponding table slots
        SortJoinCursor scur = new SortJoinCursor(engine, this, sources, ks, ms, 0, false, preds, parts);

        // The children have been removed, so s1 may have moved.
        s1 = compactParts(s1);

        // Attach the predicates that now refer only to this part
        scur.attachFilter(collectPredicates(s1, s1, false), true);

        // Only the join that leaves a single part receives the final predicates.
        if (partCount == 1) {
            // The last cursor must also be assigned
            // the remaining join predicates
            scur.attachFilter(finalPredicates, false);
        }

        // Purge all the null entries

        pendingPredicates.compact();

        // Initialize the sources; if one of them turns out
        // to be empty, the join produces no rows

        if (!scur.initCursors()) {
            // A source is empty: restore the state list, mark
            // the join predicates, then flush the join parts
            partStates[s1].truncate(ss);

            for (int i = 0; i < preds.size; i++) {
                preds.items[i].flags |= 0x1000000;
            }

            // Drop the base cursor before flushing
            sources[0] = null;

            scur.flushJoinParts();

        } else {
            // While other parts remain, the cost is refreshed so that the next selectNextPart sees
            // the joined size.
            if (partCount > 1) {
                // More parts remain: wrap the join
                // and record its new cost
                scur.setSource(null);

                Cursor joined = engine.state.wrap(engine, scur, false);

                partCursors[s1] = joined.prepare();

                scur.setSource(joined);

                partCosts[s1].cost = estimateSize(joined);
            }
            else partCursors[s1] = scur;
        }
    }

    /**
     * Returns -1 when no part has a join-equality link, which ends optimizeJoins.
     */
    private final int selectNextPart() {
        // Reinitialize the links of every part
        for (int i=0; i < partCount; i++)
            partCosts[i].init(partCount);

        int srtm = ((QueryState)engine).sqlHelp.getSortMemory();

        // Now scan the predicates combining them together
        for (int i=0; i < pendingPredicates.size; i++) {
            Expr expr = pendingPredicates.items[i];

            if (ColumnType.isJoinEquality(expr.flags)) {
                int l = partSlots[ColumnType.leftIndex(expr.flags)];
                int r = partSlots[ColumnType.rightIndex(expr.flags)];

                // Links are recorded in both directions, using the cost of the other part and the
                // sort memory.
                partCosts[l].addLink(r, partCosts[r].cost, srtm);
                partCosts[r].addLink(l, partCosts[l].cost, srtm);

            }
        }

        // Pick the part linked to the most other parts;
        // on a tie, the one with the higher cost

        int pnd = -1, pc = 0;

        for (int i=0; i < partCount; i++) {
            // pc starts at 0, so a part needs at least one link to be chosen. pnd >= 0 keeps a tie
            // from comparing against an unset index.
            if ( partCosts[i].childCount > pc ||
                    ( partCosts[i].childCount == pc &&
                    pnd >= 0 && partCosts[i].cost > partCosts[pnd].cost )) {
                pnd = i;
                pc = partCosts[i].childCount;
            }
        }

        return pnd;
    }

    static final int estimateSize(Cursor src) {
        long rows = src.getEstimatedRowCount();
        long size = src.getEstimatedRowSize();
        // Once both factors are at most Integer.MAX_VALUE, the long product cannot overflow, so
        // the cost check is exact.
        long cost = rows * size;

        // Check if it overflowed
        if (rows > Integer.MAX_VALUE ||
            size > Integer.MAX_VALUE ||
            cost > Integer.MAX_VALUE || rows < 0) {
            // For example, 100000 rows of 50000 bytes is 5e9, which is clamped. A negative row
            // count is clamped as well.
            cost = Integer.MAX_VALUE;
        }

        return (int)cost;
    }

    private final void initCosts() {
        // One cost link per part. It is released at the end of optimizeJoins.
        partCosts = engine.acquireKcs(partCount);

        for (int i=0; i < partCount; i++) {
            partCosts[i].setEstimate(estimateSize(partCursors[i]));
        }
    }

    private final void optimizeJoins() {
        // Prepare the cost link array
        // to optimize the join order
        initCosts();

        int npt = selectNextPart();

        while ( npt >= 0) {
            mergeIntoPart(npt);
            npt = selectNextPart();
        }

        engine.releaseKcs(partCosts);

        // Cleared so that addPart stops updating costs outside optimization.
        partCosts = null;
    }

    /**
     * Adds a predicate to be evaluated while joining the tables
     */
    final void addPredicate(ExprList expl) {
        // The list is created on first use, so callers can add before any list exists.
        if (pendingPredicates == null)
            pendingPredicates = engine.acquireNf();
        pendingPredicates.addAllFrom(expl);
    }

    /**
     * Adds a cursor as a new independent part that may
     * either be a base table or a previous join.
     */
    final void addPart(Cursor cursor, RefList parts) {
        // The acquired list itself is not kept
        engine.acquirePe();
        // Costs are tracked only while partCosts is live, that is, during optimizeJoins.
        if (partCosts != null) {
            partCosts[partCount].cost = estimateSize(cursor);
        }
        partCursors[partCount] = cursor;
        partStates[partCount++] = parts;
    }

    /**
     * Maps table index idx to the index that the next addPart call will fill.
     */
    final void mapSlot(int idx) {
        partSlots[idx] = partCount;
    }

    /**
     * Clears the parts and releases their state lists.
     */
    private final void clearParts() {
        // Each entry is replaced by whatever releasePe returns.
        for (int i = 0; i < partCount; i++) {
            partStates[i] = engine.releasePe(partStates[i]);
            partCursors[i] = null;
        }

        partCount = 0;
    }

    /**
     * The join source will initialize each one of
     * the cursors and add them to the part list.
     * In the case of a group of joined tables,
     * each part itself may contain subparts
     */
    private final void initParts() {

        // The initial predicates are copied, so the original list survives for later prepares.
        if (initialPredicates != null) {
            pendingPredicates = engine.acquireNf();
            pendingPredicates.addAllFrom(initialPredicates);
        }

        partCount = 0;

        // Arrays are sized by the number of sources; each table index is an index into partSlots.
        partSlots = new int[sources.length];
        partCursors = new Cursor[sources.length];
        partStates = new RefList[sources.length];

        for (int i=0; i<sources.length; i++) {
            sources[i].prepare();
            sources[i].addJoinPart(this);
        }
    }

    private final boolean hasUnfetchedPart() {
        // Calls first on every source; any source without a row makes the whole join empty.
        for (int i=0; i < sources.length; i++) {
            // A source without a first row makes the join empty
            if (!sources[i].first())
                return true;
        }

        // Cursors can be empty
        // and we don't want an empty join cursor
        return false;
    }


    /**
     * Builds a single join whenever possible
     */
    private final Cursor buildSingleJoin() {
        // Returns null at once when any source is empty.
        if (hasUnfetchedPart())
            return null;

        // The order matters: multi-way sort joins around hub parts come first, then index joins,
        // then pairwise merge joins for whatever is left.
        optimizeJoins();
        reduceByJoins();
        joinAllParts();

        // If there is more than one join part,
        // either there are no more predicates,
        // or the parts have no predicates between
        // them and we have a cross product

        return (partCount == 1) ? partCursors[0] :
                null;
    }

    /**
     * Joins all the parts without filtering
     */
    private Cursor combineParts() {

        // Each part is reset before being combined into one unfiltered join.
        for (int i = 0; i < partCount; i++)
            partCursors[i].remap(false);

        Cursor[] parts = partCursors;

        // The parts are copied into an exactly sized array when fewer parts than slots are in use.
        if (partCount < partCursors.length) {
            parts = new Cursor[partCount];

            for (int i=0; i < partCount; i++)
                parts[i] = partCursors[i];
        }

        // All states end up in part 0 and are handed to JoinCursor2. partStates[0] and partCount
        // are then cleared, so clearParts releases none of them.
        for (int i = 1; i < partCount; i++)
            takePart(0, i, false);

        Cursor joined = new JoinCursor2(engine, this, parts, partSlots, finalPredicates, partStates[0]);

        pendingPredicates = null;

        partStates[0] = null;
        partCount = 0;

        return joined.prepare();
    }

    /**
     * Returns true when the constant test is false. The sources then get an always-false filter;
     * otherwise their filter is cleared.
     */
    private boolean evaluateConstant() {
        // First the predicate, if false, no records could
        // ever be returned for this join
        if (falseExpr == null) {
            falseExpr = engine.plan.newBoolean(0, false);
            if (ColumnType.isConstantKept(constantTest.flags))
                falseExpr.flags = Integer.MIN_VALUE;
        }

        constantTest.evaluate(engine);

        boolean p = !engine.current.getBoolean();

        Expr filter = (p) ? falseExpr : null;

        for (int i=0; i < sources.length; i++) {
            sources[i].setFilter(filter);
        }

        // A test without the kept flag is evaluated only once.
        if (!ColumnType.isConstantKept(constantTest.flags))
            constantTest = null;

        return p;
    }

    public void close() {
        for (int i=0; i < sources.length; i++) {
            sources[i].close();
        }
    }

    public void remap(boolean read) {
        if (remapTarget != null)
            remapTarget.remap(read);
    }

    public void discard() {
        if (remapTarget != null)
            remapTarget.discard();
        else {
            for (int i=0; i < sources.length; i++) {
                sources[i].discard();
            }
        }
    }

    public Cursor prepare() {

        // A false constant test means no rows at all, so prepare returns null.
        if (constantTest != null && evaluateConstant())
            return null;

        // The first call builds the parts from the sources; later calls re-prepare the existing
        // join.
        if (remapTarget == null)
            initParts();
        else if (remapTarget.prepare() == null) {
            remapTarget.discard();
            remapTarget = null;
        }

        // Join the parts that are linked by predicates

        if (pendingPredicates != null && pendingPredicates.size > 0) {
            // Left null when parts remain unjoined; those are combined below.
            remapTarget = buildSingleJoin(); }

        // If more than one part remains,
        // the remaining parts are joined together

        if (partCount > 1) {
            remapTarget = combineParts();
        }

        // The part list is not needed anymore

        clearParts();

        if (remapTarget != null)
            remapTarget.remap(false);

        return remapTarget;
    }

    /**
     * preds are copied into the pending list on each build, and fils go to the last join only.
     */
    JoinPart(ExecContext engine, CursorSource sources[], ExprList preds, ExprList fils, Expr test) {
        this.engine = engine;

        this.sources = sources;

        this.initialPredicates = preds;
        this.finalPredicates = fils;
        this.constantTest = test;
    }
}
