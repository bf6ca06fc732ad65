/*
 * Walks the records in a BTreePage's byte array in one of two layouts, chosen by page.isLeaf. Leaf
 * pages hold variable-length records, each led by a two-byte big-endian length and, when hasNull
 * is set, a byte counting the key bytes it shares with the previous record. Those shared bytes are
 * kept in buffer4, so a key is buffer4[0..bufferPos) followed by
 * data[sourcePos..sourcePos+itemLength). Other pages hold fixed rows rowSize apart, with an int at
 * the record start and a 4- or 6-byte field after it, read and updated in place and logged through
 * the store's ConnectionRegistry. open, openAt, seekRecord or restore set the position, advance
 * and readRecords move forward, and the inherited buffer/offset pair is pointed into either array
 * for RowBuffer readers.
 */
package com.borland.datastore;

// Cursor over the records of a single page
class PageCursor extends RowBuffer {
  BTreePage store;
  byte[] data;
  int recordCount;
  private int endPos;
  int currentOffset; // start of current record
  int sourcePos; // start of current record's data item
  int itemLength;  // length of current data item
  private int reserved;
  private int lastOffset;  // offset of previous record
  int lastIndex; // key prefix length shared with the previous record
  /**
   * Holds the key bytes shared with earlier records in [0, bufferPos); it is sized to the page
   * size.
   */
  private byte[] buffer4;
  /**
   * Page size; readRecords reads two-byte record lengths only when it exceeds 250.
   */
  private int bufferSize;
  /**
   * Count of valid bytes in buffer4, that is, how much of the current key precedes sourcePos.
   */
  private int bufferPos;
  int lastStamp; // page number the cursor state was built for
  int rowSize; // row size including the row prefix
  private int blockSize; // row size without the row prefix
  int prefixSize; // size of the row prefix
  private boolean compressed;

  int getHeaderSize() {
    return sourcePos;
  }

  final int getCapacity() {
    return mark;
  }

  final void copyRow(StreamView rdWrRec) {
    rdWrRec.setOffset(0);
    // Writes the full key of the current record, buffered prefix plus page bytes, at offset 0 of
    // the target.
    rdWrRec.writeRowBytes(compressed, copyToBuffer(), 0, getRowSize());
  }

  final void copyRowAt(StreamView rdWrRec) {
    // On compressed pages readCurrentInt and readCurrentLong both return 0.
    rdWrRec.setOffset(readCurrentInt());
    rdWrRec.rowCountRef = readCurrentLong();
    rdWrRec.writeRowBytes(compressed, copyToBuffer(), 0, getRowSize());
  }

  final void copyRowTo(StreamView rdWrRec) {
    copyRowTo(rdWrRec, readCurrentInt(), readCurrentLong());
  }

  final void copyRowTo(StreamView rdWrRec, int offset, long rowCount) {
    rdWrRec.setOffset(offset);
    rdWrRec.rowCountRef = rowCount;
    // Unlike copyRow, this writes only the record's own bytes, without the buffered prefix.
    rdWrRec.writeRowBytes(compressed, data, sourcePos, itemLength);
  }

  final int getRowSize() {
    // Length of the whole key: the buffered prefix plus this record's bytes.
    return bufferPos + itemLength;
  }

  final byte[] getBuffer() {
    return buffer4;
  }

  final int getBufferPos() {
    return bufferPos;
  }

  final byte[] copyToBuffer() {
    int count = itemLength;
    // bufferPos is left unchanged, so later prefix updates overwrite these appended bytes.
    System.arraycopy(data, sourcePos, buffer4, bufferPos, count);
    return buffer4;
  }

  /**
   * Measures from keyLen to a run of zero bytes in the logical key, which is buffer4[0..bufferPos)
   * followed by the page bytes at sourcePos. With isLast, a pair of zeros ends the scan and the
   * result reaches the first zero; otherwise three zeros are needed and the result stops one byte
   * before them. Example: keyLen 2 with zeros at 5 and 6 gives 3 for isLast, and zeros at 5, 6 and
   * 7 give 2 otherwise. The inherited buffer and offset are left pointing at keyLen.
   */
  final int findSlot(int keyLen, boolean isLast) {
    if (keyLen < bufferPos) {
      super.buffer = buffer4;
      byte[] fBufferLink = buffer4;
      super.offset = keyLen;
      // look for the key terminator in the buffered part first
      int idx = keyLen;
      // The byte at keyLen itself is not tested; the scan starts one past it.
      while (true) {
        idx++;
        if (idx >= bufferPos) {
          break;
        }
        if (fBufferLink[idx] == 0) {
          idx++;
          if (idx < bufferPos) {
            if (fBufferLink[idx] == 0) {
              if (isLast) {
                return idx - 1 - keyLen;
              }
              idx++;
              if (idx < bufferPos) {
                if (fBufferLink[idx] == 0) {
                  return idx - 3 - keyLen;
                }
                continue;
              }
              // The second zero ended the buffer, so the third zero must be the first page byte.
              if (data[sourcePos] == 0) {
                return idx - 3 - keyLen;
              }
            }
            continue;
          }
          // The first zero ended the buffer, so its partner and any third zero are checked in the
          // page bytes.
          if (data[sourcePos] == 0) {
            if (isLast) {
              return idx - 1 - keyLen;
            }
            if (data[sourcePos + 1] == 0) {
              return idx - 2 - keyLen;
            }
          }
        }
      }
      // the terminator lies in the page data: copy it into the buffer while scanning
      int fOffsetLink = bufferPos - 1;
      // The returned length counts buffer4 positions, so the page bytes must land in buffer4
      // contiguously behind bufferPos.
      int fRowSizeLink = sourcePos - 1;
      while (true) {
        byte b = data[++fRowSizeLink];
        fBufferLink[++fOffsetLink] = b;
        if ((b == 0) && (data[(fRowSizeLink + 1)] == 0)) {
          if (isLast) {
            return fOffsetLink - keyLen;
          }
          b = data[++fRowSizeLink];
          fBufferLink[++fOffsetLink] = b;
          if ((b == 0) && (data[(fRowSizeLink + 1)] == 0)) {
            return fOffsetLink - 2 - keyLen;
          }
        }
      }
    }
    else {
      super.buffer = data;
      // The key offset lies past the buffered prefix, so it maps to sourcePos + (keyLen -
      // bufferPos) in the page, and the inherited scanLength searches from there.
      super.offset = sourcePos + (keyLen - bufferPos);
      return scanLength(isLast);
    }
  }

  final void reset() {
    super.buffer = data;
    super.offset = findDataStart(data, mark);
  }

  final void prepare() {
    super.buffer = data;
    super.offset = mark;
  }

  final int getPadding() {
    super.buffer = data;
    super.offset = sourcePos;
    // Low five bits plus one, so a byte 0x23 gives 4; the result ranges from 1 to 32.
    return (buffer[offset] & 0x1f) + 1;
  }

  /**
   * Points the read position at the given key offset. When that offset lies in the
   * buffered key, the following bytes of the current record are copied behind it.
   * @param shared int
   * @param uniqueLen int
   */
  final void setValue(int shared, int uniqueLen) {
    if (shared < bufferPos) {
      super.buffer = buffer4;
      super.offset = shared;
      byte[] fDataStartLink = data;
      byte[] fBufferLink = buffer4;
      // Copies uniqueLen - (bufferPos - shared) bytes so that buffer4 holds uniqueLen bytes from
      // shared onward. For example, bufferPos 4, shared 1 and uniqueLen 6 copy 3 bytes into
      // buffer4[4..7). A negative count copies nothing, and bufferPos itself is not advanced.
      int cbLen = uniqueLen - (bufferPos-shared) + 1;
      int i_src = sourcePos - 1;
      int i_dst = bufferPos - 1;
      int fRowSizeLink, fOffsetLink;
      while (--cbLen > 0) {
        fRowSizeLink = ++i_dst;
        fOffsetLink = ++i_src;
        byte b = fDataStartLink[fOffsetLink];
        fBufferLink[fRowSizeLink] = b;
      }
    }
    else {
      super.buffer = data;
      // Here shared lies in the page part, so no copy is needed.
      super.offset = sourcePos + shared - bufferPos;
    }
  }

  final int getOffset(int iDiff) {
    if (iDiff < bufferPos) {
      // Bytes are returned unsigned, 0 to 255.
      return buffer4[iDiff] & 0xff;
    }
    return data[sourcePos + (iDiff - bufferPos)] & 0xff;
  }

  final int readPreviousValue() {
    // Steps back by the fixed rowSize; the first row on the page has no predecessor, so 0 is
    // returned.
    if (currentOffset <= store.dataStart) {
      return 0;
    }
    return readInt(currentOffset - rowSize);
  }

  final int readCurrentInt() {
    return readInt(currentOffset);
  }

  final long readCurrentLong() {
    return readLong(currentOffset);
  }

  final void addToField(int off, long value) {
    byte[] buf = data;
    // Offset 31 is used as given; any other offset is shifted past the four-byte int at the record
    // start.
    if (off != 31) off += 4;
    ConnectionRegistry fDataLink = ((StoreNode)store.store).store;
    if (fDataLink != null) {
      // The addition is logged before the page bytes change, and only when the page's store has a
      // registry.
      fDataLink.state.logAdd(store.currentPage, off, value);
    }
    if (hasTrailer) {
      // 6 byte field
      long low = (buf[off + 5] & 0xFF) + value;
      // Example: a low byte of 200 plus 20 gives 220, which is written alone. A result of 0 or of
      // 255 and above, or a value of -100 or less, takes the full 48-bit path so that carries and
      // borrows reach the higher bytes.
      if (low > 0 && low < 255 && value > -100) {
        // the sum still fits in the lowest byte
        buf[off + 5] = (byte)low;
      }
      else {
        long sum = ((long)buf[off    ] & 0xFF) << 40;
        sum |= ((long)buf[off + 1] & 0xFF) << 32;
        sum |= ((long)buf[off + 2] & 0xFF) << 24;
        sum |= ((long)buf[off + 3] & 0xFF) << 16;
        sum |= ((long)buf[off + 4] & 0xFF) <<  8;
        sum |=  (long)buf[off + 5] & 0xFF;
        sum += value;
        buf[off] = (byte)(sum >> 40);
        buf[off + 1] = (byte)(sum >> 32);
        buf[off + 2] = (byte)(sum >> 24);
        buf[off + 3] = (byte)(sum >> 16);
        buf[off + 4] = (byte)(sum >> 8);
        buf[off + 5] =  (byte)sum;
      }
    }
    else {
      // 4 byte field
      int sum = ((int)buf[off] & 0xFF) << 24;
      sum |=    ((int)buf[off + 1] & 0xFF) << 16;
      sum |=    ((int)buf[off + 2] & 0xFF) << 8;
      sum |=     (int)buf[off + 3] & 0xFF;
      // Only the low 32 bits of value are added, and overflow wraps within the four bytes.
      sum += (int)value;
      buf[off] = (byte)(sum >> 24);
      buf[off + 1] = (byte)(sum >> 16);
      buf[off + 2] = (byte)(sum >> 8);
      buf[off + 3] = (byte) sum;
    }
  }

  final int getCurrentOffset() {
    return currentOffset;
  }

  final void writeField(RowRecord rec, byte[] rowBuf, int off, long value, boolean writeLog) {
    if (off != 31) off += 4;
    ConnectionRegistry fDataLink = ((StoreNode)store.store).store;
    if (fDataLink != null) {
      if (writeLog) {
        if (hasTrailer) {
          // The six-byte value is logged as bits 32..47 in a short at off and its low 32 bits in
          // an int at off + 2, matching the byte layout written below.
          short veryHi = (short)(value >> 32);
          int less = (int)value;
          fDataLink.state.logShort(rec, off, veryHi);
          fDataLink.state.logInt(rec, off + 2, less);
        }
        else {
          fDataLink.state.logInt(rec, off, (int) value);
        }
      }
    }
    if (hasTrailer) {
      // 6 byte field
      rowBuf[off  ] =  (byte)(value >> 40);
      rowBuf[off + 1] = (byte)(value >> 32);
      rowBuf[off + 2] = (byte)(value >> 24);
      rowBuf[off + 3] = (byte)(value >> 16);
      rowBuf[off + 4] = (byte)(value >> 8);
      rowBuf[off + 5] =  (byte)value;
    }
    else {
      // 4 byte field
      rowBuf[off] = (byte)(value >> 24);
      rowBuf[off + 1] = (byte)(value >> 16);
      rowBuf[off + 2] = (byte)(value >> 8);
      rowBuf[off + 3] = (byte)value;
    }
  }

  final void writeValue(int off, long value) {
    // Writes into the current page's array with logging on.
    writeField(store.currentPage, data, off, value, true);
  }

  final long readTrailer() {
    return readLong(31);
  }

  final long readLong(int off) {
    // On compressed pages both readers return 0 without touching the data.
    if (compressed) return 0;
    byte[] buf = data;
    if (off != 31) off += 4;
    if (hasTrailer) {
      // 6 byte field
      return (((long)buf[off    ] & 0xFF) << 40) |
             (((long)buf[off + 1] & 0xFF) << 32) |
             (((long)buf[off + 2] & 0xFF) << 24) |
             (((long)buf[off + 3] & 0xFF) << 16) |
             (((long)buf[off + 4] & 0xFF) <<  8) |
              ((long)buf[off + 5] & 0xFF);
    }
    else {
      // 4 byte field
      return (((int)buf[off] & 0xFF) << 24) |
             (((int)buf[off + 1] & 0xFF) << 16) |
             (((int)buf[off + 2] & 0xFF) <<  8) |
              ((int)buf[off + 3] & 0xFF);
    }
  }

  private final int readInt(int off) {
    if (compressed) return 0;
    byte[] buf = data;
    return  (((int)buf[off    ] & 0xFF) << 24) |
            (((int)buf[off + 1] & 0xFF) << 16) |
            (((int)buf[off + 2] & 0xFF) <<  8) |
             ((int)buf[off + 3] & 0xFF);
  }

  private final String describeBlock() {
    return null;
  }

  final boolean advance() {
    // Returns false once mark reaches endPos, leaving the cursor on the last record read.
    if (mark >= endPos) return false;
    if (compressed) {
      if (0 > 0) {
        currentOffset = mark;
        sourcePos = mark;
        itemLength = 0;
        mark += itemLength;
      }
      else {
        lastOffset = currentOffset;
        currentOffset = mark;
        // Reads the two-byte big-endian length; when hasNull is set, a third byte gives how many
        // key bytes this record shares with the previous one.
        itemLength = (data[mark++] & 0xff) << 8 | data[mark++] & 0xff;
        if (hasNull) {
          int fOffsetLink = lastIndex;
          lastIndex = data[mark++] & 0xff;
          int fRowSizeLink = sourcePos;
          // A shared count that is smaller or equal just truncates the buffer. A larger one copies
          // the missing bytes from the previous record's own bytes, which still start at
          // sourcePos, and assumes bufferPos equals the old count. Example: an old count of 2 with
          // previous item xyz and a new count of 4 copies x and y, leaving 4 bytes in buffer4.
          if (fOffsetLink >= lastIndex) {
            bufferPos = lastIndex;
          }
          else {
            // extend the buffered key with bytes of the previous record
            byte[] fDataLink = data;
            byte[] fBufferLink = buffer4;
            int fCount = lastIndex - fOffsetLink + 1;
            while (--fCount > 0) {
              fBufferLink[bufferPos++] = fDataLink[fRowSizeLink++];
            }
          }
        }
        // sourcePos moves only after the prefix copy, because that copy reads the previous record
        // through it.
        sourcePos = mark;
        mark += itemLength;
        ++recordCount;
      }
    }
    else {
      currentOffset = mark;
      // For fixed rows, the data starts after the prefix and records sit rowSize apart.
      sourcePos = mark + prefixSize;
      mark += rowSize;
    }
    return true;
  }

  /**
   * Scans forward from the current record, comparing the key in the Cursor's rowBuffer with each
   * record until a comparison yields something other than 2. It returns that code, or 2 when the
   * page ends or no record lies ahead, and rdWrRec must be a Cursor. The cursor is left on the
   * record where the scan stopped, with lastOffset at the record before it and buffer4 updated as
   * advance would leave it.
   */
  final int readRecords(StreamView rdWrRec) {
    int fMark = endPos;
    int fOffsetLink = currentOffset;
    if (fMark > fOffsetLink) {
      int rc = 2;
      byte[] fDataLink = data;
      int fRecordStart = fOffsetLink;
      int fItemLen = itemLength;
      int fKeyPos = sourcePos;
      int fSaveOffset = lastOffset;
      int fRecNo = recordCount;
      byte[] fKeyData = ((Cursor) rdWrRec).rowBuffer;
      if (hasNull) {
        // Pages over 250 bytes use both length bytes; otherwise the first length byte is skipped
        // and only the second is read.
        boolean prefixCompress = (bufferSize > 250);
        byte[] fBufferLink = buffer4;
        int fMatched = 0;
        int fKeyByte = fKeyData[0] & 0xff;
        int fShared = lastIndex;
        while (fMark > fOffsetLink) {
          fRecordStart = fOffsetLink;
          if (prefixCompress) {
            fItemLen = (fDataLink[fOffsetLink++] & 0xff) << 8 | fDataLink[fOffsetLink++] & 0xff;
          }
          else {
            fOffsetLink++;
            fItemLen = fDataLink[fOffsetLink] & 0xff;
            fOffsetLink++;
          }
          fRecNo++;
          int fPrevShared = fShared;
          fShared = fDataLink[fOffsetLink++] & 0xff;
          int fSrc = fKeyPos;
          if (fPrevShared != fShared) {
            // fKeyByte caches the key byte at the shared position and is refreshed only when that
            // position changes.
            fKeyByte = fKeyData[fShared] & 0xff;
          }
          if (fPrevShared >= fShared) {
            bufferPos = fShared;
          }
          else {
            // extend the buffered key with bytes of the previous record
            int fCount = fShared - fPrevShared + 1;
            while (--fCount > 0) {
              fBufferLink[bufferPos++] = fDataLink[fSrc++];
            }
          }
          fKeyPos = fOffsetLink;
          fOffsetLink += fItemLen;
          // records sharing less of the key than already matched cannot match
          if (fMatched >= fShared) {
            // A record whose fShared exceeds fMatched repeats the previous record's bytes past the
            // matched point, so it would compare as that record did and is skipped. Otherwise the
            // key byte at fShared is tested first: greater continues with 2, smaller stops with
            // 257, and equal hands the rest to compareKeyPrefix.
            int j = fKeyByte - (fDataLink[fKeyPos] & 0xff);
            if (j == 0) {
              rc = rdWrRec.compareKeyPrefix(fShared + 1, fDataLink, fKeyPos + 1, fItemLen);
              fMatched = rdWrRec.matchIndex;
            }
            else {
              // On a first-byte mismatch the match length becomes fShared, and the previous
              // matchIndex is kept in keyIndex.
              rdWrRec.keyIndex = rdWrRec.matchIndex;
              fMatched = fShared;
              rdWrRec.matchIndex = fMatched;
              rc = ((j > 0) ? 2 : 257);
            }
            if (rc != 2) {
              break;
            }
          }
          fSaveOffset = fRecordStart;
        }
        // Saved so that the next advance or seekRecord knows the current record's shared count.
        lastIndex = fShared;
      }
      else {
        // Without shared prefixes, a key that fully equals a record within its first five bytes
        // stops the scan with 513 before compareKeyPrefix is called.
        int fKeyLen = ((Cursor) rdWrRec).endOffset;
        int fKey0 = fKeyData[0] & 0xff;
        int fKey1 = fKeyData[1] & 0xff;
        int fKey2 = fKeyData[2] & 0xff;
        int fKey3 = fKeyData[3] & 0xff;
        int fKey4 = fKeyData[4] & 0xff;
        while (fMark > fOffsetLink) {
          fRecordStart = fOffsetLink;
          fItemLen = (fDataLink[fOffsetLink++] & 0xff) << 8 | fDataLink[fOffsetLink++] & 0xff;
          fRecNo++;
          fKeyPos = fOffsetLink;
          fOffsetLink += fItemLen;
          // compare the first key bytes inline before the general comparison
          int fPos = fKeyPos;
          int j = (fDataLink[fPos] & 0xff) - fKey0;
          if (j == 0) {
            if (fKeyLen == 1) {
              rc = 513;
              break;
            }
            fPos++;
            j = (fDataLink[fPos] & 0xff) - fKey1;
            if (j == 0) {
              if (fKeyLen == 2) {
                rc = 513;
                break;
              }
              fPos++;
              j = (fDataLink[fPos] & 0xff) - fKey2;
              if (j == 0) {
                if (fKeyLen == 3) {
                  rc = 513;
                  break;
                }
                fPos++;
                j = (fDataLink[fPos] & 0xff) - fKey3;
                if (j == 0) {
                  if (fKeyLen == 4) {
                    rc = 513;
                    break;
                  }
                  fPos++;
                  j = (fDataLink[fPos] & 0xff) - fKey4;
                  if (j == 0) {
                    if (fKeyLen == 5) {
                      rc = 513;
                      break;
                    }
                    fPos++;
                  }
                }
              }
            }
          }
          // A record byte below the key byte passes with no further comparison; otherwise
          // compareKeyPrefix continues from the first unmatched position, fPos.
          if (j >= 0) {
            rc = rdWrRec.compareKeyPrefix(fPos - fKeyPos, fDataLink, fPos, fItemLen);
            if (rc != 2) {
              break;
            }
          }
          fSaveOffset = fRecordStart;
        }
      }
      // The cursor state is written back once, after the loop, from the locals.
      recordCount = fRecNo;
      lastOffset = fSaveOffset;
      sourcePos = fKeyPos;
      itemLength = fItemLen;
      currentOffset = fRecordStart;
      mark = fOffsetLink;
      return rc;
    }
    return 2;
  }

  final void reset3() {
    if (compressed) {
      if (0 > 0) {
        bufferPos = 0;
        endPos = store.usedEnd;
        mark = endPos;
        currentOffset = mark - 0;
        sourcePos = currentOffset;
      }
      else {
        initRange(store.dataStart, store.usedEnd);
        while (advance()) {
          // walk to the last record so the key buffer is complete
        }
      }
    }
    else {
      // For fixed rows the last row starts rowSize before usedEnd, and setting mark to endPos
      // makes the next advance return false.
      bufferPos = 0;
      endPos = store.usedEnd;
      mark = endPos;
      currentOffset = mark - rowSize;
      sourcePos = currentOffset + prefixSize;
      itemLength = blockSize;
    }
  }

  final int getPreviousOffset() {
    // Compressed pages can step back only one record, to the lastOffset remembered by advance,
    // readRecords or seekRecord.
    if (!compressed) return currentOffset - rowSize;
    if (0 > 0) {
      return currentOffset - 0;
    }
    return lastOffset;
  }

  /**
   * Positions on the record at offset with an empty buffered prefix, taking its length to be
   * blockSize; on compressed pages a two-byte header is assumed before the data.
   */
  final void positionAt(int offset) {
    bufferPos = 0;
    currentOffset = offset;
    itemLength = blockSize;
    if (compressed) {
      if (0 > 0) {
        mark = offset + 0;
        sourcePos = offset;
      }
      else {
        mark = offset + blockSize + 2;
        sourcePos = offset + 2;
      }
    }
    else {
      mark = offset + rowSize;
      sourcePos = offset + prefixSize;
    }
  }

  /**
   * Rebuilds with initRange when lastStamp is 0 or when a compressed page's number differs from
   * it; otherwise it adjusts the existing state.
   */
  final void seekRecord(int offset, int limit) {
    // without a view for this page the view must be built
    if ((lastStamp == 0) ||
        ((compressed) && (store.pageNo != lastStamp))) {
      initRange(offset, limit);
      if (compressed) {
        // Set after initRange, because initRange clears lastStamp.
        lastStamp = store.pageNo;
      }
      return ;
    }
    endPos = limit;
    if (compressed) {
      if (recordCount > 1) {
        // step back to the previous record
        --recordCount;
        // Re-reads the record at lastOffset, then the one after it when that lies before limit,
        // keeping lastIndex bytes of buffered key for it.
        int fDataStartLink = lastOffset;
        currentOffset = fDataStartLink;
        itemLength = (((int)data[fDataStartLink] & 0xff) << 8) | ((int)data[fDataStartLink + 1] & 0xff);
        if (hasNull) {
          fDataStartLink += 3;
        }
        else {
          fDataStartLink += 2;
        }
        sourcePos = fDataStartLink;
        int fRowSizeLink = fDataStartLink + itemLength;
        mark = fRowSizeLink;
        if (fRowSizeLink < limit) {
          currentOffset = fRowSizeLink;
          itemLength = (((int)data[fRowSizeLink] & 0xff) << 8) | ((int)data[fRowSizeLink + 1] & 0xff);
          if (hasNull) {
            fRowSizeLink += 3;
          }
          else {
            fRowSizeLink += 2;
          }
          bufferPos = lastIndex;
          sourcePos = fRowSizeLink;
          mark = fRowSizeLink + itemLength;
        }
      } else {
        // With at most one record seen, the cursor restarts empty at offset.
        mark = offset;
        currentOffset = offset;
        lastOffset = 0 ;
        bufferPos = 0 ;
        lastIndex = 0 ;
        itemLength = 0 ;
        sourcePos = 0 ;
        recordCount = 0 ;
      }
    }
    else {
      // For fixed rows no history is kept: mark and currentOffset move to offset, and the next
      // advance sets sourcePos.
      mark = offset;
      bufferPos = 0;
      currentOffset = offset;
      itemLength = blockSize;
      sourcePos = 0;
    }
  }

  final void resetAndSeek(int offset, int limit) {
    // Clearing lastStamp forces seekRecord to rebuild rather than adjust the saved state.
    lastStamp = 0;
    seekRecord(offset, limit);
  }

  /**
   * Sets the scan range [from, to) with mark at from, so the first advance reads the record at
   * from; compressed mode also drops all prefix history.
   */
  final void initRange(int from, int to) {
    endPos = to;
    mark = from;
    currentOffset = from;
    bufferPos = 0;
    if (compressed) {
      lastStamp = 0;
      lastIndex = 0;
      lastOffset = 0;
      itemLength = 0;
      sourcePos = 0;
      recordCount = 0;
    }
    else {
      itemLength = blockSize;
      sourcePos = 0;
    }
  }

  final void open(BTreePage page, int currentPos) {
    data = page.pageData;
    compressed = page.isLeaf;
    this.store = page;
    // This can reuse saved state through seekRecord, whereas openAt always starts fresh.
    seekRecord(currentPos, page.usedEnd);
  }

  final void openAt(BTreePage page, int currentPos) {
    data = page.pageData;
    compressed = page.isLeaf;
    this.store = page;
    initRange(currentPos, page.usedEnd);
  }

  /**
   * Reinstates a saved compressed position. Setting bufferPos to shared assumes buffer4 still
   * holds those key bytes, and the record length is reread from the two-byte header at
   * currentOffset.
   */
  final void restore(int stamp, int lastOffset, int currentOffset, int mark, int recordCnt, int shared) {
    lastStamp = stamp;
    this.lastOffset = lastOffset;
    this.currentOffset = currentOffset;
    this.mark = mark;
    this.recordCount = recordCnt;
    this.lastIndex = shared;
    bufferPos = shared;
    sourcePos = currentOffset;
    if (hasNull) {
      sourcePos += 3;
    }
    else {
      sourcePos += 2;
    }
    itemLength = ((((int)data[currentOffset] & 0xff) << 8) | ((int)data[currentOffset + 1] & 0xff));
  }

  /**
   * rowSize adds the prefix length from RowFormat to the caller's row size, and buffer4 is sized
   * to the page.
   */
  PageCursor(int rowSize, int pageSize, boolean isPrefixed, boolean multivalued) {
    this.blockSize = rowSize;
    this.prefixSize = RowFormat.getRowSize(multivalued);
    this.rowSize = rowSize + prefixSize;
    this.bufferSize = pageSize;
    this.hasNull = isPrefixed;
    buffer4 = new byte[pageSize];
    hasTrailer = multivalued;
  }

}
