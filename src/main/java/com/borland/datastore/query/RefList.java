/*
 * Keeps a growable list of ResultColumn references in items, with count live entries; the removing
 * methods null the slots at or past count. Besides list edits, it assigns ordinals to its columns
 * through setOrdinals and reports their output ordinals. next links lists into a chain.
 */
package com.borland.datastore.query;

class RefList {
  
  RefList next;
  
  int count;
  
  ResultColumn[] items;
  
  final ResultColumn[] toArray() {
    ResultColumn[] result = new ResultColumn[this.count];
    for (int i = 0; i < this.count; i++)
      result[i] = this.items[i]; 
    return result;
  }
  
  /**
   * Grows to exactly count plus extra, and a request whose total is zero is raised to 5 slots. add
   * passes count, so a full list doubles, e.g. 4 slots become 8.
   */
  private final void ensureCapacity(int extra) {
    if (extra + this.count == 0)
      extra = 5; 
    if (extra + this.count > this.items.length) {
      ResultColumn[] grown = new ResultColumn[extra + this.count];
      System.arraycopy(this.items, 0, grown, 0, this.count);
      this.items = grown;
    } 
  }
  
  // removes null entries, keeping the order of the rest
  final void compact() {
    // last ends as the index of the final kept item, so after the increment it equals the kept
    // count. E.g. [a, null, b] ends with count 2 and slot 2 cleared.
    int last = -1;
    for (int i = 0; i < this.count; i++) {
      if (this.items[i] != null)
        this.items[++last] = this.items[i]; 
    } 
    for (int i = ++last; i < this.count; i++)
      this.items[i] = null; 
    this.count = last;
  }
  
  /**
   * Gives consecutive ordinals starting after the one passed in and returns the last one used.
   * From -1 with three items this assigns 0, 1 and 2 and returns 2.
   */
  final int assignIndexes(boolean flag, int base, int ordinal) {
    for (int i = 0; i < this.count; i++)
      this.items[i].setOrdinals(flag, base, ++ordinal); 
    return ordinal;
  }
  
  final void renumber(int base) {
    for (int i = 0; i < this.count; i++)
      this.items[i].setOrdinals(false, base, i); 
  }
  
  final int[] getIndexes() {
    int[] indexes = new int[this.count];
    for (int i = 0; i < this.count; i++)
      indexes[i] = this.items[i].outputOrdinal; 
    return indexes;
  }
  
  /**
   * Shifts later items down one slot and clears the vacated last slot.
   */
  final void removeAt(int position) {
    this.count--;
    if (position < this.count)
      System.arraycopy(this.items, position + 1, this.items, position, this.count - position); 
    this.items[this.count] = null;
  }
  
  final void setAll(ResultColumn[] columns) {
    // Grows when needed, otherwise nulls the slots beyond the new length so no stale references
    // remain.
    if (columns.length > this.count) {
      ensureCapacity(columns.length - this.count);
    } else {
      for (int i = columns.length; i < this.count; i++)
        this.items[i] = null; 
    } 
    System.arraycopy(columns, 0, this.items, 0, columns.length);
    this.count = columns.length;
  }
  
  final void addAll(RefList other) {
    ensureCapacity(other.count);
    System.arraycopy(other.items, 0, this.items, this.count, other.count);
    this.count += other.count;
  }
  
  final void add(ResultColumn column) {
    if (this.items.length == this.count)
      ensureCapacity(this.count); 
    this.items[this.count++] = column;
  }
  
  final void truncate(int size) {
    // A size at or above count leaves the list unchanged.
    int removed = this.count - size;
    if (removed > 0) {
      while (size < this.count)
        this.items[size++] = null; 
      this.count -= removed;
    } 
  }
  
  final void clear() {
    for (int i = 0; i < this.count; i++)
      this.items[i] = null; 
    this.count = 0;
  }
  
  RefList(ResultColumn[] items) {
    this.items = items;
    this.count = items.length;
  }
  
  RefList(int capacity) {
    this.items = new ResultColumn[capacity];
    this.count = 0;
  }
}
