/*
 * Holds raw SQL text: it is written back verbatim, evaluates to that text as a string, and binds
 * as a literal of type code 16.
 */
package com.borland.datastore.query;

class LiteralExpr extends Expr {
  private String text;

  void writeSql(CodeBuffer buf, int mode) {
    buf.appendText(text);
  }

  String getSqlText() {
    return text;
  }

  void evaluate(ExecContext cx) {
    cx.current.setString(text);
  }

  Expr bindTo(ResolveContext cx, int mode) {
    ColumnType t = cx.nextType();
    t.setLiteralType(16, 0);
    return this;
  }

  LiteralExpr(int pos, String token) {
    super(pos);
    text = token;
  }
}
