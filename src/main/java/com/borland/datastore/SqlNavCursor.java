package com.borland.datastore;

/**
 * Both accessors return null unless a subclass overrides them.
 */
public abstract class SqlNavCursor extends Cursor {
  public boolean isIR;
  public boolean isEmpty;
  public boolean isUnique;
  public boolean share;
  public int[] exprIndexes;
  public Object candidates;

  public SqlLocateCursor sqlLocateCursor() {
    return null;
  }

  public SqlIndexCursor sqlIndexCursor() {
    return null;
  }

  // Clears the cache flag and closes the cursor.
  public final void closeCached() {
    cursorFlags &= ~8;
    close();
  }

  // Sets the cache flag.
  public final void cache() {
    cursorFlags |= 8;
  }
}
