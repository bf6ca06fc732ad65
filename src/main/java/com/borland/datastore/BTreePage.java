/*
 * Maintains the pages of a B-tree of keys, using one movable view that seekPage or loadPage points
 * at a page: pageNo, currentPage, pageData, usedEnd, dataStart and isLeaf describe whichever page
 * was loaded last, and the shared cursor walks its entries. Inserts go through putEntry, which
 * calls splitPage when the page is full; insertRecord turns the loaded page into an inner page
 * above a copy of its contents. Removals go through updateEntry and deleteEntries, and a page that
 * falls below halfCapacity is merged with a neighbour or shares entries with it through
 * tryRebalanceAt. searchEntry places the cursor for these operations, and getRank turns that
 * position into a count of the entries before it. When ((StoreNode) store).store is non-null,
 * writes are paired with calls on its log; many helpers reload pages as they go, so callers must
 * not rely on which page is loaded after a call.
 */
package com.borland.datastore;

/**
 * BTreePage implements a single page of the B-tree.
 */
class BTreePage {
  /**
   * When non-null, updateEntry has the key encode its row before a leaf entry is rewritten.
   */
  PageStore dataCodec;
  /**
   * Remainder that skipByCount reduces as it steps past entry counts.
   */
  long freeCount;
  /**
   * Set by putEntry, updateEntry and deleteEntries once they change a page; nothing in this class
   * clears it.
   */
  boolean dirty;
  RowEncoder keyCodec;
  PageCursor cursor;
  /**
   * Allocates, releases and fetches pages for this tree.
   */
  private ColumnFactory tracker;
  RowFormat store;
  boolean isLeaf;
  /**
   * Record of the loaded page; pageData is its buffer, and getRank caches values in its rankOffset
   * and rankValue fields.
   */
  RowRecord currentPage;
  byte[] pageData;
  /**
   * Reset to -1 after writes that reach pages other than the loaded one; the rebalancing code sets
   * it to the page number while it still holds a right-hand record.
   */
  int cachedKey;
  int pageNo;
  /**
   * Byte offset just past the last entry of the loaded page, mirrored in header bytes 17 and 18 by
   * setUsedEnd.
   */
  int usedEnd;
  static final int POS_START = 0;
  /**
   * capacity / 2: splitPage picks its split point around this offset, and a page whose usedEnd
   * falls below it is rebalanced after a removal.
   */
  int halfCapacity;
  int capacity;
  /**
   * Offset of the first entry, which headerSize derives from the leaf and extended flags.
   */
  int dataStart;
  int recordCount;
  /**
   * writeVersion stores recordVersion at header offset 11 and recordCount at offset 15 of every
   * header it writes.
   */
  int recordVersion;
  /**
   * Base value of the flag byte at offset 9; writeHeader adds the leaf, compressed and extended
   * bits to it.
   */
  int pageFlags;
  StreamProperties properties;
  static final int MATCH_FULL = 3;
  static final int MATCH_PREFIX = 2;
  static final int MATCH_EXACT = 1;
  static final int MATCH_NONE = 0;

  final int getPageNo() {
    return this.pageNo;
  }

  final int getUsedBytes() {
    return Packer.unpackShort(this.pageData, 17);
  }

  final int getNextPage() {
    return Packer.unpackInt(this.pageData, 23);
  }

  final int getPrevPage() {
    return Packer.unpackInt(this.pageData, 19);
  }

  final void setCount(long count) {
    this.cursor.writeLong(31, count);
  }

  /**
   * Leaf entries begin at offset 27 (see headerSize), so a leaf has no count field at offset 31
   * and 0 is returned instead of reading entry bytes.
   */
  final long getCount() {
    if (this.isLeaf) {
      return 0L;
    }
    return this.cursor.readLong(31);
  }

  /**
   * The log call comes before the write, the order used by every logged header setter here.
   */
  final void setParentId(int parentId) {
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logUpdateIntOld(this.currentPage, 27, parentId);
    }
    Packer.packInt(this.pageData, 27, parentId);
  }

  final int getParentId() {
    // As with getCount, offset 27 is entry data on a leaf, so 0 is returned.
    if (this.isLeaf) {
      return 0;
    }
    return Packer.unpackInt(this.pageData, 27);
  }

  final int getCursorPage() {
    return this.cursor.getChildPage();
  }

  /**
   * Prefers the child page the cursor reports; when that is 0 it falls back to the page number at
   * header offset 27.
   */
  final int resolveParentId() {
    int child = this.cursor.peekChild();
    if (child == 0) {
      return this.getParentId();
    }
    return child;
  }

  /**
   * Logged 4-byte write into any page record; the neighbour-link updates use it for pages other
   * than the loaded one.
   */
  private final void writeIntAt(RowRecord record, int offset, int value) {
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logUpdateIntOld(record, offset, value);
    }
    Packer.packInt(record.buffer, offset, value);
  }

  // Points both neighbours of this page at the given page.
  private final void unlinkNeighbors(int pageId) {
    int prev = this.getPrevPage();
    if (prev != 0) {
      // The previous page's next link (offset 23) and the next page's previous link (offset 19)
      // are both rewritten.
      this.writeIntAt(this.store.getPage(prev), 23, pageId);
    }
    int next = this.getNextPage();
    if (next != 0) {
      this.writeIntAt(this.store.getPage(next), 19, pageId);
    }
    this.cachedKey = -1;
  }

  /**
   * Copies the header bytes from offset 9 and the entries into another page, laid out for the
   * extended header size. If dataStart is 27, the extended start is 40 and usedEnd is 300, the
   * target's used end becomes 300 - (27 - 40) = 313.
   */
  final void copyToPage(int targetPage) {
    int start = headerSize(this.isLeaf, true, this.store.hasStoredRows);
    RowRecord target = this.store.getPage(targetPage);
    byte[] buffer = target.buffer;
    // The target's old bytes, up to its old used end, are logged before they are overwritten.
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logCopy4(target, 9, Packer.unpackShort(buffer, 17) - 9);
    }
    System.arraycopy(this.pageData, 9, buffer, 9, this.dataStart - 9);
    System.arraycopy(this.pageData, this.dataStart, buffer, start, this.usedEnd - this.dataStart);
    int used = this.usedEnd - (this.dataStart - start);
    Packer.packShort(buffer, 17, used);
    // Bit 4 marks the extended header, which loadPage reads back to choose the header size.
    buffer[9] |= 4;
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logCopy3(target, 9, used - 9);
    }
    this.cachedKey = -1;
  }

  /**
   * Grows the tree upward. The loaded page's entries move to a newly allocated page with a normal
   * header, and the loaded page keeps its number but is rebuilt as an inner page holding the
   * single key, with the new page at offset 27 and the given count at offset 31.
   */
  final void insertRecord(StreamView key, long count) {
    int newPage = this.store.owner.allocatePage(this.store, ((StoreNode) this.store).store, false);
    int start = headerSize(this.isLeaf, false, this.store.hasStoredRows);
    RowRecord target = this.store.getPage(newPage);
    byte[] buffer = target.buffer;
    // Header bytes from offset 9 up to the new page's data start are copied; the entries are then
    // moved down or up to that start.
    System.arraycopy(this.pageData, 9, buffer, 9, start - 9);
    System.arraycopy(this.pageData, this.dataStart, buffer, start, this.usedEnd - this.dataStart);
    int used = this.usedEnd - (this.dataStart - start);
    Packer.packShort(buffer, 17, used);
    buffer[9] &= ~4;
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logCopy3(target, 9, used - 9);
    }
    this.writeVersion(target);
    this.store.markDirty();
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logCopy4(this.currentPage, 9, this.usedEnd - 9);
    }
    // Clears the leaf bit 0x40 and the compressed bit 0x02 and sets the extended bit 4; initPage
    // then writes the full header again.
    int flags = this.pageData[9] & ~0x42 | 4;
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logUpdateByte(this.currentPage, 9, (byte) flags);
    }
    this.pageData[9] = (byte) flags;
    // The neighbours now point at the page that holds the moved entries, not at this one.
    this.unlinkNeighbors(newPage);
    target.clearModified();
    this.cachedKey = -1;
    // Rebuilds this page as an empty inner page with an extended header before putEntry adds the
    // key.
    this.initPage(this.pageNo, false, true);
    this.putEntry(key, null, false, false);
    this.setParentId(newPage);
    this.setCount(count);
  }

  /**
   * Walks every entry of the first page with the cursor before the second page is loaded.
   */
  void seekRange(int first, int second) {
    this.seekPage(first);
    while (this.cursor.next()) {
    }
    this.seekPage(second);
  }

  // Moves the upper part of this page to a newly allocated right sibling.
  private final void splitPage(StreamView key, StreamView parentKey, int insertAt, int entrySize,
                               boolean atEnd, boolean appendMode, boolean logInsert) {
    // The new page goes between this page and its old next page: next's previous link, the new
    // page's links and this page's next link are set.
    int newPage = this.tracker.allocatePage(this.store, ((StoreNode) this.store).store, false);
    int next = this.getNextPage();
    if (next != 0) {
      this.writeIntAt(this.store.getPage(next), 19, newPage);
    }
    int start = headerSize(this.isLeaf, false, this.store.hasStoredRows);
    RowRecord target = this.store.getPage(newPage);
    int oldPage = this.pageNo;
    this.writeHeader(target, false);
    Packer.packInt(target.buffer, 19, this.pageNo);
    Packer.packInt(target.buffer, 23, next);
    this.writeIntAt(this.currentPage, 23, newPage);
    this.cursor.reset(this.dataStart, this.usedEnd);
    boolean insertInNew;
    int splitAt;
    // A leaf split in append mode, or at the end of the last leaf, leaves every entry in place and
    // puts the key alone on the new page. Any other split scans for a point near halfCapacity.
    if ((!this.isLeaf || !appendMode) && (!this.isLeaf || !atEnd || next != 0)) {
      while (true) {
        if (!this.cursor.next()) {
          // The page has no entries, so the key goes to the new page.
          insertInNew = true;
        } else if (((RowStorage) this.cursor).nextOffset == this.usedEnd) {
          // On the last entry, the split falls at it when the key sorts at or after it. Otherwise
          // the cursor is walked back to the entry before the last, and the key stays on the old
          // page.
          if (insertAt >= this.cursor.offset) {
            insertInNew = true;
          } else {
            int last = this.cursor.offset;
            this.cursor.reset(this.dataStart, this.usedEnd);
            while (this.cursor.next() && ((RowStorage) this.cursor).nextOffset != last) {
            }
            insertInNew = false;
          }
        } else {
          // Entries that end by halfCapacity stay left. With halfCapacity 2000, an entry at 1990
          // ending at 2030 is kept left when insertAt is 2100, and the split falls at 2030 with
          // insertInNew true.
          if (((RowStorage) this.cursor).nextOffset <= this.halfCapacity) {
            continue;
          }
          if (this.cursor.offset > this.halfCapacity) {
            insertInNew = insertAt >= this.cursor.offset;
          } else {
            // An entry that starts by half is kept unless the key goes in front of it and adding
            // entrySize at its offset would cross halfCapacity; in that case the split falls here
            // and the key stays on the old page.
            if (insertAt > this.cursor.offset || this.cursor.offset + entrySize <= this.halfCapacity) {
              continue;
            }
            insertInNew = false;
          }
        }
        splitAt = this.cursor.offset;
        break;
      }
    } else {
      appendMode = true;
      insertInNew = true;
      splitAt = this.usedEnd;
    }
    int prefixSize = 0;
    boolean insertKey = true;
    int copyLength;
    if (this.usedEnd > this.dataStart) {
      int copyFrom = this.cursor.offset;
      // On an inner page the entry at the split point moves up: its child and count fill the new
      // page's offsets 27 and 31, and copying starts after it. When the key itself lands at the
      // split point, the key supplies these values and is not inserted again.
      if (!this.isLeaf) {
        int child;
        long count;
        if (splitAt == insertAt) {
          child = key.getChildPage();
          count = key.count;
          insertKey = false;
        } else {
          child = this.cursor.getChildPage();
          count = this.cursor.getCount();
          if (!this.cursor.next()) {
            copyFrom = this.usedEnd;
          } else {
            copyFrom = this.cursor.offset;
          }
        }
        Packer.packInt(target.buffer, 27, child);
        this.cursor.writeField(target, target.buffer, 31, count, false);
      }
      if (appendMode) {
        copyLength = 0;
        prefixSize = 0;
      } else if (this.isLeaf && this.keyCodec.prefixEnabled) {
        this.keyCodec.setPosition(0);
        prefixSize = this.keyCodec.writeChunk(this.cursor.getKey(), 0, this.cursor.getKeyLength(), 0);
        System.arraycopy(this.keyCodec.getBuffer(), 0, target.buffer, start, this.keyCodec.size());
        if (this.cursor.next()) {
          copyLength = this.usedEnd - this.cursor.offset;
        } else {
          copyLength = 0;
        }
      } else {
        copyLength = this.usedEnd - copyFrom;
        prefixSize = 0;
      }
    } else {
      copyLength = this.usedEnd - this.cursor.offset;
    }
    // For inner pages the cursor already sits at copyFrom here, so copying from cursor.offset
    // takes the same range; a copyLength of 0 copies nothing.
    System.arraycopy(this.pageData, this.cursor.offset, target.buffer, start + prefixSize, copyLength);
    int used = start + copyLength + prefixSize;
    Packer.packShort(target.buffer, 17, used);
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logCopy3(target, 9, used - 9);
      if (this.usedEnd != splitAt) {
        ((StoreNode) this.store).store.log.logCopy2(this.currentPage, splitAt, this.usedEnd - splitAt);
      }
    }
    // Truncates the old page at the split point; the moved bytes were logged just before.
    this.setUsedEnd(splitAt);
    if (insertKey) {
      if (insertInNew) {
        // putEntry inserts on whichever page is loaded, so the new page is loaded first when the
        // key belongs there.
        this.seekPage(newPage);
        this.putEntry(key, null, false, logInsert);
      } else {
        this.putEntry(key, null, false, logInsert);
      }
    }
    // Refreshes parentKey with the new page's entry count and writes it through linkEntry.
    this.linkEntry(parentKey, newPage);
    target.clearModified();
    this.cachedKey = -1;
  }

  // Merges the right page into the left one when both fit.
  boolean tryRebalance(StreamView key, int leftPage, int rightPage, int leftEnd, int rightEnd) {
    // On inner pages a separator built from the right page's leftmost child is first added to the
    // left page; if it does not fit, nothing is merged.
    if (!this.isLeaf && !this.tryRemoveEntry(key, rightPage, leftPage)) {
      return false;
    }
    this.seekPage(leftPage);
    // If the combined entries plus the reserve exceed capacity and the left page grew, the left
    // page is cut back to leftEnd, which drops the separator just added.
    if (this.usedEnd - this.dataStart + rightEnd - this.dataStart
        + RowFormat.getReserve(this.store.hasStoredRows) > this.capacity && this.usedEnd > leftEnd) {
      if (((StoreNode) this.store).store != null) {
        this.store.markDirty();
        ((StoreNode) this.store).store.log.logCopy2(this.currentPage, leftEnd, this.usedEnd - leftEnd);
      }
      this.setUsedEnd(leftEnd);
      return false;
    }
    this.seekPage(rightPage);
    int next = this.getNextPage();
    // The right page's first entry is read into key and inserted through putEntry, so its encoding
    // follows the left page's last key. The bytes after it are appended raw, and the right page's
    // used end is cut to end.
    if (this.usedEnd > this.dataStart) {
      this.cursor.reset(this.dataStart, this.usedEnd);
      this.cursor.next();
      this.cursor.writeCurrent(key);
      int end = this.cursor.getEnd();
      RowRecord right = this.currentPage;
      this.cachedKey = this.pageNo;
      this.store.markDirty();
      this.seekPage(leftPage);
      this.store.markDirty();
      this.putEntry(key, null, false, false);
      int moved = rightEnd - end;
      if (((StoreNode) this.store).store != null && moved > 0) {
        ((StoreNode) this.store).store.log.logCopy2(right, end, moved);
      }
      Packer.packShort(right.buffer, 17, end);
      System.arraycopy(right.buffer, end, this.pageData, this.usedEnd, moved);
      if (((StoreNode) this.store).store != null && moved > 0) {
        ((StoreNode) this.store).store.log.logCopy1(this.currentPage, this.usedEnd, moved);
      }
      this.cachedKey = -1;
      this.setUsedEnd(this.usedEnd + moved);
    } else {
      this.seekPage(leftPage);
      this.store.markDirty();
    }
    // After the merge, key carries the left page's entry count and page number for the caller.
    key.rank = this.countEntriesTo(leftPage);
    key.page = leftPage;
    // The left page takes over the right page's next link, and that page's previous link points
    // back at the left page before the right page is released.
    this.setNextPage(next);
    if (next != 0) {
      this.writeIntAt(this.store.getPage(next), 19, leftPage);
      this.cachedKey = -1;
    }
    this.tracker.releasePage(rightPage, this.store, ((StoreNode) this.store).store);
    return true;
  }

  /**
   * Loads sourcePage and builds a separator from its offset-27 child, then inserts it into
   * targetPage. It returns false without inserting when targetPage lacks room for one entry of the
   * key's size.
   */
  boolean tryRemoveEntry(StreamView key, int sourcePage, int targetPage) {
    this.seekPage(sourcePage);
    this.linkEntry(key, this.getParentId());
    this.seekPage(targetPage);
    if (this.getEntrySize(key.getKeyLength()) > this.capacity - this.usedEnd) {
      return false;
    }
    this.putEntry(key, null, false, false);
    return true;
  }

  // Moves entries from the right page to the left page.
  boolean tryBalanceEntries(StreamView key, StreamView parentKey, int leftPage, int rightPage,
                            int leftEnd, int rightEnd) {
    int unusedCount = 0;
    if (!this.isLeaf) {
      if (!this.tryRemoveEntry(key, rightPage, leftPage)) {
        return false;
      }
      this.seekPage(rightPage);
    }
    this.cursor.reset(this.dataStart, this.usedEnd);
    int entries = 0;
    while (this.cursor.next()) {
      entries++;
    }
    // Counts the right page's entries less two, so entries can move only when the right page has
    // at least three.
    entries -= 2;
    if (entries < 1) {
      // Too few entries on the right: the separator that tryRemoveEntry added to an inner left
      // page is removed by cutting back to leftEnd.
      if (!this.isLeaf) {
        this.seekPage(leftPage);
        if (((StoreNode) this.store).store != null) {
          ((StoreNode) this.store).store.log.logCopy2(this.currentPage, leftEnd, this.usedEnd - leftEnd);
        }
        this.setUsedEnd(leftEnd);
      }
      return false;
    }
    this.cursor.reset(this.dataStart, this.usedEnd);
    this.store.markDirty();
    int unusedOffset = 0;
    this.cursor.reset(this.dataStart, this.usedEnd);
    this.cursor.next();
    // The first right entry is decoded into key and reinserted on the left, so its encoding
    // follows the left page's last key.
    this.cursor.writeCurrent(key);
    int firstEnd = this.cursor.getEnd();
    this.seekAndFlush(leftPage);
    this.putEntry(key, null, false, false);
    // Aims to split the remaining bytes evenly. With rightEnd 3000, firstEnd 100 and 1000 bytes on
    // the left, half is (3000 - 100 - 1000) / 2 = 950 and entries ending by 1050 move. A negative
    // half limits the move to firstEnd + 1.
    int half = (rightEnd - firstEnd - (this.usedEnd - this.dataStart)) / 2;
    int limit;
    if (half < 0) {
      limit = firstEnd + 1;
    } else {
      limit = firstEnd + half;
    }
    this.seekPage(rightPage);
    this.cursor.reset(this.dataStart, this.usedEnd);
    // Stops at the first entry ending past the limit or when the entry budget runs out; moveEnd is
    // that entry's start.
    while (this.cursor.next() && this.cursor.getEnd() <= limit && entries-- > 0) {
    }
    int moveEnd = this.cursor.offset;
    RowRecord right = this.currentPage;
    this.cachedKey = this.pageNo;
    // On inner pages the entry at moveEnd is not copied; its child and count become the right
    // page's offsets 27 and 31.
    if (!this.isLeaf) {
      this.setParentId(this.cursor.getChildPage());
      this.setCount(this.cursor.getCount());
      this.cursor.next();
    }
    // The next entry is decoded into parentKey; keepFrom marks its end, where the right page's
    // kept bytes begin.
    this.cursor.writeRecordAt(parentKey);
    int keepFrom = this.cursor.getEnd();
    this.seekPage(leftPage);
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logCopy2(right, this.dataStart, keepFrom - this.dataStart);
    }
    int moved = moveEnd - firstEnd;
    if (moved > 0) {
      System.arraycopy(right.buffer, firstEnd, this.pageData, this.usedEnd, moved);
      if (((StoreNode) this.store).store != null) {
        ((StoreNode) this.store).store.log.logCopy1(this.currentPage, this.usedEnd, moved);
      }
      this.setUsedEnd(this.usedEnd + moved);
    }
    this.cachedKey = -1;
    key.rank = this.countEntriesTo(leftPage);
    key.page = leftPage;
    this.seekPage(rightPage);
    int oldEnd = this.usedEnd;
    // Rebuilds the right page: it is emptied, parentKey is inserted through putEntry so it is
    // stored at the page start, and the bytes from keepFrom to the old end are appended.
    this.setUsedEnd(this.dataStart);
    this.putEntry(parentKey, null, false, false);
    System.arraycopy(this.pageData, keepFrom, this.pageData, this.usedEnd, oldEnd - keepFrom);
    this.setUsedEnd(this.usedEnd + (oldEnd - keepFrom));
    // Refreshes parentKey's count for the changed right page.
    this.linkEntry(parentKey, rightPage);
    return true;
  }

  // Moves entries from the left page to the right page.
  boolean tryBalanceSplit(StreamView key, StreamView parentKey, int leftPage, int rightPage,
                          int leftEnd, int rightEnd) {
    int unusedCount = 0;
    // For leaves, key receives the right page's current first entry, if there is one.
    if (this.isLeaf) {
      if (this.usedEnd > this.dataStart) {
        this.cursor.reset(this.dataStart, this.usedEnd);
        this.cursor.next();
        this.cursor.writeCurrent(key);
      }
    } else if (!this.tryRemoveEntry(key, rightPage, rightPage)) {
      return false;
    }
    this.seekPage(leftPage);
    this.cursor.reset(this.dataStart, this.usedEnd);
    int entries = 0;
    // Counts every left entry except the last and leaves the cursor on that last entry.
    while (this.cursor.next() && this.cursor.getEnd() != this.usedEnd) {
      entries++;
    }
    // A leaf with fewer than two entries before its last one gives up nothing.
    if (this.isLeaf && entries < 2) {
      key.invalidate();
      return false;
    }
    this.store.markDirty();
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logCopy2(this.currentPage, this.cursor.offset,
          this.usedEnd - this.cursor.offset);
    }
    if (this.isLeaf) {
      // The last left entry is decoded into parentKey, cut off the left page and inserted on the
      // right through putEntry. parentKey then records the right page and its new count.
      this.cursor.readLast(parentKey);
      this.setUsedEnd(this.cursor.offset);
      key.rank = this.countEntriesTo(leftPage);
      key.page = leftPage;
      this.seekAndFlush(rightPage);
      this.putEntry(parentKey, null, false, false);
      parentKey.setPage(rightPage);
      parentKey.count = this.countEntriesTo(rightPage);
    } else {
      // On inner pages the last entry's child and count become the right page's offsets 27 and 31,
      // and the entry's bytes are cut from the left page.
      int child = this.cursor.getChildPage();
      long count = this.cursor.getCount();
      this.setUsedEnd(this.cursor.offset);
      key.rank = this.countEntriesTo(leftPage);
      key.page = leftPage;
      this.seekAndFlush(rightPage);
      this.setParentId(child);
      this.setCount(count);
      this.linkEntry(parentKey, rightPage);
    }
    return true;
  }

  /**
   * Both pages must exist. A merge is tried when the two pages' data fits within capacity less the
   * reserve. Otherwise entries move toward the smaller page: right to left when the right is
   * larger, left to right when the left is larger. Equal sizes change nothing.
   */
  private boolean tryRebalanceBetween(StreamView key, StreamView parentKey, int leftPage, int rightPage) {
    if (leftPage != 0 && rightPage != 0) {
      this.seekPage(leftPage);
      int leftEnd = this.usedEnd;
      this.seekPage(rightPage);
      int rightEnd = this.usedEnd;
      if (leftEnd - this.dataStart + rightEnd - this.dataStart
          <= this.capacity - RowFormat.getReserve(this.store.hasStoredRows)
          && this.tryRebalance(key, leftPage, rightPage, leftEnd, rightEnd)) {
        return true;
      }
      if (this.pageNo != rightPage) {
        this.seekPage(rightPage);
      }
      if (rightEnd > leftEnd) {
        return this.tryBalanceEntries(key, parentKey, leftPage, rightPage, leftEnd, rightEnd);
      }
      if (rightEnd < leftEnd) {
        return this.tryBalanceSplit(key, parentKey, leftPage, rightPage, leftEnd, rightEnd);
      }
      return false;
    }
    return false;
  }

  /**
   * Mode 1 leaves out the previous page and mode 3 leaves out the next one. The pair of this page
   * and its next page is tried before the pair of its previous page and this page.
   */
  private final boolean tryRebalanceAt(StreamView key, StreamView parentKey, int mode) {
    int current = this.pageNo;
    int unused = 0;
    int prev;
    if (mode == 1) {
      prev = 0;
    } else {
      prev = this.getPrevPage();
    }
    int next;
    if (mode == 3) {
      next = 0;
    } else {
      next = this.getNextPage();
    }
    boolean done = this.tryRebalanceBetween(key, parentKey, current, next);
    if (!done) {
      done = this.tryRebalanceBetween(key, parentKey, prev, current);
    }
    return done;
  }

  /**
   * Releases child pages of the loaded inner page, starting at the searched entry. It proceeds
   * when all is set or the search result has both bits of 0x300 set, and it returns the summed
   * counts of the released subtrees, or 0 when nothing was removed.
   */
  final long deleteEntries(StreamView key, StreamView parentKey, int mode, boolean all) {
    int result = this.searchEntry(key);
    if (all || (result & 0x300) == 768) {
      int unusedFirst = -1;
      int unusedSecond = -1;
      boolean removed = false;
      long total = 0L;
      int startOffset = this.cursor.offset;
      int unusedThird = -1;
      int parent = this.resolveParentId();
      int child;
      int endOffset;
      // Each pass reads the current entry's child, count and offset and then steps ahead. While
      // the following key still matches (all treats every key as 513), the values read are added
      // to the total and that child is released.
      while (true) {
        child = this.cursor.getChildPage();
        long count = this.cursor.getCount();
        endOffset = this.cursor.offset;
        if (!this.cursor.next()) {
          break;
        }
        int compared;
        if (all) {
          compared = 513;
        } else {
          compared = key.compare(this.cursor.prefixLength, this.pageData, this.cursor.keyOffset,
              this.cursor.keyLength);
        }
        if (compared != 513 && (compared & 0x300) != 768) {
          break;
        }
        total += count;
        removed = true;
        this.tracker.releasePage(child, this.store, ((StoreNode) this.store).store);
      }
      if (removed) {
        if (((StoreNode) this.store).store != null) {
          ((StoreNode) this.store).store.log.logCopy2(this.currentPage, startOffset, endOffset - startOffset);
        }
        // Closes the gap from startOffset up to endOffset, the start of the last entry read before
        // the loop stopped.
        System.arraycopy(this.pageData, endOffset, this.pageData, startOffset, this.usedEnd - endOffset);
        this.setUsedEnd(this.usedEnd - (endOffset - startOffset));
        boolean rebalanced = false;
        if (this.usedEnd < this.halfCapacity && mode != 0) {
          rebalanced = this.tryRebalanceAt(key, parentKey, mode);
        }
        if (!rebalanced) {
          key.invalidate();
        }
        this.dirty = true;
        // The page from resolveParentId gets its next link set to the last child read, and that
        // child gets its previous link set to it.
        this.seekPage(parent);
        this.store.markDirty();
        this.setNextPage(child);
        this.seekPage(child);
        this.store.markDirty();
        this.setPrevPage(parent);
        return total;
      }
      return 0L;
    }
    return 0L;
  }

  /**
   * Removes the entry that searchEntry locates. Leaves act only on an exact result of 513 or a
   * result with both bits of 0x300 set; inner pages act on any result. A pending in-place edit
   * that fits ends the call early.
   */
  void updateEntry(StreamView key, StreamView parentKey, int mode) {
    int result = this.searchEntry(key);
    boolean rebalanced = false;
    boolean partial = (result & 0x300) == 768;
    TxLog log = ((StoreNode) this.store).store == null ? null : ((StoreNode) this.store).store.log;
    if (!this.isLeaf || result == 513 || partial) {
      if (this.isLeaf && key.edit != null) {
        if (key.edit.deferred) {
          key.edit.owner.beginEdit();
        } else if (this.applyPendingChanges(key)) {
          return;
        }
      }
      if (this.isLeaf) {
        if (log != null && (this.pageFlags & 0x10) != 0 && !log.logRowChanges) {
          log.logRowOp(18, this.store.rowType, this.cursor.getKey(), this.cursor.getKeyLength());
        }
        if (this.dataCodec != null) {
          key.encodeRow();
        }
      }
      this.dirty = true;
      this.store.markDirty();
      int end;
      int start;
      // A result with bit 0x100 that is not partial removes the entry before the cursor. Otherwise
      // the cursor's own entry is removed and the cursor steps past it.
      if (!partial && (result & 0x100) == 256) {
        end = this.cursor.offset;
        start = this.cursor.getPrevOffset();
      } else {
        end = this.cursor.getEnd();
        start = this.cursor.offset;
        if (log != null && ((RowStorage) this.cursor).compressed && log.logRowChanges && this.isLeaf) {
          log.logKeyRemove(this.cursor.getEntryStart(), this.cursor.getEntryLength());
        }
        this.cursor.next();
      }
      // When entries follow, the next one is decoded into key and reinserted after the page is cut
      // at start. Its stored form may rely on the removed entry, so it is re-encoded before the
      // rest of the tail is appended raw.
      if (end < this.usedEnd) {
        int oldEnd = this.usedEnd;
        int nextEnd = this.cursor.getEnd();
        if (log != null) {
          log.logCopy2(this.currentPage, start, nextEnd - start);
          if (log.logRowChanges && this.isLeaf) {
            log.logRowDelete(((RowStorage) this.cursor).compressed, this.store.rowType);
          }
        }
        this.cursor.writeRecordAt(key);
        this.setUsedEnd(start);
        this.putEntry(key, null, false, false);
        if (nextEnd < oldEnd) {
          int tail = oldEnd - nextEnd;
          System.arraycopy(this.pageData, nextEnd, this.pageData, this.usedEnd, tail);
          this.setUsedEnd(this.usedEnd + tail);
        }
      } else {
        if (log != null) {
          log.logCopy2(this.currentPage, start, end - start);
          if (log.logRowChanges && this.isLeaf) {
            log.logRowDelete(((RowStorage) this.cursor).compressed, this.store.rowType);
          }
        }
        // When the removed entry was the page's only entry, the first entry is copied into key
        // before the page is emptied.
        if (this.cursor.offset == this.dataStart) {
          this.cursor.reset(this.dataStart, this.usedEnd);
          this.cursor.next();
          this.cursor.writeCurrent(key);
          this.setUsedEnd(this.cursor.offset);
        } else {
          this.setUsedEnd(this.cursor.offset);
        }
      }
      // Underflow below halfCapacity triggers rebalancing. When the first entry changed on a still
      // non-empty page and mode is not 1, parentKey is refreshed with this page's count.
      if (parentKey != null && mode != 0) {
        if (this.usedEnd < this.halfCapacity) {
          rebalanced = this.tryRebalanceAt(key, parentKey, mode);
        } else if (start == this.dataStart && this.usedEnd > this.dataStart && mode != 1) {
          this.linkEntry(parentKey, this.pageNo);
          rebalanced = true;
        }
      }
      if (!rebalanced) {
        key.invalidate();
      }
    }
  }

  // Writes a pending in-place edit of the current leaf entry; returns false if it does not fit.
  final boolean applyPendingChanges(StreamView key) {
    TxLog log = ((StoreNode) this.store).store == null ? null : ((StoreNode) this.store).store.log;
    YieldBuffer edit = key.edit;
    this.cursor.state = 0;
    // Loads the row from the page when the edit has a source. Otherwise the row is built once, and
    // the prepared flag stops it being rebuilt on later calls.
    if (edit.source != null) {
      key.loadRow(this.pageData, this.cursor.keyOffset);
    } else if (!edit.prepared) {
      edit.owner.prepareEdit();
      key.buildRow();
      edit.prepared = true;
    }
    int entryLength = this.cursor.getEnd() - this.cursor.offset;
    // If the stored key is 40 bytes and newLength is 52, growth is 12, and the edit needs at least
    // 12 free bytes before capacity.
    int growth = edit.newLength - this.cursor.keyLength;
    if (growth > 0 && this.capacity - this.usedEnd < growth) {
      return false;
    }
    int versionOffset = 0;
    int groupBytes;
    if (edit.groupOffset != 0) {
      // Two bytes for each group offset after the first.
      groupBytes = (((Cursor) key).groupOffsets.length - 1) * 2;
    } else {
      groupBytes = 0;
    }
    // The stored two-byte version is compared high byte first; if it already equals edit.version,
    // versionOffset returns to 0 and the version is not rewritten.
    if (edit.hasVersion) {
      versionOffset = this.cursor.getDataOffset() + ((RowStorage) this.cursor).versionOffset;
      if ((this.pageData[versionOffset] & 0xff) == (edit.version >> 8 & 0xff)
          && (this.pageData[versionOffset + 1] & 0xff) == (edit.version & 0xff)) {
        versionOffset = 0;
      }
    }
    if (edit.startOffset != edit.endOffset) {
      this.store.markDirty();
      if (log != null) {
        if (edit.groupOffset != 0) {
          log.logCopy2(this.currentPage, this.cursor.keyOffset + edit.groupOffset, groupBytes);
        }
        log.logCopy2(this.currentPage, this.cursor.keyOffset + edit.startOffset, edit.endOffset - edit.startOffset);
        if (growth != 0) {
          log.logUpdateShort(this.currentPage, this.cursor.offset, (short) edit.newLength);
        }
      }
      // Shifts everything after the edited range by growth, then stores the new used end in the
      // header.
      if (growth != 0) {
        int tail = this.cursor.keyOffset + edit.endOffset;
        System.arraycopy(this.pageData, tail, this.pageData, tail + growth, this.usedEnd - tail);
        this.usedEnd += growth;
        this.setUsedEnd(this.usedEnd);
      }
      RowEncoder.replaceRange(edit.data, edit.startOffset, edit.endOffset + growth, edit.newLength,
          this.pageData, this.cursor.offset);
      if (edit.groupOffset != 0) {
        // The group offsets sit at the end of edit.data and are placed growth bytes further than
        // before.
        System.arraycopy(edit.data, edit.newLength - groupBytes, this.pageData,
            this.cursor.keyOffset + edit.groupOffset + growth, groupBytes);
      }
      if (log != null) {
        log.logCopy1(this.currentPage, this.cursor.keyOffset + edit.startOffset,
            edit.endOffset - edit.startOffset + growth);
        if (edit.groupOffset != 0) {
          log.logCopy1(this.currentPage, this.cursor.keyOffset + edit.groupOffset + growth, groupBytes);
        }
        if (log.logRowChanges) {
          log.logBeginTx(this.store.rowType, edit.startOffset, growth != 0, edit.groupOffset != 0,
              versionOffset != 0, ((Cursor) key).rowBuffer);
        }
      }
    }
    if (versionOffset != 0) {
      if (log != null) {
        log.logCopy4(this.currentPage, versionOffset, 2);
      }
      Packer.packShort(this.pageData, versionOffset, edit.version);
    }
    edit.applied = true;
    return true;
  }

  // Stores the entry count of the given page in the key and positions on the leftmost leaf below it.
  private void linkEntry(StreamView key, int page) {
    key.count = this.countEntriesTo(page);
    // The recount's result is not assigned, so key.count keeps the first count.
    if (key.count < 0 || key.count > this.store.rowCount()) {
      this.countEntriesTo(page);
    }
    // Descends through the page numbers at offset 27; a leaf page skips the loop.
    while (!this.isLeaf) {
      this.seekPage(this.getParentId());
    }
    this.cursor.reset(this.dataStart, this.usedEnd);
    this.cursor.next();
    this.cursor.writeAt(key, page, key.count);
  }

  /**
   * Expects a freshly attached cursor: a leaf counts its entries, and an inner page adds the count
   * at offset 31 to every entry's count.
   */
  private long countEntries() {
    long total;
    if (this.isLeaf) {
      total = 0L;
      while (this.cursor.next()) {
        total += 1L;
      }
    } else {
      total = this.getCount();
      while (this.cursor.next()) {
        total += this.cursor.getCount();
      }
    }
    return total;
  }

  long countEntriesTo(int page) {
    this.seekPage(page);
    return this.countEntries();
  }

  /**
   * Leaf entries carry a two-byte length before the key, so a 10-byte key takes 12 bytes; inner
   * entries have the codec's fixed size.
   */
  final int getEntrySize(int keyLength) {
    if (this.isLeaf) {
      return 2 + keyLength;
    }
    return this.keyCodec.entrySize;
  }

  final void putEntry(StreamView key, StreamView parentKey, boolean append, boolean logInsert) {
    TxLog log;
    if (((StoreNode) this.store).store == null) {
      log = null;
    } else {
      log = ((StoreNode) this.store).store.log;
    }
    int result;
    // Append fast path for uncompressed leaves: the entry is written at usedEnd without a search,
    // but only when it stays strictly below capacity. Otherwise finishSearch places the cursor at
    // the end.
    if (append) {
      if (this.isLeaf && !((RowStorage) this.cursor).compressed) {
        int keyLength = key.getKeyLength();
        int entrySize = this.getEntrySize(key.getKeyLength());
        if (this.usedEnd + entrySize < this.capacity) {
          this.store.markDirty();
          RowEncoder.writeLengthPrefixed(0, ((Cursor) key).rowBuffer, 0, keyLength, this.pageData, this.usedEnd);
          this.dirty = true;
          if (log != null) {
            log.logCopy1(this.currentPage, this.usedEnd, keyLength + 2);
            if (log.logRowChanges) {
              log.logCommit(this.store.rowType);
            }
          }
          this.setUsedEnd(this.usedEnd + entrySize);
          return;
        }
      }
      result = this.finishSearch();
    } else {
      result = this.searchEntry(key);
    }
    boolean atEnd = false;
    int insertAt;
    int matchLength;
    int compareLength;
    // Result bits 0x104 put the key at the page start with no shared prefix. 513 means the key is
    // present and nothing is inserted. Bit 0x100 puts it before the cursor's entry, and any other
    // result puts it after the current entry.
    if ((result & 0x104) == 260) {
      insertAt = this.dataStart;
      matchLength = 0;
      compareLength = key.compareLength;
    } else {
      if (result == 513) {
        return;
      }
      if ((result & 0x100) == 256) {
        insertAt = this.cursor.offset;
        matchLength = key.matchLength;
        compareLength = key.compareLength;
      } else {
        atEnd = true;
        insertAt = this.cursor.getEnd();
        matchLength = key.compareLength;
        compareLength = 0;
      }
    }
    this.store.markDirty();
    this.dirty = true;
    // For compressed leaves the new key is encoded against matchLength, and the following entry is
    // re-encoded against it, replacing that entry's old bytes. For example, 13 encoded bytes over
    // 9 replaced grow the page by 4.
    if (this.isLeaf && ((RowStorage) this.cursor).compressed) {
      this.keyCodec.setPosition(0);
      int size = this.keyCodec.writeChunk(key.getKey(), 0, key.getKeyLength(), matchLength);
      int growth;
      int replaced;
      if (atEnd) {
        growth = size;
        replaced = 0;
      } else {
        replaced = this.cursor.getEnd() - insertAt;
        size = this.keyCodec.writeChunk(this.cursor.getKey(), 0, this.cursor.getKeyLength(), compareLength);
        growth = size - replaced;
      }
      // Not enough free space for growth: the page is split and the key placed during the split.
      if (this.capacity - this.usedEnd < growth) {
        this.splitPage(key, parentKey, insertAt, growth, atEnd, append, logInsert);
      } else {
        if (!atEnd) {
          if (log != null) {
            log.logCopy2(this.currentPage, insertAt, replaced);
          }
          // Opens growth bytes at insertAt; the replaced bytes are then overwritten by the encoded
          // buffer.
          System.arraycopy(this.pageData, insertAt, this.pageData, insertAt + growth, this.usedEnd - insertAt);
        }
        System.arraycopy(this.keyCodec.getBuffer(), 0, this.pageData, insertAt, size);
        if (log != null) {
          log.logCopy1(this.currentPage, insertAt, size);
          if (log.logRowChanges && logInsert) {
            log.logKeyInsert(this.store.rowType, key.getKey(), this.currentPage.buffer[insertAt + 2] & 0xff);
          }
        }
        this.setUsedEnd(this.usedEnd + growth);
        if (parentKey != null) {
          parentKey.invalidate();
        }
      }
    } else {
      int entrySize = this.getEntrySize(key.getKeyLength());
      if (this.capacity - this.usedEnd < entrySize) {
        this.splitPage(key, parentKey, insertAt, entrySize, atEnd, append, logInsert);
      } else {
        if (!atEnd) {
          System.arraycopy(this.pageData, insertAt, this.pageData, insertAt + entrySize, this.usedEnd - insertAt);
        }
        if (this.isLeaf) {
          RowEncoder.writeLengthPrefixed(0, key.getKey(), 0, key.getKeyLength(), this.pageData, insertAt);
        } else {
          // Inner entries store the key together with its child page and subtree count.
          this.keyCodec.writeKey(key.getKey(), key.getChildPage(), key.count, this.pageData, insertAt,
              this.store.hasStoredRows);
        }
        if (log != null) {
          log.logCopy1(this.currentPage, insertAt, entrySize);
          if (log.logRowChanges && logInsert) {
            log.logCommit(this.store.rowType);
          }
        }
        this.setUsedEnd(this.usedEnd + entrySize);
        if (parentKey != null) {
          parentKey.invalidate();
        }
      }
    }
  }

  /**
   * Sets the subtree count for a child: the header count at 31 when the child is the offset-27
   * page, otherwise the count of the entry pointing at it. An unknown child changes nothing.
   */
  final void updateValueAt(int childPage, long count) {
    this.cursor.reset(this.dataStart, this.usedEnd);
    if (this.getParentId() == childPage) {
      this.cursor.writeLong(31, count);
    } else {
      while (this.cursor.next()) {
        if (this.cursor.getChildPage() == childPage) {
          this.cursor.writeLong(this.cursor.getCountOffset(), count);
          return;
        }
      }
    }
  }

  final boolean moveToPrevPage() {
    int prev = this.getPrevPage();
    if (prev > 0) {
      this.seekPage(prev);
      return true;
    }
    return false;
  }

  final boolean moveToNextPage() {
    int next = this.getNextPage();
    if (next > 0) {
      this.seekPage(next);
      return true;
    }
    return false;
  }

  /**
   * Moves on to following pages when the current one runs out; the recursion goes one level deeper
   * for each empty page it passes.
   */
  final boolean hasNextEntry() {
    if (this.cursor.next()) {
      return true;
    }
    if (this.moveToNextPage()) {
      return this.hasNextEntry();
    }
    return false;
  }

  /**
   * Returns 0 when no entry remains anywhere ahead.
   */
  int compareCurrent(StreamView key) {
    if (this.hasNextEntry()) {
      return key.compare(this.cursor.prefixLength, this.pageData, this.cursor.keyOffset, this.cursor.keyLength);
    }
    return 0;
  }

  final int searchEntry(StreamView key) {
    boolean loaded = ((Cursor) key).loaded;
    key.prepare();
    int result;
    if (!this.isLeaf) {
      int base;
      int slotSize;
      int keyLength;
      if (this.isLeaf) {
        base = this.dataStart;
        slotSize = 0;
        keyLength = 0;
      } else {
        base = this.dataStart + this.cursor.slotOffset;
        slotSize = this.cursor.slotSize;
        keyLength = this.cursor.keyLength;
      }
      int low = 0;
      int unused = -1;
      // With 120 bytes of slots of 12 bytes, high is 9, for ten slots. An inner page with no slots
      // returns 2 at once.
      int high = (this.usedEnd - this.dataStart) / slotSize - 1;
      int last = high;
      int pendingResult = -1;
      if (high < 0) {
        this.cursor.reset(this.dataStart, this.usedEnd);
        return 2;
      }
      int found;
      // Binary search over the fixed-size slots of an inner page.
      while (true) {
        int middle = (low + high) / 2;
        result = key.compare(0, this.pageData, base + middle * slotSize, keyLength);
        // Result 2 moves the search right. Other non-matching results move it left and keep the
        // result in pendingResult, which is used when the final slot is stepped past.
        if (result != 513 && (!loaded || result != 768)) {
          if (result == 2) {
            if (low < high) {
              low = middle + 1;
              continue;
            }
            found = middle;
            if (high < last) {
              found++;
              result = pendingResult;
            }
          } else {
            if (high > low) {
              pendingResult = result;
              high = middle - 1;
              continue;
            }
            found = middle;
          }
        } else if (!loaded) {
          if (high != middle) {
            high = middle;
            continue;
          }
          found = middle;
        } else {
          if (low != middle) {
            low = middle;
            continue;
          }
          if (low == high) {
            found = middle;
          } else {
            result = key.compare(0, this.pageData, base + high * slotSize, keyLength);
            if (result == 513) {
              found = high;
            } else {
              result = 513;
              found = middle;
            }
          }
        }
        break;
      }
      this.cursor.moveTo(this.dataStart + found * slotSize);
      if (this.isLeaf) {
        this.cursor.index = found + 1;
      }
    } else {
      PageCursor leafCursor = this.cursor;
      // A positioned leaf cursor is checked against its current entry first. A match on a unique
      // key or the last key column just advances index; other results rewind when needed and
      // search again.
      if (leafCursor.state != 0 && leafCursor.index > 0) {
        if (leafCursor.prefixLength > 0) {
          result = key.compare(0, leafCursor.getKey(), 0, leafCursor.getKeyLength());
        } else {
          result = key.compare(leafCursor.prefixLength, this.pageData, leafCursor.keyOffset, leafCursor.keyLength);
        }
        if (result == 513) {
          if (!key.unique && ((Cursor) key).columnIndex < key.keyColumns - 1) {
            leafCursor.rewind(this.dataStart, this.usedEnd);
            result = leafCursor.search(key);
          } else {
            leafCursor.index++;
          }
        } else {
          if ((result & 0x100) == 256 || result == 2) {
            leafCursor.rewind(this.dataStart, this.usedEnd);
          }
          result = leafCursor.search(key);
        }
      } else {
        if (leafCursor.state == 0) {
          leafCursor.reset(this.dataStart, this.usedEnd);
        } else if (leafCursor.offset != this.dataStart) {
          leafCursor.rewind(this.dataStart, this.usedEnd);
        }
        result = leafCursor.search(key);
      }
      // Skip forward over equal keys and stay on the last one.
      if (loaded && (result == 513 || result == 768)) {
        // Remembers the position of the last entry with the same result. The loop ends one entry
        // past it, so the cursor is restored to that remembered position.
        int matched = result;
        int offset = this.cursor.offset;
        int nextOffset = ((RowStorage) this.cursor).nextOffset;
        int prevOffset = this.cursor.getPrevOffset();
        int index = this.cursor.index;
        int prefixLength = this.cursor.prefixLength;
        while (this.cursor.next()) {
          if (key.compareLength >= this.cursor.prefixLength) {
            result = key.compare(this.cursor.prefixLength, this.pageData, this.cursor.keyOffset,
                this.cursor.keyLength);
          }
          if (result != matched) {
            break;
          }
          offset = this.cursor.offset;
          nextOffset = ((RowStorage) this.cursor).nextOffset;
          prevOffset = this.cursor.getPrevOffset();
          index = this.cursor.index;
          prefixLength = this.cursor.prefixLength;
        }
        result = matched;
        if (offset != this.cursor.offset) {
          this.cursor.restore(this.pageNo, prevOffset, offset, nextOffset, index, prefixLength);
        }
      }
    }
    // Adds bits 0x104 when the position is the page's first entry; putEntry and getRank read this
    // combination as the page start.
    if (this.cursor.offset == this.dataStart && (result & 0x100) != 0 && (!loaded || this.isLeaf || result != 768)) {
      result |= 0x104;
    }
    return result;
  }

  int finishSearch() {
    this.cursor.moveToEnd();
    return 2;
  }

  /**
   * Counts the entries before the position. On leaves it is index - 1; on inner pages it sums the
   * header count and every entry count before the target. With a header count of 5 and entry
   * counts 3 and 4, the third entry gets rank 12.
   */
  final long getRank(int result, StreamView key) {
    if ((result & 0x104) == 260) {
      return 0L;
    }
    if (this.isLeaf) {
      return this.cursor.index - 1;
    }
    boolean before = (result & 0x100) == 256
        && (!this.isLeaf && !((Cursor) key).loaded || (result & 0x300) != 768);
    int target;
    if (before) {
      target = this.cursor.getPrevOffset();
    } else {
      target = this.cursor.offset;
    }
    int cachedOffset = this.currentPage.rankOffset;
    long rank;
    // A cached sum at or before the target lets the walk resume there; loadPage clears rankOffset
    // when it attaches a fresh cursor.
    if (cachedOffset > 0 && cachedOffset <= target) {
      rank = this.currentPage.rankValue;
      if (cachedOffset == target) {
        return rank;
      }
      this.cursor.reset(cachedOffset, this.usedEnd);
    } else {
      this.cursor.reset(this.dataStart, this.usedEnd);
      rank = this.getCount();
    }
    while (this.cursor.next() && this.cursor.offset < target) {
      rank += this.cursor.getCount();
    }
    this.currentPage.rankOffset = target;
    this.currentPage.rankValue = rank;
    if (before) {
      this.cursor.next();
    }
    return rank;
  }

  /**
   * Subtracts subtree counts from freeCount until one exceeds the rest. With freeCount 10, header
   * count 4 and entries of 3 and 5, it stops on the 5 with 3 left and returns 2. It returns 260
   * when the header count alone is larger.
   */
  final int skipByCount(StreamView key) {
    key.prepare();
    this.cursor.reset(this.dataStart, this.usedEnd);
    long first = this.cursor.readLong(31);
    if (first > this.freeCount) {
      return 260;
    }
    this.freeCount -= first;
    while (this.cursor.next()) {
      long count = this.cursor.getCount();
      if (count > this.freeCount) {
        return 2;
      }
      this.freeCount -= count;
    }
    this.freeCount += 1L;
    return 2;
  }

  void setNextPage(int page) {
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logUpdateIntOld(this.currentPage, 23, page);
    }
    Packer.packInt(this.pageData, 23, page);
  }

  void setPrevPage(int page) {
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logUpdateIntOld(this.currentPage, 19, page);
    }
    Packer.packInt(this.pageData, 19, page);
  }

  /**
   * Stores the used end high byte first without logging; callers log the affected range
   * themselves.
   */
  void setUsedEnd(int usedEnd) {
    this.usedEnd = usedEnd;
    this.pageData[17] = (byte) (usedEnd >> 8);
    this.pageData[18] = (byte) usedEnd;
  }

  /**
   * Rebuilds a page as empty. The second seekPage is needed because the first one read the old
   * flags; loadPage recomputes isLeaf and dataStart from the new header.
   */
  final void initPage(int page, boolean leaf, boolean extended) {
    this.seekPage(page);
    this.store.markDirty();
    if (leaf) {
      this.isLeaf = true;
    } else {
      this.isLeaf = false;
      this.setParentId(0);
    }
    this.dataStart = headerSize(leaf, extended, this.store.hasStoredRows);
    this.writeHeader(this.currentPage, extended);
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logUpdateShort(this.currentPage, 17, (short) this.dataStart);
    }
    this.setUsedEnd(this.dataStart);
    this.setPrevPage(0);
    this.setNextPage(0);
    this.seekPage(page);
  }

  /**
   * Same two tests loadPage uses to decide whether it must fetch the record again.
   */
  final boolean isCurrentPage(int page) {
    return this.pageNo == page && this.currentPage.pageNo == this.pageNo;
  }

  private final void writeVersion(RowRecord record) {
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logUpdateIntOld(record, 11, this.recordVersion);
      ((StoreNode) this.store).store.log.logUpdateShort(record, 15, (short) this.recordCount);
    }
    Packer.packInt(record.buffer, 11, this.recordVersion);
    Packer.packShort(record.buffer, 15, this.recordCount);
  }

  /**
   * Sets 0x40 for leaves, adds 2 for compressed leaves and 4 for the extended header; loadPage
   * reads bits 0x40 and 4 back.
   */
  private final void writeHeader(RowRecord record, boolean extended) {
    int flags;
    if (this.isLeaf) {
      if (((RowStorage) this.cursor).compressed) {
        flags = (byte) (this.pageFlags | 0x40 | 2);
      } else {
        flags = (byte) (this.pageFlags | 0x40);
      }
    } else {
      flags = (byte) this.pageFlags;
    }
    if (extended) {
      flags |= 4;
    }
    if (((StoreNode) this.store).store != null) {
      ((StoreNode) this.store).store.log.logUpdateByte(record, 9, (byte) flags);
    }
    record.buffer[9] = (byte) flags;
    this.writeVersion(record);
  }

  private final void seekAndFlush(int page) {
    this.seekPage(page);
    this.store.markDirty();
  }

  /**
   * Leaf data starts at 27, where inner pages keep the offset-27 page and the count at 31; that is
   * why getParentId and getCount return 0 on leaves.
   */
  static final int headerSize(boolean leaf, boolean extended, boolean storedRows) {
    if (extended) {
      return RowFormat.getSlotSize(storedRows);
    }
    if (leaf) {
      return 27;
    }
    return RowFormat.getFlagOffset(storedRows);
  }

  final void loadPage(int page, boolean keepState) {
    // The record is fetched again only when the page number or the record's own page number
    // differs. The flags, isLeaf and dataStart are recomputed on every call.
    if (this.pageNo != page || this.currentPage.pageNo != page) {
      this.pageNo = page;
      this.currentPage = this.tracker.fetchPage(page, this.store);
      this.pageData = this.currentPage.buffer;
      this.usedEnd = this.getUsedBytes();
    }
    int flags = this.pageData[9] & 0xff;
    this.isLeaf = (flags & 0x40) != 0;
    this.dataStart = headerSize(this.isLeaf, (flags & 4) != 0, this.store.hasStoredRows);
    // keepState resumes the cursor where it was. Otherwise the rank cache is cleared and the
    // cursor attached afresh.
    if (keepState) {
      this.cursor.resume(this, this.dataStart);
    } else {
      this.currentPage.rankOffset = 0;
      this.cursor.attach(this, this.dataStart);
    }
  }

  final void seekPage(int page) {
    this.loadPage(page, false);
  }

  final void seekPageForWrite(int page) {
    this.loadPage(page, true);
  }

  int getCapacity() {
    return this.capacity;
  }

  final void setVersion(int recordVersion, int recordCount) {
    this.recordVersion = recordVersion;
    this.recordCount = recordCount;
  }

  BTreePage(StreamProperties properties, RowFormat store, PageCursor cursor, RowEncoder keyCodec,
            int capacity, int reserved) {
    this.pageFlags = properties.segmentType;
    this.dataCodec = properties.sortSpec;
    this.tracker = properties.segmentFactory;
    this.store = store;
    this.cursor = cursor;
    this.keyCodec = keyCodec;
    // pageNo -1 makes the first loadPage fetch a record without reading currentPage, which is
    // still null, unless page -1 itself is requested.
    this.pageNo = -1;
    this.cachedKey = -1;
    this.capacity = capacity;
    // For example, a capacity of 4096 gives a halfCapacity of 2048.
    this.halfCapacity = capacity / 2;
    this.properties = properties;
  }
}
