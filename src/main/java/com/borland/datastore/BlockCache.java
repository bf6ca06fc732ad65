/*
 * Keeps a transaction log as fixed-size blocks in one file, or two identical files when a mirror
 * name is set, serving reads and writes through a shared entry cache. Each block starts with a
 * 9-byte header (format id at 1, store id at 3, low 16 bits of the block number at 5, fill offset
 * at 7), so payload runs from byte 9 up to the last byte. Positions in the log are LSNs: the store
 * id shifted left 32 bits, plus a byte offset in the file. Appends go through the cursor into the
 * current block and spill into new blocks; blocks from cmpvalue upward are pending and are written
 * and synced later by replayBlocks and flushBlock. On open, repairLogs, repairAndSeek and
 * findRecoveryPoint find the last consistent block, copy blocks between primary and mirror, and
 * move the cursor to that point.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.util.EventMulticaster;

class BlockCache extends AbstractSegment {
  /**
   * Lazily built all-zero block that reserveSpace and copyBlocks write to extend files ahead of
   * use.
   */
  private byte[] headerBlock;
  private byte[] scratchBuffer;
  /**
   * Append cursor: count is the current write block number, position is its fill offset, and
   * handler/data are its cache frame and bytes.
   */
  CacheNode cursor;
  /**
   * Set by appendRecord; a non-null value makes beginAppend flush pending blocks, and replayBlocks
   * reads through it.
   */
  private CacheNode tempCursor;
  /**
   * Head of the singly linked list built by linkCursor; updateRecord refuses to evict any block
   * that a listed cursor is on.
   */
  private CacheNode cursorList;
  private EntryCache bufferPool;
  /**
   * Set by appendBlock and flipped by prepareRead, which uses it to choose between a block's own
   * slot and the slot after it.
   */
  private boolean appended;
  private LogManager tx;
  private EventMulticaster listeners;
  private transient int streamFlags;
  private FileStatusLog listener;
  private transient BlockTransformer encryption;
  transient CacheMonitor monitor;
  /**
   * Lowest block number not yet flushed; replayBlocks advances it, and seekToLsn and readBlockAt
   * lower it to force a rewrite.
   */
  int cmpvalue;
  private int blockSize;
  private int maxSize;
  /**
   * Remaining log capacity in bytes; initGeometry takes 10 bytes of overhead per block off
   * maxSize, and each appended block subtracts blockSize.
   */
  private int freeBytes;
  /**
   * Store id shifted left 32 bits, added to in-file offsets to form LSNs; -1 until initGeometry
   * runs.
   */
  private long baseOffset;
  private int fileVersion;
  int storeId;
  private String logName;
  private String indexName;
  private String directory;
  private BlockStream primaryStream;
  private BlockStream mirrorStream;
  /**
   * Block last positioned by seekBlock or allocateBlock; insertRecord and updateRecord keep it out
   * of eviction.
   */
  private int currentBlock;
  private boolean configured;
  /**
   * Payload bytes per block: blockSize minus the 9-byte header and the trailing byte.
   */
  private int payloadSize;
  private boolean inRecovery;
  /**
   * Offset of the last byte of a block (blockSize - 1); a fill offset equal to it means the block
   * is full.
   */
  private int fullOffset;
  private boolean syncPending;
  /**
   * Blocks numbered at or above this limit are not evicted; Integer.MAX_VALUE disables the limit.
   */
  private int evictLimit;
  /**
   * Byte offset in the file where the current write block starts; reads past it are served from
   * the in-memory cursor.
   */
  int writeBoundary;

  boolean readOnly;
  boolean writing;
  private boolean initialized;
  private boolean flushing;
  private static StringEncoder encoder = new StringEncoder();
  private static StringDecoder decoder;

  static {
    decoder = new StringDecoder(true);
  }

  boolean isLocked() {
    return false;
  }

  /**
   * Number of blocks between the first unflushed block and the append block, e.g. count 12 and
   * cmpvalue 9 give 3.
   */
  final int blocksAhead() {
    return this.cursor.count - this.cmpvalue;
  }

  final void setSyncPending(boolean pending) {
    this.syncPending = pending;
  }

  final long getFileLength() {
    return this.primaryStream.length();
  }

  /**
   * Passes the listener to both streams so repair and truncation events from either file reach it.
   */
  final void setLogListener(FileStatusLog log) {
    this.listener = log;
    this.primaryStream.setListener(log);
    if (this.mirrorStream != null) {
      this.mirrorStream.setListener(log);
    }

  }

  /**
   * Removes the handle from cursorList and resets it; count -1 and page null make the next
   * seekBlock reload. If the handle is not in the list, it is reset anyway.
   */
  final synchronized void unlinkCursor(CacheNode handle) {
    CacheNode current = this.cursorList;
    if (current == handle) {
      this.cursorList = this.cursorList.next;
    }
    else if (current != null) {
      CacheNode previous;
      do {
        if (current == null) {
          handle.page = null;
          handle.count = -1;
          handle.next = null;
          return;
        }

        previous = current;
        current = current.next;
      }
      while (current != handle);

      previous.next = current.next;
    }

    handle.page = null;
    handle.count = -1;
    handle.next = null;
  }

  final boolean hasCursors() {
    return this.cursorList != null;
  }

  /**
   * Pushes onto the head of cursorList; page = this is one of the ownership checks seekBlock makes
   * before reusing a frame.
   */
  final synchronized void linkCursor(CacheNode handle) {
    handle.next = this.cursorList;
    this.cursorList = handle;
    handle.page = this;
  }

  /**
   * Teardown runs only while initialized. The log is flushed only if the cursor holds a frame, and
   * read-only primaries are not closed here. The field clearing below runs on each call.
   */
  final void closeFile(LogManager manager) {
    if (this.initialized) {
      this.initialized = false;
      if (this.cursor.handler != null) {
        manager.flushLog();
      }

      if (!this.readOnly) {
        this.primaryStream.closeStreams();
      }

      if (this.mirrorStream != null) {
        this.mirrorStream.closeStreams();
        this.mirrorStream = null;
      }

      this.primaryStream = null;
      this.currentBlock = -1;
    }

    this.tx = null;
    this.listeners = null;
    this.listener = null;
    this.tempCursor = null;
    this.cursor = null;
    this.headerBlock = null;
    this.scratchBuffer = null;
  }

  /**
   * Takes a pool entry under the pool lock, reports the read to any monitor, then fills the entry
   * from the primary file with full header checks. blocksUsed example: maxSize 65536, freeBytes
   * 16384 and payloadSize 4086 give 49152 / 4086 = 12.
   */
  private final RowRecord fetchBlock(CacheNode handle, int index) {
    RowRecord record = null;
    synchronized(this.bufferPool) {
      record = this.bufferPool.acquireEntry(index, this.blockSize, this, this);
    }

    if (this.monitor != null) {
      CacheMonitorRecord record1 = this.monitor.getRecord();
      record1.isLogFile = true;
      record1.id = this.storeId;
      record1.block = record.keyHash;
      record1.read = true;
      record1.name = this.logName;
      record1.type = 0;
      record1.blocksUsed = (this.maxSize - this.freeBytes) / this.payloadSize;
      this.monitor.record(record1);
    }

    verifyBlock(this.primaryStream, record.buffer, handle, index, true);
    return record;
  }

  private final void verifyBlock(BlockStream device, byte[] bytes, CacheNode handle, int index, boolean checkLink) {
    // Block index times block size gives the file offset, reported in the exception below.
    long fileOffset = (long) index * (long) this.blockSize;

    device.readBlock(index, this.blockSize, bytes, 0, this.blockSize, this.encryption != null);
    handle.refCount = readShort(bytes, 5);
    // Rejects a block whose format id or store id differ, whose fill offset is past the last byte,
    // or, when checkLink is set, whose stored block number is not the low 16 bits of index (block
    // 70000 must carry 4464).
    if (readShort(bytes, 1) != this.fileVersion || readShort(bytes, 3) != this.storeId || readShort(bytes, 7) > this.fullOffset || checkLink && handle.refCount != (index & '\uffff')) {
      TxException.throwInvalidLsn(device.fileName, ((long) this.storeId << 32) + fileOffset);
    }

  }

  /**
   * Reuses the handle's frame only when it is already on pid, owned by this cache and full. A
   * partly filled block is looked up again because it may still grow. Lookup goes: unlocked find,
   * then locked find, then a disk read.
   */
  final RowRecord seekBlock(CacheNode handle, int pid) {
    if (handle.count != pid || handle.handler == null || handle.page != this || handle.position != this.fullOffset) {
      RowRecord buffer = null;
      this.currentBlock = pid;
      buffer = this.bufferPool.find(pid, this, this);
      if (buffer == null) {
        synchronized(this.bufferPool) {
          buffer = this.bufferPool.find(pid, this, this);
        }

        if (buffer == null) {
          buffer = this.fetchBlock(handle, pid);
        }
      }

      ++this.position;
      int offset = readShort(buffer.buffer, 7);
      int position;
      // For an empty append cursor and a block that is not full, the next slot is read into the
      // same buffer. If that slot carries the same block number with a larger fill offset, that
      // copy is kept. Otherwise pid is read again to restore the buffer.
      if (this.cursor.position == 0 && offset < buffer.buffer.length - 1) {
        position = pid;
        int value = readShort(buffer.buffer, 5);
        if (this.readBlockValue(this.primaryStream, buffer.buffer, handle, position + 1) == value && readShort(buffer.buffer, 7) > offset) {
          offset = readShort(buffer.buffer, 7);
          ++position;
        }

        if (position == pid) {
          this.verifyBlock(this.primaryStream, buffer.buffer, handle, position, true);
        }
      }

      // Cache the frame and header values on the handle so later calls can skip the lookup.
      handle.handler = buffer;
      handle.data = buffer.buffer;
      handle.count = pid;
      handle.position = offset;
      handle.refCount = readShort(buffer.buffer, 5);
    }

    return handle.handler;
  }

  /**
   * Writes a fresh header for block pid with fill offset 9, i.e. no payload yet.
   */
  private final void stampHeader(byte[] bytes, int pid) {
    this.writeShort(bytes, 1, this.fileVersion);
    this.writeShort(bytes, 3, this.storeId);
    this.writeShort(bytes, 5, pid);
    this.writeShort(bytes, 7, 9);
  }

  /**
   * Gets or creates the frame for pid under the pool lock, with acquireFlags 16 set only while the
   * entry is acquired. The frame is marked with the segment's frameFlags and bit 2, bits 128 and
   * 256 are cleared, and the frame becomes the cursor's block.
   */
  private final RowRecord allocateBlock(int pid) {
    RowRecord frame = null;
    this.currentBlock = pid;
    synchronized(this.bufferPool) {
      ++this.bound;
      frame = this.bufferPool.find(pid, this, this);
      if (frame == null) {
        super.acquireFlags = 16;
        frame = this.bufferPool.acquireEntry(pid, this.blockSize, this, this);
        super.acquireFlags = 0;
      }

      frame.copyFlags();
      frame.flags = frame.flags | super.frameFlags | 2;
      frame.flags &= -385;
      this.cursor.handler = frame;
      ++super.frameCount;
    }

    this.stampHeader(frame.buffer, pid);
    ++this.position;
    return frame;
  }

  private final void appendBlock(int pid) {
    // Pass the outgoing block to the block writer before the cursor moves to the new frame.
    if (this.cursor.handler != null) {
      this.writeBackIfNeeded(this.cursor.handler, false);
    }

    this.allocateBlock(pid);
    this.cursor.data = this.cursor.handler.buffer;
    this.cursor.position = 9;
    // A whole block's bytes come out of the remaining capacity, even though part of it is header.
    this.freeBytes -= this.blockSize;
    this.appended = true;
  }

  final void releaseCurrent() {
    this.unlinkCursor(this.cursor);
  }

  /**
   * With tempCursor set, bumps the block count and flushes every block below it, with flushing set
   * so writeBackIfNeeded clears bit 1024. The finally block detaches the old cursor and installs a
   * fresh one (count -1), even if the flush throws.
   */
  final void beginAppend() {
    try {
      if (this.tempCursor != null) {
        synchronized(this.bufferPool) {
          ++this.cursor.count;
          this.flushing = true;
          this.replayBlocks(this.cursor.count - 1, -1);
        }
      }
      else {
        ++this.cursor.count;
      }
    }
    finally {
      this.flushing = false;
      this.unlinkCursor(this.cursor);
      CacheNode c = new CacheNode();
      c.count = -1;
      this.cursor = c;
    }

  }

  /**
   * Offsets past writeBoundary can only be in the block being written, so they are served from the
   * append cursor and any other page is an invalid LSN. Earlier offsets are loaded into c through
   * the cache.
   */
  private CacheNode cursorFor(CacheNode c, int page, int offset) {
    if (this.cursor.position > 0 && offset > this.writeBoundary) {
      if (page != this.cursor.count) {
        TxException.throwInvalidLsn(this.logName, (long) this.storeId << 32 | (long) offset);
      }

      c = this.cursor;
    }
    else {
      this.seekBlock(c, page);
    }

    return c;
  }

  /**
   * Copies len bytes starting at file offset, skipping the 9-byte header at each block boundary,
   * and returns the file offset just after the last byte copied. Example with blockSize 4096:
   * offset 4090, len 10 copies 5 bytes from block 0 (up to 4095), then 5 from block 1 starting at
   * 9, and returns 4110.
   */
  private final int readBytes(TxLog log, long lsn, int offset, byte[] bytes, int pos, int len, boolean doRead) {
    CacheNode c = log.readCursor;
    int page = offset / this.blockSize;
    int position = offset % this.blockSize;
    c = this.cursorFor(c, page, offset);
    // The offset must be past the header and not past the handle's filled data, and a read through
    // the append block must stay inside its written bytes.
    if (offset < 9 || offset > c.count * this.blockSize + c.position || this.cursor.position > 0 && offset + len > this.writeBoundary + this.cursor.position) {
      TxException.throwInvalidLsn(this.logName, lsn);
    }

    int flag;
    // A marker byte at the first payload position starts a leading record whose length follows it.
    // If doRead is false, that whole record is copied and its end offset is returned.
    if (offset == 9 && c.data[position] == -85) {
      flag = Packer.unpackShort(c.data, position + 1);
      position += flag;
      if (!doRead) {
        System.arraycopy(c.data, offset, bytes, 0, position - offset);
        return position;
      }
    }

    while (true) {
      flag = c.position - position;
      if (flag > len) {
        flag = len;
      }

      System.arraycopy(c.data, position, bytes, pos, flag);
      len -= flag;
      pos += flag;
      position += flag;
      if (len < 1) {
        return c.count * this.blockSize + position;
      }

      // A read only crosses into the next block when this block was filled to its last byte;
      // anything else means the LSN is bad.
      if (position != this.fullOffset) {
        TxException.throwInvalidLsn(this.logName, lsn);
      }

      if (this.cursor.position > 0 && this.writeBoundary > 0 && offset + 1 >= this.writeBoundary) {
        c = this.cursor;
      }
      else {
        ++page;
        c = this.cursorFor(c, page, page * this.blockSize + position);
      }

      position = 9;
    }
  }

  /**
   * Walks back from lsn to the start of the record before it. The two bytes before lsn hold that
   * record's length, and 10 bytes (header plus trailing byte) are added for each block boundary it
   * crosses. Example with blockSize 4096: lsn offset 4125 and stored length 20 give a start of
   * 4105, still inside block 1, so no adjustment is made.
   */
  final long readPreviousLsn(TxLog log, long lsn, boolean doRead) {
    int position = (int) lsn;
    int offset = position % this.blockSize;
    byte[] buf = log.readBuffer;
    if (this.cursor.position > 0 && position + 4 + 1 > this.writeBoundary && !doRead) {
      return 0L;
    }
    else {
      // At the first payload byte, step back past this block's header and the previous block's
      // trailing byte to reach the previous block's data.
      if (offset == 9) {
        position -= 10;
        offset = position % this.blockSize;
      }

      this.readBytes(log, lsn, position - 1, buf, 1, 1, true);
      --position;
      --offset;
      if (offset == 9) {
        position -= 10;
        offset = position % this.blockSize;
      }

      this.readBytes(log, lsn, position - 1, buf, 0, 1, true);
      --position;
      --offset;
      int total = Packer.unpackShort(buf, 0) - 2;
      int bl = position / this.blockSize;
      bl *= this.blockSize;
      bl += 9;

      // Each block start that the record reaches past adds the 10 bytes of overhead between two
      // blocks' payloads.
      while(position - total < bl) {
        total += 10;
        bl -= this.blockSize;
      }

      int previous = position - total;
      // A start at or before the first payload byte is the leading record; its stored long at byte
      // 3 is returned instead of an offset.
      if (previous <= 9) {
        this.readBytes(log, lsn, previous, buf, 0, total, false);
        if (buf[0] == -85) {
          return Packer.unpackLong64(buf, 3);
        }

        TxException.throwInvalidLsn(this.logName, lsn);
      }

      return (long) this.storeId << 32 | (long) previous;
    }
  }

  /**
   * Reads a record's 4-byte length prefix and then the rest of the record into log.readBuffer
   * after the prefix. Returns the offset after the record, -1 for a zero length (end of data), or
   * 0 when the entry runs into the unwritten part of the append block.
   */
  final int readEntry(TxLog log, long lsn, boolean doRead) {
    int position = (int) lsn;
    byte[] buf = log.readBuffer;
    if (this.cursor.position > 0 && position + 4 + 1 > this.writeBoundary) {
      if (!doRead) {
        return 0;
      }

      if (this.cursor.position == 9) {
        return 0;
      }
    }

    int offset = this.readBytes(log, lsn, position, buf, 0, 4, true);
    int actual = Packer.unpackInt(buf, 0);
    if (actual == 0) {
      return -1;
    }
    else {
      return this.cursor.position > 0 && offset + actual + 1 > this.writeBoundary && !doRead ? 0 : this.readBytes(log, lsn, offset, buf, 4, actual - 4, true);
    }
  }

  /**
   * Appends remaining bytes to the log, filling the append block up to its last byte and then
   * opening the next one. The fill offset in the header is kept current at each step. writeLsn and
   * checkpointLsn give the record's start and end LSNs.
   */
  final void writeBytes(byte[] bytes, int remaining, LogManager manager, TxLog log) {
    int pos = 0;
    this.writing = true;
    this.cursor.handler.copyFlags();
    log.writeLsn = this.baseOffset + (long) (this.cursor.count * this.blockSize + this.cursor.position);
    if (log.savepointDepth != log.recordTxId) { // Initialize the start lsn to the current value.
      log.txStartLsn = log.writeLsn;
      log.savepointDepth = log.recordTxId;
    }

    while (remaining > 0) {
      int length = this.fullOffset - this.cursor.position;
      if (length > remaining) {
        length = remaining;
      }

      System.arraycopy(bytes, pos, this.cursor.data, this.cursor.position, length);
      remaining -= length;
      this.cursor.position += length;
      pos += length;
      // Store the full fill offset before moving on, so the finished block shows it is full when
      // written.
      if (this.cursor.position >= this.fullOffset) {
        this.writeShort(this.cursor.data, 7, this.cursor.position);
        this.advanceBlock(manager);
      }
    }

    this.writeShort(this.cursor.data, 7, this.cursor.position);
    log.checkpointLsn = this.baseOffset + (long) (this.cursor.count * this.blockSize + this.cursor.position);
    manager.logState.endLsn = log.checkpointLsn;
    this.writing = false;
  }

  /**
   * Moves the write position back to the log's LSN. The rest of that block except its last byte is
   * zeroed, and cmpvalue is lowered so the shortened block is written again.
   */
  final void seekToLsn(TxLog log) {
    this.beginAppend();
    int block = (int) log.getLsn();
    int page = block / this.blockSize;
    int offset = block % this.blockSize;
    RowRecord frame = this.seekBlock(this.cursor, page);
    byte[] buffer = frame.buffer;
    this.writeShort(buffer, 7, offset);
    for (int i = offset; i < buffer.length - 1; ++i) {
      buffer[i] = 0;
    }

    frame.copyFlags();
    if (page < this.cmpvalue) {
      this.cmpvalue = page;
    }

    this.setCurrentBlock(frame, this.cmpvalue);
    this.writeBoundary = page * this.blockSize;
  }

  /**
   * Opens the block after the current one and makes it the write block, flagging the manager that
   * a boundary was crossed.
   */
  private void advanceBlock(LogManager manager) {
    this.appendBlock(this.cursor.count + 1);
    ++this.cursor.count;
    this.writeBoundary = this.cursor.count * this.blockSize;
    manager.blockAdvanced = true;
  }

  /**
   * Needs a strictly positive remainder, e.g. freeBytes 100 and size 100 gives false.
   */
  final boolean hasSpace(int size) {
    if (this.freeBytes - size > 0) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Only when the primary's recorded block number is the file's last block: clears block 0, takes
   * pid as the new store id and stamps the last block with it.
   */
  final boolean switchToNewFile(int pid) {
    long blockCapacity = this.primaryStream.length() / (long) this.blockSize;
    if (this.primaryStream.getBlockNo() + 1 == blockCapacity) {
      this.clearHeader();
      this.storeId = pid;
      this.writeHeaders();
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Compares only the low 16 bits; a block that cannot be read or fails its header checks gives -1
   * and is not valid.
   */
  private final boolean isBlockValid(BlockStream device, byte[] bytes, int pid) {
    int verify = this.readBlockValue(device, bytes, this.cursor, pid) & '\uffff';
    return verify == (pid & '\uffff');
  }

  /**
   * Stamps a fresh header into the last block of each file and records that block as the stream's
   * block number.
   */
  final void writeHeaders() {
    byte[] buffer = EntryCache.newBuffer(this.blockSize);
    this.writeHeader(this.primaryStream, buffer, (int) (this.primaryStream.length() / (long) this.blockSize) - 1);
    if (this.mirrorStream != null) {
      this.writeHeader(this.mirrorStream, buffer, (int) (this.mirrorStream.length() / (long) this.blockSize) - 1);
    }

  }

  private final void writeHeader(BlockStream device, byte[] bytes, int pid) {
    this.stampHeader(bytes, pid);
    this.writeBlockData(device, pid, bytes);
    device.setBlockNo(pid);
  }

  /**
   * Writes blockLimit copies of bytes from block offset onward, syncs, then stamps the last of
   * them with a real header.
   */
  private final void copyBlocks(BlockStream device, byte[] bytes, int offset, int blockLimit) {
    device.writeBlocks(offset, this.blockSize, blockLimit, bytes);
    device.syncFile();
    this.writeHeader(device, this.headerBlock, offset + blockLimit - 1);
  }

  /**
   * Arguments are byte counts turned into block numbers. If the recorded block number already
   * passes their sum, its byte offset is returned unchanged. Otherwise the files are extended with
   * zero blocks. Example with blockSize 4096: limit 40960 and offset 8192 give blocks 10 and 2; a
   * recorded 15 returns 61440, otherwise blocks 10 and 11 are written and 49152 is returned.
   */
  int reserveSpace(int limit, int offset, boolean force) {
    if (force) {
      this.primaryStream.syncFile();
      if (this.mirrorStream != null) {
        this.mirrorStream.syncFile();
      }
    }

    if (this.headerBlock == null) {
      this.headerBlock = EntryCache.newBuffer(this.blockSize);
      this.writeShort(this.headerBlock, 1, 0);
      this.writeShort(this.headerBlock, 3, 0);
      this.writeShort(this.headerBlock, 5, 0);
      this.writeShort(this.headerBlock, 7, 0);
    }

    limit /= this.blockSize;
    offset /= this.blockSize;
    int pid = limit + offset;
    int count = this.primaryStream.getBlockNo();
    if (count > pid) {
      return count * this.blockSize;
    }
    else {
      this.copyBlocks(this.primaryStream, this.headerBlock, limit, offset);
      if (this.mirrorStream != null) {
        this.copyBlocks(this.mirrorStream, this.headerBlock, limit, offset);
      }

      return (limit + offset) * this.blockSize;
    }
  }

  /**
   * Packs settings into a copy of output at fixed offsets and copies it back only if any byte
   * differs, returning whether it did. Bytes 0 and length-1 are not compared. Encrypted stores
   * first reset the settings object itself, so the reset values are packed.
   */
  static synchronized boolean packHeader(byte[] output, StoreSettings settings) {
    boolean changed = false;
    long minSize = settings.defaultSize;
    byte[] local = new byte[output.length];
    System.arraycopy(output, 0, local, 0, local.length);
    if (settings.encrypted == 1) {
      resetHeader(settings);
    }

    // Offset 19
    Packer.packLong64(local, 19, settings.modifiedTime);
    // Offset 11
    Packer.packLong64(local, 11, settings.createdTime);
    // Offset 27
    Packer.packLong64(local, 27, settings.minSize);
    // Offset 35
    Packer.packLong64(local, 35, settings.defaultSize);
    // Offset 43 to 46
    Packer.packInt(local, 43, settings.cacheBytes);
    // Offset 47 to 50
    Packer.packInt(local, 47, settings.fanout);
    // Offset 55 to 58
    Packer.packInt(local, 55, settings.maxSize);
    // Offset 59 to 62
    Packer.packInt(local, 59, settings.pageSize);
    // Offset 63
    local[63] = (byte) settings.compressed;
    // Offset 64
    local[64] = (byte) settings.encrypted;
    // Offset 65
    local[65] = (byte) settings.enabled;
    // Offset 66 to 69
    Packer.packInt(local, 66, settings.preallocPages);
    // Offset 70
    local[70] = (byte) settings.typeCode;
    // Offset 71
    Packer.packLong64(local, 71, settings.firstRowId);
    // Offset 95
    Packer.packLong64(local, 95, settings.lastRowId);
    // Offset 119
    Packer.packLong64(local, 119, settings.fixedLength);
    // Names are written only when a modified time exists and the settings say names are present.
    if (settings.modifiedTime != 0 && settings.hasNames) {
      // Offset 511, up to 254 bytes
      encoder.encode(settings.groupName == null ? "" : settings.groupName, local, 511, 254, true);
      // Offset 767, up to 254 bytes
      encoder.encode(settings.ownerName == null ? "" : settings.ownerName, local, 767, 254, true);
    }

    // Stop at the first differing byte; one difference is enough to copy the whole buffer back.
    for (int i = 1; i < local.length - 1; ++i) {
      if (local[i] != output[i]) {
        changed = true;
        break;
      }
    }

    if (changed) {
      System.arraycopy(local, 0, output, 0, local.length);
    }

    return changed;
  }

  /**
   * Reads the fields packHeader writes, from the same offsets. Names are decoded only when the
   * modified time is nonzero, and empty names become null. Encrypted stores then have their
   * settings reset.
   */
  static synchronized void unpackHeader(byte[] input, StoreSettings settings) {
    // Offset 19
    settings.modifiedTime = Packer.unpackLong64(input, 19);
    // Offset 11
    settings.createdTime = Packer.unpackLong64(input, 11);
    // Offset 27
    settings.minSize = Packer.unpackLong64(input, 27);
    // Offset 35
    settings.defaultSize = Packer.unpackLong64(input, 35);
    // Offset 43 to 46
    settings.cacheBytes = Packer.unpackInt(input, 43);
    // Offset 47 to 50
    settings.fanout = Packer.unpackInt(input, 47);
    // Offset 55 to 58
    settings.maxSize = Packer.unpackInt(input, 55);
    // Offset 59 to 62
    settings.pageSize = Packer.unpackInt(input, 59);
    // Offset 63
    settings.compressed = input[63];
    // Offset 64
    settings.encrypted = input[64];
    // Offset 65
    settings.enabled = input[65];
    // Offset 66 to 69
    settings.preallocPages = Packer.unpackInt(input, 66);
    // Offset 70
    settings.typeCode = input[70];
    // Offset 71
    settings.firstRowId = Packer.unpackLong64(input, 71);
    // Offset 95
    settings.lastRowId = Packer.unpackLong64(input, 95);
    // Offset 119
    settings.fixedLength = Packer.unpackLong64(input, 119);
    if (settings.modifiedTime != 0) {
      // Offset 511, up to 254 bytes
      decoder.decode(input, 511, 254);
      settings.groupName = decoder.getDecodedString();
      // Offset 767, up to 254 bytes
      decoder.decode(input, 767, 254);
      settings.ownerName = decoder.getDecodedString();
      if (settings.ownerName.length() < 1) {
        settings.ownerName = null;
      }

      // hasNames is only ever set here, never cleared, so an earlier true survives a header
      // without names.
      if (stringLength(settings.groupName) > 0 || stringLength(settings.ownerName) > 0) {
        settings.hasNames = true;
      }
    }
    else {
      settings.groupName = null;
      settings.ownerName = null;
    }

    if (settings.encrypted == 1) {
      resetHeader(settings);
    }

    if (stringLength(settings.groupName) < 1) {
      settings.groupName = null;
    }

    if (stringLength(settings.ownerName) < 1) {
      settings.ownerName = null;
    }

  }

  /**
   * Clears the settings fields packHeader writes. minSize takes defaultSize, and compressed and
   * enabled become -1 rather than 0.
   */
  private final static void resetHeader(StoreSettings settings) {
    settings.groupName = null;
    settings.ownerName = null;
    settings.modifiedTime = 0L;
    settings.maxSize = 0;
    settings.modifiedTime = 0L;
    settings.createdTime = 0L;
    settings.minSize = settings.defaultSize;
    settings.cacheBytes = 0;
    settings.fanout = 0;
    settings.maxSize = 0;
    settings.pageSize = 0;
    settings.compressed = -1;
    settings.enabled = -1;
    settings.preallocPages = 0;
    settings.typeCode = 0;
    settings.firstRowId = 0L;
    settings.lastRowId = 0L;
    settings.fixedLength = 0L;
  }

  /**
   * Treats null as empty so name checks need no separate null test.
   */
  private final static int stringLength(String value) {
    return value == null ? 0 : value.length();
  }

  boolean isOpen() {
    return false;
  }

  /**
   * Flushes blocks from cmpvalue up to the one before the current frame, with the current frame as
   * the limit. A copy captured by prepareRead is then written to the slot it was aimed at: pid + 1
   * when the copy was made in appended state, pid otherwise.
   */
  final void syncAfterWrite(LogManager manager) {
    int pid = manager.currentFrame.keyHash;
    this.replayBlocks(pid - 1, pid);
    if (manager.blockCopied) {
      if (manager.copyAppended) {
        this.writeBlock(pid + 1, manager.blockCopy);
      }
      else {
        this.writeBlock(pid, manager.blockCopy);
      }
    }

  }

  /**
   * For a link in this store whose end has reached the current write block, snapshots that block's
   * filled bytes and last byte into the manager. appended is flipped on each snapshot, so frame
   * flags alternate between the block's own slot and the next one. Links in other stores only
   * clear the manager's current-file state.
   */
  final void prepareRead(long link, LogManager manager, boolean write) {
    if (!this.readOnly) {
      int file = (int) (link >> 32);
      int position = (int) link;
      if (file != this.storeId) {
        manager.inCurrentFile = false;
        manager.currentFrame = null;
      }
      else {
        manager.inCurrentFile = true;
        manager.currentFrame = this.cursor.handler;
        long endLsn = manager.getEndLsn();
        if (link > endLsn || (int) endLsn >= this.writeBoundary) {
          manager.blockCopied = true;
          int length = manager.blockCopy.length;
          System.arraycopy(this.cursor.handler.buffer, 0, manager.blockCopy, 0, this.cursor.position);
          --length;
          manager.blockCopy[length] = this.cursor.handler.buffer[length];
          // copyLsn is the current write position as an LSN: store id, then block start plus fill
          // offset.
          manager.copyLsn = ((long) file << 32 | (long) this.writeBoundary) + (long) this.cursor.position;
          int blockHits = position / this.blockSize;
          manager.copyAppended = this.appended;
          if (!this.appended) {
            if (write) {
              this.cursor.handler.flags |= 256;
            }

            // Clears bits 2 and 4 so a plain flush skips this frame, leaving the write to
            // syncAfterWrite.
            this.cursor.handler.flags &= -7;
          }
          else {
            this.cursor.handler.flags &= -3;
          }

          this.appended = !this.appended;
          if (write) {
            this.cursor.handler.flags |= 128;
          }

          // A full block that is the first pending one and was copied into its own slot needs no
          // further flush, so it leaves the pending range here.
          if (this.cursor.position == this.fullOffset && this.cmpvalue == this.cursor.count && !manager.copyAppended) {
            ++this.cmpvalue;
            this.cursor.handler.flags &= -391;
          }

          if (manager.blockWriter != null) {
            this.writeBackIfNeeded(this.cursor.handler, true);
          }
        }
        else {
          manager.blockCopied = false;
          manager.copyLsn = endLsn;
        }

      }
    }
  }

  /**
   * When enabled, blocks from cmpvalue upward stay in the cache until they are flushed.
   */
  final void setEvictionEnabled(boolean enabled) {
    synchronized(this.bufferPool) {
      if (enabled) {
        this.evictLimit = this.cmpvalue;
      }
      else {
        this.evictLimit = Integer.MAX_VALUE;
      }

    }
  }

  final void flushBlocks() {
    if (!this.readOnly) {
      this.primaryStream.syncFile();
      if (this.mirrorStream != null) {
        this.mirrorStream.syncFile();
      }
    }

  }

  /**
   * Zeros bytes 9 to length-2, keeping the header and last byte; returns true.
   */
  private final boolean clearBlockTail(byte[] bytes) {
    int last = bytes.length - 1;

    for (int i = 8; ++i < last; bytes[i] = 0) {
    }

    return true;
  }

  private final boolean checkBlock(byte[] bytes, int startBlock) {
    return true;
  }

  /**
   * Installs length bytes at offset into the cached frame for block and makes it the write
   * position. If the data's block-number field does not match block, it is taken as the previous
   * block's copy and block is lowered by one. cmpvalue is lowered so the frame is written back
   * later.
   */
  final void readBlockAt(TxLog log, int block, byte[] bytes, int offset, int length) {
    RowRecord frame = null;
    if ((block & '\uffff') != readShort(bytes, 5)) {
      --block;
    }

    if (block > this.cursor.count) {
      this.advanceBlock(log.logManager);
    }

    frame = this.seekBlock(log.readCursor, block);
    frame.copyFlags();
    if (this.cmpvalue > block) {
      this.cmpvalue = block;
    }

    System.arraycopy(bytes, offset, frame.buffer, offset, length);
    // The last byte is set equal to byte 0 of the block.
    frame.buffer[frame.buffer.length - 1] = frame.buffer[0];
    if (this.cursor.count != block) {
      synchronized(this.bufferPool) {
        this.cursor.handler = frame;
        this.cursor.data = this.cursor.handler.buffer;
        this.cursor.refCount = readShort(this.cursor.data, 5);
      }
    }

    // The fill offset comes from the supplied bytes, not from the frame, and sets the append
    // position and checkpoint LSN.
    this.cursor.position = readShort(bytes, 7);
    log.checkpointLsn = this.baseOffset + (long) (block * this.blockSize) + (long) this.cursor.position;
    log.logManager.setLastLsn(log.checkpointLsn);
    this.writeBoundary = block * this.blockSize;
    this.unlinkCursor(log.readCursor);
  }

  /**
   * Copies the cached block into bytes. Returns false on a block-number mismatch, a TxException,
   * or a fill offset before the first payload byte. An offset inside the block but past its fill
   * triggers one more seek.
   */
  final boolean readBlockAt(TxLog log, int block, byte[] bytes, int offset) {
    boolean value = false;
    RowRecord frame = null;
    int position = 0;

    try {
      frame = this.seekBlock(log.readCursor, block);
      if (readShort(frame.buffer, 5) != (block & '\uffff')) {
        return false;
      }

      position = readShort(frame.buffer, 7);
      if ((block + 1) * this.blockSize > offset && block * this.blockSize + position < offset) {
        frame = this.seekBlock(log.readCursor, block);
        position = readShort(frame.buffer, 7);
      }

      System.arraycopy(frame.buffer, 0, bytes, 0, bytes.length);
      value = true;
    }
    catch (TxException e) {
      value = false;
      return value;
    }
    finally {
      if (frame != null) {
        this.unlinkCursor(log.readCursor);
      }

    }

    if (position < 9) {
      return false;
    }
    else {
      return value;
    }
  }

  /**
   * Mirrored stores get the same block at the same index in both files.
   */
  final void writeBlock(int pid, byte[] bytes) {
    this.writeBlockData(this.primaryStream, pid, bytes);
    if (this.mirrorStream != null) {
      this.writeBlockData(this.mirrorStream, pid, bytes);
    }

  }

  private final void writeBlockData(BlockStream device, int pid, byte[] bytes) {
    device.writeBlock(pid, this.blockSize, bytes, 0, this.blockSize, this.encryption != null);
  }

  /**
   * Block length minus 10 bytes of overhead, rounded down to a multiple of 16, e.g. 4096 gives
   * 4086 then 4080.
   */
  private final int usableSize(byte[] buffer) {
    int size = buffer.length - 10;
    size = size / 16 * 16;
    return size;
  }

  /**
   * Flushes each block from cmpvalue through high and advances cmpvalue past each one. inRecovery
   * is set meanwhile so updateRecord keeps frames with bit 4 in the cache.
   */
  private final void replayBlocks(int high, int limit) {
    try {
      this.inRecovery = true;

      while (this.cmpvalue <= high) {
        RowRecord frame = this.seekBlock(this.tempCursor, this.cmpvalue);
        this.flushBlock(frame, limit);
        if ((frame.flags & 4) != 0) {
          this.flushBlock(frame, limit);
        }

        ++this.cmpvalue;
      }

    }
    catch (Throwable e) {
      this.inRecovery = false;
      // Clear the flag before rethrowing as a chained DataSetException.
      DataSetException.throwExceptionChain(e);
    }
    finally {
      this.inRecovery = false;
    }

  }

  /**
   * Reports the write to any monitor, then writes the frame if it is writable and has any of bits
   * 2, 4 or 128. Bits 2, 4, 128 and 256 are cleared at the end, whether or not it was written.
   */
  private final void flushBlock(RowRecord frame, int limit) {
    if (this.monitor != null) {
      CacheMonitorRecord record = this.monitor.getRecord();
      record.isLogFile = true;
      record.id = this.storeId;
      record.block = frame.keyHash;
      record.read = false;
      record.name = this.logName;
      record.type = 0;
      record.blocksUsed = this.cursor.count;
      this.monitor.record(record);
    }

    if (!this.readOnly && (frame.flags & 134) != 0) {
      // With bit 128 set the write is synced, and bit 256 first writes the same bytes to the next
      // slot and syncs them. The final sync is skipped only when limit is the block right after
      // this one.
      if ((frame.flags & 128) != 0) {
        if ((frame.flags & 256) != 0) {
          this.writeBlock(frame.keyHash + 1, frame.buffer);
          this.flushBlocks();
        }

        this.writeBackIfNeeded(frame, false);
        this.writeBlock(frame.keyHash, frame.buffer);
        if (limit == -1 || limit > frame.keyHash + 1) {
          this.flushBlocks();
        }
      }
      else {
        this.writeBackIfNeeded(frame, false);
        this.writeBlock(frame.keyHash, frame.buffer);
      }
    }

    frame.flags &= -391;
  }

  /**
   * Hands a frame marked with bit 1024 to the manager's block writer. The mark is kept on a partly
   * filled block so it is written again as it grows, and cleared once the block is full or during
   * beginAppend's flush.
   */
  private final void writeBackIfNeeded(RowRecord frame, boolean flag) {
    if (this.tx != null && this.tx.blockWriter != null && (frame.flags & 1024) != 0) {
      this.tx.blockWriter.write(this.storeId, frame.keyHash, frame.buffer, this.blockSize, false);
      if (this.readShort(frame.buffer, 7) == this.fullOffset || this.flushing) {
        frame.flags &= -1025;
      }
    }

  }

  /**
   * Before a block below the append block leaves the cache, every pending block before it is
   * flushed. This block is then flushed if it has bit 4, and cmpvalue moves past it if it was the
   * first pending block.
   */
  void beforeEvict(RowRecord frame) {
    if (frame.keyHash < this.cursor.count) {
      this.replayBlocks(frame.keyHash - 1, -1);
      if ((frame.flags & 4) != 0) {
        this.flushBlock(frame, -1);
        if (frame.keyHash == this.cmpvalue) {
          ++this.cmpvalue;
        }
      }
    }

  }

  final boolean canWrite(RowRecord frame) {
    return this.canRead(frame);
  }

  boolean canRead(RowRecord frame) {
    return this.updateRecord(frame);
  }

  final boolean tryLock(int tx, AbstractSegment file, StoreNode index) {
    return true;
  }

  void releaseRequest(RowRecord frame) {
  }

  final void flushChanges() {
  }

  boolean hasEntry(int pid) {
    return true;
  }

  boolean removeRecord(RowRecord frame) {
    return false;
  }

  /**
   * The current block and the append block are refused; other frames are accepted.
   */
  boolean insertRecord(RowRecord frame) {
    return this.currentBlock != frame.keyHash && frame.keyHash != this.cursor.count;
  }

  /**
   * Only frames owned by this cache go through the eviction rules.
   */
  boolean moveRecord(CursorBase file, RowRecord frame) {
    return file == this ? this.updateRecord(frame) : true;
  }

  /**
   * Eviction rule: anything goes before initialization. Otherwise a frame stays when it still has
   * a write-back pending (bit 1024), the cache is read-only, a linked cursor is on it, it is the
   * current or append block, it is past evictLimit, or it has bit 4 during replay.
   */
  final boolean updateRecord(RowRecord frame) {
    if (!this.initialized) {
      return true;
    }
    else if ((frame.flags & 1024) != 0) {
      return false;
    }
    else if (this.readOnly) {
      return false;
    }
    else {
      for (CacheNode c = this.cursorList; c != null; c = c.next) {
        if (c.count == frame.keyHash) {
          return false;
        }
      }

      return this.currentBlock == frame.keyHash || frame.keyHash == this.cursor.count || frame.keyHash >= this.evictLimit || this.inRecovery && (frame.flags & 4) != 0 ? false : true;
    }
  }

  /**
   * Only the file's last block is checked; if it does not carry its own block number, 0 is
   * returned.
   */
  private int findLastValidBlock(BlockStream device, byte[] bytes) {
    int startBlock = (int) device.length() / this.blockSize - 1;
    return startBlock > 0 && this.isBlockValid(device, bytes, startBlock) ? startBlock : 0;
  }

  /**
   * Fixes LSN base and capacity from storeId, maxSize and blockSize, so those setters must run
   * first. Example: maxSize 40960 and blockSize 4096 give 10 blocks and freeBytes 40860.
   */
  private final void initGeometry() {
    this.configured = true;
    this.baseOffset = (long) this.storeId << 32;
    int n = this.maxSize / this.blockSize;
    this.freeBytes = this.maxSize - n * 10;
    this.fullOffset = this.blockSize - 1;
    this.bufferPool = EntryCache.getOrCreate(48).cache;
  }

  /**
   * The codec is attached only when a block transformer was supplied; its presence also turns on
   * the transform flag in each read and write.
   */
  private final BlockStream openStream(String fileName, boolean create) {
    BlockStream device = new BlockStream(this.listeners, fileName, this.directory, this.blockSize, create, this.streamFlags);
    if (this.encryption != null) {
      device.initCodec(this.encryption, 0, 0);
    }

    return device;
  }

  /**
   * Geometry must exist before repairLogs, which reads blocks with fullOffset and blockSize.
   */
  final void openStreams() {
    this.primaryStream = this.openStream(this.logName, false);
    if (this.indexName != null) {
      this.mirrorStream = this.openStream(this.indexName, false);
    }

    this.initGeometry();
    this.repairLogs();
    this.initialized = true;
  }

  /**
   * Scans a bounded run of blocks after the one holding noTxChangesBlock (up to 8 when the
   * recorded block number lies further on) for blocks whose bytes other than the first and last
   * are not all zero. That range, above its first block, is overwritten with zero blocks from the
   * top down. A read failure extends the range to the scan end.
   */
  private final void truncateLog(BlockStream device, int noTxChangesBlock) {
    int lastBlock = (int) device.length() / this.blockSize - 1;
    int startBlock = noTxChangesBlock / this.blockSize + 1;
    int noTxChaneBeginRange = 0;
    int noTxChaneEndRange = 0;
    int savedBlockNo = device.getBlockNo();
    if (savedBlockNo > startBlock + 8) {
      lastBlock = startBlock + 8;
    }
    else {
      savedBlockNo = lastBlock;
    }

    if (lastBlock > startBlock) {
      if (this.listener != null) {
        this.listener.truncatLog(device.fileName, startBlock + 1, lastBlock);
      }

      byte[] buff = EntryCache.newBuffer(this.blockSize);
      int scanStart = startBlock;
      try {
        for (; startBlock < lastBlock; ++startBlock) {
          device.readBlock(startBlock + 1, buff.length, buff, 0, buff.length, false);

          for (int i = 1; i < buff.length - 1; ++i) {
            if (buff[i] != 0) {
              if (noTxChaneBeginRange == 0) {
                noTxChaneBeginRange = startBlock;
              }

              noTxChaneEndRange = startBlock;
              break;
            }
          }
        }
      }
      catch (Exception e) {
        noTxChaneEndRange = lastBlock;
      }

      if (noTxChaneBeginRange < scanStart) {
        noTxChaneBeginRange = scanStart;
      }

      if (noTxChaneEndRange > noTxChaneBeginRange) {
        byte[] buffer = EntryCache.newBuffer(this.blockSize);

        for (int endRange = noTxChaneEndRange; endRange > noTxChaneBeginRange; --endRange) {
          device.writeBlock(endRange, this.blockSize, buffer, 0, this.blockSize, false);
        }
      }
    }

    // Restore the block number, which is moved to the last block when it was not beyond the scan
    // window.
    device.setBlockNo(savedBlockNo);
  }

  final void copyLogState(BlockCache store) {
    this.primaryStream.setBlockNo(store.primaryStream.getBlockNo());
    if (this.mirrorStream != null) {
      this.mirrorStream.setBlockNo(store.mirrorStream.getBlockNo());
    }

  }

  /**
   * Makes frame the append block, taking position from its fill offset, and sets the first pending
   * block to wm.
   */
  private final void setCurrentBlock(RowRecord frame, int wm) {
    this.cursor.handler = frame;
    this.cursor.data = this.cursor.handler.buffer;
    this.cursor.refCount = readShort(this.cursor.data, 5);
    this.cursor.position = readShort(this.cursor.data, 7);
    this.cmpvalue = wm;
  }

  private final void truncateAt(int pid, int lastSyncWatermark) {
    RowRecord frame = this.seekBlock(this.cursor, pid);
    this.setCurrentBlock(frame, lastSyncWatermark);
  }

  final void repairLog(int pageWithUnTxnedChanges) {
    this.truncateLog(this.primaryStream, pageWithUnTxnedChanges);
    if (this.mirrorStream != null) {
      this.truncateLog(this.mirrorStream, pageWithUnTxnedChanges);
    }

  }

  /**
   * Either starts a new block with a leading 13-byte record (marker, length 13, totalLsn, length
   * 13 again), or repositions the append cursor at initialLsn. The second path trims later blocks
   * unless extend is set. Returns the LSN of the write position. Example with blockSize 4096:
   * initialLsn 4200 gives block 1, position 104 and a result of storeId << 32 plus 4200.
   */
  final long appendRecord(long initialLsn, long totalLsn, boolean persist, boolean extend) {
    int i = (int) initialLsn;
    this.tempCursor = new CacheNode();
    this.writeBoundary = i / this.blockSize * this.blockSize;
    if (persist) {
      this.appendBlock(this.cursor.count);
      this.cursor.data[this.cursor.position] = -85;
      Packer.packShort(this.cursor.data, this.cursor.position + 1, 13);
      Packer.packLong64(this.cursor.data, this.cursor.position + 1 + 2, totalLsn);
      Packer.packShort(this.cursor.data, this.cursor.position + 1 + 2 + 8, 13);
      this.cursor.position += 13;
      this.writeShort(this.cursor.data, 7, this.cursor.position);
    }
    else {
      // Block and first pending block are both set to the block holding initialLsn.
      this.truncateAt(i / this.blockSize, i / this.blockSize);
      int init = i % this.blockSize;
      if (this.cursor.position != init) {
        this.cursor.handler.copyFlags();
        this.cursor.position = init;
        this.writeShort(this.cursor.data, 7, init);
      }

      if (this.cursor.position > 9) {
        this.appended = true;
      }

      if (!extend) {
        this.repairLog(i);
      }
    }

    this.freeBytes -= i;
    return ((long) this.storeId << 32) + (long) this.writeBoundary + (long) this.cursor.position;
  }

  /**
   * Finds the last consistent block in each file and copies blocks from the longer file into the
   * shorter. If that point is before the token's block, the next three blocks are cleared, and a
   * token at the first payload byte writes a new leading record. Otherwise the append cursor moves
   * to the recovery block.
   */
  final long repairAndSeek(long token, boolean sync) {
    if (!this.readOnly) {
      byte[] buffer = EntryCache.newBuffer(this.blockSize);
      long length = this.primaryStream.length();
      int lastBlock = (int) token / this.blockSize;
      int primaryLsn = (int) length / this.blockSize;
      int lsPrimary = this.findRecoveryPoint(this.primaryStream, buffer, lastBlock, primaryLsn);
      int lsn = lsPrimary;
      if (this.mirrorStream != null) {
        int mirrorLsn = (int) this.mirrorStream.length() / this.blockSize;
        int lsMirror = this.findRecoveryPoint(this.mirrorStream, buffer, lastBlock, mirrorLsn);
        if (lsPrimary > lsMirror) {
          lsn = lsPrimary;
          this.repairDuplex(this.primaryStream, this.mirrorStream, lsMirror, lsPrimary, buffer);
        }
        else if (lsPrimary < lsMirror) {
          lsn = lsMirror;
          this.repairDuplex(this.mirrorStream, this.primaryStream, lsPrimary, lsMirror, buffer);
        }
      }

      if (lsn < lastBlock) {
        // A negative recovery point means no valid block; that is only accepted for store id 0 or
        // below.
        if (lsn < 0 && this.storeId > 0) {
          TxException.throwInvalidLsn(this.logName, token);
        }

        if (sync || token == 9L) {
          this.clearBlockRange(lastBlock, 3);
          if (token == 9L) {
            this.appendRecord(token, 0L, true, false);
          }
        }
      }
      else {
        this.writeBoundary = lsn * this.blockSize;
        this.truncateAt(lsn, lsn);
      }
    }

    return ((long) this.storeId << 32) + (long) this.writeBoundary + (long) this.cursor.position;
  }

  /**
   * Zeros blocks lastGood + limit down to lastGood + 1, syncing each, so a scan stops at lastGood.
   */
  private final void clearBlockRange(int lastGood, int limit) {
    if (this.listener != null) {
      this.listener.clearBlocks(this.primaryStream.fileName, lastGood, limit);
    }

    byte[] buffer = EntryCache.newBuffer(this.blockSize);
    int top = lastGood + limit;

    for (int i = top; i > lastGood; --i) {
      this.writeBlock(i, buffer);
      this.primaryStream.syncFile();
      if (this.mirrorStream != null) {
        this.mirrorStream.syncFile();
      }
    }

  }

  /**
   * Copies blocks from low down to high + 1 out of master into mirror, syncing after each, so the
   * two files agree up to low.
   */
  private final void repairDuplex(BlockStream master, BlockStream mirror, int high, int low, byte[] buffer) {
    if (this.listener != null) {
      this.listener.repairingDuplexLog(master.fileName, mirror.fileName, high, low);
    }

    for (; low > high; --low) {
      master.readBlock(low, this.blockSize, buffer, 0, this.blockSize, false);
      mirror.writeBlock(low, this.blockSize, buffer, 0, this.blockSize, false);
      mirror.syncFile();
    }

    if (this.listener != null) {
      this.listener.repairedDuplexLog(mirror.fileName);
    }

  }

  /**
   * Scans from low while each block carries its own low 16-bit number; on the first one that does
   * not, it looks for a shadow copy and may rewrite it into place. Returns the last good block,
   * e.g. blocks 0 to 4 valid with high 5 gives 4. The stream mode is swapped only for the scan,
   * and a rewrite failure is thrown after it is restored.
   */
  private final int findRecoveryPoint(BlockStream device, byte[] buffer, int low, int high) {
    DataSetException failure = null;
    int lastZeroOffset;
    if (low > 0) {
      lastZeroOffset = this.fullOffset;
    }
    else {
      lastZeroOffset = 0;
    }

    device.swapStreams(true);

    int candidate;
    int seen;
    int offset;
    while (low < high) {
      candidate = low & '\uffff';
      seen = this.readBlockValue(device, buffer, this.cursor, low);
      if (seen == candidate) {
        lastZeroOffset = this.readShort(buffer, 7);
        ++low;
      }
      else if (seen > -1 && seen == candidate - 1) {
        if (lastZeroOffset < this.readShort(buffer, 7)) {
          --low;
          failure = this.rewriteBlock(device, low, buffer);
        }
        else if (lastZeroOffset == this.fullOffset) {
          offset = this.readBlockValue(device, buffer, this.cursor, low + 1);
          if (offset == candidate) {
            failure = this.rewriteBlock(device, low, buffer);
          }
          else {
            --low;
          }
        }
        else {
          --low;
        }
        break;
      }
      else {
        // Unreadable or foreign slot: use a copy of this block from the next slot if one exists,
        // otherwise step back to the previous block.
        offset = this.readBlockValue(device, buffer, this.cursor, low + 1);
        if (offset == candidate) {
          failure = this.rewriteBlock(device, low, buffer);
        }
        else {
          --low;
        }
        break;
      }
    }

    device.swapStreams(false);
    if (failure != null) {
      throw failure;
    }
    else {
      if (low == high) {
        --low;
      }

      return low;
    }
  }

  /**
   * Writes and syncs one block, returning any DataSetException instead of throwing, so the caller
   * can restore stream state first.
   */
  private final DataSetException rewriteBlock(BlockStream device, int startBlock, byte[] bytes) {
    DataSetException failure = null;

    try {
      if (this.listener != null) {
        this.listener.pingPongRewrite(device.fileName, startBlock);
      }

      this.writeBlockData(device, startBlock, bytes);
      device.syncFile();
    }
    catch (DataSetException e) {
      if (this.listener != null) {
        this.listener.operationFailed(device.fileName, e);
      }

      failure = e;
    }

    return failure;
  }

  /**
   * Header check without the block-number test, so shadow copies carrying another block's number
   * are returned; -1 means unreadable or failed checks.
   */
  private final int readBlockValue(BlockStream device, byte[] bytes, CacheNode handle, int startBlock) {
    try {
      this.verifyBlock(device, bytes, handle, startBlock, false);
    }
    catch (DataSetException e) {
      return -1;
    }

    return readShort(bytes, 5);
  }

  /**
   * Zeros block 0 of each file with the transform flag used for normal writes.
   */
  final void clearHeader() {
    byte[] buffer = EntryCache.newBuffer(this.blockSize);
    this.primaryStream.writeBlock(0, this.blockSize, buffer, 0, this.blockSize, this.encryption != null);
    if (this.mirrorStream != null) {
      this.mirrorStream.writeBlock(0, this.blockSize, buffer, 0, this.blockSize, this.encryption != null);
    }

  }

  /**
   * Recorded block numbers are set only when the last block of each file is valid and both files
   * agree.
   */
  private final void repairLogs() {
    int lsPrimary = 0;
    int lsMirror = 0;
    byte[] buffer = EntryCache.newBuffer(this.blockSize);
    lsPrimary = this.findLastValidBlock(this.primaryStream, buffer);
    if (this.mirrorStream != null) {
      lsMirror = this.findLastValidBlock(this.mirrorStream, buffer);
    }
    else {
      lsMirror = lsPrimary;
    }

    if (lsPrimary > 0 && lsMirror == lsPrimary) {
      this.primaryStream.setBlockNo(lsPrimary);
      if (this.mirrorStream != null) {
        this.mirrorStream.setBlockNo(lsMirror);
      }
    }

  }

  void openLog() {
    this.primaryStream = this.openOrCreate(this.logName);
    this.initialized = true;
    if (this.indexName != null) {
      this.mirrorStream = this.openOrCreate(this.indexName);
    }

    this.repairLogs();
  }

  /**
   * Opens an existing file only if block 0's fill offset shows no payload; otherwise it closes it
   * and raises a log-exists error. Missing files are created. Read-only caches open nothing but
   * still set up geometry.
   */
  private BlockStream openOrCreate(String fileName) {
    BlockStream device = null;
    if (!this.readOnly) {
      if (BlockStream.getAbsoluteFile(fileName).exists()) {
        device = this.openStream(fileName, false);
        if (device.length() >= (long) this.blockSize) {
          byte[] buffer = new byte[this.blockSize];
          device.readAt(0L, buffer, 0, buffer.length);
          if (readShort(buffer, 7) > 9) {
            device.closeStreams();
            TxException.throwLogExists(fileName);
          }
        }
      }
      else {
        device = this.openStream(fileName, true);
      }
    }

    this.initGeometry();
    return device;
  }

  // Big-endian unsigned 16-bit value.
  static final int readShort(byte[] buffer, int offset) {
    // The mask on the low byte stops sign extension, e.g. bytes 0x12 and 0xF0 give 4848.
    return (buffer[offset] << 8 | buffer[offset + 1] & 0xff) & 0xffff;
  }

  static final void writeShort(byte[] buffer, int offset, int value) {
    // Only the low 16 bits are kept, so 70000 is stored as 4464.
    buffer[offset] = (byte) (value >> 8);
    buffer[offset + 1] = (byte) value;
  }

  /**
   * Ignored for read-only caches; otherwise any open stream gets the same event sink.
   */
  void setEventListener(EventMulticaster listener) {
    if (!this.readOnly) {
      this.listeners = listener;
      if (this.primaryStream != null) {
        this.primaryStream.setEventSink(listener);
      }

      if (this.mirrorStream != null) {
        this.mirrorStream.setEventSink(listener);
      }

    }
  }

  void setMaxSize(int value) {
    this.maxSize = value;
  }

  /**
   * payloadSize follows blockSize, e.g. 4096 gives 4086; call before initGeometry.
   */
  void setBlockSize(int value) {
    this.blockSize = value;
    this.payloadSize = this.blockSize - 9 - 1;
  }

  /**
   * Only the low 16 bits are kept, to match the 2-byte header field verifyBlock compares.
   */
  void setHeaderId(long id) {
    this.fileVersion = (int) id & '\uffff';
  }

  /**
   * With an enabled block writer, new frames get bit 1024, which routes them through
   * writeBackIfNeeded.
   */
  void attachTx(LogManager manager) {
    this.tx = manager;
    if (manager.blockWriter != null && manager.blockWriter.isEnabled()) {
      super.frameFlags |= 1024;
    }

  }

  void setStoreId(int pid) {
    this.storeId = pid;
  }

  void setIndexName(String name) {
    this.indexName = name;
  }

  void setLogName(String name) {
    this.logName = name;
  }

  final void setDirectory(String directory) {
    this.directory = directory;
  }

  String getLogName() {
    return this.logName;
  }

  /**
   * Store id, base offset and current block start at -1, and evictLimit starts with no limit.
   * appended starts true, which sets the first prepareRead's slot choice.
   */
  BlockCache(BlockTransformer dataCodec, int flags) {
    this.streamFlags = flags;
    this.baseOffset = -1L;
    this.storeId = -1;
    this.currentBlock = -1;
    this.evictLimit = Integer.MAX_VALUE;
    this.appended = true;
    this.cursor = new CacheNode();
    this.encryption = dataCodec;
  }
}
