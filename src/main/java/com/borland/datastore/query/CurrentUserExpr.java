/*
 * Expression that yields the connection's role name when useRole is set, otherwise its user name,
 * as a string; binding adds flag 16 to the context column type and clears its subtype.
 */
package com.borland.datastore.query;

class CurrentUserExpr extends Expr {
  boolean useRole;

  void emit(CodeBuffer code, int id) {
    code.write(165);
  }

  void evaluate(AccessContext ctx) {
    String curUser = useRole ? ctx.connection.getRoleName() : ctx.connection.getUserName();
    ctx.current.setString(curUser);
  }

  Expr bindTo(ResolveContext ctx, int parentPrecedence) {
    ColumnType type = ctx.getColumnType();
    type.addFlags(16);
    type.subtype = 0;
    return this;
  }

  CurrentUserExpr(int position, boolean useRole) {
    super(position);
    flags = 0;
    this.useRole = useRole;
  }
}
