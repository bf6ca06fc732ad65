/*
 * Wraps a DirectIndex so that its searches and changes run between guard.enter and guard.exit on
 * an AccessGuard, while getters such as the masks, sort, data and row filter listener pass
 * straight through. prepareInsert, lastRow, findClosest(long) and internalRow also hold the
 * connection's monitor around the guard. markStatus flushes the connection's transaction manager
 * before leaving the guard. moveRow enters an extra guard mode and leaves with exitAll instead of
 * exit.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;

/**
 * GuardedIndex is a "guarded" wrapper around a DirectIndex instance. The
 * operations that search or change the wrapped index are run inside the guard.
 */
class GuardedIndex extends DirectIndex {
    private LockManager cache;
    private DataStoreConnection connection;
    private DirectIndex index;
    private LockHandle handler;
    private IndexJournal journal;
    private IndexCounter counter;
    private AccessGuard guard;
    private LockResource tracker;

	public boolean isInverted() {
		return false;
	}

    public final MatrixData getData() {
        return index.getData();
    }

    public void note(int what) {
        index.note(what);
    }

    /**
     * Flushes the connection's transaction manager. markStatus calls it while the guard is still
     * entered.
     */
    private final void flushStore() {
        connection.txManager.flush();
    }

    public final DirectIndex getIndex() {
        return index;
    }

    public RowFilterListener getRowFilterListener() {
        return index.getRowFilterListener();
    }

    public int getInvisibleMask() {
        return index.getInvisibleMask();
    }

    public int getVisibleMask() {
        return index.getVisibleMask();
    }

    public SortDescriptor getSort() {
        return index.getSort();
    }

    public long getInternalRow() {
        return index.getInternalRow();
    }

    public boolean hasRowFilterListener(RowFilterListener rfl) {
        return index.hasRowFilterListener(rfl);
    }

    public void dropIndex() {
        guard.enter();
        // guard.exit here is not in a finally block, so it is not reached if the wrapped call
        // throws.
        index.dropIndex();
        guard.exit();
    }

    public boolean isIndexMaintained() {
        return index.isIndexMaintained();
    }

    public void setInsertPos(long row) {
        guard.enter();
        index.setInsertPos(row);
        guard.exit();
    }

    public boolean markForUpdate(RowVariant[] var) {
        guard.enter();
        // The result is kept in a local so that guard.exit runs before the method returns.
        boolean tmp = index.markForUpdate(var);
        guard.exit();
        return tmp;
    }

    public void uniqueCheck(long exclude, RowVariant[] var, boolean checkUpdate) {
        guard.enter();
        // guard.exit sits in finally, so the guard is left even when the wrapped check throws.
        try {
            index.uniqueCheck(exclude, var, checkUpdate);
        } finally {
            guard.exit();
        }
    }

    public void prepareDelete() {
        guard.enter();
        index.prepareDelete();
        guard.exit();
    }

    public void prepareUpdate() {
        guard.enter();
        index.prepareUpdate();
        guard.exit();
    }

    public void prepareUpdate(long row) {
        guard.enter();
        index.prepareUpdate(row);
        guard.exit();
    }

    public void prepareInsert() {
        // The connection monitor is taken before the guard and released after it. This keeps the
        // same nesting order as lastRow, findClosest(long) and internalRow.
        synchronized (connection) {
            guard.enter();
            index.prepareInsert();
            guard.exit();
        }
    }

    public void resetPendingDeletes(boolean locked) {
        guard.enter();
        index.resetPendingDeletes(locked);
        guard.exit();
    }

    public boolean resetPendingDelete(long row, boolean locked) {
        guard.enter();
        boolean res = index.resetPendingDelete(row, locked);
        guard.exit();
        return res;
    }

    public void resetPending(boolean inserted) {
        guard.enter();
        index.resetPending(inserted);
        guard.exit();
    }

    public boolean resetPending(long row, boolean inserted) {
        guard.enter();
        boolean res = index.resetPending(row, inserted);
        guard.exit();
        return res;
    }


    public void markStatus(long row, int status, boolean increaseCount) {
        guard.enter();
        index.markStatus(row, status, increaseCount);
        // The flush runs before guard.exit, so the status change is flushed while the guard is
        // still held.
        flushStore();
        guard.exit();
    }

    public void sort() {
        guard.enter();
        index.sort();
        guard.exit();

    }

    public long locate(long firstRow, Column[] columns, RowVariant[] rows, int options) {
        guard.enter();
        long res = index.locate(firstRow, columns, rows, options);
        guard.exit();
        return res;
    }

    public long moveRow(long originalRow, long internalRow) {
        guard.enter();
        // Besides the plain enter, mode 4L is entered. The method then leaves through exitAll
        // rather than a single exit.
        guard.enterMode(4L);
        long res = index.moveRow(originalRow, internalRow);
        guard.exitAll();
        return res;
    }

    public long locate(long originalRow, int options) {
        guard.enter();
        long res = index.locate(originalRow, options);
        guard.exit();
        return res;
    }

    public void loadSearchValues(Column[] columns, RowVariant[] rvs) {
        guard.enter();
        index.loadSearchValues(columns, rvs);
        guard.exit();
    }

    public void close() {
        guard.enter();
        index.close();
        guard.exit();
    }

    public void updateStore(long row) {
        guard.enter();
        index.updateStore(row);
        guard.exit();
    }

    public void loadStore(long row) {
        guard.enter();
        index.loadStore(row);
        guard.exit();
    }

    public boolean addStore(long row) {
        guard.enter();
        boolean res = index.addStore(row);
        guard.exit();
        return res;
    }

    public void deleteStore(long row) {
        guard.enter();
        index.deleteStore(row);
        guard.exit();
    }

    public void delete(long row) {
        guard.enter();
        index.delete(row);
        guard.exit();
    }

    public boolean isMaintained() {
        return index.isMaintained();
    }

    public long lastRow() {
        // The read of the last row happens under both the connection monitor and the guard.
        synchronized (connection) {
            guard.enter();
            long tmp = index.lastRow();
            guard.exit();
            return tmp;
        }
    }

    public long findClosest(long row) {
        synchronized (connection) {
            guard.enter();
            long tmp = index.findClosest(row);
            guard.exit();
            return tmp;
        }
    }

    public long findClosest(long row, long end) {
        // Unlike the one-argument overload, this runs under the guard alone, without the
        // connection monitor.
        guard.enter();
        long tmp = index.findClosest(row, end);
        guard.exit();
        return tmp;
    }

    public long internalRow(long originalRow) {
        synchronized (connection) {
            guard.enter();
            long tmp = index.internalRow(originalRow);
            guard.exit();
            return tmp;
        }
    }

    /**
     * The lock manager is read from connection.context, so the connection's context must already
     * be set when the wrapper is built.
     */
    GuardedIndex(DataStoreConnection connection, AccessGuard guard, IndexCounter counter, IndexJournal journal, DirectIndex index, LockResource tracker) {
        this.journal = journal;
        this.guard = guard;
        this.counter = counter;
        this.connection = connection;
        this.index = index;
        this.cache = connection.context.lockManager;
        this.tracker = tracker;
    }
}
