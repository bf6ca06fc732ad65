package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * Executes an update query.
 *
 */
class UpdateQuery extends ParsedStatement
{
   /**
    * Construct the query.
    * @param pos          Token position of UPDATE
    * @param source       Table to update
    * @param list         Target column list
    * @param where        Search condition in the outer query
    * @param updates      New column values
    */
   UpdateQuery(final int pos, final QueryNode source, final ExprList list, final Expr where, final ExprList updates)
   {
      // The single source table is wrapped in a one-element source array of a TableDescriptor that
      // carries the target columns and the WHERE condition.
      super(pos);
      QueryNode[] rel = new QueryNode[1];
      rel[0] = source;
      queryNode = new TableDescriptor(pos, false, list, null, null, where, null, null);
      queryNode.sources = rel;
      this.values = ExprList.toExprArray(updates);
   }

   Expr[] children()
   {
      return values;
   }

   void emit(CodeBuffer buffer, int prec)
   {
      QueryError.notSupported();
   }

   long getOffset()
   {
      return rowCount;
   }

   void clearDependencies()
   {
      if (target != null)
         target.discard();
      target = null;
      super.clearDependencies();
   }

   void evaluate(ExecContext context)
   {
      rowCount = 0;
      context.markTxStarted();
      TableObj table = queryNode.sources[0].getBinding().table;
      StorageDataSet ds = table.getTempDataSet();
      // the last expr of queryNode.resultExprs is the key column
      final int count = queryNode.resultExprs.length - 1;

      // update the parameter state
      context.state.refresh(true);

      // if this is the first execution of this statement, we need to prepare
      // an appropriate cursor to execute the SQL code
      if (target == null)
      {
         // update param state with current parameter values
         context.state.assign(queryNode);
         // for searches that do not refer to any parameters, we can use any
         // match count value that does not refer to a valid ParamExpr
         queryNode.setBoundAt(-999);
         // fix all expressions to refer to the correct column images
         table.remap(true);
         // prepare the target expression list
         this.columns = new Column[count];
         // columns and columnNames are filled once, on the first execution, and reused on later
         // ones.
         this.columnNames = new String[count];
      for (int i = 0; i < count; i++)
      {
         final int columnIx = queryNode.resultExprs[i].getOrderSpec().binding.ordinal;
         this.columns[i] = ds.getColumn(columnIx);
         this.columnNames[i] = this.columns[i].getColumnName();
      }
         // Cleared so isUpdatable decides again against the columnNames just built.
         this.cachedResult = null;
         queryNode.attach(this);
         // prepare a cursor over the search result
         this.target = queryNode.open(context, true);
      // When isUpdatable returns true, target is replaced by a temporary table copy, and the copy
      // is kept for later executions.
      if (isUpdatable(target))
         target = ((StoreAccess)context).sqlHelp.makeTempTable(target, 0, 0);
      }
      // update the assigned parameter state to control visibility of rows
      context.state.setVisibility(context, 1, table.getDataSet(), 4);
      this.rowCount = 0;

      // enumerate the result and update the table directly
      Cursor resultHandle = target.prepare();
      try
      {
      if (resultHandle.first())
      {
         // The row of new values is built only when the result has at least one row, and it is
         // reused for every row.
         final DataRow newValues = context.state.createRow(ds, this.columnNames);
         final Cursor ca = table.cursor;
         do
         {
            for (int i = 0; i < count; i++)
            {
               Variant v = resultHandle.getValue(i);
               newValues.setVariant(i, v);
            }
            // The trailing key column holds the row passed to updateRow and reported to the
            // listener.
            final long value = resultHandle.getValue(count).getLong();
            MatrixData.updateRow(ds, value, newValues, this.columns);
            this.rowCount++;
            if (listener != null)
               listener.rowUpdated(value);
         }
         while (resultHandle.next());
      }
      }
      finally
      {
         resultHandle.close();
      }
      // The update count is added even when no row matched.
      context.addUpdateCount(this.rowCount);
   }

   final boolean isUpdatable(Cursor updateTarget)
   {
      // cachedResult is null until the first check; true means the update
      // has to work from a temporary copy of the result
      if (cachedResult != null)
         return cachedResult.booleanValue();

      // A target that is already temporary never needs a copy.
      if (updateTarget.isTemp())
         return cacheResult(false);

      // a target without key columns needs a copy
      String keys[] = updateTarget.getKeyColumnNames();
      if (keys == null)
         return cacheResult(true);
      // so does a target whose key columns are updated
      if (keys.length > 0)
      {
         for (int i = 0; i < this.columnNames.length; i++)
         {
            for (int k = 0; k < keys.length; k++)
            {
               // Key names are matched to updated column names with case-sensitive equals.
               if (keys[k].equals(this.columnNames[i]))
                  return cacheResult(true);
            }
         }
      }

      // Joined targets need no copy, but the assigned flag of every union column filter is cleared
      // first.
      if (updateTarget instanceof CursorSource && ((CursorSource)updateTarget).isJoined())
      {
         // reset the param state of all union column filters
         for (int i = 0; i < queryNode.resultExprs.length-1; i++)
         {
            Filter filter = queryNode.resultExprs[i].getOrderSpec().column.getUnionNode();
            if (filter != null)
            {
               ParamExpr expr = filter.value.getValueHolder();
               if (expr != null)
                  expr.setAssigned(false);
            }
         }
      }

      return cacheResult(false);
   }

   private boolean cacheResult(boolean result)
   {
      cachedResult = result ? Boolean.TRUE : Boolean.FALSE;
      return result;
   }

   /**
    * The names include the trailing key expression, since the array spans all of resultExprs.
    */
   String[] lockNames()
   {
      // return an array containing the names of all columns in the
      // search condition
      final String[] columns = new String[queryNode.resultExprs.length];
      String[] joinColums = null;
      for (int i = 0; i < columns.length; i++)
      {
         columns[i] = queryNode.resultExprs[i].getOrderSpec().expr.getColumnSet().name.toString();
      }
      return columns;
   }

   Expr bindTo(ResolveContext context, int requestedType)
   {
      super.bindTo(context, requestedType);
      // updating is set before resolve so the WHERE clause is resolved in update mode.
      context.updating = true;
      // verify that the WHERE/ON clause in the outer query is correct
      queryNode.resolve(context, false, false, -7);
      // must have only one table as source
      final ColumnBinding ref = ((QueryNode)queryNode.sources[0]).source;
      TableObj obj = queryNode.sources[0].getTable();
      if (obj == null)
         QueryError.tableNotFound(position, ref.schema, ref.name);
      // lock the table
      lockTable(context, queryNode.sources[0], 8);
      // create a row filter on the table
      Expr update = queryNode.buildFilter(context);
      // A listener exists only when buildFilter returns a filter; otherwise row updates are not
      // reported.
      if (update != null)
         listener = new RowFilter(context.session, ref, position, obj.cursor, update);
      return this;
   }

   boolean isSorted()
   {
      // True only after an execution that updated at least one row.
      return rowCount > 0;
   }

   boolean isGrouped()
   {
      return true;
   }

   boolean allowsUpdate()
   {
      return false;
   }

   Cursor getOrderedCursor()
   {
      return resultCursor;
   }

   // query node parsed in the constructor
   TableDescriptor queryNode;

   // new column values
   Expr[] values;
   String[] columnNames;
   Column[] columns;

   // used to maintain listener calls, may be null
   RowFilter listener;

   // information required for execution
   Cursor target, resultCursor;
   Boolean cachedResult;

   int rowCount;
}
