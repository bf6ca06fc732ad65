/*
 * Finds rows of a data cursor whose columns equal a set of locate values, by searching the data
 * set's temp buffer, held here as locateIndex. first sorts the locate ordinals, packs the matching
 * values into a reusable key buffer and searches from position 0, while next and prior search
 * forward or backward from currentRow with other seek modes. Each successful move calls newGen on
 * the data cursor. init attaches the data cursor's codecs and row variants so this cursor reads
 * that cursor's row values.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

public class SqlLocateCursor extends SqlNavCursor
{

  private StreamView dataCursor;
  private StreamView locateIndex;
  public RowVariant[] locateValues;
  public int[] locateOrdinals;
  /**
   * Position of the current match in locateIndex; a negative search result means no match, and
   * first sets it to Long.MAX_VALUE when the key cannot be packed.
   */
  private long currentRow;
  private byte[] keyBuffer;
  private int[] sortedOrdinals;
  private RowVariant[] sortedValues;
  private String[] keyColumnNames;
  private DataStoreConnection connection;
  private ConnectionRegistry keyStore;

  /**
   * Names follow locateOrdinals in the caller's order, not the sorted order used for searching,
   * and are cached after the first call.
   */
  public String[] getKeyColumnNames()
  {
    Column[] columns = getColumns();
    if (keyColumnNames == null)
    {
      keyColumnNames = new String[locateOrdinals.length];
      for (int ii = 0; ii < keyColumnNames.length; ii++)
        keyColumnNames[ii] = columns[locateOrdinals[ii]].getColumnName();
    }
    return keyColumnNames;
  }

  public SqlLocateCursor sqlLocateCursor()
  {
    return ((RowFormat)dataCursor.storageDataSet).pageState == null ? null : this;
  }

  public void provideFieldBytes(int indexOrdinal, int uintByteSize)
  {
    dataCursor.provideFieldBytes(indexOrdinal, uintByteSize);
  }

  protected void getRowOffsets(int uintByte)
  {
    dataCursor.getRowOffsets(uintByte);
  }

  public Column[] getColumns()
  {
    return dataCursor.getColumns();
  }

  public void close()
  {
    super.close();
    dataCursor.close();
  }

  /**
   * Return the data cursor's internal row.
   */

  public long getThisInternalRow(int uintByteSize)
  {
    return dataCursor.getThisInternalRow(uintByteSize);
  }

  /**
   * Return the row count when it is not positive, else -1.
   * @return the row count when it is not positive, else -1
   */
  public long getRowCount()
  {
    // A data cursor with rows reports -1, so only a zero or negative count passes through: 0 gives
    // 0, 12 gives -1.
    long count = dataCursor.getRowCount();
    return count <= 0 ? count : -1;
  }

  /**
   * Return the estimated row count.
   * @return the estimated row count
   */
  public long getEstimatedRowCount()
  {
    // Assumes about a fifth of the rows match: 100 rows give 20, and 5 or fewer rows give 1.
    long count = dataCursor.getRowCount();
    return count > 5 ? count / 5 : 1;
  }

  public final void init()
  {
    int elementCount = dataCursor.getColumnCount();
    ColumnCodec[] keyElements = new ColumnCodec[elementCount];
    RowVariant[] rowVariants = new RowVariant[elementCount];

    for (int ii = 0; ii < elementCount; ii++)
    {
      rowVariants[ii] = dataCursor.getRowVariant(ii);
      keyElements[ii] = dataCursor.getKeyElement(ii);
    }

    attachRowsNoBuffer(keyElements, rowVariants, ((Cursor)dataCursor).stringEncoder, ((Cursor)dataCursor).stringDecoder);
  }

  public boolean prior()
  {
    locateIndex.setSeekMode(132, -1);
    currentRow = locateIndex.storageDataSet.search(locateIndex, currentRow,
        132, null);
    if (currentRow < 0)
      return false;

    dataCursor.newGen();
    return true;
  }

  public boolean next()
  {
    // Stops without searching once the next position reaches locateIndex's row count.
    if (++currentRow >= locateIndex.getRowCount())
      return false;

    locateIndex.setSeekMode(130, -1);
    currentRow = locateIndex.storageDataSet.search(locateIndex, currentRow,
        130, null);

    if (currentRow < 0)
      return false;

    dataCursor.newGen();
    return true;
  }

  public boolean first()
  {
    // sortOrdinals must run before allocateKeyBuffer, which sizes the buffer from sortedOrdinals.
    sortOrdinals();
    allocateKeyBuffer();

    try
    {
      locateIndex.packVariantsInto(sortedOrdinals, keyBuffer, sortedValues, 0, sortedOrdinals.length, false);
    }

    catch (DataStoreException de)
    {
      // Error 2029 ends the search with no row; every other error code is rethrown.
      switch (de.getErrorCode())
      {
        case 2029:
          currentRow = Long.MAX_VALUE;
          return false;

        default:
          throw de;
      }
    }

    locateIndex.setSeekMode(32, -1);

    currentRow = locateIndex.storageDataSet.search(
        locateIndex, 0, 32, null);

    if (currentRow < 0)
      return false;

    dataCursor.newGen();
    return true;
  }

  /**
   * Sort the locate ordinals ascending, copying them before the first swap.
   */
  private final void sortOrdinals()
  {
    // Insertion sort that runs only on the first call; later calls keep the sorted arrays already
    // built.
    if (sortedOrdinals == null)
    {
      sortedOrdinals = locateOrdinals;
      sortedValues = locateValues;

      for (int ii = 1; ii < locateOrdinals.length; ii++)
        for (int jj = ii; jj > 0 && sortedOrdinals[jj] < sortedOrdinals[jj - 1]; --jj)
        {
          // The caller's arrays are copied at the first swap, so they stay unchanged; input
          // already in order is shared, not copied. Example: ordinals {3,1} are copied, then
          // swapped to {1,3}, with their values swapped alongside.
          if (sortedOrdinals == locateOrdinals)
          {
            sortedOrdinals = new int[locateOrdinals.length];
            sortedValues = new RowVariant[locateOrdinals.length];
            for (int kk = 0; kk < locateOrdinals.length; kk++)
            {
              sortedOrdinals[kk] = locateOrdinals[kk];
              sortedValues[kk] = locateValues[kk];
            }
          }
          int swapi = sortedOrdinals[jj];
          sortedOrdinals[jj] = sortedOrdinals[jj - 1];
          sortedOrdinals[jj - 1] = swapi;
          RowVariant swapvv = sortedValues[jj];
          sortedValues[jj] = sortedValues[jj - 1];
          sortedValues[jj - 1] = swapvv;
        }
    }
  }

  final int getFixedRowSize()
  {
    return dataCursor.getFixedRowSize();
  }

  private final void allocateKeyBuffer()
  {
    if (keyBuffer == null)
    {
      // Sums the maximum encoded length of each located column, for example 8 and 20 bytes give a
      // 28-byte buffer, allocated once.
      int keySize = 0;

      for (int ii = 0; ii < sortedOrdinals.length; ii++)
      {
        keySize += ((Cursor)locateIndex).elements[locateIndex.firstColumn + sortedOrdinals[ii]].getMaxLength();
      }
      keyBuffer = new byte[keySize];
    }
  }

  SqlLocateCursor(DataStoreConnection connection, StreamView keyedAccessor,
                  int[] locateOrdinals, RowVariant[] locateValues)
  {
    dataCursor = keyedAccessor;
    // Searches run on the storage data set's temp buffer, not on the data cursor itself.
    locateIndex = keyedAccessor.storageDataSet.tempBuffer;
    this.locateOrdinals = locateOrdinals;
    this.locateValues = locateValues;
    keyStore = ((StoreNode)keyedAccessor.storageDataSet).store;
    this.connection = connection;
  }
}
