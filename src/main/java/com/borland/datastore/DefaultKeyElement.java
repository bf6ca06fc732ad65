/*
 * A ColumnCodec that stores nothing: encode marks the value as unassigned null, and every method
 * reports zero bytes read, written or needed.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

class DefaultKeyElement extends ColumnCodec {

  int encode(int offset, Variant value) {
    value.setUnassignedNull();
    return 0;
  }

  int copyInto(ColumnCodec source, byte[] dest, int destOffset, boolean lengthsMatch, byte[] match, int matchOffset) {
    return 0;
  }

  int decodeValue(byte[] src, int srcOffset, Variant result) {
    return 0;
  }

  int getEncodedLength(byte[] value, int offset) {
    return 0;
  }

  int getMaxLength() {
    return 0;
  }
}
