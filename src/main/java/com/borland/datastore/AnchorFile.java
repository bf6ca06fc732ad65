/*
 * Keeps a store's settings header in a file made of two equal-sized blocks, numbered 0 and 1. The
 * constructor opens the block stream and, unless this is a first open, derives the block size from
 * the file length. It writes the header into both blocks when the file is missing, then reads both
 * blocks and keeps the one with the larger defaultSize. The toggle field is shared state: it picks
 * the block that writeAnchor targets, and each call flips it, so successive calls alternate
 * between the two blocks.
 */
package com.borland.datastore;

import com.borland.jb.util.EventMulticaster;

class AnchorFile {
  private BlockStream stream;
  public StoreSettings anchor;
  private byte[] buffer;
  // Which of the two anchor blocks is written next
  private boolean toggle;
  private EventMulticaster responseListeners;
  private boolean syncMode;

  final void setSyncMode(boolean syncMode) {
    this.syncMode = syncMode;
  }

  final void close() {
    if (stream != null) {
      stream.closeStreams();
      stream = null;
    }
  }

  // Writes the anchor to the two blocks in turn
  public final void writeAnchor(StoreSettings anchor) {
    if (stream != null) {
      boolean ok = true;
      try {
        // The target block is read first. A failed read sets ok to false, which forces the block
        // to be written whatever packHeader returns.
        stream.readBlock(toggle ? 1 : 0, buffer.length, buffer, 0, buffer.length, false);
      } catch (Exception e) {
        ok = false;
      }
      if (BlockCache.packHeader(buffer, anchor) || !ok) {
        stream.writeBlock(toggle ? 1 : 0, buffer.length, buffer, 0, buffer.length, false);
      }
      // The toggle flips even when nothing was written, so the next call always targets the other
      // block.
      toggle = !toggle;
    }
  }

  public final void setAnchor(StoreSettings anchor) {
    this.anchor = anchor;
  }

  public final StoreSettings getAnchor() {
    return anchor;
  }

  public final void setResponseListeners(EventMulticaster list) {
    responseListeners = list;
  }

  public AnchorFile(EventMulticaster listeners, StoreSettings initial, String fileName, StoreSettings header, int pageSize) {
    super();

    // A modifiedTime of zero marks a first open. On that path exists stays false and the file is
    // never probed.
    boolean firstOpen = header.modifiedTime == 0;
    boolean exists = !firstOpen && BlockStream.fileExists(fileName);

    // A page size of 0 selects the default block size
    int blockSize = pageSize;
    if (blockSize == 0) {
      blockSize = 4096;
    }

    this.stream = new BlockStream(listeners, fileName, "rw", blockSize, firstOpen, 0);
    anchor = new StoreSettings();

    if (firstOpen) {
      // On a first open only a buffer is allocated. Nothing is read or written, and anchor stays a
      // new StoreSettings.
      this.buffer = EntryCache.newBuffer(blockSize);
    } else {
      // The file holds two anchor blocks
      int initialSize = (int)stream.length() / 2;
      // A missing file has length 0, so the configured block size is used instead. For example, an
      // 8192-byte file gives 4096-byte blocks.
      if (!exists) {
        initialSize = blockSize;
      }

      // Size must be a positive multiple of 1K
      if (initialSize % 1024 != 0 || initialSize < 1024) {
        TxException.throwInvalidAnchorLengthAt(fileName, initialSize);
      }
      this.buffer = EntryCache.newBuffer(initialSize);

      if (!exists) {
        // Two calls fill block 0 and then block 1, because each call flips toggle. Afterwards
        // toggle is back to false.
        writeAnchor(header);
        writeAnchor(header);
      }

      StoreSettings settings = new StoreSettings();
      settings.blockSize = anchor.blockSize;
      boolean blockAvailable;

      // tryReadBlock reports failure through its result rather than by throwing.
      blockAvailable = stream.tryReadBlock(0, buffer.length, buffer, 0, buffer.length, false);

      if (blockAvailable) {
        BlockCache.unpackHeader(buffer, anchor);
      } else {
        // If block 0 cannot be read, the second settings object stands in for it.
        anchor = settings;
        anchor.dirty = true;
      }

      if (stream.tryReadBlock(1, buffer.length, buffer, 0, buffer.length, false)) {
        BlockCache.unpackHeader(buffer, settings);
      } else {
        // If block 1 cannot be read, both references point to one object, so the comparison below
        // sees equal values.
        settings = anchor;
        anchor.dirty = true;

        // Fail if we couldn't read either block
        if (!blockAvailable) {
          TxException.throwInvalidAnchorLength(fileName);
        }
      }

      // Use the newer of the two anchors
      if (settings.defaultSize != anchor.defaultSize) {
        // For example, if block 0 holds 5 and block 1 holds 7, block 1 wins and toggle becomes
        // true. Any mismatch marks the kept anchor dirty.
        if (settings.defaultSize > anchor.defaultSize) {
          toggle = true;
          anchor = settings;
        }
        anchor.dirty = true;
      }

      // The stored block size is replaced by the size derived from the file.
      anchor.blockSize = initialSize;

      if (pageSize != 0) {
        // For example, 8192 passes with a page size of 4096 and fails with 3072.
        if (initialSize % pageSize != 0) {
          TxException.throwInvalidAnchorLengthAt(fileName, initialSize);
        }
      }
    }
  }
}
