/*
 * Writes a String as bytes in the layout StringDecoder reads. Chars up to 0xFE take one byte each.
 * From the first larger char on, a -1 marker is written, then that char and every later char as
 * two big-endian bytes. An optional terminator adds one zero byte, or two in wide mode. The
 * caller's array is used from off when it is large enough; otherwise the bytes move to an internal
 * buffer, and the result can be read back as an InputStream.
 */
package com.borland.datastore;

import java.io.IOException;
import java.io.InputStream;

public final class StringEncoder extends InputStream
{
  /**
   * offset is where unread data starts; after encode, pos is one past the last byte written.
   */
  private int offset;
  private int pos;
  private int capacity = -1;
  private byte[] buffer;

  final int getPos()
  {
    return pos;
  }

  final byte[] getBuffer()
  {
    return buffer;
  }

  /**
   * Returns true when the bytes ended up in the internal buffer. pos starts at off - 1 because
   * every write pre-increments it.
   */
  public final boolean encode(String str, byte[] buf, int off, int len,
                              boolean nullTerminate)
  {
    this.offset = off;
    this.pos = offset;
    int s0 = str.length();
    int xlen = s0;
    if(s0 > len) {
      // Nothing has been written yet, so grow copies nothing.
      grow(null, s0);
      buf = buffer;
      len = capacity;
    }
    pos--;
    s0++;
    int sPos = -1;
    while(--s0 > 0) {
      sPos++;
      char ch = str.charAt(sPos);
      if(ch > 0xFE) {
        // the rest of the string is written as two bytes per char after a -1 marker
        xlen += s0+1;
        if(xlen > len) {
          // Moves the bytes already written from off to the start of the internal buffer and
          // rebases pos.
          grow(buf, xlen);
          buf = buffer;
        }
        buf[++pos] = -1;
        s0++;
        for (--sPos; --s0 > 0; ) {
           char c = str.charAt(++sPos);
           buf[++pos] = (byte)(c >> 8);
           buf[++pos] = (byte)c;
        }
        if(nullTerminate)
        {
          buf[++pos] = 0;
          buf[++pos] = 0;
        }
        // Leaves pos one past the end, so pos - offset is the encoded length.
        pos++;
        return buf == buffer;
      }
      buf[++pos] = (byte)ch;
    }
    if(nullTerminate)
    {
      buf[++pos] = 0;
    }
    pos++;
    return buf == buffer;
  }

/**
 * Returns the current buffer and resets the encoder.
 */
final byte[] takeBuffer()
{
  capacity = -1;
  pos = 0;
  offset = 0;
  byte[] tmp = buffer;
  buffer = null;
  return tmp;
}

  /**
   * Allocates two bytes beyond newCap and copies the bytes from offset through pos to index 0.
   */
  private void grow(byte[] lastBuf, int newCap)
  {
    if(capacity < newCap) {
      capacity = newCap;
      buffer = new byte[capacity+2];
    }
    if(lastBuf != null)
      System.arraycopy(lastBuf, offset, buffer, 0, (pos + 1) - offset);
    pos -= offset;
    offset = 0;
  }

  // reads the data pushed into the buffer by encode
  public final int _read(byte s[], int position, int length)
  {
    // Returns -1 once nothing is left unread.
    if(length > (pos - offset))
      length = pos - offset;
    if(length < 1)
      return -1;
    System.arraycopy(buffer, offset, s, position, length);
    offset += length;
    return length;
  }
  public int read(byte b[], int off, int len) throws IOException
  { return _read(b, off, len); }

  public final int _available()
  { return pos - offset; }

  public int available() throws IOException
  { return pos - offset; }

  public int read() throws IOException
  {
    if(offset >= pos)
      return -1;
    // Returns the byte as 0 to 255, as InputStream requires.
    return buffer[offset++] & 0xFF;
  }

}
