/*
 * Represents a true/false literal that prints and converts as "true" or "false", binds its value
 * directly, prepares with type code 11, and answers isTrue and isFalse from that one field.
 */
package com.borland.datastore.query;

class BooleanLiteral extends Expr {
  boolean value;
  BooleanLiteral asBooleanLiteral() {
    return this;
  }

  void appendSql(CodeBuffer b, int relOp) {
    b.append( String.valueOf(value) );
  }

  String asString() {
    return String.valueOf(value);
  }

  void bind(ExecContext ld) {
    ld.current.setBoolean(value);
  }

  Expr prepare(ResolveContext ec, int relOp) {
    ec.resultType().initType(11, 0);
    return this;
  }

  boolean isFalse() {
    return (!value);
  }

  boolean isTrue() {
    return value;
  }

  BooleanLiteral(int position, boolean value) {
    super(position);
    this.value = value;
  }
}
