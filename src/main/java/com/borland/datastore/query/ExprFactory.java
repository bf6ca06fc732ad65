/*
 * Filter expression that rejects a row as soon as its guard or any predicate flagged 0x8000000 is
 * false. create splits the condition list. initPredicates moves the flagged conditions into
 * predicates and folds the rest into guard. evaluate counts per predicate how often it runs and
 * how often it is false, and reorderPredicates turns those counts into rates that set the
 * evaluation order.
 */
package com.borland.datastore.query;

class ExprFactory extends Expr {

  double selectivity[];

  /**
   * Per predicate count of false results, indexed like predicates.
   */
  int passCount[];

  int evalCount[];

  /**
   * Indices into predicates in evaluation order; starts as the identity and is permuted by
   * reorderPredicates.
   */
  int order[];

  int counter;

  Expr predicates[];

  Expr guard;

  boolean outer;

  void emitCode(CodeBuffer codeBuf, int context) {
    int outerContext = context;
    // The emitLessCheck/emitGreaterCheck wrapping with context 5 is used only when more than one
    // term is written.
    if (predicates != null && (predicates.length > 1 || guard != null)) {
      outerContext = 5;
      emitLessCheck(codeBuf, context, outerContext);
    }
    if (guard != null)
      guard.emitCode(codeBuf, outerContext);
    if (predicates != null) {
      for (int i = 0; i < predicates.length; i++) {
        if (i > 0 || guard != null)
          codeBuf.emit(23);
        int order2 = order[i];
        predicates[order2].emitCode(codeBuf, outerContext);
      }

      if (predicates.length > 1 || guard != null)
        emitGreaterCheck(codeBuf, context, outerContext);
    }
  }

  private final void initPredicates(ExecContext ctx, int count, ExprList exprs) {
    predicates = new Expr[count];
    evalCount = new int[count];
    passCount = new int[count];
    selectivity = new double[count];
    order = new int[count];
    int count2 = 0;
    for (int i = 0; i < exprs.count; i++)
      if ((((Expr) exprs.items[i]).flags & 0x8000000) != 0) {
        predicates[count2] = exprs.items[i];
        order[count2] = count2;
        exprs.items[i] = null;
        count2++;
      }

    Expr rest = exprs.combineAll(ctx.plan);
    if (guard == null)
      guard = rest;
    else if (rest != null)
      guard = ctx.plan.combine(0, guard, rest);
  }

  private final void resetStats() {
    for (int k = 0; k < predicates.length; k++) {
      evalCount[k] = 0;
      passCount[k] = 0;
    }

    counter = 0;
  }

  // Sorts the predicates so that the ones that most often reject a row are tried first.
  private final void reorderPredicates() {
    // counter turns negative only by wrapping past Integer.MAX_VALUE. MIN_VALUE has its low 7 bits
    // clear, so evaluate calls this method then, and the stats restart.
    if (counter < 0) {
      resetStats();
      return;
    }
    for (int k = 0; k < predicates.length; k++)
      selectivity[k] = (double) evalCount[k] <= 0.0D ? 0.0D : (double) passCount[k] / (double) evalCount[k];

    // After pass k, order[k] holds the highest rate among position k and later, so order ends
    // sorted by descending rate.
    for (int k = 0; k < predicates.length; k++) {
      int minIndex = order[k];
      for (int m = k + 1; m < predicates.length; m++) {
        int mIndex = order[m];
        if (selectivity[minIndex] < selectivity[mIndex]) {
          order[k] = mIndex;
          order[m] = minIndex;
          minIndex = mIndex;
        }
      }

    }

  }

  void evaluate(ExecContext ctx) {
    boolean hasNull = false;
    if (guard != null) {
      guard.evaluate(ctx);
      // Unless outer is set, a null is only noted, since a later false term still makes the result
      // false.
      if (!outer && ctx.current.isNull())
        hasNull = true;
      else
      if (!ctx.current.getBoolean())
        return;
    }
    if (predicates != null) {
      counter++;
      // The mask keeps the low 7 bits, so reordering runs on every 128th row when there are at
      // least two predicates.
      if ((counter & 0x7f) == 0 && predicates.length > 1)
        reorderPredicates();
      for (int k = 0; k < predicates.length; k++) {
        int n = order[k];
        evalCount[n]++;
        predicates[n].evaluate(ctx);
        if (!outer && ctx.current.isNull())
          hasNull = true;
        else
        if (!ctx.current.getBoolean()) {
          passCount[n]++;
          return;
        }
      }

      // No term was false. Any null seen makes the result null; otherwise the last true value
      // stays in ctx.current.
      if (hasNull)
        ctx.current.setAssignedNull();
    }
  }

  Expr bindTo(ResolveContext ctx, int context) {
    return this;
  }

  static Expr create(ExecContext context, boolean outer, Expr extra, ExprList conditions) {
    
    // With no conditions, extra is returned as is, possibly null.
    if (conditions == null || conditions.count == 0)
      return extra;
    int predCount = 0;
    for (int i = 0; i < conditions.count; i++)
      if ((((Expr) conditions.items[i]).flags & 0x8000000) != 0)
        predCount++;

    if (predCount > 0)
      return new ExprFactory(context, outer, predCount, extra, conditions);
    Expr filter = conditions.combineChain(context.plan);
    if (extra == null)
      return filter;
    else
      return context.plan.combine(0, extra, filter);
  }

  private ExprFactory(ExecContext ctx, boolean outerRef, int predCount, Expr extra, ExprList conditions) {
    super(0);
    outer = outerRef;
    guard = extra;
    initPredicates(ctx, predCount, conditions);
  }
}
