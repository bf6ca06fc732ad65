/*
 * Column codec for ints held in a fixed 4 bytes through Packer. encode unpacks the 4 bytes at the
 * column's row offset into a Variant, decodeValue packs a Variant's int into a buffer, and the
 * header methods report the fixed value 144.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class IntColumnCodec extends ColumnCodec {
  int packInt(byte[] buffer, int offset, int value) {
    Packer.packInt(buffer, offset, value);
    return 4;
  }

  /**
   * setValue positions row.offset on the column's 4 bytes before they are unpacked.
   */
  int readInt(int column) {
    this.row.setValue(column, 4);
    return Packer.unpackInt(this.row.buffer, this.row.offset);
  }

  int encode(int column, Variant value) {
    this.row.setValue(column, 4);
    value.setInt(Packer.unpackInt(this.row.buffer, this.row.offset));
    return 4;
  }

  int decodeValue(byte[] buffer, int offset, Variant value) {
    Packer.packInt(buffer, offset, value.getInt());
    return 4;
  }

  int readByte(byte[] buffer, int offset) {
    return 144;
  }

  int getEncodedLength(byte[] buffer, int offset) {
    return 4;
  }

  final boolean isVariable() {
    return true;
  }

  final void parseHeader(byte[] buffer, int start, int length) {
    this.headerByte = 144;
    this.dataStart = start;
    this.dataEnd = 4;
  }

  int getMaxLength() {
    return 4;
  }
}
