/*
 * Lowercases its operand's string value using the context's locale and passes null through; bindTo
 * binds the operand as type 16 and raises an error if the context rejects that type.
 */
package com.borland.datastore.query;

class LowerCaseExpr extends SingleChildExpr
{
  void evaluate(AccessContext ac)
  {
    operand.evaluate(ac);
    if (!ac.current.isNull())
    {
      ac.current.setString(ac.current.getString().toLowerCase(ac.locale));
    }
  }

  Expr bindTo(ResolveContext ctx, int type)
  {
    ColumnType ct = ctx.currentType();
    operand = operand.bindTo(ctx, 16);
    if (!ctx.acceptsType(16)) QueryError.invalidOperandType(position, operator, ct);
    ct.setType(16);
    flags = ct.flags;
    return this;
  }

  LowerCaseExpr(int position, Expr operand)
  {
    super(position, 67, operand);
  }
}
