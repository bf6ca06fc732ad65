/*
 * Wraps one select-list expression with an optional output name and a copy of its bound type.
 * bindTo binds the inner expression, records its type in typeInfo and, when no name was given,
 * takes one from a column reference or an update node. It may also wrap numeric expressions in a
 * cast. evaluate, emit and ordering calls pass straight to the inner expression.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class ExprBinding extends ColumnSpec
{
   IndexKey name;
   Expr expr;
   ColumnType typeInfo;
   boolean nullable;

   ExprBinding(int position, Expr expr, IndexKey name)
   {
      super(position);
      this.expr = expr;
      this.name = name;
      this.typeInfo = new ColumnType();
   }

   ExprBinding asBinding()
   {
      return this;
   }

   void evaluate(AccessContext ctx)
   {
      expr.evaluate(ctx);
   }

   void emit(CodeBuffer b1, int e)
   {
      expr.emit(b1, 0);
      if (name != null)
         b1.appendName(name);
   }

   Expr bindTo(ResolveContext ctx, int boundType)
   {
      ColumnExpr columnSet = expr.getColumnSet();
      UpdateNode updateNode = expr.getUpdateNode();
      // A column reference whose name is keyword 32 is left unbound, and typeInfo and flags stay
      // unset.
      if (columnSet == null || columnSet.columnName == null ||
          columnSet.columnName.offset != StoreManager.keyword(32).offset)
      {
         // This is the context's shared type slot, which expr.bindTo writes its type into (as
         // FloatLiteral does), so copyFrom reads it after binding.
         ColumnType type = ctx.currentType();
         expr = expr.bindTo(ctx, -6);
         typeInfo.copyFrom(type);
         if (columnSet != null)
         {
            if (name == null)
               name = columnSet.columnName;
         }
         else
         {
            if (updateNode != null && name == null)
               name = updateNode.methodName;
            // Numeric expressions that are not subqueries get an explicit cast. Without an update
            // node, codes below 4 widen to 4 and 6 widens to 7, so code 2 becomes 4; with an
            // update node the code is kept. Only typeCode is changed in typeInfo and the shared
            // slot, so kind keeps its old value.
            if (type.isNumericRange() && expr.getSelectNode() == null)
            {
               int typeCode = type.typeCode;
               if (updateNode == null)
               {
                  if (typeCode < 4)
                     typeCode = 4;
                  else if (typeCode == 6)
                     typeCode = 7;
               }
               expr = ctx.plan.newCast(expr.getPosition(), expr, new DataTypeExpr(0, typeCode, null, 0, 0, type.size));
               typeInfo.typeCode = typeCode;
               type.typeCode = typeCode;
            }
         }
         super.flags = type.flags;
      }
      return this;
   }

   Column getColumn()
   {
      ColumnExpr columnSet = expr.getColumnSet();
      return columnSet == null || columnSet.column == null ? null: columnSet.column.column;
   }

   String describe(int index)
   {
      // An unnamed column gets a generated name that includes its position.
      return name != null ? name.toString() : "$$$generatedName$$$" + index;
   }

   ColumnType getOperandType()
   {
      return typeInfo;
   }

   Expr getChild()
   {
      return expr;
   }

   boolean isNullable()
   {
      return nullable;
   }

   void setName(IndexKey name)
   {
      this.name = name;
   }

   IndexKey getName()
   {
      return name;
   }

   void setOrdering(ParamColumn node, boolean asc)
   {
      expr.setOrdering(node, asc);
   }
}
