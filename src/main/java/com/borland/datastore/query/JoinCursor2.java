/*
 * Joins several child cursors as a nested loop: each cursor occupies one level of order, and a row
 * is produced only when every level's condition holds for the currently positioned rows. On the
 * path from the second constructor, prepare sorts the cursors by how many join keys use them and
 * assigns each key to the deepest level it needs. first and next then move through the levels with
 * advance, backtracking when a cursor runs out. getValue serves column values to the conditions,
 * which see this object as their row context.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCombineCursor;
import com.borland.dx.dataset.Variant;

/**
 * A join of several cursors
 *
 */
class JoinCursor2 extends SqlCombineCursor implements RowContext
{
   JoinCursor2(ExecContext context, Cursor[] cursors, Expr condition)
   {
      super(cursors);
      this.context = context;
      this.condition = condition;
   }

   JoinCursor2(ExecContext context, JoinPart part, Cursor[] cursors, int[] remap, ExprList keys, ParamVisitor positions)
   {
      super(cursors);
      this.context = context;
      this.joinPart = part;
      this.remapping = remap;
      this.joinKeys = keys;
      this.mapper = positions;
      // -1 marks that prepare still has to build the order and the conditions.
      this.cursorCount = -1;
   }

   /**
    * Returns cursor indexes sorted by descending use count, e.g. counts [1, 3, 2] give order [1,
    * 2, 0]; each swap moves a count and its index together.
    */
   private final int[] computeOrder(final int count)
   {
      // compute the reordering
      final int[] remapping = new int[count];
      countKeyUses(remapping, joinKeys);
      final int[] orderCopy = new int[count];

      // initialize the order array
      for (int i = 0; i < count; i++)
         orderCopy[i] = i;
      // run a sort loop to order the array
      for (int i = 0; i < count; i++)
      {
         for (int k = i + 1; k < count; k++)
         {
            if (remapping[i] < remapping[k])
            {
               final int temp = remapping[i];
               remapping[i] = remapping[k];
               remapping[k] = temp;

               final int tempIx = orderCopy[i];
               orderCopy[i] = orderCopy[k];
               orderCopy[k] = tempIx;
            }
         }
      }
      return orderCopy;
   }

   /**
    * Adjust <code>counts</code> to reflect the use count of columns in the specified list.
    * @param counts Array to adjust
    * @param keys List of keys to look for
    */
   private final void countKeyUses(final int[] counts, final ExprList keys)
   {
      for (int i = 0; i < keys.count; i++)
      {
         final Expr join = keys.items[i];
         // Only keys whose flags mark a join between two tables are counted, each adding one to
         // both tables.
         if (TypeInfo.isJoin(join.flags))
         {
            final int a = mapColumn(TypeInfo.firstTable(join.flags));
            final int b = mapColumn(TypeInfo.secondTable(join.flags));
            counts[a]++;
            counts[b]++;
         }
      }
   }

   private final int mapColumn(final int col)
   {
      // Without a remapping, table numbers are used as cursor indexes unchanged.
      return remapping != null ? remapping[col] : col;
   }

   private final void addCondition(final int join, final Expr newCondition)
   {
      if (conditions[join] == null)
         conditions[join] = newCondition;
      else
         conditions[join] = context.plan.makeOperator(0, conditions[join], newCondition);
   }

   public void remap(final boolean starting)
   {
      mapper.assignIndexes(starting, 0, -1);
   }

   private final void prepareConditions()
   {
      // Setting cursorCount here ends the first-pass branch in prepare.
      cursorCount = cursors.length;
      order = null;

      // determine the order of the cursors
      final int count = cursors.length;
      final ExprList matchList = this.joinKeys;

      if (matchList != null && matchList.count > 0)
      {
         // easy case: only two cursors are used
         if (count <= 2)
         {
            // With at most two cursors, all keys form one condition that checkCondition applies at
            // the last level.
            condition = matchList.combine(context.plan);
         }
         else
         {
            order = computeOrder(count);
            final int[] level = new int[count];
            // level inverts order, giving each cursor its position in the loop.
            for (int i = 0; i < count; i++)
               level[order[i]] = i;

            conditions = new Expr[count];
            for (int i = 0; i < matchList.count; i++)
            {
               final Expr join = matchList.items[i];
               int joinIx = count - 1;
               if (TypeInfo.isJoin(join.flags))
               {
                  final int a = mapColumn(TypeInfo.firstTable(join.flags));
                  final int b = mapColumn(TypeInfo.secondTable(join.flags));
                  // A key goes to the deeper level of its two tables, so both rows are positioned
                  // when it runs; keys not marking a join go to the last level.
                  joinIx = Math.max(level[a], level[b]);
               }
               addCondition(joinIx, join);
            }
         }
      }

      if (order == null)
      {
         // use linear ordering (ascending cursor indexes)
         order = new int[count];
         for (int i = 0; i < count; i++)
            order[i] = i;
      }
   }

   public boolean o_next()
   {
      int ix = cursorCount;
      // Advances like an odometer in plain index order: the last cursor moves first, otherwise the
      // nearest earlier cursor that can move does and all later ones restart at first(); no
      // condition is checked.
      if (cursors[--ix].next())
         return true;
      while (--ix >= 0)
      {
         if (cursors[ix].next())
            break;
      }
      if (ix < 0)
         return false;
      while (++ix < cursorCount)
         cursors[ix].first();
      return true;
   }

   public Variant getAggValue(int field)
   {
      return null;
   }

   public Variant getValue(final ParamColumn column)
   {
      final int index = column.outputOrdinal;
      // A non-negative outputOrdinal is a result column, read directly or evaluated; otherwise the
      // internal row of the column's cursor is returned as a long.
      if (index >= 0)
      {
         if (column.expression == null)
            return getValue(index);
         column.expression.evaluate(context);
         return context.current;
      }

      // if the field is not a field of result columnset, then get it from internal row
      int remapped = mapColumn(column.index);
      context.current.setLong(cursors[remapped].getThisInternalRow(0));
      return context.current;
   }

   private final boolean checkCondition(int ix)
   {
      Ast cond = null;
      // Per-level conditions are used when they were built; otherwise only the last level checks
      // the single condition and earlier levels pass.
      if (conditions != null)
         cond = conditions[ix];
      else if (ix == cursorCount - 1)
         cond = condition;
      if (cond == null)
         return true;

      // This cursor becomes the row context so column references in the condition read through
      // getValue.
      context.setCurrentAgg((RowContext) this);
      cond.evaluate(context);
      return context.current.getBoolean();
   }

   private final boolean advance(int index)
   {
      // Backtracking search: an exhausted cursor sends control one level up to move that cursor
      // on, a passing condition goes one level down starting at first(), and a failing one moves
      // the same cursor on. Passing the last level means a joined row is positioned; running out
      // at level 0 or an empty deeper cursor returns false.
      int ix = order[index];
      while (index >= 0 && index < cursorCount)
      {
         // if can't advance current cursor, then unwind this level
         if (!cursors[ix].next())
         {
            if (--index < 0)
               return false;
            ix = order[index];
            continue;
         }
         // check if join statement is true, if it is, then advance the next cursor
         while (checkCondition(index))
         {
            index++;
            if (index >= cursorCount)
               break;
            ix = order[index];
            if (!cursors[ix].first())
               return false;
         }
      }
      return true;
   }

   public boolean next()
   {
      return advance(cursorCount - 1);
   }

   public boolean first()
   {
      remap(false);
      // Each level is set to its first row; the first failing condition hands over to advance from
      // that level, and any empty cursor gives false.
      for (int i = 0; i < cursorCount; i++)
      {
         int ix = order[i];
         if (!cursors[ix].first())
            return false;
         if (!checkCondition(i))
            return advance(i);
      }
      return true;
   }

   public void close()
   {
      for (int i = 0; i < cursors.length; i++)
         if (cursors[i] != null)
            cursors[i].close();
   }

   public void discard()
   {
      for (int i = 0; i < cursors.length; i++)
      {
         if (cursors[i] != null)
         {
            cursors[i].discard();
            cursors[i] = null;
         }
      }
      // The parameter mapper is handed back to the context once all children are dropped.
      context.releaseMapper(mapper);
   }

   /**
    * Prepare the cursor.
    */
   public Cursor prepare()
   {
      // A cursorCount of -1 means the conditions are not built yet, and that pass returns the
      // superclass result.
      if (cursorCount < 0)
      {
         prepareConditions();
         return super.prepare();
      }
      boolean b = true;
      // Every child is prepared because &= does not short-circuit; a failing child is discarded,
      // the others receive the join part and are released, and null is returned.
      for (int i = 0; i < cursorCount; i++)
         b &= prepareCursor(i);
      if (!b)
         addJoinParts();
      return b ? this : null;
   }

   private final void addJoinParts()
   {
      for (int i = 0; i < cursors.length; i++)
      {
         if (cursors[i] != null)
         {
            cursors[i].addJoinPart(joinPart);
            cursors[i] = null;
         }
      }
   }

   private final boolean prepareCursor(int index)
   {
      Cursor child = cursors[index];
      if (child.prepare() == null)
      {
         cursors[index] = null;
         child.discard();
         return false;
      }
      return true;
   }

   private ExecContext context;
   private int[] order, remapping;
   private Expr[] conditions;
   private Expr condition;
   private ExprList joinKeys;
   private ParamVisitor mapper;
   private JoinPart joinPart;
   private int cursorCount;
}
