/*
 * Buffers the bytes of one blob in memory until a size threshold is reached, then streams them
 * through a BlobBlock in block-sized chunks. open resets all positions and must run before any
 * write; after each flushChunk, attachBuffer supplies the chunk array and start offset that writes
 * fill next. writePos always indexes the last byte written, so -1 means nothing written yet. When
 * a write would exceed the threshold, switchToStream replays the memory buffer into streaming mode
 * and the write continues there.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.OutputStream;

class BlobOutputStream extends OutputStream{

byte[] buffer;
private BlobBlock store;
private int blockLimit;
private int writePos;
private byte[] chunk;
private int limit;
private int flushed;
private int flushPos;
private int blockNumber;
private boolean streaming;
private int threshold;
private Cursor cursor;
long nextId;
int columnIndex;

/**
 * A threshold of zero or less allocates no memory buffer, and open then starts directly in
 * streaming mode.
 */
BlobOutputStream(int initialBufferSize){
  super();
  threshold = initialBufferSize;
  if (initialBufferSize > 0) buffer = new byte[initialBufferSize];
}//BlobOutputStream

final void open(Cursor cursor, BlobBlock stream, long nextId, int columnIndex){
  this.cursor = cursor;
  store = stream;
  this.nextId = nextId;
  this.columnIndex = columnIndex;
  // writePos and limit both start at -1, so the first streaming write sees zero room and calls
  // flushChunk, which attaches block 0.
  blockNumber = -1;
  writePos = -1;
  limit = -1;
  flushPos = -1;
  flushed = 0;
  if (threshold < 1){
    streaming = true;
  }else{
    streaming = false;
  }
}//open

/**
 * Commits the bytes written since the last flush, adds them to flushed, attaches the next block
 * and allows blockLimit more bytes past writePos; a DataSetException is rethrown as an IOException
 * carrying only its message.
 */
private void flushChunk() throws IOException{
  try{
    int len = writePos - flushPos;
    flushed += len;
    if (len > 0) store.commit(len);
    store.attach(this, ++blockNumber);
    flushPos = writePos;
    limit = writePos + blockLimit;
  }catch (DataSetException ex){
    throw new IOException(ex.getMessage());
  }
}//flushChunk

void attachBuffer(byte[] srcBuf, int offset){
  // writePos points at the last written byte, so offset - 1 makes the next write land exactly at
  // offset.
  writePos = offset - 1;
  chunk = srcBuf;
  blockLimit = ((CursorState)store).rowCount;
}//attachBuffer

int size(){
  // While streaming, only committed bytes count, so bytes after the last flush are missing until
  // close flushes them.
  return streaming ? flushed : writePos + 1;
}

/////////////////////////////////////////// OutputStream implementation

public void close() throws IOException{
  if (streaming) {
    if (writePos > flushPos) flushChunk();
  }
}//close

public void write(byte[] buf, int start, int len) throws IOException{
  if (streaming){
    // Example: limit 99 and writePos 89 leave 10 bytes; a 25-byte write copies 10, flushes, then
    // copies the remaining 15 into the new block.
    int bytesLeft = limit - writePos;
    if (bytesLeft == 0){
      flushChunk();
      bytesLeft = limit - writePos;
    }

    while (len > bytesLeft){
      System.arraycopy(buf, start, chunk, writePos + 1, bytesLeft);
      start += bytesLeft;
      len -= bytesLeft;
      writePos = limit;
      flushChunk();
      bytesLeft = limit - writePos;
    }

    if (len < 20){ // short runs are copied byte by byte
      // start is pre-decremented and the loop pre-increments, so for len 3 the loop copies
      // buf[start] through buf[start + 2].
      --start;
      for (++len; --len > 0;)
        chunk[++writePos] = buf[++start];
    }else{
      System.arraycopy(buf, start, chunk, writePos + 1, len);
      writePos += len;
    }
  }else{ // not threshold-exceeded...
    // Switches once the new size would exceed threshold: with threshold 100 and writePos 89 (90
    // bytes), len 10 stays in memory, len 11 switches.
    if (writePos + len >= threshold){
      switchToStream();
      write(buf, start, len); // start over in streaming mode
    }else{ // staying memory-resident:
      System.arraycopy(buf, start, buffer, writePos + 1, len);
      writePos += len;
    }
  }
}//write

private void switchToStream() throws IOException{
  // The buffered length is captured before open resets writePos; a shared blob gets a freshly
  // allocated id and columnIndex -1 before the buffer is replayed.
  final int len = writePos + 1;
  if (((Cursor)cursor).blobShared){
    try{
      nextId = store.allocateId();
    }catch (DataSetException ex){
      throw new IOException(ex.getMessage());
    }
    columnIndex = -1;
  }
  open(cursor, store, nextId, columnIndex);
  streaming = true;
  write(buffer, 0, len);
}//switchToStream

public void write(int abyte) throws IOException{
  if (streaming){
    if (writePos >= limit) flushChunk();
    chunk[++writePos] = (byte) abyte;
  }else{
    // writePos + 1 equal to threshold means the memory buffer is already full.
    if (writePos + 1 >= threshold){
      switchToStream();
      write(abyte);
    }else{
      buffer[++writePos] = (byte) abyte;
    }
  }
}

}//BlobOutputStream
