package com.borland.datastore;

import java.beans.Beans;

// shared cache of row records, hashed by key
class ConnectionContext
{
	/**
	 * Bits of RowRecord.length used here: 1 is cleared only by invalidateEntry, 2 reserves an
	 * entry for the running pass and makes find return null, 4 marks an entry waiting for the
	 * buffer of another entry of its key, 8 marks a pending write-back.
	 */
	private int					capacity;
	/**
	 * Buckets are picked by keyHash % bucketCount, so a negative keyHash gives a negative index
	 * and throws.
	 */
	private int					bucketCount;		// number of hash slots (prime)
	private RowRecord[]			buckets;			// hash chains
	private RowRecord[]			entries;
	private ShutdownThread		shutdownThread;
	ConnectionContext			root;
	private StoreMonitorThread	monitor;
	private static ConnectionContext	instance;
	/**
	 * Slot of the last record placed by a normal search; the next search starts after it, and
	 * sweepEntries restarts here when its saved position is bad.
	 */
	int							hand;

	///////////////////////////////////////////////////////////////////////////
	// asks the monitor of the current cache to report its open stores
	static final void flushRefs()
	{
		ConnectionContext lctx = current();
		if ((lctx != null) && (lctx.monitor != null))
			lctx.monitor.reportOpenStores();
	}

	final synchronized void clearPending(RowRecord rec)
	{
		// turn off pending state
		rec.length &= ~8;
	}

	/**
	 * Writes back the pending changed records of source in slots below end, with end < 0 meaning
	 * all slots. Returns false if any record could not be reserved.
	 */
	final boolean writeBackRange(TxLog proxy, StoreManager source, int end, boolean block)
	{
		int lcache = 0;
		int count;
		int avoid = 0;
		int failed = 0;
		int written = 0;
		int cpos = 0;

		TableBase log = proxy.logManager;
		if (end < 0)
			end = capacity;
		while (cpos < end)
		{
			count = 0;
			// Lock order is log lock, then log manager, then this cache; other paths taking these
			// locks must use the same order.
			synchronized (proxy.logManager.lock)
			{
				// lock the log to safely manipulate data
				synchronized (proxy.logManager)
				{
					synchronized (this)
					{
						// while data exists in the cache
						for (; cpos < end; ++cpos)
						{
							RowRecord record = entries[cpos];

							// only pending records owned by the source
							if ((record == null) || (record.parent != source) || ((record.length & 8) == 0))
								continue;

							// records without changes just lose the pending state
							if ((record.flags & 6) == 0)
							{
								record.length &= ~8;
								continue;
							}

							// safely obtain the item
							try
							{
								if (!tryReserve(record))
								{
									// track the failed lock
									failed++;
									if (avoid < 1)
										avoid = cpos;
									continue;
								}

								clearPending(record);
								if (!record.parent.canWrite(record))
								{
									int index = record.keyHash;
									int blockId = TxLog.blockIdOf(record.buffer, source.dataStore.getBlockSize());

									proxy.logCheck(index, record.buffer, blockId);
									lcache++;
									// The loop exits without advancing cpos, but the pending bit
									// is already cleared, so the rescan skips this record.
									break;
								}

								record.parent.applyUpdate(record);
								written++;

								// flush changes if threshold reached
								if (++count <= 32)
									continue;
							}
							finally
							{
								// free the cache entry even if error occurs
								record.length &= ~2;
							}
							// Reached after more than 32 writes, so the locks are released and the
							// file is flushed before the scan resumes.
							break;
						}
					}
				}
			}
			// The flush runs outside all three locks.
			if (count > 0)
			{
				source.dataStore.file.flush();
			}
		}

		return (failed == 0);
	}

	// marks the unflagged records of the source as pending and writes them back
	final boolean markAndWrite(TxLog proxy, StoreManager source, long l)
	{
		TableBase log = proxy.logManager;
		int cpos = 0;
		int end;

		do
		{
			// Marking in batches of 100 releases the monitor between batches so other threads can
			// use the cache.
			synchronized (this)
			{
				// determine the ending position for record batch
				end = cpos + 100;
				if (end > capacity)
					end = capacity;

				while (cpos < end)
				{
					// grab the cache entry
					RowRecord record = entries[cpos];

					if ((record != null) && (record.parent == source) && ((record.buffer[10] & 0x80) == 0))
						// mark the record as ready to be flushed
						record.length |= 8;

					++cpos;
				}

				// continue with the next batch until the end is reached
				if (end != capacity)
					continue;
			}

			// clear the changed state of the source
			source.clearChanges(0);

			// write all pending row changes
			return writeBackRange(proxy, source, end, true);

		} while (true);
	}

	final void evictMatching(AbstractSegment store, CursorBase filter, boolean drop)
	{
		for (int cpos = 0; cpos < capacity; ++cpos)
		{
			RowRecord record = entries[cpos];
			// skip if unassociated or no match
			if ((record == null) || (record.parent != store))
				continue;

			// lock out searches and test again
			synchronized (this)
			{
				// The unlocked read above may be stale, so the slot is read and tested again under
				// the lock.
				record = entries[cpos];
				// skip if unassociated or no match
				if ((record == null) || (record.parent != store))
					continue;

				if ((record.length & 1) != 0)
					invalidateEntry(record, 3);

				// discard entries in filter
				if (filter == null)
					removeEntry(cpos, store, record);
				// remove item is matched
				else if (record.owner.moveRecord(filter, record) && (filter == record.owner))
					removeEntry(cpos, store, record);
			}
		}
	}

	final void removeEntry(int cpos, AbstractSegment store, RowRecord entry)
	{
		// eliminate from bucket chain
		unlink(entry);
		// remove entry from set
		entries[cpos] = null;
		// Must follow unlink, which finds the bucket from keyHash.
		entry.keyHash = -1;
		entry.owner = null;
	}

	final synchronized void invalidate(AbstractSegment source)
	{
		// reset the search position and flush out
		source.countG = -1;
		sweep(source, capacity);
	}

	/**
	 * Bit 2 stays set even when this returns false, so every caller must clear it afterwards.
	 */
	private final boolean tryReserve(RowRecord crec)
	{
		// error if the entry is in use
		if (((crec.length & 1) != 0))
			return false;

		crec.length |= 2;
		if ((!crec.owner.insertRecord(crec)) || ((crec.flags & 4) != 4))
			return false;

		if (crec.checkHeld() && crec.owner.isEmpty())
			return false;

		return true;
	}

	final synchronized int sweepEntries(AbstractSegment source, int fileWriteThreshold, int required)
	{
		int pos;
		RowRecord cursor = null;
		int count = 0;

		if (!source.isOpen()) // not open for business?
			return 0;

		// init the starting position
		pos = source.countG;
		// Bounds the probes, e.g. a threshold of 100 allows at most 199 probes; a threshold of
		// 2^30 or more overflows the shift, and the bound becomes capacity.
		int iterations = fileWriteThreshold << 1;
		// overflow?
		if (iterations < 0)
			iterations = capacity;
		// if starting off bad search entry
		if ((pos < 0) || (pos > capacity))
			pos = hand;

		// Stops when the search wraps back to this slot. The last probed slot goes to countG so
		// the next call resumes after it.
		int first = pos;
		try
		{
			do
			{
				// if disposed of enough entries
				if ((count >= fileWriteThreshold) || (--iterations <= 0))
					break;

				// increment the position
				pos += 1;

				// wrap the position if end reached
				if (pos >= capacity)
					pos = 0;

				// grab the entry
				cursor = entries[pos];
				// is the item disposable -- must meet required flags
				if ((cursor == null) || (cursor.parent != source) || ((cursor.flags & required) != required))
					continue;

				// An entry with bit 1 set is invalidated first, since tryReserve refuses it while
				// bit 1 is set.
				if ((cursor.length & 1) != 0)
					invalidateEntry(cursor, 2);

				// attempt to lock entry
				if (tryReserve(cursor))
				{
					// if still valid then dispose of
					if ((!source.canWrite(cursor)) || (cursor.length & 2) == 0)
						source.flagB = true;
					else
					{
						cursor.parent.applyUpdate(cursor);
						// count the disposition
						++count;
					}
				}
				else
					source.flagB = true;

				// clear lock
				cursor.length &= ~2;

			} while (pos != first);
		}
		finally
		{
			// clear lock
			if (cursor != null)
				cursor.length &= ~2;
		}

		// save last searched position
		source.countG = pos;

		return count;

	}

	/**
	 * The first pass needs flags 2 and 4 and runs only when countE > 0. The second pass needs flag
	 * 4 and may write up to another threshold, so the total can reach 2 * threshold - 1.
	 */
	final int sweep(AbstractSegment source, int threshold)
	{
		int count = 0;
		// flush data?
		if (source.countE > 0)
			count = sweepEntries(source, threshold, 6);

		if (count < threshold)
			count += sweepEntries(source, threshold, 4);

		return count;
	}

	/**
	 * length must be at least 1; with length 1 both markers fall on the same byte.
	 */
	static final byte[] newBuffer(int length)
	{
		byte[] lbuffer = new byte[length];
		// bytes set for a row buffer integrity check
		lbuffer[0] = (byte) 'U';
		lbuffer[length - 1] = (byte) 'U';
		return lbuffer;
	}

	/**
	 * Clock-style search for a slot: an empty slot, or an idle entry whose changes are written
	 * back before it is reused.
	 */
	final synchronized RowRecord acquireEntry(int key, int length, AbstractSegment source, CursorBase owner)
	{
		int position;
		int attempts = 0;
		int logAttempts = 0;
		RowRecord record = null;
		byte[] lbuffer = null;

		// records the position of the search
		int first = hand;

		position = hand;
		int sizeD = source.sizeD;
		// position is set to the previous key's slot minus one, so the first increment probes that
		// slot itself.
		if ((sizeD > 0) && (key > sizeD))
		{
			// start the search next to the entry of the preceding key
			RowRecord previous = find(key - sizeD, source, owner);
			if (previous != null)
				position = previous.typeId - 1;
			else
				sizeD = 0;
		}

		// search
		while (true)
		{
			// inc the current and wrap if end reached
			if (++position >= capacity)
				position = 0;

			// search exhausted -- grow the cache or give other threads a chance
			if (++attempts > capacity)
			{
				// logAttempts never exceeds 1, so after one extra probe each further probe grows
				// the cache by 128 slots until a probe lands on an empty slot.
				if (logAttempts < 10)
				{
					if (logAttempts == 0)
						logAttempts = 1;
					else
						expand();
				}
				else
				{
					Thread.yield();
				}
			}

			RowRecord candidate = entries[position];
			// if free entry exists, use it
			if (candidate == null)
				break;

			// Entries with bit 1 or 0x10 set are skipped. Bit 2 is taken as a reservation and
			// released below unless the candidate is taken.
			if (((candidate.length & 0x11) == 0))
			{
				// attempt to acquire the record exclusively
				candidate.length |= 2;
				// A changed entry (flag 4) is written back to its parent before its slot is
				// reused, so no change is lost.
				if (candidate.parent.canRead(candidate)
					&& (!candidate.checkHeld())
					// if a variable length row class, verify size before reuse
					&& ((candidate.flags & 0x200) == 0 || candidate.parent.acceptsSlot(key, source, owner))
					&& !candidate.checkHeld())
				{
					// write changed items to the source
					if ((candidate.flags & 4) == 4)
						candidate.parent.applyUpdate(candidate);
					// remove the entry from the hash chain
					unlink(candidate);
					// obtain buffer for reuse (if of right size)
					lbuffer = candidate.buffer;
					// if the request is from the same owner then reuse the entry for the new record
					if (candidate.owner == owner)
					{
						// For the same owner the record object itself is reused and all of its
						// state is reset.
						record = candidate;
						// clear the entry for reuse
						candidate.length = 0;
						candidate.flags = 0;
						candidate.next = candidate.prev = null;
						candidate.offset = 0;
						candidate.keyHash = key;
						candidate.status = 0;
						break;
					}

					// clear the references of the discarded entry
					candidate.owner = null;
					// A find that reached this record before it was unlinked sees a null owner and
					// returns null.
					candidate.parent = null;
					candidate.buffer = null;
					break;
				}
			}
			candidate.length &= ~2;

			// fall back to the regular search position after the first miss
			if (sizeD > 0)
			{
				position = first;
				sizeD = 0;
			}
		}

		// The old buffer is reused only when it has exactly the requested length.
		if (lbuffer == null || lbuffer.length != length)
		{
			lbuffer = newBuffer(length);
		}
		// if reuse not possible then create new record item
		if (record == null)
			record = new RowRecord(key, source, lbuffer, owner);

		// setup the new identity
		record.owner = owner;
		record.buffer = lbuffer;
		record.parent = source;
		record.offset = owner.position;
		record.flags |= 0x40;
		// typeId keeps the slot so that a search for a later key can start next to this entry.
		record.typeId = position;
		entries[position] = record;

		// Placement next to a neighbour leaves hand where it is.
		if (sizeD == 0)
			hand = position;

		// attach the entry to the hash table
		link(record);

		return record;
	}

	/**
	 * Calls canRead on each RowFormat-owned record of the set for its side effects and ignores the
	 * result; always returns true.
	 */
	final boolean flushSource(AbstractSegment holderSet)
	{
		int pos;

		synchronized (this)
		{
			for (pos = 0; pos < capacity; ++pos)
			{
				RowRecord record = entries[pos];
				// skip if unassociated or no match
				if ((record == null) || (record.owner == null) || (record.parent != holderSet) || !(record.owner instanceof RowFormat))
					continue;

				record.parent.canRead(record);
			}
		}
		return true;
	}

	/////////////////////////////////////////////////////////////
	// cache hash lookup helpers

	// removes the entry specified from the hash chain
	private final void unlink(RowRecord entry)
	{
		// entry must be on the chain of its current keyHash, otherwise the walk reaches null and
		// throws.
		int ind = entry.keyHash % bucketCount;

		RowRecord current = buckets[ind];
		// if row is at top of chain
		if (current == entry)
			// link to next entry
			buckets[ind] = current.next;
		else
		{
			while (current.next != entry)
				current = current.next;
			current.next = entry.next;
		}
		entry.next = null;
	}

	// links the entry to the hash chain
	private final void link(RowRecord entry)
	{
		// New entries are pushed on the front of the chain.
		int ind = entry.keyHash % bucketCount;
		if (buckets[ind] == null)
			buckets[ind] = entry;
		else
		{
			entry.next = buckets[ind];
			buckets[ind] = entry;
		}
	}

	// walks the chain starting at entry
	private boolean checkChain(RowRecord current, RowRecord entry)
	{
		// Ignores current and always returns true.
		for (current = entry; current != null; current = current.next)
			;
		return true;
	}

	//////////////////////////////////////////////////////////////////////////
	// public methods

	final synchronized void release(RowRecord entry)
	{
	}

	final boolean unmark(RowRecord record, int flags)
	{
		return invalidateEntry(record, flags);
	}

	// copies the in-use record into pending records of the same key and clears its in-use state
	private final boolean invalidateEntry(RowRecord update, int flag)
	{
		RowRecord current;
		boolean success = true;

		// lock the item
		update.length |= 2;

		// The copy is made only if insertRecord succeeds and the entry is not held with an empty
		// owner. Bit 2 is cleared either way.
		if ((update.length & 1) != 0)
		{
			if ((!update.owner.insertRecord(update))
			|| (update.checkHeld() && update.owner.isEmpty()))
			{
				success = false;
			}
			else
			{
				for (current = bucketHead(update.keyHash); current != null; current = current.next)
				{
					// Targets are entries of the same key with bit 4 set whose parent segment's
					// next is this entry's parent.
					if ((current.keyHash == update.keyHash) && ((current.length & 4) != 0) && (((AbstractSegment) current.parent).next == update.parent))
					{
						// copy most recent version
						System.arraycopy(update.buffer, 0, current.buffer, 0, update.buffer.length);
						current.length &= ~4;
					}
				}

				update.length &= ~1;
			}
		}

		// clear locked bit
		update.length &= ~2;

		return success;
	}

	/**
	 * The chain walk runs without the monitor, so the ownership checks are repeated under the
	 * lock.
	 */
	final RowRecord find(int index, AbstractSegment source, CursorBase owner)
	{
		// read the key at the current position
		RowRecord current = buckets[index % bucketCount];
		RowRecord local = null;

		// if a lookup exists
		if (current != null)
		{
			// search for the item
			while ((current.keyHash != index) || (current.parent != source))
				if ((current = current.next) == null)
					break;

			if ((current != null) && ((current.length & 3) != 0))
			{
				// return null if the entry is locked
				if ((current.length & 2) != 0)
					return null;

				if ((current.length & 1) != 0)
					synchronized (this)
					{
						if ((current.length & 2) == 0)
							invalidateEntry(current, 1);
					}
			}
		}
		// The access stamp is updated even if null is returned just below.
		if (current != null)
		{
			// update access time
			current.offset = owner.position;

			// if entry is locked then return null
			if ((current.length & 2) != 0)
				return null;

			// if the item has a different owner then check ownership
			if (current.owner != owner)
			{
				// acquireEntry may have discarded or re-keyed the entry since the unlocked walk,
				// so owner and key are tested again.
				synchronized (this)
				{
					// if this item has been freed from cache by another client
					if (current.owner == null)
						return null;

					// if the entry no longer matches
					if (current.keyHash != index || current.parent != source)
						return null;

					// if the previous owner is closed, replace ownership
					if (!current.owner.isOpen())
					{
						current.owner = owner;
					}
					else if (current.canAccess(current.owner, source))
					{
						// move to new owner
						current.owner = owner;
					}
					else
					{
						current.owner = current.owner.findNext(owner, current);
					}
				}
			}

			// return the entry for use
			local = current;
		}

		// return null if not found
		return local;
	}

	//////////////////////////////
	// Cache Mapping functions

	// locate the owner of the entry for the specified key
	final synchronized StoreNode lookupStore(int keyHash, AbstractSegment store)
	{
		// hash the item into the chain
		RowRecord chainSearch = buckets[keyHash % bucketCount];

		RowRecord lhit = null;
		while (chainSearch != null)
		{
			// return the match if so
			if (chainSearch.keyHash == keyHash && chainSearch.parent == store)
			{
				lhit = chainSearch;
				break;
			}
			chainSearch = chainSearch.next;
		}

		StoreNode localCursor = null;
		if (lhit != null)
			localCursor = lhit.owner;
		// return any hits or null
		return localCursor;
	}

	// returns the head of the hash chain for the key
	final RowRecord bucketHead(int pos)
	{
		return buckets[pos % bucketCount];
	}

	private final void removeChain(RowRecord entry)
	{
		if (entry != null)
		{
			// Relinks from the tail first, so recursion depth equals chain length. next is cleared
			// because link sets it only when the bucket is not empty.
			removeChain(entry.next);
			entry.next = null;
			// reassign the entry to the new set
			link(entry);
		}
	}

	// expands the cache to the given capacity if larger
	final synchronized void grow(int inc)
	{
		// resize the hash array
		if (inc > capacity)
		{
			RowRecord[] lbuckets = buckets;
			// Buckets are replaced before rehashing; the old chains are walked from lbuckets. For
			// example, inc 640 gives nextPrime(160) = 163 buckets.
			buckets = new RowRecord[bucketCount = ConnectionContext.nextPrime(inc / 4)];

			// expand entries
			RowRecord[] lentries = new RowRecord[inc];
			// Existing entries keep their slots, so typeId stays valid.
			for (int i = 0; i < capacity; ++i)
				lentries[i] = entries[i];
			entries = lentries;
			capacity = inc;

			// rehash the list to the new set
			for (int i = 0; i < lbuckets.length; ++i)
				removeChain(lbuckets[i]);
		}
	}

	private final void expand()
	{
		grow(capacity + 128);
	}

	/////////////////////////////////////////////////////////////

	final void close()
	{
		if (shutdownThread != null)
		{
			shutdownThread.store = null;
			shutdownThread = null;
		}

		if (monitor != null)
		{
			monitor.autoShutdownAll();
		}
	}

	/////////////////////////////////////////////////////////////

	synchronized StoreListener attach(StoreListener listener)
	{
		return StoreMonitorThread.findOwner(monitor, listener);
	}

	synchronized void detach(StoreListener listener)
	{
		monitor = StoreMonitorThread.removeListener(monitor, listener);
	}

	synchronized void attachTimed(StoreListener scl, long disableTime)
	{
		monitor = StoreMonitorThread.addListener(monitor, scl, disableTime);
	}

	//////////////////////////////////////////////////////////////////////////
	// Constructor and setup

	ConnectionContext(int capacity, boolean child)
	{
		if (!child)
		{
			installHook();
		}
		hand = 0;

		// Below 48 slots, the size falls back to 256 at design time and 512 otherwise; 512 slots
		// give nextPrime(128) = 131 buckets.
		if (capacity < 48)
			if (Beans.isDesignTime())
				capacity = 256;
			else
				capacity = 512;

		bucketCount = nextPrime(capacity / 4);
		buckets = new RowRecord[bucketCount];
		this.capacity = capacity;
		entries = new RowRecord[capacity];

		// A child context installs no shutdown hook and leaves root null.
		if (!child)
			root = this;
	}

	/**
	 * Trial division by odd divisors, where the bound num / div + 1 shrinks toward the square
	 * root. For example, 128 gives 131. Even numbers are never returned, and N <= 1 gives 1.
	 */
	static final int nextPrime(int N)
	{
		int div;
		boolean isPrime;

		if (N <= 1)
			return 1;

		for (int num = N; num < Integer.MAX_VALUE; ++num)
		{
			isPrime = true;
			// only odd numbers are candidates
			if ((num & 1) != 0)
			{
				for (div = 3, N = num; div <= N; N = num / div + 1, div += 2)
					// divide evenly
					if (num % div == 0)
					{
						isPrime = false;
						break;
					}

				if (isPrime)
					return num;
			}
		}
		return -1;
	}

	static final int currentSize()
	{
		if (instance == null)
			return 0;
		else
			return instance.capacity;
	}

	/**
	 * The finally block runs even after the catch returns, so the thread is always started here
	 * with store cleared.
	 */
	private final void stopHook()
	{
		if (shutdownThread != null)
			try
			{
				Runtime.getRuntime().removeShutdownHook(shutdownThread);
			}
			catch (Throwable secerr)
			{
				return;
			}
			finally
			{
				shutdownThread.store = null;
				shutdownThread.start();
				shutdownThread = null;
			}
	}

	private final void installHook()
	{
		try
		{
			shutdownThread = new com.borland.datastore.ShutdownThread(this, true);
			Runtime.getRuntime().addShutdownHook(shutdownThread);
		}
		catch (Throwable t)
		{
			// If registration fails, the hook thread is run immediately instead.
			stopHook();
		}
	}

	static final ConnectionContext current()
	{
		return instance;
	}

	/**
	 * The singleton is released only when no monitor is attached; returns true when no instance
	 * remains.
	 */
	static final synchronized boolean shutdownIfUnused()
	{
		if ((instance != null) && (instance.monitor == null))
		{
			instance.stopHook();
			instance = null;
		}

		return (instance == null);
	}

	static final synchronized ConnectionContext getOrCreate(int inc)
	{
		if (instance == null)
			instance = new com.borland.datastore.ConnectionContext(inc, false);

		// grow only ever enlarges, so a smaller request leaves an existing cache as it is.
		instance.grow(inc);

		return instance;
	}

}
