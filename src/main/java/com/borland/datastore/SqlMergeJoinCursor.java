/*
 * Merge-joins two cursors already ordered on their leading keyCount2 key elements, comparing
 * encoded key bytes directly. It steps whichever side's key compares lower byte-wise, then returns
 * each row of an equal-key group of rightCursor for the current leftCursor row. When the next
 * leftCursor row has the same key, it replays that group from groupStart. Output columns are a
 * selection of leftCursor's columns followed by rightCursor's, built by the constructor. first
 * must run before next, since it sets the -1 row numbers that make the advance methods call first
 * on each side.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

public class SqlMergeJoinCursor extends Cursor
{
  private Cursor leftCursor;
  private Cursor rightCursor;
  private long groupStart;
  /**
   * leftRow and leftOffset track rightCursor's row number and key bytes, while rightRow and
   * rightOffset track leftCursor's.
   */
  private long leftRow;
  private long rightRow;
  private int leftOffset;
  private int rightOffset;
  /**
   * Holds the key byte length measured by advanceRight; compareCurrentKeys compares exactly that
   * many bytes.
   */
  private int compareResult;
  private int keyCount2;
  private int leftKeyCount;
  private int leftKeyOffset;
  private int rightKeyOffset;
  private boolean rightUnique;
  private boolean leftUnique;
  private Column[] columns;

  public void close()
  {
    leftCursor.close();
    rightCursor.close();
  }

  protected void getRowOffsets(int maxRef)
  {
    // Splits a field count between the inputs: with 3 output columns from leftCursor, a request
    // for 5 gives leftCursor 3 and rightCursor 2.
    if (maxRef <= leftKeyCount)
      leftCursor.getRowOffsets(maxRef);
    else
    {
      leftCursor.getRowOffsets(leftKeyCount);
      rightCursor.getRowOffsets(maxRef - leftKeyCount);
    }
  }

  public void provideFieldBytes(int indexOrdinal, int uintByteSize)
  {
    leftCursor.provideFieldBytes(indexOrdinal, uintByteSize);
    rightCursor.provideFieldBytes(indexOrdinal, uintByteSize);
  }

  public Column[] getColumns()
  {
    return columns;
  }

  private final void seekLeft(long rowNumber)
  {
    rightCursor.findPosition(rowNumber);
    leftRow = rowNumber;
    rightCursor.provideFieldBytes(0, 0);

    leftOffset = ((RowBuffer)rightCursor.rowBuffer).offset;

    if (rightCursor.firstColumn > 0)
      leftOffset += rightCursor.getElementOffset(rightCursor.firstColumn);
  }

  private final boolean advanceLeft()
  {
    if ((leftRow < 0 ? !rightCursor.first() : !rightCursor.next()))
      return false;

    ++leftRow;

    rightCursor.provideFieldBytes(0, 0);

    leftOffset = ((RowBuffer)rightCursor.rowBuffer).offset;

    if (rightCursor.firstColumn > 0)
      leftOffset += rightCursor.getElementOffset(rightCursor.firstColumn);

    return true;
  }

  private final boolean advanceRight()
  {
    do
    {
      if ((rightRow < 0 ? !leftCursor.first() : !leftCursor.next()))
        return false;

      ++rightRow;

      leftCursor.provideFieldBytes(0, 0);

      rightOffset = ((RowBuffer)leftCursor.rowBuffer).offset;

      if (leftCursor.firstColumn > 0)
        rightOffset += leftCursor.getElementOffset(leftCursor.firstColumn);

      // Rows whose later key elements are null give 0 and are skipped by the loop; a null first
      // element gives -1 and ends the scan with false.
      compareResult = measureKeyBytes(leftCursor.elements, ((RowBuffer)leftCursor.rowBuffer).buffer, rightOffset, leftCursor.firstColumn, keyCount2);
    }
    while (compareResult == 0);
    return compareResult > 0;
  }

  /**
   * Return the byte length of the key, -1 if its first element is null,
   * or 0 if a later element is null.
   */
  private final int measureKeyBytes(ColumnCodec[] elements, byte[] buffer, int offset, int firstColumn, int keyCount)
  {
    int start = offset;
    int end = firstColumn + keyCount;
    // The null check reads the top bit of each element's first byte. Example: two non-null
    // elements of 5 and 9 bytes give 14.
    for (int ii = leftCursor.firstColumn; ii < end; ii++)
    {
      if ((buffer[offset] & 0x80) != 0)
        return ii == firstColumn ? -1 : 0;
      offset += elements[ii].getEncodedLength(buffer, offset);
    }
    return offset - start;
  }

  private final int compareCurrentKeys(int length)
  {
    byte[] byteL = ((RowBuffer)leftCursor.rowBuffer).buffer;
    byte[] byteR = ((RowBuffer)rightCursor.rowBuffer).buffer;
    int leftIndex = rightOffset;
    int rightIndex = leftOffset;
    int diff = 0;

    --leftIndex;
    --rightIndex;
    ++length;

    // Unsigned byte compare, leftCursor minus rightCursor, ending at the first difference: 0x41
    // against 0x43 gives -2. It returns 0 when all bytes match.
    while (--length > 0 && (diff = (byteL[++leftIndex] & 0xFF) - (byteR[++rightIndex] & 0xFF)) == 0)
    {
    }
    return diff;
  }

  private final boolean alignCursors(int fetchMode)
  {
    while (fetchMode != 0)
    {
      if ((fetchMode > 0 ? !advanceLeft() : !advanceRight()))
        return false;

      // A positive result means rightCursor is behind, so advanceLeft moves it; a negative result
      // moves leftCursor.
      fetchMode = compareCurrentKeys(compareResult);
    }
    // Remembers the first rightCursor row of the matched group so it can be replayed.
    groupStart = leftRow;
    return true;
  }

  public boolean next()
  {
    if (!advanceLeft())
    {
      if (rightUnique)
        return false;

      // rightCursor is exhausted, so the next leftCursor row matches only if its key equals the
      // bytes still at leftOffset; then the group is replayed from groupStart.
      if (!advanceRight())
        return false;

      if (compareCurrentKeys(compareResult) != 0)
        return false;
      seekLeft(groupStart);
      return true;
    }

    // Within a group the current leftCursor row pairs with the next rightCursor row; otherwise
    // leftCursor has to move.
    if (leftUnique || compareCurrentKeys(compareResult) != 0)
    {
      if (!advanceRight())
        return false;

      int compare = compareCurrentKeys(compareResult);

      if (compare < 0 && !rightUnique)
      {
        // A new leftCursor key lower than rightCursor's current one may still equal the group just
        // left. Stepping back one row checks this, and on a match the group is replayed. Otherwise
        // rightCursor goes forward again and leftCursor is advanced.
        seekLeft(--leftRow);
        if (compareCurrentKeys(compareResult) == 0)
        {
          seekLeft(groupStart);
          return true;
        }
        advanceLeft();
        compare = -1;
      }
      return alignCursors(compare);
    }
    return true;
  }

  public boolean first()
  {
    // -1 makes each advance call first on its cursor.
    leftRow = rightRow = -1;
    groupStart = 0;

    if (!advanceRight() || !advanceLeft())
      return false;

    return alignCursors(compareCurrentKeys(compareResult));
  }

  private final int copyColumns(int elementIndex, Cursor cursor, final int[] ordinalSource)
  {
    int firstColumn = cursor.firstColumn;
    Column[] columnSource = cursor.getColumns();
    ColumnCodec[] elementSource = cursor.elements;
    RowVariant[] variantSource = cursor.rowVariants;

    boolean virtualOrdinals = firstColumn > 0;

    for (int ordinal = 0; ordinal < ordinalSource.length; ordinal++, elementIndex++)
    {
      int ordSrc = ordinalSource[ordinal];
      super.elements[elementIndex] = elementSource[ordSrc + firstColumn];
      super.rowVariants[elementIndex] = variantSource[ordSrc];
      // When firstColumn is positive, columns are looked up by the source ordinal, otherwise by
      // position. Example: ordinals {2,0} with firstColumn 1 take elements 3 and 1, variants 2 and
      // 0, and columns 2 and 0.
      columns[elementIndex] = columnSource[virtualOrdinals ? ordSrc : ordinal];
    }
    return elementIndex;
  }

  SqlMergeJoinCursor(Cursor left, Cursor right, int keyCount2,
                     boolean rightUnique, boolean leftUnique, final int[] leftOrdinal, final int[] rightOrdinal)
  {
    int ordinalCount = leftOrdinal.length + rightOrdinal.length;

    super.elements = new ColumnCodec[ordinalCount];
    super.rowVariants = new RowVariant[ordinalCount];
    columns = new Column[ordinalCount];
    int next = copyColumns(0, left, leftOrdinal);

    copyColumns(next, right, rightOrdinal);
    attachRowsNoBuffer(super.elements, super.rowVariants, left.stringEncoder, left.stringDecoder);
    leftCursor = left;
    rightCursor = right;
    this.keyCount2 = keyCount2;
    this.rightUnique = rightUnique;
    this.leftUnique = leftUnique;
    // The number of output columns taken from leftCursor, which getRowOffsets uses to split field
    // counts.
    leftKeyCount = leftOrdinal.length;
  }
}
