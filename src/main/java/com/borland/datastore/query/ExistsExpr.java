package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class ExistsExpr extends Expr
{
  ResetTarget subquery;

  private boolean correlated;
  private boolean evaluated;
  private boolean found;
  private Cursor cursor;

  //
  // Code generation
  //

  void writeCode(CodeBuffer cb, int context)
  {
    cb.emit(156);
    cb.emit(13);
    subquery.writeCode(cb, 0);
    cb.emit(14);
  }

  //
  // Resource management
  //

  void resolveTypes()
  {
    // Drops the cached cursor so the next evaluate opens a fresh one.
    if (cursor != null)
    {
      cursor.discard();
      cursor = null;
    }
  }

  //
  // Evaluation
  //

  void prepareEval()
  {
    evaluated = false;
  }

  void evaluate(AccessContext ac)
  {
    Cursor c;

    // An uncorrelated subquery runs once per prepareEval; a correlated one reruns on every
    // evaluation.
    if (correlated || !evaluated)
    {
      ac.pushAgg();

      // get the inner cursor
      c = null;
      if (cursor == null) cursor = subquery.openCursor(ac, true);
      // Only first() is needed, since existence of one row decides the result.
      found = (c = cursor.prepare()).first();
      evaluated = true;
      // The prepared cursor is closed but the opened cursor stays cached for reuse.
      c.close();
      ac.popAgg();
    }

    ac.current.setBoolean(found);
  }

  //
  // Type resolution
  //

  Expr bindTo(ResolveContext ctx, int type)
  {
    ctx.subqueries.add(ctx.currentQuery, this);

    // resolve subquery now
    ColumnType ct = ctx.currentType();
    subquery = subquery.bindWith(ctx, true, false, -9);

    // set correlated flag for execution
    correlated = (ct.flags & 0x40000000) != 0;

    // set flags for bind optimization
    flags = ct.flags & ~0x40000000;
    if (correlated) flags |= 0x08000000;

    evaluated = false;

    // result is boolean
    ct.setType(11);
    ct.flags = flags;

    // return the boolean answer
    return this;
  }

  void bindColumns(ParamColumn[] params)
  {
  }

  void setBoundAt(int levels)
  {
    // subquery is bound one level deeper
    subquery.setBoundAt(++levels);
  }

  int getChildCount()
  {
    return 1;
  }

  Expr getChild(int index)
  {
    return (index == 0) ? subquery : null;
  }

  ExistsExpr(int position, ResetTarget subquery)
  {
    super(position);
    this.subquery = subquery;
  }
}
