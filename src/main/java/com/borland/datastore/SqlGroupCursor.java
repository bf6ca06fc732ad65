/*
 * Collapses runs of consecutive source rows with equal group-column bytes into one output row
 * each. next() and first() call fetchGroup. fetchGroup saves the run's key bytes and resets the
 * subclass accumulators. It then accumulates rows until checkSameGroup sees different bytes or the
 * source ends, and finally runs calc(). Only adjacent rows are compared, so rows with equal keys
 * must arrive together. An optional extra key column after the group columns is tracked
 * separately, and sameColumnData tells accumulate() whether its bytes repeated the previous row's.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;

public abstract class SqlGroupCursor
    extends SqlCalcCursor {
  public boolean sameColumnData;

  private boolean preserveVariants;
  private boolean hasExtraKey;
  private int keyStart;
  private int keyEnd;
  private byte[] keyBytes;
  private int groupColumnCount;
  private boolean exhausted;

  /**
   * Compares the last match bytes of a length-byte key at offset with keyBytes, scanning
   * backwards. For example, length 10 and match 4 compare positions 6–9. The loop exits early on
   * the first difference, leaving length above limit.
   */
  private final boolean matchKeyBytes(int offset, int length, int match) {
    RowBuffer rb = cursor.readBuffer;
    offset += length;
    int limit = length - match;
    while (length > limit && rb._buffer[--offset] == keyBytes[--length]) {
    }
    return length == limit;
  }

  private final boolean checkSameGroup() {
    sameColumnData = false;
    RowBuffer rb = cursor.readBuffer;
    ColumnCodec[] keyElements = cursor.elements;
    int keyPos = 0;
    int groupBufOffset = -1;
    if (groupColumnCount > 0) {
      keyPos = keyElements[0].setRowIndex(0);
      groupBufOffset = rb.offset;
      for (int i = 1; i < groupColumnCount; i++) {
        keyPos += keyElements[i].setRowIndex(keyPos);
      }
      // The group changes when the encoded key length differs or the group bytes differ.
      if (keyStart != keyPos || !matchKeyBytes(groupBufOffset, keyStart, keyStart)) {
        return false;
      }
    }
    if (hasExtraKey) {
      keyPos += keyElements[groupColumnCount].setRowIndex(keyPos);
      if (groupColumnCount == 0) {
        groupBufOffset = rb.offset;
      }
      // The extra key is compared on bytes keyStart to keyEnd only. On a mismatch, the new bytes
      // are stored so the next row is compared against them.
      sameColumnData = (keyEnd == keyPos
                        && matchKeyBytes(groupBufOffset, keyEnd, keyEnd - keyStart));
      if (!sameColumnData) { // copy current row's extra key into keyBytes
        System.arraycopy(rb._buffer, rb.offset + keyStart, keyBytes, keyStart,
                         keyPos - keyStart);
        keyEnd = keyPos;
      }
    }
    return true;
  }

  private final void loadGroupKey() {
    RowBuffer rb = cursor.readBuffer;
    ColumnCodec[] keyElements = cursor.elements;
    int keyPos = 0;
    int groupBufOffset = -1;
    if (groupColumnCount > 0) {
      keyPos = keyElements[0].setRowIndex(0);
      groupBufOffset = rb.offset;
      for (int i = 1; i < groupColumnCount; i++) {
        keyPos += keyElements[i].setRowIndex(keyPos);
      }
    }
    // keyStart marks the end of the group bytes in keyBytes, and keyEnd marks the end of the extra
    // key.
    keyStart = keyPos;
    keyEnd = keyPos;
    if (hasExtraKey) {
      keyEnd += keyElements[groupColumnCount].setRowIndex(keyEnd);
      if (groupColumnCount == 0) {
        groupBufOffset = rb.offset;
      }
    }
    if (keyEnd > 0) {
      System.arraycopy(rb._buffer, groupBufOffset, keyBytes, 0, keyEnd);
    }
    if (!preserveVariants) { // copy row's group values into rowVariants
      for (int i = 0; i < groupColumnCount; i++) {
        rowVariants[i].setVariant(cursor.getValue(i));
      }
    }
  }

  protected abstract void accumulate();

  protected abstract void resetAccumulators();

  /**
   * The source must sit on the group's first row. The loop stops on the first row of the next
   * group, or sets exhausted, so next() calls this without advancing the source first.
   */
  private final void fetchGroup() {
    loadGroupKey();
    resetAccumulators();
    for (; ; ) {
      accumulate();
      if (!cursor.next()) {
        exhausted = true;
        break;
      }
      exhausted = false;
      if (!checkSameGroup()) {
        break;
      }
    }
    calc();
  }

// Cursor methods

  public boolean next() {
    if (exhausted) {
      return false;
    }
    fetchGroup();
    return true;
  }

  public boolean first() {
    if (!cursor.first()) {
      return false;
    }
    fetchGroup();
    return true;
  }

  public void init(DataStoreConnection con,
                   Cursor cursor, int groupColumnCount,
                   int[] cursorIndices, int aggregatesCount, Column[] columns,
                   boolean hasExtraKey, boolean preserveVariants) {

    this.groupColumnCount = groupColumnCount;
    this.hasExtraKey = hasExtraKey;
    sameColumnData = false;
    this.preserveVariants = preserveVariants;
    int keyBufSize = 0;
    // keyBytes is sized to the maximum lengths of the group and extra key codecs, so any row's key
    // fits.
    for (int i = 0; i < groupColumnCount; i++) {
      keyBufSize += cursor.elements[i].getMaxLength();
    }
    if (hasExtraKey) {
      keyBufSize += cursor.elements[groupColumnCount].getMaxLength();
    }
    super.init(con, cursor, cursorIndices, columns.length, columns, false);
    keyBytes = new byte[keyBufSize];
  }
}
