/*
 * Float constant node. Binding sets the current type to code 6 with no flags, evaluation places
 * the value in the context's current value, and emit and getSqlText both print it with
 * String.valueOf.
 */
package com.borland.datastore.query;

class FloatLiteral extends Expr
{
   private float value;

   FloatLiteral(int position, float value)
   {
      super(position);
      this.value = value;
   }

   void emit(CodeBuffer b1, int depth)
   {
      b1.appendText(String.valueOf(value));
   }

   String getSqlText()
   {
      return String.valueOf(value);
   }

   void evaluate(AccessContext ctx)
   {
      ctx.current.setFloat(value);
   }

   Expr bindTo(ResolveContext ctx, int boundType)
   {
      ctx.currentType().setTypeAndFlags(6, 0);
      return this;
   }
}
