/*
 * Nested-loop outer join. For each outer row it scans the inner cursor and returns every pair the
 * filter accepts. When the scan ends with no accepted pair, or the inner side is empty, it returns
 * one row with the inner columns set to null. swapped makes the right cursor the outer one.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

class OuterJoinCursor extends CursorBase {
  int leftColumnCount;
  Cursor outerCursor;
  Cursor innerCursor;
  boolean swapped;
  boolean nullEmitted;
  boolean matched;
  boolean computing;

  /**
   * computing lets the filter read real inner values even before any match.
   */
  public Variant getValue(int ordinal) {
    // inner columns read as null while no match has been found
    if (!this.computing && !this.matched) {
      boolean outerColumn = false;
      if (this.swapped) {
        outerColumn = ordinal >= this.leftColumnCount;
      } else {
        outerColumn = ordinal < this.leftColumnCount;
      }

      if (!outerColumn) {
        return Variant.nullVariant;
      }
    }

    return super.getValue(ordinal);
  }

  /**
   * The filter is evaluated against this row. Once accepted, matched stays set until the outer
   * cursor advances, so no null row is emitted for that outer row.
   */
  protected final boolean compute() {
    if (super.filter != null) {
      super.context.bindRow(this);
      this.computing = true;
      super.filter.evaluate(super.context);
      this.computing = false;
      if (!super.context.current.getBoolean()) {
        return false;
      }
    }

    this.matched = true;
    return true;
  }

  /**
   * When the inner cursor runs out without a match, one null-extended row is returned. The next
   * call clears those nulls before advancing the outer cursor and rewinding the inner one.
   */
  public boolean next() {
    while(true) {
      if (this.nullEmitted || !this.innerCursor.next()) {
        if (!this.nullEmitted && !this.matched) {
          SqlHelp.setNullValues(this.innerCursor, true);
          this.nullEmitted = true;
          return true;
        }

        if (this.nullEmitted) {
          SqlHelp.setNullValues(this.innerCursor, false);
        }

        if (!this.outerCursor.next()) {
          return false;
        }

        this.matched = false;
        this.nullEmitted = false;
        if (!this.innerCursor.first()) {
          SqlHelp.setNullValues(this.innerCursor, true);
          this.nullEmitted = true;
          return true;
        }
      }

      if (this.compute()) {
        return true;
      }
    }
  }

  public boolean first() {
    this.remap(false);
    this.matched = false;
    this.nullEmitted = false;
    if (!this.outerCursor.first()) {
      return false;
    }

    if (!this.innerCursor.first()) {
      SqlHelp.setNullValues(this.innerCursor, true);
      this.nullEmitted = true;
      return true;
    }

    return this.compute() ? true : this.next();
  }

  OuterJoinCursor(ExecContext context, Cursor left, Cursor right, boolean swapped, Expr filter) {
    super(context, left, right, filter);
    this.outerCursor = swapped ? right : left;
    this.innerCursor = swapped ? left : right;
    this.swapped = swapped;
    // The left cursor's column count splits ordinals into left and right columns for getValue.
    this.leftColumnCount = left.getColumnCount();
  }
}
