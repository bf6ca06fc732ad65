/*
 * Logical negation node. The operand is bound expecting code 11 and reported as a bad operand
 * otherwise, and its flags carry over. At run time a null operand result stays null, and any other
 * boolean is inverted in place.
 */
package com.borland.datastore.query;

class NotExpr extends SingleChildExpr
{
   NotExpr(int position, Expr operand)
   {
      super(position, 58, operand);
   }

   void emit(CodeBuffer b1, int depth)
   {
      super.writeCodeBranch(b1, depth, 7);
   }

   void evaluate(AccessContext ctx)
   {
      operand.evaluate(ctx);
      if (!ctx.current.isNull())
         ctx.current.setBoolean(!ctx.current.getBoolean());
   }

   Expr bindTo(ResolveContext ctx, int boundType)
   {
      operand = operand.bindTo(ctx, 11);
      ColumnType type = ctx.currentType();
      if (!ctx.typeMatches(11))
         QueryError.badOperandType(position, operator, type);
      ((Expr)this).flags = type.flags;
      return this;
   }
}
