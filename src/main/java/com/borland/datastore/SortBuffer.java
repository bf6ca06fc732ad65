package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.io.FastBufferedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Sorts the rows of a cursor or a StorageDataSet into key order.
 * Rows are collected in memory and spooled to temporary files as runs when the
 * buffer fills; the runs are then merged.  Buffer memory is shared by all sorts
 * and allocated under a static lock.
 */
class SortBuffer implements LoadCancel {

  /**
   * All SortBuffer operations are synchronized on this Object.
   */
  private static Object sortLock;

  /**
   * All SortBuffers that are currently allocated.
   * Written only from a synchronized block on sortLock.
   */
  static SortBuffer firstBuffer;

  /**
   * Next SortBuffer in the list.
   * Written only from a synchronized block on sortLock.
   */
  SortBuffer nextBuffer;

  /**
   * Is this request waiting for a buffer to be freed.
   * Written only from a synchronized block on sortLock.
   */
  private boolean waiting;

  /**
   * Set when the buffers could not be enlarged any further.
   */
  private boolean capped;

  private long cachedRowCount;

  /**
   * Inline length for sort columns that are not appended columns.
   */
  private int maxInlineLength;

  /**
   * Allows spilling runs to temporary files when the buffer is full.
   */
  private boolean canGrow;

  /**
   * String comparison will be case sensitive.
   */
  private boolean caseSensitive;

  /**
   * This flag indicates if duplicate keys were found.
   */
  boolean duplicatesFound;

  /**
   * Duplicate keys are rejected while sorting a data set and flagged otherwise.
   */
  private boolean dropDuplicates;

  /**
   * Blob source attached to the generated cursors.
   */
  private BlobBlock dataSource;

  /**
   * Length of the current row for key comparisons.
   */
  private int currentLength;

  /**
   * Start address of the current row for key comparisons.
   */
  private int currentOffset;

  /**
   * The buffer that contains the current row.
   */
  private byte[] currentBuffer;

  /**
   * Set when a StorageDataSet is being sorted; duplicate rows are then collected.
   */
  private boolean sorting;

  /**
   * Only allow unique rows in the sorted result.
   */
  private boolean unique;

  /**
   * Are there more rows?
   */
  private boolean hasMoreRows = true;

  /**
   * Number of rows in the buffer.
   */
  private int bufferRowCount;

  /**
   * Input row variants for the user-supplied filter.
   */
  private RowVariant[] rowVariants;

  /**
   * Row passed to the user-supplied filter.
   */
  private ReadRow rowReader;

  /**
   * User-supplied filter.
   */
  private RowFilterListener filterListener;

  /**
   * Maximum byte size for all of the working buffers.
   */
  private int maxSortBuffer;

  private boolean flushed;

  /**
   * Columns to be appended to the key.
   */
  private Column[] appendColumns;

  /**
   * The current column set.
   */
  private Column[] columns;

  /**
   * Column positions supplied by the caller.
   */
  private int[] columnOrdinals;

  /**
   * The key columns.
   */
  private int[] keyOrdinals;

  /**
   * Sort descriptor information.
   */
  private SortDescriptor sortDescriptor;

  /**
   * Number of rows to be sorted, or Integer.MAX_VALUE if unknown.
   */
  private long totalRows;

  /**
   * The head of the list of runs being merged.
   */
  SpoolBuffer runHead;

  /**
   * Distinguishes the names of temporary spool files.
   */
  private static int tempFileCounter;

  /**
   * The byte size of the working buffers.
   */
  private int bufferBytes;

  /**
   * Row size used to size the initial buffer.
   */
  private int maxRowSize;

  /**
   * The working txSequence of this thread.
   */
  private int txStamp;

  /**
   * The ColumnFactory for temporary files.
   */
  private ColumnFactory sortFactory;

  /**
   * Cursor used to copy and compare keys.
   */
  private Cursor rowCursor;

  /**
   * The connection that requested the sort.
   */
  private DataStoreConnection connection;

  /**
   * Directory in which to place temporary spool files.
   */
  private String tempDirPrefix;

  /**
   * The current dataSet being loaded.
   */
  private StorageDataSet dataSet;

  /**
   * Current run count.
   */
  private int runCount;

  /**
   * Size of the rowBytes buffer.
   */
  private int byteCapacity;

  /**
   * Maximum number of rows in the rowOffsets array.
   */
  private int indexCapacity;

  /**
   * Number of bytes in use in the rowBytes array.
   */
  private int usedBytes;

  /**
   * In-memory byte limit: byteCapacity minus room for one more row.
   */
  private int byteLimit;

  /**
   * Maximum column number needed when loading a key.
   */
  private int maxColumnOrdinal;

  /**
   * Output storage of a data set sort.
   */
  private StreamCursor storage;

  /**
   * Rows with duplicate keys found while sorting a data set.
   */
  private DataStoreCursor duplicates;

  /**
   * Cursor over the rows being sorted.
   */
  private Cursor inputCursor;

  /**
   * Position in the sort key of each appended column.
   */
  private int[] appendMap;

  /**
   * Passed to the row cursor when copying rows into the buffer.
   */
  private boolean useKeyBuffer;

  /**
   * Number of key columns.
   */
  private int keyColumnCount;

  /**
   * Number of key + appended columns.
   */
  private int sortColumnCount;

  /**
   * Sort key column indices.
   */
  private int[] sortColumnIndexes;

  //
  // The following fields are 'index registers' set by quickSort() to avoid array subscripting in
  // key comparisons.
  //

  /**
   * Register for sort record byte #7.
   */
  private int pivotByte7;

  /**
   * Register for sort record byte #6.
   */
  private int pivotByte6;

  /**
   * Register for sort record byte #5.
   */
  private int pivotByte5;

  /**
   * Register for sort record byte #4.
   */
  private int pivotByte4;

  /**
   * Register for sort record byte #3.
   */
  private int pivotByte3;

  /**
   * Register for sort record byte #2.
   */
  private int pivotByte2;

  /**
   * Register for sort record byte #1.
   */
  private int pivotByte1;

  /**
   * Register for sort record byte #0.
   */
  private int pivotByte0;

  /**
   * Number of runs to be merged in one run file.
   */
  private static final int RUNS_PER_MERGE = 10;

  /**
   * Length of the prefix compared through the pivot registers.
   */
  private static final int PREFIX_LENGTH = 8;

  /**
   * Number of bytes to hold the length of the current row.
   */
  static final int LENGTH_BYTES = 2;

  /**
   * Minimum number of bytes in the buffer.
   */
  static final int INITIAL_BUFFER = 16384;

  /**
   * Size of the I/O buffers used for writing temporary files.
   */
  private static final int IO_BUFFER_SIZE = 65536;

  /**
   * Offsets into rowBytes of the loaded rows, each just past the row's two length bytes; after
   * fillBuffer they are in key order.
   */
  private int[] rowOffsets;

  /**
   * Loaded rows, each a two-byte big-endian length followed by the row's bytes.
   */
  private byte[] rowBytes;

  /**
   * Set by cancelLoad; checked between spilled runs and once per merged row.
   */
  private boolean cancelled;

  /**
   * Requests cancellation of the current sort.
   */
  public final void cancelLoad() {
    cancelled = true;
  }

  /**
   * Is the high bit set in the first byte of the last row in the buffer?
   */
  final boolean lastRowMarked() {
    // An empty buffer reports false.
    return bufferRowCount == 0 ? false :
        (rowBytes[rowOffsets[bufferRowCount - 1]] & 0x80) != 0;
  }

  /**
   * The number of rows just loaded into the buffer.
   */
  final int getBufferRowCount() {
    return bufferRowCount;
  }

  /**
   * Allocate separate data structure so that the original columns are not corrupted by
   * transient value settings in the sort buffers.
   */
  final Column[] cloneSortColumns() {
    Column[] copies = new Column[sortColumnCount];
    for (int i = 0; i < sortColumnCount; i++) {
      int ordinal = sortColumnIndexes[i];
      copies[i] = columns[ordinal].cloneColumn();
    }
    return copies;
  }

  /**
   * Does the row at position + 1 have the same key as the row at position?
   */
  final int findNextEqual(int position, int length) {
    // Returns -1 at the end of the offsets array. Only the single next row is checked.
    if (++position == rowOffsets.length) {
      return -1;
    }
    return compareBytes(rowBytes, rowOffsets[position],
                        rowBytes, rowOffsets[position - 1], length) == 0 ? position : -1;
  }

  /**
   * Finds a row in the buffer that matches the template; the left-most one if duplicates were found.
   * @param template the template key
   * @param offset the start of the key in the template
   * @param length the length of the key data
   * @return the position of the row in the buffer, or a negative value if there is no match
   */
  final int binarySearch(byte[] template, int offset, int length) {
    // This is a plain search while duplicatesFound is clear. Once it is set, a match narrows to
    // the left so that the left-most equal row is returned.
    int left = 0;
    int right = bufferRowCount;
    boolean first = false;
    while (right > left + 1) {
      int mid = (right + left) >> 1;
      int result = compareBytes(rowBytes, rowOffsets[mid], template, offset, length);
      if (result > 0) {
        right = mid;
      }
      else if (result < 0) {
        left = mid + 1;
      }
      else if (!duplicatesFound) {
        return mid;
      }
      else {
        right = mid;
        first = true;
      }
    }
    // left passes the array's end only when the buffer is full; the template then sorts after
    // every row.
    if (left >= rowOffsets.length) {
      return -(bufferRowCount + 1);
    }
    int result = compareBytes(rowBytes, rowOffsets[left], template, offset, length);
    if (result == 0) {
      return left;
    }
    // A miss returns -(insertion point) - 1. With rows A, B, D and template C the search ends at
    // left 2, where D is greater, giving -1 - 2 = -3. If the row at left were smaller, the
    // insertion point would be left + 1.
    return first ? (int) right
        : (result > 0 ? (int) (-1 - left)
           : (int) (-2 - left));
  }

  /**
   * Get the capacity for the index.
   * @param bufferAccess the row buffer requesting an index
   */
  final int capacityFor(AbstractRowAccess bufferAccess) {
    // Once runs exist the rows are read from spool files, and -1 is returned instead of the byte
    // buffer size.
    return this.runHead != null ? -1 : rowBytes.length;
  }

  /**
   * Append the row at rowOffset of the input as a duplicate data row.
   */
  private final void addDuplicate(long rowOffset) {
    if (duplicates == null) {
      String name = dataSet.getSchemaStoreName() + "$DUPS$";
      duplicates = sortFactory.createTable(connection, name, dataSet.cloneColumns(), 0);
      if (connection != null) {
        connection.registerTable(duplicates.dataSet, true);
        connection.lockTableStream(duplicates.dataSet.getSchemaStoreName());
      }
    }
    inputCursor.goToInternalRow(rowOffset);
    duplicates.copyRow( (DataStoreCursor) inputCursor, true);
    duplicates.add(false);
  }

  /**
   * This is called if the sort is cancelled.
   */
  private final void throwCancelled() {
    DataStoreException.throwOperationCanceled();
  }

  /**
   * Insert the current runHead in the correct position in the run list.
   * Do this after reading the next row in the current run.
   */
  private final void sortRunList() {
    // The run list is kept in ascending order of current rows. Only the head has moved on, so it
    // is taken out and put back before the first run it does not exceed. A head equal to the next
    // run stays in front.
    SpoolBuffer previous = null;
    SpoolBuffer next = this.runHead;
    SpoolBuffer buffer = this.runHead.nextBuffer;
    while (buffer != null && compareRuns(next, buffer) > 0) {
      previous = buffer;
      buffer = buffer.nextBuffer;
    }
    if (previous != null) {
      this.runHead = this.runHead.nextBuffer;
      previous.nextBuffer = next;
      next.nextBuffer = buffer;
    }
  }

  /**
   * Remember the key that the next record will be compared to.
   */
  private final void loadCurrentKey() {
    byte[] keyBuffer = runHead.buffer;
    currentOffset = runHead.position;
    // writeColumns returns the end of the key columns, so currentLength covers the key only.
    // Appended columns play no part in the unique check in nextRow.
    currentLength = rowCursor.writeColumns(keyBuffer, currentOffset, keyColumnCount) - currentOffset;
    currentBuffer = keyBuffer;
  }

  /**
   * Advance to the next row of the merged runs, skipping duplicate keys if unique.
   * @return FALSE if the runs are finished.
   */
  final boolean nextRow() {
    for (; ; ) {
      if (cancelled) {
        throwCancelled();
      }
      // An exhausted run is deleted, and the next run, already the smallest, becomes the head. The
      // merge ends when no run is left.
      if (!this.runHead.advanceWindow()) {
        this.runHead.closeAndDelete();
        this.runHead = this.runHead.nextBuffer;
        if (this.runHead == null) {
          return false;
        }
      }
      if (this.runHead.nextBuffer != null) {
        sortRunList();
      }
      if (!unique) {
        return true;
      }
      // With unique, rows whose key equals the last returned key are skipped, and during a data
      // set sort they are copied to the duplicates table. currentBuffer must already hold a key;
      // buildRuns loads the first one.
      if (compareBytes(this.runHead.buffer, runHead.position, currentBuffer, currentOffset, currentLength) == 0) {
        if (sorting) {
          addDuplicate(Packer.unpackAsciiLongReversed(this.runHead.buffer, runHead.position + this.runHead.currentWord - 1));
        }
      }
      else {
        loadCurrentKey();
        return true;
      }
    }
  }

  /**
   * Builds the next set of merge run buffers.
   * @param startRun run number to merge.
   * @param mergeCount number of runs to merge (<= RUNS_PER_MERGE)
   */
  private void buildRuns(int startRun, int mergeCount) {
    // Runs are opened from the highest number down, each pushed onto the front and sorted into
    // place, so the head always holds the smallest current row.
    while (--mergeCount >= 0) {
      SpoolBuffer buffer = new SpoolBuffer(tempFileName(startRun + mergeCount), maxRowSize);
      buffer.openAndFill();
      if (this.runHead == null) {
        this.runHead = buffer;
      }
      else {
        buffer.nextBuffer = this.runHead;
        this.runHead = buffer;
        sortRunList();
      }
    }
    if (unique) {
      loadCurrentKey();
    }
  }

  /**
   * Merge the next RUNS_PER_MERGE runs into a new file.
   * @param startRun run number from which to start.
   */
  private void writeRun(int startRun) {
    buildRuns(startRun, RUNS_PER_MERGE);
    FastBufferedOutputStream stream = null;
    try {
      // The merged run takes the next free run number, so it is merged again later with the
      // remaining runs.
      stream = new FastBufferedOutputStream(new FileOutputStream(tempFileName(runCount++)), IO_BUFFER_SIZE);
      do {
        // Each row is written with its two length bytes, the layout spillBuffer uses, so the file
        // can be read back as a run.
        stream.write(this.runHead.buffer, this.runHead.position - LENGTH_BYTES, this.runHead.currentWord + LENGTH_BYTES);
      }
      while (nextRow());
      stream.close();
    }
    catch (IOException e) {
      if (stream != null) {
        try {
          stream.close();
        }
        catch (IOException ex) {
          DataSetException.IOException(ex);
        }
      }
      DataSetException.IOException(e);
    }
  }

  /**
   * Merge runs to prepare for the last pass.
   */
  private void flushRuns() {
    // Merges groups of RUNS_PER_MERGE runs until no more than that many remain, then opens those
    // for the final pass. With 25 runs, 0-9 become run 25, 10-19 become run 26, and the last pass
    // merges runs 20 to 26.
    int startRun = 0;
    while (runCount - startRun > RUNS_PER_MERGE) {
      writeRun(startRun);
      startRun += RUNS_PER_MERGE;
    }
    buildRuns(startRun, runCount - startRun);
  }

  /**
   * Write the final sorted sequence to the output stream.
   * Each row is written with the length of the prefix it shares with the previous row.
   */
  private void writeSortedRows(BlobWriter out, int runFileCount) throws IOException {
    int rowNumber = 0;
    byte[] previousRecord = null;
    int previousOffset = 0;
    int previousSize = 0;
    int previousLength;
    int prefix;

    //  Merge the runs.
    flushRuns();

    dataSet.statusMessage(13, Res.bundle.format(80, Integer.toString(rowNumber), Integer.toString(runFileCount)));
    do {
      prefix = 0;
      if (previousRecord != null) {
        int current = this.runHead.position - 1;
        int previous = previousOffset - 1;
        previousLength = runHead.currentWord;
        if (previousLength > previousSize) {
          previousLength = previousSize;
        }
        byte[] buffer = this.runHead.buffer;
        // Counts leading bytes shared with the previous row, over at most the shorter length. When
        // the whole shorter row matches, the count is one less: three equal bytes give a prefix of
        // 2.
        for (previousLength += 1; --previousLength > 0 && buffer[++current] == previousRecord[++previous]; ) {

        }
        prefix = (int) (previous - previousOffset);
      }
      previousRecord = this.runHead.buffer;
      previousOffset = this.runHead.position;
      previousSize = this.runHead.currentWord;
      rowNumber++;
      out.write(this.runHead.buffer, this.runHead.position, this.runHead.currentWord, prefix);
    }
    while (nextRow());
  }

  /**
   * The name of the temporary spool file.
   */
  private String tempFileName(int runNumber) {
    // The prefix is built once per sort. It uses the data store's temp directory, else the
    // directory of the data store file, else no directory.
    if (tempDirPrefix == null) {
      tempDirPrefix = sortFactory.dataStore.getTempDirName();
      if (tempDirPrefix == null) {
        // use the directory of the data store file as the prefix.
        tempDirPrefix = new File(sortFactory.dataStore.getFileName()).getAbsolutePath();
        int lastPathDelim = tempDirPrefix.lastIndexOf(File.separatorChar);
        if (lastPathDelim > 0) {
          tempDirPrefix = tempDirPrefix.substring(0, lastPathDelim);
        }
        else {
          tempDirPrefix = "";
        }
      }
      if (tempDirPrefix.length() > 0) {
        tempDirPrefix += File.separator;
      }
      // The low 32 bits of the current time in hex and tempFileCounter are added, and each run
      // file is this prefix followed by its run number.
      tempDirPrefix += new StringBuffer("TEMP_").append(Integer.toHexString( (int) System.currentTimeMillis())).append(
          "_").append(tempFileCounter).append("_");
    }
    return tempDirPrefix + runNumber;
  }

  /**
   * Writes the current sort buffer to temporary storage.
   * @param runNumber run number that is being spilled.
   */
  private void spillBuffer(int runNumber, int bufferRowCount, long totalRows) {
    if (sorting) {
      dataSet.statusMessage(13, Res.bundle.format(61, Integer.toString(runNumber), Integer.toString(bufferRowCount), Long.toString(totalRows)));
    }
    tempFileName(runNumber);
    FastBufferedOutputStream stream = null;
    try {
      stream = new FastBufferedOutputStream(new FileOutputStream(tempFileName(runNumber)), IO_BUFFER_SIZE);
      // Rows go out in rowOffsets order, which is sorted order, each preceded by its two length
      // bytes.
      for (int i = 0; i < bufferRowCount; i++) {
        int offset = rowOffsets[i];
        int length = (rowBytes[offset - LENGTH_BYTES] & 0xff) << 8 | rowBytes[offset - 1] & 0xff;
        stream.write(rowBytes, offset - LENGTH_BYTES, length + LENGTH_BYTES);
      }
      stream.close();
    }
    catch (IOException e) {
      if (stream != null) {
        try {
          stream.close();
        }
        catch (IOException ex) {
          DataSetException.IOException(ex);
        }
      }
      DataSetException.IOException(e);
    }
  }

  /**
   * Order the rows by their keys and handle rows with the same key.
   */
  private final int dedupeSorted(int bufferCount) {
    // Finishes the order quickSort leaves behind with an insertion pass that also compacts
    // duplicates. moffset is zero or negative and counts the rows dropped so far, so front +
    // moffset is the next slot to write, and the result shrinks by one for each dropped row.
    int moffset = 0;
    long addr = 0;
    // addDuplicate moves the input cursor, so the value taken here is handed back to
    // goToInternalRow after the pass; the next fill then continues from the same row.
    if (sorting) {
      addr = inputCursor.estimateRowCount(0);
    }
    int front = 0;
    while (++front < bufferCount) {
      int back = front + moffset;
      int offset = rowOffsets[front];
      int compare = 0;
      // Only the key columns are compared, so rows that differ only in appended columns still
      // count as equal. The extra 1 suits the pre-decrementing loop below.
      int length = 1 + rowCursor.writeColumns(rowBytes, offset, keyColumnCount) - offset;
      while (--back > -1) {
        int other = rowOffsets[back];
        int current = offset;
        other--;
        current--;
        int remaining = length;
        while (--remaining > 0) {
          compare = (rowBytes[++other] & 0xFF) - (rowBytes[++current] & 0xFF);
          if (compare != 0) {
            break;
          }
        }
        // remaining is still at least 1 only when a byte differed. A smaller earlier row ends the
        // search; a larger one moves the search to the row before it.
        if (remaining >= 1) {
          if (compare < 0) {
            break;
          }
          continue;
        }
        // Same key
        compare = 0;
        // In a data set sort a duplicate either aborts the sort, when dropDuplicates is set, or is
        // copied to the duplicates table by its input row address.
        if (sorting) {
          if (dropDuplicates) {
            DataStoreException.throwDuplicateData();
          }
          int rowLength = (rowBytes[offset - LENGTH_BYTES] & 0xff) << 8 | rowBytes[offset - 1] & 0xff;
          addDuplicate(Packer.unpackAsciiLongReversed(rowBytes, offset + rowLength - 1));
        }
        if (dropDuplicates) {
          duplicatesFound = true;
        }
        if (unique) {
          moffset--;
          break;
        }
        // Without unique an equal row is kept and placed right after the earlier row with the same
        // key.
        compare = -1;
        break;
      }
      back++;
      // compare is zero here only for a dropped duplicate, which is written nowhere. Otherwise the
      // rows from back up to the write slot move up one and the row goes to back. A row already in
      // place is copied down only when earlier rows were dropped.
      if (compare != 0) {
        int cursor = front + moffset;
        if (back < cursor) {
          while (back < cursor) {
            rowOffsets[cursor] = rowOffsets[--cursor];
          }
          if (compare != 0) {
            rowOffsets[cursor] = offset;
          }
          continue;
        }
        if (moffset < 0) {
          rowOffsets[cursor] = offset;
        }
      }
    }
    if (sorting) {
      inputCursor.goToInternalRow(addr);
    }
    // Number of rows kept, never more than bufferCount.
    return moffset + bufferCount;
  }

  /**
   * Sort the offsets in the offsets[] array upto the size.
   */
  private final void insertionSort(int size) {
    // A row moves only past rows whose keys compare greater, so equal keys keep their order.
    for (int start = 0; ++start < size; ) {
      int datum = start;
      int compare = this.rowOffsets[start];
      for (; --datum > -1 && compareKeys(this.rowOffsets[datum], compare) > 0; ) {

      }
      if (++datum < start) {
        int cursor = start;
        while (datum < cursor) {
          this.rowOffsets[cursor] = this.rowOffsets[--cursor];
        }
        this.rowOffsets[cursor] = compare;
      }
    }
  }

  /**
   * Quicksort with median-of-three sampling and pivot registers.
   */
  private final void quickSort(int left, int right) {
    //  Short ranges are left to the insertion pass
    while (right - left > 4) {
      //  Median-of-three sampling
      int center = (left + right) / 2;
      // Median of three: after these swaps the smallest of the left, center and right rows is at
      // left and the largest at right. Both ends then act as sentinels, so the scans below cannot
      // run past the range.
      if (compareKeys(this.rowOffsets[left], this.rowOffsets[center]) > 0) {
        int swap = this.rowOffsets[left];
        this.rowOffsets[left] = this.rowOffsets[center];
        this.rowOffsets[center] = swap;
      }
      if (compareKeys(this.rowOffsets[left], this.rowOffsets[right]) > 0) {
        int swap = this.rowOffsets[left];
        this.rowOffsets[left] = this.rowOffsets[right];
        this.rowOffsets[right] = swap;
      }
      if (compareKeys(this.rowOffsets[center], this.rowOffsets[right]) > 0) {
        int swap = this.rowOffsets[center];
        this.rowOffsets[center] = this.rowOffsets[right];
        this.rowOffsets[right] = swap;
      }

      // The median moves to right - 1 and becomes the pivot. The scans start at left and right - 1
      // because those slots are already on the correct side.
      int i = left;
      int j = right - 1;
      int swap = this.rowOffsets[center];
      this.rowOffsets[center] = this.rowOffsets[j];
      this.rowOffsets[j] = swap;
      int pivot = this.rowOffsets[j];

      // The pivot's first PREFIX_LENGTH bytes are cached for compareRows. Rows shorter than eight
      // bytes are still read this far; byteLimit keeps PREFIX_LENGTH spare bytes at the end of
      // rowBytes so these reads stay inside the array.
      this.pivotByte0 = (int) rowBytes[pivot] & 0xff;
      this.pivotByte1 = (int) rowBytes[pivot + 1] & 0xff;
      this.pivotByte2 = (int) rowBytes[pivot + 2] & 0xff;
      this.pivotByte3 = (int) rowBytes[pivot + 3] & 0xff;
      this.pivotByte4 = (int) rowBytes[pivot + 4] & 0xff;
      this.pivotByte5 = (int) rowBytes[pivot + 5] & 0xff;
      this.pivotByte6 = (int) rowBytes[pivot + 6] & 0xff;
      this.pivotByte7 = (int) rowBytes[pivot + 7] & 0xff;

      for (; ; ) {
        // The left scan stops at the pivot itself at the latest, because compareRows returns 0
        // when both offsets are equal.
        while (compareRows(this.rowOffsets[++i], pivot) < 0) {
          ;
        }
        while (compareRows(this.rowOffsets[--j], pivot) > 0) {
          ;
        }
        if (i >= j) {
          break;
        }
        int anchor = this.rowOffsets[i];
        this.rowOffsets[i] = this.rowOffsets[j];
        this.rowOffsets[j] = anchor;
      }

      // Puts the pivot into its final place at i.
      int anchor = this.rowOffsets[i];
      this.rowOffsets[i] = this.rowOffsets[right - 1];
      this.rowOffsets[right - 1] = anchor;

      // Recursing into the smaller part and looping on the larger keeps the stack depth
      // logarithmic. Ranges of five rows or fewer are left for insertionSort or dedupeSorted.
      if (i - left > right - i) {
        quickSort(i + 1, right);
        right = i - 1;
      }
      else {
        quickSort(left, i - 1);
        left = i + 1;
      }
    }
  }

  /**
   * Compare a row with the pivot, using the pivot registers for the first bytes.
   */
  private final int compareRows(int store, int pivot) {
    if (store == pivot) {
      return 0;
    }
    int result = 0;
    // In a data set sort there is no length bound: bytes are compared until one differs. This
    // relies on no two different rows in the buffer being byte-identical.
    if (this.sorting) {
      if ( (result = ( (int) rowBytes[store] & 0xff) - pivotByte0) != 0
          || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte1) != 0
          || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte2) != 0
          || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte3) != 0
          || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte4) != 0
          || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte5) != 0
          || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte6) != 0
          || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte7) != 0) {
        return result;
      }
      // The registers matched bytes 0 to 7. store already points at byte 7, and pivot is moved
      // there too, so the loop resumes at byte 8.
      pivot += PREFIX_LENGTH - 1;
      while ( (result = ( (int) rowBytes[++store] & 0xff) - ( (int) rowBytes[++pivot] & 0xff)) == 0) {
      }
    }
    else {
      //  Extract the sizes
      int size = (rowBytes[store - LENGTH_BYTES] & 0xff) << 8 | rowBytes[store - 1] & 0xff;
      // Each length is held in the two big-endian bytes just before its row.
      int compare = (rowBytes[pivot - LENGTH_BYTES] & 0xff) << 8 | rowBytes[pivot - 1] & 0xff;
      int length;
      if (size > compare) {
        length = compare;
      }
      else {
        length = size;
      }
      // The registers are used only when both rows have at least eight bytes. Otherwise the loop
      // starts one byte early so that its pre-increments begin at byte 0.
      if (length >= PREFIX_LENGTH) {
        if ( (result = ( (int) rowBytes[store] & 0xff) - pivotByte0) != 0
            || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte1) != 0
            || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte2) != 0
            || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte3) != 0
            || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte4) != 0
            || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte5) != 0
            || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte6) != 0
            || (result = ( (int) rowBytes[++store] & 0xff) - pivotByte7) != 0) {
          return result;
        }
        // After the eight cached bytes, length - 8 bytes remain; the loop pre-decrements, hence
        // the 7 here.
        length -= PREFIX_LENGTH - 1;
        pivot += PREFIX_LENGTH - 1;
      }
      else {
        store--;
        pivot--;
        length++;
      }
      for (; --length > 0; ) {
        if ( (result = ( (int) rowBytes[++store] & 0xff) - ( (int) rowBytes[++pivot] & 0xff)) != 0) {
          return result;
        }
      }
      // Rows equal over their common length sort shorter first: "ab" against "abc" gives 2 - 3 =
      // -1.
      return size - compare;
    }
    return result;
  }

  /**
   * Compare two byte[] offsets into a byte array.
   */
  private final int compareBytes(byte[] array, int offset1, byte[] contents, int offset2, int length) {
    for (--offset1, --offset2, ++length; --length > 0; ) {
      int left = (int) array[++offset1] & 0xFF;
      int right = (int) contents[++offset2] & 0xFF;
      int difference = left - right;
      if (difference != 0) {
        return difference;
      }
    }
    return 0;
  }

  /**
   * Compare the current rows of two runs.
   */
  private final int compareRuns(SpoolBuffer first, SpoolBuffer second) {
    int offset2 = second.position - 1;
    byte[] beta = second.buffer;
    int offset1 = first.position - 1;
    byte[] alpha = first.buffer;
    int length = first.currentWord;
    if (length > second.currentWord) {
      length = second.currentWord;
    }
    for (length++; --length > 0; ) {
      int difference = ( (int) alpha[++offset1] & 0xff) - ( (int) beta[++offset2] & 0xff);
      if (difference != 0) {
        return difference;
      }
    }
    if (first.currentWord == second.currentWord) {
      return 0;
    }
    if (first.currentWord > second.currentWord) {
      return 1;
    }
    return -1;
  }

  /**
   * Compare two rows in the buffer.
   */
  private final int compareKeys(int store, int pivot) {
    // Same order as compareRows, but without the pivot registers. It can therefore be used before
    // they are loaded, as in the median-of-three step and insertionSort.
    if (store == pivot) {
      return 0;
    }
    int result;
    if (this.sorting) {
      for (--store, --pivot; ; ) {
        result = ( (int) rowBytes[++store] & 0xff) - ( (int) rowBytes[++pivot] & 0xff);
        if (result != 0) {
          break;
        }
      }
    }
    else {
      //  Extract the sizes
      --store;
      // store was moved back one byte, so the length sits at store - 1 and store.
      int size = (rowBytes[store - 1] & 0xff) << 8 | rowBytes[store] & 0xff;
      --pivot;
      int compare = (rowBytes[pivot - 1] & 0xff) << 8 | rowBytes[pivot] & 0xff;
      int length;
      if (size > compare) {
        length = compare + 1;
      }
      else {
        length = size + 1;
      }
      for (; --length > 0; ) {
        result = ( (int) rowBytes[++store] & 0xff) - ( (int) rowBytes[++pivot] & 0xff);
        if (result != 0) {
          return result;
        }
      }
      result = size - compare;
    }
    return result;
  }

  /**
   * Write the sorted rows in the buffer to the writer, with the prefix each shares with the previous row.
   */
  private void emitRows(BlobWriter writer, int bufferCount) {
    int previousOffset = -1;
    for (int i = 0; i < bufferCount; i++) {
      int offset = rowOffsets[i];
      int length = ( (rowBytes[offset - LENGTH_BYTES] & 0xff) << 8) + (rowBytes[offset - LENGTH_BYTES + 1] & 0xff);
      int prefix = 0;
      if (i > 0) {
        // prefix is the number of leading bytes equal to the previous row; the first row has none.
        int previous = previousOffset - 1;
        int current = offset - 1;
        while (rowBytes[++previous] == rowBytes[++current]) {
        }
        prefix = current - offset;
      }

      writer.write(rowBytes, offset, length, prefix);
      previousOffset = offset;
    }
  }

  /**
   * Load the rows of the input that pass the filter into the buffer, each preceded by a
   * two-byte length, and sort them.
   * @param maxOffsets the number of rows that may still be loaded
   * @return the number of rows in the buffer
   */
  private int fillBuffer(long maxOffsets) {
    this.usedBytes = 0;
    int offsetCount = 0;
    boolean canAdd = true;
    RowFilterResponse response = null;
    // On the fill after the first run was spilled, the emptied buffers are reallocated a sixth
    // larger while they stay under nine tenths of the limit. For example, 90,000 bytes under a
    // 120,000 limit request 105,000. Dropping them loses nothing, because their rows are already
    // in run 0.
    if (bufferRowCount > 0 && runCount == 1) {
      int lastByteCapacity = this.byteCapacity;
      int lastIndexCapacity = this.indexCapacity;
      if ( (this.byteCapacity * 10) / 9 < maxSortBuffer) {
        releaseBuffers();
        indexCapacity += indexCapacity / 6;
        allocateBuffers( (long) this.byteCapacity + byteCapacity / 6);
      }
    }
    if (filterListener != null) {
      response = new RowFilterResponse();
    }
    hasMoreRows = true;
    while (hasMoreRows) {
      // usedBytes past byteLimit means the next row might not fit. The buffers are doubled unless
      // capped is set or they already hold a third of the sort memory; otherwise the fill ends and
      // the rows go out as a run.
      if (this.byteLimit < this.usedBytes) {
        if (capped || bufferBytes * 3 >= maxSortBuffer) {
          break;
        }
        byte[] lastRowBuffer = this.rowBytes;
        int[] lastRowOffsets = this.rowOffsets;
        int lastIndexCapacity = indexCapacity;
        int lastByteCapacity = byteCapacity;
        int lastBufferBytes = bufferBytes;
        releaseBuffers();
        this.indexCapacity *= 2;
        allocateBuffers( (long) byteCapacity * 2);
        // allocateBuffers may return no more than before. The old arrays are then kept, and capped
        // stops further attempts.
        if (this.byteCapacity <= lastByteCapacity || this.indexCapacity <= lastIndexCapacity) {
          this.rowBytes = lastRowBuffer;
          this.rowOffsets = lastRowOffsets;
          this.indexCapacity = lastIndexCapacity;
          this.byteCapacity = lastByteCapacity;
          this.bufferBytes = lastBufferBytes;
          capped = true;
          break;
        }
        // The offsets and the used bytes are copied across, so the rows loaded so far keep their
        // offsets.
        System.arraycopy(lastRowOffsets, 0, this.rowOffsets, 0, lastIndexCapacity);
        System.arraycopy(lastRowBuffer, 0, this.rowBytes, 0, this.usedBytes);
        lastRowOffsets = null;
        lastRowBuffer = null;
      }
      if (offsetCount == indexCapacity) {
        if (offsetCount >= indexCapacity) {
          //  Grow by half
          int size = indexCapacity + (indexCapacity >> 1);
          // Never beyond the rows still expected; for example, 500 offsets grow to 750.
          if (size > maxOffsets) {
            size = (int) maxOffsets;
          }
          try {
            int[] newOffsets = new int[ (int) size];
            System.arraycopy(this.rowOffsets, 0, newOffsets, 0, offsetCount);
            this.rowOffsets = newOffsets;
            indexCapacity = size;
          }
          catch (OutOfMemoryError error) {
            //  Keep the current capacity; the buffer is spilled as a run
          }
        }
        // With no room for another offset, the fill ends and the buffer becomes a run.
        if (offsetCount >= indexCapacity) {
          break;
        }
      }
      if (filterListener != null) {
        // The response is reset before each row, so a previous row's answer does not carry over.
        response.ignore();
        filterListener.filterRow(rowReader, response);
        canAdd = response.canAdd();
      }
      if (canAdd) {
        int length;
        // Each row is two big-endian length bytes followed by the joined key and appended columns,
        // and rowOffsets points past the length. A 300-byte row gets 0x01 0x2C. Only the low 16
        // bits of the length are kept.
        int preamble = this.usedBytes;
        this.usedBytes += LENGTH_BYTES;
        this.rowOffsets[offsetCount] = this.usedBytes;
        // maxColumnOrdinal is a column count here; prepareInput incremented it.
        inputCursor.getRowOffsets(maxColumnOrdinal);
        this.usedBytes = rowCursor.copyJoinedRow(inputCursor, sortColumnIndexes, keyColumnCount, sortColumnCount, this.useKeyBuffer, this.rowBytes, this.usedBytes);
        length = this.usedBytes - preamble - LENGTH_BYTES;
        this.rowBytes[preamble] = (byte) (length >> 8);
        this.rowBytes[preamble + 1] = (byte) length;
        offsetCount++;
      }
      else {
        // A filtered-out row lowers both counts, so prepareInput's end test matches the rows
        // actually kept.
        maxOffsets--;
        this.totalRows--;
      }
      hasMoreRows = inputCursor.next();
    }

    //  Sort the array
    if (sortDescriptor != null && offsetCount > 1) {
      // quickSort leaves ranges of five or fewer unsorted. insertionSort finishes them, or
      // dedupeSorted does when duplicate keys must be dropped or flagged.
      quickSort(0, offsetCount - 1);
      if (!unique && !dropDuplicates) {
        insertionSort(offsetCount);
      }
      else {
        offsetCount = dedupeSorted(offsetCount);
      }
    }
    return offsetCount;
  }

  private final Object getSortLock() {
    // A zero-length array serves as the monitor for all sorts.
    if (sortLock == null) {
      sortLock = new SortBuffer[0];
    }
    return sortLock;
  }

  /**
   * Allocate the rowOffsets and rowBytes arrays.
   * @param requestedBufferSize the desired byte size of the rowBytes buffer
   */
  private final void allocateBuffers(long requestedBufferSize) {
    int localBytes = 0;
    int globalBytes = 0;
    synchronized (getSortLock()) {
      this.maxSortBuffer = this.sortFactory.dataStore.getMaxSortBuffer();
      // A request above the limit, or one that is zero or negative, becomes the whole sort memory
      // limit.
      if (requestedBufferSize > this.maxSortBuffer) {
        this.byteCapacity = this.maxSortBuffer;
      }
      else {
        this.byteCapacity = (int) requestedBufferSize;
      }
      if (this.byteCapacity <= 0 || this.byteCapacity > this.maxSortBuffer) {
        this.byteCapacity = this.maxSortBuffer;
      }
      // bufferBytes counts both arrays: the byte buffer plus four bytes per offset.
      this.bufferBytes = this.byteCapacity + this.indexCapacity * 4;

      //  Requests below a tenth of the limit are counted apart from the larger ones.
      int evenLocalLimit = this.maxSortBuffer / 10;
      // Small and large requests draw on separate pools. With a 10,000,000 byte limit, requests
      // under 1,000,000 bytes share 1,000,000, and the rest share 9,000,000.
      int evenGlobalLimit = this.maxSortBuffer - evenLocalLimit;

      //  First push ourselves on the allocation queue.
      enqueue();

      //  Wait until the sorts queued ahead of us leave enough memory.
      boolean multipleThreads = false;
      // Waits while another sort is ahead in the queue. It goes ahead once the memory those sorts
      // hold leaves room for this request in its pool, or when one of them belongs to the same
      // connection.
      while (firstBuffer != this) {
        for (SortBuffer other = firstBuffer; other != this; other = other.nextBuffer) {
          if (other.bufferBytes < evenLocalLimit) {
            localBytes += other.bufferBytes;
          }
          else {
            globalBytes += other.bufferBytes;
          }
          if (other.connection == connection && connection != null) {
            multipleThreads = true;
          }
        }
        if (multipleThreads || (this.bufferBytes < evenLocalLimit ? evenLocalLimit - localBytes > this.bufferBytes
                                : evenGlobalLimit - globalBytes > this.bufferBytes)) {
          break;
        }
        this.waiting = true;
        try {
          SortBuffer last = firstBuffer;
          // Wakes on notifyAll from releaseBuffers or after five seconds. If the head of the queue
          // has not changed meanwhile, releaseStaleBuffers may free its buffers.
          getSortLock().wait(5000);
          this.waiting = false;
          if (last == firstBuffer) {
            releaseStaleBuffers();
          }
        }
        catch (InterruptedException e) {
          DataSetException.throwExceptionChain(e);
        }
      }

      //  Shrink the request to the memory left by the other sorts
      if (this.bufferBytes > evenLocalLimit && this.bufferBytes > evenGlobalLimit - globalBytes) {
        // A large request is cut to the memory left in the large pool, but never below a tenth of
        // the limit. The index gets two offsets per row slot: 1,000,000 bytes with maxRowSize 98
        // give 20,000 offsets, leaving 920,000 bytes for rows.
        this.maxSortBuffer = evenGlobalLimit - globalBytes;
        if (this.maxSortBuffer < evenLocalLimit) {
          this.maxSortBuffer = evenLocalLimit;
        }
        this.bufferBytes = this.maxSortBuffer;
        byteCapacity = this.maxSortBuffer;
        indexCapacity = this.maxSortBuffer / (this.maxRowSize + LENGTH_BYTES) * 2;
        byteCapacity -= indexCapacity * 4;
      }

      //  Try to allocate buffers.  Repeat until we allocate them or give up.
      while (rowBytes == null) {
        try {
          // On OutOfMemoryError both arrays are halved and the allocation is retried. It gives up
          // once the byte buffer could not hold two maximal rows with their lengths plus
          // PREFIX_LENGTH, which is 212 bytes for maxRowSize 100.
          rowOffsets = new int[indexCapacity];
          rowBytes = new byte[byteCapacity];
        }
        catch (OutOfMemoryError error) {
          //  Halve the buffers and retry.
          rowOffsets = null;
          rowBytes = null;
          this.indexCapacity /= 2;
          this.byteCapacity /= 2;
          this.maxSortBuffer = this.byteCapacity;
          if (this.byteCapacity < 2 * (this.maxRowSize + LENGTH_BYTES) + PREFIX_LENGTH) {
            throw error; //  Too low to handle
          }
        }
      }
    }
    int overflow = LENGTH_BYTES + maxRowSize + PREFIX_LENGTH;
    // byteLimit leaves room for one maximal row, its length bytes and the PREFIX_LENGTH bytes the
    // pivot registers may read. While usedBytes stays at or below it, fillBuffer can always add
    // one more row.
    this.byteLimit = this.byteCapacity - overflow;
  }

  /**
   * Releases the buffers of the first sort in the queue if its connection is closed,
   * uses another registry in a read-only transaction, or is in another transaction.
   */
  private final void releaseStaleBuffers() {
    // Only the head of the queue is checked, and never this sort itself.
    SortBuffer first = firstBuffer;
    synchronized (getSortLock()) {
      if (first != this) {
        DataStoreConnection otherConnection = first.connection;
        if (otherConnection != null) {
          if (!otherConnection.open) {
            first.releaseBuffers();
          }
          else if (otherConnection.hasLockedTx()) {
            if (otherConnection.isReadOnlyTx()) {
              if (otherConnection.registry != sortFactory && sortFactory != null) {
                first.releaseBuffers();
              }
            }
            else if (txStamp != otherConnection.txSequence) { // transaction mismatch
              first.releaseBuffers();
            }
          }
        }
      }
    }
  }

  /**
   * Returns an approximate number of bytes available for sorting.
   * @param registry the connection whose data store limits the sort memory
   * @return the number of bytes that can be used for sorts
   */
  static int availableMemory(DataStoreConnection registry) {
    int bytesAvailable = registry.dataStore.getMaxSortBuffer();
    for (SortBuffer buffer = firstBuffer; buffer != null; buffer = buffer.nextBuffer) {
      // Sorts still waiting for buffers are not counted against the limit.
      if (!buffer.waiting) {
        bytesAvailable -= buffer.bufferBytes;
      }
    }
    return bytesAvailable;
  }

  /**
   * Removes this instance from the global sort buffer queue, wakes waiting sorts
   * and drops the buffers.
   */
  private final void releaseBuffers() {
    // Unlinks this sort from the queue and wakes the waiting sorts. The arrays are dropped even
    // when this sort was not queued.
    synchronized (getSortLock()) {
      if (firstBuffer != null) {
        SortBuffer last = null;
        SortBuffer working = firstBuffer;
        for (; working != null && working != this; working = working.nextBuffer) {
          last = working;
        }
        if (working != null) {
          // release its memory for use by other operations

          if (last == null) {
            firstBuffer = firstBuffer.nextBuffer;
          }
          else if (working.nextBuffer != null) {
            last.nextBuffer = working.nextBuffer;
          }
          else {
            last.nextBuffer = null;
          }
          // One notifyAll wakes every waiter, so the scan stops at the first waiter found.
          for (working = firstBuffer; working != null; working = working.nextBuffer) {
            if (working.waiting) {
              getSortLock().notifyAll();
              break;
            }
          }
        }
      }
    }
    this.rowOffsets = null;
    this.rowBytes = null;
  }

  /**
   * Adds this instance to the global sort buffer queue in the last position.
   * This method is <i>always called from a synchronized block</i> so
   * we don't have to synchronize here.
   */
  private final void enqueue() {
    // The caller must hold sortLock.
    this.nextBuffer = null;
    SortBuffer last = findTail();
    if (last == null) {
      firstBuffer = this;
    }
    else {
      last.nextBuffer = this;
    }
    return;
  }

  /**
   * Searches the global sort buffer queue to find buffer that is last in queue.
   * This method is <i>always called from a synchronized block</i>
   */
  private final SortBuffer findTail() {
    SortBuffer tail = null;
    for (SortBuffer other = firstBuffer; other != null; other = other.nextBuffer) {
      tail = other;
    }
    return tail;
  }

  /**
   * Position the input to the beginning, allocate the buffer and load the rows,
   * spilling runs to temporary files when the buffer fills.
   */
  private final void prepareInput() {
    // Each sort gets its own counter value in its temp file names.
    tempFileCounter++;
    try {
      this.totalRows = inputCursor.getRowCount();
    }
    catch (DataSetException e) {
      //  Row count not available
      this.totalRows = -1;
    }
    if (this.totalRows < 0) {
      // With the row count unknown, the offsets array is sized from the estimate: 500 when there
      // is none, never below 20 and never above Integer.MAX_VALUE.
      this.totalRows = Integer.MAX_VALUE;
      long estimate = inputCursor.getEstimatedRowCount();
      if (estimate < 0) {
        indexCapacity = 500;
      }
      else if (estimate < 20) {
        indexCapacity = 20;
      }
      else if (estimate > Integer.MAX_VALUE) {
        indexCapacity = Integer.MAX_VALUE;
      }
      else {
        //  Maximum size for the offsets array
        indexCapacity = (int) estimate;
      }
    }
    else if (this.totalRows > Integer.MAX_VALUE) {
      indexCapacity = Integer.MAX_VALUE;
    }
    else {
      //  Maximum size for the offsets array
      indexCapacity = (int) this.totalRows;
    }
    long requestedBufferSize = 0;
    maxRowSize = rowCursor.getRowSizeHint();

    // see if we can get a good row size hint so we can prime our buffer

    int fixedRowSize = inputCursor.getFixedRowSize();
    if (fixedRowSize > 0) {
      if (fixedRowSize < maxRowSize) {
        // A fixed row size below the hint is used with a ninth added, so 90 bytes give 100.
        maxRowSize = (fixedRowSize * 10) / 9;
      }
    }

    //  Compute the size of the buffer.
    requestedBufferSize = ((long) indexCapacity + 1) * (maxRowSize + LENGTH_BYTES) + PREFIX_LENGTH + 1;
    // For 1,000 rows of at most 98 bytes the request is 1,001 * 100 + 9 = 100,109 bytes;
    // allocateBuffers may still cut it.
    allocateBuffers(requestedBufferSize);

    // From here on maxColumnOrdinal is a column count, not an ordinal.
    maxColumnOrdinal++;

    //  Process the input
    long beginningRow = 0;
    runCount = 0;
    boolean loading = inputCursor.first();
    if (loading) {
      for (; ; ) {
        bufferRowCount = fillBuffer(this.totalRows - beginningRow);
        beginningRow += bufferRowCount;
        // Loading ends when every counted row is in or the input has no more rows; otherwise the
        // buffer was full.
        if (beginningRow >= this.totalRows || !hasMoreRows) {
          break;
        }
        //  Spool a run
        if (!this.canGrow) {
          // Without canGrow the rows must fit in memory, so a full buffer fails here.
          throw new OutOfMemoryError();
        }

        if (cancelled) {
          throwCancelled();
        }

        spillBuffer(runCount++, bufferRowCount, totalRows);
      }

      //  Spool the final run if there was one spooled
      if (runCount > 0 && bufferRowCount > 0) {
        // With no spilled run the rows stay in rowBytes for the caller; otherwise the last buffer
        // becomes the final run.
        spillBuffer(runCount++, bufferRowCount, totalRows);
      }
    }
    return;
  }

  /**
   * Close the SpoolBuffers and release the buffers.
   */
  final void releaseRuns() {
    // Deletes every spool file still open, then gives back the buffers.
    while (this.runHead != null) {
      this.runHead.closeAndDelete();
      this.runHead = this.runHead.nextBuffer;
    }
    this.releaseBuffers();
    return;
  }

  /**
   * Close the output storage and the buffers.
   */
  private final void closeStorage() {
    // Only a data set sort owns the output stream and drops it.
    if (this.storage != null && this.sorting) {
      sortFactory.dropStream(connection, dataSet.getSchemaStoreName(), this.storage);
    }
    this.storage = null;
    this.releaseRuns();
    return;
  }

  /**
   * Sort the rows of a dataset into a new index.
   * @param registry the connection requesting the sort
   * @param sortFactory creates the output storage
   * @param dataSet the StorageDataSet whose rows are sorted
   * @param ordering the sort order
   * @param responder optional row filter
   * @param inputRow the row passed to the filter
   * @param inputRowVariants row variants for the filter
   * @param first passed to the output storage and index
   * @param last passed to the output storage and index
   * @return the index returning the rows in the requested order
   */
  StoreIndex openSorted(DataStoreConnection registry, ColumnFactory sortFactory, StorageDataSet dataSet, SortDescriptor ordering, RowFilterListener responder, DataRow inputRow, RowVariant[] inputRowVariants, int first, int last) {
    canGrow = true;
    IndexCursor rowSet = null;
    // The data set's monitor is held for the whole sort.
    synchronized (dataSet) {
      MatrixData.setConstraintName(dataSet, ordering);
      this.dataSet = dataSet;
      connection = registry;
      this.sortFactory = sortFactory;
      filterListener = responder;
      rowReader = inputRow;
      rowVariants = inputRowVariants;
      sortDescriptor = ordering;
      unique = ordering == null ? false : ordering.isUnique();

      useKeyBuffer = true;
      sorting = true;
      String[] keys = ColumnFactory.getSortKeys(ordering);
      sortColumnCount = keys.length;
      keyColumnCount = sortColumnCount;
      sortColumnIndexes = new int[sortColumnCount];

      StoreDataSet storeSet = StoreDataSet.getStoreData(dataSet);
      DataStoreCursor source = ( (StoreTable) storeSet).cursor.getBlobTableOrFail();

      // Rows are read through a new cursor over the table's buffer. The filter sees them through a
      // StoreFilterRow tied to that cursor, which replaces inputRow.
      inputCursor = new DataStoreCursor(source, ( (Cursor) source).buffer);
      StoreFilterRow filterRow = new StoreFilterRow(dataSet);
      filterRow.rowSource = (DataStoreCursor) inputCursor;
      rowReader = filterRow;
      // Registers this sort as the data set's LoadCancel, so cancelLoad can stop it.
      storeSet.setLoadCancel(dataSet, this);
      try {
        storage = sortFactory.createStream( (registry != null ? registry
                                  : dataSet != null ? (DataStoreConnection) dataSet.getStore() : null), storeSet.schema,
                                 ordering, responder, first, last, -16377
                                 , storeSet.sessionHolder);
        rowCursor = storage.getBuffer();
        maxColumnOrdinal = -1;
        for (int dx = 0; dx < keys.length; dx++) {
          sortColumnIndexes[dx] = storeSet.mapColumnIndex(dataSet.getColumn(keys[dx]).getOrdinal());
          if (sortColumnIndexes[dx] > maxColumnOrdinal) {
            maxColumnOrdinal = sortColumnIndexes[dx];
          }
          if (sortColumnIndexes[dx] < 0) {
            //  A column in the sort order is not part of the store.
            DataStoreException.throwColumnNeedsRestructure(dataSet.getColumn(keys[dx]));
          }
        }
        // An empty input skips loading, and the index is built over empty storage.
        if (inputCursor.getRowCount() != 0) {
          //  Load the data into staging buffers and spool runs if necessary.
          inputCursor.findPosition(0);
          prepareInput();
          BlobWriter writer = new BlobWriter();
          writer.start(storage, ( (StreamCursor) storage).rowType);
          if (runCount < 1) {
            emitRows(writer, bufferRowCount);
          }

          //  Release the row buffers before merging.
          rowBytes = null;
          // The merge reads through the run buffers, so the row arrays are dropped here; the queue
          // entry stays until releaseRuns.
          rowOffsets = null;
          if (this.runCount > 0) {
            writeSortedRows(writer, runCount);
          }
          writer.finish();
        }

        //  Empty the duplicate rows in the data set with events disabled.
        if (this.duplicates != null) {
          duplicates.findPosition(0);
          dataSet.enableDataSetEvents(false);
          do {
            storeSet.emptyRow(this.duplicates.getInternalRow(0));
          }
          while (duplicates.next());
          dataSet.enableDataSetEvents(true);
        }

        String filterName = null;
        if (responder != null) {
          filterName = responder.getClass().getName();
        }
        rowSet = new IndexCursor(storeSet.schema, storeSet, storage, filterName, responder, ordering, first, last);
      }
      catch (IOException e) {
        closeStorage();
        DataSetException.IOException(e);
      }
      finally {
        // Any failure before rowSet exists drops the output stream and the runs.
        if (rowSet == null) {
          closeStorage();
        }
      }
      releaseRuns();
    }
    return rowSet;
  }

  /**
   * Return the position in the sort key of a column that can be reused as an appended column,
   * or -1.
   */
  private final int findSortIndex(Column test, int ordinal, Locale locale) {
    // An appended column reuses a key position only if it is the same column and ascending. For
    // the listed types the key must also hold at least its precision, and a precision below 1
    // never qualifies.
    for (int dx = 0; dx < sortColumnCount; dx++) {
      int ox = sortColumnIndexes[dx];
      if (ordinal == ox) {
        //  Check for compatibility
        if (sortDescriptor.isDescending(dx)) {
          //  Cannot be descending
          return -1;
        }
        if (!caseSensitive && test.getDataType() == 16) {
          //  Case-insensitive strings cannot be reused
          return -1;
        }
        //  Check precision
        switch (test.getDataType()) {
          case 12:
          case 16:
          case 17:
          case 18:
          if (inputCursor.getKeyElement(ox).getPrecision() < test.getPrecision()
              || test.getPrecision() < 1) {
            //  Won't be large enough
            return -1;
          }
        }
        return dx;
      }
    }
    return -1;
  }

  /**
   * Sort the input rows into key order and return a cursor over the sorted rows.
   * The keys can be compared one byte at a time without conversion.
   */
  final StoreCursor createCursor() {
    //  Find the key columns in the row buffers
    if (keyOrdinals == null) {
      String[] keys = sortDescriptor.getKeys();
      keyColumnCount = keys.length;
      sortColumnIndexes = new int[keyColumnCount + appendColumns.length];
      int found = 0;
      maxColumnOrdinal = -1;
      search:
          for (int dx = 0; dx < columns.length; dx++) {
        for (int kx = 0; kx < keys.length; kx++) {
          // Keys are matched by name, ignoring case. sortColumnCount grows with each match, so it
          // must start at zero.
          if (columns[dx].getColumnName().equalsIgnoreCase(keys[kx])) {
            sortColumnCount++;
            sortColumnIndexes[kx] = dx;
            if (dx > maxColumnOrdinal) {
              maxColumnOrdinal = dx;
            }
            if (++found == keys.length) {
              break search;
            }
          }
        }
      }
    }
    else {
      //  Key ordinals supplied by the caller.
      keyColumnCount = keyOrdinals.length;
      sortColumnCount = keyColumnCount;
      sortColumnIndexes = new int[keyColumnCount + appendColumns.length];
      maxColumnOrdinal = -1;
      for (int i = 0; i < keyColumnCount; i++) {
        int columnOrdinal = keyOrdinals[i];
        sortColumnIndexes[i] = columnOrdinal;
        if (columnOrdinal > maxColumnOrdinal) {
          maxColumnOrdinal = columnOrdinal;
        }
      }
    }

    appendMap = new int[appendColumns.length];
    boolean[] keySpots = new boolean[sortColumnIndexes.length];

    //  Check to see if the columns to be appended are included in the key
    for (int dx = 0; dx < appendColumns.length; dx++) {
      Column test = appendColumns[dx];
      int ordinal;
      for (ordinal = 0; ordinal < columns.length; ordinal++) {
        // The appended column is found by identity, not by name.
        if (columns[ordinal] == test) {
          break;
        }
      }
      Locale locale = sortDescriptor.getLocale();
      if (locale == null && test.getLocale() != null) {
        locale = test.getLocale();
      }
      int kx = findSortIndex(test, ordinal, locale);
      // A reusable key column holds the appended value; otherwise the column is added after the
      // key columns.
      if (kx > -1) {
        // appendMap[dx] will be the position in the joined key in sort order

        appendMap[dx] = kx;
        keySpots[kx] = true;
      }
      else {
        if (ordinal > maxColumnOrdinal) {
          maxColumnOrdinal = ordinal;
        }
        // appendMap[dx] will be the position in the joined key in sort order

        appendMap[dx] = sortColumnCount;
        keySpots[sortColumnCount] = true;
        sortColumnIndexes[sortColumnCount] = ordinal; /* The position in the stored buffer.*/

        sortColumnCount++;
      }
    }

    //  Create a codec for each sort column.
    ColumnCodec[] sortCodecs = new ColumnCodec[sortColumnCount];
    int appendIX = -1;
    ColumnCodec[] appendCodecs;
    // When every sort column is an appended column, both codec arrays are the same array.
    if (sortColumnCount == appendColumns.length) {
      appendCodecs = sortCodecs;
    }
    else {
      appendCodecs = new ColumnCodec[appendColumns.length];
    }
    for (int dx = 0; dx < sortColumnCount; dx++) {
      int ordinal = sortColumnIndexes[dx];
      Column test = columns[ordinal];
      sortCodecs[dx] = ColumnFactory.createCodec(test,
                                               dx < keyColumnCount,
                                               caseSensitive,
                                               keySpots[dx] ? test.getMaxInline() : maxInlineLength,
                                               sortDescriptor.isCaseInsensitive(),
                                               dx < keyColumnCount ? sortDescriptor.isDescending(dx) : false,
                                               sortDescriptor.getLocale(),
                                               null,
                                               inputCursor.getKeyElement(ordinal).getKeyType(),
                                               sortFactory.dataStore.sortOptions,
                                               sortFactory.dataStore.stringOptions,
                                               true,
                                               false);
      if (appendCodecs != sortCodecs && keySpots[dx]) {
        appendCodecs[++appendIX] = sortCodecs[dx];
      }
    }

    sortFactory.blobify(4096, appendCodecs, appendColumns, null);

    //  Compute the key length.
    int warning = 0;
    // warning is the summed maximum key length; keyOffset adds the appended columns' maximum
    // lengths to it.
    for (int dx = 0; dx < keyColumnCount; dx++) {
      warning += sortCodecs[dx].getMaxLength();
    }
    int keyOffset = warning;

    //  Append the other columns
    for (int dx = keyColumnCount; dx < sortCodecs.length; dx++) {
      keyOffset += sortCodecs[dx].getMaxLength();
    }

    OffsetTableReader offsets = new OffsetTableReader();

    //  Cursor over the rows held in memory.
    StoreCursor buffer = new StoreCursor(warning, keyColumnCount, sortCodecs, -1, offsets, keyOffset,
                                         null, ( (Cursor) inputCursor).stringEncoder, ( (Cursor) inputCursor).stringDecoder,
                                         4096,
                                         this.appendMap, this.appendColumns, this);
    buffer.blobSource = dataSource;
    buffer.temporary = true;
    rowCursor = buffer;
    //  Runs and buffers are released if no cursor is returned.
    boolean clone = true;

    //  Process the rows to be cached
    try {
      prepareInput();
      // Without runs the cursor reads rowBytes and rowOffsets directly, so they are not released
      // here.
      if (this.runCount < 1) {
        offsets.attachBuffer(this.rowBytes, 0, this.rowOffsets, bufferRowCount);
        clone = false;
        return buffer;
      }

      //  Clear the row buffer and allow the cursor to regenerate it.
      this.rowBytes = null;
      this.rowOffsets = null;

      //  Perform merges of runs prior to the last pass.
      flushRuns();

      //  The last merge pass is read through this cursor
      ByteCursor rowBuffer = new ByteCursor(this);
      StoreCursor mergeCursor = new StoreCursor(warning, keyColumnCount, sortCodecs, -1, rowBuffer, keyOffset,
          null, ( (Cursor) inputCursor).stringEncoder, ( (Cursor) inputCursor).stringDecoder, 4096,
          this.appendMap, this.appendColumns, this);
      mergeCursor.blobSource = dataSource;
      mergeCursor.temporary = true;
      clone = false;
      return mergeCursor;
    }
    finally {
      // clone is cleared before each return, so runs are released only when an exception leaves
      // this method.
      if (clone) {
        releaseRuns();
      }
    }
  }

  /**
   * Prepare a sort of a cursor's rows.
   * @param registry the connection requesting the sort
   * @param sortFactory creates temporary storage
   * @param cursor the rows to be sorted
   * @param columns the columns of the input rows
   * @param appendColumns columns to be appended to the key
   * @param sortDescriptor the primary and secondary key elements
   * @param keyOrdinals key column positions, or null to look the keys up by name
   * @param columnOrdinals column positions
   * @param responder optional row filter
   * @param inputRow the row passed to the filter
   * @param inputRowVariants row variants for the filter
   * @param first not used here
   * @param last not used here
   * @param dataSource blob source attached to the generated cursors
   * @param caseSensitive true if case sensitivity is required for compares
   * @param maxInlineLength inline length for sort columns that are not appended columns
   * @param dropDuplicates whether duplicate keys are rejected or flagged
   * @param canGrow allows spilling runs to temporary files
   */
  final void initCursor(DataStoreConnection registry,
                        ColumnFactory sortFactory,
                        Cursor cursor,
                        Column[] columns,
                        Column[] appendColumns,
                        SortDescriptor sortDescriptor,
                        int[] keyOrdinals,
                        int[] columnOrdinals,
                        RowFilterListener responder,
                        DataRow inputRow,
                        RowVariant[] inputRowVariants,
                        int first,
                        int last,
                        BlobBlock dataSource,
                        boolean caseSensitive, int maxInlineLength,
                        boolean dropDuplicates,
                        boolean canGrow) {
    //  Get the working tx sequence.
    this.connection = registry;
    // The transaction is started before txSequence is read, so txStamp matches the sequence that
    // releaseStaleBuffers compares.
    if (registry.hasLockedTx()) {
      registry.ensureTxStarted();
    }
    txStamp = registry.txSequence;
    this.sortFactory = sortFactory;
    inputCursor = cursor;

    this.columns = columns;
    this.appendColumns = appendColumns;
    this.filterListener = responder;
    this.rowReader = inputRow;
    this.rowVariants = inputRowVariants;

    this.sortDescriptor = sortDescriptor;
    this.unique = sortDescriptor == null ? false : sortDescriptor.isUnique();
    this.keyOrdinals = keyOrdinals;
    this.columnOrdinals = columnOrdinals;
    this.dataSource = dataSource;
    this.dropDuplicates = false;
    duplicatesFound = false;
    this.caseSensitive = caseSensitive;
    this.maxInlineLength = maxInlineLength;
    this.dropDuplicates = dropDuplicates;
    this.canGrow = canGrow;
  }

  /**
   * Prepare a sort of a cursor's rows with default settings.
   * @param registry the connection requesting the sort
   * @param sortFactory creates temporary storage
   * @param cursor the rows to be sorted
   * @param columns the columns of the input rows
   * @param appendColumns columns to be appended to the key
   * @param sortDescriptor the key elements
   * @param dataSource blob source attached to the generated cursors
   */
  final void initDefaultCursor(DataStoreConnection registry, ColumnFactory sortFactory, Cursor cursor, Column[] columns, Column[] appendColumns,
                               SortDescriptor sortDescriptor,
                               BlobBlock dataSource) {
    // Defaults: no key ordinals, filter or row variants; case-insensitive compares, inline length
    // 64, dropDuplicates off and spilling allowed.
    initCursor(registry, sortFactory, cursor, columns, appendColumns, sortDescriptor, null, null, null, null, null,
               14, 17, dataSource, false, 64, false, true);
    return;
  }
}
//  class SortBuffer
