/*
 * Base for codecs that encode and decode one column's value inside a row buffer, reached through
 * the RowStorage that bind takes from a cursor. The first byte of a value is a header: bit 0x80
 * marks null (0xC0 an assigned null), bit 0x20 a short form with the length in the low five bits,
 * bit 0x10 a long form with two big-endian length bytes after it, and other headers are measured
 * by Packer.getBlobHeaderLength. Subclasses supply getMaxLength, encode and decodeValue; most
 * other hooks return null, false, zero or -1 here. decode keeps the buffer, decodes the value,
 * then parseHeader records where the data starts.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.util.Locale;

abstract class ColumnCodec implements Cloneable{

boolean dirty;
int state;
int storedLength;
int extraLength;
int flags;
/**
 * Stays -99 until setHeaderStart assigns a real position.
 */
int headerStart = -99;
int headerByte;
int dataEnd;
int dataStart;
byte[] buffer;
int columnIndex; // index of codec's column in column set
Cursor cursor;
RowStorage row;
int length;
int rawHeader;
int dataLength;
/**
 * Layout flags; the constructor starts flags at 4 (PX_COMPACT), and encodeNull tests the low two
 * bits, the PX_FIXED_EMPTY pattern.
 */
static final int PX_EMPTY_COMPACT = 0x0006;
static final int PX_EMPTY =     0x0002;
static final int PX_FIXED =     0x0001;
static final int PX_NONE =      0x0000;
static final int PX_FIXED_EMPTY = 0x0003;
static final int PX_COMPACT =   0x0004;
static final int RUN_SIZE = 2;
static final int NULL_SIZE = 1;

boolean isDirty(){
  return dirty;
}

void setDirty(boolean dirty){
  this.dirty = dirty;
}

void copyValue(byte[] dest, int offset, int count){
  System.arraycopy(row.buffer, row.offset, dest, offset, count);
}

int getValueLength(){
  return getEncodedLength(row.buffer, row.offset);
}

/**
 * Widens a value of oldLen bytes to getMaxLength bytes in place: the payload is inverted and moved
 * to the end of the wider area, the header is rewritten for the new length and the gap is filled
 * with 0xff. A null header instead becomes two bytes, 33 followed by the inverted header. Returns
 * the new length.
 */
final int encodeRun(byte[] rowBuf, int doffset, int oldLen){
  final byte hdr0 = rowBuf[doffset];
  if ((hdr0 & 0x80) == 0x80){ // null marker: stored as a two-byte run
    rowBuf[doffset + 1] = (byte) (~rowBuf[doffset]);
    rowBuf[doffset] = 33;
    return 2;
  }
  final int newLen = getMaxLength();
  final int extendLen = newLen - oldLen;
  // count is the payload size plus one because the loop pre-decrements: a short header with oldLen
  // 5 gives count 5 and moves 4 payload bytes.
  int count = oldLen - (((hdr0 & 0x10) != 0) ? 3 : 1) + 1;
  int rpos = doffset + oldLen;
  // invert the payload and move it to the end of the extended area
  while (--count > 0){
    rpos--;
    rowBuf[rpos + extendLen] = (byte) ~rowBuf[rpos];
  }
  int fillEnd = rpos + extendLen;
  // Long form stores newLen - 3 in two bytes (newLen 40 gives 0x00, 0x25); short form stores
  // newLen - 1 in the low bits (newLen 10 gives 0x29). Bit 0x40 is set only when the old header
  // lacked it.
  if (newLen > 32){  // long header form
    int lenCount = newLen - 3;
    rowBuf[doffset] = 16;
    if ((hdr0 & 0x40) == 0){
      rowBuf[doffset] |= 0x40;
    }
    rowBuf[++doffset] = (byte) (lenCount >> 8);  // stored length
    rowBuf[++doffset] = (byte) (lenCount & 0xff);  // stored length
  }else{  // short header form
    rowBuf[doffset] = (byte) (0x20 | newLen - 1);
    if ((hdr0 & 0x40) == 0){
      rowBuf[doffset] |= 0x40;
    }
  }
  // Fills from just after the new header up to where the moved payload begins.
  for (int i = doffset + 1; i < fillEnd; i++) rowBuf[i] = (byte) 0xff;
  return newLen;
}//encodeRun

/**
 * Inverts each byte of the range in place.
 */
static final void invertBytes(byte[] buf, int offset, int count){
  count += offset;
  for (int i = offset; i < count; i++) buf[i] = (byte) ~buf[i];
}//invertBytes

void onFlagChanged(boolean flagValue){}

Locale getLocale(){
  return null;
}

boolean isLocalized(){
  return false;
}

/**
 * Writes 0xC0 for an assigned null and 0x80 otherwise, the two cases decodeHeader tells apart;
 * when both low flag bits are set the null takes the two-byte form that encodeRun also produces.
 */
final int encodeNull(byte[] rowBuf, int offset, Variant value){
  if (value.isAssignedNull()){
    rowBuf[offset] = -64;
  }else{
    rowBuf[offset] = -128;
  }
  if ((flags & 3) == 3){
    rowBuf[offset + 1] = (byte) (~rowBuf[offset]);
    rowBuf[offset] = 33;
    return 2;
  }
  return 1;
}//encodeNull

final void setHeaderStart(int headerStart){
  this.headerStart = headerStart;
}

final boolean decodeHeader(int index, Variant value){
  // Returns false and sets length 0 for a null; otherwise length is the low five header bits.
  rawHeader = row.getHeader(index);
  if ((rawHeader & 0x80) != 0){ // null value
    if ((rawHeader & 0xc0) == 0xc0){
      value.setAssignedNull();
    }else{
      value.setUnassignedNull();
    }
    length = 0;
    return false;
  }
  length = rawHeader & 0x1f;
  return true;
}//decodeHeader

BlobStream readBlob(byte[] data, int soffset, boolean optimizeStreams, int threshold){
  return null;
}//readBlob

void skipBlob(byte[] data, int offset){
}//skipBlob

final int readLength(int offset){
  // Calls readValue only for its effect on length; the base readValue returns -1 and leaves length
  // as it was.
  readValue(offset, null);
  return length;
}//readLength

int readValue(int offset, Variant value){
  return -1;
}//readValue

int copyInto(ColumnCodec other, byte[] buf, int offset, boolean skipHeader, byte[] dbuf, int doffset){
  return 0;
}

int writeLong(byte[] buf, int offset, long value){
  return 0;
}

long readLong(int offset){
  return 0L;
}

protected Object clone(){
  try{
    return super.clone();
  }catch (CloneNotSupportedException ex){
    // Unreachable in practice, since the class implements Cloneable.
    return null;
  }
}//clone

int readByte(byte[] buf, int offset){
  return buf[offset];
}

/**
 * Examples: header 0x25 gives 6 bytes; header 0x10 followed by 0x01, 0x02 gives 258 + 3 = 261; a
 * null gives 1.
 */
int getEncodedLength(byte[] rowBuf, int offset){
  byte header = rowBuf[offset];
  if ((header & 0x80) != 0){ // null
    return 1;
  }
  if ((header & 0x20) == 0x20){ // short form: length in low 5 bits
    return (header & 0x1f) + 1;
  }
  if ((header & 0x10) == 0x10){ // long form: two length bytes follow the header
    return ((rowBuf[offset + 1] & 0xff) << 8 | rowBuf[offset + 2] & 0xff) + 3;
  }
  return Packer.getBlobHeaderLength(rowBuf, offset);
}//getEncodedLength

int setRowIndex(final int newRowIndex){
  // The new index is stored in columnIndex and passed to row.setValue before the value at the row
  // offset is measured.
  columnIndex = newRowIndex;
  row.setValue(newRowIndex, 14);
  return getEncodedLength(row.buffer, row.offset);
}//setRowIndex

boolean isNullable(){
  return false;
}//isNullable

boolean isZeroWidth(){
  return false;
}//isZeroWidth

//ColumnFormat methods
boolean isPacked(byte[] buf, int offset){
  return false;
}

boolean isEmptyValue(){
  return false;
}//isEmptyValue

void parseHeader(byte[] buf, int offset, int totalLen){
  headerByte = buf[offset];
  // With bit 0x40 masked off, 16 marks the long form and its three header bytes; dataEnd gets
  // totalLen minus the header size.
  if ((headerByte & ~0x40) == 16){ // long form
    dataStart = offset + 3;
    dataEnd = totalLen - 3;
  }else{ // short form
    dataStart = offset + 1;
    dataEnd = totalLen - 1;
  }
}//parseHeader

int decode(byte[] rowBuf, int doffset, Variant value){
  // buffer is set before decoding, and parseHeader runs afterwards because it needs the encoded
  // length decodeValue returns.
  buffer = rowBuf;
  int eLen = decodeValue(rowBuf, doffset, value);
  parseHeader(rowBuf, doffset, eLen);
  return eLen;
}//decode

final void bind(Cursor cursor){
  this.cursor = cursor;
  row = cursor.getBuffer();
}

void onRowChanged(final int newRowIndex){}

int getLength(){
  return getMaxLength();
}//getLength

boolean isVariable(){
  return false;
}

abstract int getMaxLength();

abstract int encode(int offset, Variant value);

abstract int decodeValue(byte[] buf, int offset, Variant value);

ColumnCodec(){
  super();
  flags = 4;
  state = -1;
}//ColumnCodec

}//ColumnCodec
