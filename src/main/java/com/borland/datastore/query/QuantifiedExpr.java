/*
 * Compares an operand against the rows of a subquery. resolve types the operand and subquery and
 * decides whether the subquery cursor is temporary. evaluate opens a sorted single-column cursor
 * over the subquery, either once and kept, or anew and closed on every call when temporary. It
 * then searches that cursor for the operand value and sets a boolean or null result.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class QuantifiedExpr extends Expr {

  void generate(CodeBuffer buf, int priority) {
    openGroup(buf, priority, 9);
    operand.generate(buf, 9);
    buf.appendCode(opCode);
    buf.appendCode(negated ? 79 : 167);
    buf.appendCode(13);
    query.generate(buf, 0);
    buf.appendCode(14);
    closeGroup(buf, priority, 9);
  }

  void closeSorted() {
    if (sorted != null) {
      sorted.discard();
      sorted = null;
    }
  }

  void invalidate() {
    closeCursor();
    keyBuffer = null;
    prepared = false;
  }

  void remap(ResultColumn[] map) {
    operand.remap(map);
  }

  void incrementRef(int inc) {
    operand.incrementRef(inc);
    // The subquery is one reference level deeper than the operand.
    query.incrementRef(inc + 1);
  }

  private void closeCursor() {
    if (cursor != null) {
      cursor.close();
      cursor = null;
    }
  }

  void evaluate(ExecContext context) {
    operand.evaluate(context);
    if (temporary || !prepared) {
      // The operand value is saved while the cursor opens and restored afterwards, so opening the
      // subquery cannot lose it.
      context.pushValue();
      openCursor(context);
      context.popValues(1);
    }

    // Non-negated opCodes are shifted by three: for example, 24 becomes 27 and 29 becomes 26.
    int mod = negated ? opCode
        : opCode >= 27 ? opCode - 3
        : opCode + 3;

    int compared = -2;
    // compared stays -2 for non-orderable kinds, so those always take the sorted-search branch
    // when rows exist.
    if (ColumnType.isOrderable(kind)) {
      compared = ValueOps.compareWith(context.current, mod - 27, kind, scale, 0);
    } else {
      ValueOps.convert(context.current, kind, -1, 0);
    }

    boolean nullIncluded = ((QueryState) context).sqlHelp.isNullIncluded(cursor);
    boolean result = false;
    long rowCount = cursor.getEstimatedRowCount();
    // A null row in the set is not counted; for example, an estimate of 4 that includes a null
    // gives 3.
    if (nullIncluded) {
      rowCount--;
    }
    if (rowCount != 0 && compared < 0)
    {
      // A null operand leaves the result null.
      if (context.current.isNull()) {
        if (temporary) {
          closeCursor();
        }
        return;
      }
      long retval = ((QueryState) context).sqlHelp.findSortedValue(context.current, cursor, 0, keyBuffer);
      switch (mod)
      {
        case 24:
          result = (retval >= 0);
          break;
        case 25:
          result = (retval != -1);
          break;
        case 26:
          result = (retval != 0 && retval != -1);
          break;
        case 27:
          result = !(retval == 0 && rowCount <= 1);
          break;
        case 28:
          result = (retval != rowCount - 1 && retval >= -rowCount);
          break;
        case 29:
          result = (retval >= -rowCount);
          break;
      }
    } else {
      result = compared == 0;
    }

    if (result) {
      context.current.setBoolean(!negated);
    } else {
      // A miss on a set that contains null yields null instead of false.
      if (nullIncluded) {
        context.current.setAssignedNull();
      } else {
        context.current.setBoolean(negated);
      }
    }

    if (temporary) {
      closeCursor();
    }
  }

  private final void openCursor(ExecContext context) {
    context.pushAgg();
    // The sorted source is built once and reused; prepare gives a fresh cursor from it on each
    // open.
    if (sorted == null) {
      Cursor cur = query.openCursor(context, true);
      Expr value = context.plan.paramRef(0, null, 1, false);
      sorted = SortedSource.create(context, cur, new Expr[] {value}, true, 1);
    }
    cursor = sorted.prepare();
    context.popAgg();
    int estimate = cursor.compact();
    // A cursor with a negative estimate, or one above 100 * 1024, is moved into a temporary table.
    if (estimate < 0 || estimate > 100 * 1024) {
      cursor = ((QueryState) context).sqlHelp.makeTempTable(cursor, true, true, true, 0, 0);
    }
    // Only kept cursors are registered with the context; temporary ones are closed by evaluate.
    if (!temporary) {
      context.addCursor(cursor);
    }
    if (keyBuffer == null) {
      keyBuffer = new byte[((QueryState) context).sqlHelp.getMaxColumnWidth(cursor, 0)];
    }
    prepared = true;
  }

  Expr resolve(ResolveContext context, int mode) {
    context.cursorTracker.register(context.context, this);
    ColumnType left = context.operandType();
    operand = operand.resolve(context, -6);
    ColumnType choice = context.pendingType();

    query = query.resolveQuery(context, true, true, -6);
    resolveChildren(context, 2, null);
    // Bit 0x40000000 of the pending type marks the subquery as temporary; it is stripped from the
    // merged flags and 0x8000000 is set instead.
    temporary = (choice.flags & 0x40000000) != 0;
    typeFlags = ColumnType.mergeFlags(choice.flags & 0xbfffffff,
                                      left.flags);
    if (temporary) {
      typeFlags |= 0x8000000;
    }
    kind = choice.kind;
    scale = choice.scale;

    ColumnType type = context.newType(1);
    type.setKind(11);
    type.flags = typeFlags;
    return this;
  }

  void reportTypeError(int pos, ColumnType left, int ord, ColumnType right) {
    QueryError.typeMismatch(sourcePos, opCode, left, right);
  }

  boolean isComparable(ColumnType left, ColumnType right) {
    return ComparisonExpr.areComparable(opCode, left, right);
  }

  QuantifiedExpr(int pos, boolean negated, int opCode, Expr operand, QueryNode query) {
    super(pos);
    this.negated = negated;
    this.opCode = opCode;
    this.operand = operand;
    this.query = query;
  }

  private boolean prepared;
  private boolean temporary;
  int scale;
  int kind;
  QueryNode query;
  private int opCode;
  Expr operand;
  private boolean negated;
  private Cursor cursor;
  private Cursor sorted;
  private byte[] keyBuffer;
}
