package com.borland.datastore;

/**
 *  A row buffer that exposes its row and column counts and a few state flags.
 */
abstract class AbstractRowAccess extends RowBuffer {

  abstract boolean hasIndex(int row);

  abstract boolean isSorted();

  abstract boolean isReadOnly();

  /**
   * Subclasses with unkeyed rows override this; by default rows count as keyed.
   */
  boolean isUnkeyed() {
    return false;
  }

  abstract int getColumnCount();

  abstract int getRowCount();
}
