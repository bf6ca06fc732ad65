/*
 * Column codec for longs held in a fixed 6 bytes through Packer's 48-bit pack and unpack. encode
 * reads the column's 6 bytes into a Variant, decodeValue packs a Variant's long into a buffer, and
 * the header methods report the fixed value 144.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class LongColumnCodec extends ColumnCodec {
  int writeLong(byte[] buffer, int offset, long value) {
    Packer.packLong48(buffer, offset, value);
    return 6;
  }

  /**
   * setValue positions row.offset on the column's 6 bytes before they are unpacked.
   */
  long readLong(int column) {
    this.row.setValue(column, 6);
    return Packer.unpackLong48(this.row.buffer, this.row.offset);
  }

  int encode(int column, Variant value) {
    this.row.setValue(column, 6);
    value.setLong(Packer.unpackLong48(this.row.buffer, this.row.offset));
    return 6;
  }

  int decodeValue(byte[] buffer, int offset, Variant value) {
    Packer.packLong48(buffer, offset, value.getLong());
    return 6;
  }

  int readByte(byte[] buffer, int offset) {
    return 144;
  }

  int getEncodedLength(byte[] buffer, int offset) {
    return 6;
  }

  final boolean isVariable() {
    return true;
  }

  final void parseHeader(byte[] buffer, int start, int length) {
    this.headerByte = 144;
    this.dataStart = start;
    this.dataEnd = 6;
  }

  int getMaxLength() {
    return 6;
  }
}
