/*
 * Hash set of long keys using chained slots: keys holds the values, with -1 marking an empty slot,
 * and links holds at the same index the next slot in the chain, or -1 at its end. ensureCapacity
 * must run before any insert or lookup; it creates the table and, while needsRehash is false,
 * clears both lists and so drops every stored key.
 */
package com.borland.datastore;

class LongKeyHashTable {
  private static final int MAX_CAPACITY = 400;
  private static final int INITIAL_CAPACITY = 47;
  private int capacity;
  private int collisions;
  private boolean needsRehash;
  IntChunkList links;
  ChunkedLongList keys;

  void insertKey(long key) {
    needsRehash = false;
    int slot = hashSlot(key);
    long current = -1;
    while (slot >= 0) {
      if ((current = keys.getValueAt(slot)) == -1 || current == key) {
        keys.setValueAt(slot, key);
        return;
      }
      else {
        slot = links.getValueAt(slot);
      }
    }

    //
    // Every slot in the chain holds another key: append the key and
    // link it in right after the bucket's first slot.
    //
    ++collisions;
    // Relies on keys and links growing in step, so links.size() - 1 is the index of the key just
    // appended.
    int locator = hashSlot(key);
    keys.add(key);
    links.append(links.getValueAt(locator));
    links.setValueAt(locator, links.size() - 1);
  }

  boolean containsKey(long key) {
    long current = -1;
    int slot = hashSlot(key);
    while (slot >= 0) {
      if ( (current = keys.getValueAt(slot)) == -1) {
        return false;
      }
      else {
        if (key == current) {
          return true;
        }
        slot = links.getValueAt(slot);
      }
    }
    return false;
  }

  private final int hashSlot(long key) {
    // Example: key 100 with capacity 47 gives slot 6; key -5 gives -5, which is then corrected to
    // 42.
    int slot = (int) key % capacity;
    if (slot < 0) {
      slot += capacity;
    }
    return slot;
  }

  static LongKeyHashTable ensureCapacity(LongKeyHashTable table) {
    if (table == null) {
      table = new LongKeyHashTable();
      table.capacity = INITIAL_CAPACITY;
    }
    if (!table.needsRehash) {
      // Starting at 47, growth runs 97, 197, 397, 797 and then stops, because 797 is past 400.
      if (table.collisions > table.capacity && table.capacity < MAX_CAPACITY) {
        table.capacity = 2 * table.capacity + 3;
      }
      table.rebuildTables(table.capacity);
      table.collisions = 0;
    }
    return table;
  }

  private void rebuildTables(int capacity) {
    keys = ChunkedLongList.ensureSize(keys, capacity);
    links = IntChunkList.ensureSize(links, capacity);
    keys.fill( -1);
    links.fill( -1);
  }
}
