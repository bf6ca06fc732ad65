/*
 * Singly linked list of cursors that share a record, used as a StoreNode where one cursor would
 * otherwise stand. findNext prunes nodes whose cursor has closed, then returns the cursor on its
 * own, the existing chain, or the chain with a new node added at the front. Most queries and
 * updates walk the chain recursively through next. insertRecord and updateRecord stop at the first
 * cursor that refuses.
 */
package com.borland.datastore;

class LockChain extends StoreNode {
  private LockChain next;
  private CursorBase lock;

  /**
   * If one node remains after pruning and the record can access its cursor, the new cursor is
   * returned alone, and an empty chain also returns it alone. Otherwise, if the cursor is already
   * linked, the pruned head is returned; each node before it must give up the record, or the
   * cursor must, or the stream counts as opened twice. If it is not linked, a new node is put in
   * front.
   */
  StoreNode findNext(CursorBase cursor, RowRecord record) {
    LockChain self = this;
    LockChain head = this.removeClosed(this);
    if (head != null && (head.next != null || !record.canAccess(head.lock, record.parent))) {
      for(LockChain node = head; node != null; node = node.next) {
        if (node.lock == cursor) {
          return head;
        }

        if (!node.removeRecord(record) && !cursor.removeRecord(record)) {
          DataStoreException.throwStreamOpenTwice();
        }
      }

      LockChain added = new LockChain(cursor);
      added.next = head;
      return added;
    } else {
      return cursor;
    }
  }

  boolean supportsSharing() {
    if (this.lock.supportsSharing()) {
      return true;
    } else if (this.next != null) {
      return this.next.supportsSharing();
    } else {
      return false;
    }
  }

  // Unlinks nodes whose cursor is no longer open.
  private final LockChain removeClosed(LockChain node) {
    // Works from the tail back: the rest of the chain is pruned first, then a closed node is
    // dropped by returning its successor, so a chain with every cursor closed becomes null.
    if (node != null) {
      node.next = node.removeClosed(node.next);
      if (!node.lock.isOpen()) {
        return node.next;
      }
    }

    return node;
  }

  boolean removeRecord(RowRecord record) {
    return this.lock.removeRecord(record);
  }

  final void attachRecord(RowRecord record) {
  }

  /**
   * True as soon as any cursor in the chain reports empty.
   */
  boolean isEmpty() {
    if (this.lock.isEmpty()) {
      return true;
    } else if (this.next != null) {
      return this.next.isEmpty();
    } else {
      return false;
    }
  }

  /**
   * True if any node's cursor position equals the slot.
   */
  boolean hasSlot(int slot) {
    if (slot == this.lock.position) {
      return true;
    } else if (this.next != null) {
      return this.next.hasSlot(slot);
    } else {
      return false;
    }
  }

  final void flushChanges() {
    this.lock.flushChanges();
    if (this.next != null) {
      this.next.flushChanges();
    }

  }

  /**
   * Stops at the first cursor that refuses the record, so the cursors after it are not reached.
   */
  boolean insertRecord(RowRecord record) {
    if (!this.lock.insertRecord(record)) {
      return false;
    } else if (this.next != null) {
      return this.next.insertRecord(record);
    } else {
      return true;
    }
  }

  /**
   * Only acts if the cursor is in the chain; every node's cursor then gets moveRecord even after
   * one fails, and true means all succeeded.
   */
  boolean moveRecord(CursorBase cursor, RowRecord record) {
    if (this.findNode(cursor) != null) {
      boolean moved = true;

      for(LockChain node = this; node != null; node = node.next) {
        if (!node.lock.moveRecord(cursor, record)) {
          moved = false;
        }
      }

      return moved;
    } else {
      return false;
    }
  }

  private final LockChain findNode(CursorBase cursor) {
    for(LockChain node = this; node != null; node = node.next) {
      if (node.lock == cursor) {
        return node;
      }
    }

    return null;
  }

  boolean hasEntry(int entry) {
    return this.lock.hasEntry(entry);
  }

  boolean updateRecord(RowRecord record) {
    if (!this.lock.updateRecord(record)) {
      return false;
    } else if (this.next != null) {
      return this.next.updateRecord(record);
    } else {
      return true;
    }
  }

  /**
   * True if any cursor in the chain is open.
   */
  boolean isOpen() {
    if (this.lock.isOpen()) {
      return true;
    } else if (this.next != null && this.next.isOpen()) {
      return this.next.isOpen();
    } else {
      return false;
    }
  }

  LockChain(CursorBase lock) {
    this.lock = lock;
  }
}
