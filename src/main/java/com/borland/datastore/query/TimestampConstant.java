package com.borland.datastore.query;

import java.sql.Timestamp;

/**
 * Represents a literal timestamp value, or the current time when no text is given.
 */
class TimestampConstant extends Expr
{
  private Timestamp timestamp;
  private String text;

  //
  // Code generation
  //

  void writeCode(CodeBuffer cb, int context)
  {
    // No text means the current time.
    if (text == null) cb.emit(73);
    else
    {
      cb.emit(49);
      cb.emitString(text);
    }
  }

  /**
   * Returns "now" when no literal text was given.
   */
  String getSqlText()
  {
    return (text == null) ? "now" : text;
  }

  //
  // Evaluation
  //

  void evaluate(AccessContext ac)
  {
    ac.current.setTimestamp(timestamp);
  }

  Expr bindTo(ResolveContext ctx, int type)
  {
    ctx.currentType().setTypeScale(15, 0);

    // convert literal if not delayed to runtime
    if (timestamp == null)
    {
      // The current time is taken once at bind, so every evaluation returns the same instant.
      if (text == null) timestamp = new Timestamp(ctx.currentTime());
      else try
      {
        timestamp = Timestamp.valueOf(text);
      }
      catch (IllegalArgumentException ex)
      {
        // Timestamp.valueOf rejects text that does not follow this pattern.
        QueryError.invalidFormat(position, "yyyy-mm-dd hh:mm:ss.nnnnnnnnn");
      }
    }

    return this;
  }

  //
  // Constructors
  //

  TimestampConstant(int position, String literal)
  {
    super(position);
    text = literal;
  }

  TimestampConstant(Timestamp timestamp)
  {
    // Built from a value rather than parsed text, so position 0 is used.
    super(0);
    this.timestamp = timestamp;
  }
}
