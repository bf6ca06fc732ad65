/*
 * Wraps a source cursor, skipping rows that fail an optional filter expression and filling
 * calculated columns for the rows it keeps. Each constructor builds a Column array and a map from
 * output slots to source positions, then hands both to init together with calcCount, the number of
 * calculated slots. next and first advance the source until passesFilter accepts a row. getValue
 * resolves a ResultColumn to a source value, an evaluated expression or an internal row number.
 * Expression results come back through the shared context.current.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class FilteredCalcCursor extends SqlCalcCursor implements RowContext {
  boolean useAltIndex;
  
  private int extraCount;
  
  private int extraStart;
  
  private boolean filterOk;
  
  ExecContext context;
  
  Cursor source;
  
  private int[] remap;
  
  private int calcCount;
  
  private int[] colMap;
  
  private Column[] columns;
  
  private Expr filter;
  
  private Expr[] calcs;
  
  /**
   * Answers false for any cursor other than the current source. A true canPushDown result is
   * cached in filterOk, so it is computed only once, while a false one is recomputed on each call.
   */
  final boolean isReadyFor(Cursor cursor) {
    if (cursor != this.source)
      return false;
    if (!this.filterOk)
      this.filterOk = canPushDown();
    return this.filterOk;
  }
  
  /**
   * Accepts a comparison only when each side with a nonzero dataType is a column reference.
   * Accepts a conjunction only when both branches qualify recursively. Any other expression shape
   * is rejected.
   */
  private final boolean refersOnlyToSource(Expr expr) {
    ExprNode comparison = expr.getComparison();
    if (comparison != null) {
      if (comparison.left.dataType != 0 && comparison.left.getColumnRef() == null)
        return false; 
      if (comparison.right.dataType != 0 && comparison.right.getColumnRef() == null)
        return false; 
      return true;
    } 
    ExprNode conjunction = expr.getConjunction();
    if (conjunction != null)
      return refersOnlyToSource(conjunction.left) && refersOnlyToSource(conjunction.right); 
    return false;
  }
  
  /**
   * Fails when calculated columns exist but there is no calcs array, or when any calc slot is
   * null. Also fails when a calc is not a plain column reference (a referenced column that carries
   * its own expression counts as not plain) and ColumnType.isPushable refuses its type. After that
   * only the filter is checked, and no filter passes.
   */
  private final boolean canPushDown() {
    if (this.calcCount > 0 && this.calcs == null)
      return false; 
    if (this.calcCount > 0)
      for (int i = 0; i < this.calcs.length; i++) {
        if (this.calcs[i] == null)
          return false; 
        Expr expr = this.calcs[i].getSpec().getExpression();
        ColumnExpr columnExpr = expr.getColumnRef();
        if ((columnExpr == null || columnExpr.column.expression != null) && !ColumnType.isPushable(expr.dataType))
          return false; 
      }  
    return (this.filter == null) ? true : refersOnlyToSource(this.filter);
  }
  
  public String name() { return this.source.name(); }
  
  public void dump() {}
  
  /**
   * An index counts as pass-through when there is no calcs array or its slot is empty; negative
   * indexes never do.
   */
  final boolean isPassThrough(int index) { return (index >= 0 && (this.calcs == null || this.calcs[index] == null)); }
  
  final void setFilter(Expr filter) { this.filter = filter; }
  
  final Expr getFilter() { return this.filter; }
  
  /**
   * Extends colMap by added entries. Each new tail entry points past the existing ones, shifted by
   * offset, which is the gap between the old source's column count and the map length. E.g. an old
   * source with 5 columns and a 3-entry map gives offset 2, so with added 2 the new entries 3 and
   * 4 map to 5 and 6. Offset must be read from the old source, before it is replaced below.
   */
  final void rebindSource(Cursor cursor, int added) {
    int offset = this.source.getColumnCount() - this.colMap.length;
    int[] newMap = new int[added + this.colMap.length];
    System.arraycopy(this.colMap, 0, newMap, 0, this.colMap.length);
    for (int k = this.colMap.length; k < newMap.length; k++)
      newMap[k] = k + offset; 
    this.source = cursor;
    this.colMap = newMap;
    // Clearing columns forces getColumns to rebuild them from the new source and map before init
    // runs again.
    this.columns = null;
    getColumns();
    init(this.context.connection, cursor, this.colMap, this.calcCount, this.columns, false);
  }
  
  final Cursor getSource() { return this.source; }
  
  public Variant getAggValue(int index) { return this.source.getValue(index); }
  
  public Variant getValue(ResultColumn column) {
    // When extra columns exist, ordinals at or past extraStart are shifted by extraCount minus
    // extraStart, and lower ones fall back to the plain ordinal. E.g. with extraStart 3 and
    // extraCount 5, output ordinal 4 becomes 6.
    int ordinal = this.useAltIndex ? column.outputOrdinal : column.ordinal;
    if (this.extraCount > 0)
      if (ordinal >= this.extraStart) {
        ordinal += this.extraCount - this.extraStart;
      } else {
        ordinal = column.ordinal;
      }  
    // Non-negative ordinals read straight from the source unless the column carries an expression,
    // which is evaluated into context.current.
    if (ordinal >= 0) {
      if (column.expression == null)
        return this.source.getValue(ordinal); 
      column.expression.evaluate(this.context);
      return this.context.current;
    } 
    // negative ordinals select an internal row of the source
    this.context.current.setLong(this.source.getThisInternalRow(-(1 + ordinal)));
    return this.context.current;
  }
  
  /**
   * Filtered rows are not counted: this yields -1 whenever the source reports a nonzero count, and
   * 0 for no source or an empty source.
   */
  public long getRowCount() { return (this.source != null && this.source.getRowCount() != 0L) ? -1L : 0L; }
  
  public void close() {
    super.close();
    // The source reference is dropped unless isReadyFor, and so canPushDown, accepts it.
    if (!isReadyFor(this.source))
      this.source = null; 
  }
  
  public long getEstimatedRowCount() {
    long l = (this.source == null) ? 0L : this.source.getEstimatedRowCount();
    // With a filter the source estimate is halved, e.g. 9 becomes 4. Estimates of 0 or 1 are left
    // unchanged.
    if (this.filter != null && l > 1L)
      l >>= 1L; 
    return l;
  }
  
  /**
   * Builds columns lazily, once. With calcs, a slot reuses the spec's existing Column only if that
   * column's ordinal rises above every earlier reused ordinal and its name matches the spec name.
   * Otherwise a new Column is made from the spec's type, with precision and inline size copied
   * from the spec column when there is one.
   */
  public Column[] getColumns() {
    if (this.columns == null)
      if (this.calcs != null) {
        this.columns = new Column[this.calcs.length];
        int lastOrdinal = -1;
        for (int i = 0; i < this.calcs.length; i++) {
          int ordinal;
          ColumnSpec columnSpec = this.calcs[i].getSpec();
          String name = columnSpec.getName(i);
          Column column = columnSpec.getColumn();
          if (column != null && (ordinal = column.getOrdinal()) > lastOrdinal && column.getColumnName().equals(name)) {
            lastOrdinal = ordinal;
            this.columns[i] = column;
          } else {
            ColumnType columnType = columnSpec.getType();
            this.columns[i] = new Column(name, null, columnType.dataType);
            this.columns[i].setPrecision((column == null) ? -1 : column.getPrecision());
            this.columns[i].setMaxInline((column == null) ? 0 : column.getMaxInline());
            this.columns[i].setScale(columnType.scale);
          } 
        } 
      } else {
        // Without calcs, each colMap entry outside the source's range becomes a row-id column, its
        // entry is reset to -1 and calcCount counts it. E.g. colMap {0, 7} against a 3-column
        // source yields source column 0 plus one row-id column, with calcCount 1.
        this.calcCount = 0;
        Column[] sourceColumns = this.source.getColumns();
        this.columns = new Column[this.colMap.length];
        for (int i = 0; i < this.colMap.length; i++) {
          int mapped = this.colMap[i];
          if (mapped >= 0 && mapped < sourceColumns.length) {
            this.columns[i] = sourceColumns[mapped];
          } else {
            this.columns[i] = new Column(Identifier.ROW_ID.toString(), null, 5);
            this.colMap[i] = -1;
            this.calcCount++;
          } 
        } 
      }  
    return this.columns;
  }
  
  /**
   * Fills one calculated slot. With no calcs array, or for an empty slot, the value is the
   * source's internal row 0. Otherwise the slot expression is evaluated and its result copied out
   * of context.current.
   */
  public void calc(int index, Variant variant) {
    if (this.calcs == null) {
      variant.setLong(this.source.getThisInternalRow(0));
    } else {
      Ast ast = this.calcs[index];
      if (ast == null) {
        variant.setLong(this.source.getThisInternalRow(0));
      } else {
        ast.evaluate(this.context);
        variant.setVariant(this.context.current);
      } 
    } 
  }
  
  /**
   * Sets this cursor as the context's current aggregate row before the filter runs. A row that
   * fails the filter skips calc(), which runs only when calculated columns exist.
   */
  private final boolean passesFilter() {
    this.context.setCurrentAgg(this);
    if (this.filter != null) {
      this.filter.evaluate(this.context);
      if (!this.context.current.getBoolean())
        return false; 
    } 
    if (this.calcCount > 0)
      calc(); 
    return true;
  }
  
  /**
   * Advances the source until a row passes the filter, and returns false once the source is
   * exhausted.
   */
  public boolean next() {
    do {
      if (!this.source.next())
        return false; 
    } while (!passesFilter());
    return true;
  }
  
  public boolean first() {
    if (this.source == null)
      return false; 
    if (!this.source.first())
      return false; 
    // If the first source row fails the filter, next continues the scan from there.
    return passesFilter() ? true : next();
  }
  
  FilteredCalcCursor(Cursor source, ExecContext context, int[] colMap, Expr filter, boolean useAltIndex) {
    this.source = source;
    this.filter = filter;
    this.context = context;
    this.colMap = colMap;
    this.useAltIndex = useAltIndex;
    // getColumns must run before init because it can rewrite colMap entries to -1 and it sets the
    // calcCount that init receives.
    getColumns();
    init(context.connection, source, colMap, this.calcCount, this.columns, false);
  }
  
  /**
   * Copies count source columns unchanged, starting at source position sourceStart, into slots
   * from dest, and records each source position in remap.
   */
  private final void copyColumns(int dest, int count, int sourceStart) {
    Column[] sourceColumns = this.source.getColumns();
    for (int i = 0; i < count; i++) {
      this.remap[i + dest] = i + sourceStart;
      this.columns[i + dest] = sourceColumns[i + sourceStart];
    } 
  }
  
  /**
   * Each ref fills a slot after dest. Non-negative ordinals are shifted by offset past the leading
   * copied columns; negative ones become row-id columns counted in calcCount.
   */
  private final void mapColumns(int dest, RefList refs, int offset) {
    int count = refs.count;
    Column[] sourceColumns = this.source.getColumns();
    for (int i = 0; i < count; i++) {
      ResultColumn resultColumn = refs.items[i];
      if (resultColumn.ordinal >= 0) {
        this.columns[i + dest] = sourceColumns[resultColumn.ordinal + offset];
      } else {
        this.calcCount++;
        this.columns[i + dest] = new Column(Identifier.ROW_ID.toString(), null, 5);
      } 
      // Negative ordinals stay unshifted in remap so row-id columns are still told apart.
      this.remap[i + dest] = (resultColumn.ordinal >= 0) ? resultColumn.ordinal + offset : resultColumn.ordinal;
    } 
  }
  
  /**
   * Fills slots from index 0. Plain refs map to a source column or to a row-id column. A ref with
   * an expression gets remap -1, a temporary column typed from the expression's spec, and its
   * expression stored in calcs for calc().
   */
  private final void mapRefs(RefList refs) {
    int count = refs.count;
    Column[] sourceColumns = this.source.getColumns();
    for (int i = 0; i < count; i++) {
      ResultColumn resultColumn = refs.items[i];
      if (resultColumn.expression == null) {
        if (resultColumn.ordinal >= 0) {
          this.columns[i] = sourceColumns[resultColumn.ordinal];
        } else {
          this.calcCount++;
          this.columns[i] = new Column(Identifier.ROW_ID.toString(), null, 5);
        } 
        this.remap[i] = resultColumn.ordinal;
      } else {
        this.remap[i] = -1;
        this.calcCount++;
        this.calcs[i] = resultColumn.expression;
        ColumnType columnType = resultColumn.expression.getSpec().getType();
        this.columns[i] = new Column("LTEMP", null, columnType.dataType);
        this.columns[i].setScale(columnType.scale);
      } 
    } 
  }
  
  private final void allocate(int size) {
    this.columns = new Column[size];
    this.calcs = new Expr[size];
    this.remap = new int[size];
    // Resetting calcCount lets the map builders count calculated columns from zero.
    this.calcCount = 0;
  }
  
  /**
   * Lays out leadCount copied source columns first, then the refs with their ordinals offset by
   * leadCount. E.g. with leadCount 2, a ref with ordinal 1 reads source column 3. remap is used
   * only by init and is dropped afterwards.
   */
  FilteredCalcCursor(Cursor source, ExecContext context, RefList refs, int start, int leadCount, Expr filter, boolean useAltIndex, boolean flag) {
    this.source = source;
    this.filter = filter;
    this.context = context;
    this.useAltIndex = useAltIndex;
    allocate(refs.count + leadCount);
    copyColumns(0, leadCount, 0);
    mapColumns(leadCount, refs, leadCount);
    init(context.connection, source, this.remap, this.calcCount, this.columns, false);
    this.remap = null;
  }
  
  /**
   * Lays out the refs first, then tailCount source columns copied from source position extraCount.
   * E.g. 3 refs, extraCount 5 and tailCount 2 map slots 3 and 4 to source columns 5 and 6.
   * useAltIndex is forced on, and extraStart and extraCount let getValue shift ordinals past the
   * refs.
   */
  FilteredCalcCursor(Cursor source, ExecContext context, RefList refs, int extraCount, int tailCount, Expr filter) {
    this.source = source;
    this.filter = filter;
    this.context = context;
    this.useAltIndex = true;
    this.extraStart = refs.count;
    this.extraCount = extraCount;
    allocate(refs.count + tailCount);
    mapRefs(refs);
    copyColumns(refs.count, tailCount, extraCount);
    init(context.connection, source, this.remap, this.calcCount, this.columns, false);
    this.remap = null;
  }
  
  FilteredCalcCursor(Cursor source, ExecContext context, RefList refs, Expr filter, boolean useAltIndex) {
    this.source = source;
    this.filter = filter;
    this.context = context;
    this.useAltIndex = useAltIndex;
    allocate(refs.count);
    mapRefs(refs);
    init(context.connection, source, this.remap, this.calcCount, this.columns, false);
    this.remap = null;
  }
  
  /**
   * getColumns runs first, so the columns come from the calc specs. A column reference with a
   * non-negative ordinal and no expression maps straight to that source column, and a join filter
   * maps to its column ordinal. Anything else is counted as calculated, marked -888 for references
   * and -1 otherwise. The context must be a QueryState, or the cast throws.
   */
  FilteredCalcCursor(Cursor source, ExecContext context, Expr[] calcs, Expr filter, boolean useAltIndex, boolean flag) {
    this.source = source;
    this.calcs = calcs;
    this.filter = filter;
    this.context = context;
    this.useAltIndex = useAltIndex;
    Column[] columns = getColumns();
    int[] map = new int[calcs.length];
    int calcCount = 0;
    for (int i = 0; i < calcs.length; i++) {
      Expr expr = calcs[i].getSpec().getExpression();
      ColumnExpr columnExpr = expr.getColumnRef();
      JoinFilter joinFilter = expr.getJoinFilter();
      if (columnExpr != null && source != null) {
        ResultColumn resultColumn = columnExpr.column;
        int ordinal = useAltIndex ? resultColumn.outputOrdinal : resultColumn.ordinal;
        if (ordinal >= 0 && resultColumn.expression == null) {
          map[i] = ordinal;
        } else {
          calcCount++;
          // -888 marks a column that has to be calculated
          map[i] = -888;
        } 
      } else if (joinFilter != null) {
        map[i] = joinFilter.columnOrdinal;
      } else {
        map[i] = -1;
        calcCount++;
      } 
    } 
    this.calcCount = calcCount;
    init(context.connection, source, map, calcCount, columns, flag);
    ((QueryState)context).sqlHelp.setBlobUser(this);
  }
  
  /**
   * Switches source and context without rebuilding columns or rerunning init, then registers with
   * the new context's sqlHelp.
   */
  final void rebindContext(Cursor source, ExecContext context) {
    this.source = source;
    this.context = context;
    ((QueryState)context).sqlHelp.setBlobUser(this);
  }
}
