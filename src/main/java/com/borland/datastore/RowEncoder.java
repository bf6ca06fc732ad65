/*
 * Writes row keys and row data chunks into a byte buffer, where position is the next write index
 * that writeChunk advances and returns. The construction path sets keyLength, prefixLength and
 * variableWidth once; prefixLength is 2 for ordered tables plus the row-number flag size when one
 * is added, and 0 otherwise. The model constructor reuses those settings over a new buffer.
 * headerLength is the key area plus RowFormat's row size for the chosen row-number width.
 */
package com.borland.datastore;

class RowEncoder {

private int position;
int headerLength;
private byte[] buffer;
private int keyLength;
private int prefixLength; // bytes preceding ordered-table rows: row length (short) plus optional row-number flags
boolean variableWidth;

/**
 * Layout: four-byte big-endian length, then the row number as six bytes when rowNumber64 or four
 * otherwise, then keyLength bytes from keyBuf; the length argument is only recorded, never used as
 * the copy count.
 */
final void writeKey(final byte[] keyBuf, final int length, final long rowNumber,
                                  byte[] dest, final int offset, final boolean rowNumber64){
  int pos = offset - 1;
  int l = length;
  dest[++pos] = (byte) (l >> 24);
  dest[++pos] = (byte) (l >> 16);
  dest[++pos] = (byte) (l >> 8);
  dest[++pos] = (byte) (l);
  long rowValue = rowNumber;
  if (rowNumber64){
    dest[++pos] = (byte) (rowValue >> 40);
    dest[++pos] = (byte) (rowValue >> 32);
  }
  dest[++pos] = (byte) (rowValue >> 24);
  dest[++pos] = (byte) (rowValue >> 16);
  dest[++pos] = (byte) (rowValue >> 8);
  dest[++pos] = (byte) (rowValue);
  int count = keyLength + 1;
  int kpos = -1;
  while (--count > 0){
    dest[++pos] = keyBuf[++kpos];
  }
}//writeKey

final int writeChunk(byte[] data, int offset, int dataLen, int chunkLen){
  // position is decremented so each pre-increment below lands on the next free byte.
  position--;
  // chunkLen is capped at 255 and at the data available, less the prefix and the low five bits of
  // the last data byte for ordered tables. It writes the remaining length len = dataLen - chunkLen
  // in two bytes, chunkLen in one byte, then the len bytes that follow the first chunkLen bytes.
  // Example: dataLen 300, chunkLen 400, no prefix gives 255, len 45: bytes 0x00, 0x2D, 0xFF, then
  // 45 bytes from offset + 255.
  chunkLen = (chunkLen > 255) ? 255 : chunkLen;
  if (prefixLength != 0){
    int overhead = prefixLength + (data[offset + dataLen - 1] & 31);
    if (chunkLen > dataLen - overhead) chunkLen = dataLen - overhead;
  }else{
    if (chunkLen > dataLen) chunkLen = dataLen;
  }
  int len = dataLen - chunkLen;
  buffer[++position] = (byte) (len >> 8);
  buffer[++position] = (byte) len;
  buffer[++position] = (byte) chunkLen;
  if (dataLen > 0){
    System.arraycopy(data, offset + chunkLen, buffer, ++position, len);
    return position += len;
  }
  return ++position;
}

/**
 * Writes slen2 as two big-endian bytes at doffset and, when slen2 is positive, copies slen -
 * soffset bytes from soffset.
 */
static final void writeLengthPrefixed(byte[] src, int soffset, int slen, int slen2, byte[] dst, int doffset){
  int pos = doffset;
  dst[pos] = (byte) (slen2 >> 8);
  dst[++pos] = (byte) slen2;
  if (slen2 > 0) System.arraycopy(src, soffset, dst, ++pos + soffset, slen - soffset);
}//writeLengthPrefixed

/**
 * Mode 0 writes a two-byte length prefix before the bytes; any other mode writes the bytes at
 * doffset with no prefix.
 */
static final void writeOptionalLength(int mode, byte[] src, int soffset, int slen, byte[] dst, int doffset){
  int pos = doffset;
  --pos;
  if (mode == 0){
    dst[++pos] = (byte) (slen >> 8);
    dst[++pos] = (byte) slen;
  }
  if (slen > 0) System.arraycopy(src, soffset, dst, ++pos, slen);
}//writeOptionalLength

int getPosition(){
  return position;
}

byte[] getBuffer(){
  return buffer;
}

final void setPosition(final int newPosition){
  position = newPosition;
}

final void setBuffer(final byte[] newBuffer, final int newPosition){
  buffer = newBuffer;
  position = newPosition;
}

/////////////////////////////////////////////// construction

RowEncoder(byte[] buffer, RowEncoder model, boolean rowNumber64){
  init(buffer, model.keyLength, model.prefixLength, model.variableWidth, rowNumber64);
}

RowEncoder(int keyAreaSize, int rowDataSize, final boolean isOrderedTable, boolean addRowNumber,
                                        final boolean isVariableWidth, boolean rowNumber64){
  // The buffer gets twice the row data size plus three bytes, e.g. 206 bytes for rowDataSize 100.
  this(new byte[2 * (rowDataSize + 3)], keyAreaSize, isOrderedTable, addRowNumber, isVariableWidth, rowNumber64);
}

private RowEncoder(byte[] buffer, int keyAreaSize, final boolean isOrderedTable,
                   boolean addRowNumber, final boolean isVariableWidth, boolean rowNumber64){
  int skipCount = 0;
  if (isOrderedTable){
    skipCount = 2; // external rowLength: short
    if (addRowNumber) skipCount += RowFormat.getFlagSize(rowNumber64);
  }
  init(buffer, keyAreaSize, skipCount, isVariableWidth, rowNumber64);
}

private void init(byte[] buffer, final int keyAreaSize, int prefixDataSize, final boolean isVariable, boolean rowNumber64){
  this.buffer = buffer;
  setPosition(0);
  headerLength = keyAreaSize + RowFormat.getRowSize(rowNumber64);
  keyLength = keyAreaSize;
  variableWidth = isVariable;
  prefixLength = prefixDataSize;
}

}//RowEncoder
