/*
 * Holds a bound and a position; hasSlot matches only the current position, and findNext delegates
 * to a new IndexKey.
 */
package com.borland.datastore;

abstract class CursorBase extends StoreNode {
    int bound;
    int position;

    StoreNode findNext(CursorBase cursor,RowRecord row) {
            return new IndexKey(this).findNext(cursor,row);
    }

    boolean hasSlot(int idx) {
        return idx == this.position;
    }

    boolean isEmpty() {
        return false;
    }
}
