package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * Cursor that calculates select list expressions
 */
public abstract class SqlProjectionCursor extends Cursor {
  private DataStoreConnection connection;

  private int keyCount;
  private int[] keyIndexes;
  private boolean[] keyFlags;

  public void calc() {
    // Computed values are encoded back to back in rowBuffer, in ascending column order; nextEl
    // advances by the bytes each decodeValue writes.
    newGen();
    int nextEl = 0;

    // Run through columns and calculate
    for (int i = 0; i < keyCount; ++i) {
      int colNo = keyIndexes[i];
      if (colNo >= 0) {
        RowVariant vbCol = super.rowVariants[colNo];

        calc(colNo, vbCol);

        // Assign value to element
        ColumnCodec element = elements[colNo];
        // The lengths are taken from segGen after calc has run for this column.
        int size = segGen;
        element.columnIndex = nextEl;
        element.dataLength = size;
        element.storedLength = size;
        element.headerStart = elements.length;
        nextEl += element.decodeValue(rowBuffer, nextEl, vbCol);
      }
    }
  }

  protected abstract void calc(int i, Variant vbCol);

  final int getFixedRowSize() {
    // Returns -1 when this cursor has more columns than the original, since the original's fixed
    // size cannot cover the extra ones.
    if (elements == null ||
        original == null ||
        original.elements == null ||
        (elements.length > original.elements.length)) {
      return -1;
    }
    return original.getFixedRowSize();
  }

  /**
   * Pass the request on to the original cursor
   * @param colNum number of columns
   * @param ordinal column ordinal
   */
  public void provideFieldBytes(int colNum, int ordinal) {
    original.provideFieldBytes(colNum, ordinal);
  }

  /**
   * Set up the column offsets of the original cursor
   * @param colNum number of columns
   */
  protected void getRowOffsets(int colNum) {
    // colNum is not passed on.
    original.getRowOffsets();
  }

  /**
   * Initialize Calculations
   * @param columns Columns meta data
   */
  public void initCalcs(Column[] columns) {
    // Does nothing unless initCalcKey ran at least once. Call it after the last initCalcKey,
    // because keyCount sizes keyIndexes.
    if (keyFlags != null) {
      connection.registry.registerBuffer(4096, elements, columns, null);

      // Setup the row buffer and offset information
      this.keyIndexes = new int[keyCount];
      int nextKeyIdx = -1;
      rowSizeHint = 0;
      for (int i = 0; i < elements.length; i++) {
        if (keyFlags[i]) {
          // The row buffer is sized for the maximum length of every computed column. Example:
          // flags {false, true, false, true} give keyIndexes {1, 3}.
          rowSizeHint += elements[i].getMaxLength();
          keyIndexes[++nextKeyIdx] = i;
        }
      }

      allocateRowBuffer();
      ( (OffsetTableReader) buffer).attachBuffer(getRowBuffer(), 0, new int[1], 1);
    }
  }

  /**
   * Initialize Column key
   * @param cb cursor which should provide the column
   * @param outColNo Column number which will be initialized
   * @param newCol Column meta data
   */
  public void initCalcKey(Cursor cb, int outColNo, Column newCol) {
    // The first call sets up the flags and the shared buffer that every computed codec reads from.
    if (keyFlags == null) {
      keyFlags = new boolean[elements.length];
      buffer = new OffsetTableReader();
    }
    keyFlags[outColNo] = true;
    // Call this once per column: keyCount counts calls, not distinct columns.
    ++keyCount;

    ColumnCodec table = ColumnFactory.create(newCol, false, false, 0, false, false, null,
                                             connection.dataStore.getLocale(), null,
                                             connection.dataStore.collation,
                                             connection.dataStore.name,
                                             false, false);

    super.rowVariants[outColNo] = new RowVariant(newCol.getDataType());
    elements[outColNo] = table;
    table.setState(outColNo);
    table.bind(this);
    table.row = buffer;
  }

  /**
   * Initialize key from external cursor (a temp cursor of prepared calculations)
   * @param cb cursor which is the source
   * @param newColNo Column number where the cursor gets initialized
   * @param oldColNo Column number in the source cursor
   */
  public void initKey(Cursor cb, int newColNo, int oldColNo) {
    elements[newColNo] = cb.elements[cb.firstColumn + oldColNo];
    // without a source column a placeholder type is used
    if (oldColNo < 0)
      super.rowVariants[newColNo] = new RowVariant(5);
    else {
      super.rowVariants[newColNo] = cb.rowVariants[oldColNo];
    }
  }

  /**
   * Initialize it by giving source cursors and connection
   * @param con Connection
   * @param cursor Cursor
   * @param colCount number of columns
   */
  public void init(DataStoreConnection con, Cursor cursor, int colCount) {
    // Must run before the init* methods that use connection or elements.
    connection = con;
    attachRowsNoBuffer(new ColumnCodec[colCount], new RowVariant[colCount], cursor.stringEncoder, cursor.stringDecoder);
  }
}
