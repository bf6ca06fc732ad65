/*
 * Holds one row's byte buffer with its sizes, offsets, schema and status flags.
 */
package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

class RowBuffer {
  byte[] data;
  int length;
  int recordSize;
  int recordLimit;
  int dataOffset;
  short link;
  short rowIndex;
  StoreDataSet schema;
  RowVariant[] rowVariants;
  PageHeader table;
  int bufferOffset;
  boolean isLocked;
  boolean isModified;
  boolean isDeleted;
  boolean isNew;

  /**
   * Registers itself as the view's rowBuffer2 and allocates data as large as the view's buffer.
   */
  public RowBuffer(StreamView view, int index, StoreDataSet schema) {
    view.rowBuffer2 = this;
    this.data = new byte[view.getBuffer().length];
    this.schema = schema;
  }
}
