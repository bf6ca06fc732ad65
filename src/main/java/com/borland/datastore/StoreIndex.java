/*
 * Base index over a row store that keeps the key columns' ordinals paired with the row variants
 * holding their values. The constructor takes the row store and its left and right bounds from the
 * index source. loadSearchValues binds the search columns and then sorts them by ordinal. The
 * maintenance hooks do nothing and the index reports itself as not maintained, so row positions
 * pass through unchanged.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataIndex;
import com.borland.dx.dataset.RowVariant;

abstract class StoreIndex extends DataIndex
{
  RowStore rowStore;
  RowBound leftBound;
  RowBound rightBound;
  int[] columnOrdinals;
  RowVariant[] keyVariants;
  DataStoreConnection connection;
  String indexName;

  public void note(int row) {
    this.rowStore.noteRow(row);
  }

  // Insertion sort of the ordinals, keeping the key variants in step.
  final void sortByOrdinal() {
    for(int i = 1; i < this.columnOrdinals.length; ++i) {
      // Example: ordinals [3,1,2] become [1,3,2] and then [1,2,3]. Each swap also swaps the
      // matching key variants, so index i of both arrays keeps referring to the same column.
      for(int j = i; j > 0 && this.columnOrdinals[j] < this.columnOrdinals[j - 1]; --j) {
        int ordinal = this.columnOrdinals[j];
        this.columnOrdinals[j] = this.columnOrdinals[j - 1];
        this.columnOrdinals[j - 1] = ordinal;
        RowVariant variant = this.keyVariants[j];
        this.keyVariants[j] = this.keyVariants[j - 1];
        this.keyVariants[j - 1] = variant;
      }
    }

  }

  final void bindColumns(Column[] columns, RowVariant[] variants) {
    // The arrays are reused when the column count matches. The variants array must be indexed by
    // column ordinal, not by position in columns.
    if(this.columnOrdinals == null || this.columnOrdinals.length != columns.length) {
      this.columnOrdinals = new int[columns.length];
      this.keyVariants = new RowVariant[columns.length];
    }

    for(int i = 0; i < columns.length; ++i) {
      this.columnOrdinals[i] = columns[i].getOrdinal();
      this.keyVariants[i] = variants[this.columnOrdinals[i]];
    }
  }

  public void loadSearchValues(Column[] cols, RowVariant[] vars) {
    this.bindColumns(cols, vars);
    this.sortByOrdinal();
  }

  public void close() {
    // note and lastRow dereference rowStore, so neither may be called after close.
    this.rowStore.release();
    this.rowStore = null;
  }

  public void updateStore(long row) {
    ;
  }

  public void loadStore(long row) {
    ;
  }

  public boolean addStore(long row) {
    return false;
  }

  public void deleteStore(long row) {
    ;
  }

  public void delete(long row) {
    ;
  }

  public boolean isMaintained() {
    return false;
  }

  public final long lastRow() {
    return this.rowStore.rowCount() - 1;
  }

  public long findClosest(long row) {
    // The row is narrowed to int and widened back, so positions within int range map to
    // themselves.
    return (long)((int)row);
  }

  public long findClosest(long row, long hint) {
    return this.findClosest(row);
  }

  public long internalRow(int row) {
    return (long)row;
  }

  StoreIndex(IndexSource source, int indexId, int indexMode) {
    super(source, indexId, indexMode);
    this.rowStore = source.rowStore;
    this.rightBound = this.rowStore.rightBound();
    this.leftBound = this.rowStore.leftBound();
  }

  int findPosition(IndexKey key) {
    return -1;
  }
}
