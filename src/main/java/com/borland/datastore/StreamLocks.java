/*
 * Tracks the locks held and awaited on one named stream: stream-level entries in two LockLists,
 * row-level entries in a small hash table of TreeNodes, and a list of blocked row requests.
 * lockStream and lockRow grant a request at once when nothing conflicts; otherwise they queue it,
 * block the thread on the queued entry and run deadlock searches that hop between StreamLocks
 * instances through each transaction's published handle, snapshot and entity. releaseGranted and
 * releaseConnection end a transaction's locks and wake or re-queue waiters. Row entries whose
 * order no longer equals their transaction's state are skipped by searches and reports and purged
 * lazily, so incrementing the state drops that transaction's granted row entries together.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;

import java.io.Serializable;

class StreamLocks implements Serializable
{
	boolean inUse;

	/**
	 * Queue behind whole-stream locking in lockConnection, unlock and setLocked; its source is
	 * compared with a connection to tell whether that connection holds it.
	 */
	private ThreadQueue waitQueue;

	private boolean active;

	private int isolation;

	private int lockCount;

	private DataStoreConnection owner;

	StreamLocks parent;

	/**
	 * Blocked stream-lock requests: lockStream appends its pending entry here while the thread
	 * waits and unlinks it before each retry.
	 */
	LockList exclusiveLock;

	/**
	 * Granted stream-lock entries: lockStream adds here on success and releaseConnection unlinks a
	 * transaction's entries.
	 */
	LockList sharedLock = new LockList();

	IndexFile waiter;

	/**
	 * Dataset attached to the connection that holds the stream through waitQueue; attached in
	 * lockConnection, detached in unlock and releaseConnection.
	 */
	StoreDataSet lockHolder;

	int tableId;

	/**
	 * Bit 1 enables row-lock handling in releaseConnection and downgradeLocks; see isLocked.
	 */
	int flags;

	String name;

	int count;

	DataStoreConnection connection;

	/**
	 * Free list of row-lock nodes filled by purgeBucket and reused by allocEntry.
	 */
	private TreeNode freeEntries;

	/**
	 * Blocked row-lock requests linked through next; addWaiter keeps requests for one row adjacent
	 * and in arrival order, which releaseGranted and lockRow's shared-request scan rely on.
	 */
	private TreeNode waitingEntries;

	private int bucketCount;

	/**
	 * Granted row locks chained by position modulo bucketCount; created lazily by initBuckets with
	 * 29 slots.
	 */
	private TreeNode[] buckets;

	/**
	 * Counts releases that found waiters; once it exceeds 20 the next allocEntry purges every
	 * bucket.
	 */
	private int cleanupCounter;

	final void updateRegistration(DataStoreConnection connection)
	{
		// Registers the lock name with the connection's registry while flag bit 1 is set, and
		// unregisters it otherwise.
		if (isLocked()) {
			connection.registry.registerLock(connection, this.name);
		} else {
			connection.registry.unregisterLock(connection, this.name);
		}
	}

	final void setHolderMode(DataStoreConnection connection, StoreDataSet table, int mode)
	{
		table.positionCursor(mode);
		// Mode 1 only repositions the cursor; any other mode is also applied to the table's
		// schema.
		if (mode != 1) {
			table.schema.setMode(connection, mode);
		}
	}

	private final boolean logRowLock(PrintLogContext context, TreeNode node, boolean granted)
	{
		Transaction tx = ((TxOperation) node).tx;
		// Entries whose order differs from their transaction's state were released by
		// releaseGranted and are skipped; the false result tells the caller nothing was written.
		if (tx == null || node.order != tx.state) {
			return false;
		}
		context.println(String.valueOf(new StringBuffer().append(this.name).append(node.ascending ? " SLOCK" : " XLOCK").append(granted ? " granted" : " waiting").append(" lock for row:  ")
				.append(node.position).append(".  ").append(tx.name).append(".")));
		return true;
	}

	private final boolean addRowLockRow(DataSet resultSet, TreeNode node, boolean granted)
	{
		Transaction tx = ((TxOperation) node).tx;
		if (tx == null || node.order != tx.state) {
			return false;
		}
		resultSet.insertRow(false);
		resultSet.setString("NAME", this.name);
		resultSet.setString("TYPE", "ROW_LOCK");
		resultSet.setBoolean("SHARED", node.ascending);
		resultSet.setBoolean("GRANTED", granted);
		resultSet.setLong("ROW", node.position);
		resultSet.setString("USER", tx.name);
		resultSet.post();

		return true;
	}

	final void printLocks(PrintLogContext context)
	{
		// Waiting row requests are printed only if at least one live granted row lock was printed
		// first.
		boolean hasGranted = false;

		logStreamLock(context, this.sharedLock);
		logStreamLock(context, this.exclusiveLock);

		context.println();

		TreeNode[] bucketArray = this.buckets;
		if (bucketArray != null) {
			for (int i = 0; i < bucketArray.length; i++) {
				for (TreeNode entry = bucketArray[i]; entry != null; entry = entry.next) {
					if (logRowLock(context, entry, true)) {
						hasGranted = true;
					}
				}
			}
		}

		if (hasGranted) {
			context.println();
			for (TreeNode entry = this.waitingEntries; entry != null; entry = entry.next) {
				logRowLock(context, entry, false);
			}

			if (this.waitingEntries != null) {
				context.println();
			}
		}
	}

	final void fillLockRows(DataSet resultSet)
	{
		// Same selection as printLocks, but each row lock becomes a posted row with NAME, TYPE,
		// SHARED, GRANTED, ROW and USER columns.
		boolean hasGranted = false;

		this.sharedLock.exportLocks(resultSet, this.name, true);
		this.exclusiveLock.exportLocks(resultSet, this.name, false);

		TreeNode[] bucketArray = this.buckets;
		if (bucketArray != null) {
			for (int i = 0; i < bucketArray.length; i++) {
				for (TreeNode entry = bucketArray[i]; entry != null; entry = entry.next) {
					if (addRowLockRow(resultSet, entry, true)) {
						hasGranted = true;
					}
				}
			}
		}

		if (hasGranted) {
			for (TreeNode entry = this.waitingEntries; entry != null; entry = entry.next) {
				addRowLockRow(resultSet, entry, false);
			}
		}
	}

	private final void logStreamLock(PrintLogContext context, LockList lockList)
	{
		lockList.printLocks(new StringBuffer().append(this.name).append(" Stream lock:  ").toString(), context, lockList == this.sharedLock);
	}

	private final void logLockTimeout(DataStoreConnection connection)
	{
		// Lock errors are reported only for connections with deferredCopy set and a log context
		// whose logLockErrors is on.
		if (!connection.deferredCopy) {
			return;
		}
		PrintLogContext logContext = connection.logContext;
		if (logContext != null && logContext.logLockErrors) {
			// Both monitors are held, multiplex first, so the dump of the lock manager's locks is
			// not interleaved with other output.
			synchronized (logContext.getPrintLogMultiplex()) {
				synchronized (HandleTable.printLock) {
					logContext.println();
					logContext.println(new StringBuffer().append("Lock timeout for ").append(describeConnection(connection)).toString());
					connection.dataStore.lockManager.printLocks(logContext);
					logContext.flush();
				}
			}
		}
	}

	// Hands the row locks of this transaction over to the entries waiting behind them.
	final void releaseGranted(DataStoreConnection connection)
	{
		Transaction tx = connection.tx;
		// committed is set in lockRow when tx is granted a row lock, so a transaction that never
		// got one returns at once.
		if (!tx.committed) {
			return;
		}
		synchronized (this) {
			// Incrementing state makes every entry granted to tx under the old state stale;
			// findEntry and purgeBucket later reclaim those without waiters.
			tx.state += 1;
			// rolledBack is set on a transaction once some request waits on it; without it there
			// is no one to hand over to.
			if (!tx.rolledBack) {
				return;
			}
			this.cleanupCounter += 1;

			TreeNode prev = null;
			TreeNode entry = this.waitingEntries;

			while (entry != null) {
				TreeNode next = entry.next;

				// Only waiters blocked on tx are touched. prev is the last request granted for the
				// current row, so a row's first waiter is granted if still waiting, and later ones
				// join it only while both are shared. Example with isolation other than 2: waiters
				// S, S, X on row 4 give two grants, and X is re-pointed to wait on the second S's
				// transaction.
				if (entry.transaction == tx) {
					// The head waiter of a row is unlinked from the holder it pointed at, in both
					// directions.
					if (prev == null || entry.position != prev.position) {
						TreeNode parent = entry.parent;
						entry.parent = null;
						parent.parent = null;
					} else {
						entry.parent = null;
					}

					if (prev == null || entry.position != prev.position || prev.ascending && entry.ascending) {
						boolean added = false;
						synchronized (entry) {
							// shared here means still waiting; lockRow clears it on its final
							// timeout, so a request that gave up is not granted.
							if (((TxOperation) entry).shared) {
								int bucketIndex = entry.position % this.bucketCount;
								((TxOperation) entry).shared = false;

								removeWaiter(entry);

								entry.transaction = null;
								// A shared grant at isolation 2 is not recorded in a bucket,
								// matching lockRow, which records no shared row locks at that
								// level.
								added = entry.depth == 2 && entry.ascending;
								if (!added) {
									((TxOperation) entry).tx.committed = true;
									entry.order = ((TxOperation) entry).tx.state;
									entry.next = this.buckets[bucketIndex];
									this.buckets[bucketIndex] = entry;
								}

								// Wakes the thread blocked in lockRow on this entry; it finds
								// transaction cleared and treats the lock as granted.
								entry.notify();
							}
						}

						if (!added) {
							prev = entry;
						}
					} else {
						// A request conflicting with the one just granted now waits on that
						// request's transaction and is chained behind it through parent.
						entry.transaction = ((TxOperation) prev).tx;
						((Transaction) ((TxOperation) entry).tx).parent = ((TxOperation) prev).tx;
						entry.parent = prev;
						if (prev.parent == null) {
							prev.parent = entry;
						}
					}
				}

				entry = next;
			}
		}
	}

	private final TreeNode allocEntry()
	{
		if (this.cleanupCounter > 20) {
			for (int i = 0; i < this.bucketCount; i++) {
				if (this.buckets[i] != null) {
					purgeBucket(i);
				}
			}
			this.cleanupCounter = 0;
		}

		if (this.freeEntries != null) {
			TreeNode node = this.freeEntries;
			this.freeEntries = this.freeEntries.next;
			node.next = null;
			return node;
		}
		return new TreeNode();
	}

	/**
	 * Removes from one chain every entry that is stale and has no waiter linked through parent,
	 * clearing its references and pushing it onto freeEntries.
	 */
	private final void purgeBucket(int bucketIndex)
	{
		TreeNode prev = null;
		TreeNode entry = this.buckets[bucketIndex];
		int count = 0;

		while (entry != null) {
			count++;
			if (entry.order != ((TxOperation) entry).tx.state && entry.parent == null) {
				((TxOperation) entry).tx = null;
				((TxOperation) entry).connection = null;
				if (prev == null) {
					this.buckets[bucketIndex] = entry.next;
					entry.next = this.freeEntries;
					this.freeEntries = entry;
					entry = this.buckets[bucketIndex];
				} else {
					prev.next = entry.next;
					entry.next = this.freeEntries;
					this.freeEntries = entry;
					entry = prev.next;
				}
			} else {
				prev = entry;
				entry = entry.next;
			}
		}
	}

	/**
	 * Takes a blocked request off waitingEntries; callers pass an entry that is in the list. If
	 * the holder's parent link pointed here, it passes to the next waiter on the same row, which
	 * addWaiter keeps adjacent.
	 */
	private final void removeWaiter(TreeNode entry)
	{
		if (entry.parent != null) {
			if (entry.next != null && entry.next.position == entry.position) {
				entry.parent.parent = entry.next;
			} else {
				entry.parent.parent = null;
			}
		}
		entry.parent = null;

		if (this.waitingEntries != entry) {
			for (TreeNode node = this.waitingEntries; node.next != null; node = node.next) {
				if (node.next == entry) {
					node.next = entry.next;
					break;
				}
			}
		} else {
			this.waitingEntries = entry.next;
		}

		entry.transaction = null;
		((TxOperation) entry).tx.rolledBack = true;
	}

	/**
	 * Inserts after the last waiter for the same row, or at the end if there is none; with
	 * positions 5, 7, 7, 9 a new request for 7 lands before 9.
	 */
	private final void addWaiter(TreeNode entry)
	{
		if (this.waitingEntries == null) {
			this.waitingEntries = entry;
		} else {
			TreeNode node = this.waitingEntries;
			while (node.next != null && (node.position != entry.position || node.next.position == entry.position)) {
				node = node.next;
			}
			TreeNode next = node.next;
			node.next = entry;
			entry.next = next;
		}
	}

	// Acquires a row lock, waiting with deadlock detection while another transaction holds a conflicting one.
	final void lockRow(DataStoreConnection connection, TransactionalMatrixData source, long rowIndex, boolean shared, boolean waitIfLocked)
	{
		// Row indexes are narrowed to int both for hashing into buckets and for comparing
		// positions.
		int position = (int) rowIndex;
		Transaction tx = connection.tx;

		// Bucket creation happens outside the monitor; initBuckets is synchronized and rechecks
		// the count.
		if (this.bucketCount == 0) {
			initBuckets();
		}

		TreeNode entry;
		TreeNode entry2;
		long remainingTimeout;
		int waitCycles;

		synchronized (this) {
			entry = findEntry(tx, position, shared);
			// This transaction already holds the row: a held shared lock becomes exclusive when
			// exclusive is requested, and a held exclusive lock covers either request.
			if (entry != null && ((TxOperation) entry).tx == tx) {
				if (entry.ascending) {
					entry.ascending = shared;
				}
				return;
			}

			// At isolation 2 an uncontested shared request succeeds without recording a lock.
			if (entry == null && connection.txIsolation == 2 && shared) {
				return;
			}

			entry2 = allocEntry();
			((TxOperation) entry2).tx = tx;
			entry2.depth = connection.txIsolation;
			((TxOperation) entry2).connection = connection;
			entry2.position = position;
			entry2.ascending = shared;
			((TxOperation) entry2).label = this.name;

			if (entry == null) {
				int bucketIndex = position % this.bucketCount;
				// A shared request with no conflicting holder still queues behind an exclusive
				// request already waiting on the row; the scan stops once it leaves that row's
				// adjacent group.
				if (shared && this.waitingEntries != null) {
					TreeNode prev = null;
					TreeNode node = this.waitingEntries;
					while (node != null) {
						if (node.position == position) {
							prev = node;
							if (!node.ascending || !shared) {
								entry = node;
								break;
							}
						} else if (prev != null) {
							break;
						}
						node = node.next;
					}
				}

				if (entry == null) {
					// committed makes releaseGranted process tx; order records the state this
					// grant belongs to.
					tx.committed = true;
					entry2.order = tx.state;
					entry2.next = this.buckets[bucketIndex];
					this.buckets[bucketIndex] = entry2;

					if (source != null) {
						// pendingCount is raised once per recorded lock; the isolation 2 shared
						// paths that record nothing skip it.
						source.pendingCount += 1;
					}
					return;
				}
			}

			if (!waitIfLocked) {
				TxException.throwRowLocked(source, rowIndex, shared);
			}

			Transaction otherTx = ((TxOperation) entry).tx;
			// Flag the blocking transaction so its releaseGranted walks the waiting list.
			if (otherTx != null) {
				otherTx.rolledBack = true;
			}

			entry2.transaction = otherTx;
			entry2.order = tx.state;
			((TxOperation) entry2).shared = true;

			// A holder links through parent only to its first waiter, while each waiter links back
			// to what it waits on.
			if (entry.parent == null) {
				entry.parent = entry2;
			}
			entry2.parent = entry;

			addWaiter(entry2);
		}

		long lockWaitTime = connection.getLockWaitTime();
		remainingTimeout = lockWaitTime;
		waitCycles = 1;

		// Waits over 5 s are split into 5 s and the rest, with a deadlock search before each;
		// 12000 ms gives 5000 then 7000. A wait time of 0 becomes one wait that ends only when
		// notified.
		if (lockWaitTime > 5000L) {
			remainingTimeout = 5000L;
			waitCycles = 2;
		}

		ChainedDescription deadlock = null;
		// Publishing the awaited stream and row lets other transactions' deadlock searches follow
		// this one through findCycleThrough.
		tx.handle = this;
		tx.entity = null;
		tx.snapshot = entry2;

		for (int cycle = 0; ((TxOperation) entry2).shared && deadlock == null && cycle < waitCycles; cycle++) {

			// The depth is maxDepth plus one because findCycle decrements before checking.
			deadlock = findCycle(false, tx, this, entry2, connection.dataStore.lockManager.maxDepth + 1);

			if (deadlock != null) {
				break;
			}

			synchronized (entry2) {
				// The flag is rechecked under the entry's monitor so a grant that arrived before
				// wait is not missed.
				if (((TxOperation) entry2).shared) {
					try {
						entry2.wait(remainingTimeout);
					} catch (InterruptedException e) {
					}
				}

				// Clearing the flag on the last cycle stops a late releaseGranted from granting a
				// request that has timed out.
				if (cycle >= waitCycles - 1) {
					((TxOperation) entry2).shared = false;
				}

				remainingTimeout = lockWaitTime - 5000L;
			}
		}

		tx.releaseRefs();

		if (deadlock != null) {
			synchronized (this) {
				removeWaiter(entry2);
			}
			tx.releaseRefs();
			TxException.throwDeadlock(deadlock);
		}

		// transaction still set means no grant came; it is rechecked under the stream monitor
		// because releaseGranted may have granted meanwhile, in which case the lock is kept.
		if (entry2.transaction != null) {
			synchronized (this) {
				if (entry2.transaction != null) {
					logLockTimeout(connection);

					removeWaiter(entry2);
				} else {
					if (connection.txIsolation == 2 && shared) {
						return;
					}
					source.pendingCount += 1;
					return;
				}
			}

			tx.releaseRefs();

			TxException.throwRowLockTimeout(describeConnection(connection), this.name, describeConnection(((TxOperation) entry).connection), source, rowIndex, shared);
			return;
		}

		if (connection.txIsolation == 2 && shared) {
			return;
		}

		source.pendingCount += 1;
	}

	// Follows the wait-for chain from the given row lock looking for a path back to tx; depth bounds the search.
	final ChainedDescription findCycle(boolean includeSelf, Transaction tx, StreamLocks otherStream, TreeNode entry, int depth)
	{
		depth -= 1;
		if (depth < 0) {
			return null;
		}

		// First pass: live granted entries on entry's row.
		int bucketIndex = entry.position % this.bucketCount;

		boolean otherTxFoundSameRow = false;
		for (TreeNode node = this.buckets[bucketIndex]; node != null; node = node.next) {
			Transaction otherTx = ((TxOperation) node).tx;

			if (node.position != entry.position || otherTx == null || node.order != otherTx.state) {
				continue;
			}

			// Reaching entry itself ends with no cycle; another live entry of entry's own
			// transaction on the row is noted for the waiter pass.
			if (otherTx == ((TxOperation) entry).tx) {
				if (node == entry) {
					return null;
				}
				otherTxFoundSameRow = true;
				continue;
			} else if (entry.ascending && node.ascending) {
				continue;
			}

			ChainedDescription chain = null;
			if (otherTx == tx) {
				chain = new ChainedDescription(entry, node);
			} else {
				chain = findCycleThrough(includeSelf, tx, otherStream, entry, depth, node);
			}

			if (chain != null) {
				// The chain is returned only if node still belongs to the transaction read at the
				// start; otherwise the search reports no deadlock.
				if (otherTx == ((TxOperation) node).tx) {
					return chain;
				}
				return null;
			}
		}

		// Second pass: requests waiting on the same row.
		for (TreeNode node = this.waitingEntries; node != null; node = node.next) {
			Transaction otherTx = ((TxOperation) node).tx;

			if (node.position != entry.position || otherTx == null) {
				continue;
			}

			if (otherTx == ((TxOperation) entry).tx) {
				if (node == entry) {
					return null;
				}
				continue;
			} else if (entry.ascending && node.ascending) {
				continue;
			}

			ChainedDescription chain = null;
			// Within the starting stream a waiter closes a cycle only when both requests are
			// exclusive and entry's transaction also holds a live granted lock on the row.
			if (this == otherStream) {
				if (otherTxFoundSameRow && !entry.ascending && !node.ascending) {
					chain = new ChainedDescription(entry, node);
				}
			} else {
				chain = findCycleThrough(includeSelf, tx, otherStream, entry, depth, node);
			}

			if (chain != null) {
				if (otherTx == ((TxOperation) node).tx) {
					return chain;
				}
				return null;
			}
		}

		return null;
	}

	/**
	 * Extends a search through the transaction owning node: reaching tx closes the cycle;
	 * otherwise the search continues from the row or stream request that transaction published in
	 * lockRow or waitForStream, and node is prepended to the chain.
	 */
	final ChainedDescription findCycleThrough(boolean includeSelf, Transaction tx, StreamLocks otherStream, TxOperation entry, int depth, TreeNode node)
	{
		Transaction otherTx = ((TxOperation) node).tx;

		if (otherTx == tx) {
			return new ChainedDescription(entry, node);
		}
		if (otherTx == null) {
			return null;
		}

		StreamLocks otherStreamLocks = otherTx.handle;
		if (otherStreamLocks == null) {
			return null;
		}

		TreeNode otherEntry = otherTx.snapshot;
		if (otherEntry != null) {
			ChainedDescription chain = otherStreamLocks.findCycle(includeSelf, tx, otherStream, otherEntry, depth);
			if (chain != null) {
				return new ChainedDescription(entry, node, chain);
			}
		} else {
			LockEntry lockEntry = otherTx.entity;
			if (lockEntry != null) {
				ChainedDescription chain = otherStreamLocks.checkStreamDeadlock(includeSelf, tx, otherStream, lockEntry, depth);
				if (chain != null) {
					return new ChainedDescription(entry, node, chain);
				}
			}
		}

		return null;
	}

	/**
	 * Same hop as findCycleThrough for a stream-lock node, except that reaching tx counts only
	 * when includeSelf is set and a stream wait with a zero mask is ignored.
	 */
	final ChainedDescription checkStreamDeadlockThrough(boolean includeSelf, Transaction tx, StreamLocks otherStream, TxOperation lockEntry, int depth, LockEntry node)
	{
		Transaction otherTx = ((TxOperation) node).tx;

		if (otherTx == tx) {
			return includeSelf ? new ChainedDescription(lockEntry, node) : null;
		}

		StreamLocks otherStreamLocks = otherTx.handle;
		if (otherStreamLocks == null) {
			return null;
		}

		TreeNode otherEntry = otherTx.snapshot;
		if (otherEntry != null) {
			ChainedDescription chain = otherStreamLocks.findCycle(includeSelf, tx, otherStream, otherEntry, depth);
			if (chain != null) {
				return new ChainedDescription(lockEntry, node, chain);
			}
		} else {
			LockEntry otherLockEntry = otherTx.entity;
			if (otherLockEntry != null && otherLockEntry.mask != 0) {
				boolean checkIt = false;
				// Recursion is skipped when the awaited stream is this one or the starting one, or
				// when this is the starting stream and lockEntry belongs to another transaction,
				// unless all three streams are the same and lockEntry belongs to tx.
				if (otherStreamLocks == this || otherStreamLocks == otherStream || this == otherStream && tx != lockEntry.tx) {

					if (otherStreamLocks != this || otherStreamLocks != otherStream || tx != lockEntry.tx) {
					} else {
						checkIt = true;
					}
				} else {
					checkIt = true;
				}

				if (checkIt) {
					ChainedDescription chain = otherStreamLocks.checkStreamDeadlock(includeSelf, tx, otherStream, otherLockEntry, depth);
					if (chain != null) {
						return new ChainedDescription(lockEntry, node, chain);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns a live entry of another transaction that conflicts with the request, or tx's own
	 * entry when it covers the request; tx's shared entry when exclusive is wanted is returned
	 * only if nothing conflicts. A stale entry without waiters purges the bucket and restarts from
	 * its head. Example: tx holds S on row 7 and asks X while another transaction holds S there;
	 * that other entry comes back as the conflict.
	 */
	private final TreeNode findEntry(Transaction tx, int rowIndex, boolean shared)
	{
		TreeNode result = null;
		int bucketIndex = rowIndex % this.bucketCount;
		TreeNode entry = this.buckets[bucketIndex];

		while (entry != null) {
			if (entry.order != ((TxOperation) entry).tx.state && entry.parent == null) {
				purgeBucket(bucketIndex);
				entry = this.buckets[bucketIndex];
			} else if (entry.position != rowIndex) {
				entry = entry.next;
			} else {
				if (tx == ((TxOperation) entry).tx) {
					if (!entry.ascending && shared || entry.ascending == shared) {
						return entry;
					}
					result = entry;
				} else if (!entry.ascending || !shared) {
					return entry;
				}
				entry = entry.next;
			}
		}

		return result;
	}

	final synchronized void initBuckets()
	{
		if (this.bucketCount == 0) {
			this.buckets = new TreeNode[29];
			this.bucketCount = this.buckets.length;
		}
	}

	final ChainedDescription checkStreamDeadlock(boolean includeSelf, Transaction tx, StreamLocks otherStream, LockEntry lockEntry, int depth)
	{
		// Granted entries are searched first with a self link always allowed, then blocked
		// requests with the caller's includeSelf.
		ChainedDescription chain = this.sharedLock.findConflictChain(true, tx, otherStream, lockEntry, depth, this);
		if (chain == null) {
			chain = this.exclusiveLock.findConflictChain(includeSelf, tx, otherStream, lockEntry, depth, this);
		}
		return chain;
	}

	/**
	 * Ends tx's locks on this stream: row locks via releaseGranted when flag bit 1 is set, granted
	 * stream entries by unlinking, blocked ones via releaseAll, and the queue lock if this
	 * connection holds it. Returns true when blocked requests remain, after calling wakeWaiter.
	 */
	final synchronized boolean releaseConnection(DataStoreConnection connection, boolean forceProcessError)
	{
		boolean hadGrantedLocks = false;

		Transaction tx = connection.tx;
		if (isLocked()) {
			releaseGranted(connection);
		}

		LockEntry lock = this.sharedLock.head;
		while (lock != null) {
			if (((TxOperation) lock).tx == tx) {
				if (isLocked()) {
					// With row locks enabled, the dataset attached to this connection is detached,
					// with lockHolder checked before the registry's table.
					if (this.lockHolder != null) {
						if (this.lockHolder.connection == connection) {
							this.lockHolder.attachConnection((DataStoreConnection) null);
						}
					} else {
						StoreDataSet table = connection.registry.lookupTable(this.name);
						if (table != null && table.connection == connection) {
							table.attachConnection((DataStoreConnection) null);
						}
					}
				}

				int savedMask = lock.mask;
				boolean wasHead = lock == this.sharedLock.head;
				LockEntry next = lock.next;
				this.sharedLock.unlink(lock);
				lock = next;
				continue;
			}
			lock = lock.next;
		}

		this.exclusiveLock.releaseAll(connection);

		if (this.exclusiveLock.head != null) {
			hadGrantedLocks = true;
		}

		if (this.waitQueue.getSource() == connection) {
			unlock(connection, true);
		}

		if (hadGrantedLocks) {
			this.exclusiveLock.wakeWaiter(this.sharedLock);
		}

		return hadGrantedLocks;
	}

	final synchronized void downgradeLocks(DataStoreConnection connection)
	{
		Transaction tx = connection.tx;
		if (isLocked() && this.sharedLock.releaseOwned(connection, this.name) && this.buckets != null) {
			for (int bucket = 0; bucket < this.buckets.length; bucket++) {
				for (TreeNode entry = this.buckets[bucket]; entry != null; entry = entry.next) {
					if (((TxOperation) entry).tx == tx && entry.order == tx.state) {
						// Shared row entries of tx become stale by stepping their order back;
						// exclusive ones go to the transaction log instead.
						if (entry.ascending) {
							entry.order -= 1;
						} else {
							connection.txLog.add(entry);
						}
					}
				}
			}
		}
	}

	final void unlock(DataStoreConnection connection, boolean forceUnlock)
	{
		// The holder dataset is detached only on a forced unlock or when the queue count is 1, and
		// before the queue releases.
		if (this.lockHolder != null && (forceUnlock || this.waitQueue.getCount() == 1)) {
			this.lockHolder.attachConnection((DataStoreConnection) null);
		}
		this.waitQueue.unlock(connection, forceUnlock);
	}

	final void setSharedFlag(DataStoreConnection connection, boolean releasePending)
	{
		// connection is not used; only the queue's releasePending flag changes.
		this.waitQueue.releasePending = releasePending;
	}

	final void setLocked(DataStoreConnection connection, boolean locked)
	{
		// Locking also sets releasePending; unlocking is done only for the connection that is the
		// queue's source.
		if (locked) {
			lockConnection(connection);
			setSharedFlag(connection, true);
		} else if (this.waitQueue.getSource() == connection) {
			setSharedFlag(connection, false);
			unlock(connection, false);
		}
	}

	final void lockConnection(DataStoreConnection connection)
	{
		if (!connection.inTransaction) {
			connection.ensureTxStarted();
		}

		Object blocker = this.waitQueue.lock(connection, connection.getLockWaitTime());
		// A non-null result from the queue is the connection still blocking this one after the
		// wait time ran out.
		if (blocker != null) {
			logLockTimeout(connection);
			TxException.throwStreamLockTimeout(describeConnection(connection), this.name, describeConnection((DataStoreConnection) blocker));
		}

		// An unattached holder dataset is attached to the connection that just locked the stream.
		if (this.lockHolder != null && this.lockHolder.connection == null) {
			this.lockHolder.attachConnection(connection);
		}
	}

	private final boolean canWait(StreamLocks otherStream, boolean requireAncestry)
	{
		return true;
	}

	private final boolean isAvailable()
	{
		return true;
	}

	/**
	 * Blocks on a pending stream request, running checkStreamWait before, between and after waits
	 * so a deadlock formed meanwhile is thrown. A wait time of 0 waits until notified; over 1000
	 * ms it waits 1000 ms, checks again and waits the rest. The finally block clears the waiting
	 * flag and calls releaseRefs on every outcome.
	 */
	private final void waitForStream(DataStoreConnection connection, LockEntry entry)
	{
		Transaction tx = connection.tx;

		try {
			checkStreamWait(connection, entry);

			long timeout = connection.getLockWaitTime();
			tx.handle = this;
			tx.entity = entry;
			tx.snapshot = null;

			if (((TxOperation) entry).shared) {
				if (timeout == 0L) {
					synchronized (entry) {
						entry.wait();
					}
				} else if (timeout > 1000L) {
					synchronized (entry) {
						entry.wait(1000L);
					}

					if (((TxOperation) entry).shared) {
						synchronized (this) {
							checkStreamWait(connection, entry);
						}
						synchronized (entry) {
							entry.wait(timeout - 1000L);
						}
					}
				} else {
					synchronized (entry) {
						entry.wait(timeout);
					}
				}

				if (((TxOperation) entry).shared) {
					synchronized (this) {
						checkStreamWait(connection, entry);
					}
				}
			}
		} catch (InterruptedException ex) {
			// Interruption is rethrown as a DataSetException chain.
			DataSetException.throwExceptionChain(ex);
		} finally {
			((TxOperation) entry).shared = false;
			tx.releaseRefs();
		}
	}

	private final void checkStreamWait(DataStoreConnection connection, LockEntry entry)
	{
		Transaction tx = connection.tx;
		ChainedDescription chain = checkStreamDeadlock(false, tx, this, entry, connection.dataStore.lockManager.maxDepth + 1);
		if (chain != null) {
			tx.releaseRefs();
			TxException.throwDeadlock(chain);
		}
	}

	static final String describeConnection(DataStoreConnection connection)
	{
		if (connection == null) {
			return null;
		}
		// Hex hash code, a colon, then the user name; a null connection gives null.
		return String.valueOf(new StringBuffer().append(Integer.toHexString(connection.hashCode())).append(":").append(connection.getUserName()));
	}

	/**
	 * Loops until the stream lock is granted, a timeout or deadlock is thrown, or an upgraded
	 * entry gives up with null.
	 */
	final LockEntry lockStream(DataStoreConnection connection, LockEntry entry, int mask, boolean waitIfLocked)
	{
		LockEntry pending = null;
		TxOperation conflict = null;
		LockEntry exclusiveConflict = null;
		DataStoreConnection pendingTransaction = null;
		int waitCount = 0;
		boolean lockAcquired = false;
		int originalMask = entry.mask;
		Transaction tx = connection.tx;

		connection.ensureTxStarted();
		((TxOperation) entry).connection = connection;
		((TxOperation) entry).tx = tx;

		try {
			while (true) {
				// The blocking connection is committed outside the monitor before the request is
				// retried.
				if (pendingTransaction != null) {
					pendingTransaction.commit();
					pendingTransaction = null;
				}

				synchronized (this) {
					// The previous pending request leaves the waiting list so each pass starts
					// fresh.
					if (pending != null) {
						exclusiveConflict = null;
						this.exclusiveLock.unlink(pending);
					}

					LockEntry result;

					if (this.sharedLock.head == null || (conflict = this.sharedLock.findConflict(tx, mask)) == null) {
						// Blocked requests are considered only on the first pass, and ignored when
						// canGrant allows the request anyway.
						if (this.exclusiveLock.head != null && waitCount <= 0) {

							exclusiveConflict = this.exclusiveLock.findConflict(tx, mask);
							if (exclusiveConflict != null && this.exclusiveLock.canGrant(tx, this.sharedLock, mask)) {
								exclusiveConflict = null;
							}
						}

						if (exclusiveConflict == null) {
							// At isolation 2 a mask with no bits in 0xAAAA0000 succeeds
							// unrecorded; otherwise an entry holding none of those bits has its
							// mask cleared so it is added afresh.
							if (connection.txIsolation == 2) {
								if ((mask & 0xAAAA0000) == 0) {
									result = entry;
									lockAcquired = true;
									return result;
								}

								if ((entry.mask & 0xAAAA0000) == 0) {
									entry.mask = 0;
								}
							}

							// An entry already holding a mask is updated in place; otherwise
							// addUnique may return a different entry, and that is what the caller
							// gets.
							if (entry.mask != 0) {
								entry.mask = mask;
							} else {
								entry = this.sharedLock.addUnique(entry, mask);
							}
							lockAcquired = true;

							result = entry;

							return result;
						}
					}

					waitCount++;

					// A second conflict with a nonzero wait time and granted entries present ends
					// in a timeout.
					if (waitCount > 1 && connection.getLockWaitTime() != 0L && this.sharedLock.head != null) {
						logLockTimeout(connection);
						TxException.throwStreamLockTimeout(tx.name, entry.label, conflict.tx.name);
					}

					// The blocker is committed and the request retried, instead of waiting, only
					// when there is a granted conflict, both connections have connectionType 0,
					// and either transaction is dirty.
					if (!tx.dirty && (this.sharedLock.head == null || conflict == null || !((TxOperation) conflict).tx.dirty) || conflict == null || ((TxOperation) conflict).connection.connectionType != 0
							|| connection.connectionType != 0) {

						if (entry.upgraded) {
							result = null;

							return result;
						}

						if (!waitIfLocked) {
							TxException.throwStreamLocked(this, entry, mask);
						}

						if (pending == null) {
							// A granted entry is copied so the copy can wait without disturbing
							// the existing grant.
							if (entry.mask != 0) {
								entry = entry.copyUnlinked();
							}
							((TxOperation) entry).shared = true;
							this.exclusiveLock.append2(entry, mask);
							pending = entry;
						}

						// If the head blocked request is still waiting but no longer conflicts
						// with granted entries, it is woken so the queue does not stall.
						if (exclusiveConflict != null && exclusiveConflict == this.exclusiveLock.head && ((TxOperation) exclusiveConflict).shared
								&& this.sharedLock.findConflict(((TxOperation) exclusiveConflict).tx, exclusiveConflict.mask) == null) {

							this.exclusiveLock.wakeWaiter(this.sharedLock);
						}
					} else {
						// Commit the blocking connection's transaction and retry.
						pendingTransaction = ((TxOperation) conflict).connection;
						continue;
					}
				}

				waitForStream(connection, pending);
			}
		} finally {
			// On any exit without a grant, the pending request leaves the waiting list if it still
			// has a mask.
			if (lockAcquired || pending == null || pending.mask == 0) {
			} else {
				synchronized (this) {
					this.exclusiveLock.unlink(pending);
				}
			}
		}
	}

	final synchronized LockEntry findStreamLock(DataStoreConnection connection, LockEntry entry)
	{
		// Searches granted entries first, then blocked ones.
		LockEntry result = this.sharedLock.findMatch(connection, entry);
		if (result == null) {
			result = this.exclusiveLock.findMatch(connection, entry);
		}
		return result;
	}

	final synchronized LockEntry getSharedLock(DataStoreConnection connection)
	{
		return this.sharedLock.findOtherHolder(connection);
	}

	final synchronized LockEntry getExclusiveLock(DataStoreConnection connection)
	{
		return this.sharedLock.findOwnedGranted(connection);
	}

	final synchronized LockEntry getLockForRow(DataStoreConnection connection, int rowIndex)
	{
		return this.sharedLock.findStrong(connection.tx, rowIndex);
	}

	final boolean isLocked()
	{
		return (this.flags & 1) != 0;
	}

	final boolean matches(String name, int flags, int tableId)
	{
		return this.flags == flags && this.tableId == tableId && MatrixData.identifierEquals(this.name, name);
	}

	final boolean matchesStream(LockEntry stream)
	{
		// Compares with the entry's kind, pending and label in place of flags, tableId and name.
		return this.flags == stream.kind && this.tableId == stream.pending && MatrixData.identifierEquals(this.name, ((TxOperation) stream).label);
	}

	StreamLocks()
	{
		// sharedLock comes from its field initializer; the constructor builds the waiting list and
		// the queue.
		this.exclusiveLock = new LockList();
		this.waitQueue = new ThreadQueue();
	}
}
