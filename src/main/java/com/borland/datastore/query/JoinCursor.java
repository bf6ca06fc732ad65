/*
 * Chooses and builds the physical cursor for one join of two cursor sources, trying sort, index,
 * merge and nested-loop strategies in an order fixed per join opcode. prepare first evaluates an
 * optional condition; when it is false, the join becomes a cross join over sources restricted by a
 * false literal. The cursor built for each outcome is cached separately, and later prepares reuse
 * it. remap assigns column ordinals across both sources, and discard releases the sources and the
 * key lists this cursor owns.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlIndexCursor;
import com.borland.dx.dataset.Column;

class JoinCursor extends Cursor {
  private ExecContext context;
  private CursorSource leftSource;
  private CursorSource rightSource;
  /**
   * Cursor built when there is no condition or the condition was true; prepare reuses it while it
   * still prepares to non-null.
   */
  private Cursor plainCursor;
  /**
   * Cursor built after the condition evaluated false, cached apart from plainCursor so each
   * outcome keeps its own plan.
   */
  private Cursor condCursor;
  private int opcode;
  private Expr filter;
  private Expr condition;
  /**
   * Opcode given at construction; applyCondition may switch opcode to 142 and restores it from
   * this value when the condition is true.
   */
  private int baseOpcode;
  private ExprList joinKeys;
  private ExprList sortKeys;
  private Cursor parentCursor;
  ColumnSet layout;
  private Column[] columns;
  /**
   * Set once prepareSort fails, so buildSortJoin returns null on every later attempt for this
   * cursor.
   */
  private boolean sortFailed;
  /**
   * False literal shared by all join cursors, created on the first false condition and used as a
   * restriction on the sources a join does not preserve.
   */
  private static Expr zeroExpr;

  /**
   * The value returned when the left column set is numbered becomes the starting offset for the
   * right set, so right ordinals follow the left ones. useOrdinal selects whether layout columns
   * copy their origin's ordinal or its output ordinal.
   */
  public void remap(boolean useOrdinal) {
    int offset = this.leftSource.columnSet().assignOrdinals(useOrdinal, 0, -1);
    this.rightSource.columnSet().assignOrdinals(useOrdinal, 0, offset);
    if (this.layout != null) {
      ResultColumn[] resultColumns = this.layout.columns;

      for(int index = 0; index < resultColumns.length; ++index) {
        if (useOrdinal) {
          resultColumns[index].ordinal = resultColumns[index].origin.ordinal;
        } else {
          resultColumns[index].outputOrdinal = resultColumns[index].origin.outputOrdinal;
        }
      }
    }

  }

  /**
   * Returns null without join keys. Both sources are sorted on key ordinals filled by
   * assignJoinKeys, and a merge cursor walks them together, with a condition built from sortKeys;
   * keepSecond and keepFirst are passed through unchanged.
   */
  private final Cursor buildMergeJoin(CursorSource first, CursorSource second, int side, boolean keepSecond, boolean keepFirst) {
    if (this.joinKeys != null && this.joinKeys.count != 0) {
      Expr joinCondition = ExprFactory.createCondition(this.context, true, null, this.sortKeys);
      first.remap(false);
      second.remap(false);
      int[] firstKeys = new int[this.joinKeys.count];
      int[] secondKeys = new int[this.joinKeys.count];
      JoinPart.assignJoinKeys(this.joinKeys, null, side, 0, firstKeys, 0, secondKeys);
      SortedSource firstSorted = SortedSource.create(this.context, first, first.getColumns(), first.getColumns(), firstKeys, true, true);
      SortedSource secondSorted = SortedSource.create(this.context, second, second.getColumns(), second.getColumns(), secondKeys, true, true);
      MergeJoinCursor mergeJoin = new MergeJoinCursor(this.context, null, firstSorted, secondSorted, this.joinKeys.count, keepSecond, keepFirst, joinCondition, null, null);
      mergeJoin.prepare();
      mergeJoin.setParentCursor(this.parentCursor);
      return mergeJoin;
    } else {
      return null;
    }
  }

  /**
   * Only the second source is sorted, and only while its sort cost is below the configured sort
   * memory; null tells createCursor to try the next strategy.
   */
  private final Cursor buildSortJoin(CursorSource first, CursorSource second, int side, int otherSide, boolean outerJoin) {
    if (this.joinKeys != null && this.joinKeys.count != 0 && !this.sortFailed) {
      int sortMemory = ((QueryState)this.context).sqlHelp.getSortMemory();
      int cost = JoinPart.sortCost(second);
      if (!outerJoin) {
        // an inner join may sort whichever side is cheaper
        int firstCost = JoinPart.sortCost(first);
        if (firstCost < cost) {
          CursorSource swap = first;
          first = second;
          second = swap;
          // After a swap, side takes the old otherSide and otherSide becomes its opposite, e.g.
          // side 0 and otherSide 1 become 1 and 0.
          side = otherSide;
          otherSide = side == 1 ? 0 : 1;
          cost = firstCost;
        }
      }

      if (cost >= sortMemory) {
        return null;
      } else {
        first.remap(false);
        second.remap(false);
        int[] firstKeys = new int[this.joinKeys.count];
        int[] secondKeys = new int[this.joinKeys.count];
        int[] keyRanges = null;
        // With more than one key, keyRanges holds a single range from 0 to the key count; with one
        // key it stays null.
        if (this.joinKeys.count > 1) {
          keyRanges = new int[2];
          keyRanges[1] = this.joinKeys.count;
        }

        JoinPart.assignJoinKeys(this.joinKeys, null, side, 0, firstKeys, 0, secondKeys);
        SortedSource sorted = SortedSource.create(this.context, second, second.getColumns(), second.getColumns(), secondKeys, true, false);
        SortJoinCursor sortJoin = new SortJoinCursor(this.context, null, new Cursor[]{first, sorted}, firstKeys, keyRanges, side, outerJoin, null, null);
        sortJoin.original = this;
        sortJoin.addConditions(this.sortKeys, false);
        sortJoin.setParentCursor(this.parentCursor);
        // A failed prepareSort sets sortFailed, so later prepares skip this strategy instead of
        // retrying it.
        if (sortJoin.prepareSort()) {
          return sortJoin;
        } else {
          this.sortFailed = true;
          return null;
        }
      }
    } else {
      return null;
    }
  }

  /**
   * The inner side is read through an SQL index cursor: without an index in the spec the cursor is
   * made with an empty expression array, otherwise on spec.index. The spec's key expression and
   * sortKeys form the join condition.
   */
  private Cursor buildIndexJoin(CursorSource outer, CursorSource inner, IndexSpec spec, int side, int otherSide, boolean outerJoin) {
    outer.remap(false);
    Expr keyExpr = spec.buildKeyExpr(this.context, this.joinKeys);
    Expr joinCondition = ExprFactory.createCondition(this.context, true, keyExpr, this.sortKeys);
    Object spare = null;
    SqlIndexCursor indexCursor;
    if (spec.index == null) {
      indexCursor = ((QueryState)this.context).sqlHelp.mkJoinCursor(inner.original, new Expr[0]);
    } else {
      indexCursor = ((QueryState)this.context).sqlHelp.mkJoinCursor(inner.original, null, spec.index, false);
    }

    JoinIndexCursor indexJoin = new JoinIndexCursor(this.context, null, this.leftSource, this.rightSource, outer, outerJoin, indexCursor, spec.keyMap, joinCondition, null, null);
    indexJoin.setParentCursor(this.parentCursor);
    return indexJoin;
  }

  /**
   * Returns null when the pair cannot be joined; otherwise the outer side is remapped before the
   * statement cache is asked for an index spec on the inner table.
   */
  private IndexSpec findIndexJoinSpec(CursorSource outer, CursorSource inner, int side, int otherSide) {
    if (!JoinPart.canJoinPair(outer, inner)) {
      return null;
    } else {
      outer.remap(false);
      return this.context.statementCache.findIndexSpec(inner.original, this.joinKeys, null, side, otherSide);
    }
  }

  /**
   * Serves the outer-join opcodes, so the index join is built with outerJoin true; the spec is
   * released whether or not a cursor was made.
   */
  private Cursor buildIndexJoinForSide(CursorSource outer, CursorSource inner, int side, int otherSide) {
    if (this.joinKeys != null && this.joinKeys.count != 0) {
      Cursor cursor = null;
      IndexSpec spec = this.findIndexJoinSpec(outer, inner, side, otherSide);
      if (spec != null) {
        cursor = this.buildIndexJoin(outer, inner, spec, side, otherSide, true);
      }

      this.context.releaseIndexSpec(spec);
      return cursor;
    } else {
      return null;
    }
  }

  /**
   * Looks for an index spec on each side. The right-side spec is used when it is the only one or
   * the right source is estimated larger, otherwise the left-side spec; e.g. estimates of 100 left
   * and 5000 right with both specs choose the right one. Both specs are released afterwards.
   */
  private Cursor buildBestIndexJoin() {
    if (this.joinKeys != null && this.joinKeys.count != 0) {
      IndexSpec rightSpec = this.findIndexJoinSpec(this.leftSource, this.rightSource, 0, 1);
      IndexSpec leftSpec = this.findIndexJoinSpec(this.rightSource, this.leftSource, 1, 0);
      boolean rightLarger = this.rightSource.getEstimatedRowCount() > this.leftSource.getEstimatedRowCount();
      Cursor cursor = null;
      if (rightSpec != null && (leftSpec == null || rightLarger)) {
        cursor = this.buildIndexJoin(this.leftSource, this.rightSource, rightSpec, 0, 1, false);
      } else if (leftSpec != null) {
        cursor = this.buildIndexJoin(this.rightSource, this.leftSource, leftSpec, 1, 0, false);
      }

      this.context.releaseIndexSpec(rightSpec);
      this.context.releaseIndexSpec(leftSpec);
      return cursor;
    } else {
      return null;
    }
  }

  private Cursor buildCrossJoin() {
    return new CrossJoinCursor(this.leftSource, this.rightSource);
  }

  private Cursor buildLookupJoin() {
    return new LookupCursor(this.context, this.leftSource, this.rightSource, this.filter);
  }

  private Cursor buildOuterJoin(boolean swapped) {
    return new OuterJoinCursor(this.context, this.leftSource, this.rightSource, swapped, this.filter);
  }

  private Cursor buildNestedLoop() {
    return new CursorBase(this.context, this.leftSource, this.rightSource, this.filter);
  }

  /**
   * Each opcode tries its strategies in order and keeps the first non-null cursor. The last
   * fallback in each listed case constructs a cursor directly, so only the internal-error path can
   * leave the result null.
   */
  private Cursor createCursor() {
    Cursor cursor = null;
    switch(this.opcode) {
    // The left source is outer here: the outer-join fallback is not swapped, and the merge join
    // keeps the first source.
    case 137:
      cursor = this.buildSortJoin(this.leftSource, this.rightSource, 0, 1, true);
      if (cursor == null) {
        cursor = this.buildIndexJoinForSide(this.leftSource, this.rightSource, 0, 1);
      }

      if (cursor == null) {
        cursor = this.buildMergeJoin(this.leftSource, this.rightSource, 0, false, true);
      }

      if (cursor == null) {
        cursor = this.buildOuterJoin(false);
      }
      break;
    // Mirror of the previous case: the right source drives the sort and index attempts with sides
    // 1 and 0, the merge join keeps the second source, and the outer join is swapped.
    case 138:
      cursor = this.buildSortJoin(this.rightSource, this.leftSource, 1, 0, true);
      if (cursor == null) {
        cursor = this.buildIndexJoinForSide(this.rightSource, this.leftSource, 1, 0);
      }

      if (cursor == null) {
        cursor = this.buildMergeJoin(this.leftSource, this.rightSource, 0, true, false);
      }

      if (cursor == null) {
        cursor = this.buildOuterJoin(true);
      }
      break;
    // Merge join keeping both sources, falling back to a lookup join.
    case 139:
      cursor = this.buildMergeJoin(this.leftSource, this.rightSource, 0, true, true);
      if (cursor == null) {
        cursor = this.buildLookupJoin();
      }
      break;
    // No side is preserved, so either side may be sorted or indexed, ending with a nested loop.
    case 140:
      cursor = this.buildSortJoin(this.leftSource, this.rightSource, 0, 1, false);
      if (cursor == null) {
        cursor = this.buildBestIndexJoin();
      }

      if (cursor == null) {
        cursor = this.buildMergeJoin(this.leftSource, this.rightSource, 0, false, false);
      }

      if (cursor == null) {
        cursor = this.buildNestedLoop();
      }
      break;
    case 141:
    default:
      QueryError.internalError();
      break;
    // Also the opcode applyCondition switches to when the condition is false.
    case 142:
      cursor = this.buildCrossJoin();
    }

    return cursor;
  }

  /**
   * Evaluates the condition once. True restores the base opcode and clears both restrictions;
   * false switches to a cross join and restricts the sides that opcode does not preserve. Returns
   * true for a false condition, which prepare uses to pick the cached cursor.
   */
  private boolean applyCondition() {
    this.condition.evaluate(this.context);
    boolean isTrue = this.context.current.getBoolean();
    if (isTrue) {
      this.opcode = this.baseOpcode;
      this.leftSource.setRestriction(null);
      this.rightSource.setRestriction(null);
    } else {
      if (zeroExpr == null) {
        zeroExpr = this.context.plan.booleanLiteral(0, false);
      }

      if (ColumnType.isSpecialType(((Expr)this.condition).dataType)) {
        zeroExpr.dataType = Integer.MIN_VALUE;
      }

      // a false condition empties the sides the join does not preserve
      this.opcode = 142;
      switch(this.baseOpcode) {
      case 137:
        this.rightSource.setRestriction(zeroExpr);
        break;
      case 138:
        this.leftSource.setRestriction(zeroExpr);
        break;
      case 140:
        this.leftSource.setRestriction(zeroExpr);
        this.rightSource.setRestriction(zeroExpr);
      }
    }

    // The condition is kept for the next prepare only when its type is special; otherwise it is
    // cleared, and later prepares skip evaluation.
    if (!ColumnType.isSpecialType(((Expr)this.condition).dataType)) {
      this.condition = null;
    }

    return !isTrue;
  }

  /**
   * Built once and cached, with left columns first, e.g. 2 left and 3 right columns take indexes
   * 0–1 and 2–4.
   */
  public Column[] getColumns() {
    if (this.columns == null) {
      Column[] leftColumns = this.leftSource.getColumns();
      Column[] rightColumns = this.rightSource.getColumns();
      this.columns = new Column[leftColumns.length + rightColumns.length];

      int index;
      for(index = 0; index < leftColumns.length; ++index) {
        this.columns[index] = leftColumns[index];
      }

      for(index = 0; index < rightColumns.length; ++index) {
        this.columns[index + leftColumns.length] = rightColumns[index];
      }
    }

    return this.columns;
  }

  /**
   * Key lists are nulled after release, so the key-based builders return null if the cursor is
   * used afterwards.
   */
  public void discard() {
    this.leftSource.discard();
    this.rightSource.discard();
    this.context.releaseExprList(this.joinKeys);
    this.context.releaseExprList(this.sortKeys);
    this.joinKeys = null;
    this.sortKeys = null;
  }

  /**
   * Sources are prepared only when no cached cursor exists. A cached cursor whose prepare returns
   * null is replaced by a fresh one. Output ordinals are remapped before the cursor is returned.
   */
  public Cursor prepare() {
    boolean constantFalse = false;
    if (this.condition != null) {
      constantFalse = this.applyCondition();
    }

    Cursor cached = constantFalse ? this.condCursor : this.plainCursor;
    Cursor prepared;
    if (cached != null) {
      prepared = cached.prepare();
      if (prepared == null) {
        prepared = this.createCursor();
      }
    } else {
      this.leftSource.prepare();
      this.rightSource.prepare();
      prepared = this.createCursor();
    }

    if (constantFalse) {
      this.condCursor = prepared;
    } else {
      this.plainCursor = prepared;
    }

    this.remap(false);
    return prepared;
  }

  final void setParentCursor(Cursor parent) {
    this.parentCursor = parent;
  }

  /**
   * opcode and baseOpcode start equal; this cursor takes ownership of joinKeys and sortKeys and
   * releases them in discard.
   */
  JoinCursor(ExecContext context, int opcode, CursorSource leftSource, CursorSource rightSource, Expr filter, ExprList joinKeys, ExprList sortKeys, Expr condition) {
    this.context = context;
    this.baseOpcode = opcode;
    this.opcode = opcode;
    this.leftSource = leftSource;
    this.rightSource = rightSource;
    this.filter = filter;
    this.joinKeys = joinKeys;
    this.sortKeys = sortKeys;
    this.condition = condition;
  }
}
