/*
 * Maintains an index over a data set's rows in a row store, and keeps entries of its own only when
 * that store is not the data set's own row storage. Updates run through markForUpdate,
 * prepareUpdate and updateStore, inserts through prepareInsert and then addStore or loadStore, and
 * deletes through prepareDelete and deleteStore. rightBound serves as the key buffer that each
 * step loads before the row store writes, processes or searches it. Descending indexes mirror
 * positions against the store position, and sort-as-inserted indexes shift whole key ranges with
 * moveStoreRange rather than ordering entries by value. findClosest, internalRow and close
 * synchronize on the lock shared with the owner.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.InternalRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

/**
 * A store index backed by the row store.
 */

class IndexCursor extends StoreIndex {

    // storage uses the append format
    private boolean appendMode;

    // true when this index keeps its own entries in storage
    private boolean indexMaintained;

    // descending index, positions are mirrored against the row count
    private boolean inverted;

    // response reused for row filter calls
    private RowFilterResponse filterResponse;

    /**
     * Compared with status bit 8 in locate; when the two differ, a search value of type 16 ends
     * the matched key prefix.
     */
    private boolean invertedLocate;

    // lock shared with the owning data set
    Object lock;

    // key ordinals for all index columns, in index order
    private int[] keyOrdinals;

    // partial key ordinal
    private int partialOrdinal;

    /**
     * Supply row from the latest loadSearchValues; it is handed to the owner's status index when a
     * locate goes beyond the key columns.
     */
    private RowVariant[] searchValues;

    // set when the search key holds the last search column
    private boolean keyComplete;

    // number of locate columns that are index key columns
    private int keyColumnCount;

    // internal row sought by findClosest in sort-as-inserted mode
    private long lastKey;

    // insert position for sort-as-inserted indices, -1 when unset
    private long insertPos = -1;

    // rows are kept in insertion order
    private boolean sortAsInserted;

    /**
     * The owning row set's row storage; when the index storage is this same object, the index
     * keeps no entries of its own, and findPosition looks up internal rows through it.
     */
    private RowFormat pageCursor;

    /**
     * Created on pageCursor; key entries and unchanged key values are read through it after the
     * owner reads a row.
     */
    StoreCursor rowCursor;

    /**
     * One-element long supply, created on the first delete and reused to load a row locator into
     * rightBound.
     */
    private RowVariant[] deleteBuffer;

    private StoreDataSet owner;

    /**
     * Binds the index to its storage and owner, resolves the key column ordinals by name through
     * the group, and decides which index behaviours apply.
     */
    IndexCursor(DataSetGroup group, StoreDataSet owner, RowFormat storage,
                String tag, RowFilterListener listener,
                SortDescriptor desc, int currentRow, int modifiedRow ) {

        super(owner, currentRow, modifiedRow );

        this.owner = owner;
        this.lock = owner;

        rowStore = storage;
        // A fresh cursor on the index storage, used as the key buffer for every search, delete and
        // write.
        rightBound = storage.createCursor();
        pageCursor = ((AbstractRowSet)owner).cursor;
        rowCursor = pageCursor.createCursor();
        descriptor = desc;
	// Append-format storage is recognised by this format type; it turns off mirrored positions and
	// is passed to each addStore write.
	appendMode = (storage.formatType == -16381);
        sortAsInserted = descriptor != null && descriptor.isSortAsInserted();


        // With no descriptor there are no key ordinals, so moveRow skips clamping to the key range
        // and moveStoreRange treats the whole store as one range.
        String[] keys = descriptor==null ? new String[]{} : descriptor.getKeys();
        keyOrdinals = new int[keys.length];
        // The group is opened before its columns are looked up by key name.
        group.open();
        for (int i = 0; i < keys.length; ++i)
            keyOrdinals[i] = group.getColumn(keys[i]).getOrdinal();

        indexName = tag;
        rowFilterListener = listener;

        // Append storage is never mirrored, even when the descriptor is descending.
        inverted = descriptor!=null && descriptor.isDescending() && !appendMode;
        // keep own index entries unless the storage is the data set's row storage
        indexMaintained = storage != pageCursor &&
            (!inverted || descriptor.getIndexName()!= null );

        // unique indexes make the owner check for duplicates
        if (descriptor!=null && descriptor.isUnique())
            owner.checkUnique = true;

        // create workspace for filter supply
        if (rowFilterListener != null || indexName != null )
            filterResponse = new RowFilterResponse();

        // No locate has run yet, so findPosition starts with the key not treated as complete.
        keyComplete = false;
    }

    /**
     * Moves the entry at position row by offset, keeping it inside the store and inside its key
     * range, and returns the offset actually applied, or 0 when nothing moves.
     */
    public long moveRow(long row, long offset) {
        long target = row + offset;
        // A target past the end is clamped to the last position: with store position 8, row 5 and
        // offset 10, the target 15 becomes offset 2, which is position 7.
        if (target >= rowStore.getPosition()) {
            offset = rowStore.getPosition() - row - 1;
        }
        // A target before the start is clamped to position 0 by setting offset to -row.
        if (target < 0) {
            offset = -row;
        }
        long newRow = row + offset;
        rowStore.seekRow(row);
        if (keyOrdinals.length > 0) {
            // clamp the move to the range found for the row's key
            rightBound.copyKeyFrom(rowStore.currentEntry);
            // The fetch in the direction of the move finds the bound of the key range; a target
            // beyond it is pulled back to that bound, so row 5 with offset -3 and a range starting
            // at 4 gives offset -1.
            if (newRow < row) {
                findByDirection(true);
                if (newRow < rowStore.currentRowNumber) {
                    offset = rowStore.currentRowNumber - row;
                }
            } else {
                findByDirection(false);
                if (newRow > rowStore.currentRowNumber) {
                    offset = rowStore.currentRowNumber - row;
                }
            }
        }
        // The entry is removed and added again at row+offset, with insertPos set to the target
        // only for that addStore call and then reset to -1.
        if (offset != 0) {
            rowStore.seekRow(row);
            // The internal row is saved before deleteStore, because adding the entry again needs
            // it.
            long internal = rowStore.currentValue;
            rightBound.getStoredPosition();
            rowStore.currentEntry.copyTo(rightBound);
            // The key bytes are copied out first, since deleteStore can copy the current entry
            // into rightBound.
            byte[] key = new byte[((Cursor) rightBound).keyLength];
            System.arraycopy(((Cursor) rightBound).keyBytes, 0, key, 0, key.length);
            deleteStore(rowStore.currentValue);
            rightBound.setKeyBytes(key);
            insertPos = row + offset;
            addStore(internal);
            insertPos = -1L;
            return offset;
        }
        return 0L;
    }

    /**
     * Sets the target position for the next addStore on a sort-as-inserted index; a value of -1 or
     * one past the store position makes the entry go at the end.
     */
    public void setInsertPos(long insertPos) {
        this.insertPos = insertPos;
    }

    /**
     * Checks a unique index for a stored duplicate of the supplied key values.
     */
    public final void uniqueCheck(long row, RowVariant[] supply, boolean storeChange) {
        if (descriptor == null || !descriptor.isUnique())
            return;

        // check for a value needing a uniqueness check
        for (int ii = 0; ii < keyOrdinals.length; ii++) {
            // The check runs only once, for the first changed key column; the outer loop breaks
            // after it.
            if (supply[keyOrdinals[ii]].changed) {

                // fill unassigned key values from the stored row
                for (int jj = 0; jj < keyOrdinals.length; jj++) {

                RowVariant vv = supply[keyOrdinals[jj]];

                // A key value that is neither changed nor set is taken from the stored row.
                if (!vv.changed && vv.getSetType() == 0) {

                    // The stored row is read once; every unchanged key value is then filled in and
                    // the fill loop stops.
                    owner.readRow(row);

                    // copy the supplied values before replacing unchanged ones

                    RowVariant[] temp = new RowVariant[supply.length];
                    // The supply is copied so that the caller's array keeps its own entries.
                    System.arraycopy(supply, 0, temp, 0, supply.length);
                    supply = temp;

                    for (int kk = 0; kk < keyOrdinals.length; ++kk) {
                        int ordinal = keyOrdinals[kk];
                        if (!supply[ordinal].changed) {
                            Variant vvx = rowCursor.getValue(ordinal);
                            RowVariant rvv = new RowVariant(vvx.getType());
                            rvv.setVariant(vvx);
                            supply[ordinal] = rvv;
                        }
                    }

                    break;
                    }
                }

                rightBound.setKey(keyOrdinals, supply);

                // The completed key is searched in the index, and status 513 counts as a match.
                if (rowStore.scanRow(false) == 513) {
                     // A match on another internal row is a duplicate key; a match on the same row
                     // means the key did not really change, so the pending index update is dropped
                     // and the owner's update is cancelled.
                     if (rowStore.currentValue != row)
                        ValidationException.duplicateKey(DataStoreException.getQualifiedName(
                                ((StoreDataSet)owner).schema.getDataSet()),
                            descriptor.getIndexName());
                     else {
                        // the key found belongs to the row itself
                        updatePending = false;
                        owner.cancelUpdate();
                    }
                }
                break;
            }
        }
    }

    /**
     * Tells whether this index was created for the given filter listener.
     */
    public final boolean hasRowFilterListener(RowFilterListener filter) {

        // With no filter, only an index that has neither a name nor a listener matches; otherwise
        // the index name must equal the filter's class name, and the given listener is adopted.
        if (filter == null)
            return (indexName==null && rowFilterListener==null);
        else if (indexName != null && filter.getClass().getName().equals(indexName)) {
            rowFilterListener = filter;
            return true;
        }
        else
            return false;
    }

    public final void dropIndex() {
        // Only an index that keeps its own entries asks its storage owner to drop them, by the
        // schema id.
        if (rowStore!=null && indexMaintained)
            ((RowFormat)rowStore).owner.dropIndex(owner.connection, ((StoreDataSet)owner).schema.id, rowStore);
    }


    /**
     * Set by markForUpdate when an update changes a key column or a filter applies; used by
     * prepareUpdate and updateStore, and cleared by uniqueCheck when the found key belongs to the
     * row itself.
     */
    private boolean updatePending;

    /**
     * Status of the last prefix comparison in findPosition; it is kept when neither comparison
     * branch runs, and locate resets it to 0.
     */
    private int lastStatus;

    /**
     * Index of the last search column in the leading key prefix, or -1 when no prefix is usable.
     */
    private int matchedColumnIndex;

    /**
     * Compares the search key with the entry of the given cursor.
     */
    int findPosition(PageCursor source) {

      // Returns 0 for a match, -2 when the prefix comparison rejects the entry, or the key
      // comparison's ordering; otherwise the match is decided by looking up the entry's internal
      // row in pageCursor.
      int compare = -1;

      // After findClosest sets lastKey in sort-as-inserted mode, entries are compared only by
      // internal row, giving 0 on equality and -1 otherwise.
      if (sortAsInserted && lastKey > -1) {
        return (lastKey == rightBound.readLong(0L)) ? 0 : -1;
      }

      if (keyColumnCount>0) {

        if (matchedColumnIndex >= 0) {
            // The prefix is compared against a copy of the whole source row when the bound is
            // empty, or from the source's last index onward when the bound reaches that far;
            // otherwise the previous status stands.
            if (rightBound.size == 0) {
                lastStatus = rightBound.compareFrom(0, source.copyToBuffer(), 0,
                source.getRowSize() );
            }
            else if (rightBound.size >= source.lastIndex) {
                lastStatus = rightBound.compareFrom(source.lastIndex, source.data, source.sourcePos,
                    source.itemLength );
            }

            // Unless the status is 513 or has both bits of 0x300 set, the entry is rejected.
            if (lastStatus != 513 && (lastStatus & 0x300) != 768)
                return -2;

            // A prefix that covers every locate column, with the key not complete, already makes a
            // match.
            if (!keyComplete && matchedColumnIndex == (locateColumnCount-1))
                return 0;
        }

        // Otherwise the remaining key columns are compared as a key, and a nonzero result is
        // returned as the ordering.
        if (!keyComplete && (matchedColumnIndex < keyColumnCount-1)) {
            compare = rightBound.compareKey(source.copyToBuffer(), 0, ((RecordBuffer)source).start );
            if (compare != 0 )
               return compare;
        }
      }

      // all locate columns are key columns: the key comparison decides
      if (!keyComplete && keyColumnCount==locateColumnCount)
          return compare;
      else
          return pageCursor.lookup(rightBound.readLong(0L));
    }

    public void prepareInsert() {
        // Loads the full entry of the current row into rightBound before an insert, whereas a
        // delete loads only the key.
        if (indexMaintained) {
            rightBound.loadEntry(rowCursor, keyOrdinals);
        }
    }

    public final void prepareDelete() {
        // Loads the key of the row being deleted, so that the following deleteStore in value order
        // can process it.
        if (indexMaintained) {
            rightBound.loadKey(rowCursor, keyOrdinals );
        }
    }

    public final void prepareUpdate() {
        // Runs only when markForUpdate flagged the row; a value-ordered index loads the old key
        // and processes its entry before the row changes, while a sort-as-inserted index leaves
        // all the work to updateStore.
        if (updatePending && !sortAsInserted) {
            long row = 0;
            rightBound.loadKey( rowCursor, keyOrdinals );
	    rowStore.processRow();
        }
    }

    /**
     * Any update counts when a filter is set; otherwise only a changed key column counts, and an
     * index without its own entries never counts.
     */
    public boolean markForUpdate(RowVariant[] row) {
        if (indexMaintained) {
            if (rowFilterListener != null) {
                updatePending = true;
                return true;
            }
            for (int ii=0; ii<keyOrdinals.length; ii++) {
                if (row[keyOrdinals[ii]].changed) {
                    updatePending = true;
                    return true;
                }
            }
        }
        updatePending = false;
        return false;
    }

    public void updateStore(long row) {
        if (updatePending) {
            updatePending = false;

            // A sort-as-inserted entry is deleted and loaded again at the end of the store;
            // otherwise the new entry is written only if the row passes the filter.
            if (sortAsInserted) {
                deleteStore(row);

                rightBound.loadEntry(rowCursor, keyOrdinals);

                loadStore(row);
            }
            else {
                rightBound.loadEntry(rowCursor, keyOrdinals);

                // add the entry only if the row passes the filter
                if (rowFilterListener == null || passesFilter(row)) {
			rowStore.initWrite(rightBound,false);
		}
            }
        }
    }

    /**
     * Determines if the given row satisfies the filter
     * allowing it to be added to the index.
     *
     * @param loc long locator of the table row to filter
     */
    private final boolean passesFilter(long loc) {
        // The stored row is presented through an internal read row, so that the listener sees its
        // stored values; filterResponse is reused across calls.
        InternalRow ir = owner.getInternalReadRow(((StoreDataSet)owner).schema.getDataSet());
        ir.setInternalRow(loc);
        rowFilterListener.filterRow(ir, filterResponse);
        return filterResponse.canAdd();
    }

    private final boolean passesFilterRow() {
        // Filters the owner's pending read row rather than a stored row.
        rowFilterListener.filterRow(owner.pendingReadRow, filterResponse);
        return filterResponse.canAdd();
    }

    public void loadStore(long row) {
        // Writes the entry prepared in rightBound; a sort-as-inserted index places it at the end
        // of the store.
        if (indexMaintained && (rowFilterListener == null || passesFilterRow())) {
            if (sortAsInserted)
                rightBound.setPosition(rowStore.getPosition());
	    rowStore.initWrite(rightBound,false);
        }
    }

    private long moveStoreRange(long insertLoc, boolean deleting) {
        // moves the rows of the current key range and
        // returns the insert position that was set

        long insertPos = this.insertPos;
        long startLoc;
        long endLoc;

        // find out copy range
        if (keyOrdinals.length > 0) {

            // The end offset is saved, and the bound is trimmed to the key so that both ends of
            // the key range can be fetched, then the offset is restored.
            int savePos = ((Cursor)rightBound).endOffset;
            rightBound.trimToKey();
            // ret is the status of the first fetch, and startLoc and endLoc are the positions of
            // the two range ends.
            int ret = rowStore.fetchRowSafe(false);
            startLoc = rowStore.currentRowNumber;
            rowStore.fetchRowSafe(true);
            endLoc = rowStore.currentRowNumber;
            ((Cursor)rightBound).endOffset = savePos;

            // On insert, endLoc moves one past the range and insertLoc becomes relative to
            // startLoc, falling back to endLoc when out of range: startLoc 10 and endLoc 14 give
            // 15, and insertLoc 12 gives 2.
            if (ret != 0 && !deleting) {
                ++endLoc;
                insertLoc -= startLoc;
                if (insertLoc < 0 || insertLoc > endLoc)
                    insertLoc = endLoc;
                if (insertLoc > endLoc) {
                    endLoc = startLoc;
                }
            }
        }
        else {
            // Without key columns, the range runs from insertLoc to one past the store position.
            endLoc = rowStore.getPosition() + 1;
            rowStore.seekRow( insertLoc );
            startLoc = insertLoc;
        }
        // A deletion first processes the current entry.
        if (deleting) rowStore.processRow();


        // Rows are copied only for a non-empty range or a deletion, and a deletion passes
        // Long.MAX_VALUE as the target.
        if (startLoc !=endLoc || deleting) {
            // copy the rows of the range
            if (deleting)
                rowStore.copyRows( startLoc, endLoc, Long.MAX_VALUE );
            else
                rowStore.copyRows( startLoc, endLoc, insertLoc  );
        }
        // Returns the insertPos captured on entry, not the adjusted insertLoc.
        return insertPos;
    }

    public boolean addStore(long row) {
        // Returns the result of initWrite, or false when the index keeps no entries or the filter
        // rejects the row.
        if (indexMaintained && (rowFilterListener == null || passesFilterRow())) {
            if (sortAsInserted) {
                // An insertPos set inside the store shifts the key range to open a slot; otherwise
                // the entry goes at the end.
                if (insertPos > -1 && insertPos <= rowStore.getPosition())
                    rightBound.setPosition(moveStoreRange(insertPos, false));
                else
                    rightBound.setPosition(rowStore.getPosition());
            }
            return rowStore.initWrite(rightBound, appendMode);
        }
        return false;
    }

    public void delete(long row) {
        // Loads the row locator into rightBound as a one-value key and processes it, whatever
        // indexMaintained is.
        if (deleteBuffer == null) {
            deleteBuffer = new RowVariant[1];
            deleteBuffer[0] = new RowVariant(Variant.LONG);
        }
	deleteBuffer[0].setLong(row);
	rightBound.loadValues(deleteBuffer,0,1);
        rowStore.processRow();
    }

    public void deleteStore(long row) {
        if (indexMaintained) {
            // A sort-as-inserted entry is found by its internal row and removed by shifting its
            // range; other indexes process the entry that prepareDelete loaded.
            if (sortAsInserted) {
                findClosest(row, rowStore.currentRowNumber);
                // Nothing is removed when the internal row is not found.
                if (rowStore.currentValue == row) {
                    rowStore.currentEntry.copyTo(rightBound);
                    moveStoreRange(rightBound.getStoredPosition(), true);
                }
            }
	    else rowStore.processRow();
        }
    }

    public final boolean isInverted() {
        return inverted;
    }

    public final boolean isIndexMaintained(){
        return indexMaintained;
    }

    public boolean isMaintained() {
        // Always true, unlike isIndexMaintained, which tells whether the index keeps entries of
        // its own.
        return true;
    }

    /**
     * Release all resources.
     */
    public void close() {
        // The storage is disposed and cleared while holding the lock shared with the owner, so no
        // other synchronized call uses it meanwhile.
        synchronized (lock) {
            rowStore.dispose();
            rowStore = null;
        }
    }

    private final long locateInIndex(long row, int status, int startCol, int endCol) {
        // Searches from row with status after loading the key search values; when locate columns
        // go beyond the key, the owner's status index also gets the full supply and the search
        // mode.
        rightBound.reset();

	if (startCol > endCol+1) {
	    int sortColCount = -1;
	}


        rightBound.setSearchValues(columnOrdinals, null, keyVariants, 0, columnOrdinals.length, false);

        // With the key not complete and every locate column a key column, the key values alone
        // drive the search.
        if (!keyComplete && startCol==locateColumnCount) {
            return rowStore.search(rightBound, row, status, this );
        }

        ((StoreDataSet)owner).statusIndex.loadSearchValues(
            locateColumns, searchValues);

        ((StoreIndex)((StoreDataSet)owner).statusIndex).leftBound.setSearchMode(status, partialOrdinal);

        return rowStore.search(rightBound, row, status, this );
    }

    private final int findByDirection(boolean nextInIndex) {
        // Fetches with the inverse of nextInIndex, leaving rowStore on the found entry, and
        // returns the fetch status.
        return rowStore.fetchRowSafe(!nextInIndex);
    }


    /**
     * Locates a row by the loaded search values and returns
     * its position, or -1 when none is found.
     */
    public long locate(long row, int status) {

        // A row beyond the store position cannot be located.
        if (row > rowStore.getPosition())
            return -1;

        if (inverted) {
            // For a mirrored index the start row is mirrored, so with position 10 row 2 becomes 7,
            // and the direction bits 0x40/0x20 and 2/4 are swapped; a found row is mirrored back
            // at the end.
            row = rowStore.getPosition() - 1 - row;
            // convert search instructions for the mirrored order
            if ((status & 0x40) != 0)
                status = (status & ~0x40) | 0x20;
            else if ((status & 0x20) != 0)
                status = (status & ~0x20) | 0x40;

            if ((status & 2) != 0)
                status = (status & ~2) | 4;
            else if ((status & 4) != 0)
                status = (status & ~4) | 2;
        }

        boolean invertedLastFirst = ((status & 8) != 0) == invertedLocate;

        lastStatus = 0;
        // The prefix starts as every key search column and is cut at the first one out of key
        // order, or at a type 16 value under the bit 8 rule; for example ordinals {0,1,3} give 1.
        matchedColumnIndex = columnOrdinals.length-1;
        for (int ii = 0; ii < columnOrdinals.length; ++ii) {
            if (columnOrdinals[ii] != ii || (!invertedLastFirst && keyVariants[ii].getType() == 16 ) ) {
                matchedColumnIndex = ii-1;
                break;
            }
        }

        partialOrdinal = -1;

        // A partial locate column gives its ordinal to the search mode, and then the prefix is
        // dropped unless it covers every locate column.
        if (locatePartialIndex>-1)
           partialOrdinal = locateColumns[locatePartialIndex].getOrdinal();

        // a partial match needs all locate columns in the key prefix
        if (locatePartialIndex != -1 && locateColumnCount != matchedColumnIndex+1)
           matchedColumnIndex = -1;

        rightBound.setSearchMode( status, partialOrdinal);

        keyComplete = false;
        // Only status bit 1 allows the key to be treated as complete.
        if ((status & 1) != 0 && columnOrdinals.length>0) {
            // the key holds the last search column
            if (rightBound.hasColumn(columnOrdinals[columnOrdinals.length-1]))
                keyComplete = true;
        }

        long resultRow = -1;
        // Status bits 2 and 4 search the index directly; other locates first fetch by the matched
        // prefix.
        if ((status & 2) != 0) {
            resultRow = locateInIndex(row, status, keyColumnCount, matchedColumnIndex);
        }
        else if ((status & 4) != 0) {
            resultRow = locateInIndex(row, status, keyColumnCount, matchedColumnIndex);
        }

        else {
            // Bit 0x40 reverses the fetch direction unless 0x20 is also set.
            boolean indexDirection = (status & 0x40) == 0;
            if ((status & 0x20) != 0) {
                indexDirection = true;
            }

            // Without a usable prefix, the whole search runs in the index.
            if (matchedColumnIndex == -1) {
                 resultRow = locateInIndex(row, status, keyColumnCount, matchedColumnIndex);
            }
            else {
                // Only the matched prefix values are loaded, with the reverse flag opposite to the
                // fetch direction.
                rightBound.setSearchValues(columnOrdinals, null, keyVariants, 0,
                        matchedColumnIndex+1, !indexDirection);

                int result = findByDirection(indexDirection);

                // When the prefix covers every locate column, a matching fetch gives the answer,
                // refined by a full search when the key is complete; otherwise a match only gives
                // the start row for a search on the remaining columns.
                if (locateColumnCount == matchedColumnIndex + 1) {
                    if (result == 513 || (result & 0x300) == 768)
                        resultRow = rowStore.currentRowNumber;
                    if (keyComplete)
                        resultRow = locateInIndex(rowStore.currentRowNumber, status, keyColumnCount, matchedColumnIndex );
                }
                else {
                    if (result == 513 || (result & 0x300) == 768)
                        resultRow = locateInIndex(rowStore.currentRowNumber, status, keyColumnCount, matchedColumnIndex );
                }
            }
        }

        if (inverted && resultRow > -1)
            return rowStore.getPosition() - 1 - resultRow;
        else
            return resultRow;
    }

    /**
     * Identify the key columns to use and construct the records that
     * participate in the locate process.
     */
    public final void loadSearchValues(Column[] keys, RowVariant[] supply ) {

        // When the row set has a projection, the supply first goes through applyRestructure.
        if (((AbstractRowSet)owner).projection != null)
            supply = owner.applyRestructure(supply);

        // Clearing lastKey makes findPosition compare by key again rather than by internal row.
        if (sortAsInserted )
            lastKey = -1;

        searchValues = supply;

        int cnt = 0;

        // count the locate columns that are key columns
        for (int ii = 0; ii < locateColumnCount; ++ii) {
            int ordinal = keys[ii].getOrdinal();

            for (int jj = 0; jj < keyOrdinals.length; ++jj) {
                if (keyOrdinals[jj] == ordinal) {
                    ++cnt;
                    break;
                }
            }
        }

        keyColumnCount = cnt;

        // The arrays are reallocated only when the count changes, so repeated locates on the same
        // number of columns reuse them.
        if (columnOrdinals == null || columnOrdinals.length != cnt) {
             columnOrdinals = new int[cnt];
             keyVariants = new RowVariant[cnt];
        }

        cnt = 0;

        // map each key locate column to its key position and search value
        for (int ii = 0; ii < locateColumnCount; ++ii) {
            int ordinal = keys[ii].getOrdinal();

            for (int jj = 0; jj < keyOrdinals.length; ++jj) {
                if (keyOrdinals[jj] == ordinal) {
                    // Stores the position within the index key, not the column ordinal: with key
                    // columns (B, A), a locate on A stores 1.
                    columnOrdinals[cnt] = jj;
                    keyVariants[cnt] = supply[ordinal];
                    cnt++;
                    break;
                }
            }
        }
        sortByOrdinal();
    }


    /**
     * Positions on the given internal row and returns its position.
     */
    public long findClosest(long match) {
        synchronized (lock) {
            // Returns the position of the given internal row, mirrored for inverted indexes.
            findClosest(match, rowStore.currentRowNumber);
            if (inverted) {
                return rowStore.getPosition() - 1 - rowStore.currentRowNumber;
            }
            return rowStore.currentRowNumber;
        }
    }

    /**
     * Locate the closest matching value, either the existing value, or the next value.
     */
    public long findClosest(long match, long referenceRow) {
        synchronized (lock) {

            // referenceRow comes in the caller's order and is mirrored into store order.
            if (inverted)
                referenceRow = rowStore.getPosition() - 1 - referenceRow;

            // empty index
            if (rowStore.getPosition() < 1) {
                // An empty index reports position 0 and internal row 0.
                internalRow = 0;
                return 0;
            }

            // The first attempt seeks near referenceRow; its row and block state are saved so that
            // a failed search can restore them.
            rowStore.seekTo(match, referenceRow);
            long row = rowStore.currentRowNumber;
            internalRow = rowStore.currentValue;

            if (internalRow != match) {
          int pos = rowStore.blockIndex;
          long blockRow = rowStore.blockStartRow;

          // Setting lastKey makes findPosition match on the internal row, so the search lands on
          // the entry itself.
          if (sortAsInserted) {
              // search the entry of the internal row
              lastKey = match;
              rowStore.search(rightBound, 0, 32, this);
              ((AbstractRowSet)owner).cursor.seekTo(match, 0);
              if (rowStore.currentValue == match) {
                internalRow = rowStore.currentValue;
                referenceRow = rowStore.currentRowNumber;
                return referenceRow;
              }
              }
              else {
            // find the key of the row in the row format
            ((AbstractRowSet)owner).cursor.seekTo(match, 0);
                // The row's key is read from its stored row and searched, and the result counts
                // only when it is the same internal row.
                if (((AbstractRowSet)owner).cursor.currentValue == match) {
              owner.readRow(match);
              rightBound.loadKey(rowCursor, keyOrdinals);
              if (rowStore.scanRow(false) == 513 &&
                  rowStore.currentValue == match) {
            internalRow = rowStore.currentValue;
            if (inverted) referenceRow = rowStore.getPosition() - 1 - rowStore.currentRowNumber;
            else referenceRow = rowStore.currentRowNumber;
                        return referenceRow;
              }
            }
              }

              // the row was not found, restore the position
              // from before the search
          rowStore.currentValue = internalRow;
          // After a failed search, the position fields go back to the seek result, so the store is
          // left where the seek placed it.
          rowStore.currentRowNumber = row;
          rowStore.blockIndex = pos;
          rowStore.blockStartRow = blockRow;
            }

            if (inverted)
                return rowStore.getPosition() - 1 - row;
            else
                return row;
        }
    }

    /**
     * Returns the internal row at the given position.
     */
    public final long internalRow(long row) {
        synchronized (lock) {
            // Maps a position, mirrored for inverted indexes, to the internal row stored there,
            // and caches that row in internalRow.
            if (inverted) row = rowStore.getPosition() - 1 - row;
            rowStore.seekRow(row);
            internalRow = rowStore.currentValue;
            return internalRow;
        }
    }
}
