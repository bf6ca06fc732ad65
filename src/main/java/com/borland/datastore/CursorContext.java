package com.borland.datastore;

/**
 *  Stores cursor state info during runtime stream read/write operations.
 */
class CursorContext {
    int mode; // current operation

    RowFormat state; // rowset's current position state
    FileStream file;
    DataStoreConnection connection; // connection responsible for binding/locking stream/node
    RowLockManager lock; // lock captured by open/write operation
    CursorOwner holder;

    /**
     * Release the lock held by this context
     */
    final void unlock() {
        // The transaction log is flushed before the lock is released; without a lock nothing is
        // flushed.
        if (lock != null) {
            ((DataStoreConnection) connection).txLog.flush();
            lock.unlock(connection, false);
        }
    }
}
