/*
 * Holds one node id in txId, with -2 after reset meaning not open and -1 after release. It answers
 * record checks by comparing a record's keyHash with that id.
 */
package com.borland.datastore;

class ResourceLock extends CursorBase {

  private int txId;

  final void reset() {
    txId = -2;
    position = -1;
  }

  final synchronized void release(final RowRecord rowLock, final StoreManager manager) {
    final StoreNode node = rowLock.owner;

    if (node != null) {
      node.flushChanges();
    }
    txId = -1;
  }

  synchronized RowRecord acquire(final StoreManager manager, final int nodeId) {
    this.txId = nodeId;
    ++position;
    return manager.acquireRecord(nodeId, this);
  }

  /**
   * True while txId holds an id of 0 or more, that is after acquire and before release or reset.
   */
  boolean isEmpty() {
    return txId > -1;
  }

  final void flushChanges() {
  }

  boolean removeRecord(final RowRecord node) {
    return true;
  }

  boolean insertRecord(final RowRecord node) {
    // Records with flag bit 8 set are refused outright.
    if ((node.flags&8) != 0) {
      return false;
    } else {
      return node.keyHash != txId;
    }
  }

  boolean moveRecord(CursorBase c, final RowRecord node) {
    return node.keyHash != txId;
  }

  boolean updateRecord(final RowRecord node) {
    return node.keyHash != txId;
  }

  boolean hasEntry(int entryNum) {
    return true;
  }

  boolean isOpen() {
    return txId != -2;
  }
}
