/*
 * Joins a master cursor to detail cursors by seeking each detail to a key built from the current
 * master row, then walking every combination of duplicate detail rows. keyOrdinals lists master
 * key ordinals for all details in order, and detailKeyCounts gives how many each detail takes, one
 * each when null. init moves details with duplicate keys to the front, and joinDepth marks where
 * they end. fetchMasterKey seeks all details and records where each group starts, and next steps
 * the last duplicate detail like an odometer before moving the master. With outerJoin, an
 * unmatched master row is returned once with detail 1 set to nulls.
 */
package com.borland.datastore;

public class SqlMasterCursor extends SqlCrossProductCursor
{
  public Cursor[] details;
  private int[] keyOrdinals;          // global concatenated ordinal list
  private int[] detailKeyCounts;      // key elements included in each detail
  private byte[] keyBuffer;
  /**
   * Count of leading detail slots whose groups next may still advance; 0 after a failed key fetch,
   * so next moves straight to the master.
   */
  private int groupDepth;
  /**
   * Whether the current master row has produced a row yet; an outer join uses it to emit the
   * null-detail row.
   */
  private boolean matched;
  private Cursor masterCursor;
  private FieldColumn[] detailCursors;
  private int maxKeySize;
  /**
   * Saved by fetchMasterKey: the position of each detail's first matching row, used to restart its
   * group.
   */
  private int[] detailRowNumbers;
  /**
   * Saved by fetchMasterKey: each detail's key length in bytes, passed to seekOrdinal to find the
   * next row with the same key.
   */
  private int[] keyByteLengths;
  private boolean outerJoin;
  private boolean nullDetailPending;
  private int masterIndex;
  private int joinDepth;

  /**
   * Returns 0 when keyOrdinals is empty; the constructors add 1 to get the field count passed to
   * getRowOffsets.
   */
  private final int maxOrdinal()
  {
    int rowMax = 0;

    for (int ii = 0; ii < keyOrdinals.length; ii++)
    {
      int ordinal = keyOrdinals[ii];
      if (ordinal > rowMax)
        rowMax = ordinal;
    }
    return rowMax;
  }

  /**
   * Detail slot 0 is skipped. Example: one detail whose keys have maximum lengths 4 and 10, and
   * another with one 8-byte key, give 14, so keyBuffer fits any single detail's key.
   */
  private final int maxDetailKeyLength()
  {
    int keyLength = 0;
    int detailCount = -1;

    for (int detailIndex = 1; detailIndex < detailCursors.length; detailIndex++)
    {
      FieldColumn detailCursor = detailCursors[detailIndex];

      int detailSize = 0;
      int keyCount = detailKeyCounts == null ? 1 : detailKeyCounts[detailIndex];

      for (int keyIndex = 0; keyIndex < keyCount; keyIndex++)
        detailSize += detailCursor.elements[keyIndex].getMaxLength();
      if (detailSize > keyLength)
      {
        keyLength = detailSize;
      }
    }
    return keyLength;
  }

  /**
   * Move the details with duplicate keys ahead of the details with
   * unique keys.
   * @return the index after the last detail with duplicate keys
   */

  private final int sortDetailsByDuplicates()
  {
    int index = detailCursors.length;
    int[] workKeyOrdinals = null;

    for (int ii = 1; ii < index; ii++)
    {
      if (!detailCursors[ii].hasDuplicates())
      {
        // Scans back from the end for a detail with duplicates to swap with; if the scan reaches
        // ii, every later detail is unique and sorting ends.
        while (--index > ii)
        {
          if (!detailCursors[index].hasDuplicates())
            continue;
          break;
        }
        if (index <= ii)
          break;

        int startSlot = getDetailOffset(index);
        int slotCount = detailKeyCounts == null ? 1 : detailKeyCounts[index];
        int beforeSlot = getDetailOffset(ii);
        int beforeCount = detailKeyCounts == null ? 1 : detailKeyCounts[ii];

        // The copies swap two slices of different lengths while keeping the part between them:
        // with slice A A at beforeSlot and slice B at startSlot, .. A A M B .. becomes .. B M A A
        // ..
        if (workKeyOrdinals == null)
          workKeyOrdinals = new int[keyOrdinals.length];

        // Swap in keyOrdinals

        System.arraycopy(keyOrdinals, 0, workKeyOrdinals, 0, beforeSlot);
        System.arraycopy(keyOrdinals, startSlot, workKeyOrdinals, beforeSlot, slotCount);
        System.arraycopy(keyOrdinals, beforeSlot + beforeCount, workKeyOrdinals, beforeSlot + slotCount,
            startSlot - (beforeSlot + beforeCount));
        System.arraycopy(keyOrdinals, beforeSlot, workKeyOrdinals, startSlot + slotCount - beforeCount, beforeCount);
        System.arraycopy(keyOrdinals, startSlot + slotCount, workKeyOrdinals, startSlot + slotCount,
            keyOrdinals.length - (startSlot + slotCount));
        System.arraycopy(workKeyOrdinals, 0, keyOrdinals, 0, workKeyOrdinals.length);
        FieldColumn tempCursor = detailCursors[index];

        detailCursors[index] = detailCursors[ii];
        detailCursors[ii] = tempCursor;
        if (detailKeyCounts != null)
        {
          int tempCount = detailKeyCounts[index];
          detailKeyCounts[index] = detailKeyCounts[ii];
          detailKeyCounts[ii] = tempCount;
        }
      }
    }

    // Either the first slot holding a detail without duplicates, or the array length when every
    // detail has duplicates.
    return index;
  }

  /**
   * Convert a detail index to an offset in the keyOrdinals list.
   * @param detailIndex the detail index
   * @return the offset in the keyOrdinals list.
   */

  private final int getDetailOffset(int detailIndex)
  {
    // With counts, the entries before detailIndex are summed, including entry 0: counts {0,2,1}
    // put detail 2 at slot 2.
    if (detailKeyCounts == null)
      return detailIndex - 1;
    int slot = 0;

    for (int ii = 0; ii < detailIndex; ii++)
      slot += detailKeyCounts[ii];
    return slot;
  }

  /**
   * Seek each detail to the key of the current master row.
   */

  private final boolean fetchMasterKey()
  {
    // Cleared first so that a failed fetch leaves no group for next to advance.
    groupDepth = 0;

    masterCursor.getRowOffsets(maxKeySize);

    int keyIndex = -1;

    for (int detailIndex = 1; detailIndex < detailCursors.length; detailIndex++)
    {
      FieldColumn detailCursor = detailCursors[detailIndex];
      int keyCount = detailKeyCounts == null ? 1 : detailKeyCounts[detailIndex];
      int keyBytes = 0;

      for (int ii = 0; ii < keyCount; ii++)
      {
        // keyIndex runs across all details, so each detail consumes the next keyCount entries of
        // keyOrdinals.
        int ordinal = keyOrdinals[++keyIndex];
        ColumnCodec column = detailCursor.elements[ii];
        ColumnCodec master = masterCursor.getKeyElement(ordinal);

        masterCursor.provideFieldBytes(master.columnIndex, keyBuffer.length);

        // A null master key matches no detail row
        if ((((RowBuffer)master.row).buffer[((RowBuffer)master.row).offset] & 0x80) != 0)
          return false;

        // The master field is re-encoded with the detail's codec, so the bytes compare in the
        // detail's key format.
        int keyBytesWritten = column.copyInto(master, ((RowBuffer)master.row).buffer, ((RowBuffer)master.row).offset, false, keyBuffer, keyBytes);

        keyBytes += keyBytesWritten;
      }

      boolean matched = detailCursor.seekKey(keyBuffer, 0, keyBytes);

      if (!matched)
        return false;

      detailRowNumbers[detailIndex] = detailCursor.rowMap.getPosition();
      keyByteLengths[detailIndex] = keyBytes;
    }
    // Only a full match enables group iteration over the duplicate details.
    groupDepth = joinDepth;
    return true;
  }

  public void close()
  {
    masterCursor.close();
    for (int ii = 1; ii < detailCursors.length; ii++)
    {
      detailCursors[ii].close();
    }
  }

  public void init()
  {
    masterCursor = super.cursors[0];
    for (int ii = 1; ii < detailCursors.length; ii++)
    {
      detailCursors[ii] = (FieldColumn)super.cursors[ii];
    }

    joinDepth = sortDetailsByDuplicates();

    int keySize = maxDetailKeyLength();

    if (keyBuffer == null || keyBuffer.length < keySize)
      keyBuffer = new byte[keySize];

    // Move the master cursor to masterIndex (if required).

    if (masterIndex != 0)
    {
      // Swaps within super.cursors: the master goes to masterIndex and the detail then in that
      // sorted slot goes to 0.
      super.cursors[masterIndex] = masterCursor;
      super.cursors[0] = detailCursors[masterIndex];
    }

    super.init(super.cursors);
  }

  public boolean next()
  {
    // Restores detail 1 after the null row returned by the previous call.
    if (nullDetailPending)
    {
      SqlHelp.setNullValues(detailCursors[1], false);
      nullDetailPending = false;
    }

    while (true)
    {
      if (groupDepth > 1)
      {
        // Advances the deepest duplicate detail still inside its key group; on success, every
        // later duplicate detail is reset to its group start. On failure the loop retries one
        // level shallower.
        if (detailCursors[--groupDepth].seekOrdinal(keyByteLengths[groupDepth]))
        {
          while (++groupDepth < joinDepth)
          {
            detailCursors[groupDepth].findPosition(detailRowNumbers[groupDepth]);
          }

          if (compute())
          {
            matched = true;
            return true;
          }
        }
        continue;
      }

      do
      {
        // Reached after all groups are used up; a master row that produced no row is returned once
        // with nulls.
        if (outerJoin && !matched)
        {
          SqlHelp.setNullValues(detailCursors[1], true);
          nullDetailPending = true;
          matched = true;
          return true;
        }

        if (!masterCursor.next())
          return false;
        matched = false;
      }
      while (!fetchMasterKey()); // try and find the next parent

      if (compute())
      {
        matched = true;
        return true;
      }
    }
  }

  public boolean first()
  {
    remap(false);
    matched = false;
    if (!masterCursor.first())
      return false;
    // A rejected first master row is handed to next, which also emits the outer-join null row.
    if (!fetchMasterKey() || !compute())
      return next();
    matched = true;
    return true;
  }

  protected boolean compute()
  {
    // Accepts every key match; first and next call it after all details are positioned, and a
    // false result makes them look for the next combination.
    return true;
  }

  SqlMasterCursor(Cursor[] detailSet, int[] keyOrdinals, int[] detailKeyCount)
  {
    super.cursors = detailSet;
    detailCursors = new FieldColumn[detailSet.length];
    this.keyOrdinals = keyOrdinals;
    this.detailKeyCounts = detailKeyCount;
    detailRowNumbers = new int[detailCursors.length];
    keyByteLengths = new int[detailCursors.length];
    maxKeySize = 1 + maxOrdinal();
    // This constructor takes super.cursors as given and runs init at once, with masterIndex 0 and
    // no outer join.
    init();
  }

  public SqlMasterCursor(Cursor masterCursor, Cursor[] detailSet,
                         int[] keyOrdinals, int[] detailKeyCount,
                         int masterIndex, boolean outerJoin)
  {
    details = detailSet;
    super.cursors = new Cursor[details.length];
    detailCursors = new FieldColumn[details.length];
    this.keyOrdinals = keyOrdinals;
    this.detailKeyCounts = detailKeyCount;
    detailRowNumbers = new int[details.length];
    keyByteLengths = new int[details.length];
    maxKeySize = 1 + maxOrdinal();
    this.outerJoin = outerJoin;
    this.masterIndex = masterIndex;
  }

}
