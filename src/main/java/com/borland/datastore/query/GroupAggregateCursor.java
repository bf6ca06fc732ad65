package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlGroupCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * This class exposes a cursor that adds aggregate columns and optionally
 * the group by columns to an underlying cursor.
 *
 * It accumulates its aggregates per group and finalizes them in calc().
 */
class GroupAggregateCursor extends SqlGroupCursor
{
  private AccessContext context;
  private ParamVisitor visitor;

  private JoinFilter[] aggregates;

  // number of columns to calculate
  private int columnOffset;
  private int fixedCount;
  private int groupCount;

  // current accumulated aggregate values
  private Variant[] accumulators;
  private long[] counts;

  private boolean skipFirst;
  private boolean wholeTable;
  private boolean pendingEmpty;

  private boolean omitGroupColumns;

  private int[] slotMap;

  private Column[] outputColumns;

  public void dump()
  {
  }

  protected void calc(int columnNo, Variant destination)
  {
    int i;
    // Columns below columnOffset are group columns; with 2 groups, column 3 maps to aggregates[1].
    if ((i = columnNo - columnOffset) >= 0)
    {
      switch (aggregates[i].opcode)
      {
        case 99:        // count()
          destination.setLong(counts[i]);
          break;
        case 96:        // sum()
        case 97:        // min()
        case 98:        // max()
          destination.setVariant(accumulators[i]);
          break;
        case 95:        // average()
          // Average over no non-null values is null, not a division by zero.
          if (counts[i] == 0)
            destination.setAssignedNull();
          else
            destination.setDouble(accumulators[i].getAsDouble() / (double) counts[i]);
          break;
      }
    }
  }

  protected void accumulate()
  {
    JoinFilter agg;
    Variant val;
    int cmp;

    // calculate fixed aggregate columns from base cursor
    int i = (skipFirst && this.sameColumnData) ? 1 : 0;
    for (; i < fixedCount; i++)
    {
      agg = aggregates[i];
      // Base cursor column i + groupCount carries the argument of aggregate i.
      val = cursor.getValue(i + groupCount);

      // accumulate using column functions
      switch (agg.opcode)
      {
        case 99:        // count()
          if (!val.isNull()) counts[i]++;
          break;
        case 96:        // sum()
        case 95:        // average()
          if (!val.isNull())
          {
            counts[i]++;
            // The first non-null value is copied, since adding to a null accumulator is not
            // defined here.
            if (accumulators[i].isNull())
              accumulators[i].setVariant(val);
            else
              accumulators[i].add(val, accumulators[i]);
          }
          break;
        case 97:        // min()
        case 98:        // max()
          // A null accumulator takes the row value even when it is null; only non-null values are
          // compared.
          if (accumulators[i].isNull())
            accumulators[i].setVariant(val);
          else if (!val.isNull())
          {
            cmp = accumulators[i].compareTo(val);
            // 97 keeps the smaller value, 98 the larger.
            if ((cmp > 0 && agg.opcode == 97) || (cmp < 0 && agg.opcode == 98))
              accumulators[i].setVariant(val);
          }
      }
    }

    // the remaining aggregates count every row
    for (i = fixedCount; i < aggregates.length; i++)
      counts[i]++;
  }

  protected void resetAccumulators()
  {
    int i;
    for (i = 0; i < aggregates.length; i++)
    {
      accumulators[i].setAssignedNull();
      counts[i] = 0;
    }
  }

  public Column[] getColumns()
  {
    return outputColumns;
  }

  public boolean next()
  {
    // first() already produced the single synthetic row, so iteration ends here.
    if (pendingEmpty)
    {
      pendingEmpty = false;
      return false;
    }
    else return super.next();
  }

  public boolean first()
  {
    // With no fixed aggregates and no groups every aggregate is a row count, so the row count
    // answers without scanning: 42 rows set each count to 42.
    if (wholeTable)
    {
      long rc = cursor.getRowCount();
      if (rc > 0)
      {
        resetAccumulators();
        for (int i = 0; i < aggregates.length; i++)
          counts[i] = rc;
        calc();
        pendingEmpty = true;
        return true;
      }
    }

    // Empty input yields no rows when grouped, but one row of reset aggregates (count 0, others
    // null) when not.
    if (!super.first())
    {
      if (groupCount > 0) return false;
      pendingEmpty = true;
      resetAccumulators();
      calc();
    }
    else pendingEmpty = false;
    return true;
  }

  public void discard()
  {
    if (visitor != null) visitor = context.releaseParams(visitor);
    original.discard();
  }

  public Cursor prepare()
  {
    Cursor tmp = original.prepare();

    // Parameters are renumbered before init so the new scan starts from slot 0.
    if (visitor != null) visitor.renumber(0);

    super.init(context.connection, tmp, groupCount, slotMap, aggregates.length, outputColumns, skipFirst, omitGroupColumns);
    ((StoreAccess) context).sqlHelp.setBlobUser(this);
    return this;
  }

  GroupAggregateCursor(AccessContext ac, Cursor source, int fixed, int groups, ParamVisitor parameters, JoinFilter[] frames, boolean autoSort, boolean hideGroupBy)
  {
    Column[] cols;
    int i, size;

    // extend cursor columns by number of aggregates
    size = frames.length + (hideGroupBy ? 0 : groups);

    context = ac;
    aggregates = frames;
    columnOffset = 0;

    accumulators = new Variant[frames.length];
    counts = new long[frames.length];
    outputColumns = new Column[size];
    fixedCount = fixed;
    groupCount = groups;
    visitor = parameters;
    omitGroupColumns = hideGroupBy;
    slotMap = new int[size];

    // check if aggregation over whole table
    wholeTable = fixed == 0 && groups == 0;

    // copy references to key set in resultset to start of array
    if (!hideGroupBy)
    {
      columnOffset = groups;
      cols = source.getColumns();
      for (i = 0; i < groups; i++)
      {
        slotMap[i] = -1;
        outputColumns[i] = cols[i];
      }
    }

    // now build the aggregate result column descriptions
    for (i = 0; i < frames.length; i++)
    {
      size = i + columnOffset;
      slotMap[size] = -1;
      // Names run AGG0, AGG1 by aggregate index, independent of the group column offset.
      outputColumns[size] = new Column("AGG".concat(String.valueOf(i)), null, this.aggregates[i].resultType);
      outputColumns[size].setScale(this.aggregates[i].resultScale);

      accumulators[i] = new Variant();
    }

    // a distinct first aggregate is skipped on repeated column data
    skipFirst = !autoSort && this.aggregates[0].distinct;

    // store final references
    original = source;
  }
}
