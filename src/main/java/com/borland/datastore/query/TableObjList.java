/*
 * Keeps a growable list of TableObj entries whose data sets writeAll locks through SqlHelp.
 * sortByStoreName orders the entries by data set store name with an insertion sort that swaps only
 * on a strictly smaller name, so equal names keep their order.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlHelp;

class TableObjList {
  private int count;
  
  private TableObj[] items;
  
  final void writeAll(SqlHelp sqlHelp, boolean flag) {
    for (int i = 0; i < this.count; i++)
      sqlHelp.lockDataSet(this.items[i].getDataSet(), flag); 
  }
  
  final void clear() {
    for (int i = 0; i < this.count; i++)
      this.items[i] = null; 
    this.count = 0;
  }
  
  final void sortByStoreName() {
    for (int i = 1; i < this.count; i++) {
      for (int j = i; j > 0 && this.items[j].getDataSet().getStoreName().compareTo(this.items[j - 1].getDataSet().getStoreName()) < 0; j--) {
        TableObj tableObj = this.items[j];
        this.items[j] = this.items[j - 1];
        this.items[j - 1] = tableObj;
      } 
    } 
  }
  
  /**
   * Grows to count plus extra. A zero total becomes 5, so add on an empty list with zero capacity
   * still gets room.
   */
  private final void ensureCapacity(int extra) {
    if (extra + this.count == 0)
      extra = 5; 
    if (extra + this.count > this.items.length) {
      TableObj[] grown = new TableObj[extra + this.count];
      System.arraycopy(this.items, 0, grown, 0, this.count);
      this.items = grown;
    } 
  }
  
  final void addAll(TableObjList other) {
    ensureCapacity(other.count);
    System.arraycopy(other.items, 0, this.items, this.count, other.count);
    this.count += other.count;
  }
  
  final void add(TableObj tableObj) {
    if (this.items.length == this.count)
      ensureCapacity(this.count); 
    this.items[this.count++] = tableObj;
  }
  
  TableObjList(int capacity) {
    this.items = new TableObj[capacity];
    this.count = 0;
  }
}
