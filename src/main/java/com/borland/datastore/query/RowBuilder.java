package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

// -----------------------------------------------------------------------------
// Creates a result cursor for rows in all input cursors.
// Used for UNION ALL.
// -----------------------------------------------------------------------------
class RowBuilder
    extends Cursor {

  // The resulting cursor of rows.
  private Cursor result;

  // The input cursors.
  private Cursor[] inputs;

  // The access context.
  private AccessContext context;

  // Returns a temporary cursor that is filled with the rows of the given
  // cursors.
  public static Cursor makeSimpleUnionAllCursor(AccessContext cx,
                                                Cursor[] list) {
    RowBuilder builder = new RowBuilder(cx, list);
    return builder.result;
  }

  // Reports the table columns.
  public Column[] getColumns() {
    return inputs[0].getColumns();
  }

  // Discards all input cursors.
  public void discard() {
    for (int i = 0; i < inputs.length; i++) {
      inputs[i].discard();
    }
  }

  // This cursor never points to a row itself.
  public boolean first() {
    return false;
  }

  /**
   * Each input is prepared, its rows are appended to the result, and the prepared cursor is closed
   * before the next input. Returns this cursor, not the result.
   */
  public Cursor prepare() {
    for (int i = 0; i < inputs.length; i++) {
      Cursor s = inputs[i].prepare();
      ((StoreAccess)context).sqlHelp.append(result, s);
      s.close();
    }
    return this;
  }

  // Constructor.
  private RowBuilder(AccessContext cx, Cursor[] sources) {
    context = cx;
    inputs = sources;
    result = cx.state.makeTempCursor(cx, this, false);
  }
}
