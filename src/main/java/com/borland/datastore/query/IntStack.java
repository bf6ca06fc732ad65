/*
 * A growable stack of ints that starts with five slots; push doubles the array when it is full,
 * and copyTo copies the entries pushed so far.
 */
package com.borland.datastore.query;

class IntStack {

  final void push(int value) {
    if (items.length == count) {
      int[] newItems = new int[count * 2];
      copyTo(newItems);
      items = newItems;
    }
    items[count++] = value;
  }

  final void copyTo(int[] dest) {
    System.arraycopy(items, 0, dest, 0, count);
  }

  final int size() {
    return count;
  }

  int count;
  int[] items = new int[5];
}
