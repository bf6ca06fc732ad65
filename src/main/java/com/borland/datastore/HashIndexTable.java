/*
 * Maps a pair of a long and an int to an int value. Inserting an existing pair ORs the new value
 * into the stored one. Pairs hash to a head slot; collisions append entries to the lists and chain
 * them through next. ensureInstance must run before use: it allocates the lists and wipes them
 * whenever an insert has happened since the last preparation.
 */
package com.borland.datastore;

/**
 * Hash table keyed by a long and an int, with chained slots.
 */
class HashIndexTable {
	private static final int GROWTH_LIMIT = 400;
	private static final int INITIAL_CAPACITY = 47;

	private int capacity;
	private int size;
	private boolean prepared;
	IntList next;
	IntList values;
	IntList tags;
	LongList keyStore;
	SpillList spill;

	void insert(long primary, int secondary, int value) {
		// Any insert clears prepared, so the next ensureInstance wipes all entries and may grow
		// capacity.
		prepared = false;
		int slot = slotFor(primary, secondary);
		long previous = -1;

		while (slot >= 0) {
			long current = keyStore.get(slot);
			// -1 in keyStore marks an empty head slot, which is filled in place.
			if (current == -1) {
				keyStore.set(slot, primary);
				tags.set(slot, secondary);
				values.set(slot, value);
				return;
			} else if (primary == current && secondary == tags.get(slot)) {
				// For the same pair the bits are merged. For example, a stored 0x1 and a new 0x4
				// give 0x5.
				values.set(slot, values.get(slot) | value);
				return;
			}

			slot = next.get(slot);
		}

		// size counts only the entries appended past the head slots.
		size += 1;

		slot = slotFor(primary, secondary);
		keyStore.add(primary);
		tags.add(secondary);
		values.add(value);
		// The new entry is spliced in right after the head slot: it inherits the head's old
		// successor, and the head then points at the new entry's index.
		next.add(next.get(slot));
		next.set(slot, next.size() - 1);
	}

	int lookup(long primary, int secondary) {
		int slot = slotFor(primary, secondary);
		long previous = -1;

		while (slot >= 0) {
			long current = keyStore.get(slot);
			if (current == -1) {
				return Integer.MIN_VALUE;
			} else if (primary == current && secondary == tags.get(slot)) {
				return values.get(slot);
			}

			slot = next.get(slot);
		}

		return Integer.MIN_VALUE;
	}

	private final int slotFor(long primary, int secondary) {
		// For example, capacity 47, primary 10 and secondary 3 give (10 + 9) % 47 = 19. A negative
		// remainder is shifted up by capacity.
		int slot = (((int) primary) + (secondary * secondary)) % capacity;
		if (slot < 0) {
			slot += capacity;
		}
		return slot;
	}

	static HashIndexTable ensureInstance(HashIndexTable instance) {
		if (instance == null) {
			instance = new HashIndexTable();
		}
		instance.prepareTable();
		return instance;
	}

	private void prepareTable() {
		if (capacity == 0) {
			capacity = INITIAL_CAPACITY;
		}
		if (!prepared) {
			// grow table?
			if (size > capacity && capacity < GROWTH_LIMIT) {
				// Growth is one step per preparation, and only when size exceeds capacity. The
				// sequence runs 47, 97, 197, 397, 797; once capacity passes 400 it stops growing.
				capacity = 2 * capacity + 3;
			}
			// initialize table
			spill = SpillList.reset(spill);
			keyStore = LongList.reset(keyStore, capacity);
			tags = IntList.reset(tags, capacity);
			values = IntList.reset(values, capacity);
			next = IntList.reset(next, capacity);
			keyStore.fill(-1L);
			next.fill(-1);
			size = 0;
			prepared = true;
		}
	}
}
