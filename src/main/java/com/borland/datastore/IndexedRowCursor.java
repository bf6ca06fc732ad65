/*
 * Index cursor over a StoreDataSet that searches and positions through the inherited rowStore and
 * the leftBound key. loadSearchValues must run before locate, because it fills the key, passing
 * the values through the dataset's applyRestructure when a projection is set. The positioning
 * calls synchronize on the dataset, which the constructor stores as both lock and index, and copy
 * rowStore.currentValue into internalRow.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

class IndexedRowCursor extends StoreIndex {
  private int currentIndex;
  private long cachedRow;
  private int rowIndex;
  StoreDataSet index;
  Object lock;

  int findPosition(PageCursor page) {
    return super.leftBound.compare(page.data, page.sourcePos, ((RowBuffer)page).mark);
  }

  public void close() {
    if (this.rowStore != null) {
      this.rowStore.dispose();
    }

  }

  /**
   * When the first locate column is auto-increment, an exact seek on the key's long value returns
   * that row number or -1. Otherwise the partial-search column, if any, is mapped to the dataset's
   * column index before the left bound searches from startRow.
   */
  public final long locate(long startRow, int options) {
    if (super.locateColumns[0].isAutoIncrement()) {
      if (this.rowStore.seekExact(super.keyVariants[0].getAsLong())) {
        return this.rowStore.currentRowNumber;
      } else {
        return -1L;
      }
    } else {
      int partialColumn = -1;
      if (super.locatePartialIndex > -1) {
        partialColumn = this.index.mapColumnIndex(super.locateColumns[super.locatePartialIndex].getOrdinal());
      }

      super.leftBound.setPartialSearch(options, partialColumn);
      return this.rowStore.search(super.leftBound, startRow, options, this);
    }
  }

  /**
   * Clears the partial and case-insensitive settings so the next locate is a full search.
   */
  final void resetSearch() {
    super.locatePartialIndex = -1;
    super.locateCaseInsensitive = false;
  }

  public final void loadSearchValues(Column[] columns, RowVariant[] values) {
    if (((AbstractRowSet)this.index).projection != null) {
      values = this.index.applyRestructure(values);
    }

    super.loadSearchValues(columns, values);
    super.leftBound.loadKey(super.columnOrdinals, null, super.keyVariants, 0, super.columnOrdinals.length, false);
  }

  /**
   * Seeks relative to the store's current row number and returns the row reached.
   */
  public final long findClosest(long row) {
    synchronized(this.lock) {
      this.findClosest(row, this.rowStore.currentRowNumber);
      return this.rowStore.currentRowNumber;
    }
  }

  public final long findClosest(long row, long currentRow) {
    synchronized(this.lock) {
      this.rowStore.seekTo(row, currentRow);
      super.internalRow = this.rowStore.currentValue;
      return this.rowStore.currentRowNumber;
    }
  }

  public final void setStatus(long row, int status) {
    this.rowStore.storeRow(row, status);
  }

  /**
   * An empty store gives status 0; otherwise the store moves to the row and the status comes from
   * the right bound.
   */
  public int getStatus(long row) {
    synchronized(this.lock) {
      if (this.rowStore.getPosition() < 1) {
        return 0;
      } else {
        this.rowStore.ensureRow(row);
        return super.rightBound.getRowStatus();
      }
    }
  }

  /**
   * Positions on the row and returns the store's value for it, which is also kept in internalRow.
   */
  public final long internalRow(long row) {
    synchronized(this.lock) {
      this.rowStore.seekRow(row);
      super.internalRow = this.rowStore.currentValue;
    }

    return super.internalRow;
  }

  IndexedRowCursor(StoreDataSet dataSet, int indexNumber, int mode) {
    super(dataSet, indexNumber, mode);
    this.lock = dataSet;
    this.index = dataSet;
    this.currentIndex = -1;
  }
}
