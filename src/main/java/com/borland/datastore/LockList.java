/*
 * Keeps the lock entries on one resource in a doubly linked list from head to tail. Each entry's
 * mask holds its lock bits in the high 16 bits and, in the low 16 bits, the lock bits it accepts
 * from other transactions. findConflict applies that test, and canGrant and wakeWaiter build on
 * it, while findConflictChain repeats it inline. Entries join through append2 or addUnique and
 * leave through unlink or releaseAll, which clear their links and mask. Only releaseOwned is
 * synchronized; the other methods take no lock of their own.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSet;

/**
 * Doubly linked list of lock entries; new entries are appended at the tail.
 */
class LockList  {
  private LockEntry tail;
  LockEntry head;

  /**
   * Inserts and posts one row per entry; set must already have the NAME, TYPE, SHARED, GRANTED,
   * USER, LOCK_MASK and COMP_MASK columns, and every row gets the same name and granted flag.
   */
  final void exportLocks(DataSet set, String name, boolean granted) {
    LockEntry node = head;
    int count = 0;

    while (node != null) {
      set.insertRow(false);
      set.setString("NAME", name);
      set.setString("TYPE", "TABLE_LOCK");

      // 572670016 is the exclusive lock mask
      set.setBoolean("SHARED", !node.hasLock(572670016));
      set.setBoolean("GRANTED", granted);
      set.setString("USER", node.getTxName());

      // The same split that findConflict uses: the high half is the lock held, the low half the
      // locks it tolerates.
      set.setInt("LOCK_MASK", node.mask>>>16);
      set.setInt("COMP_MASK", node.mask&0xFFFF);

      set.post();
      node = node.next;
    }
  }

  /**
   * Writes one line per entry in list order, using the same exclusive-mask test as exportLocks.
   */
  final void printLocks(String name, PrintLogContext out, boolean granted) {
    LockEntry node = head;
    int count = 0;

    while (node != null) {
      String line = "";
      int mask = node.mask;
      line += node.label+" ";

      if (node.hasLock(572670016)) {
        line += "X_LOCK";
      } else {
        line += "S_LOCK";
      }

      line += "  "+(granted ? "granted" : "waiting")+" lock mask:  "+Integer.toHexString(node.mask>>>16)+" compatible mask:  "+Integer.toHexString(node.mask&0xFFFF)+"  "+node.getTxName();
      out.println(line);
      node = node.next;
    }
  }

  /**
   * Logs each entry of the connection's transaction through txLog.logLock without unlinking it;
   * returns true if at least one was logged.
   */
  final synchronized boolean releaseOwned(DataStoreConnection con, String name) {
    LockEntry node = head;
    Tx tx = con.tx;
    boolean found = false;

    while (node != null) {
      if (((TxOperation)node).tx == tx) {
        con.txLog.logLock(node);
        found = true;
      }
      node = node.next;
    }
    return found;
  }

  /**
   * Wakes at most one waiter: the first entry, from head, with no conflict in compare; an empty
   * compare never conflicts, so the head is woken. The shared flag is cleared and notify is called
   * while holding the entry's monitor, as Object.notify requires.
   */
  final void wakeWaiter(LockList compare) {
    LockEntry node = head;

    while (node != null) {
      if (compare.head != null && compare.findConflict(((TxOperation)node).tx, node.mask) != null) {
        node = node.next;
      } else {
        synchronized(node) {
          ((TxOperation)node).shared = false;
          node.notify();
        }
        break;
      }
    }
  }

  /**
   * Unlinks every entry of the connection's transaction and leaves the others in place.
   */
  final void releaseAll(DataStoreConnection con) {
    LockEntry node = head;
    Tx tx = con.tx;

    while (node != null) {
      // unlink clears the entry's links, so remember the successor first
      LockEntry following = node.next;
      if (((TxOperation)node).tx == tx) {
        unlink(node);
      }
      node = following;
    }
  }

  /**
   * Head, tail and middle nodes are handled separately so that head, tail and the neighbours'
   * links stay consistent; node must be in this list. The node ends up detached, with its mask and
   * blocked flag cleared.
   */
  final void unlink(LockEntry node) {
    if (node == head) {
      head = node.next;
      if (head == null) {
        tail = null;
      } else {
        head.prev = null;
      }
    } else {
      if (tail == node) {
        tail = node.prev;
        if (tail == null) {
          head = null;
        }
        tail.next = null;
      } else {
        // A middle node has both neighbours, so both of their links are rewired around it.
        node.next.prev = node.prev;
        node.prev.next = node.next;
      }
    }

    node.next = null;
    node.prev = null;
    node.mask = 0;
    node.blocked = false;
  }

  final LockEntry addUnique(LockEntry latest, int mask) {
    //
    //  Reuse an entry of the same transaction and mask, else append the given one
    //
    LockEntry node = head;
    while (node != null) {
      if (((TxOperation)node).tx == ((TxOperation)latest).tx && node.mask == mask) {
        break;
      }
      node = node.next;
    }

    // No entry matched, so latest itself is appended with mask; the caller gets either the
    // existing entry or latest.
    if (node == null) {
      node = latest;
      append2(latest, mask);
    }

    return node;
  }

  /**
   * Links latest after the tail, or makes it both head and tail when the list is empty, then
   * stores mask in it.
   */
  final void append2(LockEntry latest, int mask) {
    if (tail != null) {
      tail.next = latest;
      latest.prev = tail;
      tail = latest;
    } else {
      tail = latest;
      head = latest;
    }
    latest.mask = mask;
  }

  final LockEntry findConflict(Tx tx, int mask) {
    if (head != null) {
      // Example: mask 0x00030000 gives n = 3; another transaction's entry with mask 0x00010003
      // passes (3 & 3 == 3), but 0x00010001 gives 1 and is returned. Entries of tx never conflict,
      // and null means no conflict.
      final int n = mask >>> 16;
      LockEntry conflict = head;
      while (conflict != null) {
        if (n == (n & conflict.mask) || ((TxOperation)conflict).tx == tx) {
          conflict = conflict.next;
        } else {
          return conflict;
        }
      }
    }
    return null;
  }

  /**
   * ORs the masks of all of tx's entries in list, then returns true when those bits already cover
   * mask or when this list has a conflict for the combined bits.
   */
  final boolean canGrant(Tx tx, LockList list, int mask) {
    LockEntry node = list.head;
    int ownedMask = 0;
    while (node != null) {
      if (((TxOperation)node).tx == tx) {
        ownedMask |= node.mask;
      }
      node = node.next;
    }
    return (ownedMask & mask) == mask || findConflict(tx, ownedMask) != null;
  }

  final boolean isCompatible(LockList compare, boolean dropLock) {
    return true;
  }

  final boolean canUpgrade() {
    return true;
  }

  private final LockEntry findSameTx(LockEntry entry) {
    if (entry.mask != 0) {
      return entry;
    }
    LockEntry node = head;
    while (node != null) {
      if (((TxOperation)node).tx == ((TxOperation)entry).tx) {
        return node;
      }
      node = node.next;
    }
    return entry;
  }

  /**
   * An entry with a nonzero mask is treated as already linked and returned as is; otherwise the
   * result is the first entry of the same transaction, or null.
   */
  final LockEntry findMatch(DataStoreConnection con, LockEntry entry) {
    if (entry.mask != 0) {
      return entry;
    }

    LockEntry node = head;
    while (node != null) {
      if (((TxOperation)entry).tx == ((TxOperation)node).tx) {
        return node;
      }
      node = node.next;
    }
    return null;
  }

  /**
   * Applies findConflict's test to entry's mask and asks rootLocks.checkStreamDeadlockThrough
   * about each conflicting entry, returning the first chain it reports. levels is decremented on
   * entry, so a call with levels 0 returns null at once.
   */
  final ChainedDescription findConflictChain(boolean dropLock, Tx tx, StreamLocks locks, LockEntry entry, int levels, StreamLocks rootLocks) {
    LockEntry node = head;

    if (entry != null) {
      int mask = entry.mask >>> 16;

      if (--levels < 0) {
        return null;
      }

      while (node != null) {
        if ((mask == (mask&node.mask)) || ((TxOperation)entry).tx == ((TxOperation)node).tx) {
          node = node.next;
        } else {
          ChainedDescription conflict = rootLocks.checkStreamDeadlockThrough(dropLock, tx, locks, entry, levels, node);
          if (conflict != null) {
            return conflict;
          }
          node = node.next;
        }
      }
    }
    return null;
  }

  final LockEntry findOwned(DataStoreConnection con) {
    Tx tx = con.tx;
    LockEntry node = head;
    while (node != null) {
      if (((TxOperation)node).tx == tx) {
        return node;
      }
      node = node.next;
    }
    return null;
  }

  /**
   * First entry of another transaction whose blocked flag is set.
   */
  final LockEntry findOtherHolder(DataStoreConnection con) {
    Tx tx = con.tx;
    LockEntry node = head;
    while (node != null) {
      if (((TxOperation)node).tx != tx && node.blocked) {
        return node;
      }
      node = node.next;
    }
    return null;
  }

  /**
   * First entry of the connection's own transaction whose blocked flag is set.
   */
  final LockEntry findOwnedGranted(DataStoreConnection con) {
    Tx tx = con.tx;
    LockEntry node = head;
    while (node != null) {
      if (((TxOperation)node).tx == tx && node.blocked) {
        return node;
      }
      node = node.next;
    }
    return null;
  }

  /**
   * Compares whole masks as signed ints, so the high lock half dominates; a mask with the top bit
   * set is negative and never reaches a non-negative request.
   */
  final LockEntry findStrong(Tx tx, int mask) {
    LockEntry node = head;
    while (node != null) {
      if (((TxOperation)node).tx == tx && node.mask >= mask) {
        return node;
      }
      node = node.next;
    }
    return null;
  }
}
