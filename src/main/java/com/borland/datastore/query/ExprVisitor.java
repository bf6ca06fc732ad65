/*
 * Sorts the predicates of a cursor scope into per-cursor buckets, global comparison and filter
 * lists, and one combined join condition, then hands them to the cursors it builds. Buckets are
 * indexed by the category derived from an expression's flags. Subquery targets registered by
 * wrapSubquery get indexes after the scope's own cursors. The build and take methods null out what
 * they hand over, so each list goes to one cursor. reset() empties the lists in place for reuse,
 * and release() returns them to the execution context.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

/**
 * This utility class partitions predicate expressions into per-cursor
 * lists of simple filter conditions, and extracts and segregates out
 * any joins that are present.
 */
class ExprVisitor {
  Expr joinFilter;
  /**
   * Right buckets are removed as they are handed over by takeFilter, while left buckets are read
   * without removal through boundFilter.
   */
  ExprList[] rightBuckets;
  ExprList[] leftBuckets;
  ExprList comparisons;
  ExprList filters;
  RefList[] columnRefs;
  Expr joinCondition;
  boolean dirty;
  CursorScope scope;
  ExecContext ctx;

  ResetTarget[] resetTargets;

  private static void trace(String label, Cursor cursor) {
  }

  private static void trace(Cursor cursor, String label) {
  }

  static void trace(Cursor cursor) {
    trace(cursor, "");
  }

  static void traceEnd(Cursor cursor) {
  }

  private final ExprList append(ExprList list, Expr node) {
    if (list == null)
      list = ctx.newExprList();
    list.add(node);
    return list;
  }

  private final ExprList slot(ExprList[] groups, int index) {
    if (groups[index] == null)
      groups[index] = ctx.newExprList();
    return groups[index];
  }

  private final ExprList[] newSlots() {
    return new ExprList[Math.max(scope.count, 5)];
  }

  /**
   * Subquery targets count as extra cursors after the scope's own.
   */
  int cursorCount() {
    return scope.count + (resetTargets != null ? resetTargets.length : 0);
  }

  ComparisonExpr wrapSubquery(SubqueryRef node) {
    if (resetTargets == null)
      resetTargets = new ResetTarget[1];
    else {
      ResetTarget[] newTargets = new ResetTarget[resetTargets.length + 1];
      for (int ii = 0; ii < resetTargets.length; ++ii)
        newTargets[ii] = resetTargets[ii];
      resetTargets = newTargets;
    }
    resetTargets[resetTargets.length - 1] = node.target;
    // The new target's index follows the scope's cursors and earlier subqueries: with scope.count
    // 3, the first subquery gets 3 and the second gets 4.
    int index = scope.count + resetTargets.length - 1;
    // A column node bound to the subquery's first output column is compared with the subquery
    // operand. The test's flags merge both sides, so the test carries the subquery cursor's flag
    // as well as the operand's.
    ColumnExpr column = new ColumnExpr(node.target.position, null, null, null,
                                       null, 0);
    ComparisonExpr test = new ComparisonExpr(node.position, 27,
                                             node.operand, column);
    ColumnSet set = node.target.toOperand();
    column.column = new ResultColumn(set.columns[0]);
    column.flags = ColumnType.single(index);
    test.flags = ColumnType.merge(node.flags, column.flags);
    return test;
  }

  final JoinCursor buildJoin(int level, CursorSource lefts, CursorSource rights) {
    JoinCursor join = new JoinCursor(ctx, level, lefts, rights, joinFilter,
                                     comparisons, filters, joinCondition);
    // The join consumes the comparisons and filters, but the join condition is left in place,
    // unlike buildJoinParts, which clears it as well.
    comparisons = filters = null;
    return join;
  }

  final Cursor buildJoinParts(CursorSource[] cursors) {
    JoinPart join = new JoinPart(ctx, cursors, comparisons, filters,
                                 joinCondition);
    joinCondition = null;
    comparisons = filters = null;
    return join;
  }

  final CursorSource wrapSource(int index, ResetTarget target, Cursor cursor) {
    // Column references for this index are removed from the visitor and added to the target's
    // column set before the source is built.
    RefList refs = takeColumnRefs(index);
    ColumnSet set = target.toOperand();
    set.addColumns(refs);
    CursorSource source = new CursorSource(ctx, cursor, takeFilter(index),
                                           boundFilter(index), refs,
                                           null, index);
    // A positive limit on the target is replaced with one computed by the new source.
    if (set.getLimit() > 0)
      set.setLimit(source.computeLimit(ctx.state.ast.getSession()));
    return source;
  }

  final CursorSource sourceAt(int index, ResetTarget[] openTargets) {
    // Indexes below openTargets.length use cursors already open in the scope. Higher ones open a
    // registered subquery target: with three open targets, index 4 opens resetTargets[1], which is
    // materialized unless it is a table.
    ResetTarget target =
        (index < openTargets.length) ? openTargets[index] :
        resetTargets[index - openTargets.length];
    Cursor cursor = (index < openTargets.length) ? scope.cursors[index] :
        target.openCursor(ctx, false);
    if (index >= openTargets.length && !cursor.isTable())
      cursor = ctx.state.materialize(ctx, cursor, false);
    return wrapSource(index, target, cursor);
  }

  final Cursor cursorAt(int index, ResetTarget target) {
    ColumnSet set = target.toOperand();
    // Without a bucket or join condition, the bare scope cursor is returned and any limit on the
    // target is reset to 0.
    if (hasBucket(index)) {
      // wrap only when there is a join condition or a local filter
      CursorSource source = new CursorSource(ctx, scope.cursors[index],
                                             takeFilter(index),
                                             boundFilter(index), null,
                                             joinCondition, index);
      if (set.getLimit() > 0)
        set.setLimit(source.computeLimit(ctx.state.ast.getSession()));
      return source;
    }
    if (set.getLimit() > 0)
      set.setLimit(0);
    return scope.cursors[index];
  }

  private final Expr boundFilter(int index) {
    ExprList leftList = (leftBuckets == null) ? null : leftBuckets[index];
    return (leftList == null) ?
        null : ExprFactory.create(ctx, true, null, leftList);
  }

  private final RefList takeColumnRefs(int index) {
    RefList refs = null;
    if (columnRefs != null) {
      refs = columnRefs[index];
      columnRefs[index] = null;
    }
    if (refs == null)
      refs = ctx.newRefList();
    return refs;
  }

  private final ExprList takeFilter(int index) {
    return takeSlot(rightBuckets, index);
  }

  /**
   * An empty list is returned as null and left in its slot; a non-empty one is removed, so it is
   * taken only once.
   */
  private ExprList takeSlot(ExprList[] groups, int index) {
    ExprList slot = (groups == null) ? null : groups[index];
    if (slot != null) {
      if (slot.count == 0)
        slot = null;
      else
        groups[index] = null;
    }
    return slot;
  }

  private final boolean hasBucket(int index) {
    // A pending join condition makes every index count as having a bucket.
    return hasEntry(rightBuckets, index) || hasEntry(leftBuckets, index) ||
           joinCondition != null;
  }

  private boolean hasEntry(ExprList[] groups, int index) {
    return groups != null && groups[index] != null && groups[index].count > 0;
  }

  private final void clearList(ExprList list) {
    if (list != null)
      list.clear0();
  }

  private final void clearLists(ExprList[] groups) {
    if (groups != null) {
      for (int ii = 0; ii < scope.count; ++ii)
        clearList(groups[ii]);
    }
  }

  /**
   * Empties the collected lists but keeps them allocated, and forgets the join state and the
   * registered subqueries.
   */
  final void reset() {
    joinFilter = null;
    joinCondition = null;
    resetTargets = null;
    clearList(comparisons);
    clearList(filters);
    clearLists(rightBuckets);
    clearLists(leftBuckets);
  }

  private final void releaseRefs(RefList[] refs) {
    if (refs != null)
      for (int ii = 0; ii < scope.count; ++ii)
        refs[ii] = ctx.releaseRefList(refs[ii]);
  }

  private final void releaseLists(ExprList[] groups) {
    if (groups != null)
      for (int ii = 0; ii < scope.count; ++ii)
        ctx.releaseExprList(groups[ii]);
  }

  /**
   * Hands the lists back to the execution context. Only the columnRefs entries are overwritten,
   * each with what releaseRefList returns.
   */
  final void release() {
    ctx.releaseExprList(comparisons);
    ctx.releaseExprList(filters);
    releaseLists(rightBuckets);
    releaseLists(leftBuckets);
    releaseRefs(columnRefs);
  }

  void addColumnRef(ResultColumn column) {
    // Created lazily with at least five slots; references are grouped by column.index.
    if (columnRefs == null)
      columnRefs = new RefList[Math.max(scope.count, 5)];
    RefList refs = columnRefs[column.index];
    if (refs == null) {
      refs = ctx.newRefList();
      columnRefs[column.index] = refs;
    }
    refs.add(column);
  }

  void addJoinCondition(Expr test) {
    if (joinCondition == null)
      joinCondition = test;
    else {
      // A second condition is combined with the first into one logical node whose flags merge
      // both.
      int orig = joinCondition.flags;
      joinCondition = ctx.plan.newLogicalExpr(0, joinCondition, test);
      joinCondition.flags = ColumnType.merge(orig, test.flags);
    }
  }

  /**
   * When the scope is not flagged, side-specific tests from addLeft and addRight all go to the
   * shared filter list instead of a bucket.
   */
  void addLeft(Expr test) {
    if (!scope.flagged)
      addFilter(test);
    else {
      int pair = ColumnType.categorize(test.getFlags());
      if (leftBuckets == null)
        leftBuckets = newSlots();
      slot(leftBuckets, pair).add(test);
    }
  }

  void addRight(Expr test) {
    if (!scope.flagged)
      addFilter(test);
    else {
      int pair = ColumnType.categorize(test.getFlags());
      if (rightBuckets == null)
        rightBuckets = newSlots();
      slot(rightBuckets, pair).add(test);
    }
  }

  void addFilter(Expr filter) {
    filters = append(filters, filter);
  }

  void addComparison(ComparisonExpr compare, boolean isElse) {
    // Comparisons other than the else case are rebuilt through buildAndNode with this visitor
    // before they are appended.
    if (!isElse)
      compare = compare.buildAndNode(this);
    comparisons = append(comparisons, compare);
  }

  ExprVisitor(ExecContext ctx, CursorScope scope) {
    this.ctx = ctx;
    this.scope = scope;
  }
}
