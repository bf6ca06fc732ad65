/*
 * Abstract base for nodes that hold RowRecords. Subclasses supply inserting, updating, moving and
 * removing records, plus the slot and entry checks. Sharing is off and attachRecord does nothing
 * unless a subclass overrides them.
 */
package com.borland.datastore;

abstract class StoreNode {
	StoreState store;
	String label;
	boolean active;

	boolean supportsSharing() {
		return false;
	}

	void attachRecord(RowRecord recordRow) {
	}

	abstract boolean isEmpty();

	abstract boolean hasSlot(int id);

	abstract StoreNode findNext(CursorBase srcCursor, RowRecord cwQueue);

	abstract void flushChanges();

	abstract boolean hasEntry(int oid);

	abstract boolean removeRecord(RowRecord forUpdate);

	abstract boolean insertRecord(RowRecord insert);

	abstract boolean moveRecord(CursorBase cur, RowRecord forWrite);

	abstract boolean updateRecord(RowRecord forUpdate);

	abstract boolean isOpen();
}
