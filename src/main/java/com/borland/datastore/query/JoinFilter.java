/*
 * Represents one aggregate call in an expression tree, identified by an opcode with an optional
 * argument and a distinct flag. bindTo binds the argument inside the context's aggregate scope and
 * then sets the result type from the opcode. adjustLevel pins the query level and table the
 * aggregate belongs to. evaluate copies the value stored for aggSlot at that level into the
 * current variant.
 */
package com.borland.datastore.query;

class JoinFilter extends Expr
{
  int aggSlot;
  ResetTarget resetTarget;
  int level;
  /**
   * This is incremented by each setBoundAt call and is only read elsewhere, so it counts how often
   * the node was bound.
   */
  int refCount;
  int resultType;
  int resultScale;

  int operandType;
  int operandScale;

  Expr argument;
  boolean distinct;
  int opcode;

  JoinFilter getJoinSpec()
  {
    return this;
  }

  //
  // Code generation
  //

  void writeCode(CodeBuffer cb, int subop)
  {
    cb.emit(opcode);
    cb.emit(13);

    if (distinct) cb.emit(80);
    if (argument == null) cb.emit(32);
    else argument.writeCode(cb, 0);

    cb.emit(14);
  }

  //
  // Evaluation
  //

  void evaluate(AccessContext ac)
  {
    ac.current.setVariant(ac.getAggValue2(aggSlot, level));
  }

  //
  // Type resolution
  //

  Expr bindTo(ResolveContext ctx, int type)
  {
    boolean typeOK = true;
    ColumnType ct = ctx.currentType();
    ct.set(1, 0, 0);

    // A value of -1 means no column level has been seen yet. adjustLevel replaces it with the
    // first column's level, and if it is still negative after binding, the aggregate falls back to
    // level 0 and the scope's table.
    level = -1;

    ctx.enterAggregate(this);

    if (argument != null)
    {
      if (opcode == 99) type = -6;
      argument = argument.bindTo(ctx, type);
      operandType = ct.type;
      operandScale = ct.scale;
    }

    // if called with constant arguments only, use root query table
    if (level < 0)
    {
      level = 0;
      resetTarget = ctx.scope.table;
    }

    ctx.exitAggregate();

    // do additional type conversion
    switch (opcode)
    {
      case 95:  // average()
        // The assignment sits inside the test: typeOK takes the numeric check, and only a numeric
        // operand is switched to type 7 with scale 0.
        if (typeOK = ct.isNumeric())
        {
          ct.type = 7;
          ct.scale = 0;
        }
        break;
      case 96:  // sum()
        typeOK = ct.isNumeric();
        break;
      case 97:  // min(), max()
      case 98:
        typeOK = ct.isComparable();
        distinct = false;  // distinct has no effect
        break;
      case 99:  // count()
        ct.type = 5;
        ct.scale = 0;
        break;
    }

    // now check type compatibility
    if (!typeOK) QueryError.invalidOperandType(position, opcode, ct);

    // record parsed expression type (may be different from parameter type)
    ct.flags |= 0x20000000;
    // GroupAggregateCursor reads these saved values to give each AGG column its type and scale.
    resultType = ct.type;
    resultScale = ct.scale;

    flags = ct.flags;

    return this;
  }

  void adjustLevel(ColumnExpr ce)
  {
    if (level < 0)
    {
      level = ce.level;
      resetTarget = ce.correspondingTable;
    }
    else if (level != ce.level)
    {
      // Aggregating columns from two different query levels in one call is reported as an error.
      QueryError.mixedLevels(position);
    }
  }

  void setBoundAt(int levels)
  {
    refCount++;

    if (argument != null) argument.setBoundAt(levels);
  }


  int getChildCount()
  {
    return 1;
  }

  Expr getChild(int index)
  {
    return (index == 0) ? argument : null;
  }

  //
  // Constructors
  //

  JoinFilter(int position, int opcode, boolean distinct, Expr operand)
  {
    super(position);
    this.opcode   = opcode;
    this.distinct = distinct;
    argument      = operand;
  }
}
