/*
 * Holds the mutable state of one binding pass. Frames form a stack, each owning a pair of symbol
 * tables, with leftTable and rightTable pointing at the current pair. pushFrame and popFrame must
 * be paired with the same op. Expression types live on the values stack: a binder writes into
 * topFrame, pushes further operands with pushValue, checks them with matchesOne to matchesThree
 * and drops them with popFrames. reset prepares the object for reuse and needs model to be set.
 */
package com.borland.datastore.query;

import java.util.Hashtable;
import java.util.Vector;

class ResolveContext {

  // Used to initialize the id counter.
  static final int UNSET = -1;

  // Initial sizes of the binding stacks.
  private static final int STACK_MIN = 4;
  private static final int VALUE_MIN = 16;

  Identifier schema;
  DataStoreModel model;
  ParsedStatement statement;
  SymbolTable leftTable;
  SymbolTable rightTable;
  private TableObjList tableObjs;
  private JoinFilter joinFilter;
  boolean noRecord;              // don't keep descriptors
  boolean scanning;
  boolean resolving;
  boolean noLock;
  boolean paramFlag;             // parameter mode
  boolean tempFlag;
  /**
   * Two tables per frame slot, left then right; slotTop indexes the next free one and moves by
   * two.
   */
  private SymbolTable[] tables;
  private int slotTop;
  private ResetTarget[] frames;   // context frame stack
  private int frameCount;
  /**
   * valueTop is the index of the current slot, not a count, and slot 0 is the base.
   */
  private ColumnType[] values;   // value types stack
  private int valueTop;
  private Vector descriptors;
  private Hashtable hashtable;
  private long startTime;
  private int counter;
  /**
   * Highest column level seen in the current frame; pushFrame saves it in the outgoing right
   * table's count and popFrame restores it from there.
   */
  private int depth;
  ExprBuilder builder;
  State state;
  AccessContext context;

  // Extracts and copies all recorded descriptors.
  final ColumnDescriptor[] takeDescriptors() {
    // Returns null, not an empty array, when nothing was recorded.
    ColumnDescriptor[] result = null;
    if (descriptors.size() > 0) {
      result = new ColumnDescriptor[descriptors.size()];
      for (int i = 0; i < result.length; i++) {
        result[i] = (ColumnDescriptor) descriptors.elementAt(i);
      }
    }

    // Leave the special modes.
    resolving = false;
    scanning = false;
    return result;
  }

  // Records a descriptor unless recording is turned off.
  final void addDescriptor(long objectId, String[] args, int position) {
    if (!noRecord) {
      descriptors.addElement(new ColumnDescriptor(objectId, args, position));
    }
  }

  // Reports whether the current depth is at least one.
  final boolean hasDepth() {
    return depth >= 1;
  }

  // Records a column reference, either with the join filter or with
  // its table and the current table.
  final void registerColumn(ColumnExpr term) {
    // depth only grows here, to the largest level registered.
    if (term.level > depth) {
      depth = term.level;
    }
    if (joinFilter != null) {
      joinFilter.addColumn(term);
    }
    else {
      // Without a join filter the column moves from its own table to the current left table's
      // expression when the two differ.
      term.correspondingTable.detach(term);
      if (leftTable != null &&
          leftTable.tableExpr != term.correspondingTable) {
        leftTable.tableExpr.attach(term);
      }
    }
  }

  // Releases the current join filter.
  final void releaseJoinFilter() {
    // Requires an active join filter, which is handed back to its owner.
    joinFilter.owner.release(joinFilter);
    joinFilter = null;
  }

  // Sets the new join filter; only one may be active.
  final void setJoinFilter(JoinFilter filter) {
    if (joinFilter != null) {
      QueryError.d(filter.getPosition(), filter.filterName);
    }
    joinFilter = filter;
  }

  // Removes a binding frame for a context.
  final void popFrame(ResetTarget context, int op) {
    frames[--frameCount] = null;
    SymbolTable savedc = this.leftTable;
    SymbolTable savedt = this.rightTable;
    int qq = depth;
    // For ops -7 and -10 this frame's pair is dropped and, if a pair is left beneath, that pair is
    // reloaded; example: slotTop 4 drops to 2, steps to 0, reloads tables 0 and 1 and ends at 2.
    // The pair is refilled from the context's operand, or takes the popped tables' entries when
    // isDeterministic2 is true.
    switch (op) {
      case -10: // falls through
      case -7:
        slotTop -= 2;
        if (slotTop > 0) {
          slotTop -= 2;
          leftTable = tables[slotTop++];
          rightTable = tables[slotTop++];
          if (!context.isDeterministic2()) {
            TableBase t = context.toOperand();
            leftTable.reset(t, true);
            rightTable.addAll(t.columns, true);
          }
          else {
            leftTable.moveAllTo(savedc, false);
            rightTable.moveAllTo(savedt, true);
          }
        }
        else {
          leftTable = null;
          rightTable = null;
        }
        // Op -10 leaves depth unchanged.
        if (op != -10) {
          depth = (rightTable != null) ? rightTable.count : 0;
        }
        break;

      default:
        slotTop -= 2;
        leftTable = leftTable.parent;
        rightTable = rightTable.parent;
        qq--;
        // The default path follows parent links and keeps depth at no less than its previous value
        // minus one.
        depth = (rightTable != null) ? rightTable.count : 0;
        if (qq > depth) {
          depth = qq;
        }
        break;
    }
    // The popped pair's scope is cleared in every case.
    savedc.setScope(null, false);
    savedt.setScope(null, false);
  }

  // Pushes a new binding frame for a context.
  final void pushFrame(ResetTarget context, int op) {
    // Growing before the push keeps room in both frames and tables for the new frame.
    if (frames.length <= frameCount) {
      growStack();
    }
    frames[frameCount++] = context;
    SymbolTable savedc = this.leftTable;
    SymbolTable savedt = this.rightTable;
    leftTable = tables[slotTop++];
    rightTable = tables[slotTop++];
    leftTable.setScope(context, false);
    rightTable.setScope(context, false);
    if (savedc != null) {
      // The outgoing depth is stored in the parent right table's count so that popFrame can
      // restore it.
      savedt.count = depth;
      // Op -10 makes the new pair share the current pair's parents, -7 starts a chain with no
      // parent, and other ops nest under the current pair.
      switch (op) {
        case -10:
          leftTable.parent = savedc.parent;
          rightTable.parent = savedt.parent;
          break;

        case -7:
          leftTable.parent = null;
          rightTable.parent = null;
          break;

        default:
          leftTable.parent = savedc;
          rightTable.parent = savedt;
          break;
      }
    }
    else {
      leftTable.parent = null;
      rightTable.parent = null;
    }
    if (op != -10) {
      depth = 0;
    }
  }

  final void incrementCounter() {
    counter++;
  }

  final int getCounter() {
    return counter;
  }

  final int swapCounter(int nextCounter) {
    int result = counter;
    counter = nextCounter;
    return result;
  }

  final boolean hasMultipleFrames() {
    return frameCount > 1;
  }

  // Doubles the capacity when reached.
  private final void growStack() {
    // Example: 4 frames and 8 tables become 8 frames and 16 tables, with initSlot filling indexes
    // 8 to 15.
    int fx = frames.length + frames.length;
    int tx = fx + fx;
    ResetTarget[] frs = new ResetTarget[fx];
    System.arraycopy(frames, 0, frs, 0, frames.length);
    SymbolTable[] stx = new SymbolTable[tx];
    System.arraycopy(tables, 0, stx, 0, tables.length);
    int p = tables.length - 1;
    for (int i = frames.length; i < fx; i++) {
      p = initSlot(stx, p);
    }
    frames = frs;
    tables = stx;
  }

  // Doubles the capacity when reached.
  private final void growValues() {
    int min = values.length + values.length;
    ColumnType[] types = new ColumnType[min];
    System.arraycopy(values, 0, types, 0, values.length);
    // New slots get fresh ColumnType objects, so pushValue never returns null.
    for (int i = values.length; i < min; i++) {
      types[i] = new ColumnType();
    }
    values = types;
  }

  final long getStartTime() {
    // Captured once per use; reset clears it so the next call reads the clock again.
    if (startTime == 0) {
      startTime = System.currentTimeMillis();
    }
    return startTime;
  }

  final boolean matchesThree(int t1, int t2, int t3) {
    if (!values[valueTop - 2].accepts(t1)) {
      return false;
    }
    if (!values[valueTop - 1].accepts(t2)) {
      return false;
    }
    return values[valueTop].accepts(t3);
  }

  final boolean matchesTwo(int t1, int t2) {
    if (!values[valueTop - 1].accepts(t1)) {
      return false;
    }
    return values[valueTop].accepts(t2);
  }

  final boolean matchesOne(int t1) {
    return values[valueTop].accepts(t1);
  }

  final ColumnType topFrame() {
    return values[valueTop];
  }

  final ColumnType valueAt(int offset) {
    return values[valueTop - offset];
  }

  final ColumnType popFrames(int count) {
    valueTop -= count;
    return values[valueTop];
  }

  final ColumnType pushValue() {
    // Example: with 16 slots, moving valueTop from 15 to 16 grows the stack to 32 before slot 16
    // is returned.
    if (++valueTop == values.length) {
      growValues();
    }
    return values[valueTop];
  }

  // Resets the context for another use.
  final void reset() {
    leftTable = null;
    rightTable = null;
    tableObjs.clear();
    counter = UNSET;
    valueTop = 0;
    frameCount = 0;
    slotTop = 0;
    startTime = 0L;
    depth = 0;
    noLock = false;
    tempFlag = false;
    resolving = false;
    scanning = false;
    joinFilter = null;
    // model must already be assigned before reset runs.
    schema = model.getDefaultSchema();
    descriptors.removeAllElements();
  }

  final Hashtable getHashtable() {
    // The same table is handed out each time, cleared, so earlier contents are lost.
    if (hashtable == null) {
      hashtable = new Hashtable();
    }
    else {
      hashtable.clear();
    }
    return hashtable;
  }

  // Initialize the fixed bindings vectors.
  private final void initStacks(int n) {
    frames = new ResetTarget[n];
    tables = new SymbolTable[n * 2];
    int q = -1;
    for (int i = 0; i < n; i++) {
      q = initSlot(tables, q);
    }
  }

  private final int initSlot(SymbolTable[] tables, int q) {
    // Each slot pair is created left table first, then right.
    tables[ ++q] = new SymbolTable(4, 3);
    tables[ ++q] = new SymbolTable(32, 31);
    return q;
  }

  private final void initValues(int n) {
    values = new ColumnType[n];
    for (int i = 0; i < n; i++) {
      values[i] = new ColumnType();
    }
  }

  final void setParamFlag(boolean flag) {
    paramFlag = flag;
  }

  /**
   * counter starts at 0 here and becomes UNSET only on reset.
   */
  ResolveContext(ExprBuilder builder) {
    this.builder = builder;
    tableObjs = new TableObjList(8);
    descriptors = new Vector();
    initValues(VALUE_MIN);
    initStacks(STACK_MIN);
  }
}
