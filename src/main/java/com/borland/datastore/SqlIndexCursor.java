package com.borland.datastore;

import com.borland.datastore.query.Expr;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * An SqlIndexCursor uses an index to iterate rows in key order.
 */

public class SqlIndexCursor
    extends SqlNavCursor
{

  public int compareCount;
  public int matchCount;
  public Expr[] equis;
  public Object extraExprs;

  public SqlIndexCursor sqlIndexCursor()
  {
    // Returns null, not this, when the data cursor's storage data set has no page state, so
    // callers must check the result before use.
    return ((RowFormat)dataCursor.storageDataSet).pageState == null ? null : this;
  }

  public boolean isInited()
  {
    // Elements are set by attachRowsNoBuffer in initialize, so this is false until initialize has
    // run.
    return super.elements != null;
  }

  /**
   * Provide the field bytes from the data cursor.
   */

  public void provideFieldBytes(int indexOrdinal, int uintByteSize)
  {
    dataCursor.provideFieldBytes(indexOrdinal, uintByteSize);
  }

  /**
   * Get row offsets from the data cursor.
   */

  protected void getRowOffsets(int uintByte)
  {
    dataCursor.getRowOffsets(uintByte);
  }

  long startRow;
  long endRow;
  private long currentRow;

  private String[] keyColumnNames;
  private DataStoreConnection connection;
  private long position;
  private long startPosition;
  private long endPosition;
  private ConnectionRegistry keyStore;

  boolean descending;
  boolean lowInclusive;
  boolean highInclusive;
  public StreamView indexCursor;
  StreamView dataCursor;

  /**
   * Return the internal row of the current data row.
   */

  public long getThisInternalRow(int uintByteSize)
  {
    // When the index and data cursors differ, currentRow already holds the data row found through
    // the index, so the index cursor is not asked.
    return indexCursor != dataCursor ? currentRow : indexCursor.getThisInternalRow(0);
  }

  /**
   * Set a range on the index part.
   * @param vars the key values
   * @param loKey offset of the second key in vars
   * @param lowCount the element count
   */

  public final void setRange(final Variant[] vars, int loKey, int lowCount)
  {
    // The bounds land in startRow and endRow, and position is reset to the first row of the new
    // range.
    findRange(indexCursor, vars, loKey, lowCount, lowInclusive, highInclusive, descending);
    position = startRow;
    startPosition = position;
    endPosition = endRow;
  }

  /**
   * Set a range on a cursor
   * @param cursor the cursor on which to set a range
   * @param vars the key values
   * @param key1 offset of the second key in vars
   * @param range the element count
   * @param liStrict true if the low key is inclusive
   * @param hiStrict true if the high key is inclusive
   * @param descending true if the keys are swapped
   */

  final void findRange(final StreamView cursor,
  final Variant[] vars, int key1, int range,
  boolean liStrict, boolean hiStrict, boolean descending)
  {
    int loKey = 0;
    int hiKey = key1;
    long totalRows = cursor.getRowCount();
    RowFormat sp = cursor.storageDataSet;

    // For a descending index the low bound is read at offset key1 and the high bound at offset 0,
    // and the two inclusive flags trade places.
    if (descending)
    {
      loKey = key1;
      hiKey = 0;
      boolean strictTemp = liStrict;

      liStrict = hiStrict;
      hiStrict = strictTemp;
    }

    // An all-null low key leaves the range open at row 0, and an all-null high key leaves it open
    // at totalRows; that side is not seeked.
    cursor.setSeekMode(32, -1);

    // Find the first row of the range

    if (!hasNonNullKey(cursor, vars, loKey, range, false, descending))
      startRow = 0;

    else
    {
      cursor.packVariantsInto(null, null, vars, loKey, range, !liStrict);

      int status = sp.fetchRowSafe(!liStrict);

      startRow = sp.currentRowNumber;

      // The row the seek lands on is stepped over when status bit 2 is set, or bit 0x200 with the
      // inverted low flag, so startRow is the first row inside the range.
      if ((status & 2) != 0 ||
          (!liStrict && (status & 0x200) != 0))
        startRow += 1;
    }

    // Find the end of the range, then restore the row set position

    if (!hasNonNullKey(cursor, vars, hiKey, range, true, descending))
      endRow = totalRows;

    else
    {
      // The row set state left by the low seek is saved so the high seek does not move the cursor.
      // It is put back only if the page stamp is unchanged; otherwise the cache is dropped.
      PageCursor rs = sp.rowSet;
      int currentOffset = rs.currentOffset;
      int currentMark = ((RowBuffer)rs).mark;
      int endOffset = rs.getPreviousOffset();
      int recordCount = rs.recordCount;
      int lastIndex = rs.lastIndex;
      int lastStamp = rs.lastStamp;
      long rowNumber = sp.currentRowNumber;
      int modCount = sp.currentModCount;

      cursor.packVariantsInto(null, null, vars, hiKey, range, hiStrict);

      int status = sp.fetchRowSafe(hiStrict);

      endRow = sp.currentRowNumber;

      // endRow is exclusive, one past the last row in range. Example: rows 3 to 7 give startRow 3
      // and endRow 8, so the row count is 5.
      if ((status & 2) != 0 ||
          (hiStrict && (status & 0x200) != 0))
        endRow += 1;

      if (rs.lastStamp == lastStamp)
      {
        rs.restore(lastStamp, endOffset, currentOffset, currentMark, recordCount, lastIndex);

        sp.currentRowNumber = rowNumber;
        sp.currentModCount = modCount;
      }

      else
        sp.invalidateCache();
    }
  }

  private final boolean hasNonNullKey(
      StreamView cursor, final Variant[] vars, int startKey, int range,
      boolean isEnd, boolean isDescending)
  {
    for (int i = 0; i < range; ++i)
    {
      // Any non-null value makes the key a real bound.
      if (!vars[startKey + i].isNull())
        return true;

      // On the side where isEnd differs from isDescending, a null in a nullable column still
      // counts as a bound, but a null in a required column does not. The column is read at i, not
      // startKey + i.
      if (((isEnd ? 1 : 0) ^ (isDescending ? 1 : 0)) != 0 &&
          !cursor.getColumns()[i].isRequired())

        return true;

    }

    return false;
  }
  /**
   * Set the range from internal row bounds.
   * @param vars the low and high internal rows
   */

  final void locateBounds(StreamView cursor, final Variant[] vars,
  int range, boolean lowInclusive, boolean highInclusive)
  {
    StreamView btree = ((RowFormat)cursor.storageDataSet).btreeCursor;
    boolean isExact;
    int chk = 0;
    long now = 0;

    // vars[0] is the low internal row and vars[1] the high one. A null low bound starts at the
    // first btree row.
    if (vars[chk].isNull())
    {
      startRow = 0;
      isExact = btree.first();

      currentRow = btree.storageDataSet.currentValue;
    }

    else
    {
      currentRow = vars[chk].getAsLong();
      isExact = btree.seekRow(currentRow);
      startRow = btree.storageDataSet.currentRowNumber;

      // On an exact hit the row is skipped only if the low bound is exclusive. On a miss it is
      // skipped if the seek landed below the wanted row.
      if (isExact ? !lowInclusive : btree.storageDataSet.currentValue < currentRow)
      {
        startRow += 1;
      }
    }

    // A unique range holds at most one row: startRow + 1 on an exact hit, otherwise an empty
    // range.
    if (isUnique)
      endRow = startRow + (isExact ? 1 : 0);

    else if (vars[1].isNull())
      endRow = btree.getRowCount();

    else
    {
      now = vars[1].getAsLong();
      isExact = btree.seekRow(now);

      // The +1 makes endRow exclusive. It is taken back when the high row is excluded or the seek
      // landed past the wanted value.
      endRow = btree.storageDataSet.currentRowNumber + 1;


      if (isExact ? !highInclusive : btree.storageDataSet.currentValue > now)
        --endRow;
    }
    startPosition = startRow;
    endPosition = endRow;
  }

  final void copyRangeFrom(SqlIndexCursor other)
  {
    // Makes first() use currentRow directly instead of seeking the index.
    this.isIR = true;
    this.currentRow = other.currentRow;
  }

  /**
   * Position a unique cursor.
   * @param loKey the key values
   */

  final void positionUnique(final StreamView cursor, final Variant[] loKey, int range)
  {
    StreamView btree = ((RowFormat)cursor.storageDataSet).btreeCursor;
    isUnique = true;
    btree.setSeekMode(32, -1);
    int status = 0;

    btree.packVariantsInto(null, null, loKey, 0, range, false);
    status = btree.storageDataSet.scanWith(btree);

    // A match gives the one-row range 0 to 1. Otherwise 0 to 0 is empty, and first() returns
    // false.
    if ((status & 0x200) == 512)
    {
      startRow = 0;
      endRow = 1;
    }

    else
    {
      endRow = 0;
      startRow = 0;
    }

    endPosition = endRow;
    position = startRow;
    startPosition = startRow;
  }

  /**
   * Return the columns of the data cursor.
   * @return the columns of the data cursor
   */

  public Column[] getColumns()
  {
    return dataCursor.getColumns();
  }

  public long getEstimatedRowCount()
  {
    return endPosition - startPosition;
  }

  public long getRowCount()
  {
    return endPosition - startPosition;
  }

  public String[] getKeyColumnNames()
  {
    // A copied cursor reports no key columns.
    if (isIR)
    {
      if (keyColumnNames == null)
        keyColumnNames = new String[0];
    }

    else if (keyColumnNames == null)
    {
      Column[] cols = indexCursor.getColumns();

      // The last index column is left out of the key names.
      keyColumnNames = new String[cols.length - 1];
      for (int i = 0; i < keyColumnNames.length; i++)
        keyColumnNames[i] = cols[i].getColumnName();
    }
    return keyColumnNames;
  }

  /**
   * Close the SqlIndexCursor.
   */
  public void close()
  {
    // Nothing is closed unless bit 8 of cursorFlags is set. Then this cursor and the data cursor
    // are both closed.
    if ((cursorFlags & 8) != 0)
    {
      super.close();
      dataCursor.close();
    }
  }

  /**
   * Advance the cursor and return true if the SqlIndexCursor is advanceable.
   * @return true after an advance in the cursor
   */
  public boolean next()
  {
    // position is incremented even at the end, so later calls keep returning false until first()
    // resets it.
    if (++position >= endPosition)
      return false;

    indexCursor.storageDataSet.resetPosition(position);

    if (indexCursor != dataCursor)
    {
      // The index row's current value is the data row's internal row, and the data cursor is moved
      // to it.
      currentRow = indexCursor.storageDataSet.currentValue;
      dataCursor.storageDataSet.findRow(currentRow);
    }

    else
      currentRow = dataCursor.storageDataSet.currentValue;

    dataCursor.newGen();
    return true;
  }

  /**
   * Position the cursor on the first row and return true if
   * successful.
   * @return true if the cursor has a row
   */
  public boolean first()
  {
    // An empty range returns false without moving any cursor or resetting position.
    if (endPosition <= startPosition)
      return false;

    if (isIR)
    {
      dataCursor.storageDataSet.findRow(currentRow);
      dataCursor.storageDataSet.currentValue = currentRow;
    }

    else if (isUnique)
    {
      currentRow = indexCursor.estimateRowCount(0L);
      dataCursor.storageDataSet.findRow(currentRow);
      dataCursor.storageDataSet.currentValue = currentRow;
    }

    else
    {
      indexCursor.storageDataSet.resetPosition(startPosition);

      if (indexCursor != dataCursor)
      {
        currentRow = indexCursor.estimateRowCount(startPosition);

        dataCursor.storageDataSet.findRow(currentRow);
      }

      else
        currentRow = dataCursor.storageDataSet.currentValue;

      dataCursor.storageDataSet.currentValue = currentRow;
    }

    dataCursor.newGen();
    position = startPosition;
    return true;
  }


  final int getFixedRowSize()
  {
    return dataCursor.getFixedRowSize();
  }

  /**
   * Bind the cursor to a data cursor and the index cursor used to iterate it.
   * @param connection the connection to use
   * @param cursor the data cursor
   * @param indexCursor the index cursor
   * @param lowInclusive true if low key is inclusive
   * @param startPosition the first index position
   * @param highInclusive true if high key is inclusive
   * @param endPosition the index position after the last row
   * @param descending true if the cursor returns rows in descending order
   * @param isUnique true if the range holds at most one row
   */

  final void initialize(DataStoreConnection connection, StreamView cursor, StreamView indexCursor,
      boolean lowInclusive, long startPosition, boolean highInclusive, long endPosition,
      boolean descending, boolean isUnique)
  {
    dataCursor = cursor;
    this.indexCursor = indexCursor;
    this.lowInclusive = lowInclusive;
    this.highInclusive = highInclusive;
    this.descending = descending;
    position = startPosition;
    this.startPosition = startPosition;
    this.endPosition = endPosition;
    keyStore = ((StoreNode)cursor.storageDataSet).store;
    this.connection = connection;
    this.isUnique = isUnique;
    // Clears the copied and empty state so a reused cursor does not keep them.
    isIR = false;
    isEmpty = false;

    int elementCount = cursor.getColumnCount();
    ColumnCodec[] keyElements = new ColumnCodec[elementCount];
    RowVariant[] rowVariants = new RowVariant[elementCount];

    for (int ii = 0; ii < elementCount; ii++)
    {
      rowVariants[ii] = cursor.getRowVariant(ii);
      keyElements[ii] = cursor.getKeyElement(ii);
    }

    attachRowsNoBuffer(keyElements, rowVariants, cursor.stringEncoder, cursor.stringDecoder);
  }

  final void setRowBounds(long from, long to)
  {
    // position and start both move to from, so the next first() or next() works within the new
    // bounds.
    position = startPosition = from;
    endPosition = to;
  }
}
