package com.borland.datastore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream for the contents of a blob.
 *
 * A wrapper around a FileStream implementing an OutputStream.
 */
public class FileOutStream
    extends OutputStream {

    /// The stream object that this wrapper class provides access to
    ///
    private FileStream stream;
    /**
     * One-byte scratch array reused by write(int), so single bytes go through the array write
     * path.
     */
    private byte buffer[] = new byte[1];

  /**
   * Close this stream.
   */
  public final void close()
      throws IOException {
      stream.close();
      // Any write after close() throws NullPointerException, because the stream is no longer held.
      stream = null;
  }

  /**
   * Write an array of data to the stream.
   * @param  buf  bytes to write to the stream
   * @param  ofs  the offset within the buffer to start writing from
   * @param  len  number of bytes to write
   */
  public void write(byte[] buf, int ofs, int len)
       throws IOException {
       stream.write(buf, ofs, len);
  }

  /**
   * Write one byte into the stream.
    * @param  b  the byte to write.
   */
  public void write(int b)
       throws IOException {
       // Only the low eight bits of b are kept, as OutputStream.write(int) requires.
       buffer[0] = (byte)b;
       this.write(buffer, 0, 1);
  }

    /// The constructor for this stream class.
    ///
  FileOutStream(FileStream stream) {
      this.stream = stream;
  }
}
