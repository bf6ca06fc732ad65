/*
 * Reads several cursors one after another as a single cursor. advanceCursor attaches the next
 * cursor's codecs and row variants, and first and next pass over cursors that have no rows. Field
 * and row-offset reads go to whichever cursor is attached.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

class MultiCursor extends Cursor {

  private Cursor current;
  private Cursor[] cursors;
  private int index;

  MultiCursor(Cursor[] cursors) {
    this.cursors = cursors;
  }

  public void close() {
    for (int i = 0; i < cursors.length; i++) {
      cursors[i].close();
    }
  }

  public void provideFieldBytes(int lineOffset, int recordOffset) {
    if (current != null) {
      current.provideFieldBytes(lineOffset, recordOffset);
    }
  }

  protected void getRowOffsets(int recordCount) {
    if (current != null) {
      current.getRowOffsets(recordCount);
    }
  }

  private final void advanceCursor() {
    // index moves past the attached cursor, so each call takes the next one; advanceToNonEmpty
    // checks index against the array length first.
    current = cursors[index++];
    final int columnCount = current.getColumnCount();
    final ColumnCodec[] codecs = new ColumnCodec[columnCount];
    final RowVariant[] variants = new RowVariant[columnCount];
    for (int i = 0; i < columnCount; i++) {
      variants[i] = current.getRowVariant(i);
      codecs[i] = current.getKeyElement(i);
    }
    attachRowsNoBuffer(codecs, variants, current.stringEncoder, current.stringDecoder);
  }

  private final boolean advanceToNonEmpty() {
    while (index < cursors.length) {
      advanceCursor();
      if (current.first()) {
        return true;
      }
    }
    return false;
  }

  public Column[] getColumns() {
    // Columns are taken from the first cursor alone.
    return cursors[0].getColumns();
  }

  public boolean next() {
    if (current.next()) {
      return true;
    } else {
      return advanceToNonEmpty();
    }
  }

  public boolean first() {
    // Restarts at the first cursor and calls first on each cursor in turn until one has a row.
    index = 0;
    return advanceToNonEmpty();
  }
}
