/*
 * Holds one row as encoded bytes, plus one PooledEntry descriptor per column, and serves as the
 * base for row-based cursors; most navigation and mutation methods throw through unsupported()
 * unless a subclass overrides them. Rows are built in rowBuffer by writeRowHeader and writeValues,
 * which advance writePos and, for table-format rows, record where every eighth column starts so
 * writeGroupOffsets can append those starts. Reads go through getElementOffset and getValue, which
 * cache offsets and decoded variants stamped with segGen; newGen invalidates them all. initialize
 * or init must run before any row work, and setBuffer binds every element to this cursor.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 *<p>Title: Cursor </p>
 *
 *<p>Description: An abstract base class for all types of row-based operations</p>
 */

public abstract class Cursor
{

  /**
   * Does nothing when no SqlObj is attached.
   */
  public void remap(boolean preserveLocation)
  {
    if (tableObj != null)
      tableObj.remap(preserveLocation);
  }

  public void discard()
  {}

  /**
   * Join setup is delegated to the original cursor; without one it throws through unsupported().
   */
  public void addJoinMap()
  {
    if (original != null)
      original.addJoinMap();
    else unsupported();
  }

  public void addJoinPart(Cursor joinPart)
  {
    if (original != null)
      original.addJoinPart(joinPart);
    else unsupported();
  }

  /**
   * The base cursor needs no preparation and returns itself.
   */
  public Cursor prepare()
  {
    return this;
  }

  /**
   * Removes an existing blob from a table
   */

  public void emptyBlob()
  {
    // Does nothing when no blob store is attached.
    if (blobAccess != null)
      blobAccess.empty();
  }

  void setBlobAccess(PageStore access)
  {
    blobAccess  = access;
    // Once set, readBlob and writeBlobFromStream write blob bytes inline through this store.
    // copyTo and copyJoinedRow also copy packed blobs verbatim when both cursors share this store.
    blobShared = true;
  }

  int getFixedRowSize()
  {
    // A value of -1 means no fixed size, so getEstimatedRowSize falls back to summing column
    // maximums.
    return -1;
  }

  StreamView getBlobTable()
  {
    return null;
  }

  public final boolean isCached()
  {
    return (this.cursorFlags & 0x10) != 0;
  }

  public boolean isTemp()
  {
    return (this.cursorFlags & 4) != 0;
  }

  public void uncache()
  {}

  public void cache()
  {}

  /**
   * See if a cursor can be used for more than once query
   * @return boolean
   */
  public boolean canReuse()
  {
    return false;
  }

  /**
   * A rough estimate of the number of bytes needed to hold a row of data from this Cursor.
   */
  public int getEstimatedRowSize()
  {
    int fixedSize = getFixedRowSize();
    // The fixed size is used only when it is positive and below the hint. For example, fixed 40
    // with hint 100 gives 40, while fixed 200 with hint 100 sums getMaxLength over every element,
    // including those before firstColumn.
    if (fixedSize > 0 && fixedSize < getRowSizeHint())
      return fixedSize;

    //  Otherwise sum the maximum lengths of all columns
    int estSize = 0;
    for (int ii = 0; ii < this.elements.length; ii++) {
      estSize += this.elements[ii].getMaxLength();
    }
    return estSize;
  }

  public String name()
  {
    return "";
  }

  public void setEstimatedRowCount(long rows)
  {
    estimatedRowCount = rows;
  }

  public long getEstimatedRowCount()
  {
    return estimatedRowCount;
  }

  final void writeRowHeader(long id, int pos, int flags)
  {
    // The id's packed length ends up in endOffset, so the 2 flag bytes go directly after it.
    // writePos then grows by that header length instead of being set from pos.
    writePackedLong(id, pos);
    Packer.packShort(rowBuffer, pos + endOffset, flags);
    writePos += endOffset + 2;
  }

  final void writePackedLong(long id, int pos)
  {
    // The id counts as the first completed column.
    endOffset = Packer.packAsciiLong(rowBuffer, pos, id, true);
    columnsDone = 1;
  }

  final int writeColumns(byte cache[], int pos, int counter)
  {
    // Only measures the first counter encodings starting at pos and returns the offset after them;
    // no bytes are copied.
    for (int ii = 0; ii < counter; ii++)
      pos += elements[ii].getEncodedLength(cache, pos);

    return pos;
  }

  final void writeValues(Variant values[], int pos, int counter)
  {
    // values[ii] is written to elements[ii + firstColumn], and each element's columnIndex records
    // where its bytes start.
    writePos = pos;
    if (!tableBacked)
      columnsDone = 0;

    for (int ii = 0; ii < counter; ii++) {
      Variant value = values[ii];
      PooledEntry elem = elements[ii + firstColumn];
      elem.columnIndex = writePos;

      //  Remember where each group of 8 columns starts
      if (tableBacked && ii > 7 && (ii & 7) == 0)
        groupOffsets[ii >> 3] = writePos;

      writePos += elem.writeValue(rowBuffer, writePos, value);

      // For non-table rows, endOffset tracks the end of the last fixed column written so far.
      if (ii < fixedColumnCount && !tableBacked) {
        ++columnsDone;
        endOffset = writePos;
      }
    }

    // The group table goes after the last column, into rowBuffer.
    if (tableBacked && counter > 7)
      writePos = writeGroupOffsets(rowBuffer, writePos);
  }

  final int writeGroupOffsets(byte buffer[], int pos)
  {
    // Entries are written from last to index 1 as 2-byte big-endian values, and index 0 is
    // skipped. For example, with a table of length 3, slot [2] is written first, then [1], giving
    // 4 bytes. Only offsets up to 65535 survive the 16 bits.
    int ii = groupOffsets.length;
    while (--ii > 0) {
      int found = groupOffsets[ii];
      buffer[pos++] = (byte) (found >> 8);
      buffer[pos++] = (byte) found;
    }
    return pos;
  }

  //  Force update of offsets & variants
  public final void newGen()
  {
    // Cached offsets (storedLength) and cached variants (dataLength) are compared against segGen,
    // so bumping it forces getElementOffset and getValue to recompute.
    ++segGen;
  }


  public final void getRowOffsets()
  {
    // Resolves every column from firstColumn to the end.
    getRowOffsets(elements.length - firstColumn);
  }

  final byte[] getRowBuffer()
  {
    return rowBuffer;
  }

  /**
  *   Super basic data copy using access-specific column data
  */

  public int copyTo(int ordinals[], Cursor target, byte buffer[], int pos, int availLeft)
  {
    int sofar = 0;

    int counter = ordinals.length;
    PooledEntry srcData[] = elements;

    PooledEntry destData[] = target.elements;
    // allocateRow may move target.writePos. Output starts there, not at pos, and the final
    // position is returned because sofar stays 0.
    target.allocateRow(availLeft);
    availLeft = target.writePos;

    for (int ii = 0; ii < counter; ii++) {

      int temp;
      PooledEntry source;

      source = srcData[ordinals[ii] + firstColumn];
      RowBuffer srcBuffer = source.row;

      if (source.isDirty()) {
        // A dirty column is copied as the single marker byte -128 instead of its data.
        buffer[availLeft] = -128;
        temp = 1;
      } else {
        // Positions the source row at this column using the offset computed by the column's own
        // cursor.
        srcBuffer.setValue(source.cursor.getElementOffset(source.state),0);
        temp = source.getEncodedLength(srcBuffer.buffer, srcBuffer.offset);
        if (source.isEmptyValue())
        {
          //  If the incoming data is packed, let the PageStore deal with it
          if (source.isPacked(srcBuffer.buffer, srcBuffer.offset))
          {
            // Packed blob bytes are copied as-is only when the target shares the very same blob
            // store; otherwise the source store copies the blob into the target.
            if (!target.blobShared ||
                target.blobAccess != source.cursor.blobAccess)
              temp = source.cursor.blobAccess.copyBlob(
                source, srcBuffer.buffer, srcBuffer.offset,
                target, ii + target.firstColumn, buffer, availLeft);
            else
              System.arraycopy(srcBuffer.buffer, srcBuffer.offset, buffer, availLeft, temp);
          } else
          {
            //  Big enough?
            if (temp > 14 && temp > destData[target.firstColumn + ii].extraLength)
            {
              int special = srcBuffer.buffer[srcBuffer.offset];
              int skip = ((special & 0x20) != 0) ?
                        1 : ((special & 0x10) != 0) ? 3 : 0;
              temp = target.writeBlobFromStream(buffer, availLeft, target.firstColumn + ii,
                new ByteArrayInputStream(srcBuffer.buffer,
                srcBuffer.offset + skip,
                temp - skip));
            } else
              System.arraycopy(srcBuffer.buffer, srcBuffer.offset, buffer, availLeft, temp);
          }
        }
        else if (temp == 0 && source.isNullable()) {
          // A zero-length nullable value is replaced by the bytes at the padding position,
          // measured with the source cursor's first element.
          srcBuffer.getPadding();
          temp = source.cursor.elements[0].getEncodedLength(srcBuffer.buffer, srcBuffer.offset);
          System.arraycopy(srcBuffer.buffer, srcBuffer.offset, buffer, availLeft, temp);
        } else
          System.arraycopy(srcBuffer.buffer, srcBuffer.offset, buffer, availLeft, temp);
      }

      // Group starts here are positions in the caller's buffer, but they are appended to
      // target.rowBuffer.
      if (target.tableBacked && ii > 7 && (ii & 0x7) == 0) {
        target.groupOffsets[ii >> 3] = availLeft;
      }
      availLeft += temp;
    }

    target.writePos = availLeft;

    if (target.tableBacked && counter > 7)  {
        target.writePos = target.writeGroupOffsets(target.rowBuffer, target.writePos);
    }

    return (availLeft - sofar);
  }

  public int copyRow(byte buffer[], int pos, int availLeft)
  {
    int sofar = pos;

    int fixedCount = elements.length;
    // Copies columns from firstColumn to the end and returns the bytes written. It returns -1 as
    // soon as one does not fit, and columns already copied remain in buffer.
    for (int ii = firstColumn; ii < fixedCount; ii++ ) {

      PooledEntry elem = elements[ii];
      elem.row.setValue(elem.cursor.getElementOffset(elem.state), 0);

      int temp = elem.getValueLength();
      if (temp > availLeft)
        return -1;

      elem.copyValue(buffer, pos, temp);
      availLeft -= temp;
      pos += temp;
    }
    return (pos - sofar);
  }

  public int copyTo(int ordinal, byte buffer[], int pos)
  {
    PooledEntry elem = elements[ordinal + firstColumn];
    // The length comes from setRowIndex at the cached columnIndex, and the bytes are read from
    // this cursor's RowBuffer at its current offset.
    int temp = elem.setRowIndex(elem.columnIndex);
    System.arraycopy(this.buffer.buffer, this.buffer.offset,
                     buffer, pos, temp);
    return temp;
  }

  /**
  *   @param pos Where in the destination to start writing
  **/

  final int copyJoinedRow(Cursor left, int ordinals[], int max, int fieldCount,
                          boolean key, byte buffer[], int pos)
  {
    // Copies the first max columns from left (chosen through ordinals) into this row layout, then
    // appends either the row id or further fields. It returns the position after the last byte
    // written.
    columnsDone = max;

    left.provideFieldBytes(0,0);
    PooledEntry data[] = elements;
    // The id is read from the start of left's row, which provideFieldBytes(0,0) has just selected;
    // 0 is the fallback.
    long id = left.estimateRowCount(0);

    int ii;
    for (ii = 0; ii < max; ii++) {

      PooledEntry source = left.elements[ordinals[ii] + left.firstColumn];
      pos += data[ii].copyInto(source, source.row.buffer,
                                 source.row.offset + source.columnIndex,
                                 false, buffer, pos);
    }

    if (columnsDone + 1 < fixedColumnCount)  {
      ++columnsDone;
      // Space for flags is only reserved here, and its size depends on whether the row has a
      // trailer; nothing is written into it.
      pos += RowFormat.getFlagSize(this.buffer.hasTrailer);
    }

    if (key)  {
      // The id is packed in reversed form after the copied columns.
      pos  += Packer.packAsciiLongReversed(buffer, pos, id);
      ++columnsDone;
    } else if (fieldCount > 0)  {
      columnsDone += fieldCount;
      // The loop continues over ordinals from max up to fieldCount.
      for (; ii < fieldCount; ++ii) {

        PooledEntry src = left.elements[ordinals[ii] + left.firstColumn];
        RowBuffer srcBuffer = src.row;
        int temp = srcBuffer.offset + src.columnIndex;
        int maxp = src.getEncodedLength(srcBuffer.buffer, temp);

        //  If the incoming data is packed, let the PageStore deal with it
        if (src.isPacked(srcBuffer.buffer, temp) &&
          (!blobShared || blobAccess != src.cursor.blobAccess))

          maxp = src.cursor.blobAccess.copyBlob(
            src, srcBuffer.buffer, temp, this, firstColumn + ii, buffer, pos);

        else {
          if (maxp == 0 && src.isNullable()) {
            srcBuffer.getPadding();
            maxp = src.cursor.elements[0].
                getEncodedLength(srcBuffer.buffer, srcBuffer.offset);
            System.arraycopy(srcBuffer.buffer, srcBuffer.offset, buffer, pos, maxp);
          } else
            System.arraycopy(srcBuffer.buffer, temp, buffer, pos, maxp);
        }
        pos += maxp;
      }
    }
    return pos;
  }

  public int compact()
  {
    return -1;
  }

  public void provideFieldBytes(int ordinal, int fieldCount)
  {
    buffer.setValue(ordinal, fieldCount);
  }

  protected void getRowOffsets(int bits)
  {
    int offset;

    //  If we're in table format, we need to skip past the flags
    //  laying at the beginning of every row
    offset = tableBacked ? buffer.getPadding() + 2 : 0;

    for (int ii = 0; ii < bits; ii++) {
      PooledEntry meta = elements[ii + firstColumn];
      // Stamps each element with the current generation and the column count, then lays the
      // columns out one after another through setRowIndex.
      meta.storedLength = segGen;
      meta.headerStart = bits;

      offset += meta.setRowIndex(offset);
    }
  }

  final void computeOffsets(RowVariant dest[])
  {
    int pos;

    //  If we're in table format, we need to skip past the flags
    //  laying at the beginning of every row
    pos = tableBacked ? buffer.getPadding() + 2 : 0;

    for (int ii = 0; ii < dest.length; ii++) {
      PooledEntry source = elements[ii + firstColumn];

      // Marks each decoded variant as current, so getValue returns it without decoding again.
      source.dataLength = segGen;
      pos += source.encode(pos, dest[ii]);
    }
  }

  public Variant getValue(int col)
  {
    PooledEntry meta = elements[col + firstColumn];
    Cursor source = meta.cursor;

    // The generation is taken from the cursor the column is bound to, which may be a different
    // cursor. The returned RowVariant is shared and gets overwritten by the next decode.
    if (meta.dataLength == source.segGen)
      return rowVariants[col];

    meta.dataLength = source.segGen;

    RowVariant var = rowVariants[col];

    meta.encode(source.getElementOffset(meta.state), var);
    return var;
  }

  /**
   * col indexes elements directly, including columns before firstColumn. The leader element of
   * each group of 8 caches the highest column resolved (headerStart) and the generation it was
   * resolved in (storedLength).
   */
  final int getElementOffset(int col)
  {
    PooledEntry column = elements[col];

    // figure out in which group of 8 columns the element starts
    int lastDirtyCol;
    if (tableBacked && col > firstColumn)  {
      // Masks off the low 3 bits of the position relative to firstColumn. For example, firstColumn
      // 1 and col 13 give 12 & ~7 = 8, so elements[8] holds the cache.
      lastDirtyCol = (col - firstColumn)& 0xFFFFFFF8;
    } else lastDirtyCol = 0;

    PooledEntry lastDirty = elements[lastDirtyCol];
    boolean currentRow = lastDirty.storedLength == segGen;

    // Recomputes only when the cache is stale or the requested column lies beyond what was
    // resolved; otherwise the stored columnIndex is returned.
    if (!currentRow || lastDirty.headerStart < col) {

      int index, offset;

      if (tableBacked)
      {  if (currentRow)   {
              // Resumes from the last column resolved in this generation instead of rescanning the
              // group.
              index   = lastDirty.headerStart;
              offset  = elements[index].columnIndex;
          }
          else
          {  index = 0;
              offset = 0;
              buffer.setValue(0, 0);

              if (lastDirtyCol > 0)  {
                //  Use previous groups result
                int gapCompensation = buffer.mark - (lastDirtyCol >> 2);
                offset = ((buffer.buffer[gapCompensation] & 0x00FF) << 8)
                    | (buffer.buffer[gapCompensation + 1] & 0x00FF);
                index = lastDirtyCol + firstColumn;
              }
              else if (col >= firstColumn) {
                offset = buffer.getPadding() + 2;
                index = firstColumn;
              }
              else if (col == 1)  {
                // Column 1 lies before firstColumn and begins right at the padding, without the
                // flag bytes.
                offset = buffer.getPadding();
                index = 1;
              }
          }
        }
        else  {

          // Cursors that keep overflow offsets already hold every columnIndex.
          if (usesOverflowOffsets())
            return column.columnIndex;

          if (currentRow && lastDirty.headerStart > -1) {
              index = lastDirty.headerStart;
              offset = elements[index].columnIndex;
          }
          else  {
              index = offset = 0;
              lastDirty.row.setValue(offset, 0);
          }
        }

      //  Now calculate offsets up to the requested column
      while (index < col)  {
        PooledEntry elem = elements[index++];
        offset += elem.setRowIndex(offset);
      }
      column.columnIndex = offset;

      lastDirty.headerStart = col;
      lastDirty.storedLength = segGen;
    }
    return column.columnIndex;
  }

  final int readBlob(byte buffer[], int offset, int internalRow, InputStream source)
  {
    // The blob is stored through the store, and its returned id is written as a 5-byte reversed
    // long. Shared stores write the bytes inline and return their length. With neither flag set, 0
    // bytes are written.
    if (blobInline) {
      Packer.packAsciiLongReversed(buffer, offset, blobAccess.writeBlob(blobId, internalRow, source));
      return 5;
    }
    else if (blobShared) {
      return blobAccess.writeInlineBlob(buffer, offset, source);
    }
    return 0;
  }

  /**
   * Used to write or overwrite a blob from a stream
   */
  final int writeBlobFromStream(byte target[], int pos, int column, InputStream source)
  {
    // A temp cursor without a blob store obtains one through its stream's store before writing.
    // Non-temp cursors are not given one here.
    if (blobAccess == null && isTemp())
      getStream().store.setBlobUser(this);

    if (blobShared)
      return blobAccess.writeInlineBlob(target, pos, source);

    // The blob is keyed by the row id packed at the start of rowBuffer and by the column, and 5
    // reference bytes are returned.
    Packer.packAsciiLongReversed(target, pos, blobAccess.writeBlob(readStoredLong(), column, source));
    return 5;
  }

  final long estimateRowCount(long deflt)
  {
    long rslt = deflt;

    // Reads a long from the current row: at the padding for table rows, and ending just before the
    // offset for the listed storage types when the row has a null. Otherwise it reads from the
    // column after the key columns, or returns deflt when there are no keys.
    if (tableBacked)  {
      buffer.getPadding();
      rslt = Packer.unpackAsciiLong(buffer.buffer, buffer.offset);
    }
    else if ((storageType == -16377 || storageType == -16381)
             && buffer.hasNull)
    {
      buffer.prepare();
      rslt = Packer.unpackAsciiLongReversed(buffer.buffer, buffer.offset - 1);
    }
    else if (keyCount > 0) {
      //  Skip the key columns and read the value that follows them
      buffer.setValue(0,0);
      int offset = 0;
      int activeField = 0;
      while (activeField < keyCount) {
          offset += elements[activeField++].setRowIndex(offset);
      }
      rslt = elements[activeField].readLong(offset);
    }

    return rslt;
  }

  long readStoredLong()
  {
    // Matches the id that writePackedLong places at position 0.
    return Packer.unpackAsciiLong(rowBuffer, 0);
  }

  public RowVariant getRowVariant(int ordinal)
  {
    return rowVariants[ordinal];
  }

  public PooledEntry getKeyElement(int col)
  {
    return elements[col + firstColumn];
  }

  final RowVariant[] getRowVariants()
  {
    return rowVariants;
  }

  final PooledEntry[] getColumnDescs()
  {
    return elements;
  }

  StoreDataSet getStorage()
  {
    return null;
  }

  RowFormat getIndexInfo()
  {
    return null;
  }

  final void unsupported()
  {
    DataStoreException.throwStoreOperationUnsupported();
  }

  StreamView getStream()
  {
    unsupported();
    return null;
  }

  public final void closeBlob()
  {
    // Only a cursor that owns its store closes it; nulling the field makes later calls do nothing.
    if (ownsBlob && blobAccess != null) {
      blobAccess.close(true);
      blobAccess = null;
    }
  }

  public void close()
  {
    closeBlob();
  }

  public void dump()
  {}

  public void allocateRow(int size)
  {}

  public int[] getOrdinals(boolean destination, int origins)
  {
    // The base mapping is the identity, 0 to origins - 1, whatever destination is.
    int[] rslt = new int[origins];
    for (int ii = 0; ii < rslt.length; ii++)
      rslt[ii] = ii;
    return rslt;
  }

  final Column[] uniquifyColumnNames(Column columns[])
  {
    // Renames columns in place so names differ ignoring case. A column whose name and hash match a
    // later column becomes name plus a counter; for example, ID followed by id turns the first
    // into ID1. The renamed column is then checked against every column from index 0. The counter
    // keeps rising (ID2, ...) until a pass makes no rename.
    if (columns.length > 1)
    {
      int rootLen = columns.length;
      for (int ii = 0; ii < rootLen; ii++)
      {
        Column root = columns[ii];
        String name = root.getColumnName();
        String match = name;
        int counter = 0;

        int matchId = ii + 1;
        while (true) {
         String previous = match;
         int hashCode = root.getHash();

         for (int jj = matchId; jj < rootLen; jj++) {
           if (hashCode == columns[jj].getHash()) {
              String buddy = columns[jj].getColumnName();
              //  Case insensitive comparison
              if (previous.equalsIgnoreCase(buddy) && jj != ii) {
                match = String.valueOf(String.valueOf(name))
                        + String.valueOf(String.valueOf(++counter));
                root.setColumnName(match);

                //  Check the new name against all columns again
                matchId = 0;
                break;
              }
            }
          }
          //  If no uniquify is required, move on
          if (match == previous)
            break;
        }
      }
    }
    return columns;
  }

  Column[] getCloneColumnsForSchema(boolean addOnly)
  {
    Column temp[] = cloneColumns();
    return uniquifyColumnNames(temp);
  }

  public Column[] cloneColumns()
  {
    // getColumns throws in the base class, so only subclasses that supply columns can be cloned.
    Column[] columns = getColumns();
    Column[] rslt = new Column[columns.length];

    for (int ii = 0; ii < columns.length; ii++)
      rslt[ii] = columns[ii].cloneColumn();

    return rslt;
  }

  public Column[] getColumns()
  {
    unsupported();
    return null;
  }

  public void add(RowVariant source[])
  {
    unsupported();
  }

  public void add()
  {
    unsupported();
  }

  public long getThisInternalRow(int subColumn)
  {
    unsupported();
    return 0;
  }

  public void add(boolean truncate)
  {
    unsupported();
  }

  public long getRowCount()
  {
    return -1;
  }

  //*****************************************************************
  //
  //* Link Management and Core Navigation *********
  //
  //*****************************************************************

  public void goToInternalRow(long internalRow)
  {
    unsupported();
  }

  public long getCurrentPosition()
  {
    unsupported();
    return -1;
  }

  /**
   * Find a particular physical position in an active cursor
   */
  public boolean findPosition(long position)
  {
    unsupported();
    return false;
  }

  public boolean prior()
  {
    unsupported();
    return false;
  }

  public boolean next()
  {
    unsupported();
    return false;
  }

  public boolean first()
  {
    unsupported();
    return false;
  }

  final void readBytesInto(int pos, byte[] buffer, int position, int length)
  {
    // The pre-decrement and pre-increment pattern copies exactly length bytes starting at
    // buffer[position]; for example, length 3 copies 3 bytes. Afterwards the row counts as fully
    // loaded.
    --position;
    ++length;
    writePos = pos;

    while (--length > 0) {
      rowBuffer[writePos] = buffer[++position];
      ++writePos;
    }
    columnsDone = fixedColumnCount;
    endOffset = writePos;
  }

  final void loadRowBytes(boolean copy, byte[] outer, int offset, int length)
  {
    // When outer already is rowBuffer nothing is copied and writePos stays as it was. Copies over
    // 20 bytes use arraycopy, shorter ones a loop.
    if (outer != rowBuffer) {
      if (length > 20)  {
        System.arraycopy(outer, offset, rowBuffer, 0, length);
        writePos = length;
      } else  {
        for (writePos = 0; writePos < length; writePos++)
          rowBuffer[writePos] = outer[offset++];
      }
    }
    columnsDone = fixedColumnCount;

    if (tableBacked)
      endOffset = 1 + (rowBuffer[0] & 0x1f);
    else if (hasVarColumns && copy && storageType != -16377) {
      // With variable columns, endOffset is set to the end of the fixed columns by summing their
      // encodings.
      endOffset = 0;
      for (int ii = 0; ii < fixedColumnCount; ii++)
        endOffset += elements[ii].getEncodedLength(rowBuffer, endOffset);
    } else
      endOffset = writePos;
  }

  final void loadFrom(StreamView source, boolean copy)
  {
    // source must be a Cursor subclass, or the cast throws ClassCastException.
    int length = ((Cursor) source).buffer.getRowSize();
    ((Cursor) source).buffer.setValue(0, length);
    loadRowBytes(copy, ((Cursor) source).buffer.buffer, ((Cursor) source).buffer.offset,
      length);
  }

  final void setBuffer(RowBuffer buffer)
  {
    this.buffer = buffer;

    // Binding matters because getValue and copyTo reach each column's owning cursor through the
    // element.
    for (int ii = 0; ii < elements.length; ii++)
      elements[ii].bind(this);
  }

  final RowBuffer getBuffer()
  {
    return buffer;
  }

  final int getRowSizeHint()
  {
    return rowSizeHint;
  }

  final void allocateRowBuffer()
  {
    // Reserves the size hint plus one byte per column.
    rowBuffer = new byte[rowSizeHint + elements.length];
  }

  void initFromCursor(Cursor source, RowBuffer buffer)
  {
    initialize(source.columnOffset, source.fixedColumnCount, source.elements,
               source.keyCount, buffer, source.rowSizeHint, source.blobAccess,
               source.stringEncoder, source.stringDecoder,
               source.storageType, source.firstColumn);
  }

  public int getColumnCount()
  {
    return getColumns().length;
  }

  public String[] getKeyColumnNames()
  {
    return null;
  }

  final int getFixedColumnCount()
  {
    return fixedColumnCount;
  }

  void initialize(int columnOffset, int fixedColumns, PooledEntry[] source,
                  int ndxColumns, RowBuffer buffer, int rowSize, PageStore access,
                  StringEncoder encoder, StringDecoder decoder,
                  int storeFlags, int locConverted)
  {
    this.columnOffset     = columnOffset;
    fixedColumnCount      = fixedColumns;

    // Descriptors are cloned, so this cursor's cached offsets and generation stamps do not disturb
    // the source cursor's.
    elements              = new PooledEntry[source.length];
    for (int ii = 0; ii < source.length; ii++)
      elements[ii]        = (PooledEntry) source[ii].clone();

    firstColumn           = locConverted;

    blobAccess            = access;
    stringEncoder         = encoder;
    stringDecoder         = decoder;
    keyCount              = ndxColumns;
    storageType           = storeFlags;

    tableBacked           = DataStore.isTableFormat(storeFlags);

    // The group table exists only for table rows with more than 7 columns after firstColumn. Its
    // size is (n >> 3) + 1; for example, 20 columns give 3 slots.
    if (tableBacked && source.length - locConverted > 7)
        groupOffsets =
          new int[((source.length - locConverted) >> 3) + 1];

    hasVarColumns   = fixedColumns < source.length;
    rowSizeHint     = rowSize;
    loaded          = false;

    //  Tell the elements how to look at the underlying data page
    setBuffer(buffer);
  }

  //  Let our siblings copy basic features
  protected void init(Cursor src)
  {
    // Unlike initialize, the arrays are shared rather than cloned, and elements are not rebound to
    // this cursor.
    elements = src.elements;
    rowVariants   = src.rowVariants;
    buffer       = src.buffer;
    stringEncoder     = src.stringEncoder;
    stringDecoder     = src.stringDecoder;
    firstColumn              = src.firstColumn;
  }

  void attachRows(PooledEntry[] elems, RowVariant[] vars, RowBuffer buffer,
                  StringEncoder encoder, StringDecoder decoder)
  {
    this.elements = elems;
    this.rowVariants   = vars;
    this.buffer  = buffer;
    stringEncoder     = encoder;
    stringDecoder     = decoder;

    // Binds every element to this cursor, moving them away from any previous owner.
    setBuffer(buffer);
  }

  void attachRowsNoBuffer(PooledEntry[] elems, RowVariant[] vars,
                          StringEncoder encoder, StringDecoder decoder)
  {
    // Leaves the buffer and element binding unchanged.
    this.elements = elems;
    this.rowVariants   = vars;
    stringEncoder     = encoder;
    stringDecoder     = decoder;
  }

  boolean usesOverflowOffsets()
  {
    return false;
  }

  public boolean hasDuplicates()
  {
    return true;
  }

  public boolean isMergeCursor()
  {
    return false;
  }

  public boolean isJoinData()
  {
    return false;
  }

  public final boolean isTable()
  {
    return tableBacked;
  }

  long estimatedRowCount = -1;

  public  Cursor original;

  public SqlObj tableObj;
  //  Used to synch changes in data with indexes over same view
  public int segGen = 1;

  boolean blobInline, blobShared;
  boolean deferBlobs;

  boolean hasBlobs;

  int cursorFlags;
  byte[] rowBuffer;

  int columnOffset;
  int firstColumn, fixedColumnCount;
  boolean tableBacked;

  RowVariant[] rowVariants;
  PooledEntry[]  elements;

  //  Start offsets of each group of 8 columns in a table row
  int groupOffsets[];
  int columnMap[];
  RowBuffer buffer;
  StringEncoder stringEncoder;
  StringDecoder stringDecoder;
  PageStore blobAccess;

  int writePos = 0;
  /**
   * Counts columns already written into rowBuffer; the row id counts as one.
   */
  int columnsDone;

  long blobId;
  int lastSize;

  boolean ownsBlob;
  boolean loaded;
  boolean hasVarColumns;

  int storageType;

  int rowSizeHint;

  int keyCount;

  int segmentPos;

  /**
   * End of the fixed part of the row, or of the packed id after writePackedLong.
   */
  int endOffset;

  static final int BLOB_HEADER_SIZE = 11;

  static final int ROW_HEADER_SIZE = 9;

  static final int FLAG_SIZE = 2;

}
