/*
 * Base for row storage: a byte buffer with the current value's offset and length, plus helpers
 * that scan for zero runs and locate where data starts.
 */
package com.borland.datastore;

abstract class RowStorage {
  byte[] buffer;
  int valueLength;
  int offset;
  int mark;
  boolean hasTrailer;
  boolean hasNull;

  RowStorage() {
    super();
  }

  void prepare() {
  }

  void reset() {
  }

  /**
   * Starting past offset, finds two consecutive zero bytes, or three when twoZeros is false and
   * then steps back one. Example over x, a, 0, 0, 0 from offset 0: this gives 2, or 1 for three
   * zeros.
   */
  final int scanLength(boolean twoZeros) {
    int pos = this.offset;
    byte[] data = this.buffer;
    if(twoZeros) {
      do {
        ++pos;
      } while (data[pos] != 0 || data[pos + 1] != 0);
    } else {
      do {
        ++pos;
      } while (data[pos] != 0 || data[pos + 1] != 0 || data[pos + 2] != 0);

      --pos;
    }

    return pos - this.offset;
  }

  /**
   * The low five bits of the last byte give a count; data starts count + 1 + the flag size before
   * that byte.
   */
  final int findDataStart(byte[] data, int end) {
    int last = end - 1;
    return last - ((data[last] & 31) + 1 + RowLayout.getFlagSize(this.hasTrailer));
  }

  abstract int getOffset(int pos);

  abstract void setValue(int pos, int value);

  abstract int getRowSize();

  abstract int getCapacity();

  abstract int findSlot(int pos, boolean flag);

  int getPadding() {
    return 0;
  }

  int getHeaderSize() {
    return 0;
  }
}
