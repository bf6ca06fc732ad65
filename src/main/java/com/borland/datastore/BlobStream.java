package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream over a BLOB whose data is stored in blocks of a data store.
 */
public abstract class BlobStream extends InputStream {

  /**
   * Position in the buffer just before the first byte of the current block.
   */
  int blockStart;
  /**
   * The last position in the buffer that can be read. For the last block of
   * the blob this is limited to the end of the blob.
   */
  int blockEnd;
  /**
   * The current position in the buffer.
   */
  int position;
  /**
   * The current block number.
   */
  int blockIndex;

  /**
   * Number of bytes from the block start to the end of the row buffer.
   */
  int tailLength;

  byte[] buffer;

  /**
   * Compared against the store's state to detect that the loaded block is stale.
   */
  int pageVersion;
  int tableStamp;

  private int markPosition;
  private int length;

  private int blockSize;

  /**
   * The source of the blob.
   */
  private BlobStore source;

  BlobStore store;

  /**
   * Return the length of the blob.
   * @return Length of the blob
   */
  int getLength() {
    return this.length;
  }

  /**
   * Binds the specified block to the blob stream.
   * @param rowBuffer The block to bind to the blob stream
   */
  final void bindBlock(RowBuffer rowBuffer, int blockIndex) {
    this.blockIndex = blockIndex;
    // Position sits one byte before the next byte to read, so position + 1 is the first byte of
    // the block.
    this.position = rowBuffer.offset - 1;
    this.buffer= rowBuffer.data;
    blockStart = this.position;
    // These are the blob bytes from this block's start to the end of the blob. Only the last block
    // is shorter than blockSize. Example: length 10000, blockSize 4096, block 2 gives 10000 - 8192
    // = 1808, so blockEnd = blockStart + 1808.
    blockEnd = getLength() - blockIndex * this.blockSize;
    if (blockEnd > this.blockSize) {
      blockEnd = blockStart + this.blockSize;
    } else {
      blockEnd += blockStart;
    }
    tailLength = rowBuffer.end() - rowBuffer.offset;
  }

  // Decodes the rest of the blob, block by block, into a string.
  String readString(StringDecoder decoder) {
    try {
      // Stops when the blob is used up or the next block cannot be loaded.
      while( (available() > 0) && advanceTo(blockIndex + 1, 0, blockIndex < 0)) {
        decoder.decode(buffer, position + 1, blockEnd - position);
        // Marks the whole block as consumed, so remaining() and available() drop by its size.
        position = blockEnd;
      }
    } catch (IOException e) {
      DataSetException.IOException(e);
    }
    return decoder.getDecodedString();
  }

  /**
   * Always throws. Callers invoke it only after finding store.table null, which they treat as a
   * closed stream.
   */
  final void checkOpen() throws IOException {
    throw new IOException(Res.bundle.getString(132));
  }

  /**
   * Sanity check for offsets
   * @param aBlock BLOB block number
   * @param aOffset New offset for BLOB position pointer
   * @return true if the specified offsets are valid
   */
  private final boolean isValidOffset(int aBlock, int aOffset) {
    // Accepts a block only when none is loaded, when it is block 0, or when it lies before the
    // current block.
    if (aBlock > -1) {
      return blockIndex == -1 || aBlock == 0 || aBlock < blockIndex;
    }
    else {
      return false;
    }
  }

  /**
   * Loads the block specified by aBlock and moves the position by aOffset
   * within it.
   * @param aBlock the BLOB block to advance to; negative values are rejected
   * @param aOffset  the byte change location within the block
   * @param forceLoad load the block even if the current block is not a full block
   * @return true if the block was loaded
   */
  final boolean advanceTo(int aBlock, int aOffset, boolean forceLoad) throws IOException {
    if (this.store.table == null) {
      checkOpen();
    }

    // A block after a partial block would lie past the end of the blob. So the next block is
    // loaded only when forced, when it is block 0, or when the current block is full.
    if ( aBlock > -1 && (forceLoad || aBlock == 0 || blockEnd - blockStart == this.blockSize)) {
      try {
        if (loadBlock(aBlock)) {
          // aOffset is relative to the new blockStart, so it is added only after loadBlock has
          // rebound the buffer.
          this.position += aOffset;
          return true;
        }
      }
      catch (DataSetException se) {
        // The DataSetException is rewrapped so the InputStream methods throw only IOException.
        // Only its message is kept.
        throw new IOException(se.getMessage());
      }
    }
    return false;
  }

  /**
   * Load a block from the blob stream.
   * @param aBlock - Block index to load
   * @return boolean indicating if the read was successful.
   */
  abstract boolean loadBlock(int aBlock);

  /**
   * Seeks to aNewPos in the BLOB
   * @param aNewPos the new position in the blob
   * @throws IOException if the stream is closed or the block cannot be loaded
   */
  public void seek(long aNewPos) throws IOException {
    if (this.store.table == null) {
      checkOpen();
    }

    // Negative positions clamp to the start of the blob.
    if (aNewPos < 0) {
      aNewPos = 0;
    }

    // The loaded-block state is cleared first. A failed load then leaves the stream unpositioned,
    // and remaining() reports the whole length.
    blockIndex = -1;
    position = -1;
    blockEnd = -1;
    // These locals shadow the fields. Here blockStart is the byte offset inside the target block.
    int blockStart  = (int) (aNewPos % this.blockSize);
    int blockIndex= (int) (aNewPos / this.blockSize);

    // An exact multiple of blockSize stays at the end of the previous block instead of the start
    // of the next. Seeking to the end of the blob therefore never asks for a block past it.
    // Example: blockSize 4096 and aNewPos 8192 give block 1, offset 4096.
    if (blockStart == 0 && aNewPos > 0) {
      blockIndex--;
      blockStart = this.blockSize;
    }

    synchronized(store) {
      advanceTo(blockIndex, blockStart, true);
    }
  }

  final int remaining() {
    // No block is loaded yet, so nothing has been consumed.
    if (blockIndex < 0) {
      return getLength();
    } else {
      // read() can leave position one past blockEnd before moving on, so position is capped at
      // blockEnd. Example: length 10000, blockSize 4096, block 1 with 100 bytes consumed gives
      // 10000 - 4096 - 100 = 5804.
      return getLength() - blockIndex * this.blockSize - ((position > blockEnd ? blockEnd : position) - blockStart);
    }
  }

  /**
   * Returns the number of bytes that can be read without blocking
   *
   * @return the number of bytes that can be read (or skipped over)
   *         from this input stream without blocking by the next caller
   *         of a method for this input stream.
   */
  public int available() throws IOException {
    if (this.store.table == null) {
      checkOpen();
    }

    return remaining();
  }

  /**
   * Returns whether the store holding the blob is still open.
   *
   * @return Boolean indicating whether or not the blob is opened.
   */
  public boolean isOpen() {
    return (this.store.table != null);
  }

  /**
   * Reloads the current block after the store has changed. position keeps its offset from
   * blockStart even though the buffer and blockStart may differ after the reload.
   */
  private final void rewindOne() throws IOException {
    position--;
    advanceTo(blockIndex, position - blockStart, true);
    position++;
  }

  /**
   * Reads up to <code>len</code> bytes of data from the input stream into an
   * array of bytes.
   * <p/>
   * An attempt is made to read as many as <code>len</code> bytes, but a
   * smaller number may be read, possibly zero.  The number of bytes actually
   * read is returned as an integer.
   *
   * @param b   buffer into which the data is read.
   * @param off the start offset of the data.
   * @param len the maximum number of bytes to read.
   * @return the total number of bytes read into the buffer, or
   *         <code>-1</code> if there is no more data because the end of
   *         the stream has been reached.
   */
  public int read(byte b[], int off, int len) throws IOException {
    synchronized (this.store) {
      if (this.store.table == null) {
        checkOpen();
      }

      int ct0 = len;
      while (len > 0) {
        if ((position + 1) > blockEnd) {
          // When the store has changed since this block was loaded, the next block is requested
          // even after a partial block.
          if (!advanceTo(blockIndex + 1, 0, tableChanged())) {
            break;
          }
        }
        else {
          // The store has changed since this block was loaded, so the buffer is reloaded before
          // bytes are copied from it.
          if (
                  store.state.generation != this.tableStamp
                  ||
                  ((PagedState) store.state).pageState.headerBlock != this.pageVersion
                  ) {
            rewindOne();
          }
        }

        // Copies at most to the end of the current block; the loop continues into later blocks.
        int ct = blockEnd - position;
        if (ct > len) {
          ct = len;
        }
        System.arraycopy(buffer, (position + 1), b, off, ct);
        off += ct;
        len -= ct;
        position += ct;
      }

      // Nothing copied means end of stream.
      if (ct0 == len) {
        return -1;
      }
      else {
        return ct0 - len;
      }
    }
  }

  private final boolean tableChanged() {
    return store.state.generation != this.tableStamp
           ||
           ((PagedState) store.state).
           pageState.headerBlock != this.pageVersion
           ;
  }

  /**
   * Reads the next byte of data from the input stream.
   * <p/>
   * The value byte is returned as an <code>int</code> in the range
   * <code>0</code> to <code>255</code>. If no byte is available
   * because the end of the stream has been reached, the value
   * <code>-1</code> is returned.
   *
   * @return the next byte of data, or <code>-1</code> if the end of the
   *         stream is reached.
   */
  public int read() throws IOException {
    synchronized (this.store) {
      if (this.store.table == null) {
        checkOpen();
      }

      // This is a pre-increment. Loading the next block leaves position at its blockStart, so one
      // more step reaches its first byte.
      if (++position > blockEnd) {
        if (advanceTo(blockIndex + 1, 0, tableChanged())) {
          position++;
        }
        else {
          return -1;
        }
      }
      else if (
           this.store.state.generation != this.tableStamp
           ||
           ((PagedState) this.store.state).
           pageState.headerBlock != this.pageVersion
           ) {
        rewindOne();
      }

      // The mask returns 0..255 instead of a sign-extended byte.
      return buffer[position] & 0xFF;
    }
  }

  /**
   * Marks the current position in the blob.  A subsequent call to the reset method
   * repositions this blob input stream at the last marked position.
   */
  public void mark(int readlimit) {
    // Stores an absolute byte offset. readlimit is ignored because reset() seeks and reloads.
    this.markPosition = getLength() - remaining();
  }

  /**
   * Always returns true, since this stream supports marks.
   *
   * @return true, always, since mark is always supported.
   */
  public boolean markSupported() {
    return true;
  }

  /**
   * Repositions this blob input stream to the position at the time the
   * <code>mark</code> method was last called on this input stream.
   */
  public void reset() throws IOException {
    // Skips the seek when the mark is at the start and no block has been loaded, since the stream
    // is already there.
    if (this.markPosition != 0 || this.blockIndex > -1) {
      seek(this.markPosition);
    }
  }

  final void attach(BlobStore aStore, int aLength) {
    this.store       = aStore;
    this.source      = aStore;
    this.length      = aLength;
    this.blockSize   = store.getRowCount();
    // -1 means no block is loaded, so reads start from block 0.
    this.blockIndex  = -1;
    this.blockStart  = -1;
    this.position    = -1;
    this.blockEnd    = -1;
    this.pageVersion = -1;
  }
}
