/*
 * Encodes and decodes one variable-length binary column value. The value is stored inline behind a
 * one-byte header (length 0 to 31 in the low five bits, flag 32) or a three-byte header (16, then
 * a big-endian 16-bit length), as a null header with bit 128 set, or as a blob reference
 * recognised by (header & 120) == 8. Byte arrays and streams that fit within extraLength are
 * written inline; larger ones go to a whole-value buffer or to the cursor's blob store. The
 * reading, copying and truncating paths convert between these forms, and readBlob relies on length
 * having been set from the blob reference first.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

class BlobFieldCodec extends FieldCodec {
  /**
   * Created on the first stream write, sized one byte past extraLength, and reused by later
   * writes.
   */
  private ReadAheadInputStream readAhead;
  /**
   * Reused across readBlob calls, because openStream receives the previous stream.
   */
  BlobBlockStream blobReader;
  /**
   * Whole-value buffer for the hasBlobs path of writeVariant; it is kept while it is large enough
   * and dataStart is 0.
   */
  byte[] readBuffer;

  BlobFieldCodec(int extraLength) {
    super();
    this.extraLength = extraLength;
  }

  final void onRowChanged(int extraLength) {
    this.extraLength = extraLength;
  }

  /**
   * Copies the current row's value into dest, cut to row.valueLength when that is nonzero; in the
   * cutting cases the bytes written match getStoredLength.
   */
  final void copyValue2(byte[] dest, int destOffset, int count) {
    int srcOffset = this.row.offset;
    if(this.row.valueLength != 0) {
      if((this.row.buffer[srcOffset] & 120) == 8) {
        if(this.row.valueLength < 31 && this.row.valueLength < this.extraLength) {
          // length must be set before readBlob, which caps its limit at length.
          super.length = Packer.getBlobLength(this.row.buffer, this.row.offset);
          BlobStream stream = this.readBlob(this.row.buffer, this.row.offset, false, this.row.valueLength);
          // A short blob becomes an inline value: one header byte, then valueLength bytes read
          // from the blob.
          dest[destOffset++] = (byte)(32 | this.row.valueLength);

          try {
            stream.read(dest, destOffset, this.row.valueLength);
          } catch (IOException e) {
            DataSetException.IOException(e);
          }
        } else {
          int blobLength = Packer.getBlobLength(this.row.buffer, this.row.offset);
          System.arraycopy(this.row.buffer, this.row.offset, dest, destOffset, count);
          // The copied reference keeps the blob, but its stored length is lowered to valueLength.
          if(blobLength > this.row.valueLength) {
            Packer.packBlobLength(dest, destOffset, this.row.valueLength);
          }
        }

        return;
      }

      // Truncation rewrites the header for valueLength and skips the source header. Example:
      // valueLength 10 from a 40-byte value with a 3-byte header writes header 32|10, skips 3
      // source bytes and copies 10 bytes, 11 bytes in all.
      if(count < this.getEncodedLength(this.row.buffer, this.row.offset)) {
        if(this.row.valueLength > 31) {
          dest[destOffset] = 16;
          ++destOffset;
          dest[destOffset] = (byte)(this.row.valueLength >> 8);
          ++destOffset;
          dest[destOffset] = (byte)this.row.valueLength;
          srcOffset += 3;
          ++destOffset;
          count = this.row.valueLength;
        } else {
          dest[destOffset++] = (byte)(32 | this.row.valueLength);
          // The source header can be one or three bytes even when the new header is one byte.
          srcOffset += (this.row.buffer[srcOffset] & 32) == 32?1:3;
          count = this.row.valueLength;
        }
      }
    }

    // When nothing was cut (valueLength 0, or count not below the encoded length), count raw bytes
    // are copied unchanged.
    System.arraycopy(this.row.buffer, srcOffset, dest, destOffset, count);
  }

  /**
   * Returns the size copyValue2 writes. Example: valueLength 40 of a 100-byte inline value gives
   * 40 + 3 = 43, the smaller of that and the encoded length.
   */
  final int getStoredLength() {
    int encodedLength = this.getEncodedLength(this.row.buffer, this.row.offset);
    if(this.row.valueLength == 0) {
      return encodedLength;
    } else if((this.row.buffer[this.row.offset] & 120) == 8) {
      return this.row.valueLength < 31 && this.row.valueLength < this.extraLength?this.row.valueLength + 1:encodedLength;
    } else {
      int truncatedLength = this.row.valueLength + (this.row.valueLength > 31?3:1);
      return encodedLength > truncatedLength?truncatedLength:encodedLength;
    }
  }

  boolean isEmptyValue() {
    return true;
  }

  final String readString(byte[] data, int offset, int limit) {
    return this.readBlob(data, offset, false, limit).readString(super.cursor.stringDecoder);
  }

  /**
   * Points blobReader at a blob and returns it; a limit of 0 or above length reads the whole blob,
   * so length must already hold this blob's size.
   */
  final BlobStream readBlob(byte[] data, int offset, boolean asciiId, int limit) {
    this.blobReader = super.cursor.blobAccess.openStream(this.blobReader);
    if(limit == 0 || limit > super.length) {
      limit = super.length;
    }

    // Header 12 means the id is packed in the value itself, and -1 is passed instead of the field
    // state.
    if(data[offset] == 12) {
      this.blobReader.initBlock(super.cursor.blobAccess, Packer.unpackBlobLong(data, offset), -1, limit);
    } else if(asciiId) {
      // The blob belongs to the row whose id is packed at the start of data, where readStoredLong
      // reads it.
      this.blobReader.initBlock(super.cursor.blobAccess, Packer.unpackAsciiLong(data, 0), super.state, limit);
    } else {
      this.blobReader.initBlock(super.cursor.blobAccess, super.cursor.estimateRowCount(0L), super.state, limit);
    }

    return this.blobReader;
  }

  /**
   * Only records the blob's length; nothing is read and no offset advances.
   */
  final void skipBlob(byte[] data, int offset) {
    super.length = Packer.getBlobLength(data, offset);
  }

  /**
   * Reads the header at pos, sets length and returns the position after the header. Example:
   * header 0x25 gives length 5 and pos + 1; bytes 16, 1, 44 give length 300 and pos + 3.
   */
  int readValue(int pos, Variant value) {
    this.rawHeader = this.row.getOffset(pos);
    if((this.rawHeader & 128) != 0) {
      Packer.setNullFromFlags(value, this.rawHeader);
      return pos + 1;
    } else if((this.rawHeader & 32) == 32) {
      super.length = this.rawHeader & 31;
      return pos + 1;
    } else if((this.rawHeader & 16) == 16) {
      super.length = this.row.getOffset(pos + 1) << 8 | this.row.getOffset(pos + 2);
      return pos + 3;
    } else {
      // Blob reference: 14 is set at pos before the length and header size are taken from the
      // reference.
      this.row.setValue(pos, 14);
      super.length = Packer.getBlobLength(this.row.buffer, this.row.offset);
      return pos + Packer.getBlobHeaderLength(this.row.buffer, this.row.offset);
    }
  }

  int encode(int pos, Variant value) {
    return 0;
  }

  /**
   * Reads count bytes in a single read call into the space after the header, then writes the
   * header; returns header plus data size, e.g. count 40 gives 43 and count 5 gives 6.
   */
  static final int writeStreamHeader(InputStream in, int count, byte[] dest, int offset) throws IOException {
    if(count > 31) {
      in.read(dest, offset + 3, count);
      dest[offset] = 16;
      ++offset;
      dest[offset] = (byte)(count >> 8);
      ++offset;
      dest[offset] = (byte)count;
      count += 3;
    } else {
      in.read(dest, offset + 1, count);
      dest[offset] = (byte)(32 | count);
      ++count;
    }

    return count;
  }

  final int writeVariant(byte[] dest, int offset, Variant value) {
    if(value.isNull()) {
      return this.encodeNull(dest, offset, value);
    } else {
      int length;
      // Byte arrays go inline when they fit, or when there is no blob store, in which case they
      // are cut to extraLength.
      if(value.getStoreType() == 18 && ((length = value.getArrayLength()) <= super.extraLength || super.cursor.blobAccess == null)) {
        if(length > super.extraLength) {
          length = super.extraLength;
        }

        if(length > 31) {
          System.arraycopy(value.getByteArray(), 0, dest, offset + 3, length);
          dest[offset] = 16;
          ++offset;
          dest[offset] = (byte)(length >> 8);
          ++offset;
          dest[offset] = (byte)length;
          length += 3;
        } else {
          System.arraycopy(value.getByteArray(), 0, dest, offset + 1, length);
          dest[offset] = (byte)(32 | length);
          ++length;
        }

        return length;
      } else {
        InputStream in = value.getInputStream();

        try {
          try {
            // Rewinds a stream that was read before; a stream that cannot reset is used from where
            // it is.
            in.reset();
          } catch (IOException ignored) {
            ;
          }

          if(this.readAhead == null) {
            this.readAhead = new ReadAheadInputStream(super.extraLength + 1);
          }

          length = this.readAhead.setInputStream(in);
          // An empty stream's -1 counts as length 0; a length above extraLength means the value
          // cannot be stored inline.
          if(length == -1) {
            length = 0;
          }

          if(super.cursor.blobAccess == null && length > super.extraLength) {
            length = super.extraLength;
          }

          if(length <= super.extraLength) {
            return writeStreamHeader(this.readAhead, length, dest, offset);
          } else if(super.cursor.hasBlobs) {
            // The whole value (the read-ahead bytes plus what the stream reports as available) is
            // buffered, and only a 5-byte length reference goes into dest.
            int total = length + in.available();
            if(this.readBuffer == null || super.dataStart != 0 || this.readBuffer.length < total) {
              this.readBuffer = new byte[total];
            }

            super.buffer = this.readBuffer;
            super.dataStart = 0;
            super.dataEnd = total;
            this.readAhead.reset();
            this.readAhead.read(super.buffer, 0, total);
            Packer.packBlobLength(dest, offset, total);
            return 5;
          } else {
            this.readAhead.reset();
            // Otherwise the cursor writes the value from the rewound read-ahead stream, and its
            // result is returned as the size.
            return super.cursor.readBlob(dest, offset, super.state, this.readAhead);
          }
        } catch (IOException e) {
          DataSetException.IOException(e);
          return 0;
        }
      }
    }
  }

  /**
   * Copies a value in source's encoding into dest, cut to extraLength when that is positive and
   * using the smaller header where possible; with flag 2 set, encodeRun reworks the bytes written
   * from start. Returns the size written.
   */
  int copyInto(FieldCodec source, byte[] src, int srcOffset, boolean asciiId, byte[] dest, int destOffset) {
    byte header = src[srcOffset];
    int start = destOffset;
    if((header & 32) == 32) {
      int count = header & 31;
      // Example: extraLength 10 and a 15-byte short value keep 9 bytes; header & -32 keeps the top
      // three bits.
      if(super.extraLength > 0 && count + 1 > super.extraLength) {
        count = super.extraLength - 1;
        dest[destOffset] = (byte)((header & -32) + count);
      } else {
        dest[destOffset] = (byte)header;
      }

      ++destOffset;
      System.arraycopy(src, srcOffset + 1, dest, destOffset, count);
      if((super.flags & 2) != 0) {
        return this.encodeRun(dest, start, count + 1);
      } else {
        return count + 1;
      }
    } else if((header & 16) == 16) {
      int count = (src[srcOffset + 1] & 255) << 8 | src[srcOffset + 2] & 255;
      // Example: extraLength 20 and a 300-byte value keep 17 bytes, which then take a one-byte
      // header, 18 bytes in all.
      if(super.extraLength > 0 && count + 3 > super.extraLength) {
        count = super.extraLength - 3;
      }

      if(count <= 31) {
        dest[destOffset] = (byte)(32 | count);
        ++destOffset;
        System.arraycopy(src, srcOffset + 3, dest, destOffset, count);
        if((super.flags & 2) != 0) {
          return this.encodeRun(dest, start, count + 1);
        } else {
          return count + 1;
        }
      } else {
        dest[destOffset] = (byte)header;
        ++destOffset;
        dest[destOffset] = (byte)(count >> 8);
        ++destOffset;
        dest[destOffset] = (byte)count;
        ++destOffset;
        System.arraycopy(src, srcOffset + 3, dest, destOffset, count);
        if((super.flags & 2) != 0) {
          return this.encodeRun(dest, start, count + 3);
        } else {
          return count + 3;
        }
      }
    } else if((header & 128) == 128) {
      dest[destOffset] = (byte)header;
      return (super.flags & 2) != 0?this.encodeRun(dest, start, 1):1;
    } else {
      // Blob reference: skipBlob sets source.length, which readBlob needs to cap its read, and the
      // blob bytes are then copied inline.
      source.skipBlob(src, srcOffset);
      int count = source.length;
      int headerSize;
      if(count <= 31) {
        if(super.extraLength > 0 && count + 1 > super.extraLength) {
          count = super.extraLength - 1;
        }

        dest[destOffset] = (byte)(32 | count);
        ++destOffset;
        headerSize = 1;
      } else {
        if(super.extraLength > 0 && count + 3 > super.extraLength) {
          count = super.extraLength - 3;
        }

        dest[destOffset] = 16;
        ++destOffset;
        dest[destOffset] = (byte)(count >> 8);
        ++destOffset;
        dest[destOffset] = (byte)count;
        ++destOffset;
        headerSize = 3;
      }

      BlobStream stream = source.readBlob(src, srcOffset, asciiId, 0);

      try {
        stream.read(dest, destOffset, count);
      } catch (IOException e) {
        DataSetException.IOException(e);
      }

      if((super.flags & 2) != 0) {
        return this.encodeRun(dest, start, count + headerSize);
      } else {
        return count + headerSize;
      }
    }
  }

  int decodeValue(byte[] data, int offset, Variant value) {
    return 0;
  }

  /**
   * buffer and dataStart are set before decodeValue runs; parseHeader runs only for values that
   * are not blob references.
   */
  final int decode(byte[] data, int offset, Variant value) {
    super.buffer = data;
    super.dataStart = offset;
    int length = this.decodeValue(data, offset, value);
    this.headerByte = data[offset];
    if((this.headerByte & 120) != 8) {
      this.parseHeader(data, offset, length);
    }

    return length;
  }

  final int getLength() {
    return super.extraLength;
  }

  /**
   * Largest inline size: extraLength 20 gives 21, and extraLength 100 gives 103.
   */
  int getMaxLength() {
    return super.extraLength <= 31?super.extraLength + 1:super.extraLength + 3;
  }

  boolean isPacked(byte[] data, int offset) {
    return (data[offset] & 120) == 8;
  }
}
