/*
 * Join cursor over details[0] and further detail cursors that either runs as a sort join or hands
 * its parts back to a JoinPart planner. prepare prepares every detail, compares their summed size
 * estimate with the sort memory, then fills cursors from details. If any step fails,
 * flushJoinParts gives the surviving details and pending predicates to the planner, and prepare
 * returns null. compute accepts a row when the filter built by attachFilter is absent or true.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlMasterCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class SortJoinCursor extends SqlMasterCursor implements RowContext {

  private boolean noResult;

  private Column columnCache[];

  private ParamVisitor plan;

  private Cursor sourceCursor;

  private JoinPart joinPlanner;

  private ExprList pending;

  private Expr filter;

  private ExecContext context;

  public void remap(boolean reset) {
    if (plan != null)
      plan.assignIndexes(reset, 0, -1);
  }

  public Column[] getColumns() {
    if (columnCache == null) {
      // Without a plan, the columns come from original and are not cached.
      if (plan == null)
        return original.getColumns();
      columnCache = new Column[plan.count];
      for (int i = 0; i < plan.count; i++)
        columnCache[i] = plan.items[i].ensureColumn();
    }
    return columnCache;
  }

  public Variant getAggValue(int i) {
    QueryError.internalError();
    return null;
  }

  public Variant getValue(ResultColumn rco) {
    return getValue(rco.outputOrdinal);
  }

  final void attachFilter(ExprList cond, boolean detach) {
    if (cond != null) {
      // The condition is merged into the filter through the plan. When detaching, its items are
      // also kept in pending, and the list is released only after both uses.
      filter = cond.combineWith(context.plan, filter);
      if (detach) {
        pending.addAllFrom(cond);
        context.releaseList(cond);
      }
    }
  }

  protected boolean compute() {
    if (filter != null) {
      context.setCurrentAgg(this);
      filter.evaluate(context);
      if (!context.current.getBoolean())
        return false;
    }
    return true;
  }

  public void addJoinMap() {
    for (int i = 0; i < cursors.length; i++)
      cursors[i].addJoinMap();

  }

  public void addJoinPart(Cursor cursor) {
    addJoinMap();
    joinPlanner.addPart(sourceCursor, plan);
  }

  public Cursor prepare() {
    // With no source set, prepare succeeds at once without preparing details.
    if (noResult)
      return this;
    int i = 0;
    boolean success = true;
    // Every detail is prepared even after one fails, so each one ends up either ready or
    // discarded.
    for (i = 0; i < cursors.length; i++)
      if (!prepareDetail(i))
        success = false;

    if (success)
      success = fitsInSortMemory();
    if (success)
      success = initCursors();
    if (!success)
      flushJoinParts();
    return success ? this : null;
  }

  private boolean prepareDetail(int i) {
    Cursor detail = details[i];
    if (i > 0)
      detail = detail.original;
    if (detail.prepare() != null)
      return true;
    // A detail that fails to prepare is discarded and cleared, so flushJoinParts skips it.
    details[i] = null;
    detail.discard();
    return false;
  }

  final void flushJoinParts() {
    if (joinPlanner != null) {
      for (int i = 0; i < cursors.length; i++) {
        if (details[i] != null) {
          details[i].addJoinPart(joinPlanner);
          details[i] = null;
        }
      }

      joinPlanner.addPredicate(pending);
    }
    // pending is dropped even without a planner, so its predicates are handed over at most once.
    pending = null;
  }

  final boolean initCursors() {
    try {
      cursors[0] = details[0];
      for (int i = 1; i < cursors.length; i++)
        cursors[i] = details[i].prepare();

    } catch (OutOfMemoryError e) {
      closeExtraCursors();
      return false;
    }
    init();
    return true;
  }

  private final void closeExtraCursors() {
    for (int i = 1; i < cursors.length; i++)
      if (cursors[i] != null) {
        cursors[i].close();
        cursors[i] = null;
      }

  }

  private boolean fitsInSortMemory() {
    int memory = ((StoreAccess) context).sqlHelp.getSortMemory();
    long sortNeed = 0L;
    for (int i = 1; i < cursors.length; i++)
      sortNeed += JoinPart.estimateSize(details[i].original);

    // Sizes are summed in a long. The test is strict, so estimates of 400 and 600 against 1000 of
    // sort memory fail.
    return sortNeed < (long) memory;
  }

  public void discard() {
    if (details[0] != null)
      details[0].discard();
    for (int i = 1; i < details.length; i++)
      if (details[i] != null)
        details[i].original.discard();

    plan = context.releaseParams(plan);
  }

  void setSource(Cursor src) {
    if (src == null) {
      // A null source marks the cursor as producing no result.
      noResult = true;
    } else {
      sourceCursor = src;
      noResult = false;
    }
  }

  SortJoinCursor(ExecContext ctx, JoinPart planner, Cursor cursors[], int keyParamCounts[],
                 int keyTableRecs[], int numDetails, boolean leftJoin, ExprList pending,
                 ParamVisitor plan) {
    super(null, cursors, keyParamCounts, keyTableRecs, numDetails, leftJoin);
    context = ctx;
    joinPlanner = planner;
    this.plan = plan;
    this.pending = pending;
  }
}
