/*
 * Column codec for byte or short values, chosen by a width of 1 or 2, in Packer's ASCII short
 * format; the low 5 bits of the first byte give the length, and length plus one bytes are
 * consumed. Flag value 1 selects packing with false instead of true, and flag value 2 then passes
 * the output through encodeRun.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class ShortColumnCodec extends ColumnCodec {
  private int width;

  /**
   * When readHeader reports no value, only the length is returned; otherwise the bytes are
   * unpacked and stored as a byte for width 1, or as a short otherwise.
   */
  int encode(int column, Variant value) {
    if (!this.readHeader(column, value)) {
      return this.length + 1;
    } else {
      this.row.setValue(column, this.length + 1);
      short unpacked = Packer.unpackAsciiShort(this.row.buffer, this.row.offset);
      if (this.width == 1) {
        value.setByte((byte)unpacked);
      } else {
        value.setShort(unpacked);
      }

      return this.length + 1;
    }
  }

  int copyInto(ColumnCodec source, byte[] src, int srcOffset, boolean flag, byte[] dest, int destOffset) {
    byte first = src[srcOffset];
    int written;
    // A set high bit means the value is a single byte and is copied unchanged.
    if ((first & 128) == 128) {
      dest[destOffset] = (byte)first;
      written = 1;
    } else {
      written = Packer.packAsciiShort(dest, destOffset, Packer.unpackAsciiShort(src, srcOffset), false);
    }

    return (this.flags & 2) != 0 ? this.encodeRun(dest, destOffset, written) : written;
  }

  /**
   * Null values go through encodeNull; with flag 1 the value is packed with false and run-encoded
   * if flag 2 is also set, and otherwise it is packed with true and never run-encoded.
   */
  int decodeValue(byte[] buffer, int offset, Variant value) {
    int written;
    if (value.isNull()) {
      written = this.encodeNull(buffer, offset, value);
    } else if ((this.flags & 1) != 0) {
      written = Packer.packAsciiShort(buffer, offset, value.getShort(), false);
      if ((this.flags & 2) != 0) {
        return this.encodeRun(buffer, offset, written);
      }
    } else {
      written = Packer.packAsciiShort(buffer, offset, value.getShort(), true);
    }

    return written;
  }

  int getEncodedLength(byte[] buffer, int offset) {
    // Example: a first byte of 0x22 gives (0x22 & 31) + 1 = 3 bytes.
    return (buffer[offset] & 31) + 1;
  }

  int getMaxLength() {
    // Width plus one, e.g. 3 for a short column.
    return 1 + this.width;
  }

  ShortColumnCodec(int width) {
    this.width = width;
  }
}
