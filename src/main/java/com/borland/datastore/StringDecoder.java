/*
 * Turns stored bytes back into a String, collecting characters across several decode calls until
 * getDecodedString returns the text and resets. Each byte is one character from 0 to 255 until a
 * 0xFF marker byte. After the marker, every two bytes form one big-endian char, the layout
 * StringEncoder writes. An odd trailing byte is held for the next call. With stopAtNull, a zero
 * byte (or a zero char in wide mode) ends decoding and decode returns true.
 */
package com.borland.datastore;

public class StringDecoder
{
  private boolean stopAtNull;
  /**
   * capacity is the length of buffer; pos is the index of the last char written, -1 when empty.
   */
  private int capacity;
  // decode state
  private int pos;
  /**
   * Holds the high byte of a wide char split across two decode calls.
   */
  private byte pendingByte;
  private boolean inQuote;
  private boolean hasPendingByte;
  private boolean wideMode;
  private char[] buffer;

  /**
   * Adds the closing quote for text begun with startQuoted and copies pos + 1 chars. The reset
   * keeps buffer for reuse.
   */
  public final String getDecodedString()
  {
    if (inQuote)
    {
      pos++;
      if (pos >= capacity)
        ensureCapacity(capacity + 1);

      buffer[pos] = '"';
    }
    String s = new String(buffer, 0, pos + 1);

    initDecoder();

    return s;
  }


  public final int getDecodeOff()
  {
    return pos;
  }

  /**
   * Callers advance pos before calling, so copying pos chars keeps exactly those already written.
   */
  private void ensureCapacity(int limit)
  {
    if (capacity < limit)
    {
      capacity = limit;
      char[] newData = new char[limit];
      System.arraycopy(buffer, 0, newData, 0, pos);
      buffer = newData;
    }
  }

  private void allocateBuffer()
  {
    capacity = 64;
    buffer = new char[capacity];
  }

  /**
   * top arrives as an absolute end index. For i = 0 and top = 5, the adjusted values -1 and 3
   * decode pairs (0,1) and (2,3) and keep byte 4 pending.
   */
  private boolean decodeWide(byte[] s, int i, int top)
  {
    char c;

    i--;

    top -= 2;

    if (hasPendingByte)
    {
      // A pending high byte joins the first byte of this call.
      c = (char) ( (char) ( (char) pendingByte << 0x8) |
                  (char) s[++i] & 0xFF);
      if (c == 0 && stopAtNull)
      {
        hasPendingByte = false;
        return true;
      }
      pos++;
      if ( (pos) >= capacity)
        ensureCapacity(capacity * 2);
      buffer[pos] = c;
      hasPendingByte = false;
    }

    while (i < top)
    {
      c = (char) ( (char) ( (char) s[++i] & 0xFF) << 0x8 |
                  (char) s[++i] & 0xFF);
      if (c == 0 && stopAtNull)
      {
        return true;
      }
      pos++;
      if ( (pos) >= capacity)
        ensureCapacity(capacity * 2);
      buffer[pos] = c;
    }

    // an odd byte is left over; keep it for the next call
    if (i == top)
    {
      pendingByte = s[++i];
      hasPendingByte = true;
    }
    return false;
  }

  /**
   * Writes the opening quote at index 0.
   */
  void startQuoted()
  {
    initDecoder();
    inQuote = true;
    pos++;
    buffer[pos] = '"';
  }

  /**
   * len counts the bytes from i. The 0xFF marker is not stored, and wide mode lasts until
   * initDecoder.
   */
  public boolean decode(byte[] s, int i, int top)
  {
    top = top + i;
    if (wideMode)
    {
      return decodeWide(s, i, top);
    }

    i--;
    while (++i < top)
    {
      byte c = s[i];
      if (c == 0 && stopAtNull)
        return true;
      else if (c == -1)
      {
        wideMode = true;
        return decodeWide(s, ++i, top);
      }

      pos++;
      if ( (pos) >= capacity)
        ensureCapacity(capacity * 2);

      // Masks the signed byte to a char from 0 to 255.
      buffer[pos] = (char) ( (char) c & 0xFF);
    }

    return false;
  }

  public void initDecoder()
  {
    pos = -1;
    wideMode = false;
    hasPendingByte = false;
    inQuote = false;
  }

  public StringDecoder(boolean stopAtNull)
  {
    this.stopAtNull = stopAtNull;
    initDecoder();
    allocateBuffer();
  }

  /**
   * For example, maxSize 0 with byteLen 5 gives 11, byteLen 0 gives 0, and maxSize 10 gives 21.
   */
  static int computeSize(int maxSize, int byteLen)
  {
    if (maxSize < 1)
    {
      if (byteLen == 0)
        return 0;
      maxSize = byteLen;
    }
    return maxSize * 2 + 1;
  }

}
