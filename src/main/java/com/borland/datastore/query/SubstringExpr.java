/*
 * Extracts a substring from a string operand using a 1-based start and an optional length.
 * evaluate leaves null when any argument is null, clamps the start into the string and the length
 * to the remaining text, and rejects a negative length. resolve checks that the argument types can
 * be coerced and builds a result type from them.
 */
package com.borland.datastore.query;

class SubstringExpr extends Expr {

  void generate(CodeBuffer buf, int indent) {
    buf.appendCode(60);
    buf.appendCode(13);
    source.generate(buf, 0);
    buf.appendCode(11);
    start.generate(buf, 0);
    if (length != null) {
      buf.appendCode(11);
      length.generate(buf, 0);
    }
    buf.appendCode(14);
  }

  void evaluate(ExecContext context) {
    source.evaluate(context);
    if (context.current.isNull()) {
      return;
    }
    // The text is saved now because evaluating start and length overwrites the current value.
    String text = context.current.getString();
    start.evaluate(context);
    if (context.current.isNull()) {
      return;
    }
    // Example with "hello": start 0 gives begin -1, which is clamped to 0; start 10 gives 9, which
    // is clamped to 5 and yields an empty result.
    int begin = context.current.getAsInt() - 1;
    if (begin < 0) {
      begin = 0;
    } else if (begin > text.length()) {
      begin = text.length();
    }
    String value;
    if (length == null) {
      value = text.substring(begin);
    } else {
      length.evaluate(context);
      if (context.current.isNull()) {
        return;
      }
      int count = context.current.getAsInt();
      if (count < 0) {
        QueryError.negativeLength(sourcePos);
      }
      // Example: "hello" with start 2 and length 10 gives begin 1, count cut to 4, and the result
      // "ello".
      if (begin + count > text.length()) {
        count = text.length() - begin;
      }
      value = text.substring(begin, begin + count);
    }
    context.current.setString(value);
  }

  Expr resolve(ResolveContext context, int mode) {
    // The types passed to typeMismatch are captured step by step: left before the source resolves,
    // right after it, and third after start.
    ColumnType left = context.operandType();
    source = source.resolve(context, 16);
    ColumnType right = context.pendingType();
    start = start.resolve(context, -2);
    ColumnType third = null;
    if (length == null) {
      if (!context.canCoerce(16, -2)) {
        QueryError.typeMismatch(sourcePos, 60,
                                left, right);
      }
    } else {
      third = context.pendingType();
      length = length.resolve(context, -2);
      if (!context.canCoerce(16,
                         -2, -2)) {
        QueryError.typeMismatch(sourcePos, 60,
                                left, right, third);
      }
      context.newType(1);
    }
    // The result type absorbs right and, when present, third, and its kind is then set to 16.
    ColumnType type = context.newType(1);
    type.absorb(right);
    if (third != null) {
      type.absorb(third);
    }
    type.setKind(16);
    typeFlags = type.flags;
    return this;
  }

  void remap(ResultColumn[] map) {
    source.remap(map);
    start.remap(map);
    if (length != null) {
      length.remap(map);
    }
  }

  void incrementRef(int inc) {
    source.incrementRef(inc);
    start.incrementRef(inc);
    if (length != null) {
      length.incrementRef(inc);
    }
  }

  Expr child(int which) {
    switch(which) {
      case 0: return source;
      case 1: return start;
      case 2: return length;
      default: return null;
    }
  }

  int childCount() {
    return 3;
  }

  SubstringExpr(int pos, Expr source, Expr start, Expr length) {
    super(pos);
    this.source = source;
    this.start = start;
    this.length = length;
  }

  private Expr source;
  private Expr start;
  private Expr length;
}
