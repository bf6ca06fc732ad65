/*
 * Encodes timestamps as variable-length entries. writeValue packs the milliseconds as a packed
 * long and appends four nanosecond bytes when the nanoseconds are nonzero or flag bit 1 is set.
 * readValue reverses this. compressEntry rewrites an existing entry so that the nanosecond part is
 * always present. The time mode given to the constructor drives the conversion between timestamp
 * and milliseconds in both directions.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.sql.Timestamp;

// An entry is a header byte, a packed long of milliseconds and an optional 4-byte nanosecond part.
class TimestampCodec extends VariableLengthCodec
{
  int readValue(int position, Variant variant) {
    // When the header reports no value, only the single header byte is consumed.
    if(!readEntryHeader(position, variant)) {
      return 1;
    } else {
      int totalLength = this.entryLength;
      int offset = position + 1;
      // The packed long has its own header at position+1, and its entry length gives the number of
      // bytes the milliseconds occupy.
      this.readEntryHeader(offset, variant);
      int longLength = this.entryLength;
      long millisec = this.readPackedLong(offset);
      offset += this.entryLength + 1;
      // The nanosecond bytes are what remains after the long and its header. For example, a total
      // of 13 with a long length of 8 leaves 4. Any other remainder is read as zero nanoseconds.
      int nano = totalLength - longLength - 1;
      int nanoSec = 0;
      if(nano == 4) {
        this.buffer.load(offset, nano);
        int bufferOffset = ((BlockBuffer)this.buffer).offset;
        nanoSec = Packer.unpackInt(((BlockBuffer)this.buffer).bytes, bufferOffset);
      }

      DateTimeUtil.setAsTimestamp(variant, millisec, nanoSec, this.timeMode, null);
      // The total adds the outer header byte to the length it records.
      return totalLength + 1;
    }
  }

  int compressEntry(ColumnCodec originalCodec, byte[] source, int initialOffset, boolean option, byte[] target, int initialOffset2) {
    byte header = source[initialOffset];
    int start = initialOffset2;
    int length;
    // A header with bit 128 set is copied on its own as a one-byte entry.
    if((header & 128) == 128) {
      target[initialOffset2] = (byte)header;
      length = 1;
    } else {
      int totalLength = source[initialOffset] & 31;
      target[initialOffset2++] = (byte)header;
      initialOffset++;
      int longLength = source[initialOffset] & 31;
      int nanoLength = totalLength - longLength - 1;
      int end = initialOffset2 + Packer.packAsciiLong(target, initialOffset2, Packer.unpackAsciiLong(source, initialOffset), false);
      int nanoOffset = initialOffset + longLength + 1;
      int nanos = 0;
      if(nanoLength == 4) {
        nanos = Packer.unpackInt(source, nanoOffset);
      }

      // The nanosecond part is always written in the compressed form.
      Packer.packInt(target, end, nanos);
      end += 4;
      // Rebuilds the outer header from bit 32, the 64 bit of the packed long's first byte, and the
      // length of everything after the header.
      target[start] = (byte)(32 | target[start + 1] & 64 | end - start - 1);
      length = end - start;
    }

    // Encoding here needs only flag bit 2, whereas writeValue needs bits 1 and 2 together.
    if((this.flags & 2) != 0) {
      return this.encodeEntry(target, start, length);
    }

    return length;
  }

  int writeValue(byte[] buff, int initialOffset, Variant variant) {
    if(variant.isNull()) {
      return this.writeNull(buff, initialOffset, variant);
    }

    int start = initialOffset++;
    Timestamp timestamp = variant.getTimestamp();
    long millisec = DateTimeUtil.getTimestampAsLong(timestamp, this.timeMode, null);
    int nanos = timestamp.getNanos();
    int end = initialOffset + Packer.packAsciiLong(buff, initialOffset, millisec, (this.flags & 1) == 0);
    // With flag bit 1 set, the long is packed without the option and four nanosecond bytes always
    // follow, which keeps entries uniform.
    if(nanos != 0 || (this.flags & 1) != 0) {
      Packer.packInt(buff, end, nanos);
      end += 4;
    }

    // Low bits hold end-start-1, the number of bytes after this header.
    buff[start] = (byte)(32 | buff[start + 1] & 64 | end - start - 1);
    if((this.flags & 3) == 3) {
      return this.encodeEntry(buff, start, end - start);
    }

    return end - start;
  }

  int getLength() {
    return 15;
  }

  TimestampCodec(int timeMode) {
    this.timeMode = timeMode;
  }
}
