package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * Sort key of an ORDER BY clause.
 */
class OrderByKey extends ColumnSpec
{
   /**
    * pos is the token position; position is the ordinal. expr is null when the key is given only
    * by ordinal.
    */
   OrderByKey(final int pos, final Expr value, final int position, final boolean desc)
   {
      super(pos);
      expr = value;
      ordinal = position;
      descending = desc;
      sortInfo = new TypeInfo();
   }

   OrderByKey getGroupSpec()
   {
      return this;
   }

   void emit(CodeBuffer buffer, int ignored)
   {
      if (expr != null)
         expr.emit(buffer, 0);
      else
         buffer.append(String.valueOf(ordinal));
      if (descending)
         buffer.appendToken(90);
   }

   void evaluate(ExecContext context)
   {
      // A key given only by ordinal cannot be evaluated.
      if (expr == null)
         QueryError.notSupported();
      expr.evaluate(context);
   }

   Expr bindTo(ResolveContext context, int requestedType)
   {
      if (expr != null)
      {
         // bindingColumnRef is true only while a column-reference expression is bound, and it is
         // reset right after.
         context.bindingColumnRef = (expr.getColumnSet() != null);
         final TypeInfo info = context.beginType();
         expr = expr.bindTo(context, -6);
         context.bindingColumnRef = false;

         // this statement is required to report type errors.
         sortInfo.copyFrom(info);
         super.flags = info.flags;
      }
      return this;
   }

   Column getColumn()
   {
      return null;
   }

   TypeInfo getOperandType()
   {
      return sortInfo;
   }

   String describe(final int index)
   {
      // For ordinal 2 this gives "$$oRdEr$$2".
      return "$$oRdEr$$".concat(String.valueOf(ordinal));
   }

   Expr getExpression()
   {
      return expr;
   }

   /**
    * The expression that defines the value this key is representing.
    */
   Expr expr;

   /**
    * The ordinal position of the sort key
    */
   int ordinal;

   /**
    * Should the resulting sort order be descending to ascending.
    */
   boolean descending;

   /**
    * Contains a sort information.
    */
   TypeInfo sortInfo;
}
