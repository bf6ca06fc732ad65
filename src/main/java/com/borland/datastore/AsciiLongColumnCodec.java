/*
 * Converts one long column value between a Variant and its packed ASCII-long bytes in a row
 * buffer. decodeValue writes a value, encode reads it back through readHeader and readLong, and
 * copyInto moves an already packed value from one buffer to another.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class AsciiLongColumnCodec extends ColumnCodec {
  int packedLength;

  int encode(int offset, Variant v) {
    if (readHeader(offset, v)) {
      v.setLong(readLong(offset));
    }
    return length + 1;
  }

  long readLong(int offset) {
    row.setValue(offset, length + 1);
    return Packer.unpackAsciiLong(row.buffer, row.offset);
  }

  int copyInto(ColumnCodec sourceCodec, byte[] source, int sourceOffset,
               boolean sameRowBuffer, byte[] target, int destOffset) {
    int header = source[sourceOffset];
    int len;
    // A header with the high bit set is copied as a one-byte value; any other value is unpacked
    // and repacked in non-strict form.
    if ( (header & 0x80) == 0x80) {
      target[destOffset] = (byte) header;
      len = 1;
    }
    else {
      len = Packer.packAsciiLong(target, destOffset,
                              Packer.unpackAsciiLong(source, sourceOffset),
                              false);
    }
    if ( (flags & 2) != 0) {
      return encodeRun(target, destOffset, len);
    }
    else {
      return len;
    }
  }

  int decodeValue(byte[] buffer, int blockOffset, Variant v) {
    if (v.isNull()) {
      return encodeNull(buffer, blockOffset, v);
    }
    if ( (flags & 1) != 0) {
      length = Packer.packAsciiLong(buffer, blockOffset, v.getLong(), false);
      if ( (flags & 2) != 0) {
        return encodeRun(buffer, blockOffset, length);
      }
      else {
        return length;
      }
    }
    else {
      return Packer.packAsciiLong(buffer, blockOffset, v.getAsLong(), true);
    }
  }

  int getEncodedLength(byte[] buffer, int offset) {
    // The low five header bits hold the count of bytes after the header, so a header of 3 means
    // the value takes 4 bytes.
    return (buffer[offset] & 31) + 1;
  }

  int getMaxLength() {
    return 9;
  }
}
