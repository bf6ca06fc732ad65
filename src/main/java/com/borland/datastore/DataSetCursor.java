/*
 * Cursor that builds rows in a BlobWriter attached to the source DataStoreCursor's store. Each row
 * occupies the builder's active buffer from rowOffset up to writePos; add hands that length to
 * writeChunk, and reload then re-reads the buffer and offset so the next row starts empty. close
 * finishes the builder before closing the source.
 */
package com.borland.datastore;

class DataSetCursor extends Cursor{

private DataStoreCursor source;
private BlobWriter builder;
int rowOffset;

DataSetCursor(DataStoreCursor cursor){
  super();
  initFromCursor(cursor, ((Cursor)cursor).storage);
  source = cursor;
  builder = new BlobWriter();
  builder.attach(cursor.store, ((RowFormat)cursor.store).rowType);
  reload();
}//DataSetCursor

long readStoredLong(){
  return Packer.unpackAsciiLong(rowBuffer, rowOffset);
}//readStoredLong

final int getFixedRowSize(){
  return source.getFixedRowSize();
}//getFixedRowSize

final void copyFrom(DataStoreCursor cursor){
  // The full fixed row size is set on the source storage, rowSize bytes are passed between
  // rowOffset and the storage buffer, and add commits the row.
  int rowSize = ((Cursor)cursor).storage.getRowSize();
  ((Cursor)cursor).storage.setValue(0, rowSize);
  readBytesInto(rowOffset, ((RowStorage)((Cursor)cursor).storage).buffer, ((RowStorage)((Cursor)cursor).storage).offset, rowSize); // copy old to new
  add();
}//copyFrom

public final void close(){
  builder.finish();
  source.close();
}//close

public void add(){
  int len = writePos - rowOffset;
  // Row length is measured from rowOffset, so writePos must have advanced past the row's bytes.
  builder.writeChunk(len);
  // re-anchor writePos within the builder's current buffer
  reload();
}//add

/**
 * Must follow every writeChunk, because activeBuf and bufStart are picked up only through
 * updateBufferView; writePos is then reset to the row start.
 */
private final void reload(){
  builder.updateBufferView();
  rowBuffer = builder.activeBuf;
  rowOffset = builder.bufStart;
  writePos = rowOffset;
}//reload

public void allocateRow(int dataSize){
  writeRowHeader(source.store.nextRowNumber(), rowOffset, dataSize);
}//allocateRow

}//DataSetCursor
