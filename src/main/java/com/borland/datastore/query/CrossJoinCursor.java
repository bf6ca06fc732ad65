/*
 * Presents two cursors one after another. first and next drive the switch from inner to outer,
 * calling SqlHelp.setNullValues on each side as the phase changes. getValue masks columns by
 * ordinal using innerPhase and innerColumnCount.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

// Returns the rows of the inner cursor and then those of the outer cursor,
// with the columns of the other side set to null.
class CrossJoinCursor
    extends CursorBase {

  int innerColumnCount;
  boolean innerPhase;
  Cursor inner;
  Cursor outer;

  public boolean first() {
    innerPhase = true;
    SqlHelp.setNullValues(outer, true);
    SqlHelp.setNullValues(inner, false);
    // An empty inner cursor goes straight to next, which switches to the outer phase.
    return inner.first() ? true : next();
  }

  public boolean next() {
    if (innerPhase) {
      if (inner.next()) {
        return true;
      }
      SqlHelp.setNullValues(outer, false);
      innerPhase = false;
      if (outer.first()) {
        SqlHelp.setNullValues(inner, true);
        return true;
      }
      else {
        return false;
      }
    }
    if (outer.next()) {
      return true;
    }
    SqlHelp.setNullValues(inner, false);
    return false;
  }

  public Variant getValue(int ordinal) {
    // Example with innerColumnCount 3: in the inner phase ordinal 2 is read and ordinal 3 is null;
    // in the outer phase it is the reverse.
    return (innerPhase ? ordinal < innerColumnCount :
            ordinal >= innerColumnCount) ?
        super.getValue(ordinal) : Variant.nullVariant;
  }

  CrossJoinCursor(Cursor inner, Cursor outer) {
    super(null, inner, outer, null);
    this.inner = inner;
    this.outer = outer;
    this.innerColumnCount = inner.getColumnCount();
  }
}
