package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

public class SqlCrossProductCursor
    extends Cursor {

  protected Column[] columns;
  public Cursor[] cursors;
  protected int cursorCount;

  public long getThisInternalRow(int i) {
    return cursors[i].getThisInternalRow(0); // pass through to underlying
  }

  public void close() {
    for (int i = 0; i < cursorCount; i++) {
      cursors[i].close();
    }
  }

  protected void getRowOffsets(int i) {
    for (int x = 0; x < cursorCount; x++) {
      cursors[x].getRowOffsets();
    }
  }

  public void provideFieldBytes(int rowOffset, int rowCount) {
    for (int x = 0; x < cursorCount; x++) {
      cursors[x].provideFieldBytes(rowOffset, rowCount);
    }
  }

  public Column[] getColumns() {
    return columns;
  }

  public boolean next() {
    int lastCursor = cursorCount;
    //move last cursor forward.
    if (cursors[--lastCursor].next()) {
      return true;
    }
    //find first cursor that can still be moved forward, if none return false
    while ( (--lastCursor >= 0)) {
      if (cursors[lastCursor].next()) {
        break;
      }
    }
    if (lastCursor < 0) {
      return false;
    }
    //reset the cursors after the advanced one to their first row
    while (++lastCursor < cursorCount) {
      cursors[lastCursor].first();
    }
    return true;
  }

  public boolean first() {
    //reset all cursors
    for (int x = 0; x < cursorCount; x++) {
      if (!cursors[x].first()) {
        return false;
      }
    }
    return true;
  }

    /**
     * Inits the cursor based on an array of Cursors.
     * @param cursors Cursor[] the underlying cursors that make up this "cross product" of cursors
     */
    public void init(Cursor[] cursors) {
        int objectCount = 0;
        int length = cursors.length;
        for (int i = 0; i < length; i++) {
            objectCount += cursors[i].getColumnCount();
        }

        ColumnCodec[] keyElements = new ColumnCodec[objectCount];
        RowVariant[] rowVariants = new RowVariant[objectCount];
        columns = new Column[objectCount];

        int destIndex = 0;
        for (int j = 0; j < length; j++) {
            Cursor cursor = cursors[j];
            int cursorColumnCount = cursor.getColumnCount();
            for (int i = 0; i < cursorColumnCount; i++) {
                keyElements[destIndex + i] = cursor.getKeyElement(i);
                rowVariants[destIndex + i] = cursor.getRowVariant(i);
            }
            Column[] columnsToo = cursor.getColumns();
            System.arraycopy(columnsToo, 0, columns, destIndex, columnsToo.length);
            destIndex += cursorColumnCount;
        }

        super.attachRowsNoBuffer(keyElements, rowVariants,
                         cursors[0].stringEncoder,
                         cursors[0].stringDecoder);
        this.cursors = cursors;
        cursorCount = length;
    }

    // Construct a CrossProductCursor based on input cursor array
    public SqlCrossProductCursor(Cursor[] cursors) {
        init(cursors);
    }

    public SqlCrossProductCursor() {
    }
}
