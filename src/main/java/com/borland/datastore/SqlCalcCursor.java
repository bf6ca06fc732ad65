/*
 * A cursor whose output columns are either passed through from an underlying cursor or computed as
 * expressions. init maps each output position to a source codec when its sourceCodecIndex entry is
 * non-negative, and otherwise to a new codec; it records the expression positions in rowIndexes.
 * Subclasses evaluate expressions in calc(int, Variant), and calc() encodes the results into this
 * cursor's own row buffer unless skipCalc is set. Offset and field-byte requests go to the
 * underlying cursor when some columns come from it, and to this cursor when expression columns
 * exist.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public abstract class SqlCalcCursor
    extends Cursor {

  private boolean skipCalc;
  protected Cursor cursor;
  private ColumnCodec[] keyElements;
  private int[] rowIndexes;
  private int count;

  public void close() {
    if (cursor != null) {
      cursor.close();
    }
    cursor = null;
  }

  /**
   * The underlying cursor is handed back only when it is temporary and has as many codecs as this
   * cursor. Clearing the field means a later close() no longer closes the cursor that was
   * returned.
   */
  DataStoreCursor getBlobTable() {
    if (cursor != null && cursor.isTemp() && cursor.elements.length ==
        elements.length) {
      DataStoreCursor returnValue = (DataStoreCursor) cursor;
      cursor = null;
      return returnValue;
    }
    return null;
  }

  /**
   * count is below elements.length only when some columns come from the source cursor. count is
   * above zero only when this cursor holds calculated values of its own.
   */
  public void provideFieldBytes(int rowOffset, int rowCount) {
    if (count < elements.length) {
      cursor.provideFieldBytes(rowOffset, rowCount);
    }
    if (count > 0) {
      super.provideFieldBytes(rowOffset, rowCount);
    }
  }

  protected void getRowOffsets(int granularity) {
    if (count < elements.length) {
      cursor.getRowOffsets();
    }
  }

  boolean usesOverflowOffsets() {
    return true;
  }

  /**
   * Expression columns are visited in rowIndexes order. Each codec is pointed at calcDestOffset,
   * and the offset then grows by what decodeValue returns, so each value is placed right after the
   * previous one.
   */
  public void calc() {
    newGen();
    int calcDestOffset = 0;
    for (int i = 0; i < count; i++) {
      int columnIndex = rowIndexes[i];
      if (columnIndex >= 0) {
        RowVariant rowVariant = rowVariants[columnIndex];
        calc(columnIndex, rowVariant);
        ColumnCodec codec = elements[columnIndex];
        codec.columnIndex = calcDestOffset;
        codec.dataLength = segGen;
        codec.storedLength = segGen;
        codec.headerStart = elements.length;
        if (!skipCalc) {
          calcDestOffset += codec.decodeValue(rowBuffer, calcDestOffset,
                                              rowVariant);
        }
      }
    }
  }

  protected abstract void calc(int columnIndex, Variant v);

  /**
   * Returns -1 when either cursor has no codecs or this cursor has more codecs than the source;
   * otherwise it uses the source's fixed row size.
   */
  final int getFixedRowSize() {
    if (elements == null || cursor == null
        || cursor.elements == null
        || elements.length > cursor.elements.length) {
      return -1;
    }
    return cursor.getFixedRowSize();
  }

  /**
   * Only passthrough positions are rebound to the new source. Negative entries keep their own
   * expression codec and variant.
   */
  public void redoMappings(Cursor source, int[] sourceCodecIndex) {
    for (int i = 0; i < sourceCodecIndex.length; i++) {
      if (sourceCodecIndex[i] >= 0) {
        rowVariants[i] = source.getRowVariant(sourceCodecIndex[i]);
        elements[i] = source.getKeyElement(sourceCodecIndex[i]);
      }
    }
  }

  /**
   * Preconditions: sourceCodecIndex has one entry per output column, and column has an entry at
   * every negative position. rowIndexes has columnCount slots, so more negative entries than
   * columnCount would overflow it. cursor is dereferenced only for non-negative entries.
   */
  public void init(DataStoreConnection connection, Cursor cursor,
                   int[] sourceCodecIndex, int columnCount, Column[] column,
                   boolean skipCalc) {

    count = columnCount;
    this.cursor = cursor;
    this.skipCalc = skipCalc;

    int totalCount = sourceCodecIndex.length;
    ColumnCodec[] keyElements = new ColumnCodec[totalCount];
    ColumnCodec[] calcKeyElements = new ColumnCodec[columnCount];
    RowVariant[] rowVariant = new RowVariant[totalCount];

    boolean hasExpressionColumns = false;
    rowIndexes = new int[columnCount];

    int calcIndex = -1;
    for (int i = 0; i < totalCount; i++) {
      if (sourceCodecIndex[i] >= 0) {
        rowVariant[i] = cursor.getRowVariant(sourceCodecIndex[i]);
        keyElements[i] = cursor.getKeyElement(sourceCodecIndex[i]);
      }
      else {
        hasExpressionColumns = true;

        // Example: sourceCodecIndex {3, -1, 0, -1} gives rowIndexes {1, 3}.
        rowIndexes[++calcIndex] = i;
        rowVariant[i] = new RowVariant(column[i].getDataType());
        Column col = column[i];

        // null types are calculated as INT
        if (col.getDataType() <= 1) {
          // The column is cloned so the caller's Column keeps its own data type.
          col = col.cloneColumn();
          col.setDataType(Variant.INT);
        }
        calcKeyElements[calcIndex] = keyElements[i] = ColumnFactory.createCodec(
            col, false, false, 0, false, false,
            null, connection.dataStore.getLocale(), null,
            connection.dataStore.localeOptions, connection.dataStore.localeFlags, false, false);

        keyElements[i].setState(i);
      }
    }
    // The full codec array is registered only when at least one expression column exists.
    if (hasExpressionColumns) {
      connection.registry.register(
          4096, keyElements, column, null);
    }

    if (columnCount > 0) {
      // With skipCalc, no offset reader or row buffer is set up. calc() then still evaluates and
      // sets codec fields, but writes nothing into rowBuffer.
      if (skipCalc) {
        super.initialize(0, columnCount, calcKeyElements, -1,
                         null, rowSizeHint, null, null,
                         null, 4096, 0);
      }
      else {
        _OffsetTableReader otr = new _OffsetTableReader();
        StringEncoder codecEncoder = new StringEncoder();
        StringDecoder decoder = new StringDecoder(false);

        // The row buffer is sized to the sum of the calculated codecs' maximum lengths. For
        // example, lengths 4 and 20 give 24 bytes.
        int size = 0;
        for (int i = 0; i < columnCount; i++) {
          size += calcKeyElements[i].getMaxLength();
        }

        super.initialize(size, columnCount, calcKeyElements, -1, otr,
                         size, null, codecEncoder, decoder,
                         4096, 0);
        allocateRowBuffer();
        // This must follow allocateRowBuffer, because the reader is attached to the buffer that
        // call creates.
        otr.attachBuffer(getRowBuffer(), 0, new int[1], 1);
      }
      for (int i = 0; i < columnCount; i++) {
        // The codecs installed by initialize replace the ones created above, so keyElements,
        // calcKeyElements and elements all refer to the same objects.
        keyElements[rowIndexes[i]] = calcKeyElements[i] = elements[i];
      }
    }

    StringEncoder stringEncoder = null;
    StringDecoder stringDecoder = null;
    // String codecs are shared with the source cursor. When there is no source, every column is
    // calculated and new codecs are made.
    if (cursor != null) {
      stringEncoder = cursor.stringEncoder;
      stringDecoder = cursor.stringDecoder;
    }
    else {
      stringEncoder = new StringEncoder();
      stringDecoder = new StringDecoder(false);
    }
    super.attachRowsNoBuffer(keyElements, rowVariant,
                             stringEncoder, stringDecoder);
    this.keyElements = calcKeyElements;
  }
}
