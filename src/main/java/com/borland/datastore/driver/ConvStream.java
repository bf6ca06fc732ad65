/*
 * Supplies bytes either from a fixed string or from a wrapped stream whose every byte is expanded
 * into two HEX_DIGITS entries, high nibble first. Mode 256 emits those entries as single bytes,
 * and mode 512 puts a zero byte before each, so one source byte yields 2 or 4 output bytes. Output
 * waits in buffer between dataPos and the exclusive dataEnd. The read methods, skip and available
 * drain it, fillBuffer refills it, and eof stops further refills.
 */
package com.borland.datastore.driver;

import com.borland.datastore.PrintLogContext;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class ConvStream
  extends InputStream {
  
  private int sourceType;
  
  private int chunkSize;
  
  private InputStream source;
  
  private int dataEnd;
  
  private int dataPos;
  
  private boolean eof;
  
  private byte[] buffer;
  
  static final int TYPE_UNICODE = 512;
  
  static final int TYPE_ASCII = 256;
  
  private static final int BUFFER_SIZE = 4096;
  
  private static final byte[] HEX_DIGITS = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70 };
  
  /**
   * Reads the raw source directly, ignoring any buffered output, and needs the stream constructor
   * for source and buffer. temp holds 8192 chars, exactly two per byte of a full 4096-byte read.
   */
  public String convertToString() throws IOException {
    StringBuffer result = new StringBuffer();
    char[] temp = new char[8192];
    for (int bytesRead = this.source.read(this.buffer, 0, 4096); bytesRead > 0; bytesRead = this.source.read(this.buffer, 0, 4096)) {
      int pos = -1;
      for (int i = 0; i < bytesRead; i++) {
        byte value = this.buffer[i];
        // Masking after the shift keeps negative bytes right: byte -1 gives indexes 15 and 15.
        temp[++pos] = (char)HEX_DIGITS[value >> 4 & 0xF];
        temp[++pos] = (char)HEX_DIGITS[value & 0xF];
      } 
      result.append(temp, 0, pos + 1);
    } 
    return result.toString();
  }
  
  // Reads raw bytes into the tail of the buffer and expands them as hex digits from the start.
  private final void fillBuffer() throws IOException {
    // The tail read leaves room to expand in place. In mode 256, chunk byte k sits at 2048 + k and
    // is written to 2k and 2k + 1. In mode 512, it sits at 3072 + k and goes to 4k through 4k + 3.
    // So no unread byte is overwritten, and a full chunk fills all 4096 bytes.
    int i, numRead = this.source.read(this.buffer, this.buffer.length - this.chunkSize, this.chunkSize);
    if (numRead < 0) {
      this.eof = true;
      return;
    } 
    // numRead becomes the exclusive end of the raw chunk. A read of 0 leaves dataEnd at 0, so
    // callers loop and refill again.
    numRead += this.buffer.length - this.chunkSize;
    this.dataEnd = -1;
    if (this.sourceType == 256) {
      for (i = this.buffer.length - this.chunkSize; i < numRead; i++) {
        byte value = this.buffer[i];
        this.buffer[++this.dataEnd] = HEX_DIGITS[value >> 4 & 0xF];
        this.buffer[++this.dataEnd] = HEX_DIGITS[value & 0xF];
      } 
    } else {
      for (i = this.buffer.length - this.chunkSize; i < numRead; i++) {
        byte value = this.buffer[i];
        this.buffer[++this.dataEnd] = 0;
        this.buffer[++this.dataEnd] = HEX_DIGITS[value >> 4 & 0xF];
        this.buffer[++this.dataEnd] = 0;
        this.buffer[++this.dataEnd] = HEX_DIGITS[value & 0xF];
      } 
    } 
    this.dataEnd++;
    this.dataPos = 0;
  }
  
  public void close() throws IOException {
    this.buffer = null;
    if (this.source != null)
      this.source.close(); 
    this.source = null;
  }
  
  /**
   * Counts the buffered bytes plus the source's estimate times 2 or 4. With 10 bytes buffered and
   * 100 available in mode 256, that gives 210.
   */
  public int available() throws IOException { return this.dataEnd - this.dataPos + ((this.source == null) ? 0 : ((this.sourceType == 256) ? 2 : 4) * this.source.available()); }
  
  public long skip(long n) throws IOException {
    long skipped = this.dataEnd - this.dataPos;
    if (skipped > n)
      skipped = n; 
    this.dataPos += (int)skipped;
    if (skipped == n || this.source == null)
      return skipped; 
    // The rest is skipped by reading through the expanded stream, so the count returned is in
    // expanded units.
    return skipped + super.skip(n - skipped);
  }
  
  public int read(byte[] buf, int offset, int len) throws IOException {
    int result = 0;
    while (result < len) {
      if (this.dataPos < this.dataEnd) {
        int numRead = this.dataEnd - this.dataPos;
        if (len - result < numRead)
          numRead = len - result; 
        System.arraycopy(this.buffer, this.dataPos, buf, offset, numRead);
        result += numRead;
        this.dataPos += numRead;
        offset += numRead;
      } 
      if (this.dataPos >= this.dataEnd) {
        if (this.eof)
          break; 
        fillBuffer();
      } 
    } 
    // Returns -1 only when the stream has ended and this call copied nothing.
    if (this.eof && result == 0)
      return -1; 
    return result;
  }
  
  public int read() throws IOException {
    while (this.dataPos >= this.dataEnd) {
      if (this.eof)
        return -1; 
      fillBuffer();
    } 
    // Masked to 0-255 so that a stored byte of -1 is not taken as end of stream.
    return this.buffer[this.dataPos++] & 0xFF;
  }
  
  ConvStream(PrintLogContext ctx, int type, String hex, String enc) throws SQLException {
    this.sourceType = type;
    if (this.sourceType == 256) {
      try {
        // Mode 256 passes the string's bytes through unexpanded, in the platform default charset
        // when enc is null. An unsupported enc is an IOException and goes to SqlState.
        this.buffer = (enc == null) ? hex.getBytes() : hex.getBytes(enc);
      } catch (IOException e) {
        SqlState.ioError(ctx, e);
      } 
    } else {
      // two bytes per char, high byte first
      char[] hexChars = hex.toCharArray();
      this.buffer = new byte[hexChars.length * 2];
      int pos = -1;
      for (int i = 0; i < hexChars.length; i++) {
        char c = hexChars[i];
        this.buffer[++pos] = (byte)(c >> 8 & 0xFF);
        this.buffer[++pos] = (byte)(c & 0xFF);
      } 
    } 
    this.dataPos = 0;
    this.dataEnd = this.buffer.length;
    // With every byte already in buffer and no source, eof starts true.
    this.eof = true;
  }
  
  ConvStream(int type, InputStream stream) {
    this.sourceType = type;
    this.source = stream;
    this.buffer = new byte[4096];
    // Raw bytes per refill are 4096 / 2 = 2048 in mode 256 and 4096 / 4 = 1024 in mode 512, so one
    // chunk expands to exactly 4096 bytes. dataPos and dataEnd both start at 0, so the first read
    // calls fillBuffer.
    this.chunkSize = 4096 / ((this.sourceType == 256) ? 2 : 4);
  }
}
