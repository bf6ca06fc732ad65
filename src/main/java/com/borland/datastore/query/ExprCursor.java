/*
 * A single-column cursor whose rows are a list of expressions; calc(int, Variant) fills each row's
 * value by evaluating the expression at the current index.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class ExprCursor extends SqlCalcCursor {

  public void calc(int cursorColumn, Variant result) {
    exprs[index].evaluate(context);
    result.setVariant(context.current);
  }

  public boolean next() {
    // first sets index to -1 so that this moves to 0. With no expressions, or once past the last
    // one, it returns false.
    if (exprs.length <= ++index) {
      return false;
    }
    calc();
    return true;
  }

  public boolean first() {
    index = -1;
    return next();
  }

  public Column[] getColumns() {
    return new Column[] {column};
  }

  ExprCursor(ExecContext context, Column column, Expr[] exprs) {
    this.context = context;
    this.column = column;
    this.exprs = exprs;
    this.init(context.connection, null, new int[] {-1}, 1, new Column[] {column}, false);
    ((QueryState) context).sqlHelp.setBlobUser(this);
  }

  private int index;
  private ExecContext context;
  private Column column;
  private Expr exprs[];
}
