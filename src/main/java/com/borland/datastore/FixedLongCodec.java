/*
 * Stores a column value as a fixed eight-byte long. Reading loads eight bytes from the codec's
 * buffer at the offset and unpacks them into the variant. Writing packs the variant's long into
 * the caller's array, and both report eight bytes used.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class FixedLongCodec extends ColumnCodec
{
  int readValue(int initialOffset, Variant variant) {
    this.buffer.load(initialOffset, 8);
    variant.setLong(Packer.unpackLong64(((BlockBuffer)this.buffer).bytes, ((BlockBuffer)this.buffer).offset));
    return 8;
  }

  int writeValue(byte[] data, int initialOffset, Variant variant) {
    Packer.packLong64(data, initialOffset, variant.getLong());
    return 8;
  }

  int getMaxSize(byte[] buff, int offset) {
    return 9 << 4;
  }

  int getSizeAt(byte[] buff, int offset) {
    return 8;
  }

  final boolean isFixedLength() {
    return true;
  }

  /**
   * The passed length is ignored, since the data always starts at the given offset and spans eight
   * bytes.
   */
  final void setLayout(byte[] buff, int initialOffset, int length) {
    this.headerByte = 9 << 4;
    this.dataOffset = initialOffset;
    this.dataLength = 8;
  }

  int getLength() {
    return 8;
  }
}
