/*
 * bindChildren binds both children, checks equal column and alias counts and pairwise compatible
 * types, and builds tableObj from one unified ParamColumn per position. openCursor opens both
 * child cursors, projects them through casts when any position differed, and removes duplicates
 * except when opCode is 142 with all. It then materializes the combined cursor into a temp table.
 * release either marks the child columns or, in the constant case, passes reference counts down,
 * and reset2 clears the cached result throughout the tree.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

/**
 * Node for a set operation over two child row sources. Binding builds one result column per
 * position, unified from both sides; the cursor is built once per reset and then reused.
 */
class SetOperation extends ResetTarget
{
   ResetTarget leftChild;
   ResetTarget rightChild;
   TableBase tableObj;
   int opCode;
   boolean all;
   /**
    * True only when every position had the same code, size and precision on both sides; in that
    * case openCursor skips the casts.
    */
   boolean typesMatch;
   /**
    * Stays -1 until release counts the referenced columns; openCursor passes it to getColumns.
    */
   int tableIndex;
   Column[] columns;
   Cursor result;

   SetOperation(int position, int opCode, boolean all, ResetTarget leftChild, ResetTarget rightChild)
   {
      super(position);
      this.leftChild = leftChild;
      this.rightChild = rightChild;
      this.opCode = opCode;
      this.all = all;
      tableIndex = -1;
   }

   IndexKey getAlias()
   {
      return null;
   }

   TableBase getTableObj()
   {
      return tableObj;
   }

   void emit(CodeBuffer b1, int depth)
   {
      // t is 2 for opCode 164 and 1 otherwise, and it serves as the paren level for both children.
      int t = opCode == 164 ? 2 : 1;
      emitOpenParen(b1, depth, t);
      leftChild.emit(b1, t);
      b1.appendToken(opCode);
      if (all)
         b1.appendToken(79);
      rightChild.emit(b1, t);
      emitCloseParen(b1, depth, t);
   }

   int getOpCode()
   {
      return opCode;
   }

   /**
    * Maps 164 to 2, 163 to 3 and every other code to 1 for createSetCursor.
    */
   private static int joinTypeOf(int opCode)
   {
      int type;
      switch (opCode)
      {
         case 164:
            type = 2;
            break;

         case 163:
            type = 3;
            break;

         default:
            type = 1;
            break;
      }
      return type;
   }

   Cursor openCursor(AccessContext ctx, boolean part)
   {
      // Built on the first call after a reset; later calls return the same materialized cursor.
      if (result == null)
      {
         Cursor left = leftChild.openCursor(ctx, true);
         Cursor right = rightChild.openCursor(ctx, true);
         columns = tableObj.getColumns(tableIndex);
         // cast every column of both sides to the unified column type
         if (!typesMatch)
         {
            Expr[] exprs = new Expr[columns.length];
            for (int i1 = 0; i1 < columns.length; ++i1)
            {
               ColumnExpr e2 = ctx.plan.newColumnRef(position, null, null, null, null, 0).getColumnSet();
               e2.column = tableObj.columns[i1];
               e2.column.outputOrdinal = i1;
               // When the output column has no dataset Column, the cast uses precision -1 and
               // scale 15.
               int defaultPrecision = -1, defaultScale = 15;
               if (e2.column.column != null)
               {
                  defaultPrecision = e2.column.column.getPrecision();
                  defaultScale = e2.column.column.getScale();
               }
               Expr e3 = ctx.plan.newCast(0, e2, new DataTypeExpr(0, e2.column.typeInfo.typeCode, null, -1, defaultPrecision, defaultScale));
               ExprBinding eb = ctx.plan.newBinding(position, e3, ((FieldColumn)e2.column).name).asBinding();
               // Shares the output column's type object rather than a copy, so the projection
               // reports the unified type.
               eb.typeInfo = e2.column.typeInfo;
               exprs[i1] = eb;
            }
            // The same projection list is applied to both sides, so both cursors deliver identical
            // column types to the set cursor.
            left = new ProjectCursor(ctx, left, exprs, null, null, leftChild.getTableObj(), false);
            right = new ProjectCursor(ctx, right, exprs, null, null, rightChild.getTableObj(), false);
         }
         if (opCode != 142 || !all)
         {
            left = DistinctCursors.distinct(ctx, left);
            right = DistinctCursors.distinct(ctx, right);
         }
         int type = joinTypeOf(opCode);
         result = ((StoreAccess)ctx).sqlHelp.createSetCursor(columns, left, right, type, all, false);
         result.tableObj = tableObj;
         result = ((StoreAccess)ctx).sqlHelp.makeTempTable(result, 0, 0);
      }
      return result;
   }

   void release()
   {
      // In the constant case with constant children, each referenced output column is counted into
      // tableIndex and bumps the refCount of the matching child columns. For example, output
      // refCounts {1,0,2} give tableIndex 2 and one extra reference on child columns 0 and 2.
      // Every other case passes -999 to markColumns and does not release the children.
      if (!isConstant() || !leftChild.isConstant() || !rightChild.isConstant())
         markColumns(-999);
      else
      {
         tableIndex = 0;
         TableBase left = leftChild.getTableObj();
         TableBase right = rightChild.getTableObj();
         for (int i1 = 0; i1 < tableObj.columns.length; ++i1)
            if (tableObj.columns[i1].refCount > 0)
            {
               left.columns[i1].refCount++;
               right.columns[i1].refCount++;
               tableIndex++;
            }
         leftChild.release();
         rightChild.release();
      }
   }

   void markColumns(int count)
   {
      leftChild.markColumns(count);
      rightChild.markColumns(count);
   }

   void reset2()
   {
      result = null;
      leftChild.reset2();
      rightChild.reset2();
   }

   boolean isConstant()
   {
      return opCode == 142 && all;
   }

   void bindChildren(ResolveContext ctx, int boundType)
   {
      // Children are rebound every time, but the unified table is rebuilt only when none exists
      // yet or forceRebind is set.
      leftChild = leftChild.bindWith(ctx, false, false, -7);
      rightChild = rightChild.bindWith(ctx, false, false, -7);
      if (tableObj != null && !ctx.forceRebind)
         return;

      int level = ctx.getLevel();

      TableBase left = leftChild.getTableObj();
      TableBase right = rightChild.getTableObj();
      if (left.columns.length != right.columns.length)
         QueryError.columnCountMismatch(position, opCode);
      if (super.args != null && super.args.length != left.columns.length)
         QueryError.aliasCountMismatch(position, opCode);
      // Starts true, and unifyColumn clears it at the first differing position.
      typesMatch = true;

      ParamColumn[] columns = new ParamColumn[left.columns.length];
      for (int i1 = 0; i1 < columns.length; ++i1)
      {
         ParamColumn paramLeft = left.columns[i1], paramRight = right.columns[i1];
         ColumnType typeLeft = paramLeft.typeInfo, typeRight = paramRight.typeInfo;
         if (!typeLeft.isCompatibleWith(typeRight))
            QueryError.columnTypeMismatch(position, opCode, i1 + 1, typeLeft.typeCode, typeRight.typeCode);
         columns[i1] = unifyColumn(paramLeft, paramRight, level, i1);
      }
      // Without a name reference, the table takes the pseudo table name, and the schema falls back
      // to the context's schema.
      IndexKey qualifier = super.nameRef != null ? super.nameRef : IndexKey.PSEUDO_TABLE_NAME;
      tableObj = new TableBase(qualifier, this, level, columns);
      ((FieldColumn)tableObj).schemaName = super.typeRef != null ? super.typeRef : ctx.schema;
   }

   /**
    * Keeps the left type and column when code, size and precision all match. Otherwise, pairs in
    * 2..5 or 10 take the larger code and size, other numeric pairs give 6 only if both are 6 and
    * else 7, a pair with 18 gives 12, and anything else keeps the left type object. For example,
    * codes 3 and 5 with sizes 0 and 2 give code 5, size 2, and codes 4 and 6 give 7.
    */
   private ParamColumn unifyColumn(ParamColumn paramLeft, ParamColumn paramRight, int level, int i1)
   {
      ColumnType typeLeft = paramLeft.typeInfo, typeRight = paramRight.typeInfo;
      Object left = null, right = null;
      int precLeft = paramLeft.column != null ? paramLeft.column.getPrecision() : -1;
      int precRight = paramRight.column != null ? paramRight.column.getPrecision() : -1;
      // An alias list, when present, names columns by position; otherwise the left column's name
      // is used.
      IndexKey name = super.args != null ? super.args[i1] : ((FieldColumn)paramLeft).name;
      ColumnType typeOut;

      Column cOut;
      if (typeLeft.typeCode != typeRight.typeCode || typeLeft.size != typeRight.size || precLeft != precRight)
      {
         typesMatch = false;

         if (typeLeft.isNumericRange() && typeRight.isNumericRange())
         {
            typeOut = new ColumnType();
            if (typeLeft.isNumeric() && typeRight.isNumeric())
            {
               typeOut.kind = -3;
               typeOut.typeCode = Math.max(typeLeft.typeCode, typeRight.typeCode);
               typeOut.size = Math.max(typeLeft.size, typeRight.size);
            }
            else
            {
               typeOut.typeCode = typeLeft.typeCode == 6 && typeRight.typeCode == 6
                                  ? 6 : 7;
               typeOut.kind = -4;
               typeOut.size = 0;
            }
         }
         else if (typeLeft.typeCode == 18 || typeRight.typeCode == 18)
         {
            typeOut = new ColumnType();
            typeOut.kind = 12;
            typeOut.typeCode = 12;
            typeOut.size = 0;
         }
         else
            typeOut = typeLeft;
         // A fresh Column takes its name from the left, then the right, then "GEN" plus the
         // position, with precision -1 and scale set from the unified size.
         cOut = new Column();
         if (paramLeft.column != null)
            cOut.setColumnName(paramLeft.column.getColumnName());
         else if (paramRight.column != null)
            cOut.setColumnName(paramRight.column.getColumnName());
         else
            cOut.setColumnName("GEN" + i1);
         cOut.setDataType(typeOut.typeCode);
         cOut.setPrecision(-1);
         cOut.setMaxInline(0);
         cOut.setScale(typeOut.size);
      }
      else
      {
         typeOut = typeLeft;
         cOut = paramLeft.column;
      }
      // The ordinal always comes from the left column.
      return new ParamColumn(name, typeOut, cOut, paramLeft.ordinal, level);
   }
}
