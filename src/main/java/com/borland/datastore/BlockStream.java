/*
 * Reads and writes fixed-size blocks and raw byte ranges of one file, which the constructor opens
 * as a read-only primary stream and, unless the mode is "r", a separate secondary stream for
 * writing. Block reads require the same marker byte at both ends of a block, and block writes
 * invert that marker before writing; once initCodec sets a codec, blocks can be decrypted or
 * encrypted through per-direction scratch buffers. An I/O failure goes to handleIoError, which
 * asks the event sink whether to continue, and the surrounding loop then repeats the attempt.
 * acquireLock and releaseLock make a read and a write at the same file position wait for each
 * other.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.jb.util.EventMulticaster;
import com.borland.jb.util.FastStringBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Performs block-level reads and writes on a single data store file, with
 * optional block encryption and I/O monitoring through {@link IOMonitorBridge}.
 */
public class BlockStream {
  /**
   * When set, readBlock replaces a block that fails its checks with a zeroed block carrying 85 at
   * both ends, instead of raising a read-block error.
   */
  private boolean lenientRepair;
  /**
   * Last block number written by writeBlocks; blocks below it are not written
   * again by writeBlocks.
   */
  private transient int writtenBlocks;
  /**
   * Whether to write details to the debugging/IO monitoring system.
   */
  private transient boolean journaling;
  /**
   * Bit mask in the tag byte that marks a block as encrypted.
   */
  private transient int tagMask;
  /**
   * Offset of the tag byte within a block; 0 when blocks carry no tag.
   */
  private transient int tagOffset;
  /**
   * Whether the current file is dirty -- i.e., whether new data has been
   * written to the file since the last call to sync().
   */
  private boolean dirty;
  /**
   * Whether a newly supplied listener also becomes the current listener.
   */
  private boolean flushPending;
  /**
   * The listener saved by swapStreams.
   */
  private FileStatusLog currentListener;
  /**
   * The event sink saved by swapStreams.
   */
  private EventMulticaster currentEvents;
  /**
   * The listener for log generation events
   */
  private FileStatusLog listener;
  /**
   * The delegated error handler used for prompting client handling of errors.
   */
  private EventMulticaster eventSink;
  /**
   * The name of the managed file.
   */
  String fileName;
  /**
   * The primary stream used to open and read the file.
   */
  private IOStreamBase primaryFile;
  /**
   * An optional secondary stream used to write the file.
   */
  private IOStreamBase secondaryFile;
  /**
   * Set only once, by the first initCodec call with a non-null transformer; while null, no block
   * is decrypted or encrypted.
   */
  private transient BlockTransformer codec;
  /**
   * 16-byte tag and block-sized scratch buffers for reads; decryption reads the raw block into
   * readScratch and writes the result into the caller's array.
   */
  private transient byte[] readTag;
  private transient byte[] readScratch;
  /**
   * Write-side counterparts of the read buffers, kept separate so that a read and a write never
   * share scratch space.
   */
  private transient byte[] writeTag;
  private transient byte[] writeScratch;
  /**
   * Assigned at the end of the constructor; initCodec sizes the scratch buffers from it, and the
   * codec block number is a file position divided by it.
   */
  private transient int blockSize;
  /**
   * File positions of the read and the write in progress, or -1 when none; acquireLock compares
   * them to detect a clash.
   */
  private long readPosition = -1;
  private long writePosition = -1;

  /**
   * Maps a file access mode name to an integer representing access in-process or
   * via a native shared library.
   * @param value the file IO mode name
   * @return a valid file IO mode.
   */
  public static int getFileIO(String value) {
    // "native" gives 2, which makes the constructor use NativeIOStream; "new" gives 1; null or any
    // other name gives 0, and any nonzero value is passed as true to the secondary stream's open.
    if (value != null) {
      if (value.equals("native")) {
        return 2;
      }
      if (value.equals("new")) {
        return 1;
      }
    }
    return 0;
  }

  final int getBlockNo() {
    return writtenBlocks;
  }

  final void setBlockNo(int count) {
    writtenBlocks = count;
  }

  /**
   * Only the first call with a non-null transformer takes effect; offset is the tag byte's
   * position in a block and mask the bit there that marks the block as encrypted.
   */
  final void initCodec(BlockTransformer bt, int offset, int mask) {
    if (codec == null && bt != null) {
      codec = bt;
      tagOffset = offset;
      tagMask = mask;
      writeTag = new byte[16];
      writeScratch = new byte[blockSize];
      readTag = new byte[16];
      readScratch = new byte[blockSize];
    }
  }

  final Object getDataFile() {
    return secondaryFile;
  }

  /**
   * Whether the two positions matched is computed before one is cleared, so a waiter that
   * acquireLock parked on the same position is woken; e.g. reader and writer both at 8192, the
   * writer releases and notifies.
   */
  private synchronized void releaseLock(boolean read) {
    boolean shouldNotify = (readPosition == writePosition) && (readPosition != -1);

   if (read) {
     readPosition = -1;
   } else {
     writePosition = -1;
   }
   if(shouldNotify) {
     notify();
   }
  }

  /**
   * Records this side's position, then waits once if the other side holds the same position; the
   * wait releases this object's monitor, and an interrupt simply ends the wait.
   */
  private synchronized void acquireLock(long pos, boolean read) {
    if (read) {
      readPosition = pos;
    } else {
      writePosition = pos;
    }
    boolean shouldWait = (readPosition == writePosition) && (readPosition != -1);
    if (shouldWait) {
	  try { wait(); } catch( InterruptedException e ) {}
    }


  }

  /**
   * Moves the listener and event sink into the saved slots when swapToCurrent
   * is set, otherwise restores them from the saved slots.
   */
  final void swapStreams(boolean swapToCurrent) {
    // Moving into the saved slots also clears the active listener and event sink, so until the
    // restore, errors and log events are not delivered to them.
    if (swapToCurrent) {
      currentListener = listener;
      listener = null;
      currentEvents = eventSink;
      eventSink = null;
    }
    else {
      listener = currentListener;
      eventSink = currentEvents;
    }
  }

  final void setListener(FileStatusLog logger) {
    listener = logger;
    // Also updates the saved slot so that a later swapStreams(false) restores this logger rather
    // than an older one.
    if (flushPending) {
      currentListener = logger;
    }
  }

  final void setEventSink(EventMulticaster source) {
    eventSink = source;
  }

  /**
   * Closes the write stream before the read stream; each field is nulled after closing so a
   * repeated call skips it.
   */
  final void closeStreams() {
    try {
      if (secondaryFile != null) {
        synchronized (secondaryFile) {
          secondaryFile.close();
          secondaryFile = null;
        }
      }

      if (primaryFile != null) {
        synchronized (primaryFile) {
          primaryFile.close();
          primaryFile = null;
        }
      }
    }
    catch (IOException e) {
      DataSetException.IOException(e);
    }
  }

  /**
   * The dirty flag is tested and cleared under the secondary stream's lock, while the sync itself
   * runs outside it; when a monitor is available and isJournalReady is true, the sync is skipped
   * and the flag stays set.
   */
  final void syncFile() {
    try {
      boolean doSync = false;
      synchronized (secondaryFile) {
        if (dirty && (!IOMonitorBridge.isMonitorAvailable() || !isJournalReady())) {
          doSync = true;
          dirty = false;
        }
      }
      if (doSync) {
        secondaryFile.sync();
        if (journaling) {
          IOMonitorBridge.recordSync(fileName);
        }
      }
    }
    catch (IOException e) {
      DataSetException.IOException(e);
    }
  }

  /**
   * Writes length consecutive copies of data starting at blockno, skipping blocks below
   * writtenBlocks; e.g. blockno 3, writtenBlocks 5, length 4 becomes block 5 with length 2, so
   * blocks 5 and 6 are written and writtenBlocks ends at 6.
   */
  final void writeBlocks(int blockno, int blockSize, int length, byte[] data) {
    synchronized(secondaryFile) {
      if (blockno < writtenBlocks) {
        length -= writtenBlocks - blockno;
        blockno = writtenBlocks;
      }
      if (length > 0) {
        // The first block goes through writeBlock, which checks and inverts the marker in data
        // itself, so the following raw writes emit the already inverted buffer.
        writeBlock(blockno, blockSize, data, 0, blockSize, false);
        writtenBlocks = blockno;
        long pos = ((long) blockno) * (long) 4096;
        // Runs length - 1 more times; each write continues from where the previous one left the
        // file position, with no seek.
        while (--length > 0) {
          for (; ; ) {
            try {
              secondaryFile.write(data, 0, blockSize);
              dirty = true;
              if (IOMonitorBridge.isMonitorAvailable()) {
                journalWrite(fileName, pos, data, data.length);
                pos += blockSize;
              }
              break;
            }
            catch (IOException e) {
              handleIoError(e);
            }
          }
          writtenBlocks++;
        }
      }
    }
  }

  /**
   * Retries the size query after handleIoError, telling the listener about each failure first.
   */
  final long length() {
    for (; ; ) {
      try {
        synchronized (primaryFile) {
          return primaryFile.size();
        }
      }
      catch (IOException e) {
        if (listener != null) {
          listener.fileLengthError(fileName, e);
        }
        handleIoError(e);
      }
    }
  }

  static final boolean fileExists(String aName) {
    return getAbsoluteFile(aName).exists();
  }

  /**
   * The event is created already cancelled, so the error is raised unless a handler on the sink
   * changes the response; otherwise the listener is told a retry follows and the caller's loop
   * tries again.
   */
  final void handleIoError(IOException ioe) {
    if (eventSink == null) {
      DataSetException.IOException(ioe);
    }
    ResponseEvent evt = new ResponseEvent(this, 7, ioe);
    evt.cancel();
    eventSink.dispatch(evt);
    if (evt.isCancel()) {
      DataSetException.IOException(ioe);
    }
    if (listener != null) {
      listener.errorRetry(fileName, ioe);
    }
  }

  /**
   * Asks the event sink, with response code 9, whether an existing file may be replaced; it
   * returns only if the answer is OK and the file is gone by then, and otherwise raises error 165
   * naming the file.
   */
  final void checkCreatable(String aName) {
    if (eventSink != null) {
      if (listener != null) {
        listener.fileExistsError(aName);
      }
      ResponseEvent evt = new ResponseEvent(this, 9, aName);
      evt.cancel();
      eventSink.dispatch(evt);
      if (evt.isOk() && !fileExists(aName)) {
        return;
      }
    }
    DataSetException.IOException(
        new IOException(Res.bundle.format(165, aName)));
  }

  final int readBlock(int blockno, int blockSize, byte[] data, int offset,
                          int length, boolean decrypt) {
    // The product is taken in long so large block numbers do not overflow int; e.g. block 600000
    // with 4096-byte blocks is position 2457600000.
    long pos = ((long) blockno) * (long) blockSize;
    byte[] target = data;

    synchronized (primaryFile) {
      for (; ; ) {
        try {
          seekPrimary(pos);
          if (journaling) {
            IOMonitorBridge.recordRead(fileName, pos, length);
          }
          if (decrypt) {
            target = readScratch;
          }
          acquireLock(pos, true);
          int count = primaryFile.read(target, offset, length);
          releaseLock(true);
          // With a tag, tagLength rounds tagOffset + 1 up to a multiple of 16 (offset 4 gives 16,
          // offset 16 gives 32); that prefix is copied unchanged, and the rest is decrypted only
          // if the tag byte has the mask bit, else the whole scratch block is copied as is.
          if (decrypt) {
            int tagLength = 0;
            if (tagOffset != 0) {
              tagLength = (tagOffset + 16)/16 * 16;
              decrypt = (readScratch[tagOffset] & tagMask) != 0;
              if (decrypt) {
                System.arraycopy(readScratch, 0, data, offset, tagLength);
              }
            }
            if (decrypt) {
              codec.decrypt((int) pos / this.blockSize,
                  readTag, 0, readScratch, tagLength,  data, offset + tagLength,
                  readScratch.length - tagLength);
            }
            else {
              System.arraycopy(readScratch, 0, data, offset, readScratch.length);
            }
          }
          // a valid block has the same 0x55/0xAA marker at both ends
          if (count != length || data[0] != data[length - 1] ||
              data[0] != 85 && data[0] != -86) {
            // Repair clears every byte of data after index 0, not just the requested length, and
            // then sets the first and last bytes of the whole array to 85.
            if (lenientRepair) {
              int size = data.length;
              int index = 0;
              while (++index < size) {
                data[index] = 0;
              }
              data[0] = 85;
              data[data.length - 1] = 85;
            }
            else {
              // The message lists the file, position, requested and read counts, both marker bytes
              // and the file size, all but the counts in hex.
              FastStringBuffer sb = new FastStringBuffer();
              sb.append(fileName);
              sb.append(" pos:  x");
              sb.append(Long.toHexString(pos));
              sb.append(" request:  ");
              sb.append(Integer.toString(length));
              sb.append(" read:  ");
              sb.append(Integer.toString(count));
              sb.append(" flip/flop:  x");
              sb.append(Integer.toHexString(data[0] & 0xFF));
              sb.append('/');
              sb.append(Integer.toHexString(data[length - 1] & 0xFF));
              sb.append(" cur pos:  x");
              sb.append(" length:  x");
              sb.append(Long.toHexString(primaryFile.size()));
              DataStoreException.throwReadBlockError(sb.toString());
            }
          }
          // On this path count equals length unless lenient repair replaced the block.
          return length;
        }
        catch (IOException ioe) {
          // The lock position is cleared before retrying so a writer at the same position is not
          // left waiting.
          releaseLock(true);
          if (listener != null) {
            listener.readError(fileName, pos, offset, length, ioe);
          }
          handleIoError(ioe);
        }
      }
    }
  }

  final void setLenientRepair(boolean lenient) {
    lenientRepair = lenient;
  }

  /**
   * Any exception from readBlock, including a read-block error, turns into false.
   */
  final boolean tryReadBlock(int blockno, int blockSize, byte[] data,
                          int offset, int length, boolean decrypt) {
    try {
      if (journaling) {
        IOMonitorBridge.recordRead(fileName, ((long) offset) * length, length);
      }
      readBlock(blockno, blockSize, data, offset, length, decrypt);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }
  /**
   * Raw read with no marker check or decryption; the result is the count returned by the stream,
   * which can be less than requested.
   */
  final int readAt(long pos, byte[] data, int offset, int length) {

    synchronized(primaryFile) {
      for(;;) {
      try {
        seekPrimary(pos);
        if (journaling) {
          IOMonitorBridge.recordRead(fileName, pos, length);
        }
        acquireLock(pos, true);
        length = primaryFile.read(data, offset, length);
        releaseLock(true);
        break;
      } catch (IOException ioe) {
        releaseLock(true);
        if (listener != null) {
          listener.readError(fileName, pos, offset, length, ioe);
        }
        handleIoError(ioe);
      }
      }
    }
    return length;
  }

  final void writeBlock(int blockno, int blockSize, byte[] data, int offset,
                      int length, boolean encrypt) {
    long pos = ((long) blockno) * (long) blockSize;
    // Set after the marker is inverted so that a retry after an I/O error does not invert it back.
    boolean flipped = false;
    synchronized(secondaryFile) {
      for (; ; ) {
        try {
          seekSecondary(pos);
          byte[] out = data;
          if (!flipped) {
            byte checksum = (byte) ~data[0]; // flip the marker kept at both ends of the block
            // Accepts only a block whose first and last bytes are equal and are 85 or -86, so the
            // inverted value is the other of the two.
            if (checksum != 85 && ~checksum != 85 ||
                data[0] != data[length - 1]) {
              DataStoreException.throwWriteBlockError(fileName);
            }
            data[0] = checksum;
            data[length - 1] = checksum;
            flipped = true;
          }
          if (journaling) {
            IOMonitorBridge.recordWrite(fileName, pos, length);
          }
          // Sets the mask bit in the caller's tag byte, copies the clear prefix into writeScratch
          // and encrypts the rest after it; data is left modified by both the marker inversion and
          // the tag bit.
          if (encrypt) {
            int tagLength = 0;
            if (tagOffset != 0) {
              tagLength = (tagOffset + 16) / 16 * 16;
              data[tagOffset] |= (byte)tagMask;
              System.arraycopy(data, 0, writeScratch, 0, tagLength);
            }
            codec.encrypt((int) pos / this.blockSize,
                writeTag, 0, data, offset + tagLength, writeScratch,  tagLength, length - tagLength);
            out = writeScratch;
          }
          acquireLock(pos, false);
          secondaryFile.write(out, offset, length);
          releaseLock(false);
          // Marks the file for the next syncFile.
          dirty = true;
          if (IOMonitorBridge.isMonitorAvailable()) {
            journalWrite(fileName, pos, out, length);
          }
          return;
        }
        catch (IOException ioe) {
          releaseLock(false);
          if (listener != null) {
            listener.writeError(fileName, pos, offset, length, false, ioe);
          }
          handleIoError(ioe);
          if (listener != null) {
            listener.writeError(fileName, pos, offset, length, true, ioe);
          }
        }
      }
    }
  }


  /**
   * Without a monitor this is always false, which lets syncFile sync dirty data.
   */
  static final boolean isJournalReady() {
    if (IOMonitorBridge.isMonitorAvailable()) {
      return IOMonitorBridge.isPulseIgnored();
    }
    return false;
  }

  /**
   * Supplies the sequence number recorded with paused writes; 0 is recorded when it is null.
   */
  TableBase journalSource;

  /**
   * Records a pause only while a monitor is available and has writes paused.
   */
  private final void journalWrite(String fileName, long pos, byte data[], int length) throws IOException {
    if (IOMonitorBridge.isMonitorAvailable()) {
      isJournalReady();
      if (IOMonitorBridge.isMonitorAvailable() && IOMonitorBridge.isWritesPaused()) {
        IOMonitorBridge.recordPause(fileName, pos, length, journalSource == null ? 0L : journalSource.getSequence());
      }
    }

  }

  /**
   * Raw write with no marker check or encryption, retried like writeBlock.
   */
  final void writeAt(long pos, byte[] data, int offset, int length) {
    synchronized(secondaryFile) {
      for (; ; ) {
        try {
          seekSecondary(pos);
          if (journaling) {
            IOMonitorBridge.recordWrite(fileName, pos, length);
          }
          acquireLock(pos, false);
          secondaryFile.write(data, offset, length);
          releaseLock(false);
          dirty = true;
          if (IOMonitorBridge.isMonitorAvailable()) {
            journalWrite(fileName, pos, data, length);
          }
          return;
        }
        catch (IOException ioe) {
          releaseLock(false);
          if (listener != null) {
            listener.writeError(fileName, pos, offset, length, false, ioe);
          }
          handleIoError(ioe);
          if (listener != null) {
            listener.writeError(fileName, pos, offset, length, true, ioe);
          }
        }
      }
    }
  }

  private final void seekPrimary(long pos) throws IOException {
    primaryFile.seek(pos);
    if (journaling) {
      IOMonitorBridge.recordSeek(fileName);
    }
  }

  private final void seekSecondary(long pos) throws IOException {
    secondaryFile.seek(pos);
    if (journaling) {
      IOMonitorBridge.recordSeek(fileName);
    }
  }

  public static final File getAbsoluteFile(String path) {
    return new File(absolutePath(path));
  }

  private static final String absolutePath(String path) {
    return new File(path).getAbsolutePath();
  }

  /**
   * With shouldCreate, the constructor keeps asking checkCreatable while the file exists, then
   * creates it empty and marks it dirty.
   */
  BlockStream(EventMulticaster aSource, String aFileName, String aMode,
              int blockSize, boolean shouldCreate, int useRwio) {
    String aPath;
    eventSink = aSource;
    fileName  = aFileName;
    aPath     = absolutePath(aFileName);
    journaling = IOMonitorBridge.isMonitoring();

    // If we're requested to create the file, do so.
    if (shouldCreate) {
      boolean create = true;
      do {
        try {
          while (fileExists(aPath)) {
            checkCreatable(aPath);
          }
          new FileOutputStream(aPath).close();
          dirty = true;
          create = false;
        }
        catch (IOException e) {
          handleIoError(e);
        }
      }
      while (create);
    }

    // Retry until the streams are open
    for (;;) try {
      if (journaling) {
        IOMonitorBridge.recordOpen(fileName);
      }
      // The primary stream is always opened read-only; a write stream is added only for a mode
      // other than "r", native when useRwio is 2.
      primaryFile = new JavaIOStream();
      primaryFile.open(aPath, "r", false);

      if (!aMode.equals("r")) {
        if (useRwio == 2) {
          secondaryFile = new NativeIOStream();
        }
        else {
          secondaryFile = new JavaIOStream();
        }
        secondaryFile.open(aPath, aMode, useRwio != 0);
      }
      break;
    }
    catch (IOException e) {
      // Closes whatever opened before retrying, so a retry never leaves a stream from the failed
      // attempt open.
      closeStreams();
      handleIoError(e);
    }
    this.blockSize = blockSize;
  }
}
