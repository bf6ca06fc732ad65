/*
 * Turns a parsed SELECT node into an executable cursor in two stages: resolve() binds names,
 * analyzes GROUP BY, HAVING and join filters, and can rewrite the tree, and openCursor() then
 * builds the cursor pipeline. Resolution runs in a fixed order: sources, WHERE, GROUP BY, select
 * items, HAVING, select-list expansion, filter merging, keys, pending references, pushdown, and
 * finally output columns. The resolveState, firstUnresolved and pendingFilters fields are shared
 * by resolveGroupBy, noteOuterRef and addJoinFilter, so their call order decides which references
 * are rejected. At open time, descriptors with join filters take the sorted key-filter path; all
 * others take the per-conjunct union path. DISTINCT adds a final de-duplicating sort.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

/**
 * Query node for one SELECT block; it also rewrites itself by flattening single-source subqueries,
 * folding HAVING into WHERE and grouping pushed-down subqueries.
 */
class TableDescriptor extends QueryNode {
   // Original clause expressions
   boolean distinct;
   /**
    * Hidden columns are appended after the visible entries, so the visible ones are always the
    * first selectExprs.length - hiddenCount.
    */
   Expr[] selectExprs;
   Expr[] aggregateExprs;
   QueryNode[] sources;
   Expr whereExpr;
   Expr[] groupExprs;
   Expr havingExpr;

   // Output columns: select exprs minus hidden columns
   ColumnSet columns;

   // Parameter expressions which are not yet bound
   Expr[] pendingRefs;
   /**
    * Number of trailing selectExprs entries that are kept for internal references but left out of
    * the output ColumnSet.
    */
   int hiddenCount;

   /**
    * Non-null only after mergeJoinFilters finds pending filters; it selects the
    * buildJoinFilterCursor path in openCursor.
    */
   JoinFilter[] joinFilters;

   /**
    * Copied from the resolve scope and passed on to the inner descriptor built in
    * buildJoinFilterCursor.
    */
   boolean outerFlag;

   // Resolved flag: outer references
   boolean hasOuterRef;

   // Resolved flag: state of join filter/group by analysis
   int resolveState;
   /**
    * Earliest column reference that noteOuterRef saw in state 0 or 2; addJoinFilter reports it if
    * a filter arrives later.
    */
   ColumnExpr firstUnresolved;
   /**
    * Filters collected by addJoinFilter during resolution; mergeJoinFilters converts them into
    * joinFilters.
    */
   ExprList pendingFilters;
   /**
    * Set once by buildKeys; resolveSelect checks it so a rerun of resolve() does not rebuild the
    * select list.
    */
   boolean keysBuilt;

   /**
    * Kept by pushDownJoin only for a single-column ungrouped block with resolveState 3; once
    * active, prepare() delegates to it.
    */
   JoinKeyBinding keyBinding;
   /**
    * Subquery registered through setPushedDown; pushDownJoin consumes it and then clears it.
    */
   TableDescriptor pushedDown;

   /**
    * Consulted by acceptsRow only when the union path has exactly one conjunct.
    */
   RowFilter rowFilter;

   ResultColumn outputColumn;

   TableDescriptor asTable() {
      return this;
   }

   Identifier getId() {
      return null;
   }

   /**
    * Writes the block back out as a code sequence and appends each optional clause only when it is
    * set. List items are separated by code 11, and the alias is written only when identifier is
    * neither null nor Identifier.NONE, the value the constructor starts with.
    */
   void generate(CodeBuffer buf, int context) {
      // Uses the same leading code that getOpcode returns.
      buf.append(55);
      if (distinct)
         buf.append(80);

      for (int i = 0; i < selectExprs.length; ++i) {
         if (i > 0)
            buf.append(11);
         selectExprs[i].generate(buf, 0);
      }

      if (aggregateExprs != null) {
         buf.append(104);
         for (int i = 0; i < aggregateExprs.length; ++i) {
            if (i > 0)
               buf.append(11);
            aggregateExprs[i].generate(buf, 0);
         }
      }

      buf.append(56);
      for (int i = 0; i < sources.length; ++i) {
         if (i > 0)
            buf.append(11);
         sources[i].generate(buf, 0);
      }

      if (whereExpr != null) {
         buf.append(57);
         whereExpr.generate(buf, 0);
      }
      if (groupExprs != null) {
         buf.append(92);
         // GROUP BY opens with two codes, unlike the other clauses.
         buf.append(93);
         for (int i = 0; i < groupExprs.length; ++i) {
            if (i > 0)
               buf.append(11);
            groupExprs[i].generate(buf, 0);
         }
      }
      if (havingExpr != null) {
         buf.append(94);
         havingExpr.generate(buf, 0);
      }
      if (identifier != null && identifier != Identifier.NONE)
         appendAlias(buf);
   }

   int getOpcode() {
      return 55;
   }

   /**
    * Drops select entries whose result column is non-null with a zero refCount and renumbers the
    * survivors. For example, columns with refCounts [1, 0, null, 2] leave 3 entries, and the two
    * non-null ones get ordinals 0 and 2. Null columns are always kept because they carry no count.
    */
   private void trimHiddenColumns() {
      // Compute projection list
      int visible = 0;
      for (int i = 0; i < columns.columns.length; ++i) {
         if (columns.columns[i] == null || columns.columns[i].refCount > 0)
            ++visible;
      }
      if (visible < columns.columns.length) {

         // Copy visible selectExprs to new array
         Expr[] newSelectExprs = new Expr[visible];
         ResultColumn[] newColumns = new ResultColumn[visible];
         // j starts at -1 and is pre-incremented, so it is the next free slot in the compacted
         // arrays.
         for (int i = 0, j = -1; i < columns.columns.length; ++i) {
            if (columns.columns[i] == null || columns.columns[i].refCount > 0) {
               newSelectExprs[j = j + 1] = selectExprs[i];
               newColumns[j] = columns.columns[i];
               if (newColumns[j] != null)
                  newColumns[j].ordinal = j;
            }
         }
         selectExprs = newSelectExprs;
         columns.columns = newColumns;
      }
   }

   /**
    * With one conjunct, the row filter can reject the cursor; with none or several, every conjunct
    * is accepted.
    */
   private boolean acceptsRow(Cursor cursor, int count) {
      return count != 1 || (rowFilter == null || rowFilter.matches(cursor));
   }

   /**
    * Builds one cursor per WHERE conjunct over the opened sources. Each cursor is projected
    * through FilteredCursor, and when the scope ends up with several conjuncts they are combined
    * with a union-all.
    */
   private Cursor buildUnionCursor(ExecContext ctx) {
      if (columns != null)
         trimHiddenColumns();

      // The scope holds the source cursors and the conjunct visitors produced by binding WHERE; it
      // is released before returning.
      CursorScope scope = ctx.newScope(sources.length, true);

      // Open a cursor per source
      for (int i = 0; i < sources.length; ++i)
         scope.sources[i] = sources[i].openCursor(ctx, false);

      // Partition filters
      if (whereExpr != null)
         whereExpr.bind(scope);
      Cursor nextCursor = null;
      Cursor[] filterCursors = null;
      // When binding produced no conjunct, the whole WHERE, possibly null, becomes a single
      // conjunct, so the loop below runs at least once.
      if (scope.count == 0)
         scope.add(whereExpr);
      else if (scope.count > 1) {
         scope.compact();
         filterCursors = new Cursor[scope.count];
      }

      // For each conjunct
      for (int i = 0; i < scope.count; ++i) {
         ConjunctVisitor visitor = scope.visitors[i];
         Cursor currentCursor;
         // An empty visitor yields a null input cursor; one table opens sources[0] directly; more
         // tables are joined through per-table JoinInput objects.
         if (visitor.empty)
            currentCursor = null;
         else if (visitor.tableCount() == 1)
            currentCursor = visitor.open(0, sources[0]);
         else {
            int tableCount = visitor.tableCount();
            JoinInput[] inputs = new JoinInput[tableCount];
            for (int j = 0; j < tableCount; ++j)
               inputs[j] = visitor.input(j, sources);
            currentCursor = visitor.join(inputs);
         }
         // projected is true only for a lone conjunct whose cursor the row filter rejects.
         boolean projected =
            !acceptsRow(currentCursor, scope.count);
         nextCursor =
            new FilteredCursor(ctx, currentCursor, //
            selectExprs, null, null, columns, projected);

         // only used if more than one filter
         if (scope.count > 1)
            filterCursors[i] = nextCursor;
      }

      // Combine the conjunct cursors into a union
      if (scope.count > 1)
         nextCursor = CursorUnion.makeSimpleUnionAllCursor(ctx, filterCursors);

      ctx.releaseScope(scope);
      return nextCursor;
   }

   /**
    * Evaluates a block that has join filters and GROUP BY columns. It builds an inner select that
    * projects the group columns first, followed by one argument per join filter, sorts it on group
    * columns plus key columns, filters by key, and applies HAVING plus the final projection on
    * top.
    */
   private final Cursor buildJoinFilterCursor(ExecContext ctx) {

      ExprList elements = ctx.exprList();

      // Build projection
      int unsortedCount = (groupExprs != null ? groupExprs.length : 0);

      // GROUPBY columns
      RefList groupElements =
         (groupExprs != null ? ctx.newRefList() : null);

      // sortedCount grows by one at most, when at least one key filter exists, so the sort can use
      // one key column after the group columns.
      int sortedCount = unsortedCount;

      // Move unused filters and filters without an expression to the right,
      // key filters to the left
      int length = joinFilters.length;
      int j = length;
      int k = 0;
      int[] sorted = null;
      for (int i = 0; i < j; ++i) {
         JoinFilter filter = joinFilters[i];
         if (filter.count == 0) {
            --length;
            --j;
            if (length != i) {
               joinFilters[i] = joinFilters[length];
               joinFilters[length] = filter;
               --i;
            }
            continue;
         }
         if (filter.identifier == null) {
            if (--j != i) {
               joinFilters[i] = joinFilters[j];
               joinFilters[j] = filter;
               --i;
            }
         }
         else if (filter.isKey) {
            if (sortedCount == unsortedCount)
               ++sortedCount;
            if (k < i) {
               joinFilters[i] = joinFilters[k];
               joinFilters[k] = filter;
            }
            ++k;
         }
      }
      // With k key filters, all but the last get their own sorted pass. For example, k = 3 gives
      // extraKeys = 2, and k = 1 gives 0.
      int extraKeys = k > 1 ? k - 1 : 0;

      // Add temp columns for unprojected group by columns.
      // Create sorted cursor for projected columns.
      if (sortedCount > 0)
         sorted = new int[sortedCount];
      // groupElements and sorted are non-null here because unsortedCount > 0 implies groupExprs !=
      // null and sortedCount > 0.
      for (int i = 0; i < unsortedCount; ++i) {

         ParameterExpr param = groupExprs[i].asParam();

         ColumnExpr newColumn = param.column != null ? param.column.asColumn() : null;

         // Prepare to reference column or select expr.
         ResultColumn rc;
         // A fresh binding that projects this group column in the inner select.
         ExprBinding joinArg = ctx.plan.createBinding(0,
            (Expr) null, (Identifier) null).asBinding();

         // Resolved column param
         if (newColumn != null) {
            joinArg.column = newColumn;
            joinArg.expr.add(newColumn.resultColumn.expr);
            rc = newColumn.resultColumn;
         }
         // Unresolved column param
         else if (param.column != null) {
            joinArg.column = param.column;
            joinArg.expr.add(param.name);
            rc = new ResultColumn(null, -1);
         }
         // Index param.
         else {
            ExprBinding groupArg = joinArg;
            joinArg = selectExprs[param.index - 1].asBinding();

            // Bind param to private column in inner table.
            ColumnExpr column = ctx.plan.createColumn(0,
               joinArg.id, null, null, null, 0).asColumn();
            rc = column.resultColumn =
               new ResultColumn(joinArg.id, joinArg.expr, null, -1, -1);

            // Bind group by arg to select arg.
            groupArg.column = column;
            groupArg.expr.add(joinArg.expr);
            groupArg.id = column.identifier;
            selectExprs[param.index - 1] = groupArg;
         }

         // Add mapping from column to GROUPBY param.
         sorted[i] = elements.count;
         elements.add(joinArg);
         groupElements.add(rc);

      } // for each group element

      // Project join filter arguments.
      for (int i = 0; i < j; ++i) {
         JoinFilter filter = joinFilters[i];
         ExprBinding arg = ctx.plan.createBinding(0,
            filter.identifier, (Identifier) null).asBinding();
         arg.expr.addRange(filter.left, 0, filter.right);
         elements.add(arg);

         // Assign result index
         if (i < extraKeys)
            filter.level = unsortedCount + joinFilters.length - extraKeys + i;
         else
            filter.level = i - extraKeys + unsortedCount;
      }
      // Assign result index to filters moved to the right.
      for (int i = j; i < joinFilters.length; ++i)
         joinFilters[i].level = i - extraKeys + unsortedCount;

      // Create sorted inner join cursor
      TableDescriptor desc =
         ctx.plan.createSelect(0, false, elements, null, null, //
         whereExpr, null, null).asTable();
      // The inner descriptor shares this block's sources and outer flag, and always has a non-null
      // select array so buildUnionCursor can iterate it.
      desc.sources = sources;
      desc.outerFlag = outerFlag;
      if (desc.selectExprs == null)
         desc.selectExprs = new Expr[0];
      Cursor result = desc.buildUnionCursor(ctx);

      Cursor filterCursor;
      // With at most one key, a single sort and one KeyFilterCursor are enough.
      if (k <= 1) {

         // Sort projected cursor on group columns + join column.
         if (sorted != null) {

            // Adds the lone key column, at position unsortedCount, as the last sort column.
            if (k > 0)
               sorted[unsortedCount] = unsortedCount;
            Column[] ref = result.getColumns();
            result =
               SortedSource.create(ctx, result, ref, //
               ref, sorted, false, false);
         }

         filterCursor = new KeyFilterCursor(ctx, result, //
            j, unsortedCount, //
            groupElements, joinFilters, false, false);
      }
      else {
         // One sorted cursor per extra key, merged with the residual cursor.

         // Cache cursor in temp table for multi-filter access.
         Cursor[] filters = new Cursor[k];
         Cursor cached = ((QueryState) ctx).sqlHelp.//
         makeTempTable(result, 0, 0);
         Column[] ref = cached.getColumns();

         // Each extra key i is filtered on a sort by the group columns plus column unsortedCount +
         // i; the output goes into filters[i + 1], leaving slot 0 for the residual pass.
         for (int i = 0; i < extraKeys; ++i) {
            JoinFilter[] keyFilters = new JoinFilter[] {
               joinFilters[i],
            };
            Column[] keys = new Column[] {
               ref[unsortedCount + i],
            };

            // Sort on group projection + key column.
            int[] sort = new int[sorted.length];
            for (int g = 0; g < unsortedCount; ++g)
               sort[g] = sorted[g];
            sort[unsortedCount] = unsortedCount + i;
            SortedSource sorter = SortedSource.create(ctx, //
               cached, ref, keys, sort, true, true);

            KeyFilterCursor sliding = new KeyFilterCursor(ctx, //
               sorter, 1, unsortedCount, null, keyFilters, //
               true, true);

            filters[i + 1] = ((QueryState) ctx).sqlHelp.//
            makeTempTable(sliding, 0, 0);
         }

         // Filter on the remaining filters.
         int residualCount = length - extraKeys;
         int residualFilters = j - extraKeys;
         JoinFilter[] rcj = new JoinFilter[residualCount];
         Column[] columns = new Column[unsortedCount + residualFilters];
         System.arraycopy(joinFilters, extraKeys, rcj, 0, residualCount);
         System.arraycopy(ref, 0, columns, 0, unsortedCount);
         System.arraycopy(ref, unsortedCount + extraKeys, columns, //
            unsortedCount, residualFilters);
         sorted[unsortedCount] = unsortedCount + extraKeys;
         // Key-based filtering on the residual sort is used only when exactly one residual filter
         // remains.
         boolean useKeys =
            residualCount == 1;

         SortedSource sorter = SortedSource.create(ctx, cached, //
            ref, columns, sorted, useKeys, true);

         filters[0] =
            new KeyFilterCursor(ctx, sorter, //
            residualFilters, unsortedCount, //
            null, rcj, useKeys, false);

         // Merge all filtered cursors.
         filterCursor = new MergeCursor(//
            ctx, cached, filters, groupElements);
      }

      // Post-aggregate filter
      return new FilteredCursor(ctx, filterCursor, //
         selectExprs, havingExpr, null, columns, false);
   }

   /**
    * Chooses the join-filter path when mergeJoinFilters produced filters, otherwise the union
    * path. DISTINCT then sorts out duplicates, but only when there is at least one select column.
    */
   Cursor openCursor(ExecContext ctx, boolean evaluated) {
      Cursor result;
      if (joinFilters != null) {
         result = buildJoinFilterCursor(ctx);
      }
      else {
         result = buildUnionCursor(ctx);
      }
      if (distinct && selectExprs.length > 0) {
         result = SortedSource.distinct(ctx, result);
         // The distinct cursor reports this block's output columns as its table object.
         result.tableObj = columns;
      }
      return result;
   }

   /**
    * Spreads a level into group, WHERE and HAVING expressions and the sources. The value -999 is
    * treated as a reset and clears every source through QueryNode.resetAll instead.
    */
   void setLevel(int level) {
      Expr.setLevel(groupExprs, level);
      if (whereExpr != null)
         whereExpr.propagateLevel(level);
      if (havingExpr != null)
         havingExpr.propagateLevel(level);
      if (level == -999) {
         QueryNode.resetAll(sources);
      }
      else {
         Expr.setLevel(sources, level);
      }
   }

   /**
    * Resets with the -999 sentinel. A DISTINCT block counts every column as referenced, so it goes
    * through propagateLevel; otherwise only select entries with a positive refCount are reset.
    */
   void resetState() {
      int level = -999;
      if (distinct) {
         // See propagateLevel below
         propagateLevel(level);
      }
      else {
         if (selectExprs != null) {
            for (int i = 0; i < columns.columns.length; ++i) {
               if (columns.columns[i].refCount > 0)
                  selectExprs[i].propagateLevel(level);
            }
         }
         setLevel(level);
      }
   }

   /**
    * Increments refCount on every non-null output column so trimHiddenColumns keeps them all, then
    * sets the level on the select list and the rest of the block.
    */
   void propagateLevel(int level) {
      // Distinct clause references all columns
      if (columns != null) {
         for (int i = 0; i < columns.columns.length; ++i) {
            if (columns.columns[i] != null)
               ++columns.columns[i].refCount;
         }
      }
      Expr.setLevel(selectExprs, level);
      setLevel(level);
   }

   /**
    * Recursively clears the sources and zeroes filter counts. buildJoinFilterCursor moves
    * zero-count filters to the tail as unused until a later analysis counts them again.
    */
   void propagateClear() {
      for (int i = 0; i < sources.length; ++i) {
         sources[i].propagateClear();
      }
      // Clear previously analyzed filters.
      if (joinFilters != null) {
         for (int i = 0; i < joinFilters.length; ++i) {
            joinFilters[i].count = 0;
         }
      }
   }

   /**
    * Creates the output ColumnSet from the visible select entries. Entries bound to a source
    * column copy that column's ResultColumn and override its name, ordinal, index and identifiers;
    * all others get a new ResultColumn over their expression. Names in columnIds take precedence
    * over binding ids.
    */
   void buildColumns(ResolveContext scope) {
      int count = selectExprs.length - hiddenCount;
      ResultColumn[] refs = new ResultColumn[count];
      // Without a scope, as from getColumns, the level index is -1 and the table name falls back
      // to the alias only.
      int index = scope != null ? scope.level() : -1;
      Identifier tab = alias != null ? alias : (scope != null ? scope.name : null);
      for (int i = 0; i < count; ++i) {
         ExprBinding param = selectExprs[i].asBinding();
         ColumnExpr column = param.column.asColumn();
         // Column reference resolved to a source column
         if (column != null && column.resultColumn != null) {
            ResultColumn rc = new ResultColumn(column.resultColumn);
            rc.name = columnIds != null ? columnIds[i] : param.id;
            rc.ordinal = i;
            rc.index = index;
            rc.identifier = identifier;
            rc.alias = alias;
            refs[i] = rc;
         }
         else {
            ResultColumn rc = new ResultColumn(param.getName(), param.expr, null, i, index);
            rc.identifier = identifier;
            rc.alias = alias;
            if (columnIds != null)
               rc.name = columnIds[i];
            refs[i] = rc;
         }
      }
      columns = new ColumnSet(identifier, this, index, refs);
      columns.identifier = tab;
   }

   /**
    * Builds the columns lazily with no scope when they are requested before resolve() has set
    * them.
    */
   ColumnSet getColumns() {
      if (columns == null)
         buildColumns(null);
      return columns;
   }

   /**
    * An explicit column-name list must match the visible select count; otherwise error 55 is
    * raised at this node's position. The names are then pushed into the bindings.
    */
   private void checkColumnCount() {
      if (columnIds.length != (selectExprs.length - hiddenCount))
         QueryError.error(position, 55);
      for (int i = 0; i < columnIds.length; ++i) {
         ExprBinding id = selectExprs[i].asBinding();
         if (id != null)
            id.setId(columnIds[i]);
      }
   }

   /**
    * Sources must be resolved first so that WHERE, GROUP BY and the select items can find their
    * columns. Passing level -9 makes resolveSelect drop the select list. pushDownJoin may call
    * this method again with -7, after buildKeys has locked the select list.
    */
   void resolve(ResolveContext scope, int level) {
      resolveState = 0;
      // The depth is cleared for the body and restored before pushDownJoin.
      int depth = scope.setDepth(-1);

      // Resolve sources before select columns
      for (int i = 0; i < sources.length; ++i) {
         scope.reset();
         sources[i] = sources[i].resolveSource(scope, false, false, -10);
      }

      // Handle pending updates
      if (scope.hasPending) {
         scope.hasPending = false;
         scope.pendingFlag = true;
      }

      outerFlag = scope.outer;

      // resolveGroupBy must come before resolveItems because it sets resolveState, which
      // noteOuterRef and addJoinFilter then check for each select item.
      resolveWhere(scope);
      resolveGroupBy(scope);
      resolveItems(scope);

      // Prepare HAVING expr.
      if (havingExpr != null) {
         havingExpr = resolveClause(
            havingExpr, scope, 11, 94, 11);
      }

      resolveSelect(scope, level == -9);

      // Runs after HAVING is prepared because it may fold HAVING into WHERE.
      mergeJoinFilters(scope);

      // Placed after resolveSelect because "SELECT *" expansion changes selectExprs.length, which
      // checkColumnCount compares against.
      if (columnIds != null)
         checkColumnCount();

      buildKeys(scope);

      // Prepare unbound references
      if (pendingRefs != null) {
         resolvePendingRefs(scope);
      }

      // Restore depth
      scope.setDepth(depth);

      pushDownJoin(scope);

      // Set output columns after flattening
      if (columns == null || scope.changed) {
         if (scope.isEnabled())
            buildColumns(scope);
      }
   }

   /**
    * Runs once per descriptor: it feeds each visible select binding into a KeyCollector and sets
    * keysBuilt.
    */
   private final void buildKeys(ResolveContext scope) {
      if (!keysBuilt) {
         keysBuilt = true;
         int count = (selectExprs.length - hiddenCount);
         KeyCollector collector = new KeyCollector(count);
         for (int i = 0; i < count; ++i) {

            ExprBinding arg = selectExprs[i].asBinding();

            if (arg != null)
               collector.add(arg);
         }
      }
   }

   /**
    * Binds each pending parameter with index 0 to a select entry and stores its 1-based position
    * in index. A parameter with no match is either dropped, when the scope's column type is none,
    * or appended as a hidden select column. For example, with 3 entries the appended one gets
    * index 4 and hiddenCount grows by 1.
    */
   private final void resolvePendingRefs(ResolveContext scope) {
      ExprList refs = null;
      for (int i = 0; i < pendingRefs.length; ++i) {
         Expr arg = pendingRefs[i];
         ParameterExpr param = arg != null ? arg.asParam() : null;
         if (param != null && param.index == 0) {
            ColumnType level = scope.columnType(0);
            ParameterExpr newPending = param.prepare(scope, -6).asParam();
            ColumnExpr column = newPending.column.asColumn();
            if (column != null) {
               // Look for the column in the select list
               for (int j = 0; j < selectExprs.length && newPending.index == 0; ++j) {
                  ExprBinding binding = selectExprs[j].asBinding();
                  // An unresolved column is matched by name; a resolved one by sharing the same
                  // source ResultColumn.
                  if (column.resultColumn == null) {
                     if (column.identifier.equals(binding.id))
                        newPending.index = j + 1;
                  }
                  else {
                     ColumnExpr column2 = binding.column.asColumn();
                     if (column2 != null && column2.resultColumn == column.resultColumn)
                        newPending.index = j + 1;
                  }
               }
            }
            // Not in the select list
            if (newPending.index == 0) {
               if (column != null && column.resultColumn == null)
                  QueryError.unknownColumn(newPending.position, column.identifier);
               if (level.isNone())
                  pendingRefs[i] = null;
               else {
                  // Append as a hidden select column
                  if (refs == null)
                     refs = ExprList.fromArray(selectExprs);
                  refs.add(newPending);
                  newPending.index = refs.count;
                  ++hiddenCount;
               }
            }
         }
      }
      if (refs != null)
         selectExprs = ExprList.toExprArray(refs);
   }

   /**
    * Returns the 1-based position of the entry whose binding id has the same symbol, or -1 when
    * there is none.
    */
   private final int findResultIndex(Identifier id) {
      for (int i = 0; i < selectExprs.length; ++i) {
         if (id.symbol == selectExprs[i].asBinding().id.symbol)
            return i + 1;
      }
      return -1;
   }

   /**
    * Turns the collected filters into joinFilters. A block without join filters but with GROUP BY
    * or HAVING is marked DISTINCT, and its HAVING becomes an AND-ed part of WHERE carrying the
    * merged level of both.
    */
   private final void mergeJoinFilters(ResolveContext scope) {

      // Bind join filter expressions
      if (pendingFilters != null) {
         joinFilters = ExprList.toFilterArray(pendingFilters);
         pendingFilters = null;
      }

      // Flag DISTINCT of group by/having with no filters
      if (joinFilters == null && (groupExprs != null || havingExpr != null))
         distinct = true;

      // Fold HAVING into WHERE
      if (joinFilters == null && havingExpr != null) {

         if (whereExpr == null)
            whereExpr = havingExpr;
         else {
            int level =
               ColumnType.merge(
                  whereExpr.getLevel(),
                  havingExpr.getLevel());
            whereExpr = scope.expr.createAnd(0, //
               whereExpr, havingExpr);
            whereExpr.assignLevel(level);
         }
         havingExpr = null;
      }
   }

   /**
    * Writes one qualified, bound, prepared column reference for each non-hidden column starting at
    * offset and returns the count reserved. For "t.*" (subquery true) the count is one less, so
    * the first write reuses the placeholder's slot. For example, 3 visible columns with the
    * placeholder at 2 reserve 2 more slots, fill 2 to 4 and return 2.
    */
   private int addColumnsFrom(ResolveContext scope, Identifier ids, ColumnSet columns, //
         ExprList elements, int offset, boolean subquery) {

      int n = columns.columns.length;
      int visible = n - (subquery ? 1 : 0);
      for (int i = 0; i < n; ++i) {
         ResultColumn rc = columns.columns[i];
         if (rc.column != null && rc.column.isHidden())
            --visible;
      }
      elements.reserve(offset, visible);

      for (int i = 0; i < n; ++i) {

         // Create fully qualified column ref to each entry.
         ResultColumn rc = columns.columns[i];
         if (rc.column == null || !rc.column.isHidden()) {
            // References are qualified by the given table id, or by each column's own identifier
            // when none is given.
            Identifier correlatedTable = ids != null ? ids : rc.identifier;

            Identifier columnId = rc.name;
            Expr e1 = scope.expr.createColumn(0, columnId, correlatedTable, //
               null, null, 0);
            // Wrap in binding
            Expr e2 = scope.expr.createBinding(//
               0, e1, columnId);
            ColumnExpr column = e1.asColumn();
            // Binds the reference directly to the known result column so it needs no lookup when
            // prepared.
            column.resultColumn = rc;
            column.queryNode = this;
            elements.refs[offset++] = e2.prepare(scope, -6);
            noteOuterRef(column);
         }
      }
      return visible;
   }

   /**
    * Builds the final select list once, before keysBuilt is set. An EXISTS subquery gets an empty
    * list, "SELECT *" expands every source's columns in order, and each "t.*" entry is replaced in
    * place by that table's columns.
    */
   private final void resolveSelect(//
   ResolveContext scope, boolean existsSubquery) {
      if (!keysBuilt) {

         // Build select list.
         if (existsSubquery) {
            if (selectExprs.length != 0)
               selectExprs = new Expr[0];
         }
         else {
            ExprList elements = ExprList.obtain();

            // SELECT * form: all columns of all sources.
            if (selectExprs.length == 0) {
               int offset = 0;
               for (int i = 0; i < sources.length; ++i) {
                  QueryNode source = sources[i];
                  ColumnSet columns = source.getColumns();
                  offset += addColumnsFrom(scope, source.getId(),
                     columns, elements, offset, false);
               }
            }
            else {
               elements.addAll(selectExprs);

               // For each select entry.
               for (int i = 0; i < elements.count; ++i) {

                  // Expand "t.*" entries.
                  Expr arg = elements.refs[i];
                  Expr column2 = arg.unwrap();
                  Expr arg2 = column2.getColumnRef();
                  ColumnExpr table = arg2.asColumn();
                  if (table != null && table.isPlaceholder()) {

                     ColumnBase found =
                        scope.scope.find(
                           table.correlatedName, null, table.qualifier);
                     // A placeholder whose table cannot be found in the scope is reported as a bad
                     // table reference.
                     if (found == null)
                        QueryError.badTable(table.position, table.correlatedName, table.qualifier, 84);

                     ColumnSet columnSet = found.columnSet();
                     // Advances i past the inserted columns; with the loop's ++i, scanning resumes
                     // after the last one.
                     i += addColumnsFrom(scope, table.correlatedName, //
                        columnSet, elements, i, true);

                  }

               }
            }
            selectExprs = ExprList.toExprArray(elements);
         }
      }
   }

   /**
    * While a pushed-down key binding is active, references to this block resolve through it
    * instead.
    */
   Expr prepare(ResolveContext scope, int mode) {
      if (keyBinding != null && keyBinding.active) {
         return keyBinding.prepare(scope, mode);
      }
      return super.prepare(scope, mode);
   }

   /**
    * In two steps: first, this block offers itself as a pushdown target when it is a single-column
    * ungrouped block whose resolveState is 3; second, if another block registered with this one,
    * it rewrites the affected source into a grouped subquery and resolves again.
    */
   private final void pushDownJoin(ResolveContext scope) {
      // Relink resolved join
      if (keyBinding != null) {
         if (keyBinding.target != null
            && resolveState == 3
            && selectExprs != null && selectExprs.length == 1
            && groupExprs == null)
            keyBinding.target.setPushedDown(this);
         else
            keyBinding = null;
      }

      // Complete pushed down subquery
      if (pushedDown != null) {

         // keys.index picks the source that the pushed-down subquery is joined on.
         JoinKeyBinding keys = pushedDown.keyBinding;
         ColumnBinding source = sources[keys.index].getBinding();

         source.cursor.reset();
         // Level 0 with refCount increments marks all output columns as used before the outer
         // references are collected.
         propagateLevel(0);

         RefList outerRefs = new RefList(10);
         source.cursor.collect(outerRefs);
         // refCount is 1 when the last collected reference has ordinal -2. The group array is then
         // one shorter, and the key column written below takes that reference's slot. For example,
         // 2 references with the last at -2 give 3 select entries and 2 group entries, with the
         // key at index 1.
         int refCount = (outerRefs.count > 0 && outerRefs.items[//
         outerRefs.count - 1].ordinal == -2
         ? 1 : 0);

         TableDescriptor oq = new TableDescriptor(pushedDown.position,
            false, null, null, null, null, null, null);
         oq.selectExprs = new Expr[outerRefs.count + 1];
         oq.groupExprs = new Expr[outerRefs.count + 1 - refCount];

         for (int i = 0; i < outerRefs.count; ++i) {

            // Create local column for outer reference.
            ResultColumn outerRc = outerRefs.items[i];
            int flag =
               outerRc.ordinal == -2
               ? 251 : 0;
            ColumnExpr local =
               new ColumnExpr(0, outerRc.name,
               source.getId(), null, null, flag);

            // Create local column binding.
            oq.selectExprs[i] = new ExprBinding(0,
               local, local.identifier);
            oq.groupExprs[i] = new ParameterExpr(0, local, 0, false);
         }

         // Add subquery aggregate to projection.
         Identifier temp = Identifier.TEMP;
         ExprBinding subAgg = pushedDown.
            selectExprs[0].asBinding();
         subAgg.id = temp;
         oq.selectExprs[outerRefs.count] = subAgg;

         // Redirect join key.
         oq.identifier = source.getId();
         keys.name = temp;
         keys.correlatedName = oq.identifier;

         // Add grouping column for subquery
         ColumnBase cb = source.cursor.keyColumn();
         ColumnExpr local0 =
            new ColumnExpr(0, cb.name, source.getId(),
               null, null, 251);
         oq.groupExprs[outerRefs.count - refCount] = //
            new ParameterExpr(0, local0, 0, false);

         // The grouped subquery reads the pushed-down subquery's sources plus the original source
         // as the last one.
         oq.sources = new QueryNode[pushedDown.sources.length + 1];
         for (int i = 0; i < pushedDown.sources.length; ++i) {
            oq.sources[i] = pushedDown.sources[i];
         }
         oq.sources[pushedDown.sources.length] = source;

         oq.whereExpr = pushedDown.whereExpr;

         // Move filters on the source into the subquery
         if (whereExpr != null) {

            FilterVisitor visitor =
               new FilterVisitor(scope.rewrite, keys.index);
            whereExpr.accept(visitor);
            if (visitor.result != null) {

               visitor.result.combine(oq.whereExpr);
               oq.whereExpr =
                  visitor.result.finish(scope.expr);
               whereExpr =
                  (visitor.remaining != null //
                  ? visitor.remaining.finish(scope.expr) : null);
            }
            visitor.done();
         }

         // Replace source with the grouped subquery
         sources[keys.index] = oq;
         pushedDown = null;

         // From now on, prepare() routes references through the redirected key.
         keys.active = true;

         // Unlock and rerun resolve()
         scope.setEnabled(true);
         scope.scope.lock(//
            scope.scope.count, true);
         scope.pending.lock(//
            scope.pending.count, true);
         try {
            resolve(scope, -7);
         }
         finally {
            scope.setEnabled(false);
         }
      }
   }

   /**
    * Only the first registered subquery is kept; any later one loses its key binding so it is not
    * pushed down.
    */
   void setPushedDown(TableDescriptor node) {
      if (pushedDown == null) {
         pushedDown = node;
      }
      else {
         node.keyBinding = null;
      }
   }

   /**
    * Drops the key binding as soon as a column reference it does not allow is seen.
    */
   void checkKeyBinding(ColumnExpr column) {
      if (keyBinding != null &&
         !keyBinding.allows(column))
         keyBinding = null;
   }

   void initKeyBinding() {
      keyBinding = new JoinKeyBinding();
   }

   /**
    * Records an outer reference and checks it against the state of GROUP BY analysis. References
    * to aggregated columns, or any reference in state 4, are accepted. In state 3 the reference is
    * rejected at once; in the other states the first one is remembered and resolveState becomes 1,
    * so a later join filter can report it.
    */
   void noteOuterRef(ColumnExpr column) {
      super.noteOuterRef(column);

      if (column.level > 0)
         hasOuterRef = true;

      // Allow references to aggregated columns
      if (column.resultColumn.isAggregated
         || resolveState == 4) {
         return;
      }

      if (resolveState == 3) {
         QueryError.invalidReference(
            column.getPosition(), column.identifier);
      }

      // Detect first problem, report later
      if (firstUnresolved == null) {
         resolveState = 1;
         firstUnresolved = column;
      }
   }

   /**
    * Join filters are rejected in state 0 or 4, and in state 1 the remembered unresolved column is
    * reported. Otherwise the state becomes 3 and the filter is queued for mergeJoinFilters.
    */
   void addJoinFilter(JoinFilter filter) {

      // Check valid input to join translation
      if (resolveState == 0
         || resolveState == 4) {
         QueryError.errorAt(filter.getPosition());
      }
      if (resolveState == 1) {
         QueryError.invalidReference(firstUnresolved.getPosition(), firstUnresolved.identifier);
      }

      resolveState = 3;
      if (pendingFilters == null)
         pendingFilters = ExprList.obtain();
      pendingFilters.add(filter);
   }

   /**
    * Prepares every select item. Items holding a subquery run with resolveState 0 and then get
    * back the outer state and first unresolved column, so references inside the subquery do not
    * affect this block. The highest level seen across items is stored back into the scope's
    * current type.
    */
   private final void resolveItems(ResolveContext scope) {
      if (selectExprs != null) {
         ColumnType params = scope.currentType();
         int maxLevel = 0;
         int priorState = 0;
         ColumnExpr priorColumn = null;
         for (int i = 0; i < selectExprs.length; ++i) {
            Expr arg = selectExprs[i];
            // Subqueries are resolved with a fresh state,
            // restored afterwards.
            if (arg.hasSubquery()) {
               priorState = resolveState;
               priorColumn = firstUnresolved;
               resolveState = 0;
            }
            Expr result = arg.prepare(scope, -6);
            selectExprs[i] = result;
            if (arg.hasSubquery()) {
               resolveState = priorState;
               firstUnresolved = priorColumn;
            }
            maxLevel = ColumnType.merge(
               maxLevel, params.level);
         }
         params.level = maxLevel;
      }
   }

   /**
    * Returns the 1-based position of the select entry with the same symbol and marks that entry
    * used; an unknown name is reported and 0 is returned.
    */
   private final int indexOfColumn(ColumnExpr column) {
      for (int i = 0; i < selectExprs.length; ++i) {
         ExprBinding arg = selectExprs[i].asBinding();
         if (column.identifier.symbol == arg.id.symbol) {
            arg.used = true;
            return i + 1;
         }
      }
      QueryError.unknownColumn(column.position, column.identifier);
      return 0;
   }

   /**
    * Without GROUP BY the state becomes 2. With GROUP BY it is 4 while group expressions are
    * prepared, so noteOuterRef accepts every reference, and 3 afterwards, so later non-aggregated
    * references fail.
    */
   private final void resolveGroupBy(ResolveContext scope) {
      if (groupExprs == null) {
         resolveState = 2;
         firstUnresolved = null;
      }
      else {
         resolveState = 4;
         firstUnresolved = null;
         resolveClauseArray(groupExprs, scope, -6);

         // Inspect each column reference.
         for (int i = 0; i < groupExprs.length; ++i) {

            ParameterExpr param = groupExprs[i].asParam();
            ColumnExpr column = param.column != null
               ? param.column.asColumn() : null;

            if (column != null) {
               // A source column used in GROUP BY is flagged aggregated so select items may
               // reference it.
               ResultColumn rc = column.resultColumn;
               // Flag column reference as aggregated.
               if (rc != null)
                  rc.isAggregated = true;
               // rebind expression to select list
               else {
                  // A name with no source column is taken to be a select alias and becomes a
                  // positional reference.
                  param.column = null;
                  param.index = indexOfColumn(column);
               }
            }
            else if (param.column == null
               && (param.index <= 0
               || param.index > (selectExprs.length - hiddenCount))) {
               QueryError.badIndex(param.position, param.index,
                  92);
            }
         }
         resolveState = 3;
      }
   }

   /**
    * Prepares a clause in the given mode and reports it with clauseName when the scope rejects
    * checkMode.
    */
   private Expr resolveClause(
      Expr clause,
      ResolveContext scope, int mode,
      int clauseName, int checkMode)
   {
      if (clause == null)
         return null;
      Expr result = clause.prepare(scope, mode);
      if (!scope.check(checkMode)) {
         QueryError.badClause(position, clauseName, scope.columnType(0));
      }
      return result;
   }

   final void resolveWhere(ResolveContext scope) {
      if (whereExpr != null) {
         ColumnType top = scope.columnType(0);
         whereExpr =
            whereExpr.prepare(scope, 11);
         if (!scope.check(11)) {
            QueryError.badClause(position,
               57, top);
         }

         // Simplifies WHERE only when the scope's top column type is at level 0, and removes a
         // WHERE that simplifies to literal TRUE, so no filter is bound for it.
         if (top.level == 0) {
            whereExpr = whereExpr.simplify(scope);

            // Compact lone TRUE to null
            BooleanLiteral b = whereExpr.asLiteral();
            if (b != null && b.value)
               whereExpr = null;
         }
      }
   }

   void setRowFilter(RowFilter filter) {
      rowFilter = filter;
   }

   boolean isJoinable() {
      return true;
   }

   boolean isDistinct() {
      return distinct;
   }

   boolean hasAggregates() {
      return aggregateExprs != null;
   }

   /**
    * Flattens a chain of single-source subqueries into this block. The inner level is flattened
    * first; its select columns are mapped to their own source columns, this block's expressions
    * are remapped onto them, and the inner source and WHERE are taken over. It returns this
    * block's WHERE when inlining, otherwise whatever the inner call returned.
    */
   final Expr optimizeSource(ResolveContext scope, boolean inline, boolean onTop) {
      Expr replacement = null;
      // A condition holding true forces inlining.
      if (!inline && condition != null && condition.value)
         inline = true;

      TableDescriptor subquery = sources[0].asTable();
      if (subquery != null) {
         // An inner block with a condition is merged only at the top level.
         if (onTop || subquery.condition == null) {
            replacement =
               subquery.optimizeSource(scope, inline, onTop);

            ColumnSet inner = subquery.getColumns();

            // Map inner select columns to their source columns.
            for (int i = 0; i < inner.columns.length; ++i) {
               Expr ref = subquery.selectExprs[i];
               inner.columns[i] = columnOf(ref).resultColumn;
            }

            // Flatten select list
            for (int i = 0; i < selectExprs.length; ++i) {
               selectExprs[i].remapColumns(inner.columns);
            }

            // Flatten where clause
            if (whereExpr != null)
               whereExpr.remapColumns(inner.columns);

            sources[0] = subquery.sources[0];
            // Merge where clauses.
            if (subquery.whereExpr != null) {
               if (whereExpr == null)
                  whereExpr = subquery.whereExpr;
               else {
                  int level =
                     ColumnType.merge(
                     whereExpr.level, subquery.whereExpr.level);
                  whereExpr =
                     scope.expr.createAnd(0, whereExpr, subquery.whereExpr);
                  whereExpr.level = level;
               }
            }
         }
         // The condition is inherited from the inner block whether or not it was merged.
         condition = subquery.condition;
      }
      if (inline)
         replacement = whereExpr;
      return replacement;
   }

   /**
    * Flattens the source, then inserts a hidden-marker binding over the source cursor's key column
    * just before the hidden columns. Hidden parameters pointing past the insertion point shift up
    * by one. For example, with 3 visible columns and a hidden column at index 4, the marker takes
    * position 3 and the hidden index becomes 5.
    */
   Expr addOuterJoinRow(ResolveContext scope) {
      Expr eliminate = optimizeSource(scope, false, true);

      ColumnBinding source = sources[0].getBinding();

      // Add marker column bound to the source cursor
      ColumnExpr markerColumn =
         new ColumnExpr(0, //
         ExprFactory.create(251),
         null, null, null, 251);
      markerColumn.resultColumn = source.cursor.keyColumn();
      ExprBinding markerBinding =
         new ExprBinding(0,
            markerColumn, Identifier.ANON);
      markerBinding.expr =
      markerColumn.resultColumn.expr;
      ExprList selects = ExprList.fromArray(selectExprs);
      // Insert before the hidden columns
      int position = selectExprs.length - hiddenCount;
      selects.insertAt(//
         position, markerBinding);
      selectExprs = ExprList.toExprArray(selects);
      // Shift following hidden column indexes by one
      if (hiddenCount > 0) {
         for (int i = position + 1; i < selectExprs.length; ++i) {
            ParameterExpr param = selectExprs[i].asParam();
            if (param.index > position) {
               ++param.index;
            }
         }
      }
      return eliminate;
   }

   /**
    * Strips wrappers and returns the underlying column reference, or null when the expression is
    * not a column.
    */
   static ColumnExpr columnOf(Expr expr) {
      return expr.unwrap().getColumnRef().asColumn();
   }

   /**
    * Exposes the source's table object directly only for a plain projection: not DISTINCT, no
    * outer reference, one source, no join filters. Every visible column must be a plain source
    * column with an ordinal of 0 or more, and no source column may appear twice; otherwise null is
    * returned.
    */
   TableObj toTableObj() {
      if (!distinct && !hasOuterRef && sources.length == 1
         && resolveState != 3) {
         int count = (selectExprs.length - hiddenCount);

         ColumnSet columns = sources[0].getColumns();
         int length = columns.columns.length;
         columns.remap(true);
         // Reject repeated source columns
         byte[] used = new byte[length];
         for (int i = 0; i < count; ++i) {
            ColumnExpr table = columnOf(selectExprs[i]);
            if (table == null || table.isExpression()
               || table.resultColumn.ordinal < 0)
               return null;
            if (used[table.resultColumn.ordinal] != 0)
               return null;
            used[table.resultColumn.ordinal] = 1;
         }
         QueryNode source = sources[0];
         return source == null ? null : source.toTableObj();
      }

      return null;
   }

   void setPendingRefs(Expr[] refs) {
      pendingRefs = refs;
   }

   /**
    * Converts the clause lists to arrays and starts with the identifier Identifier.NONE, which
    * generate skips when writing the alias.
    */
   TableDescriptor(int position, boolean distinct,
      ExprList columns, ExprList aggregates,
      ExprList sources, Expr where, ExprList groupby, Expr having) {
      super(position);
      this.distinct = distinct;
      selectExprs = ExprList.toExprArray(columns);
      aggregateExprs = ExprList.toExprArray(aggregates);
      this.sources = ExprList.toQueryNodeArray(sources);
      this.whereExpr = where;
      this.groupExprs = ExprList.toExprArray(groupby);
      this.havingExpr = having;
      identifier = Identifier.NONE;
   }
}
