package com.borland.datastore;

/**
 * A record holding a buffer and flags. It is owned by a StoreNode, belongs to a
 * TransactionState and carries links to other RowRecords.
 */
class RowRecord {
	int length;
	int offset;
	int flags;
	int keyHash;
	RowRecord next;
	RowRecord prev;
	long rowId;
	TransactionState parent;
	byte[] buffer;
	StoreNode owner;
	int typeId;
	int status;

	final void clearModified() {
		flags &= ~1;
	}

	final void clearLockFlag() {
		flags &= ~0x40;
	}

	/**
	 * return true if the specified node allows access or if this is from the transaction that owns it.
	 */
	final boolean canAccess(StoreNode node, TransactionState trans) {
		// A record is reachable by its owning transaction, by a transaction whose id matches a
		// nonzero keyHash, or through an active node.
		if (node == trans) {
			return true;
		}
		// A keyHash of zero never matches, so zero means no owning transaction.
		if (keyHash != 0 && keyHash == trans.id) {
			return true;
		}
		if (node.active) {
			return true;
		} else {
			return false;
		}
	}

	final boolean checkHeld() {
		return owner.hasSlot(offset);
	}

	/**
	 * Zeroes the header fields at offsets 11 and 15, logging the change when a
	 * store is given, and marks the record.
	 */
	final void writeHeader(StoreState store) {
		// Logging happens before the buffer is packed, so the log sees the change before it is
		// made.
		copyFlags();
		if (store != null) {
			store.txManager.logInt(this, 11, 0);
			store.txManager.logShort(this, 15, (short) 0);
		}
		Packer.packInt(buffer, 11, 0);
		Packer.packShort(buffer, 15, 0);
		// Bit 1 is the modified flag that clearModified resets.
		flags |= 1;
	}

	final void copyFlags() {
		flags |= parent.recordFlags;
	}

	RowRecord(int i, TransactionState trans, byte[] bytes, CursorBase anode) {
		keyHash = i;
		parent = trans;
		buffer = bytes;
		owner = anode;
	}
}
