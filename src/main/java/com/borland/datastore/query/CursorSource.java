/*
 * Wraps an underlying cursor for one query table and, on each execution, reads rows through an
 * index table, through a locate cursor over the leading key columns, or by scanning the original
 * cursor. Column binding expressions are merged into one key per column, keys with a cursor node
 * are moved to the front and sorted, and whatever the chosen path does not consume becomes the
 * residual filter tested on every row. prepare must run before navigation: it initialises the key
 * columns once and then either refreshes the current path with new parameter values or picks a new
 * one. A non-zero statusFlags makes next, first and getRowCount report no rows. The class also
 * serves as RowContext, so expressions read values from the active cursor's current row.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlLocateCursor;
import com.borland.datastore.SqlProjectionCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

class CursorSource extends SqlProjectionCursor implements RowContext {
  /**
   * Shared zero-length answer from getKeyColumnNames when the result is known to be empty.
   */
  private static final String[] EMPTY_NAMES = new String[0];
  private ExecContext context;
  private ExprTable indexTable;
  /**
   * baseFilter comes from the constructor; extraFilter collects bindings produced while merging or
   * rebinding keys; filterExpr caches their conjunction with the unused keys and is reset to null
   * so combinedFilter rebuilds it.
   */
  private Expr baseFilter, filterExpr, extraFilter, residual, condition;
  private ExprList keyExprs;
  private ExprList columnExprs;
  /**
   * IndexSpec.EMPTY means keys and index candidates are not built yet; null means built with no
   * usable index; otherwise a chain of candidates linked through next.
   */
  private IndexSpec indexSpec;
  private RefList keyList;
  private Column[] columns;
  private SqlLocateCursor locateCursor;
  /**
   * Null means rows are not locked; getStatusFlags sets TRUE or FALSE from its nowait argument,
   * and acceptCurrentRow then locks each accepted row.
   */
  private Boolean lockForUpdate;
  private JoinPart joinPart;
  /**
   * Set when a merged key is parameterized, so its filters must be rebound when the context mode
   * changes.
   */
  private boolean dirty;
  private boolean prepared;
  private boolean hasCalcKey;
  /**
   * Bit 1 is cleared by tryRefresh and recomputed from new parameter values; the value 2 is left
   * in place and makes ensureSourceChosen return at once.
   */
  private int statusFlags;
  /**
   * Number of leading keyExprs entries that have a cursor node and feed the locate cursor.
   */
  private int locateCount;
  /**
   * Context mode at the last binding; rebindKeyFilters does nothing while it matches.
   */
  private int lastMode;
  private int joinMapSlot;

  private String indexName;
  private int indexNumber;

  private Cursor activeCursor;

  /**
   * Row count above which tryRefresh gives up the current index table so chooseSource compares all
   * specs again; starts at zero and grows in setupIndexCursor.
   */
  private long indexRowThreshold;

  // Returns the residual filter applied to the rows of the active cursor;
  // may be null.
  Expr getResidual() {
    return residual;
  }

  // True when neither an index table nor calculated keys are in use.
  boolean isSimpleSource() {
    return indexTable == null && !hasCalcKey;
  }

  /**
   * Moves keys with a cursor node to the front in place and returns how many there are. Example:
   * [a, B, c, D] with B and D having nodes becomes [B, D, c, a] and returns 2; the order of the
   * other keys is not kept.
   */
  private static final int partitionCursorNodes(ExprList keyExprs) {
    int count = 0;
    if (keyExprs != null) {
      for (int i = 0; i < keyExprs.count; ++i) {
        if (keyExprs.items[i].getCursorNode() != null) {
          if (count < i) {
            Expr temp = keyExprs.items[count];
            keyExprs.items[count] = keyExprs.items[i];
            keyExprs.items[i] = temp;
          }
          ++count;
        }
      }
    }
    return count;
  }

  /**
   * The cached filterExpr is invalidated only when there was an extra filter to drop.
   */
  private void clearExtraFilter() {
    if (extraFilter != null) {
      filterExpr = null;
    }
    extraFilter = null;
  }

  /**
   * Null is ignored; the first addition invalidates filterExpr, later ones are ANDed onto
   * extraFilter.
   */
  private void addExtraFilter(Expr expr) {
    if (expr != null) {
      if (extraFilter == null) {
        extraFilter = expr;
        filterExpr = null;
      } else {
        extraFilter = context.plan.makeAnd(0, extraFilter, expr);
      }
    }
  }

/**
 * Rebinds the key bindings that follow the locate keys whenever the
 * context mode has changed.
 */
  private final void rebindKeyFilters() {
    // Bindings depend on the context mode, so an unchanged mode means the existing extra filters
    // still hold.
    if (lastMode == context.mode) {
      return;
    }
    lastMode = context.mode;
    clearExtraFilter();
    // Only keys after the locate keys are rebound; prepareLocate reloads the locate keys itself.
    for (int i = locateCount; i < keyExprs.count; ++i) {
      Expr keyExpr = keyExprs.items[i];
      if (ColumnType.needsRebind(keyExpr.flags)) {
        ExprDescriptor currentExpr = keyExpr.getColumnRef();
        // The flag bit is cleared first and set again only when a plain binding is re-added below.
        currentExpr.flags &= ~0x4000000;
        int columnOrd = currentExpr.getResultColumn().column.ordinal;
        // Every column expression on the same column is bound against the key again.
        for (int j = 0; j < columnExprs.count; ++j) {
          Expr columnExpr = columnExprs.items[j];
          if (columnExpr.getResultColumn().column.ordinal == columnOrd) {
            if (!ColumnType.isBetween(currentExpr.flags)) {
              addExtraFilter(columnExpr.bind(context, currentExpr));
              currentExpr.flags |= 0x4000000;
            }
            else {
              Expr outExpr = context.plan.makeBetween(columnExpr.position, (Expr)null, (Expr)null, (Expr)null);
              ExprDescriptor outDes = outExpr.getColumnRef();
              addExtraFilter(columnExpr.bind(context, outDes));
              // A between range whose bounds are out of order marks the result empty with bit 1,
              // which the next refresh clears and recomputes.
              if (!outDes.checkOrder(context, currentExpr)) {
                statusFlags |= 1;
              }
            }
          }
        }
      }
    }
  }

/**
 * Merges the key binding at i with another binding k on the same column.
 */
  private final void mergeKeyExpr(int i, Expr k, boolean dsLoad) {
    Expr keyExpr = keyExprs.items[i];
    // The key becomes a between descriptor: the key itself if it already is one, otherwise a new
    // one bound from the key below.
    ExprDescriptor outDes =
        (ColumnType.isBetween(keyExpr.flags) ? keyExpr : context.plan.makeBetween(keyExpr.position, (Expr)null, (Expr)null, (Expr)null)).
        getColumnRef();

    // Without a data-source load, a side that is still unbound defers binding; the flags of both
    // sides are merged onto the descriptor instead.
    if (!dsLoad && (ColumnType.isUnbound(outDes.flags) || ColumnType.isUnbound(k.flags))) {
      outDes.flags |= (k.flags|keyExpr.flags)| 0x4000000;
    }
    else {
      if (!ColumnType.isBetween(keyExpr.flags)) {
        addExtraFilter(keyExpr.bind(context, outDes));
      }
      Expr otherExpr = context.plan.makeBetween(k.position, (Expr)null, (Expr)null, (Expr)null);
      ExprDescriptor otherDes = otherExpr.getColumnRef();
      Expr extra = k.bind(context, otherDes);
      addExtraFilter(extra);
      // Contradictory bounds mean no row can match: bit 1 when parameter-dependent so it can be
      // recomputed, otherwise 2, which persists.
      if (!otherDes.checkOrder(context, outDes)) {
        statusFlags |= (ColumnType.isParameterized(outDes.flags))
            ? 1 : 2;
      }
    }
    if (ColumnType.isParameterized(outDes.flags)) {
      dirty = true; // parameter values require a rebind later
    }
    // The merged descriptor replaces the original key so each column keeps a single entry.
    keyExprs.items[i] = outDes;
  }

/**
 * Checks columnExpr expressions against keyExprs to detect redundant key
 * bindings and to construct completely redundant bindings that simply
 * become filters.
 */
  private final void buildKeyList(boolean dsLoad) {
    // The list is reused between builds; extra filters and the dirty state start over with it.
    if (keyExprs != null) {
      keyExprs.clear();
    }
    else {
      keyExprs = context.newExprList();
    }
    clearExtraFilter();
    dirty = false;
    // Example: column expressions on ordinals 3, 1, 3 yield two keys, the first merged from both
    // ordinal-3 expressions, the second for ordinal 1.
    for (int i = 0; i < columnExprs.count; ++i) {
      Expr columnExpr = columnExprs.items[i];
      int j;
      for (j = 0; j < keyExprs.count; ++j) {
        Expr keyExpr = keyExprs.items[j];
        int columnOrd = keyExpr.getResultColumn().column.ordinal;
        if (columnExpr.getResultColumn().column.ordinal == columnOrd) {
          mergeKeyExpr(j, columnExpr, dsLoad);
          break;
        }
      }
      if (j == keyExprs.count) {
        keyExprs.add(columnExpr);
      }
    }
    lastMode = context.mode;
  }

/**
 * Evaluates the low and high bound of keyExpr and stores them in the
 * context variants at context_counter and context_counter + loadedArgs.
 */
  private final void loadKeyValue(Expr keyExpr, int context_counter, int loadedArgs, boolean equalsOnly, IndexSpec ourIndexSpec) {
    // The low bound goes to slot context_counter and the high bound to context_counter +
    // loadedArgs; with 3 keys, key 1 uses slots 1 and 4.
    context.ensureVariants(loadedArgs);
    ComparisonExpr betweenExpr = keyExpr.getSourceNode();
    ExprDescriptor outDes = keyExpr.getColumnRef();
    ColumnExpr resultCd = keyExpr.getResultColumn();
    if (betweenExpr != null) {
      ((ValueComparison) betweenExpr).value.evaluate(context);
      // A null key value matches nothing, so the result is marked empty.
      if (context.current.isNull()) {
        statusFlags |= (ColumnType.isParameterized(((Expr) betweenExpr).flags))
            ? 1 : 2;
      }
      // Parameterized numeric values are coerced to the column's precision and scale; a
      // non-negative result turns the value into an unassigned null, and zero also sets bit 1.
      if (ColumnType.isParameterized(((Expr) betweenExpr).flags) &&
          ColumnType.isNumeric(context.current.getType())) {
        int result = TypeCoercer.coerce(context.current,
                                                      betweenExpr.operator -
                                                      27,
                                                      resultCd.column.type.precision,
                                                      resultCd.column.type.scale,
                                                      resultCd.position);
        if (result >= 0) {
          context.current.setUnassignedNull();
          if (result == 0) {
            statusFlags |= 1;
          }
        }
      }
      // Cases 25 and 26 store a null low bound and the value as high bound, 28 and 29 the reverse,
      // 27 the value as low and, unless equalsOnly, also as high; any other operator is an
      // internal error.
      switch (betweenExpr.operator) {
        case 25:
        case 26:
          context.setVariant(context_counter, Variant.nullVariant);
          context.setVariant(context_counter + loadedArgs, context.current);
          break;
        case 27:
          context.setVariant(context_counter, context.current);
          if (!equalsOnly) {
            context.setVariant(context_counter + loadedArgs, context.current);
          }
          break;
        case 28:
        case 29:
          context.setVariant(context_counter, context.current);
          context.setVariant(context_counter + loadedArgs, Variant.nullVariant);
          break;
        default:
          QueryError.internal();
      }
    }
    else {
      // With no descriptor yet, a fresh between descriptor is bound here, and the spec's keys are
      // bound again when binding yields an extra expression.
      if (outDes == null) { // still not initialized?
        Expr outExpr = context.plan.makeBetween(0, (Expr)null, (Expr)null, (Expr)null);
        outDes = outExpr.getColumnRef();
        Expr extra = keyExpr.bind(context, outDes);
        if (extra != null) {
          ourIndexSpec.bindKey(keyExprs, ourIndexSpec.keyCount, true);
          ourIndexSpec.bindKey(keyExprs, context_counter, true);
        }
      }
      // calculate the outDes.low
      outDes.low.evaluate(context);
      if (context.current.isNull()) {
        statusFlags |= (ColumnType.isParameterized(outDes.low.flags))
            ? 1 : 2;
      }
      if (ColumnType.isParameterized(outDes.low.flags) &&
          ColumnType.isNumeric(context.current.getType())) {
        int result = TypeCoercer.coerce(context.current,
                                                      outDes.loOp - 27,
                                                      resultCd.column.type.precision,
                                                      resultCd.column.type.scale,
                                                      outDes.position);
        if (result >= 0) {
          context.current.setUnassignedNull();
          if (result == 0) {
            statusFlags |= 1;
          }
        }
      }
      context.setVariant(context_counter, context.current);
      // calculate the outDes.high
      outDes.high.evaluate(context);
      if (context.current.isNull()) {
        statusFlags |= (ColumnType.isParameterized(outDes.high.flags))
            ? 1 : 2;
      }
      if (ColumnType.isParameterized(outDes.high.flags) &&
          ColumnType.isNumeric(context.current.getType())) {
        int result = TypeCoercer.coerce(context.current,
                                                      outDes.hiOp - 27,
                                                      resultCd.column.type.precision,
                                                      resultCd.column.type.scale,
                                                      outDes.position);
        if (result >= 0) {
          context.current.setUnassignedNull();
          if (result == 0) {
            statusFlags |= 1;
          }
        }
      }
      context.setVariant(context_counter + loadedArgs, context.current);
    }
  }

/**
 * Evaluates every index spec of the chain and opens the index table on the
 * one with the fewest rows.
 * @return boolean
 */
  private boolean setupIndexCursor() {
    if (indexSpec == null) {
      return false;
    }

    ((QueryState)context).bestIndex.spec = null;
    for (IndexSpec index = indexSpec; index != null; index = index.next) {
      evaluateSpec(index);
    }
    if (((QueryState)context).bestIndex.spec == null) {
      return false;
    }
    long count = ((QueryState)context).bestIndex.getRowCount();

    // raise the threshold used by later refreshes when several specs compete
    if (count > indexRowThreshold &&
        indexSpec != null && indexSpec.next != null) {
      if (count < 10) {
        indexRowThreshold = 10;
      }
      else {
        indexRowThreshold += 2 + (count - indexRowThreshold) / 2;
      }
    }

    // Created once and reused; mkIndexCursor fills it from the winning candidate.
    if (indexTable == null) {
      indexTable = new ExprTable();
    }
    ((QueryState)context).sqlHelp.mkIndexCursor(indexTable, original, ((QueryState)context).bestIndex);
    indexTable.spec = ((QueryState)context).bestIndex.spec;
    return true;
  }

  private final void openIndexCursor(ExprTable statistic) {
    IndexSpec index = statistic.spec;
    context.ensureVariants(index.complete ? index.keyCount * 2: index.keyCount);
    // Each key's bounds are loaded into the shared context variants in spec order, picked through
    // keyIndexes.
    for (int i = 0; i < index.keyCount; ++i) {
      Expr keyExpr = keyExprs.items[index.keyIndexes[i]];
      loadKeyValue(keyExpr, i, index.keyCount, index.complete, index);
    }
    // No physical index gives an IR cursor, a complete spec a unique lookup, and otherwise a range
    // cursor set up from the last key.
    if (index.index == null) {
      Expr keyExpr = keyExprs.items[index.keyIndexes[0]];
      ((QueryState)context).sqlHelp.setIRCursor(statistic, original, ((QueryState)context).variants,
                              index.keyCount, keyExpr.isSimple(),
                              keyExpr.isEvaluable(), index.complete);
    }
    else if (index.complete) {
      ((QueryState)context).sqlHelp.setUniqueCursor(statistic, index.
          index, ((QueryState)context).variants, index.keyCount);
    }
    else {
      Expr keyExpr =
          keyExprs.items[index.keyIndexes[index.keyCount - 1]];
      ((QueryState)context).sqlHelp.setIndexCursor(statistic, index.index,
                                  ((QueryState)context).variants, index.keyCount, index.keyCount,
                                  keyExpr.isSimple(),
                                  keyExpr.isEvaluable());
    }
  }

/**
 * Opens the candidate index cursor for the given spec and keeps it when it
 * yields fewer rows than the best one so far.
 * @param index the index to evaluate
 */
  private void evaluateSpec(IndexSpec index) {
    ((QueryState)context).candidateIndex.spec = index;
    openIndexCursor(((QueryState)context).candidateIndex);
    // The swap leaves whichever cursor has fewer rows in bestIndex, so after the loop in
    // setupIndexCursor it holds the smallest.
    if (((QueryState)context).bestIndex.getRowCount() > ((QueryState)context).candidateIndex.getRowCount()) {
      context.swapIndexCursors();
    }
  }

/**
 * Ensures that locateCursor has been created and loads it with the values
 * of the first locateCount key bindings.
 */
  private final Cursor prepareLocate() {
    if (locateCursor == null) {
      createLocateCursor();
    }
    // setup the locate cursor
    final RowVariant[] locateVariants = locateCursor.locateValues;
    final int[] locateOrdinals = locateCursor.locateOrdinals;
    // Values are copied from the context variants into the cursor's RowVariants by the same index
    // as the sorted keys.
    for (int i = 0; i < locateCount; ++i) {
      loadKeyValue(keyExprs.items[i], i, locateCount,
                   true, null);
      locateVariants[i].setVariant(((QueryState)context).variants[i]);
    }
    // With an index table the flags come from the best candidate; otherwise a tenth of the rows,
    // at least 20, is assumed: 1000 rows give 100, 50 rows give 20.
    if (indexTable != null) {
      locateCursor.isUnique = ((QueryState)context).bestIndex.isUnique;
      locateCursor.isEmpty = ((QueryState)context).bestIndex.isEmpty;
    }
    else {
      long availableRows = original.getRowCount();
      locateCursor.isUnique = false;
      locateCursor.isEmpty = false;
      locateCursor.setEstimatedRowCount
          (Math.max(availableRows/10, (long)20));
    }
    return locateCursor;
  }

/**
 * Order the keyExprs by their respective column number, such that then the
 * locate cursor can be formed.
 */
  private final void sortKeysByOrdinal() {
    // Sorts the first locateCount keys by column ordinal, swapping in place. Example: ordinals 5,
    // 2, 7 become 2, 5, 7 after one swap.
    for (int i = 0; i < locateCount; ++i) {
      int columnOrd = keyOrdinal(keyExprs.items[i]);
      for (int j = i + 1; j < locateCount; ++j) {
        if (columnOrd > keyOrdinal(keyExprs.items[j])) {
          Expr temp = keyExprs.items[i];
          keyExprs.items[i] = keyExprs.items[j];
          keyExprs.items[j] = temp;
          columnOrd = keyOrdinal(keyExprs.items[i]);
        }
      }
    }
  }

  private static final int keyOrdinal(Expr key) {
    return key.getResultColumn().column.ordinal;
  }

/**
 * Creates the locateCursor over the columns of the first locateCount keys.
 */
  private final void createLocateCursor() {
    final RowVariant[] locateVariants = new
        RowVariant[locateCount];
    final int[] locateOrdinals = new int[
        locateCount];
    // Ordinals follow the sorted key order because prepareLocate fills values by the same index.
    for (int i = 0; i < locateCount; ++i) {
      locateOrdinals[i] = keyExprs.items[i].getResultColumn().
          column.ordinal;
      locateVariants[i] = new RowVariant();
    }
    locateCursor = ((QueryState)context).sqlHelp.createLocateCursor(original,
        locateOrdinals, locateVariants);
    locateCursor.init();
  }

/**
 * Rebuild the filterExpr that covers the part of the expression that has
 * not yet been used to locate.
 */
  private final void rebuildFilter() {
    Expr result = null;
    // Locate keys are skipped only once a locate cursor exists, since the locate then enforces
    // them.
    int start = (locateCursor != null) ? locateCount : 0;
    if (keyExprs != null && start < keyExprs.count) {
      for (int i = start; i < keyExprs.count; ++i) {
        result = (result == null) ? keyExprs.items[i]
            : context.plan.makeAnd(0, result, keyExprs.items[i]);
      }
    }
    if (extraFilter != null) {
      result = (result == null)
          ? extraFilter
          : context.plan.makeAnd(0, result, extraFilter);
    }
    if (baseFilter != null) {
      result = (result == null)
          ? baseFilter
          : context.plan.makeAnd(0, result, baseFilter);
    }
    filterExpr = result;
  }

/**
 * Construct the remaining filter, used if an index is to be used, but was
 * not used to interpret all column bindings.
 */
  private final Expr combinedFilter() {
    Expr result;
    // The spec's getExpr supplies the key conditions the index did not cover; the cached
    // filterExpr is not used on this path.
    if (activeCursor == indexTable) {
      result = indexTable.spec.getExpr(context, keyExprs);
      if (extraFilter != null) {
        result = (result == null)
            ? (extraFilter)
            : context.plan.makeAnd(0, result, extraFilter);
      }
      if (baseFilter != null) {
        result = (result == null)
            ? (baseFilter)
            : context.plan.makeAnd(0, result, baseFilter);
      }
      return result;
    }
    if (filterExpr == null) {
      rebuildFilter();
    }
    return filterExpr;
  }

  /**
   * Sets and returns a row estimate: an index table's count replaces the table count; locate keys
   * divide by 4, otherwise a residual filter divides by 2, never below 1. Example: 1000 rows with
   * locate keys give 250, with only a residual 500.
   */
  private final long estimateRows() {
    long rowCountEstimate = original.getRowCount();
    // A negative count means unknown, so the cursor's own estimate is taken unchanged.
    if (rowCountEstimate < 0) {
      rowCountEstimate = original.getEstimatedRowCount();
    }
    else {
      int shift = 0; // right shift applied to the row count
      if (indexTable != null) {
        rowCountEstimate = indexTable.getRowCount();
      }
      else if (locateCount > 0) {
        shift = 2;
      }
      if (shift == 0 && residual != null) {
        shift = 1;
      }
      if (rowCountEstimate > 0 && shift > 0) {
        rowCountEstimate = Math.max(rowCountEstimate >> shift, (long)1);
      }
    }
    setEstimatedRowCount(rowCountEstimate);
    return rowCountEstimate;
  }

  /**
   * True when the index table is not IR and the table has fewer than seven times the indexed rows.
   * Example: 100 total and 20 indexed give 100 < 140, true, and chooseSource then does not use the
   * index table.
   */
  private final boolean isIndexPreferred() {
    long totalRows = original.getRowCount();
    long indexedRows = indexTable.getRowCount();
    if (indexedRows < 0) {
      indexedRows = 0;
    }
    return (!indexTable.isIR &&
            (totalRows < (7 * indexedRows)));
  }

  /**
   * Every chooseSource starts over: empty status, access path, residual and both index candidate
   * slots are cleared.
   */
  private final void resetState() {
    statusFlags = 0;
    activeCursor = null;
    residual = null;
    ((QueryState)context).sqlHelp.resetIndexCursor(((QueryState)context).bestIndex);
    ((QueryState)context).sqlHelp.resetIndexCursor(((QueryState)context).candidateIndex);
  }

  void setCondition(Expr node) {
    condition = node;
  }

  /**
   * Evaluated with this object as row context; a false result overwrites statusFlags with 1 when
   * parameter-dependent, else 2.
   */
  private boolean conditionFails() {
    context.setRowContext(this);
    condition.evaluate(context);
    boolean result = !context.current.getBoolean();
    if (result) {
      statusFlags = ColumnType.isParameterized(condition.flags)
          ? 1 : 2;
    }
    return result;
  }

  /**
   * Builds keys lazily or rebinds them, picks the index table, then a locate cursor on table
   * sources with locate keys, otherwise the original cursor, and only then derives the residual
   * and the estimate.
   */
  private final void chooseSource() {
    resetState();

    if (indexSpec == IndexSpec.EMPTY) {
      buildIndexSpec(true);
    }
    else if (dirty) {
      rebindKeyFilters();
    }
    if (setupIndexCursor() && !isIndexPreferred()) {
      activeCursor = indexTable;
    }
    else if (locateCount > 0 && original.isTable()) {
      activeCursor = prepareLocate();
    }
    else {
      activeCursor = original;
    }
    residual = combinedFilter();
    estimateRows();
  }

  /**
   * Does nothing once built. Keys are merged, partitioned and sorted first because the index
   * lookup receives keyExprs and locateCount; indexNumber below zero searches any index, a name
   * selects one, otherwise indexSpec stays null.
   */
  private final void buildIndexSpec(boolean dsLoad) {
    if (indexSpec != IndexSpec.EMPTY) {
      return;
    }
    indexSpec = null;
    if (columnExprs != null && columnExprs.count > 0) {
      buildKeyList(dsLoad);
      locateCount = partitionCursorNodes(keyExprs);
      sortKeysByOrdinal();
      if (indexNumber < 0) {
        indexSpec = context.statementCache.findIndex(original, keyExprs, locateCount);
      }
      else if (indexName != null) {
        indexSpec = context.statementCache.findNamedIndex(original, indexNumber, indexName,
            keyExprs, locateCount);
      }
      else {
        return; // not requesting the use of an index
      }
    }
  }

  /**
   * The three non-zero results 224, 160 and 128 all have bit 0x80 set, so any non-zero result
   * records nowait in lockForUpdate; result 0 leaves locking unchanged.
   */
  final int getStatusFlags(boolean nowait) {
    if (indexSpec == IndexSpec.EMPTY) {
      buildIndexSpec(false);
    }
    int result;
    if (statusFlags != 0) {
      result = 224;
    }
    else if (indexSpec != null && indexSpec.complete) {
      result = 160;
    }
    else if (indexSpec == null && locateCount <= 0) {
      result = 0;
    }
    else {
      result = 128;
    }
    if ((result & 0x80) != 0) {
      lockForUpdate = nowait
          ? Boolean.TRUE
          : Boolean.FALSE;
    }
    return result;
  }

  /**
   * Reuses the current path with fresh key values; returning false makes ensureSourceChosen call
   * chooseSource.
   */
  private final boolean tryRefresh() {
    statusFlags &= ~1;
    if (dirty) {
      rebindKeyFilters();
    }
    if (indexTable != null) {
      openIndexCursor(indexTable);
      long indexEstimate = indexTable.getRowCount();
      // With several competing specs, a count above the threshold means the current choice may no
      // longer be the best.
      if (indexSpec != null && indexSpec.next != null &&
          indexEstimate > indexRowThreshold) {
        return false;
      }
      // As in chooseSource, a true isIndexPreferred leads to the locate cursor instead of the
      // index table.
      if (isIndexPreferred()) {
        activeCursor = prepareLocate();
      }
      else {
        activeCursor = indexTable;
      }
    }
    else if (locateCursor != null) {
      prepareLocate();
    }
    residual = combinedFilter();
    estimateRows();
    return true;
  }

  /**
   * The source is chosen first so the names match the current path; an empty result gives an empty
   * array and no usable key gives null.
   */
  public String[] getKeyColumnNames() {
    ensureSourceChosen();
    if (statusFlags != 0) {
      return CursorSource.EMPTY_NAMES;
    }
    if (indexTable != null && activeCursor == indexTable) {
      return indexTable.getKeyColumnNames();
    }
    if (locateCursor != null) {
      return locateCursor.getKeyColumnNames();
    }
    return null;
  }

  /**
   * A result known to be empty counts as unique.
   */
  final boolean isUniqueKey() {
    return (statusFlags != 0) ||
        (indexTable != null &&
         (indexTable.isUnique));
  }

  public void remap(boolean setIndex) {
    if (keyList != null) {
      keyList.remap(setIndex, 0, -1);
    }
    else {
      original.remap(setIndex);
    }
  }

  public void discard() {
    original.discard();
    // The spec is released only when it was built, then reset to EMPTY so it is not released
    // twice.
    if (indexSpec != IndexSpec.EMPTY) {
      context.releaseIndexSpec(indexSpec);
    }
    context.releaseExprList(columnExprs);
    context.releaseExprList(keyExprs);
    columnExprs = null;
    keyExprs = null;
    indexSpec = IndexSpec.EMPTY;
  }

  public void addJoinMap() {
    joinPart.mapSlot(joinMapSlot);
  }

  public void addJoinPart(Cursor owner) {
    // The join part gets its own copy of keyList, and the slot is mapped before the part is added.
    joinPart = (JoinPart)owner;
    RefList refs = context.newRefList();
    refs.addAll(keyList);
    joinPart.mapSlot(joinMapSlot);
    joinPart.addPart(this, refs);
  }

  /**
   * A status of exactly 2 is final and a failing condition stops here; otherwise the existing path
   * is refreshed and replaced only when none exists or tryRefresh gives up.
   */
  private void ensureSourceChosen() {
    if (statusFlags == 2) {
      return;
    }
    if (condition != null && conditionFails()) {
      return;
    }
    if (activeCursor == null || !tryRefresh()) {
      chooseSource();
    }
  }

/**
 * Prepares the underlying cursor, sets up the key columns on the first call
 * and chooses the access path.
 */
  public Cursor prepare() {
    Cursor preparedCursor = original.prepare();
    // When preparing yields a different cursor, the original is wrapped and the prepared one
    // appended, so later calls go through the wrapper.
    if (preparedCursor != original) {
      original = context.state.wrapCursor(context, original, false);
      ((QueryState)context).sqlHelp.append(original, preparedCursor);
      preparedCursor = original;
    }
    original.remap(true);
    // Key initialisation runs on the first prepare only; later calls only remap and choose the
    // source again.
    if (!prepared) {
      prepared = true;
      hasCalcKey = false;
      if (keyList == null) {
        init(original);
      }
      else {
        init(context.connection, original, keyList.count);
        for (int i = 0; i < keyList.count; ++i) {
          ResultColumn key = keyList.items[i];
          if (key.expression == null) {
            initKey(original, i, key.ordinal);
          }
          else {
            // Calculated keys need the column array built from keyList, indexed like it.
            if (columns == null) {
              getColumns();
            }
            initCalcKey(original, i, columns[i]);
            hasCalcKey = true;
          }
        }
        if (hasCalcKey) {
          initCalcs(columns);
        }
      }
    }
    ensureSourceChosen();
    return this;
  }

  final RefList getKeyList() {
    return keyList;
  }

  public long getThisInternalRow(int which) {
    return original.getThisInternalRow(which);
  }

  public Variant getAggValue(int which) {
    throw new RuntimeException("check this out");
  }

  public Variant getValue(ResultColumn key) {
    // A non-negative ordinal reads the column, an expression is evaluated into context.current,
    // and otherwise the active cursor's internal row is returned as a long.
    if (key.ordinal >= 0) {
      return activeCursor.getValue(key.ordinal);
    }
    if (key.expression != null) {
      key.expression.evaluate(context);
      return context.current;
    }
    // neither a column nor an expression: the internal row
    context.current.setLong(activeCursor.getThisInternalRow(0));
    return context.current;
  }

  public void calc(int i, Variant target) {
    keyList.items[i].expression.evaluate(context);
    target.setVariant(context.current);
  }

  public void close() {
    original.close();
  }

  private final boolean acceptCurrentRow() {
    context.setRowContext(this);
    // The residual is tested first; calculated keys are computed and the row locked only for rows
    // that pass.
    if (residual != null) {
      residual.evaluate(context);
      if (!context.current.getBoolean()) {
        return false;
      }
    }
    if (hasCalcKey) {
      calc();
    }
    if (lockForUpdate != null) {
      ((QueryState)context).sqlHelp.lockRow(original, lockForUpdate.
          booleanValue());
    }
    return true;
  }

  public boolean next() {
    if (statusFlags != 0) {
      return false;
    }
    while (activeCursor.next()) {
      if (acceptCurrentRow()) {
        return true;
      }
    }
    return false;
  }

  public boolean first() {
    if (statusFlags != 0) {
      return false;
    }
    // If the first row fails the residual, scanning continues with next until a row passes or the
    // cursor ends.
    if (!activeCursor.first()) {
      return false;
    }
    if (acceptCurrentRow()) {
      return true;
    }
    return next();
  }

  public long getRowCount() {
    if (statusFlags != 0) {
      return 0;
    }
    // An existing index table's count is used even when activeCursor is another cursor.
    // Non-positive counts pass through unchanged; with a residual the exact count is unknown, so
    // 500 rows give -1.
    long result = (indexTable != null)
        ? indexTable.getRowCount()
        : activeCursor.getRowCount();
    if (result <= 0) {
      return result;
    }
    if (residual != null) {
      return -1;
    }
    return result;
  }

/**
 * Returns the columns, taken from the underlying cursor or built once from
 * the key list.
 */
  public Column[] getColumns() {
    // Built once and cached; prepare relies on the same array for calculated keys.
    if (columns == null) {
      if (keyList == null) {
        columns = original.getColumns();
      }
      else {
        columns = new Column[keyList.count];
        for (int i = 0; i < columns.length; ++i) {
          columns[i] = keyList.items[i].ensureColumn();
        }
      }
    }
    return columns;
  }

  CursorSource(ExecContext context_, Cursor input_, ExprList columnExprs_,
               Expr baseFilter_, RefList keyList_, Expr condition_,
               int joinNumber) {
    context = context_;
    original = input_;
    columnExprs = columnExprs_;
    baseFilter = baseFilter_;
    // EMPTY defers building keys and index candidates until first needed; indexNumber -1 makes
    // buildIndexSpec search for any matching index.
    indexSpec = IndexSpec.EMPTY;
    indexNumber = -1;
    keyList = keyList_;
    condition = condition_;
    joinMapSlot = joinNumber;
  }
}
