/*
 * Short constant: writes and renders its decimal text, evaluates by storing the short in the
 * current value, and binding sets the top type slot to (3, 0).
 */
package com.borland.datastore.query;

class StreamView
    extends Expr {

  private short value;

  void writeCode(CodeBuffer code, int options) {
    code.writeString(String.valueOf(value));
  }

  String getSqlText() {
    return String.valueOf(value);
  }

  void evaluate(AccessContext cx) {
    cx.current.setShort(value);
  }

  Expr bindTo(ResolveContext cx, int options) {
    cx.topFrame().setType(3, 0);
    return this;
  }

  StreamView(int position, short value) {
    super(position);
    this.value = value;
  }
}
