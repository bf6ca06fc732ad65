/*
 * Declares the shared state of a segment linked through next to the following one, plus abstract
 * checks that subclasses supply for reading, writing, locking and applying updates to RowRecords;
 * slotCount starts at 4 and index at -1.
 */
package com.borland.datastore;

/**
 *  Abstract lockable segment kept in a singly linked list.
 */
abstract class AbstractSegment extends CursorBase {

  AbstractSegment next;
  StoreManager owner;

  int slotCount = 4;
  int index = -1;
  int format;
  int useCount;
  long lastUsed;
  boolean dirty;
  boolean closed;
  boolean busy;
  int level;

  abstract void releaseRequest(RowRecord r);
  abstract boolean canRead(RowRecord rowLock);
  abstract boolean canWrite(RowRecord requestor);
  abstract boolean isOpen();
  abstract String getName2();
  abstract void applyUpdate(RowRecord r);
  abstract boolean tryLock(int whichLock, AbstractSegment moniker, StoreNode node);
  boolean shared;

  AbstractSegment() {
  }
}
