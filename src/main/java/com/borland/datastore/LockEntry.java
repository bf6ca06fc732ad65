/*
 * A lock-list node: a TxOperation with prev and next links, a lock mask and a kind, copied by
 * clone and described with resource bundle strings.
 */
package com.borland.datastore;

/**
 *  A lock held or requested by a transaction, linked into a lock list.
 */
class LockEntry extends TxOperation {
  LockEntry next;
  LockEntry prev;
  int pending;

  int mask;
  int kind;
  boolean upgraded;
  boolean blocked;

  public String toString() {
    String mode;

    if (shared)  {
      mode = Res.bundle.getString(10);
    } else {
      mode = Res.bundle.getString(6);
    }

    String[] fs = {getTxName(), getModeDescription(), label, Integer.toHexString(mask)};
    return Res.bundle.format(14, fs);
  }

  /**
   * True only when every bit of requestMask is set in mask; a zero request always passes.
   */
  final boolean hasLock(int requestMask) {
    return (mask & requestMask) == requestMask;
  }

  TxOperation copy() {
    try {
      return (TxOperation) clone();
    } catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  /**
   * The clone keeps the other fields but starts unlinked with no mask bits, ready for append2.
   */
  LockEntry copyUnlinked() {
    try {
      final LockEntry entry = (LockEntry)clone();
      entry.next = null;
      entry.prev = null;
      entry.mask = 0;
      return entry;
    } catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  LockEntry(StreamCleaner cleaner) {
    label = "sys.DIR";
    kind = 4;
  }

  LockEntry(String tableName, int type) {
    label = tableName;
    kind = type;
  }
}
