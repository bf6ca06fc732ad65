/*
 * Reads blob data through a chain of BlobBlock objects. initBlock attaches the first block and
 * records the position and block count, and loadBlock reads a block into this stream, moving to
 * the next chained block when block 0 cannot be read.
 */
package com.borland.datastore;

class BlobBlockStream extends BlobStream {
  long position2;
  int blockCount;
  private BlobBlock currentBlock;
  DataStoreConnection connection;

  final boolean loadBlock(int blockIndex) {
    if (this.currentBlock.readInto(this, blockIndex)) {
      return true;
    } else {
      // On the first block, fall back to the chained block if there is one.
      if (blockIndex == 0 && this.currentBlock.nextBlock != null) {
        this.currentBlock = this.currentBlock.nextBlock;
        // The inherited store is switched together with the current block, so later reads use the
        // chained block.
        this.store = this.currentBlock;
        return this.currentBlock.readInto(this, blockIndex);
      } else {
        return false;
      }
    }
  }

  void initBlock(BlobBlock block, long position, int count, int mode) {
    super.attach(block, mode);
    this.position2 = position;
    this.blockCount = count;
    this.currentBlock = block;
  }
}
