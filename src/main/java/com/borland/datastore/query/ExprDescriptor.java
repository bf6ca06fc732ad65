/*
 * Tests a value against an optional low bound and an optional high bound, each with its own
 * comparison operator code. bindTo types the three operands, coercing unresolved ones to the first
 * resolved type. When the value is a column and both bounds are constants, bindTo narrows the node
 * through simplify into a constant or a single comparison. evaluate writes a three-valued result
 * into the context's current slot, using pushValue/popValues to hold each bound. mergeLow,
 * mergeHigh and checkOrder fold one descriptor's bounds into another and report whether the merged
 * range is empty.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * BETWEEN predicate: a value checked against a lower and an upper bound.
 */
class ExprDescriptor extends Expr
{
   ExprDescriptor(final int position, final Expr value, final Expr low, final Expr high)
   {
      super(position);
      this.value = value;
      this.low = low;
      this.high = high;
      // Both operator codes start at fixed defaults; isEvaluable and isSimple report whether those
      // defaults are still in place.
      this.loOp = 28;
      this.hiOp = 26;
   }

   ExprDescriptor getColumnRef()
   {
      return this;
   }

   void emit(final CodeBuffer buffer, final int precedence)
   {
      // Emits value, a token, low, another token, then high, wrapped by the precedence checks; low
      // is emitted at precedence 0, the other operands at 9.
      emitLessCheck(buffer, precedence, 9);
      value.emit(buffer, 9);
      buffer.appendToken(91);
      low.emit(buffer, 0);
      buffer.appendToken(23);
      high.emit(buffer, 9);
      emitGreaterCheck(buffer, precedence, 9);
   }

   void evaluate(ExecContext context)
   {
      // result aliases the current slot, so value.evaluate fills it and the final boolean
      // overwrites the value in place.
      Variant result = context.current;
      value.evaluate(context);
      // A null value stays as the result and neither bound is evaluated.
      if (result.isNull())
         return;

      boolean check = false;
      if (low != null)
      {
         // pushValue gives the bound its own slot so result is kept; popValues(1) runs on every
         // path before result is changed.
         Variant otherValue = context.pushValue();
         low.evaluate(context);
         if (otherValue.isNull())
         {
            context.popValues(1);
            // A null bound makes the outcome unknown.
            result.setUnassignedNull();
            return;
         }
         context.popValues(1);

         // When the low check fails, the high bound is never evaluated.
         check = TypeCoercer.compare(loOp, result, otherValue);
         if (!check)
         {
            result.setBoolean(false);
            return;
         }
      }

      if (high != null)
      {
         Variant otherValue = context.pushValue();
         high.evaluate(context);
         if (otherValue.isNull())
         {
            context.popValues(1);
            result.setUnassignedNull();
            return;
         }
         context.popValues(1);
         check = TypeCoercer.compare(hiOp, result, otherValue);
      }

      // With neither bound set, check stays false and the result is false; with only a low bound
      // it is the low comparison.
      result.setBoolean(check);
   }

   /**
    * Merge the lower bound of another descriptor into this one, keeping the tighter bound.
    * @param context      Execution context for evaluating expressions
    * @param other        Expr to merge against
    */
   private final void mergeLow(final ExecContext context, final ExprDescriptor other)
   {
      // myValue holds this node's effective lower bound: low is evaluated into the current slot,
      // or the slot keeps what it held when low is null.
      final Variant myValue = context.current;
      if (low != null)
         low.evaluate(context);
      final Variant otherValue = context.pushValue();
      if (other.low != null)
      {
         other.low.evaluate(context);
         boolean useOther = false;
         if (low == null)
            useOther = true;
         else
         {
            // The larger lower bound is the tighter one, e.g. bounds 5 and 7 keep 7; on a tie the
            // other bound wins only when its operator code is 29.
            final int diff = otherValue.compareTo(myValue);
            if (diff > 0 || diff == 0 && other.loOp == 29)
               useOther = true;
         }

         if (useOther)
         {
            low = other.low;
            loOp = other.loOp;
            // Copying the value leaves the chosen bound in the caller's slot, which checkOrder
            // compares afterwards.
            myValue.setVariant(otherValue);
         }
      }
      context.popValues(1);
   }

   /**
    * Merge the upper bound of another descriptor into this one, keeping the tighter bound.
    * @param context      Execution context for evaluating expressions
    * @param other        Expr to merge against
    */
   private final void mergeHigh(final ExecContext context, final ExprDescriptor other)
   {
      // Mirrors mergeLow: the smaller upper bound wins, and on a tie the other bound wins only
      // when its operator code is 25.
      final Variant myValue = context.current;
      if (high != null)
         high.evaluate(context);
      final Variant otherValue = context.pushValue();
      if (other.high != null)
      {
         other.high.evaluate(context);
         boolean useOther = false;
         if (high == null)
            useOther = true;
         else
         {
            final int diff = otherValue.compareTo(myValue);
            if (diff < 0 || diff == 0 && other.hiOp == 25)
               useOther = true;
         }

         if (useOther)
         {
            high = other.high;
            hiOp = other.hiOp;
            myValue.setVariant(otherValue);
         }
      }
      context.popValues(1);
   }

   /**
    * Merge the bounds of this descriptor into another.
    * @param context      Execution context for evaluating expressions
    * @param other        Expr to merge into
    * @return false if the merged range is empty
    */
   boolean checkOrder(final ExecContext context, final ExprDescriptor other)
   {
      Variant myValue = context.current;
      Variant otherValue;
      // mergeLow leaves the merged lower bound in myValue; mergeHigh then works on the pushed
      // slot, so otherValue ends up with the merged upper bound.
      other.mergeLow(context, this);
      otherValue = context.pushValue();
      other.mergeHigh(context, this);
      context.popValues(1);

      // The merged node takes both nodes' combined flags plus a fixed bit.
      other.flags = 0x4000000 | TypeInfo.combine(this.flags, other.flags);
      if (other.high != null && other.low != null)
      {
         // The range is empty when high is below low, e.g. low 7 and high 5, or when they are
         // equal and the low code is 29 or the high code is 25.
         final int diff = otherValue.compareTo(myValue);
         if (diff < 0 || diff == 0 && (other.loOp == 29 || other.hiOp == 25))
            return false;
      }
      return true;
   }

   /**
    * Copies this node's operands and operator codes into target and returns null, so the caller
    * continues with target.
    */
   Expr bind(ExecContext context, ExprDescriptor target)
   {
      target.position = position;
      target.value = value;
      target.low = low;
      target.high = high;
      target.loOp = loOp;
      target.hiOp = hiOp;
      return null;
   }

   ColumnExpr getResultColumn()
   {
      return value.getColumnSet();
   }

   void visitRight(ExprVisitor visitor)
   {
      // Once negated is set, the visitor gets this node as a whole instead of the superclass
      // traversal.
      if (!negated)
         super.visitRight(visitor);
      else
         visitor.visit(this);
   }

   private final Expr simplify(ResolveContext context)
   {
      final ColumnExpr left = value.getColumnSet();
      // bindComparison rewrites each bound against the value's column set, using that bound's
      // operator code.
      final Expr newHigh = bindComparison(context.session, high, hiOp, left);
      final Expr newLow = bindComparison(context.session, low, loOp, left);
      // A bound that is always false makes the whole range false; two bounds that are always true
      // make it true.
      if (newHigh == Expr.FALSE_EXPR || newLow == Expr.FALSE_EXPR)
      {
         Expr.FALSE_EXPR.bindTo(context, -6);
         return Expr.FALSE_EXPR;
      }
      if (newHigh == Expr.TRUE_EXPR && newLow == Expr.TRUE_EXPR)
      {
         Expr.TRUE_EXPR.bindTo(context, -6);
         return Expr.TRUE_EXPR;
      }

      // When only one bound still matters, the node collapses to one comparison, e.g. an
      // always-true high leaves value compared with newLow under loOp.
      if (newHigh == Expr.TRUE_EXPR)
         return context.plan.makeComparison(position, loOp, value, newLow);
      else if (newLow == Expr.TRUE_EXPR)
         return context.plan.makeComparison(position, hiOp, value, newHigh);

      high = newHigh;
      low = newLow;
      return this;
   }

   Expr bindTo(ResolveContext context, int requestedType)
   {
      // bind sub-expressions
      final TypeInfo typeInfo = context.beginType();
      // beginType and nextType open one type slot per operand, so typeInfo, lowType and highType
      // describe value, low and high in that order.
      value = value.bindTo(context, -6);
      final TypeInfo lowType = context.nextType();
      low = low.bindTo(context, -6);
      final TypeInfo highType = context.nextType();
      high = high.bindTo(context, -6);
      context.nextType();

      // special processing for unresolved values
      boolean ok = true;
      // A status of -1 on any operand sends all three through coerceOperands; otherwise they are
      // only checked.
      if (lowType.status != -1 && highType.status != -1 && typeInfo.status != -1)
         ok = isComparable(lowType, typeInfo, highType);
      else
         ok = coerceOperands(context, lowType, typeInfo, highType);

      // report any type error found
      if (!ok)
         QueryError.incompatibleTypes(position, 91, lowType, typeInfo, highType);

      // the expression yields a boolean
      final TypeInfo info = context.collectTypes(3);
      info.merge(lowType);
      info.merge(highType);
      info.setResultType(11);
      super.flags = info.flags;

      if (!negated)
      {
         // negated is assigned only while it is false, so simplify runs at most once; this needs a
         // column value and two constant bounds.
         negated = value.getColumnSet() != null && (lowType.isConstant() && highType.isConstant());
         if (negated)
            return simplify(context);
      }

      return this;
   }

   boolean isComparable(final TypeInfo lowType, final TypeInfo typeInfo, final TypeInfo highType)
   {
      // Three null operands are accepted.
      if (lowType.isNull() && highType.isNull() && typeInfo.isNull())
         return true;
      // The reference type is value's type if typed, else low's, else high's; every typed operand
      // must equal it exactly, and the switch then rejects a fixed set of type codes.
      final int nativeType = !typeInfo.isUntyped() ? typeInfo.type : !lowType.isUntyped() ? lowType.type : highType.type;
      if (!typeInfo.isUntyped() && typeInfo.type != nativeType
            || !lowType.isUntyped() && lowType.type != nativeType
            || !highType.isUntyped() && highType.type != nativeType)
         return false;
      switch (nativeType)
      {
      case 11:
      case 12:
      case 17: case 18:
         return false;
      }
      return true;
   }

   private boolean coerceOperands(ResolveContext context, TypeInfo lowType, TypeInfo typeInfo, TypeInfo highType)
   {
      // special processing for unresolved values
      if (lowType.status == -1 && typeInfo.status == -1 && highType.status == -1)
      {
         low = low.bindTo(context, -4);
         high = high.bindTo(context, -4);
         value = value.bindTo(context, -4);
         return true;
      }
      // find the first resolved operand type
      TypeInfo partialType = lowType;
      if (partialType.status == -1)
         partialType = typeInfo;
      if (partialType.status == -1)
         partialType = highType;

      if (lowType.status == -1)
      {
         low = low.bindTo(context, partialType.isAnyType() ? -4 : partialType.type);
         lowType = partialType;
      }
      if (typeInfo.status == -1)
      {
         value = value.bindTo(context, partialType.isAnyType() ? -4 : partialType.type);
         typeInfo = partialType;
      }
      if (highType.status == -1)
      {
         high = high.bindTo(context, partialType.isAnyType() ? -4 : partialType.type);
         highType = partialType;
      }
      return isComparable(lowType, typeInfo, highType);
   }

   void bindColumns(ParamColumn[] columns)
   {
      value.bindColumns(columns);
      low.bindColumns(columns);
      high.bindColumns(columns);
   }

   void setBoundAt(int state)
   {
      value.setBoundAt(state);
      low.setBoundAt(state);
      high.setBoundAt(state);
   }

   boolean isEvaluable()
   {
      // True while hiOp still holds its constructor default; isSimple does the same for loOp.
      return hiOp == 26;
   }

   boolean isSimple()
   {
      return loOp == 28;
   }

   boolean negated;   // set once the bounds were simplified against a column
   Expr value;
   Expr low, high;
   int loOp;
   int hiOp;

   Expr getChild(final int index)
   {
      // Children are ordered value, low, high, matching getChildCount; any other index gives null.
      switch (index)
      {
         case 0:
            return value;
         case 1:
            return low;
         case 2:
            return high;
      }
      return null;
   }

   int getChildCount()
   {
      return 3;
   }
}
