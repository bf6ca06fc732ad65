/*
 * Reads, writes and matches rows of a paged store through a byte row buffer. Rows are built by
 * packing Variant values column by column into rowBuffer, with writePos, endOffset and columnsDone
 * tracking how far the encoding has got. Stored rows are reached through the RowStorage buffer
 * that the store positions. matchKey, matchColumn and compareKey test keys against stored bytes:
 * stateA, stateB and prevByte carry a two-byte character stream across successive comparisons, and
 * keyIndex/matchIndex let compareKey resume where the last comparison stopped. Caching is a flag
 * protocol: cache marks the cursor, close then only records a pending close, and uncache carries
 * it out.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;

public class DataStoreCursor
    extends Cursor {

  /**
   * Upper bound on rows copied by prepare; zero or less copies every source row.
   */
  int maxRows;
  SqlHelp sqlHelp;
  DataStoreConnection connection;
  StorageDataSet dataSet;
  RowFormat store;
  /**
   * Holds the first byte of a two-byte data character that was split at the end of one
   * compareBytes call, so the next call can finish it.
   */
  private byte prevByte;
  /**
   * When true, the next matchColumn in relaxed mode resets the character-match state before
   * comparing; matchKey sets it through resetMatchState(true).
   */
  private boolean reuseFlag;
  /**
   * Character mode of the data side in compareBytes: -1 single-byte, 0 two-byte, 1 half of a
   * two-byte character pending in prevByte.
   */
  private int stateB;
  /**
   * Character mode of the key side in compareBytes: -1 single-byte, 0 two-byte after a 0xFF switch
   * byte.
   */
  private int stateA;
  /**
   * Working image of an updated row; packUpdatedRow and restoreRow fill its data, length,
   * dataOffset, recordLimit and recordSize.
   */
  RowUpdate rowBuffer2;
  int rowIndex;
  long firstRow;
  long lastRow;
  private int offset;
  /**
   * Value of matchIndex before the latest compareKeyPrefix call.
   */
  int keyIndex;
  /**
   * Row position where the latest compareKeyPrefix stopped; compareKey resumes from the page
   * cursor's lastIndex once this has reached it.
   */
  int matchIndex;

  public String name() {
    return ( (StoreNode) store).label;
  }

  /**
   * Pushes the page store to the store's main and temp buffers as well. It skips them when this
   * cursor is one of them, since calling it on itself would re-enter this method and never return.
   */
  final void setBlobAccess(PageStore pageStore) {
    super.setBlobAccess(pageStore);
    if (store != null && this.store.buffer != this && this.store.tempBuffer != this) {
      this.store.buffer.setBlobAccess(pageStore);
      this.store.tempBuffer.setBlobAccess(pageStore);
    }
  }

  DataStoreCursor getBlobTable() {
    return this;
  }

  /**
   * Estimates bytes per row as (store bound plus current blob bound) times slot count divided by
   * row count, floored at rowSizeHint. Example: bound 100, blob bound 50, 4 slots, 2 rows gives
   * 150*4/2 = 300, and a hint of 512 makes it 512. A row count below 1 is taken as 1, so an empty
   * store does not divide by zero.
   */
  final int getFixedRowSize() {
    long size = (long) ( (CursorBase) this.store).bound;

    long rows = this.store.getPosition();
    if (rows < 1L) {
      rows = 1L;
    }

    if (this.blobAccess != null) {
      size += (long) ( (CursorBase) this.blobAccess.getCurrent()).bound;
    }

    size = size * ( (RowFormat) this.store).owner.getSlotCount() / rows;

    return size < (long) super.rowSizeHint ? super.rowSizeHint : (int) size;
  }

  /**
   * Delegates to the source cursor when there is one, otherwise to tableObj; with neither set it
   * does nothing.
   */
  public void remap(boolean force) {
    if (this.original != null) {
      this.original.remap(force);
    }
    else if (this.tableObj != null) {
      this.tableObj.remap(force);
    }
  }

  /**
   * Only cursors built from a source cursor are discarded. uncache clears the cached bit first, so
   * the close that follows really closes instead of only being recorded as pending.
   */
  public void discard() {
    if (this.original != null) {
      this.original.discard();
      this.uncache();
      this.close();
    }
  }

  /**
   * Refills this cursor from its source: the store is reset and pending blob data flushed, then
   * each source row is copied through rowBuffer and appended with add(). A null from the source's
   * prepare is passed on as null. Without a source the cursor is returned as is.
   */
  public Cursor prepare() {
    if (this.original != null) {
      this.store.reset(false);
      if (this.blobAccess != null) {
        this.blobAccess.flush();
      }

      Cursor source = this.original.prepare();
      if (source == null) {
        return null;
      }

      try {
        // A blob accessor with no table yet is bound to this cursor before rows are copied, so
        // blobs in copied rows have a place to go.
        if (this.blobAccess != null && ( (CursorState) this.blobAccess).table == null) {
          this.sqlHelp.setBlobUser(this);
        }

        if (source.first()) {
          // Maps this cursor's columns to the source's ordinals once, before the copy loop, so
          // each copyTo reuses the same mapping.
          int[] ordinals = source.getOrdinals(true, this.getColumns().length);
          // A local count is decremented, so maxRows keeps its value. With 3, rows are copied until
          // three are added.
          if (this.maxRows > 0) {
            int remaining = this.maxRows;
            do {
              source.copyTo(ordinals, this, super.rowBuffer, 0, 8);
              this.add();
            }
            while (source.next() && --remaining > 0);

          }
          else {
            do {
              source.copyTo(ordinals, this, super.rowBuffer, 0, 8);
              this.add();
            }
            while (source.next());
          }
        }
      }
      finally {
        // The source is closed even when a copy or add throws.
        source.close();
      }
    }

    return this;
  }

  /**
   * Leaves cached mode. If close was called while cached (0x10), that pending close is carried out
   * now, as long as the store still has page state. A DataSetException from it is swallowed, so
   * uncache itself does not throw.
   */
  public final void uncache() {
    super.cursorFlags &= ~0x2;
    if ( (super.cursorFlags & 0x10) != 0) {
      super.cursorFlags &= ~0x10;
      if ( ( (RowFormat) this.store).pageState != null) {
        try {
          this.close();
        }
        catch (DataSetException e) {

        }
      }
    }
  }

  public final void cache() {
    // Decimal 10 sets bits 0x8 and 0x2; with both set, close only marks a pending close (0x10)
    // instead of closing.
    super.cursorFlags |= 10;
  }

  /**
   * A cursor can be reused only after a close was deferred while cached and the store still has
   * page state; when it has a blob accessor, that accessor must also report reusable.
   */
  public final boolean canReuse() {
    if ( ( (RowFormat) this.store).pageState == null || (super.cursorFlags & 0x10) == 0) {
      return false;
    }
    if (this.blobAccess != null) {
      return this.blobAccess.isReusable();
    }
    return true;
  }

  DataStoreCursor getBlobTableOrFail() {
    return this;
  }

  /**
   * While the cached bit 0x2 is set, nothing is released; the only effect is recording the pending
   * close when 0x8 is also set. Otherwise the base cursor is closed, and then the data set is
   * closed if the store has a handle and bit 0x1 is clear; in all other cases the store is
   * disposed.
   */
  public final void close() {
    if ( (super.cursorFlags & 0x8) != 0 && (super.cursorFlags & 0x2) != 0) {
      super.cursorFlags |= 0x10;
    }

    if ( (super.cursorFlags & 0x2) == 0) {
      super.close();
      if (this.dataSet != null) {
        if ( (this.store.dataSetHandle != null) && ( (super.cursorFlags & 0x1) == 0)) {
          this.dataSet.close();
        }
        else {
          this.store.dispose();
        }
      }
    }
  }

  /**
   * Starts a fresh row at offset 0 whose header carries the store's next row number.
   */
  public final void allocateRow(int size) {
    super.writePos = 0;
    this.writeRowHeader(this.store.nextRowNumber(), 0, size);
  }

  Column[] getCloneColumnsForSchema(boolean forSchema) {
    return this.dataSet.cloneColumns();
  }

  public Column[] cloneColumns() {
    return this.dataSet.cloneColumns();
  }

  public Column[] getColumns() {
    return ( (RowFormat) this.store).pageState.schema.columns;
  }

  final int getColumnBase() {
    return super.firstColumn;
  }

  /**
   * Whether a column needs blob handling is decided by its codec's isLocalized.
   */
  boolean isBlobColumn(int column) {
    return super.elements[column].isLocalized();
  }

  /**
   * Walks rowBuffer column by column from offset 0, adding each column's encoded length to reach
   * the next one, and registers every packed column as a blob of the given row with the length
   * read from the row.
   */
  final void storeBlobs(long row) {
    int count = super.elements.length;

    int pos = 0;
    for (int column = 0; column < count; ++column) {
      if (super.elements[column].isPacked(super.rowBuffer, pos)) {
        int blobLength = Packer.getBlobLength(super.rowBuffer, pos);
        this.blobAccess.registerBlob(row, column, blobLength);
      }
      pos += super.elements[column].getEncodedLength(super.rowBuffer, pos);
    }
  }

  /**
   * Records each column's position in the stored row, starting after the padding plus the two-byte
   * header when the row is table-backed. setRowIndex returns the column width, which advances the
   * position. Packed columns are registered as blobs under the id from estimateRowCount(0). When
   * rowBuffer2 is set and its bufferOffset is not 1, nothing is done.
   */
  final void encodeRow() {
    if (this.rowBuffer2 != null) {
      if (this.rowBuffer2.bufferOffset != 1) {
        return;
      }
    }

    int pos = 0;

    if (super.tableBacked) {
      pos = super.buffer.getPadding() + 2;
    }

    int count = super.elements.length;

    for (int column = this.firstColumn; column < count; ++column) {
      int width = super.elements[column].setRowIndex(pos);
      if (super.elements[column].isPacked( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer)
                                        .offset)) {
        int blobLength = Packer.getBlobLength( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer)
                                        .offset);
        this.blobAccess.registerBlob(this.estimateRowCount(0L), column, blobLength);
      }
      pos += width;
    }
  }

  /**
   * Flag 0x8 turns on deferBlobs for key matching. segmentPos marks the one column, offset by
   * firstColumn, whose key may match as a prefix; -1 means no such column.
   */
  final void setRange(int flags, int column) {
    this.deferBlobs = (flags & 0x8) != 0;

    if (column == -1) {
      super.segmentPos = -1;
    }
    else {
      super.segmentPos = column + this.firstColumn;
    }
  }

  /**
   * Builds the updated image of the current stored row in rowBuffer2.data. The padding and header
   * bytes are copied, and the link short is written over the two bytes at the padding offset.
   * Unchanged columns are copied byte for byte; changed columns are re-encoded from their
   * RowVariant. blobInline and blobId are set only while this runs, so blobs written by the codecs
   * go under this row's id.
   */
  final void packUpdatedRow() {
    super.blobInline = true;
    super.blobId = this.estimateRowCount(0L);
    int count = this.rowBuffer2.rowVariants.length;
    int changedStart = 0;
    int changedEnd = 0;
    int padding = super.buffer.getPadding();
    int sourcePos = padding + 2;

    System.arraycopy( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer).offset, this.rowBuffer2.data, 0, sourcePos);

    Packer.packShort(this.rowBuffer2.data, padding, this.rowBuffer2.link);

    // target is the write position in the new image; sourcePos is the read position in the old
    // row. They differ once a changed column is re-encoded to a different width.
    int target = sourcePos;

    for (int column = 0; column < count; ++column) {
      // setRowIndex returns the width of the column at sourcePos in the old row, which is how far
      // sourcePos moves whatever the new width is.
      int width = super.elements[super.firstColumn + column].setRowIndex(sourcePos);
      RowVariant variant = this.rowBuffer2.rowVariants[column];
      ( (ColumnCodec) super.elements[super.firstColumn + column]).columnIndex = target;
      // every eighth column records where its group starts
      if (column > 7 && (column & 0x7) == 0) {
        super.groupOffsets[column >> 3] = target;
      }

      if ( (variant.changed == false)) {
        System.arraycopy( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer).offset, this.rowBuffer2.data,
                         target, width);
        target += width;
      }
      else {
        // Zero is safe as an unset marker because sourcePos starts at padding + 2, never below 2.
        if (changedStart == 0) {
          changedStart = sourcePos;
        }

        if (super.elements[super.firstColumn + column].isPacked( ( (RowStorage) super.buffer).buffer,
            ( (RowStorage) super.buffer).offset)) {
          int blobLength = Packer.getBlobLength( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer).offset);
          this.blobAccess.registerBlob( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer).offset,
                                       super.blobId, super.firstColumn + column, blobLength);
        }
        // decodeValue writes the variant at target in the new image and returns the bytes written.
        target += super.elements[super.firstColumn + column].decodeValue(this.rowBuffer2.data, target, variant);
        changedEnd = sourcePos + width;
      }
      sourcePos += width;
    }
    // Only rows of more than seven columns have group offsets, and the offset table is appended
    // after the last column. For example, with 10 columns, groupOffsets[1] holds column 8's start
    // and recordSize keeps the old row's total width.
    if (count > 7) {
      this.rowBuffer2.recordSize = sourcePos;
      target = this.writeGroupOffsets(this.rowBuffer2.data, target);
    }
    else {
      this.rowBuffer2.recordSize = 0;
    }
    this.rowBuffer2.length = target;
    // dataOffset and recordLimit bound the changed span in old-row positions, from the first
    // changed column's start to the last changed column's end; both stay 0 when nothing changed.
    this.rowBuffer2.dataOffset = changedStart;
    this.rowBuffer2.recordLimit = changedEnd;

    super.blobInline = false;
  }

  /**
   * Rebuilds rowBuffer2.data from the stored row and the update table. The first table.length
   * bytes come from the row, then valueBytes, then the rest of the row after skipping table.used
   * bytes, up to capacity minus trailer. Example: length 10, 4 value bytes, used 3, end 40 puts
   * row bytes 0..9 at 0, the values at 10..13, and 23 row bytes from offset 17 at 14..36; length
   * becomes 37 and recordLimit 17.
   */
  final void restoreRow(byte[] row, int trailer) {
    RowTable table = this.rowBuffer2.table;

    int used = table.used;
    byte[] valueBytes = table.valueBytes;
    int length = table.length;
    byte[] keyBytes = table.keyBytes;
    byte[] data = this.rowBuffer2.data;

    int end = super.buffer.getCapacity() - trailer;
    this.rowBuffer2.dataOffset = length;
    this.rowBuffer2.recordLimit = length + valueBytes.length + used;
    this.rowBuffer2.length = end - used;
    // Entry flag 0x8 marks the row as new and takes its link from the table's kind.
    if ( (table.entries & 0x8) != 0) {
      this.rowBuffer2.isNew = true;
      this.rowBuffer2.link = table.kind;
    }

    if (keyBytes != null) {
      this.rowBuffer2.recordSize = this.rowBuffer2.length - keyBytes.length;
    }
    else {
      this.rowBuffer2.recordSize = 0;
    }

    super.buffer.getPadding();

    System.arraycopy( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer).offset, data, 0, length);

    System.arraycopy(valueBytes, 0, data, length, valueBytes.length);
    int copied = length + valueBytes.length;

    System.arraycopy( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer).offset + copied + used, data,
                     length + valueBytes.length, end - copied - used);

    // Key bytes are placed at the end of the rebuilt data, and recordSize is then moved forward by
    // the skipped byte count.
    if (keyBytes != null) {
      System.arraycopy(keyBytes, 0, data, this.rowBuffer2.recordSize, keyBytes.length);
      this.rowBuffer2.recordSize += used;
    }
  }

  /**
   * For type 12 the two values are equal only when they return the same stream object; every other
   * type uses Variant.equals.
   */
  private final boolean variantsEqual(Variant first, Variant second) {
    if (first.getType() == 12) {
      return first.getInputStream() == second.getInputStream();
    }
    return first.equals(second);
  }

  final void resetOffset() {
    this.offset = 0;
  }

  final int getOffset() {
    return this.offset;
  }

  final void setOffset(int offset) {
    this.offset = offset;
  }

  /**
   * Takes a fully encoded row as is: the write and end positions move to its length and every
   * column counts as done.
   */
  final void loadRow(byte[] row) {
    System.arraycopy(row, 0, super.rowBuffer, 0, row.length);
    super.writePos = row.length;
    super.endOffset = row.length;
    super.columnsDone = super.elements.length;
  }

  /**
   * Links the other cursor into its store's row set, then takes the row end from the storage
   * buffer and counts two fewer finished columns.
   */
  final void linkRow(DataStoreCursor other) {
    other.store.rowSet.link(other);
    super.endOffset = super.buffer.setValue(super.rowBuffer, super.writePos);

    super.columnsDone -= 2;
  }

  final void computeRowEnd() {
    super.endOffset = super.buffer.setValue(super.rowBuffer, super.writePos);
  }

  /**
   * Row numbers are packed as 48-bit values when the store has stored rows and as ints otherwise,
   * at the position returned by buffer.setValue; readRowNumber and updateRowNumber read them with
   * the same width rule.
   */
  final void writeRowNumber(long rowNumber) {
    if (this.store.hasStoredRows) {
      Packer.packLong48(super.rowBuffer, super.buffer.setValue(super.rowBuffer, super.writePos), rowNumber);
    }
    else {

      Packer.packInt(super.rowBuffer, super.buffer.setValue(super.rowBuffer, super.writePos), (int) rowNumber);
    }
  }

  final long readRowNumber() {
    super.buffer.reset();
    int pos = ( (RowStorage) super.buffer).offset;
    if (this.store.hasStoredRows) {
      return Packer.unpackLong48( ( (RowStorage) super.buffer).buffer, pos);
    }
    return (long) Packer.unpackInt( ( (RowStorage) super.buffer).buffer, pos);
  }

  /**
   * Reads the row number stored either at the current storage offset or, when current is false, in
   * the second-to-last column. A negative stored value means there is nothing to renumber, so
   * false is returned. Otherwise rowNumber is raised by one when it is at or past threshold; for
   * example, threshold 5 turns 7 into 8 and leaves 3 as 3. The row is rewritten only when the
   * number changed.
   */
  final boolean updateRowNumber(ConnectionContext context, BTreePage page, boolean current, long rowNumber,
      long threshold) {
    int pos;
    if (current) {
      super.buffer.reset();
      pos = ( (RowStorage) super.buffer).offset;
    }
    else {
      int column = super.elements.length - 2;
      this.newGen();

      pos = this.getElementOffset(column);
      super.buffer.setValue(0, 0);
      pos += ( (RowStorage) super.buffer).offset;
    }

    long stored;

    if (this.store.hasStoredRows) {
      stored = Packer.unpackLong48( ( (RowStorage) super.buffer).buffer, pos);
    }
    else {

      stored = Packer.unpackInt( ( (RowStorage) super.buffer).buffer, pos);
    }

    if (stored >= 0L) {
      if (rowNumber >= threshold) {
        rowNumber += 1L;
      }

      if (stored != rowNumber) {
        // The change is logged before the bytes are overwritten. For 48-bit numbers, the low 32
        // bits are logged as an int at pos + 2, and a second int from bits 16 and up is logged at
        // pos only when the bits above 32 differ.
        if (context != null) {
          if (this.store.hasStoredRows) {
            context.state.logUpdate(page.currentPage, pos + 2, (int) stored, (int) rowNumber);
            if (stored >> 32 != rowNumber >> 32) {
              context.state.logUpdate(page.currentPage, pos, (int) (stored >> 16), (int) (rowNumber >> 16));
            }
          }
          else {
            context.state.logUpdate(page.currentPage, pos, (int) stored, (int) rowNumber);
          }
        }

        if (this.store.hasStoredRows) {
          Packer.packLong48( ( (RowStorage) super.buffer).buffer, pos, rowNumber);
        }
        else {

          Packer.packInt( ( (RowStorage) super.buffer).buffer, pos, (int) rowNumber);
        }
      }

      return true;
    }

    return false;
  }

  final void resetState() {
  }

  /**
   * Returns how many bytes of storage lie from the column's start to the end of the buffer.
   */
  final int getFieldSpan(int column) {
    super.buffer.setValue(this.getElementOffset(column), 1);

    return super.buffer.getCapacity() - ( (RowStorage) super.buffer).offset;
  }

  /**
   * Positions the storage at the column and hands it to the blob stream, with the given length, to
   * read or write in place.
   */
  final void writeBlob(int column, BlobStream stream, int length) {
    this.newGen();
    super.buffer.setValue(this.getElementOffset(column), 1);

    stream.bindBlock(super.buffer, length);
  }

  final void writeRowTo(BlobOutputStream stream) {
    stream.attachBuffer(super.rowBuffer, super.endOffset);
  }

  /**
   * Clears both character modes and any pending half character; it always returns true so matchKey
   * can chain it before compareBytes in one condition.
   */
  private boolean resetMatchState(boolean reuse) {
    this.stateA = -1;
    this.stateB = -1;
    this.reuseFlag = reuse;
    this.prevByte = 0;
    return true;
  }

  /**
   * Mode 1 reads one byte, mode 2 two big-endian bytes, and mode 3 joins the saved prevByte as
   * high byte with one new byte; for example 0x01 then 0x41 in mode 2 gives 0x0141. Any other mode
   * yields 0.
   */
  private char readChar(byte[] bytes, int pos, int mode) {
    char value;
    switch (mode) {
      case 1:
        value = (char) (bytes[pos] & 0xFF);
        break;
      case 2:
        value = (char) (bytes[pos++] & 0xFF);
        value = (char) (value << '\b' | bytes[pos] & 0xFF);
        break;
      case 3:
        value = (char) (this.prevByte & 0xFF);
        value = (char) (value << '\b' | bytes[pos] & 0xFF);
        break;
      default:
        value = '\000';
    }

    return value;
  }

  /**
   * Compares length bytes after the given positions; callers pass each position one before the
   * first byte because each loop pre-increments. ignoreCase folds ASCII a-z to upper case by
   * clearing bit 0x20 (97 'a' becomes 65 'A') only when the raw bytes differ.
   */
  private final boolean compareBytes(boolean ignoreCase, byte[] data, int dataPos, byte[] key, int keyPos,
      int length) {
    if (ignoreCase) {
      ++length;
      while (--length > 0) {
        if (key[++keyPos] != data[++dataPos]) {
          byte keyByte = key[keyPos];
          if (keyByte >= 97 && keyByte <= 122) {
            keyByte = (byte) (keyByte & 0xFFFFFFDF);
          }
          byte dataByte = data[dataPos];
          if (dataByte >= 97 && dataByte <= 122) {
            dataByte = (byte) (dataByte & 0xFFFFFFDF);
          }

          if (keyByte != dataByte) {
            return false;
          }
        }
      }
    }
    else if (super.storageType == -16377) {
      // For this storage type, the first differing byte ends the comparison: it counts as a match
      // only if the key has two zero bytes there, otherwise as a mismatch.
      ++length;
      while (--length > 0) {
        if (key[++keyPos] != data[++dataPos]) {
          if ( (key[keyPos] != 0) || (key[keyPos + 1] != 0)) {
            return false;
          }
          return true;
        }
      }
    }
    else {
      // a 0xFF byte switches the stream from single-byte to two-byte characters
      int keyStart = ++keyPos;
      int dataStart = ++dataPos;
      // Walks key and data as character streams, each starting one byte per character and
      // switching to two bytes per character after a 0xFF byte. A key character of 255 or more
      // must meet a two-byte data character and vice versa. Running out of key bytes in the middle
      // of a pair ends the comparison as a match.
      while ( (keyPos - keyStart < length) && (dataPos - dataStart < length)) {
        char keyChar;
        switch (this.stateA) {
          case -1:
            if (key[keyPos] == -1) {
              ++keyPos;
              if (keyPos - keyStart < length - 1) {
                keyChar = this.readChar(key, keyPos, 2);
                keyPos += 2;
                this.stateA = 0;
                break;
              }
              return true;
            }
            keyChar = this.readChar(key, keyPos, 1);
            ++keyPos;
            break;
          case 0:
            if (keyPos - keyStart < length - 1) {
              keyChar = this.readChar(key, keyPos, 2);
              keyPos += 2;
              break;
            }
            return true;
          default:
            keyChar = '\000';
            break;
        }

        char dataChar;
        switch (this.stateB) {
          case -1:
            if (data[dataPos] == -1) {
              if (keyChar < 255) {
                return false;
              }
              ++dataPos;
              if (dataPos - dataStart < length - 1) {
                dataChar = this.readChar(data, dataPos, 2);
                dataPos += 2;
                this.stateB = 0;
                break;
              }
              // With exactly one byte left after the switch, that byte is kept in prevByte with
              // stateB 1, so the next call pairs it with its first byte.
              if (dataPos - dataStart == length - 1) {
                this.prevByte = data[dataPos];
                this.stateB = 1;
                return true;
              }
              this.stateB = 0;
              return true;
            }
            if (keyChar >= 255) {
              return false;
            }
            dataChar = this.readChar(data, dataPos, 1);
            ++dataPos;
            break;
          case 0:
            if (keyChar < 255) {
              return false;
            }
            if (dataPos - dataStart < length - 1) {
              dataChar = this.readChar(data, dataPos, 2);
              dataPos += 2;
              break;
            }
            this.prevByte = data[dataPos];
            this.stateB = 1;
            return true;
          case 1:
            if (keyChar < 255) {
              return false;
            }
            dataChar = this.readChar(data, dataPos, 3);
            ++dataPos;
            this.stateB = 0;
            break;
          default:
            dataChar = '\000';
            break;
        }

        // Characters that differ still match when their upper-case forms are equal.
        if (keyChar != dataChar && Character.toUpperCase(keyChar) != Character.toUpperCase(dataChar)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Positions the storage at the column and compares length bytes of it with the key. A zero-width
   * codec in relaxed mode goes through compareBytes, case-insensitive when codec flag 0x4 is set.
   * Its character state is reset only when reuseFlag is set, so consecutive relaxed calls continue
   * one character stream. Otherwise the bytes must match exactly; a length of 0 always matches.
   */
  final boolean matchColumn(ColumnCodec codec, int column, byte[] key, int keyPos, int length, boolean relaxed) {
    super.buffer.setValue(this.getElementOffset(column), length);

    byte[] data = ( (RowStorage) super.buffer).buffer;
    int pos = ( (RowStorage) super.buffer).offset;

    if (codec.isZeroWidth() && relaxed) {
      if (this.reuseFlag) {
        this.resetMatchState(false);
      }
      return this.compareBytes( (codec.flags & 0x4) != 0, data, pos - 1, key, keyPos - 1, length);
    }

    ++length;
    --pos;
    --keyPos;
    while (--length > 0) {
      byte value = data[++pos];
      if (value != key[++keyPos]) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns 0 when the stored row, from start to end, matches every key column in packOffsets, and
   * -1 otherwise. Inline columns are checked in a first pass. Packed blob columns are only checked
   * for length there, and their contents are left to a second pass through the blob accessor,
   * after every inline column has matched.
   */
  final int matchKey(byte[] row, int start, int end) {
    int blobPos = -1;
    int blobKey = -1;
    int rowStart = start;
    int pos = start;

    if (super.tableBacked) {
      // A table-backed row begins with a header of one byte plus the length in that byte's low
      // five bits, followed by two more bytes.
      pos += 1 + (row[pos] & 0x1F) + 2;
    }

    int column = 0;
    for (int key = 0; key < super.packOffsets.length; ++key) {
      int target = super.packOffsets[key];
      ColumnCodec codec = super.elements[target + super.firstColumn];
      if ( (target > 0)) {
        // column groups of eight keep their start offsets at the end of the row
        if ( (super.tableBacked) && (target > 7) && (target > column + 7)) {
          column = target & ~7;

          // Each group of eight columns has a two-byte big-endian start offset counted back from
          // end. Example: target 19 from column 0 jumps to column 16 and reads the offset at end-4
          // and end-3, relative to rowStart; the remaining three columns are then walked by
          // encoded length.
          int index = end - (column >> 2);
          int high = (row[index] & 0xFF) << 8;
          ++index;
          pos = (high | row[index] & 0xFF) + rowStart;
        }
        while (column < target) {
          pos += super.elements[column + super.firstColumn].getEncodedLength(row, pos);

          ++column;
        }
      }

      int header = codec.readByte(row, pos);
      // The header byte must equal the codec's expected header, or have that header in its 0x78
      // bits, unless this is the prefix column named by segmentPos.
      if ( (codec.headerByte != header) && (codec.state != super.segmentPos) &&
          (codec.headerByte != (header & 0x78))) {
        return -1;
      }

      if ( (header & 0x78) == 8) {
        int blobLength = Packer.getBlobLength(row, pos);
        // A different blob length is accepted only in the prefix column, and only when the stored
        // value is at least as long as the key.
        if ( (blobLength != codec.dataEnd)) {
          if (codec.state != super.segmentPos) {
            return -1;
          }
          if (blobLength < codec.dataEnd) {
            return -1;
          }
        }

        // Only the first blob key column and its position are kept; the second pass starts there.
        if (blobKey == -1) {
          blobKey = key;
          blobPos = pos;
        }
      }
      else {
        int keyLength = codec.dataEnd;
        int keyPos = codec.dataStart - 1;
        byte[] keyBytes = codec.buffer;
        int valueLength;
        int valuePos;
        // The header value picks where the stored value's length comes from and where its bytes
        // begin: 16 reads an unsigned short, 0 and 144 use the key's length, and any other header
        // uses its low five bits. valuePos sits one before the first byte because the compare
        // loops pre-increment.
        if (header == 16) {
          valueLength = Packer.unpackUnsignedShort(row, pos);
          valuePos = pos + 3 - 1;
        }
        else if (header == 0) {
          valueLength = keyLength;
          valuePos = pos;
        }
        else if (header == 144) {
          valueLength = keyLength;
          valuePos = pos - 1;
        }
        else {
          valueLength = row[pos] & 0x1F;
          valuePos = pos;
        }

        if (codec.isZeroWidth()) {
          if (valueLength != keyLength) {
            // In the prefix column a stored value longer than the key is allowed, so the key
            // matches as a prefix; anywhere else the lengths must be equal.
            if ( (codec.state != super.segmentPos) || (keyLength > valueLength)) {
              return -1;
            }
          }
          if ( (codec.isZeroWidth()) && (this.deferBlobs)) {
            if (this.resetMatchState(true) &&
                !this.compareBytes( (codec.flags & 0x4) != 0, row, valuePos, keyBytes, keyPos, keyLength)) {
              return -1;
            }
          }
          else {

            keyLength += 1;
            while (--keyLength > 0) {
              byte value = row[++valuePos];
              if (value != keyBytes[++keyPos]) {
                return -1;
              }
            }
          }
        }
        else {
          if (valueLength != keyLength) {
            return -1;
          }
          keyLength += 1;
          while (--keyLength > 0) {
            byte value = row[++valuePos];
            if (value != keyBytes[++keyPos]) {
              return -1;
            }
          }
        }
      }
    }

    if (blobKey != -1) {
      int blobScan = blobPos;
      // The row key is used as the blob reference for packed columns whose marker is not 12.
      long rowKey = this.readRowKey(row, rowStart);

      int blobColumn = super.packOffsets[blobKey];
      for (int key = blobKey; key < super.packOffsets.length; ++key) {
        int target = super.packOffsets[key];
        ColumnCodec codec = super.elements[target + super.firstColumn];
        if (key > blobKey) {
          if ( (super.tableBacked) && (target > 7) && (target > blobColumn + 7)) {
            blobColumn = target & ~7;

            int index = end - (blobColumn >> 2);
            int high = (row[index] & 0xFF) << 8;
            ++index;
            blobScan = (high | row[index] & 0xFF) + rowStart;
          }

          while (blobColumn < target) {
            blobScan += super.elements[blobColumn + super.firstColumn].getEncodedLength(row, blobScan);

            ++blobColumn;
          }
        }
        int element = target + super.firstColumn;
        byte marker = row[blobScan];
        if (codec.isPacked(row, blobScan)) {
          long blobRef;
          int blobElement;
          // Marker 12 means the blob reference is stored in the row itself and no element index is
          // passed; otherwise the blob is found by row key and element index.
          if (marker == 12) {
            blobRef = Packer.unpackBlobLong(row, blobScan);
            blobElement = -1;
          }
          else {
            blobRef = rowKey;
            blobElement = element;
          }
          if (!this.blobAccess.matchBlob(codec, codec.buffer, codec.dataStart, codec.dataEnd, blobRef, blobElement,
                                         this.deferBlobs)) {
            return -1;
          }
        }
      }
    }
    return 0;
  }

  /**
   * Compares key bytes with rowBuffer from start, stopping at endOffset, and leaves matchIndex at
   * the first differing or last compared position. A differing byte gives 2 when the row byte is
   * larger unsigned and 257 when smaller; for example, row 0x80 against key 0x10 gives 2 because
   * the bytes are compared masked with 0xFF. All bytes equal gives 513, or 768 when the key runs
   * past the row and the row still has fixed columns to go or has a prefix column in storage type
   * -16377.
   */
  final int compareKeyPrefix(int start, byte[] key, int keyPos, int length) {
    this.keyIndex = this.matchIndex;
    byte[] row = super.rowBuffer;
    int pos = start;
    int limit = start + length;

    if (limit > super.endOffset) {
      limit = super.endOffset;
    }

    while (pos < limit) {
      if (row[pos] != key[keyPos]) {
        this.matchIndex = pos;

        if ( (row[pos] & 0xFF) - (key[keyPos] & 0xFF) > 0) {
          return 2;
        }
        return 257;
      }

      ++pos;
      ++keyPos;
    }

    this.matchIndex = pos;
    if (start + length > super.endOffset) {
      if (super.columnsDone < super.fixedColumnCount) {
        return 768;
      }
      if ( (super.segmentPos != -1) && (super.storageType == -16377)) {
        return 768;
      }
    }
    return 513;
  }

  /**
   * When the last comparison already got as far as the page cursor's lastIndex, only the bytes
   * from lastIndex on are compared again; otherwise the cursor's whole row is copied out and
   * compared from 0.
   */
  final int compareKey(PageCursor cursor) {
    if (this.matchIndex >= cursor.lastIndex) {
      return this.compareKeyPrefix(cursor.lastIndex, cursor.data, cursor.sourcePos, cursor.itemLength);
    }
    return this.compareKeyPrefix(0, cursor.copyToBuffer(), 0, cursor.getRowSize());
  }

  /**
   * With both indexes at 0, the next compareKey resumes only if the page cursor's lastIndex is
   * also 0.
   */
  final void resetPosition() {
    this.keyIndex = 0;
    this.matchIndex = 0;
  }

  /**
   * Replaces the row with just the row number, written reversed as ASCII digits, and counts it as
   * one finished column.
   */
  final void packRowNumber(long rowNumber) {
    super.writePos = Packer.packAsciiLongReversed(super.rowBuffer, 0, rowNumber);
    super.endOffset = super.writePos;
    super.columnsDone = 1;
  }

  /**
   * Builds a key row from chosen columns of another cursor's row, each copied from the position
   * its source codec recorded in columnIndex. If more than one fixed column is still left, a flag
   * field is skipped and counted. endOffset marks the end of those columns. The source's header is
   * then appended with its first byte repeated after it; for example, a first byte whose low five
   * bits are 3 copies four bytes and advances five.
   */
  final void copyColumnsFrom(DataStoreCursor other, int[] columns) {
    byte[] source = other.rowBuffer;

    super.columnsDone = columns.length;
    super.writePos = 0;
    for (int column = 0; column < super.columnsDone; ++column) {
      int sourceColumn = columns[column];

      ColumnCodec codec = other.elements[sourceColumn + other.firstColumn];

      super.writePos += super.elements[column].copyInto(codec, source, codec.columnIndex, true, super.rowBuffer,
          super.writePos);
    }

    if (super.columnsDone + 1 < super.fixedColumnCount) {
      ++super.columnsDone;
      super.writePos += RowFormat.getFlagSize(this.store.hasStoredRows);
    }

    super.endOffset = super.writePos;

    int headerLength = (source[0] & 0x1F) + 1;
    System.arraycopy(source, 0, super.rowBuffer, super.writePos, headerLength);
    super.rowBuffer[(super.writePos + headerLength)] = super.rowBuffer[super.writePos];
    super.writePos += headerLength + 1;
    if (super.columnsDone < super.fixedColumnCount) {
      ++super.columnsDone;
      super.endOffset = super.writePos;
    }
  }

  /**
   * Packs the chosen columns of the other cursor into rowBuffer from offset 0; the returned write
   * position also becomes the row end.
   */
  final void packColumns(DataStoreCursor other, int[] columns) {
    super.writePos = this.copyJoinedRow(other, columns, columns.length, 0, true, super.rowBuffer, 0);

    super.endOffset = super.writePos;
  }

  /**
   * Copies the other cursor's encoded row and its progress counters; only the written bytes, up to
   * its writePos, are copied.
   */
  final void copyRowFrom(DataStoreCursor other) {
    super.writePos = other.writePos;
    super.endOffset = other.endOffset;
    super.columnsDone = other.columnsDone;

    System.arraycopy(other.rowBuffer, 0, super.rowBuffer, 0, super.writePos);
  }

  /**
   * The write position moves by advance, not by length, so callers can reserve more room than they
   * copy.
   */
  final void appendBytes(byte[] bytes, int start, int length, int advance) {
    System.arraycopy(bytes, start, super.rowBuffer, super.writePos, length);
    super.writePos += advance;
  }

  final void skipBytes(int count) {
    super.writePos += count;
  }

  final void resetBlobState() {
  }

  /**
   * Finds the column's start by summing the encoded lengths of every earlier element in rowBuffer,
   * then converts between that spot and the variant with decodeValue.
   */
  final void setVariantAt(int column, Variant variant) {
    int pos = 0;
    column += this.firstColumn;
    for (int index = 0; index < column; ++index) {
      pos += super.elements[index].getEncodedLength(super.rowBuffer, pos);
    }
    super.elements[column].decodeValue(super.rowBuffer, pos, variant);
  }

  final int writeVariant(int column, byte[] bytes, int pos, Variant variant) {
    return super.elements[column + this.firstColumn].decodeValue(bytes, pos, variant);
  }

  /**
   * Encodes variants[columns[i]] with the i-th codec after firstColumn, recording each start in
   * the codec's columnIndex. columnsDone and endOffset advance only while i is below
   * fixedColumnCount, so endOffset ends up at the end of the last fixed column.
   */
  final void packVariants(int[] columns, Variant[] variants) {
    super.packOffsets = super.packOffsets;
    super.writePos = 0;
    super.columnsDone = 0;
    for (int column = 0; column < columns.length; ++column) {
      Variant variant = variants[columns[column]];
      ColumnCodec codec = super.elements[column + this.firstColumn];
      codec.columnIndex = super.writePos;
      super.writePos += codec.decodeValue(super.rowBuffer, super.writePos, variant);
      if (column < super.fixedColumnCount) {
        ++super.columnsDone;
        super.endOffset = super.writePos;
      }
    }
  }

  /**
   * Like packVariants, but takes count variants from start, may write into another array (null
   * means rowBuffer), and with null columns uses elements in order without the firstColumn offset.
   * hasBlobs stays set only during the packing and is cleared in finally even on failure. complete
   * marks every fixed column done whatever was packed.
   */
  final void packVariantsInto(int[] columns, byte[] target, Variant[] variants, int start, int count,
      boolean complete) {
    try {
      super.hasBlobs = true;
      super.packOffsets = columns;
      super.writePos = 0;
      if (target == null) {
        target = super.rowBuffer;
      }
      super.columnsDone = 0;

      for (int index = 0; index < count; ++index) {
        Variant variant = variants[start + index];

        int column;
        ColumnCodec codec;
        if (columns != null) {
          column = columns[index];
          codec = super.elements[column + this.firstColumn];
        }
        else {
          column = index;
          codec = super.elements[column];
        }
        codec.columnIndex = super.writePos;
        super.writePos += codec.decode(target, super.writePos, variant);

        if (column < super.fixedColumnCount) {
          ++super.columnsDone;
          super.endOffset = super.writePos;
        }
      }
      if (complete) {
        super.columnsDone = super.fixedColumnCount;
      }
    }
    finally {
      super.hasBlobs = false;
    }
  }

  /**
   * blobInline and blobId are set only around the encoding, so blobs written by the codecs are
   * tied to this row id.
   */
  final void packRowVariants(long blobId, Variant[] variants, int count) {
    super.blobInline = true;
    super.blobId = blobId;
    this.encodeVariants(variants, 0, count);

    super.blobInline = false;
  }

  /**
   * Layout is the packed row id at 0, then the link short at the resulting endOffset, then the
   * variants two bytes further on.
   */
  final void packRowWithKey(long blobId, short link, Variant[] variants) {
    this.writePackedLong(blobId, 0);
    Packer.packShort(super.rowBuffer, super.endOffset, link);

    super.blobInline = true;
    super.blobId = blobId;
    this.encodeVariants(variants, super.endOffset + 2, variants.length);

    super.blobInline = false;
  }

  /**
   * Finds the column by its element offset, so it works without a column position recorded
   * beforehand.
   */
  final void writeColumn(int column, Variant variant) {
    super.elements[column + this.firstColumn].encode(this.getElementOffset(column + this.firstColumn), variant);
  }

  /**
   * Uses the position last recorded in the codec's columnIndex, so one of the packing methods must
   * have run for this row first.
   */
  final void writeColumnValue(int column, Variant variant) {
    ColumnCodec codec = super.elements[column + this.firstColumn];
    codec.encode(codec.columnIndex, variant);
  }

  final void writeColumnVariant(ColumnCodec codec, Variant variant) {
    codec.decodeValue( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer).offset, variant);
  }

  final ColumnCodec seekColumn(int column) {
    ColumnCodec codec = super.elements[column + this.firstColumn];
    super.buffer.setValue(codec.columnIndex, 0);

    return codec;
  }

  /**
   * Prints each decoded column followed by a colon, for example "1:abc:". At least one column is
   * always printed. Past fixedColumnCount it continues only when allColumns is set or the row has
   * no variable columns.
   */
  final void dumpRow(PrintStream out, boolean allColumns) {
    Variant variant = new Variant();
    int pos = 0;

    String text = "";
    int column = 0;
    do {
      pos += super.elements[column].encode(pos, variant);

      out.print(variant.toString() + ":");

      ++column;
    }
    while ( (column < super.elements.length) && ( (allColumns) || (!this.hasVarColumns) || (column < super.fixedColumnCount)));

    out.println("");
  }

  /**
   * Same column walk as dumpRow but returns the text with each value preceded by a colon, for
   * example ":1:abc".
   */
  final String rowToString(boolean allColumns) {
    Variant variant = new Variant();
    int pos = 0;
    String text = "";
    int column = 0;
    do {
      pos += super.elements[column].encode(pos, variant);
      text = text + ":" + variant.toString();
      ++column;
    }
    while ( (column < super.elements.length) && ( (allColumns) || (!this.hasVarColumns) || (column < super.fixedColumnCount)));

    return text;
  }

  final boolean isBeforeEnd() {
    return super.columnsDone < super.fixedColumnCount;
  }

  final int getRowLength() {
    return super.writePos;
  }

  final boolean hasData() {
    return super.writePos != 0;
  }

  /**
   * A cursor is temporary when its store's main buffer has cursor flag 4 set.
   */
  public boolean isTemp() {
    return ( ( (Cursor) ( (RowFormat) this.store).buffer).cursorFlags & 4) != 0;
  }

  final void clearRow() {
    super.writePos = 0;
    super.endOffset = 0;
  }

  /**
   * Copies the padding plus the two header bytes of the stored row and returns how many were
   * copied.
   */
  final int copyRowBytes(byte[] target, int start) {
    int length = super.buffer.getPadding() + 2;
    for (int index = 0; index < length; ++index) {
      target[(start + index)] = ( (RowStorage) super.buffer).buffer[ ( (RowStorage) super.buffer).offset + index];
    }

    return length;
  }

  /**
   * Table-backed rows start with the row key as ASCII digits. For storage type 0 with key columns,
   * the key is read from the element right after the key columns. Any other row gives 0.
   */
  private final long readRowKey(byte[] row, int pos) {
    if (super.tableBacked) {
      return Packer.unpackAsciiLong(row, pos);
    }
    if ( (super.storageType == 0) && (super.keyCount > 0)) {
      int column;
      for (column = 0; column < super.keyCount; ++column) {
        pos += super.elements[column].getEncodedLength(row, pos);
      }

      return super.elements[column].readLong(pos);
    }

    return 0L;
  }

  final void writeTrailerShort(short value) {
    // The trailer short sits right after the header, whose length is the low five bits of the
    // first byte; for example, a first byte of 0x23 puts it at offset 4.
    int pos = 1 + (super.rowBuffer[0] & 0x1F);
    Packer.packShort(super.rowBuffer, pos, value);
  }

  final short readTrailerShort() {
    int pos = 1 + (super.rowBuffer[0] & 0x1F);
    return Packer.unpackShort(super.rowBuffer, pos);
  }

  /**
   * Logs the change through the connection context before overwriting the short at the padding
   * offset; with a null context the short is only written.
   */
  final void writeLinkedShort(ConnectionContext context, RowRecord record, short value) {
    int pos = super.buffer.getPadding() + ( (RowStorage) super.buffer).offset;

    if (context != null) {
      context.state.logUpdate(record, pos, value);
    }
    Packer.packShort( ( (RowStorage) super.buffer).buffer, pos, value);
  }

  final short readRowShort() {
    int padding = super.buffer.getPadding();
    return Packer.unpackShort( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer)
                              .offset + padding);
  }

  /**
   * Inserts the variants as a new row with option 8, then prepares this cursor to write the
   * store's default row.
   */
  public final void add(RowVariant[] variants) {
    this.store.insertRow(variants, (short) 8);

    this.store.initWriteDefault(this);
  }

  public final void add(boolean flag) {
    this.newGen();

    this.store.initWrite(this, flag);
  }

  public final void add() {
    this.newGen();
    this.store.initWrite(this, true);
  }

  public long getThisInternalRow(int row) {
    super.buffer.getPadding();

    return this.readRowKey( ( (RowStorage) super.buffer).buffer, ( (RowStorage) super.buffer).offset);
  }

  public long getCurrentPosition() {
    return this.store.getCurrentRowId();
  }

  public long getEstimatedRowCount() {
    return this.getRowCount();
  }

  public final long getRowCount() {
    return this.store.getPosition();
  }

  /**
   * newGen runs before each move through the store, which the store's position-changing calls here
   * rely on.
   */
  final boolean seekRow(long row) {
    this.newGen();

    return this.store.seekExact(row);
  }

  public void goToInternalRow(long row) {
    this.newGen();
    this.store.ensureRow(row);
  }

  /**
   * Seeks only to positions below the store's row count, as returned by getPosition; any other
   * position leaves the cursor where it was and returns false.
   */
  public final boolean findPosition(long position) {
    this.newGen();

    if (position < this.store.getPosition()) {
      this.store.seekRow(position);

      return true;
    }
    return false;
  }

  /**
   * From row 0 the computed position is -1, so false is returned without moving.
   */
  public final boolean prior() {
    this.newGen();

    long position = this.store.currentRowNumber - 1;
    if (position > -1) {
      this.findPosition(position);
      return true;
    }
    return false;
  }

  public final boolean next() {
    this.newGen();
    boolean found = this.store.advanceNext();

    return found;
  }

  /**
   * When the current row id is non-zero this seeks to row 0, which returns false on an empty
   * store. Otherwise the position is reset in place and true means the store has at least one row.
   */
  public final boolean first() {
    if (this.store.getCurrentRowId() != 0L) {
      return this.findPosition(0L);
    }
    this.store.resetPosition(this.store.currentRowNumber);
    return this.store.getPosition() > 0;
  }

  /**
   * segmentPos -1 means no column may match as a prefix until setRange names one.
   */
  private final void initCursor() {
    super.segmentPos = -1;
    this.allocateRowBuffer();
  }

  /**
   * Shares the source's store and gives this cursor the next segment generation after the
   * source's.
   */
  DataStoreCursor(DataStoreCursor source, RowStorage storage) {
    this.initFrom(source, storage);
    this.store = source.store;
    this.initCursor();
    this.segGen = source.segGen + 1;
  }

  /**
   * The store is assigned after initialize and before initCursor, so the row buffer is allocated
   * with the store in place.
   */
  DataStoreCursor(RowFormat store, int kind, int columnCount, ColumnCodec[] codecs, int keyCount,
      PageCursor keyCursor, int options, PageStore pageStore, StringEncoder encoder, StringDecoder decoder,
      int storageType, int flags) {
    this.initialize(kind, columnCount, codecs, keyCount, keyCursor, options, pageStore, encoder, decoder,
        storageType, flags);

    this.store = store;
    this.initCursor();
  }
}
