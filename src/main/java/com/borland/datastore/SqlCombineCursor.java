/*
 * Presents several cursors' columns side by side as one row, in array order. prepare() copies each
 * cursor's codecs, row variants and Column objects into consecutive slots. close, row-offset and
 * field-byte requests are forwarded to every underlying cursor, and getThisInternalRow(i) asks
 * cursor i for its current row.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

public class SqlCombineCursor
    extends Cursor {

  public Cursor[] cursors;
  private Column[] columns;

  public long getThisInternalRow(int i) {
    return cursors[i].getThisInternalRow(0);
  }

  public void close() {
    for (int i = 0; i < cursors.length; i++) {
      cursors[i].close();
    }
  }

  protected void getRowOffsets(int i) {
    for (int x = 0; x < cursors.length; x++) {
      cursors[x].getRowOffsets();
    }
  }

  public void provideFieldBytes(int rowOffset, int rowCount) {
    for (int x = 0; x < cursors.length; x++) {
      cursors[x].provideFieldBytes(rowOffset, rowCount);
    }
  }

  public Column[] getColumns() {
    return columns;
  }

  /**
   * Sizes the arrays to the total column count only on the first call. cursors must hold at least
   * one entry, because cursors[0] supplies the string codecs.
   */
  public void init() {
    if (elements == null) {
      int objectCount = 0;
      for (int i = 0; i < cursors.length; i++) {
        objectCount += cursors[i].getColumnCount();
      }

      super.attachRowsNoBuffer(new ColumnCodec[objectCount],
                       new RowVariant[objectCount],
                       cursors[0].stringEncoder,
                       cursors[0].stringDecoder);
      columns = new Column[objectCount];
    }
  }

  /**
   * For example, cursors with 2 and 3 columns fill slots 0–1 and then 2–4. Each call rebinds the
   * slots from the cursors' current codecs and variants.
   */
  public Cursor prepare() {
    if (elements == null) {
      init();
    }

    int destIndex = 0;
    for (int j = 0; j < cursors.length; j++) {
      Cursor cursor = cursors[j];
      int cursorColumnCount = cursor.getColumnCount();
      for (int i = 0; i < cursorColumnCount; i++) {
        elements[destIndex + i] = cursor.getKeyElement(i);
        rowVariants[destIndex + i] = cursor.getRowVariant(i);
      }
      if (stringEncoder == null) {
        stringEncoder = cursor.stringEncoder;
        stringDecoder = cursor.stringDecoder;
      }
      Column[] columnsToo = cursor.getColumns();
      System.arraycopy(columnsToo, 0,
                       this.columns, destIndex, columnsToo.length);
      destIndex += cursorColumnCount;
    }
    return this;
  }

  public SqlCombineCursor(Cursor[] cursors) {
    this.cursors = cursors;
  }
}
