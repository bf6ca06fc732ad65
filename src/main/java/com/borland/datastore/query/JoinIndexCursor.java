/*
 * Joins a driver cursor against an index cursor. For each driver row, the key column values bound
 * an index range at that exact key, and index rows in the range are kept when the optional
 * condition holds. With allowNulls, a driver row with no match yields one row whose index values
 * are set to nulls, and the nullPending flag ends that row on the next call. matched and inCompute
 * make getValue return null for the non-driver side until a match is found, except while the
 * condition itself is being evaluated. prepare hands the children and join conditions to the
 * JoinPart when either child fails to prepare or the two cannot be joined.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlIndexCursor;
import com.borland.dx.dataset.Variant;

class JoinIndexCursor extends CursorBase {
  private RefList refList;
  
  private ExprList joinMap;
  
  private boolean leftFirst;
  
  private int colCount;
  
  private boolean inCompute;
  
  private boolean matched;
  
  private boolean nullPending;
  
  private int keyCount;
  
  private int[] keyCols;
  
  private SqlIndexCursor index;
  
  private boolean allowNulls;
  
  private Cursor driver;
  
  private Variant[] keyValues;
  
  private Cursor innerCursor;
  
  private JoinPart joinPart;
  
  /**
   * Columns below colCount belong to the left side, and leftFirst is true when the driver is the
   * right side. E.g. with the driver on the left and colCount 3, ordinal 4 reads null until
   * compute succeeds.
   */
  public Variant getValue(int ordinal) { return (!this.inCompute && !this.matched && !(this.leftFirst ^ ordinal < this.colCount)) ? Variant.nullVariant : super.getValue(ordinal); }
  
  public Variant getValue(ResultColumn column) { return getValue(column.outputOrdinal); }
  
  /**
   * The conditions are merged into the cursor's condition. With register they are also kept in
   * joinMap, so mergeJoinParts can pass them on, and registered with the context.
   */
  final void applyJoinMap(ExprList conditions, boolean register) {
    if (conditions != null) {
      super.condition = conditions.combineWith(super.context.plan, super.condition);
      if (register) {
        this.joinMap.addAllFrom(conditions);
        super.context.registerConditions(conditions);
      } 
    } 
  }
  
  /**
   * inCompute stays set during evaluation, so getValue returns real values even though matched is
   * still false. A true or absent condition marks the row matched.
   */
  protected final boolean compute() {
    if (super.condition != null) {
      super.context.setCurrentAgg(this);
      this.inCompute = true;
      super.condition.evaluate(super.context);
      this.inCompute = false;
      if (!super.context.current.getBoolean())
        return false; 
    } 
    this.matched = true;
    return true;
  }
  
  /**
   * Copies each driver key value into both halves of keyValues, so the index range starts and ends
   * at the same key. E.g. keys (a, b) give [a, b, a, b]. A null key means no match, because the
   * method returns before the range is set. The range is then scanned until compute accepts a row.
   */
  private final boolean seekRange() {
    this.matched = false;
    for (int i = 0; i < this.keyCount; i++) {
      Variant variant = this.driver.getValue(this.keyCols[i]);
      if (variant.isNull())
        return false; 
      this.keyValues[i] = variant;
      this.keyValues[this.keyCount + i] = variant;
    } 
    this.index.setRange(this.keyValues, this.keyCount, this.keyCount);
    if (!this.index.first())
      return false; 
    while (!compute()) {
      if (!this.index.next())
        return false; 
    } 
    return true;
  }
  
  /**
   * When nothing matches and nulls are allowed, the index is switched to null values and the row
   * counts as found. nullPending then restores the index on the next call.
   */
  private final boolean seekOrNull() {
    if (!seekRange()) {
      if (!this.allowNulls)
        return false; 
      SqlHelp.setNullValues(this.index, true);
      this.nullPending = true;
    } 
    return true;
  }
  
  /**
   * Moves the driver forward until a row yields a match or a null row, and returns false once the
   * driver is exhausted.
   */
  private final boolean advanceToMatch() {
    while (!seekOrNull()) {
      if (!this.driver.next())
        return false; 
    } 
    return true;
  }
  
  public boolean next() {
    // A pending null row has no further index rows, so after the index values are restored control
    // passes to the next driver row. Otherwise the rest of the current range is scanned before the
    // driver advances.
    if (this.nullPending) {
      SqlHelp.setNullValues(this.index, false);
      this.nullPending = false;
    } else {
      while (this.index.next()) {
        if (compute())
          return true; 
      } 
    } 
    if (!this.driver.next())
      return false; 
    return advanceToMatch();
  }
  
  public boolean first() {
    // With a condition present, ref ordinals are reassigned from 0 before the scan starts.
    if (super.condition != null)
      remap(false); 
    if (!this.driver.first())
      return false; 
    return advanceToMatch();
  }
  
  public void close() {
    for (int i = 0; i < this.cursors.length; i++) {
      if (this.cursors[i] != null)
        this.cursors[i].close(); 
    } 
  }
  
  public void discard() {
    for (int i = 0; i < this.cursors.length; i++) {
      if (this.cursors[i] != null)
        this.cursors[i].discard(); 
    } 
    // The ref list goes back to the context, and the field keeps whatever release returns.
    this.refList = super.context.release(this.refList);
  }
  
  public void addJoinMap() {
    for (int i = 0; i < this.cursors.length; i++)
      this.cursors[i].addJoinMap(); 
  }
  
  public void addJoinPart(Cursor cursor) {
    addJoinMap();
    this.joinPart.addCursor(this.innerCursor, this.refList);
  }
  
  /**
   * Without an inner cursor nothing is prepared and this cursor is returned as it is. Otherwise
   * both children must prepare, and the driver must be joinable with the child picked by
   * leftFirst. On failure the children move into joinPart and null is returned.
   */
  public Cursor prepare() {
    if (this.innerCursor == null)
      return this; 
    // both cursors are prepared, hence the non-short-circuit '&'
    boolean ok = true & prepareCursor(0) & prepareCursor(1);
    if (ok) {
      Cursor cursor = this.leftFirst ? this.cursors[0] : this.cursors[1];
      ok = JoinPart.canJoin(this.driver, cursor);
    } 
    if (!ok)
      mergeJoinParts(); 
    return ok ? this : null;
  }
  
  /**
   * Each remaining child receives the join part and is released from this cursor, and then
   * joinMap's conditions go to the join part. joinMap is cleared even when there is no join part.
   */
  private final void mergeJoinParts() {
    if (this.joinPart != null) {
      for (int i = 0; i < this.cursors.length; i++) {
        if (this.cursors[i] != null) {
          this.cursors[i].addJoinPart(this.joinPart);
          this.cursors[i] = null;
        } 
      } 
      this.joinPart.addConditions(this.joinMap);
    } 
    this.joinMap = null;
  }
  
  /**
   * A child whose prepare returns null is discarded and its slot cleared, so close and discard
   * skip it.
   */
  private final boolean prepareCursor(int position) {
    Cursor cursor = this.cursors[position];
    if (cursor.prepare() != null)
      return true; 
    this.cursors[position] = null;
    cursor.discard();
    return false;
  }
  
  public void remap(boolean flag) {
    if (this.refList != null)
      this.refList.assignIndexes(flag, 0, -1); 
  }
  
  void setInnerCursor(Cursor cursor) { this.innerCursor = cursor; }
  
  /**
   * The given cursor is both the left side and the driver, the index cursor is the right side, and
   * no join part, join map or ref list is set.
   */
  JoinIndexCursor(ExecContext context, Cursor cursor, boolean allowNulls, SqlIndexCursor indexCursor, int[] keyCols, Expr condition) { this(context, null, cursor, indexCursor, cursor, allowNulls, indexCursor, keyCols, condition, null, null); }
  
  JoinIndexCursor(ExecContext context, JoinPart joinPart, Cursor left, Cursor right, Cursor driver, boolean allowNulls, SqlIndexCursor index, int[] keyCols, Expr condition, ExprList joinMap, RefList refList) {
    super(context, left, right, condition);
    this.joinPart = joinPart;
    this.driver = driver;
    this.index = index;
    this.keyCols = keyCols;
    this.allowNulls = allowNulls;
    this.colCount = left.getColumnCount();
    this.leftFirst = (driver == right);
    this.joinMap = joinMap;
    this.refList = refList;
    this.keyCount = keyCols.length;
    // keyValues holds the lower and upper range bounds, twice the key count.
    this.keyValues = new Variant[2 * this.keyCount];
  }
}
