/*
 * A VALUES list of expressions. It can be written back as text and, when built with a column,
 * opened as a single-column ExprCursor; it cannot be resolved as a query node itself.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

class ValuesNode extends QueryNode {

  ValuesNode asValues() {
    return this;
  }

  Identifier identifier() {
    return null;
  }

  ColumnSet columnSet() {
    return null;
  }

  Cursor openCursor(ExecContext context, boolean scrollable) {
    // Only the constructor that takes a column sets this field, so a node built from an ExprList
    // opens no cursor and returns null.
    return (column == null ? null : new ExprCursor(context, column, values));
  }

  void generate(CodeBuffer buf, int indent) {
    buf.appendCode(109);
    buf.appendCode(13);
    for (int i = 0; i < values.length; ++i) {
      if (i > 0) {
        buf.appendCode(11);
      }
      // Null entries are written as code 108.
      if (values[i] == null) {
        buf.appendCode(108);
      } else {
        values[i].generate(buf, 0);
      }
    }
    buf.appendCode(14);
  }

  int opCode() {
    return 109;
  }

  void resolveNode(ResolveContext context, int mode) {
    QueryError.unsupported();
  }

  void incrementRef(int levels) {
    for (int i = 0; i < values.length; ++i) {
      values[i].incrementRef(levels);
    }
  }

  ValuesNode(int pos, Column column, Expr[] values) {
    super(pos);
    this.column = column;
    this.values = values;
  }

  ValuesNode(int pos, ExprList list) {
    super(pos);
    this.values = ExprList.toExprArray(list);
  }

  Column column;
  Expr[] values;
}
