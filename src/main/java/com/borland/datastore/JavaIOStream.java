package com.borland.datastore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;

/**
 * An input/output stream used for system dependent stream creation.
 *
 * Used for easier porting of code.
 */
public class JavaIOStream
    extends IOStreamBase {

  /// The java IO stream that we employ
  ///
  private RandomAccessFile primaryFile;
  /// The shadow stream used for the shadow buffer.
  /// Always NULL if stream is not shadowing.
  private RandomAccessFile shadowFile;

  /// The stream that should currently be used for I/O.
  private RandomAccessFile activeFile;

  public JavaIOStream() {
  }

  /**
   * Close the stream and free any system resources.
   */
  public void close() throws IOException {
    // activeFile is always one of these two files, so it is not closed separately.
    if (primaryFile != null) {
      primaryFile.close();
    }
    if (shadowFile != null) {
      shadowFile.close();
    }
    // we won't close the stream here, only the files.
    return;
  }

  /**
   * Get the size of the stream.
   * @return  The size in bytes of the stream.
   */
  long size() throws IOException {
    return activeFile.length();
  }

  /**
   * Reports a failed sync.  On the tenth failure a space allocation test
   * is run next to the file and an IOException with the report is thrown.
   */
  private final void logSyncFailure(FileDescriptor fd, SyncFailedException ex,
                              int syncFailureCount) throws IOException
{
  StringBuffer sb = new StringBuffer();
  sb.append( "" + syncFailureCount + " sync failure for:  " + name );
  sb.append( "\nFileDescriptor.sync():  " + ex.getMessage());
  sb.append( "\nFile.exists():  " + (new File(name)).exists());
  try {
    sb.append( "\nFileDescriptor.valid():  " + fd.valid());
  }
  catch (Exception ex4) {
    sb.append( "\nFileDescriptor.valid() failed:  "
               + ex4.getMessage());
  }
  try {
    // This moves activeFile's file pointer to just after the first byte.
    activeFile.seek( 0L ); // First byte of file.
    sb.append( "\nRead first byte:  " + activeFile.read());
  }
  catch (Exception ex5) {
    sb.append( "\nRead first byte failed:  "
               + ex5.getMessage());
  }
  // The count passed in starts at zero, so this branch runs on the eleventh failure in a row. It
  // throws, which ends the retry loop in sync().
  if (syncFailureCount == 10)
  { // Test how much space can be allocated in the file's directory
    String logName = (new File(name)).getParent() + File.separator
                     + "TestSyncFailureLog";
    try {
      File f = new File( logName );
      // Any leftover test file is removed first.
      f.delete();
      FileOutputStream fos = new FileOutputStream( logName );
      fos.close();
      RandomAccessFile raf = new RandomAccessFile( logName, "rw" );
      byte[] buf = new byte[ 4096 ];
      // Writes 1000 blocks of 4096 bytes, 4,096,000 bytes in all; the file is deleted afterwards.
      for (int i = 0; i < 1000; i ++ )
      {
        raf.seek( i * buf.length );
        raf.write( buf );
      }
      raf.close();
      sb.append( "\nwrote " + logName + " to size of " + new File( logName ).length());
      f.delete();
    }
    catch (Exception ex2) {
      sb.append( "\nSpace allocation test on " + logName + " failed:  "
                 + ex2.getMessage());
    }

    sb.append( "\n" );
    throw new IOException(sb.toString());
  }
  // Earlier failures are only printed, and sync() tries again.
  System.out.println(sb.toString());

  System.out.flush();
}

  /**
   * Synchronize this stream with the underlying file.
   */
  public void sync()
      throws IOException {

    // The file is synced only while the primary file is active; while shadowing, no fd.sync() is
    // done.
    if (activeFile == primaryFile) {
      FileDescriptor fd = primaryFile.getFD();
      int syncFailureCount = 0;
      // There is no delay between tries; the loop ends only on success or when logSyncFailure
      // throws.
      while (true) {
        try {
          fd.sync();
          break;
        }
        catch (SyncFailedException e) {
          logSyncFailure(fd, e, syncFailureCount);
          syncFailureCount ++ ;
        }
      }
    }

    onRead();
  }

  /**
   * Seek to a given location in the stream.
   * @param  pos  position to seek to, from the start of the stream.
  */
  public void seek(long pos)
      throws IOException {
        activeFile.seek(pos);
  }

  /**
   * Read a block of data from the stream.
   * @param  buf  array to store bytes in from the read
   * @param  ofs  offset to start storing the data from
   * @param  len  number of bytes to read
   * @return the number of bytes placed in the buffer.
   */
  int read(byte[] buf, int ofs, int len)
        throws IOException {
        return activeFile.read(buf, ofs, len);
  }

  /**
   * Writes a block of data to the stream.
   * @param  buf  array containing bytes to write to the stream.
   * @param  ofs  offset within the array to write from
   * @param  len  number of bytes to write
   */
  public void write(byte[] buf, int ofs, int len)
       throws IOException {

    // onWrite() is called before every write.
    onWrite();
    activeFile.write(buf, ofs, len);
  }

  /**
   * Switch between the primary and the shadow file, keeping the
   * current file position.
   *
   * @param  suspend  true to use the primary file, false to use the shadow file.
   */
  void setSuspended( boolean suspend ) throws IOException {
    if (suspend) {
      activeFile = primaryFile;
      // The position is copied from the file being left, so the switch keeps the current offset.
      activeFile.seek( ((java.io.RandomAccessFile)shadowFile).getFilePointer());
    } else {
      activeFile = shadowFile;
      activeFile.seek( ((java.io.RandomAccessFile)primaryFile).getFilePointer());
    }
  }

  /**
   * Create the stream.  The stream is automatically opened too.
   * @param  fileName  The name of the stream to open (and create if it doesn't
   *                   already exist)
   * @param  mode      The mode - either read only, or read-write
   * @param  shadow    boolean indicating shadowing is turned on.
   */
  public void open(String fileName, String mode, boolean shadow) throws IOException {
    setFile(fileName, shadow);
    primaryFile = new RandomAccessFile(fileName, mode);
    if (shadow) {
      // The shadow file is opened with "d" added, so "rw" becomes "rwd" and content writes are
      // synchronous. A mode of "r" gives "rd", which RandomAccessFile rejects with
      // IllegalArgumentException.
      shadowFile = new RandomAccessFile(fileName, mode + "d");
      activeFile = shadowFile;
    } else {
      activeFile = primaryFile;
    }
  }
}
