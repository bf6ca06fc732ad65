/*
 * Changes a user's password. bindTo checks that the optional password expression binds to code 16
 * and locks the user's row. evaluate evaluates the expression, reads the result with
 * ctx.peekValue(0) as a string, and hands the user name and password to sqlHelp; a missing
 * expression passes null. emit reports QueryError.unsupported.
 */
package com.borland.datastore.query;

class SetPasswordStatement extends ParsedStatement
{
   IndexKey user;
   Expr password;
   Expr[] args;

   SetPasswordStatement(int position, IndexKey user, Expr password, ExprList args)
   {
      super(position);
      this.user = user;
      this.password = password;
      this.args = ExprList.toExprArray(args);
   }

   void emit(CodeBuffer b1, int e)
   {
      QueryError.unsupported();
   }

   void evaluate(AccessContext ctx)
   {
      ctx.markTxStarted();
      String password = null;
      if (this.password != null)
      {
         this.password.evaluate(ctx);
         password = ctx.peekValue(0).getString();
      }
      ((StoreAccess)ctx).sqlHelp.setUserPassword(user.toString(), password);
   }

   Expr bindTo(ResolveContext ctx, int boundType)
   {
      if (password != null)
      {
         password.bindTo(ctx, 16);
         if (!ctx.typeMatches(16))
            QueryError.typeMismatch(position, 128, 165, ctx.currentType().typeCode, 16);
      }
      // The row lock is taken even when no password expression is given.
      lockRow(ctx, -1L, user, Integer.MAX_VALUE);
      return this;
   }

   Expr[] children()
   {
      return args;
   }
}
