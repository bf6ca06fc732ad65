/*
 * Finds the 1-based position of one string inside another, with an optional 1-based start, and
 * returns 0 when the string is absent. bindTo checks the operands against codes 16, 16 and -2 and
 * sets the result type to 4. evaluate handles the operands in order: haystack, needle, then start.
 */
package com.borland.datastore.query;

class InstrExpr extends Expr {
  private Expr startPos;
  private Expr needle;
  private Expr haystack;

  void writeSql(CodeBuffer buf, int mode) {
    buf.appendToken(35);
    buf.appendToken(13);
    haystack.writeSql(buf, 0);
    buf.appendToken(11);
    needle.writeSql(buf, 0);
    if (startPos != null) {
      buf.appendToken(11);
      startPos.writeSql(buf, 0);
    }
    buf.appendToken(14);
  }

  void evaluate(ExecContext cx) {
    haystack.evaluate(cx);
    // A null haystack or needle leaves that null as the result and skips the remaining operands.
    if (cx.current.isNull())
      return;
    String hs = cx.current.getString();
    needle.evaluate(cx);
    if (cx.current.isNull())
      return;
    String ns = cx.current.getString();
    int start = 0;
    if (startPos != null) {
      startPos.evaluate(cx);
      // The 1-based start becomes a 0-based index clamped to 0..length. For example, haystack
      // banana, needle an and start 3 give index 2, indexOf returns 3, and the result is 4.
      start = cx.current.getAsInt() - 1;
      if (start < 0)
        start = 0;
      else if (start > hs.length())
        start = hs.length();
    }
    // When the needle is not found, indexOf returns -1, which yields 0.
    cx.current.setInt(1 + hs.indexOf(ns, start));
  }

  Expr bindTo(ResolveContext cx, int mode) {
    // Bind the haystack expr, then needle expr.
    ColumnType ti1 = cx.nextType();
    haystack = haystack.bindTo(cx, 16);
    ColumnType ti2 = cx.nextOperandType();
    needle = needle.bindTo(cx, 16);
    ColumnType ti0 = null;

    // A starting position, if supplied, is checked along with the other operands.
    ColumnType t0;
    if (startPos != null) {
      ti0 = cx.nextOperandType();
      startPos = startPos.bindTo(cx, -2);
      if (!cx.checkTypes3(16, 16, -2))
        QueryError.argTypeError3(position, 35, ti1, ti2, ti0);

      t0 = cx.popTypes(2);
    }
    else {
      if (!cx.checkTypes2(16, 16))
        QueryError.argTypeError2(position, 35, ti1, ti2);

      t0 = cx.popTypes(1);
    }
    t0.combine(ti2);
    if (ti0 != null)
      t0.combine(ti0);

    t0.setResultType(4);
    flags = t0.flags;
    return this;
  }

  void bindColumns(ResultColumn[] matches) {
    haystack.bindColumns(matches);
    needle.bindColumns(matches);
    if (startPos != null)
      startPos.bindColumns(matches);
  }

  void setBoundAt(int queryId) {
    haystack.setBoundAt(queryId);
    needle.setBoundAt(queryId);
    if (startPos != null)
      startPos.setBoundAt(queryId);
  }

  Expr getChild(int i) {
    switch (i) {
      case 0:
        return haystack;
      case 1:
        return needle;
      case 2:
        return startPos;
      default:
        return null;
    }
  }

  /**
   * Always three, even when startPos is null and getChild(2) returns null.
   */
  int getChildCount() {
    return 3;
  }

  InstrExpr(int pos, Expr needle, Expr haystack, Expr startPos) {
    super(pos);
    this.haystack = haystack;
    this.needle = needle;
    this.startPos = startPos;
  }
}
