/*
 * Stores a nullable boolean as one flag byte: bit 128 marks null, with 0xc0 an assigned null and
 * 128 alone an unassigned null, while bit 64 holds the value of a non-null entry. Depending on the
 * codec's flag bits, the byte is widened into two bytes, a fixed 33 followed by an order byte, and
 * the length methods report 1 or 2 to match.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

// nullable boolean column
class NullableBooleanCodec extends ColumnCodec {

  /**
   * Returns 1, the single flag byte it reads through the row.
   */
  int encode(int keyStart, Variant encodeTo) {
    int flagByte = row.getOffset(keyStart);
    if ((flagByte & 128) != 0) {
      if ((flagByte & 0xc0) == 0xc0) {
        encodeTo.setAssignedNull();
      }
      else {
        encodeTo.setUnassignedNull();
      }
    }
    else {
      encodeTo.setBoolean((flagByte & 64) != 0);
    }
    return 1;
  }

  int decodeValue(byte[] keyData, int keyStart, Variant valueHolder) {
    if (valueHolder.isNull()) {
      keyData[keyStart] = (byte)Packer.getNullFlags(valueHolder);
    }
    else {
      boolean bVal = valueHolder.getBoolean();
      // A true value becomes 32 | 64 = 96, a false one 32.
      keyData[keyStart] = (byte)((1 << 5) | (bVal ? 64 : 0));
    }
    // With both low flag bits set, the byte just stored is rewritten into the two-byte form and 2
    // is returned.
    if ((flags & 3) == (1 | 2)) {
      return writeFlagByte(keyData, keyStart, keyData[keyStart]);
    }
    return 1;
  }

  int getEncodedLength(byte[] fDataLink, int fOffsetLink) {
    if ((flags & 2) != 0) {
      return 1 + 1;
    }
    else {
      return 1;
    }
  }

  int getMaxLength() {
    if ((flags & 2) != 0) {
      return (1 + 1);
    }
    else {
      return 1;
    }
  }

  /**
   * In the second byte, null flag bytes become 0 or 1, true becomes 2 and false 3.
   */
  private final int writeFlagByte(byte[] keyData, int cbIncr, byte fnLoc) {
    keyData[cbIncr] = (byte)33;
    if ((fnLoc & 128) == 128) {
      if (fnLoc == 192) {
        keyData[cbIncr + 1] = (byte)0;
      }
      else {
        keyData[cbIncr + 1] = (byte)1;
      }
    }
    else if ((fnLoc & 64) != 0) {
      keyData[cbIncr + 1] = (byte)2;
    }
    else {
      keyData[cbIncr + 1] = (byte)3;
    }
    return 2;
  }

  int copyInto(ColumnCodec column, byte[] src, int cbRec, boolean cbKey, byte[] count,
                   int keyStart) {
    byte oldByte = src[cbRec];
    if ((flags & 2) != 0) {
      return writeFlagByte(count, keyStart, oldByte);
    }
    else {
      count[keyStart] = oldByte;
      return 1;
    }
  }

}
