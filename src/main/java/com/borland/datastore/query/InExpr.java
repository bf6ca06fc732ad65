/*
 * Tests whether a value equals any expression in a list. When the single list entry carries a
 * plan, the subquery comparison of the superclass is reused. bindTo chooses the path by setting
 * subquery, and evaluate then either delegates or scans the list in matchAny.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * IN predicate with a value list.
 *
 */
class InExpr extends SubqueryComparison
{
   InExpr(final int pos, final Expr value, final ExprList expressions)
   {
      // Operator code 27 is also the code matchAny compares with; the candidates live in options,
      // not in a right operand.
      super(pos, false, 27, value, null);
      options = ExprList.toExprArray(expressions);
   }

   void emit(CodeBuffer buffer, int prec)
   {
      emitLessCheck(buffer, prec, 9);
      left.emit(buffer, 9);
      buffer.appendToken(62);
      buffer.appendToken(13);
      for (int i = 0; i < options.length; i++)
      {
         if (i > 0)
            buffer.appendToken(11);
         options[i].emit(buffer, 9);
      }
      buffer.appendToken(14);   // close the parameter list
      emitGreaterCheck(buffer, prec, 9);
   }

   void evaluate(ExecContext context)
   {
      if (subquery != null)
         super.evaluate(context);
      else
      {
         left.evaluate(context);
         // A null left value stays as the result, making the test unknown.
         if (context.current.isNull())
            return;
         matchAny(context);
      }
   }

   /**
    * The first equal option gives true; otherwise any null option gives null and none gives false,
    * e.g. 3 against (1, null) is null.
    */
   private void matchAny(ExecContext context)
   {
      Variant current = context.current;
      Variant otherValue = context.pushValue();
      boolean unknown = false;
      for (int i = 0; i < options.length; i++)
      {
         options[i].evaluate(context);
         if (context.current.isNull())
            unknown = true;
         else if (TypeCoercer.compare(27, current, context.current))
         {
            // Popping first writes the result into the slot that held the left value.
            context.popValues(1);
            context.current.setBoolean(true);
            return;
         }
      }
      context.popValues(1);
      if (unknown)
         context.current.setAssignedNull();
      else
         context.current.setBoolean(false);
   }

   void setBoundAt(int state)
   {
      left.setBoundAt(state);
      if (options != null)
         Expr.propagateParams(options, state);
   }

   Expr bindTo(ResolveContext context, int requestedType)
   {
      // A single option with a plan becomes the subquery, and the subquery path is taken only when
      // that plan has no sort node.
      if (options.length == 1)
         subquery = options[0].getPlan();

      if (subquery != null && subquery.getSortNode() == null)
         return super.bindTo(context, requestedType);

      final TypeInfo info = context.beginType();
      left = left.bindTo(context, -6);
      firstIndex = bindArray(options, context, -6);
      // The range covers the left operand plus every option.
      resolveRange(context,  1 + options.length, null);
      final TypeInfo result = context.collectTypes(options.length);
      result.setResultType(11);

      super.flags = result.flags = TypeInfo.combine(info.flags, firstIndex);

      return this;
   }

   void reportError(int pos, final TypeInfo o1, final int op, final TypeInfo o2)
   {
      // Reports with this node's position and a fixed token code; the pos and op arguments are not
      // used.
      QueryError.incompatibleTypeCodes(position, 62, o1.type, o2.type);
   }

   boolean compareValues(final TypeInfo arg1, final TypeInfo arg2)
   {
      return ComparisonExpr.areComparable(27, arg1, arg2);
   }

   Expr getChild(final int i)
   {
      // Index 0 is left; indexes 1 to options.length map to options.
      if (i == 0)
         return left;
      if (i <= options.length)
         return options[i - 1];
      return null;
   }

   int getChildCount()
   {
      return 1 + options.length;
   }

   private Expr options[];
   private int firstIndex;
}
