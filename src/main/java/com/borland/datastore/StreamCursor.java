/*
 * Keeps an ordered set of rows in a tree of pages whose root page number is rowType, and supports
 * inserting, updating, removing, copying and positioning on those rows. The root page holds a
 * small header with the row count (dataLength), the tree level count (nestingDepth) and, when row
 * ids are stored, the next row-id base. Each change follows the same pattern. beginOperation sets
 * busy, the work descends from the root through pageState (a PageNavigator) and rowSet (a
 * PageRowReader), and busy is cleared only on success. A finally block then calls markModified if
 * the operation aborted. The last position found is cached in currentRowNumber, currentValue,
 * blockIndex and blockStartRow, and is trusted only while validGeneration equals generation, so
 * every structural change bumps generation. Redo logging happens only when store is non-null,
 * which init arranges only if the owner's log is enabled.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

/**
 * Fields such as modCount, store, label, accessMode and finished are not declared here and are
 * inherited from CursorBase or its supertypes.
 */
class StreamCursor extends CursorBase {
    int columnCount;
    /**
     * Chosen in init from the owner header; it selects the wider header layout (every header
     * offset shifted by 2) and makes loadHeader read a high row-count word from offset 19.
     */
    boolean hasStoredRows;
    /**
     * Stays -1 unless init finds a row-id column, in which case it holds that column's index minus
     * the hidden column count; reopen, assignRowId and deleteAt take their row-id paths only when
     * it is above -1.
     */
    int nullableColumnIndex;
    /**
     * Reentrancy guard: beginOperation throws streamBusy if it is already set, and each operation
     * clears it as its last successful step, so a finally block that still sees it set knows the
     * operation aborted.
     */
    private boolean busy;
    int pageCount;
    int storageType;
    boolean cacheEnabled;
    /**
     * Tells releaseCursor that the root header must be written back; set by most writes and
     * cleared after writeHeader or on refresh and reopen.
     */
    private boolean modified;
    int generation;
    /**
     * The cached position (currentRowNumber, currentValue, blockIndex, blockStartRow) is trusted
     * only while this equals generation; code drops the cache by setting it to generation - 1 or
     * by bumping generation.
     */
    private int validGeneration;
    private int lastModCount;
    /**
     * prepare and prepareRow compare this with modCount, together with lastModCount against the
     * reader's row offset, to skip repositioning when nothing has moved.
     */
    private int lastGeneration = -1;
    /**
     * Row id at the cached position; -1 marks no position, and 0 is used when the stream is empty.
     */
    long currentValue;
    int currentModCount;
    long currentRowNumber;
    int rowIndex;
    /**
     * Ordinal of the first row in leaf page blockIndex, so seekRow and seekTo can rescan a leaf
     * from its start without descending from the root.
     */
    long blockStartRow;
    int blockIndex;
    private boolean allowWrite;
    private boolean inPlaceUpdate;
    /**
     * Row count added to each parent slot on the descent path of an insert: 1 for a single row, or
     * the count given to attach or insertAt.
     */
    private long pendingDelta;
    boolean appendMode;
    /**
     * Row-count change reported by pageState.storeSplit during a recursive update; performUpdate
     * subtracts it from the stream's row count, and updateRows repeats its first pass while it is
     * nonzero.
     */
    private long batchDelta;
    private boolean changed;
    private boolean inTransaction;
    private boolean inRecursiveUpdate;
    int batchCount;
    /**
     * Level count of the page tree, stored as a short at getRowOffset in the root header; 0 and 1
     * both make removeRow rebuild the root directly.
     */
    int nestingDepth;
    boolean hasNullColumn;
    /**
     * Row ids handed out above baseRowNumber but not yet written to the header; advanceRowPointer
     * folds them into baseRowNumber and resets this to 0.
     */
    private int pendingCount;
    /**
     * Highest row id known to the cursor, never lowered below baseRowNumber by reopen, deleteAt or
     * advanceRowPointer.
     */
    long maxRowNumber;
    long baseRowNumber;
    boolean isTemporary;
    private boolean hasLongRowIds;
    int maxDepth;
    PageTable rowChain;
    /**
     * Total number of rows in the stream, kept as a low 32-bit word at the header offset plus a
     * high word at offset 19; getPosition and setPosition expose it.
     */
    private long dataLength;
    RowCursor tempBuffer;
    RowCursor buffer;
    int rowType;
    RowFormat rowFlags;
    PageRowReader rowSet;
    PageNavigator pageState;
    PageStore owner;
    DataSetHandle dataSetHandle;

    /**
     * Returns 10 for the wide layout and 8 otherwise; getPageSize gives the same values.
     */
    static final int getRowSize(final boolean b) {
        if (b) {
            return 10;
        }
        return 8;
    }

    /**
     * Returns 6 for the wide layout and 4 otherwise.
     */
    static final int getFlagSize(final boolean b) {
        if (b) {
            return 6;
        }
        return 4;
    }

    static final int getPageSize(final boolean b) {
        return getRowSize(b);
    }

    /**
     * One byte past the slot size, so 52 for the wide layout and 50 otherwise.
     */
    static final int getHeaderSize(final boolean b) {
        return getSlotSize(b) + 1;
    }

    /**
     * Header end: the depth short at getRowOffset plus its 2 bytes, giving 49 + 2 = 51 wide or 47
     * + 2 = 49 narrow; reset truncates the root page to this length.
     */
    static final int getSlotSize(final boolean b) {
        return getRowOffset(b) + 2;
    }

    static final int getFlagOffset(final boolean b) {
        if (b) {
            return 37;
        }
        return 35;
    }

    /**
     * The header fields are contiguous: the row-count int at 35 ends at 39, where the 8-byte
     * row-id base starts, and that ends at 47, where the depth short starts (37, 41, 49 in the
     * wide layout).
     */
    static final int getRowOffset(final boolean b) {
        if (b) {
            return 49;
        }
        return 47;
    }

    static final int getLengthOffset(final boolean b) {
        if (b) {
            return 41;
        }
        return 39;
    }

    static final int getHeaderOffset(final boolean b) {
        if (b) {
            return 37;
        }
        return 35;
    }

    /**
     * Creates an empty stream at the location given by properties. init must run first because it
     * builds pageState, which beginOperation and the rest of the method use.
     */
    void open(final StreamProperties properties, final LogContext context) {
        this.baseRowNumber = properties.baseRowId;
        // Set before any page work so that releaseCursor writes this new header even if nothing
        // else is changed later.
        this.modified = true;
        this.init(properties, context);
        this.beginOperation();
        try {
            this.pageState.setLocation(properties.locationPage, properties.locationOffset);
            this.pageState.initPage(this.rowType, true, true);
            // The zero header values are logged first and then packed into the page bytes, so a
            // replay can rebuild the same empty header.
            if (context != null) {
                context.log.logInt(this.pageState.page, getHeaderOffset(this.hasStoredRows), 0);
                context.log.logInt(this.pageState.page, 19, 0);
                context.log.logShort(this.pageState.page, getRowOffset(this.hasStoredRows), (short) 0);
            }
            this.dataLength = 0L;
            this.nestingDepth = 0;
            Packer.packInt(this.pageState.data, getHeaderOffset(this.hasStoredRows), 0);
            Packer.packInt(this.pageState.data, 19, 0);
            Packer.packShort(this.pageState.data, getRowOffset(this.hasStoredRows), 0);
            if (this.hasLongRowIds) {
                if (context != null) {
                    context.log.logLong(this.pageState.page, getLengthOffset(this.hasStoredRows), 0L);
                }
                Packer.packLong64(this.pageState.data, getLengthOffset(this.hasStoredRows), 0L);
                this.baseRowNumber = 0L;
            }
            this.pageState.page.initialize();
            this.pageState.page.markNew();
            this.busy = false;
        }
        finally {
            if (this.busy) {
                this.markModified();
            }
        }
    }

    /**
     * Flags the redo log as failed after an operation aborted part-way; does nothing when the
     * cursor has no log.
     */
    private final void markModified() {
        if (this.store != null && this.store.log != null) {
            this.store.log.failed = true;
        }
    }

    /**
     * Forgets the cached position: currentPage -1 makes the navigator forget its page, and bumping
     * generation makes validGeneration stale.
     */
    final void clearPosition() {
        if (this.pageState != null) {
            this.pageState.currentPage = -1;
        }
        ++this.modCount;
        ++this.generation;
        this.currentValue = -1L;
    }

    /**
     * Reacts to event codes from outside: 1 saves the header through releaseCursor without saving
     * the attached stream, 3 and 4 reload the header and, for a writable buffer, ask the owner to
     * reload. Any other code is ignored. It throws streamBusy if an operation is in progress.
     */
    void onEvent(final int event) {
        if (this.busy) {
            DataStoreException.streamBusy(this.label);
        }
        switch (event) {
            case 1: {
                if (this.pageState != null) {
                    this.releaseCursor(false);
                }
                break;
            }
            case 3:
            case 4: {
                this.refresh(event);
                if (!((Cursor) this.buffer).readOnly) {
                    this.owner.reload(this.store, this);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Rereads the header from the root page, drops the cached position and marks the header clean.
     * It then passes the same event down the attached cursor chain.
     */
    final void refresh(final int event) {
        this.pageState.moveTo(this.rowType);
        this.loadHeader(this.pageState.data);
        this.clearPosition();
        this.modified = false;
        final AttachedStream attached = ((Cursor) this.buffer).attached;
        if (attached != null && attached.cursor != null) {
            attached.cursor.onEvent(event);
        }
    }

    /**
     * Decodes the header fields that open and reset write: row count, depth and, with stored row
     * ids, the row-id base.
     */
    private final void loadHeader(final byte[] array) {
        this.dataLength = Packer.unpackInt(array, getHeaderOffset(this.hasStoredRows));
        if (this.hasStoredRows) {
            // the high word of the row count is stored separately at offset 19
            this.dataLength = (this.dataLength & 0xFFFFFFFFL) | ((long) Packer.unpackInt(array, 19) << 32);
        }
        this.nestingDepth = Packer.unpackShort(array, getRowOffset(this.hasStoredRows));
        if (this.hasLongRowIds) {
            this.baseRowNumber = Packer.unpackLong64(array, getLengthOffset(this.hasStoredRows));
        }
    }

    /**
     * Attaches to an existing stream. The root page must be current before loadHeader, because it
     * reads pageState.data.
     */
    void reopen(final StreamProperties properties, final LogContext context) {
        this.modified = false;
        this.init(properties, context);
        this.pageState.moveTo(properties.rowType);
        this.loadHeader(this.pageState.data);
        // With a row-id column, maxRowNumber becomes one past the id of the last row, and never
        // less than baseRowNumber. For example, 5 rows whose last row has id 41, with base 30,
        // give 42.
        if (this.nullableColumnIndex > -1) {
            if (this.dataLength == 0L) {
                this.maxRowNumber = this.baseRowNumber;
            }
            else {
                this.seekRow(this.dataLength - 1L);
                this.maxRowNumber = this.currentValue + 1L;
                if (this.maxRowNumber < this.baseRowNumber) {
                    this.maxRowNumber = this.baseRowNumber;
                }
            }
        }
        // The navigator's location is read from the root page itself, as an int at offset 11 and a
        // short at offset 15.
        this.pageState.setLocation(Packer.unpackInt(this.pageState.data, 11), Packer.unpackShort(this.pageState.data, 15));
    }

    /**
     * Derives the row layout and builds the helper objects from properties. It throws rowTooLarge
     * when the key and non-key column sizes together exceed DataStore.maxRowSize for this owner.
     */
    protected void init(final StreamProperties properties, final LogContext context) throws DataStoreException {
        ++this.modCount;
        this.owner = properties.pageStore;
        // store stays null when the owner's log is disabled, and every logging branch in this
        // class tests store for null.
        if (!this.owner.logDisabled) {
            this.store = context;
        }
        this.label = properties.name;
        this.accessMode = properties.accessMode;
        this.pageCount = properties.pageCount;
        this.storageType = properties.storageType;
        this.hasLongRowIds = DataStore.hasRowIds(this.storageType);
        this.hasStoredRows = this.owner.header.hasLongCounts();
        this.rowType = properties.rowType;
        this.allowWrite = true;
        // Only these two labels turn off allowWrite, which isFlagged returns.
        if (this.label != null && (this.label.equals("/SYS/USERS") || this.label.equals("/SYS/USERS.NEW"))) {
            this.allowWrite = false;
        }
        final ColumnStorage[] storage = properties.columnStorage;
        this.rowChain = this.owner.pageTable();
        this.maxDepth = this.owner.levelCount() - 1;
        int keyLength = 0;
        int index;
        // Key columns come first in storage: keyLength sums the first keyColumnCount sizes, and
        // rowLength continues the same index over the rest.
        for (index = 0; index < properties.keyColumnCount; index++) {
            keyLength += storage[index].size();
        }
        int rowLength = keyLength;
        for (; index < storage.length; index++) {
            rowLength += storage[index].size();
        }
        this.isTemporary = ((properties.flags & 0x8) != 0x0);
        if (rowLength > DataStore.maxRowSize(this.owner, this.isTemporary, this.hasLongRowIds)) {
            DataStoreException.rowTooLarge();
        }
        // The extra null column is used only without stored row ids, with storageType other than
        // -16379, and with flag bits 0x28 both clear.
        this.hasNullColumn = (!this.hasLongRowIds && this.storageType != -16379 && (properties.flags & 0x28) == 0x0);
        this.rowSet = new PageRowReader(keyLength, rowLength, this.hasNullColumn, this.hasStoredRows);
        this.rowFlags = new RowFormat(keyLength, rowLength, this.storageType == -16377 || this.storageType == -16381, properties.hasInternalRow(), this.hasNullColumn, this.hasStoredRows);
        this.pageState = new PageNavigator(properties, this, this.rowSet, this.rowFlags, this.maxDepth, 0);
        if (!this.isTemporary && properties.listener != null) {
            properties.listener.attach(this);
        }
        this.nullableColumnIndex = -1;
        // Here ordinals come from the column source, looked up by column name, and the last
        // storage entry is skipped when properties carry an internal row.
        if (this.storageType == -16377 && properties.columnSource != null) {
            int count = storage.length;
            if (properties.hasInternalRow()) {
                --count;
            }
            for (int column = 0; column < count; ++column) {
                storage[column].setOrdinal(properties.columnSource.findColumn(properties.columns[column].getColumnName()).getOrdinal());
            }
        }
        else {
            // Otherwise each storage entry gets its array position as ordinal, and a row-id column
            // sets nullableColumnIndex.
            for (int column = 0; column < storage.length; ++column) {
                final ColumnStorage columnStorage = storage[column];
                columnStorage.setOrdinal(column);
                if (columnStorage.isRowIdColumn()) {
                    this.nullableColumnIndex = column - properties.hiddenColumnCount;
                }
            }
        }
        final StringEncoder stringEncoder = new StringEncoder();
        final StringDecoder stringDecoder = new StringDecoder(!this.hasLongRowIds);
        this.tempBuffer = new RowCursor(this, keyLength, properties.keyColumnCount, storage, properties.collation, this.rowSet, rowLength, properties.listener, stringEncoder, stringDecoder, this.storageType, properties.hiddenColumnCount);
        // buffer is built from tempBuffer and its rowData, so the two RowCursor objects are given
        // the same row data object.
        this.buffer = new RowCursor(this.tempBuffer, ((Cursor) this.tempBuffer).rowData);
    }

    StreamCursor(final StreamProperties properties, final LogContext context) {
        // With generation at its int default of 0, -1 means no cached position counts as valid
        // until a seek sets it.
        this.validGeneration = -1;
        this.reopen(properties, context);
    }

    StreamCursor() {
        this.validGeneration = -1;
    }

    final void close() {
        this.finish();
        this.dispose();
    }

    /**
     * Finishes the attached stream first, unless bit 0x4 of the buffer's open flags is set. It
     * then hands the root page to owner.freePage and marks the cursor finished.
     */
    final void finish() {
        final AttachedStream attached = ((Cursor) this.buffer).attached;
        if (attached != null && (((Cursor) this.buffer).openFlags & 0x4) == 0x0) {
            attached.prepare();
            attached.cursor.finish();
        }
        this.owner.freePage(this.rowType, this, this.store);
        this.finished = true;
    }

    /**
     * Empties the stream. For a multi-level tree, removeRow is called until it reports completion.
     * A non-empty header then gets row count and row-id base set to 0, and the root page is cut
     * back to the header length.
     */
    final void reset(final boolean clearAttached) {
        if (this.nestingDepth > 0) {
            // removeRow returns false while it has removed a row through the multi-level path, so
            // this loop keeps going until the tree is down to its root.
            while (!this.removeRow()) {}
        }
        if (this.dataLength > 0L) {
            this.beginOperation();
            try {
                this.pageState.moveTo(this.rowType);
                this.dataLength = 0L;
                this.baseRowNumber = 0L;
                Packer.packInt(this.pageState.data, getHeaderOffset(this.hasStoredRows), 0);
                Packer.packInt(this.pageState.data, 19, 0);
                Packer.packLong64(this.pageState.data, getLengthOffset(this.hasStoredRows), 0L);
                this.pageState.page.flags |= ((FilePageStore) this.owner).dirtyFlag;
                this.pageState.truncate(getSlotSize(this.hasStoredRows));
                this.busy = false;
            }
            finally {
                if (this.busy) {
                    this.markModified();
                }
            }
        }
        if (clearAttached && ((Cursor) this.buffer).attached != null) {
            ((Cursor) this.buffer).attached.clear();
        }
    }

    /**
     * Returns true when nothing more is left to remove. With depth 0 or 1 it rebuilds the root as
     * an empty page in place. A deeper tree instead gets its first row processed out through
     * performUpdate, and the method returns false so reset calls it again.
     */
    final boolean removeRow() {
        boolean removed = false;
        ++this.modCount;
        if (this.nestingDepth <= 1) {
            this.beginOperation();
            try {
                this.pageState.moveTo(this.rowType);
                this.markDirty();
                if (this.store != null) {
                    // Logs the erase of everything after the first 9 bytes of the root page, the
                    // part initPage rewrites.
                    this.store.log.logErase(this.pageState.page, 9, this.pageState.end - 9);
                }
                // With one level below the root, the first child and every child listed in the
                // root's entries are freed before the root is rebuilt.
                if (this.nestingDepth == 1) {
                    this.owner.freePage(this.pageState.nextChild(), this, this.store);
                    while (this.rowSet.next()) {
                        this.owner.freePage(this.rowSet.childPage(), this, this.store);
                    }
                }
                this.pageState.initPage(this.rowType, true, true);
                // Bring depth and row count back to 0 by subtracting their current values.
                this.adjustCount(-this.nestingDepth);
                this.moveRowPointer(-this.dataLength);
                this.busy = false;
            }
            finally {
                if (this.busy) {
                    this.markModified();
                }
            }
        }
        else {
            this.seekRow(0L);
        }
        // Still deep and positioned away from the root after seekRow(0): copy that row into the
        // buffer and run the recursive update path on it.
        if (this.nestingDepth > 0 && this.pageState.currentPage != this.rowType) {
            this.buffer.copyFrom(this.buffer, true);
            this.changed = true;
            this.performUpdate();
            if (this.accessMode > 1) {
                this.modified = true;
            }
        }
        else if (((Cursor) this.buffer).attached != null && (((Cursor) this.buffer).openFlags & 0x4) == 0x0) {
            final AttachedStream attached = ((Cursor) this.buffer).attached;
            attached.prepare();
            removed = attached.cursor.removeRow();
        }
        else {
            removed = true;
        }
        return removed;
    }

    /**
     * Searches from the root for the key in buffer and accumulates the ordinal in currentRowNumber
     * through stepWith. The position is cached only for result 513, for results with both 0x300
     * bits set, or, when exact is true, with both 0x101 bits set. An empty stream returns 0 with
     * position 0.
     */
    final int scanRow(final boolean exact) {
        ++this.modCount;
        if (this.dataLength > 0L) {
            this.currentRowNumber = 0L;
            final int stepWith = this.stepWith(this.buffer, this.rowType);
            if (stepWith == 513 || (stepWith & 0x300) == 0x300 || (exact && (stepWith & 0x101) == 0x101)) {
                this.currentValue = this.buffer.getRowId(this.currentRowNumber);
                this.currentModCount = ((RowReader) this.rowSet).rowOffset;
                this.validGeneration = this.generation;
            }
            return stepWith;
        }
        this.currentValue = 0L;
        this.currentRowNumber = 0L;
        return 0;
    }

    /**
     * searching is read by stepWith, which passes it to modeFor to pick the child page during
     * descent; the finally resets it even if the scan throws.
     */
    final int scanRowLocked(final boolean locked) {
        if (locked) {
            try {
                ((Cursor) this.buffer).searching = true;
                return this.scanRow(false);
            }
            finally {
                ((Cursor) this.buffer).searching = false;
            }
        }
        return this.scanRow(false);
    }

    /**
     * Row-id lookup: with rows past the current ordinal, seekTo is tried using that ordinal as a
     * hint; otherwise a key search runs from the root. Returns true only on an exact hit.
     */
    final boolean seekExact(final long rowId) {
        if (this.dataLength > this.currentRowNumber) {
            this.seekTo(rowId, this.currentRowNumber);
            if (this.currentValue == rowId) {
                return true;
            }
        }
        else {
            this.buffer.setRowId(rowId, 0);
            if (this.scanRow(false) == 513) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursive descent for updates and removals. At a leaf the row is stored, and one level above
     * the leaves during a recursive update the leaf split result is taken. At any other page a
     * child is chosen, its slot count is adjusted, the call recurses, and afterwards the slot
     * counts are corrected from what the child reported through pageState.applied and the buffers'
     * overflow.
     */
    private void applyChange(final int mode, final int level) {
        if (this.pageState.leaf) {
            this.pageState.store(this.buffer, this.tempBuffer, mode);
        }
        else if (this.inRecursiveUpdate && level == this.nestingDepth - 1) {
            this.markDirty();
            this.batchDelta = this.pageState.storeSplit(this.buffer, this.tempBuffer, mode, this.changed);
        }
        else {
            final int page = this.pageState.currentPage;
            final boolean deferred = this.buffer.pendingUpdate != null && !this.buffer.pendingUpdate.deferred;
            final int result = this.pageState.locate(this.buffer);
            final int childMode = this.resolveMode(result);
            int slot;
            if (this.inRecursiveUpdate) {
                slot = this.chooseMode(result, 0L);
            }
            else if (deferred) {
                slot = this.chooseMode(result, 0L);
            }
            else {
                this.markDirty();
                slot = this.chooseMode(result, -1L);
            }
            this.pageState.moveTo(modeFor(result, this.pageState, false));
            this.applyChange(childMode, level + 1);
            // In the transaction pass, with both 0x300 bits set and nothing applied, the parent
            // page is revisited, the slot count is restored and the child modeFor gives for 513 is
            // tried. That is the current child, because 513 (0x201) has bit 0x100 clear.
            if (!this.pageState.applied && this.inTransaction && (result & 0x300) == 0x300) {
                this.pageState.moveTo(page);
                this.markDirty();
                this.writeRowSlot(slot, 1L);
                this.pageState.locate(this.buffer);
                final int nextChild = modeFor(513, this.pageState, false);
                if (nextChild > 0) {
                    slot = this.chooseMode(513, -1L);
                    final int nextMode = this.resolveMode(513);
                    this.pageState.moveTo(nextChild);
                    this.applyChange(nextMode, level + 1);
                }
            }
            // During a recursive update the split's row change is charged to this slot.
            if (this.inRecursiveUpdate && this.batchDelta != 0L) {
                this.pageState.moveTo(page);
                this.markDirty();
                this.writeRowSlot(slot, -this.batchDelta);
            }
            if (this.pageState.applied) {
                // The changed row did not fit: any space the buffer marked for release is freed,
                // and a new entry from tempBuffer is inserted here if the lower level overflowed
                // too.
                if (this.buffer.hasOverflow()) {
                    this.pageState.moveTo(page);
                    this.markDirty();
                    if (!this.inRecursiveUpdate && !deferred) {
                        this.writeRowSlot(slot, 1L);
                    }
                    if (this.buffer.releaseLength > 0L) {
                        this.pageState.releaseSpace(this.buffer.releasePosition, this.buffer.releaseLength);
                        this.buffer.releaseLength = 0L;
                    }
                    if (this.tempBuffer.hasOverflow()) {
                        this.pageState.store(this.buffer, null, 0);
                        this.pageState.moveTo(page);
                        this.markDirty();
                        this.pageState.insert(this.tempBuffer, this.tempBuffer, false, false);
                    }
                    else {
                        this.pageState.store(this.buffer, this.tempBuffer, mode);
                    }
                }
                else if (deferred) {
                    this.pageState.moveTo(page);
                    this.markDirty();
                    this.writeRowSlot(slot, -1L);
                }
            }
            else if (!this.inRecursiveUpdate && !deferred) {
                this.pageState.moveTo(page);
                this.markDirty();
                this.writeRowSlot(slot, 1L);
            }
        }
    }

    /**
     * Picks the entry slot for a locate result and adds delta to its count when delta is nonzero.
     * Both 0x104 bits give the fixed slot 31, bit 0x100 alone reserves a new slot, and anything
     * else uses the reader's current position.
     */
    private int chooseMode(final int result, final long delta) {
        int slot;
        if ((result & 0x104) == 0x104) {
            slot = 31;
        }
        else if ((result & 0x100) == 0x100) {
            slot = this.rowSet.reserveSlot();
        }
        else {
            slot = this.rowSet.position;
        }
        if (delta != 0L) {
            this.rowSet.adjust(slot, delta);
        }
        return slot;
    }

    /**
     * Slot count changes after the descent go through pageState.cache rather than through
     * rowSet.adjust, which chooseMode uses.
     */
    private void writeRowSlot(final int slot, final long delta) {
        this.pageState.cache.add(slot, delta);
    }

    /**
     * Repositions to ordinal position and refreshes the buffer's row offsets only when the
     * ordinal, modCount, leaf page or reader row offset differ from the values recorded on the
     * previous call.
     */
    final void prepare(final int position) {
        if (this.currentRowNumber != position || this.lastGeneration != this.modCount || !this.pageState.isValid(this.blockIndex) || this.lastModCount != ((RowReader) ((Cursor) this.buffer).rowData).rowOffset) {
            this.resetPosition((long) position);
            this.buffer.newGen();
            this.buffer.getRowOffsets();
            this.lastGeneration = this.modCount;
            this.lastModCount = ((RowReader) ((Cursor) this.buffer).rowData).rowOffset;
        }
    }

    /**
     * Same as prepare, but keyed by row id and using ensureRow, so it throws when the row is
     * missing.
     */
    final void prepareRow(final long rowId) {
        if (this.currentValue != rowId || this.lastGeneration != this.modCount || !this.pageState.isValid(this.blockIndex) || this.lastModCount != ((RowReader) ((Cursor) this.buffer).rowData).rowOffset) {
            this.ensureRow(rowId);
            this.buffer.newGen();
            this.buffer.getRowOffsets();
            this.lastGeneration = this.modCount;
            this.lastModCount = ((RowReader) ((Cursor) this.buffer).rowData).rowOffset;
        }
    }

    /**
     * Descends through descend() to the leaf holding pageState.rowIndex and then checks the five
     * rows around the target ordinal for rowId. With remaining starting at rowIndex + 1 and
     * falling by one per row, rows are compared while remaining runs from 2 down to -2, which are
     * ordinals currentRowNumber - 2 through currentRowNumber + 2.
     */
    private void seekInBlock(final int page, final RowCursor cursor, final long rowId) {
        this.pageState.moveTo(page);
        if (this.pageState.leaf) {
            this.blockIndex = page;
            this.blockStartRow = this.currentRowNumber - this.pageState.rowIndex;
            long remaining = this.pageState.rowIndex + 1L;
            boolean checkFirst = this.hasLongRowIds;
            while (this.rowSet.next() && (remaining -= 1L) > -3L) {
                // With stored row ids, the first row read is the first row of the leaf (ordinal
                // blockStartRow). If its id is already above rowId, or below rowId even if ids
                // rose by 2 per row up to the target, the search stops at that first row.
                if (checkFirst) {
                    checkFirst = false;
                    final long found = cursor.getRowId(this.currentRowNumber - remaining);
                    if (found > rowId || found + remaining * 2L < rowId) {
                        this.currentModCount = ((RowReader) this.rowSet).rowOffset;
                        this.currentValue = found;
                        this.currentRowNumber -= remaining;
                        return;
                    }
                }
                if (remaining < 3L) {
                    final long found = cursor.getRowId(this.currentRowNumber - remaining);
                    this.currentModCount = ((RowReader) this.rowSet).rowOffset;
                    if (found == rowId) {
                        this.currentValue = found;
                        this.currentRowNumber -= remaining;
                        return;
                    }
                    // At the target ordinal itself the id is kept as currentValue even when it is
                    // not rowId, so the caller sees the miss.
                    if (remaining == 0L) {
                        this.currentValue = found;
                    }
                }
            }
        }
        else {
            this.seekInBlock(modeFor(this.pageState.descend(cursor), this.pageState, false), cursor, rowId);
        }
    }

    /**
     * Finds rowId using position as the ordinal where it is expected. It reuses the cached leaf
     * when the cache is valid, the id is within 32 of currentValue and position lies after
     * blockStartRow and before currentRowNumber + 32. It falls back to a key search (with stored
     * row ids) and then to plain seekRow(position) when the window search misses.
     */
    final void seekTo(final long rowId, long position) {
        if (this.dataLength < 1L) {
            this.currentRowNumber = 0L;
            this.currentValue = 0L;
            return;
        }
        ++this.modCount;
        int page;
        if (this.validGeneration == this.generation && this.pageState.isValid(this.blockIndex) && this.currentModCount == ((RowReader) this.rowSet).rowOffset) {
            if (rowId == this.currentValue) {
                return;
            }
            if (position > this.dataLength) {
                position = this.dataLength;
            }
            boolean farAway = false;
            final long distance = rowId - this.currentValue;
            if (distance < -32L || distance > 32L) {
                farAway = true;
            }
            // For example, with currentValue 100 at ordinal 50, rowId 110 and position 60, the
            // distance is 10 and, if blockStartRow is below 60, the forward loop below steps up to
            // 32 rows from ordinal 50.
            if (!farAway && position > this.blockStartRow && position < this.currentRowNumber + 32L) {
                if (position >= this.currentRowNumber) {
                    boolean found = false;
                    for (int step = 0; step < 32; step++) {
                        if (this.currentValue == rowId) {
                            found = true;
                            break;
                        }
                        if (!this.pageState.next()) {
                            break;
                        }
                        this.currentRowNumber += 1L;
                        if (this.pageState.currentPage != this.blockIndex) {
                            this.blockIndex = this.pageState.currentPage;
                            this.blockStartRow = this.currentRowNumber;
                        }
                        this.currentValue = this.buffer.getRowId(this.currentRowNumber);
                    }
                    this.validGeneration = this.generation;
                    this.currentModCount = ((RowReader) this.rowSet).rowOffset;
                    this.blockIndex = this.pageState.currentPage;
                    if (found) {
                        return;
                    }
                    // The forward scan missed, so the window search starts again from the root at
                    // ordinal position.
                    this.pageState.rowIndex = position;
                    page = this.rowType;
                }
                else {
                    // Target is before the current row but inside the cached leaf, so the leaf is
                    // searched from its start with a leaf-relative index.
                    this.pageState.rowIndex = position - this.blockStartRow;
                    page = this.blockIndex;
                }
            }
            else {
                this.pageState.rowIndex = position;
                page = this.rowType;
            }
        }
        else {
            if (position > this.dataLength) {
                position = this.dataLength;
            }
            this.pageState.rowIndex = position;
            page = this.rowType;
        }
        this.currentRowNumber = position;
        this.currentValue = -1L;
        // Bumps the buffer's segGen before the window search.
        this.buffer.segGen++;
        this.seekInBlock(page, this.buffer, rowId);
        if (this.currentValue != rowId) {
            this.currentRowNumber = 0L;
            if (this.hasLongRowIds) {
                this.buffer.setRowId(rowId, 0);
                this.scanRow(false);
                if (this.currentValue != rowId) {
                    this.seekRow(position);
                }
            }
            else {
                this.seekRow(position);
            }
        }
        this.validGeneration = this.generation;
    }

    /**
     * Positions on ordinal position and caches its row id. It walks forward from the cached row or
     * from the start of the cached leaf when the target is less than 32 rows ahead, and otherwise
     * descends from the root by ordinal.
     */
    final void seekRow(final long position) {
        ++this.modCount;
        if (this.dataLength < 1L) {
            this.currentValue = 0L;
            this.currentRowNumber = 0L;
            return;
        }
        if (this.generation == this.validGeneration) {
            if (position == this.currentRowNumber) {
                return;
            }
            if (position >= this.blockStartRow && position < this.currentRowNumber + 32L) {
                if (this.currentRowNumber <= position && this.currentModCount == ((RowReader) this.rowSet).rowOffset && this.pageState.isValid(this.blockIndex)) {
                    if (this.currentRowNumber == position) {
                        return;
                    }
                }
                else {
                    // Cache is stale or the target is behind: restart one before the leaf's first
                    // row so the first next() lands on blockStartRow.
                    this.pageState.moveTo(this.blockIndex);
                    this.currentRowNumber = this.blockStartRow - 1L;
                }
                // For example, at row 10 with target 15, five successful next() calls advance
                // currentRowNumber to 15; if the rows run out first, the position stops at the
                // last row reached.
                while (this.pageState.next() && (this.currentRowNumber += 1L) < position) {
                    if (this.pageState.currentPage != this.blockIndex) {
                        this.blockIndex = this.pageState.currentPage;
                        this.blockStartRow = this.currentRowNumber;
                    }
                }
                this.currentModCount = ((RowReader) this.rowSet).rowOffset;
                this.currentValue = this.buffer.getRowId(this.currentRowNumber);
                return;
            }
        }
        this.currentRowNumber = position;
        this.pageState.rowIndex = position;
        this.moveToPosition(this.rowType, this.buffer);
        this.currentModCount = ((RowReader) this.rowSet).rowOffset;
        this.currentValue = this.buffer.getRowId(this.currentRowNumber);
        this.validGeneration = this.generation;
    }

    /**
     * Runs processRow as a recursive update. processRow skips its own -1 on the row count in this
     * mode, so only batchDelta, gathered from storeSplit during the descent, is taken from the row
     * count afterwards.
     */
    private final void performUpdate() {
        ++this.modCount;
        this.batchCount = 0;
        this.batchDelta = 0L;
        this.inRecursiveUpdate = true;
        try {
            this.processRow();
        }
        finally {
            this.inRecursiveUpdate = false;
        }
        this.moveRowPointer(-this.batchDelta);
    }

    /**
     * Applies the same column values in two phases. The optional first phase, skipped while the
     * log is replaying, repeats performUpdate until no split changes the row count. The second
     * phase, in transaction mode, repeats processRow for as long as each call reports the change
     * applied.
     */
    final void updateRows(final RowVariant[] variants, final int count, boolean twoPass) {
        if (this.store != null && this.store.log != null && this.store.log.replaying) {
            twoPass = false;
        }
        if (twoPass) {
            do {
                this.buffer.setValues(variants, 0, count);
                this.changed = false;
                this.performUpdate();
            } while (this.batchDelta != 0L);
        }
        try {
            this.inTransaction = true;
            do {
                this.buffer.setValues(variants, 0, count);
                this.processRow();
            } while (this.pageState.applied);
        }
        finally {
            this.inTransaction = false;
        }
    }

    /**
     * Changes the tree level count in the root header by delta, logging the new value first. When
     * the low byte stays between 1 and 254 only the byte at offset + 1, which this code treats as
     * the low byte, is rewritten. For example, depth 3 with delta -1 writes just the byte 2, while
     * dropping to 0 packs the whole short.
     */
    private final void adjustCount(final int delta) {
        this.ensureSynced();
        if (this.store != null) {
            this.store.log.logShort(this.pageState.page, getRowOffset(this.hasStoredRows), (short) (this.nestingDepth + delta));
        }
        final int lowByte = (this.nestingDepth & 0xff) + delta;
        this.nestingDepth += delta;
        if (lowByte < 255 && lowByte > 0) {
            this.pageState.data[getRowOffset(this.hasStoredRows) + 1] = (byte) lowByte;
        }
        else {
            Packer.packShort(this.pageState.data, getRowOffset(this.hasStoredRows), this.nestingDepth);
        }
    }

    /**
     * Makes the root the navigator's current page, checking both the navigator's page number and
     * the loaded page's own number.
     */
    private final void ensureSynced() {
        if (this.pageState.currentPage != this.rowType || this.pageState.page.pageNumber != this.rowType) {
            this.pageState.moveTo(this.rowType);
        }
    }

    /**
     * Makes the cached position stale without touching generation, and only when it is currently
     * valid.
     */
    final void invalidate() {
        if (this.validGeneration == this.generation) {
            this.validGeneration--;
        }
    }

    final boolean isCurrent(final long rowId) {
        return this.currentValue == rowId && this.generation == this.validGeneration;
    }

    final long getCurrentRowId() {
        // Returns -1 when the cached position is not valid.
        return this.generation == this.validGeneration ? this.currentRowNumber : -1L;
    }

    final Column[] getColumns() {
        return this.dataSetHandle.getColumns();
    }

    /**
     * True when this cursor or any cursor down the attached chain has an operation in progress.
     */
    final boolean isAnyBusy() {
        if (this.busy) {
            return true;
        }
        final AttachedStream attached = ((Cursor) this.buffer).attached;
        if (attached != null && attached.cursor != null) {
            return attached.cursor.isAnyBusy();
        }
        return false;
    }

    final int getRowType() {
        return this.rowType;
    }

    final int getSize() {
        return this.pageState.size;
    }

    final StreamLink getAttached() {
        return ((Cursor) this.buffer).attached;
    }

    /**
     * Runs positionAndProcess count times, always at ordinal dataLength - count. For example, with
     * 10 rows and count 3 the row at ordinal 7 is processed three times. A count of 0 or less runs
     * nothing.
     */
    final void skipRows(int count) {
        final long position = this.dataLength - count;
        // The pre-increment pairs with the --count > 0 test so that the loop body runs exactly
        // count times.
        ++count;
        if (this.buffer.pendingUpdate != null) {
            this.buffer.pendingUpdate.deferred = true;
        }
        while (--count > 0) {
            this.positionAndProcess(position);
        }
    }

    /**
     * Matches a request whose streamId is this root page number, otherwise asks the attached
     * stream; the request's cursor is set only on a local match.
     */
    boolean findCursor(final CursorRequest request) {
        if (request.streamId == this.rowType) {
            request.cursor = this;
            return true;
        }
        final AttachedStream attached = ((Cursor) this.buffer).attached;
        if (attached != null && attached.find(request)) {
            return true;
        }
        return false;
    }

    final void walkChain(final int page) {
        for (PageBuffer record = this.rowChain.chainFor(page); record != null; record = record.next) {}
    }

    final RowCursor getBuffer() {
        return this.buffer;
    }

    final RowCursor getTempBuffer() {
        return this.tempBuffer;
    }

    final int getCount() {
        return this.buffer.count();
    }

    /**
     * Loads raw row bytes into buffer and inserts them as a non-deferred, non-append write.
     */
    final void writeRaw(final byte[] array, final int offset, final int length) {
        this.buffer.load(true, array, offset, length);
        if (this.buffer.pendingUpdate != null) {
            this.buffer.pendingUpdate.deferred = false;
        }
        this.initWrite(this.buffer, false);
    }

    /**
     * Loads raw row bytes and runs them through the deferred change path instead of insertion.
     */
    final void writeRawAndProcess(final byte[] array, final int offset, final int length) {
        this.buffer.load(true, array, offset, length);
        if (this.buffer.pendingUpdate != null) {
            this.buffer.pendingUpdate.deferred = true;
        }
        this.processRow();
    }

    /**
     * Applies a change for ref.rowId with ref attached as the pending update's request. If the
     * update does not report completion, the update's own bytes are inserted as a new row. The
     * request is cleared in the finally even when processing throws.
     */
    final void saveWith(final RowRef ref) {
        this.buffer.setRowId(ref.rowId, 0);
        final RowUpdate update = this.buffer.pendingUpdate;
        try {
            update.request = ref;
            update.deferred = false;
            this.processRow();
            if (!update.completed) {
                this.buffer.load(true, update.data, 0, update.length);
                this.initWrite(this.buffer, false);
            }
        }
        finally {
            update.request = null;
        }
    }

    /**
     * Recursively walks the tree, handing rows with ordinals from from up to, but not including,
     * to, to buffer.exportRows with target. start is the ordinal of the first row under the
     * current page. Inner pages export each entry and descend only into children whose rows reach
     * past from.
     */
    private void copyRange(long start, final long from, final long to, final long target) {
        this.markDirty();
        if (!this.pageState.leaf) {
            final int page = this.pageState.currentPage;
            // baseCount is the number of rows under the first child, so the first child holds
            // ordinals start through start + baseCount - 1, and it is visited only if that reaches
            // past from.
            long rowCount = this.pageState.baseCount();
            final long firstCount = rowCount;
            this.pageState.moveTo(this.pageState.firstChild());
            if (firstCount > from) {
                this.copyRange(start, from, to, target);
            }
            this.pageState.moveTo(page);
            this.markDirty();
            this.buffer.beginCopy();
            this.rowSet.reset(this.pageState.start, this.pageState.end);
            while (this.rowSet.next()) {
                this.markDirty();
                final long childCount = this.rowSet.childCount();
                this.buffer.exportRows(this.store, this.pageState, false, rowCount, target);
                rowCount += childCount;
                if (rowCount > from) {
                    final int currentPage = this.pageState.currentPage;
                    final int position = this.rowSet.position;
                    this.pageState.moveTo(this.pageState.currentChild());
                    this.copyRange(rowCount - childCount, from, to, target);
                    this.pageState.moveTo(currentPage);
                    // The child just visited was the last entry on this page, so there is nothing
                    // to resume.
                    if (position == this.pageState.end) {
                        return;
                    }
                    this.rowSet.seek(position);
                }
            }
            return;
        }
        this.rowSet.reset(this.pageState.start, this.pageState.end);
        // At a leaf each row advances start by one; the loop stops at to or at the end of the
        // leaf.
        for (; this.rowSet.next() && start < to; start += 1L) {
            if (start >= from) {
                this.buffer.exportRows(this.store, this.pageState, true, start, target);
            }
        }
    }

    /**
     * Bumping generation first drops the cached position, since the walk moves the navigator and
     * reader.
     */
    final void copyRows(final long from, final long to, final long target) {
        ++this.generation;
        ++this.modCount;
        try {
            this.beginOperation();
            this.pageState.moveTo(this.rowType);
            this.copyRange(0L, from, to, target);
            this.busy = false;
        }
        finally {
            if (this.busy) {
                this.markModified();
            }
        }
    }

    /**
     * Adds count rows to the counts along the path to the entry of the first row on the
     * navigator's current page. That row's bytes are loaded into buffer before moving to the root,
     * so they come from the page that is current on entry.
     */
    final void insertAt(final int count) {
        ++this.generation;
        ++this.modCount;
        this.pendingDelta = count;
        this.rowSet.reset(this.pageState.start, this.pageState.end);
        this.rowSet.next();
        this.buffer.load(true, this.pageState.data, this.rowSet.offset, this.rowSet.length);
        try {
            this.beginOperation();
            this.pageState.moveTo(this.rowType);
            this.relinkAll();
            this.busy = false;
            this.moveRowPointer((long) count);
        }
        finally {
            if (this.busy) {
                this.markModified();
            }
        }
    }

    /**
     * Descends from the navigator's page toward the leaf located by buffer, adding pendingDelta to
     * the chosen slot on every inner page; the leaf itself is left unchanged.
     */
    private void relinkAll() {
        if (!this.pageState.leaf) {
            this.markDirty();
            final int result = this.pageState.locate(this.buffer);
            final int child = modeFor(result, this.pageState, false);
            this.chooseMode(result, this.pendingDelta);
            this.pageState.moveTo(child);
            this.relinkAll();
        }
    }

    /**
     * Positions on an ordinal, copies that row into buffer and runs it through processRow.
     */
    final void positionAndProcess(final long position) {
        this.seekRow(position);
        this.buffer.copyFrom(this.buffer, true);
        this.processRow();
    }

    /**
     * Sets the stored row count to position by applying the difference, so the header encoding
     * below is reused.
     */
    final void setPosition(final long position) {
        this.moveRowPointer(position - this.dataLength);
    }

    final long getPosition() {
        return this.dataLength;
    }

    /**
     * Applies the change held in buffer from the root through applyChange and takes one row off
     * the count when it was applied outside a recursive update. The root is collapsed when it is
     * left empty.
     */
    final void processRow() {
        this.appendMode = false;
        ++this.generation;
        ++this.modCount;
        this.tempBuffer.clear();
        this.buffer.releaseLength = 0L;
        try {
            this.beginOperation();
            this.pageState.moveTo(this.rowType);
            this.pageState.applied = false;
            this.applyChange(0, 0);
            if (!this.inRecursiveUpdate && this.pageState.applied) {
                this.moveRowPointer(-1L);
            }
            this.pageState.moveTo(this.rowType);
            // an emptied root that is not a leaf collapses into its first child
            if (this.pageState.end == this.pageState.start && !this.pageState.leaf) {
                this.pageState.moveTo(this.pageState.firstChild());
                if (this.store != null) {
                    this.store.log.logErase(this.pageState.page, 9, this.pageState.end - 9);
                }
                // The emptied child page replaces the root's content in place, the child page is
                // freed and the level count drops by one.
                this.pageState.collapse(this.rowType);
                this.owner.freePage(this.pageState.currentPage, this, this.store);
                this.adjustCount(-1);
            }
            this.modified = true;
            this.busy = false;
        }
        finally {
            if (this.busy) {
                this.markModified();
            }
        }
    }

    /**
     * Processes the row with this id and, when the stream has a row-id column and rowId is above
     * the current base, persists rowId + 1 as the new base. For example, base 5 and rowId 9 give
     * base 10, and maxRowNumber is raised to 10 if it was lower.
     */
    final void deleteAt(final long rowId) {
        this.buffer.setRowId(rowId, 0);
        this.processRow();
        if (this.nullableColumnIndex > -1 && rowId > this.baseRowNumber) {
            this.writeRowNumber(rowId + 1L);
            if (this.baseRowNumber > this.maxRowNumber) {
                this.maxRowNumber = this.baseRowNumber;
            }
        }
    }

    /**
     * Tries an in-place update on the current leaf when the navigator's cache holds the same data
     * array, the page is still valid and buffer.getRowId(0) equals rowId. Any other case, or a
     * failed in-place update, falls back to deleteAt, and the result is whether that applied.
     */
    final boolean tryFastSeek(final long rowId) {
        if (this.pageState.leaf && this.pageState.cache.data == this.pageState.data && this.pageState.isValid(this.pageState.currentPage) && this.buffer.getRowId(0L) == rowId) {
            this.appendMode = false;
            try {
                if (this.busy) {
                    DataStoreException.streamBusy(this.label);
                }
                this.busy = true;
                ++this.generation;
                ++this.modCount;
                // The page is stamped with the new modCount before updateInPlace runs.
                this.pageState.page.stamp = this.modCount;
                this.buffer.setRowId(rowId, 0);
                if (this.pageState.updateInPlace(this.buffer)) {
                    this.busy = false;
                    return true;
                }
                this.busy = false;
            }
            finally {
                if (this.busy) {
                    this.markModified();
                }
            }
            this.deleteAt(rowId);
            return this.pageState.applied;
        }
        this.deleteAt(rowId);
        return this.pageState.applied;
    }

    /**
     * Writes a status short for an existing row into its page. ensureRow throws if the row is
     * missing, and nothing happens on an empty stream.
     */
    final void storeRow(final long rowId, final int status) {
        if (this.dataLength > 0L) {
            this.beginOperation();
            try {
                this.ensureRow(rowId);
                this.markDirty();
                this.buffer.logStatus(this.store, this.pageState.page, (short) status);
                this.busy = false;
            }
            finally {
                if (this.busy) {
                    this.markModified();
                }
            }
        }
    }

    /**
     * Post-increments pendingCount. For example, base 100 with 2 pending returns 102 and leaves 3
     * pending.
     */
    final long nextRowNumber() {
        return this.baseRowNumber + this.pendingCount++;
    }

    /**
     * Picks the row id for a new row and loads it into buffer. With a row-id column, a null value
     * takes maxRowNumber + 1, while a given value raises maxRowNumber or is reported invalid when
     * below baseRowNumber. If maxRowNumber then differs from baseRowNumber that id is used.
     * Otherwise the next pending id, base + pendingCount, is used and pendingCount grows.
     */
    final long assignRowId(final RowVariant[] variants, final short status) {
        if (this.nullableColumnIndex > -1) {
            this.pendingCount = 0;
            long rowId;
            if (variants[this.nullableColumnIndex].isNull()) {
                rowId = this.maxRowNumber + 1L;
            }
            else {
                rowId = variants[this.nullableColumnIndex].getAsLong();
                if (rowId > this.maxRowNumber) {
                    this.maxRowNumber = rowId;
                }
                else if (rowId < this.baseRowNumber) {
                    this.dataSetHandle.invalidRowId();
                }
            }
            if (this.maxRowNumber != this.baseRowNumber) {
                this.buffer.setRow(rowId, status, variants);
                return rowId;
            }
        }
        // Reached without a row-id column, or when maxRowNumber equals baseRowNumber, in which
        // case pendingCount was reset to 0 above and the id is baseRowNumber itself.
        this.buffer.setRow(this.baseRowNumber + this.pendingCount, status, variants);
        return this.baseRowNumber + this.pendingCount++;
    }

    /**
     * Prepares a one-row insert at the position found by key, or at the end when appendMode is
     * true, and returns whether it was applied.
     */
    final boolean initWrite(final RowCursor cursor, final boolean appendMode) {
        this.appendMode = appendMode;
        this.pendingDelta = 1L;
        this.inPlaceUpdate = false;
        this.tempBuffer.clear();
        return this.tryWrite(cursor);
    }

    /**
     * Same as initWrite with appendMode forced on, so each inner page is entered at its last
     * entry.
     */
    final boolean initWriteDefault(final RowCursor cursor) {
        this.appendMode = true;
        this.pendingDelta = 1L;
        this.inPlaceUpdate = false;
        this.tempBuffer.clear();
        return this.tryWrite(cursor);
    }

    /**
     * Inserts an entry standing for count rows of page pageNumber. inPlaceUpdate makes updateChain
     * stop one level above the leaves. buffer and tempBuffer are both loaded from the first row of
     * the navigator's current page.
     */
    final void attach(final int pageNumber, final int count) {
        this.appendMode = false;
        this.pendingDelta = count;
        this.inPlaceUpdate = true;
        this.rowSet.reset(this.pageState.start, this.pageState.end);
        this.rowSet.next();
        this.buffer.load(true, this.pageState.data, this.rowSet.offset, this.rowSet.length);
        this.tempBuffer.load(true, this.pageState.data, this.rowSet.offset, this.rowSet.length);
        this.tempBuffer.setPageNumber(pageNumber);
        this.tempBuffer.rowCount = count;
        // Cleared so that tryWrite's beginOperation does not throw streamBusy.
        this.busy = false;
        this.tryWrite(this.buffer);
        if (this.store != null) {
            final RedoLog log = this.store.log;
            if (log != null && log.replaying) {
                log.logAttach(this.rowType, count);
            }
        }
    }

    /**
     * Common insert path. The row count grows by pendingDelta before the descent and is rolled
     * back if nothing was applied. If the split reached the root (tempBuffer overflowed),
     * finalizeCount adds a tree level. Returns whether the insert was applied.
     */
    private final boolean tryWrite(final RowCursor cursor) {
        ++this.generation;
        ++this.modCount;
        this.buffer.prepareWrite();
        try {
            this.beginOperation();
            this.pageState.moveTo(this.rowType);
            this.pageState.applied = false;
            this.advanceRowPointer(this.pendingDelta);
            this.updateChain(cursor, this.tempBuffer, 0);
            this.modified = true;
            if (!this.pageState.applied) {
                this.moveRowPointer(-this.pendingDelta);
                this.busy = false;
                return false;
            }
            if (this.tempBuffer.hasOverflow()) {
                this.finalizeCount();
            }
            this.busy = false;
        }
        finally {
            if (this.busy) {
                this.markModified();
            }
        }
        return true;
    }

    /**
     * Counts the rows under the root after a split: entries one by one at a leaf root, or
     * baseCount plus every entry's child count at an inner root. It stores that count in
     * tempBuffer and raises the level count by one.
     */
    private void finalizeCount() {
        this.pageState.moveTo(this.rowType);
        long count;
        if (this.pageState.leaf) {
            if (0 == 0) {
                count = 0L;
                while (this.rowSet.next()) {
                    count += 1L;
                }
            }
            else {
                count = (this.pageState.end - this.pageState.start) / 0;
            }
        }
        else {
            count = this.pageState.baseCount();
            while (this.rowSet.next()) {
                count += this.rowSet.childCount();
            }
        }
        this.pageState.setCount(this.tempBuffer, count);
        this.adjustCount(1);
    }

    /**
     * Recursive insert descent. Each inner page gets pendingDelta added to the chosen slot before
     * going down. Afterwards the slot is reduced again either by the rows moved into a split-off
     * entry, which is then inserted on this page, or by pendingDelta when nothing was applied.
     */
    private void updateChain(final RowCursor source, final RowCursor target, final int level) {
        if (this.pageState.leaf) {
            // A type-17 record with the source row is logged for leaves with flag bit 0x10, unless
            // the stream is temporary or the log is replaying.
            if (this.store != null && (this.pageState.flags & 0x10) != 0x0 && !this.isTemporary && !this.store.log.replaying) {
                this.store.log.logRecord(17, this.rowType, ((Cursor) source).recordData, ((Cursor) source).recordLength);
            }
            this.pageState.insert(source, target, this.appendMode, true);
        }
        else {
            this.markDirty();
            final int page = this.pageState.pageNumber();
            int result;
            if (this.appendMode) {
                result = this.pageState.moveToEnd();
            }
            else {
                result = this.pageState.locate(source);
            }
            final int child = modeFor(result, this.pageState, false);
            final int slot = this.chooseMode(result, this.pendingDelta);
            this.pageState.moveTo(child);
            // With inPlaceUpdate the descent stops at level nestingDepth - 1, so the entry is
            // inserted one level above the leaves.
            if (!this.inPlaceUpdate || level < this.nestingDepth - 1) {
                this.updateChain(source, target, level + 1);
            }
            if (target.hasOverflow()) {
                this.pageState.moveTo(page);
                this.markDirty();
                // The overflow entry carries target.rowCount rows, so those rows move from this
                // slot's count to the new entry.
                this.writeRowSlot(slot, -target.rowCount);
                this.pageState.insert(target, target, false, false);
            }
            else if (!this.pageState.applied) {
                this.pageState.moveTo(page);
                this.markDirty();
                this.writeRowSlot(slot, -this.pendingDelta);
            }
        }
    }

    /**
     * Picks the child page for a locate result. Both 0x104 bits give the first child, and bit
     * 0x100 gives the next child unless searching with both 0x300 bits set. Everything else gives
     * the current child; for example 513 (0x201) has bit 0x100 clear and always yields the current
     * child.
     */
    static int modeFor(final int result, final PageNavigator navigator, final boolean searching) {
        if ((result & 0x104) == 0x104) {
            return navigator.firstChild();
        }
        if ((result & 0x100) == 0x100 && (!searching || (result & 0x300) != 0x300)) {
            return navigator.nextChild();
        }
        return navigator.currentChild();
    }

    /**
     * Store mode passed down to the child in applyChange: 1 for both 0x104 bits, 3 when the cache
     * limit does not exceed the page end, otherwise 2.
     */
    private final int resolveMode(final int result) {
        if ((result & 0x104) == 0x104) {
            return 1;
        }
        if (this.pageState.cache.limit() <= this.pageState.end) {
            return 3;
        }
        return 2;
    }

    /**
     * Throws if an operation is already running. Otherwise it forgets the navigator's current page
     * unless it is the root and then sets busy.
     */
    final void beginOperation() {
        if (this.busy) {
            DataStoreException.streamBusy(this.label);
        }
        if (this.pageState.currentPage != this.rowType) {
            this.pageState.currentPage = -1;
        }
        this.busy = true;
    }

    /**
     * Adds delta to the row count and folds pending row ids into the stored base. It writes to
     * pageState.data directly, so the root page must already be current, which tryWrite ensures by
     * moving to the root first.
     */
    private final void advanceRowPointer(final long delta) {
        this.markDirty();
        final byte[] data = this.pageState.data;
        final long oldLength = this.dataLength;
        this.dataLength += delta;
        if (this.store != null) {
            if (delta == 1L) {
                this.store.log.logIncrement(this.pageState.page);
            }
            else {
                this.store.log.logIntChange(this.pageState.page, getHeaderOffset(this.hasStoredRows), (int) oldLength, (int) this.dataLength, 10);
                if (oldLength >> 32 != this.dataLength >> 32) {
                    this.store.log.logIntChange(this.pageState.page, 19, (int) (oldLength >> 32), (int) (this.dataLength >> 32), 10);
                }
            }
        }
        // When only the low byte changes, as in 12 to 13, just that byte at offset + 3 is written;
        // 255 to 256 changes the value shifted right by 8 and repacks the whole int, plus the high
        // word at offset 19 if it changed.
        if (oldLength >> 8 == this.dataLength >> 8) {
            data[getHeaderOffset(this.hasStoredRows) + 3] = (byte) (int) this.dataLength;
        }
        else {
            Packer.packInt(data, getHeaderOffset(this.hasStoredRows), (int) this.dataLength);
            if (oldLength >> 32 != this.dataLength >> 32) {
                Packer.packInt(data, 19, (int) (this.dataLength >> 32));
            }
        }
        if (this.hasLongRowIds) {
            if (this.pendingCount > 0) {
                if (this.store != null) {
                    if (this.pendingCount == 1) {
                        this.store.log.logRowIdIncrement(this.pageState.page);
                    }
                    else {
                        this.store.log.logLong(this.pageState.page, getLengthOffset(this.hasStoredRows), this.baseRowNumber + this.pendingCount);
                    }
                }
                // Same single-byte shortcut for the row-id base. For example, a low byte of 52
                // with 3 pending is below 252, so byte 55 is written at offset + 7; low byte 0 or
                // a possible carry repacks all 8 bytes.
                final int lowByte = (int) this.baseRowNumber & 0xff;
                if (lowByte < 255 - this.pendingCount && lowByte > 0) {
                    data[getLengthOffset(this.hasStoredRows) + 7] = (byte) (lowByte + this.pendingCount);
                }
                else {
                    Packer.packLong64(data, getLengthOffset(this.hasStoredRows), this.baseRowNumber + this.pendingCount);
                }
                this.baseRowNumber += (long) this.pendingCount;
                this.pendingCount = 0;
                if (this.baseRowNumber > this.maxRowNumber) {
                    this.maxRowNumber = this.baseRowNumber;
                }
            }
            else {
                // Without pending ids, maxRowNumber is raised from the largest row id in buffer.
                final long maxRowId = this.buffer.maxRowId();
                if (maxRowId > this.maxRowNumber) {
                    this.maxRowNumber = maxRowId;
                }
            }
        }
    }

    /**
     * Adds delta to the row count in the root header with the same log and byte shortcuts as
     * advanceRowPointer. It makes the root current first and does nothing for delta 0.
     */
    private final void moveRowPointer(final long delta) {
        if (delta != 0L) {
            this.ensureSynced();
            final long oldLength = this.dataLength;
            this.dataLength += delta;
            if (this.store != null) {
                if (delta == 1L) {
                    this.store.log.logIncrement(this.pageState.page);
                }
                else {
                    this.store.log.logIntChange(this.pageState.page, getHeaderOffset(this.hasStoredRows), (int) oldLength, (int) this.dataLength, 10);
                    if (this.dataLength >> 32 != oldLength >> 32) {
                        this.store.log.logIntChange(this.pageState.page, 19, (int) (oldLength >> 32), (int) (this.dataLength >> 32), 10);
                    }
                }
            }
            if (this.dataLength >> 8 == oldLength >> 8) {
                this.pageState.data[getHeaderOffset(this.hasStoredRows) + 3] = (byte) (int) (this.dataLength & 0xFFL);
            }
            else {
                Packer.packInt(this.pageState.data, getHeaderOffset(this.hasStoredRows), (int) this.dataLength);
                if (this.dataLength >> 32 != oldLength >> 32) {
                    Packer.packInt(this.pageState.data, 19, (int) (this.dataLength >> 32));
                }
            }
        }
    }

    final void ensureRow(final long rowId) {
        if (!this.seekExact(rowId)) {
            DataStoreException.rowNotFound(rowId);
        }
    }

    /**
     * Searches from ordinal position for a row that cursor, or matcher when given, compares as 0,
     * and returns its ordinal or -1. A comparison result of -2 stops the search with -1. With
     * option bits 0x44 the search runs backward and returns the nearest match at or before
     * position, leaf by leaf. Otherwise it runs forward across leaves.
     */
    long search(final RowCursor cursor, long position, final int options, final RowMatcher matcher) {
        if (this.dataLength < 1L) {
            return -1L;
        }
        this.seekRow(position);
        if ((options & 0x44) != 0) {
            long match = -1L;
            this.pageState.moveTo(this.blockIndex);
            long row = this.blockStartRow - 1L;
            // The backward scan moves the navigator off the cached row, so the cache is dropped at
            // once.
            this.validGeneration = this.generation - 1;
            boolean complete = true;
            // Scans the current leaf from its first row up to position inclusive, keeping the last
            // match.
            while (this.rowSet.next() && (row += 1L) <= position) {
                int result;
                if (matcher == null) {
                    result = cursor.compare(this.rowSet.data, this.rowSet.offset, ((RowReader) this.rowSet).rowOffset);
                }
                else {
                    result = matcher.compare(this.rowSet);
                }
                if (result == 0) {
                    match = row;
                    continue;
                }
                if (result == -2) {
                    complete = false;
                }
            }
            if (match != -1L) {
                return match;
            }
            if (!complete) {
                return -1L;
            }
            if (!this.pageState.previousLeaf()) {
                return -1L;
            }
            // blockEnd is the ordinal of the last row of the previous leaf and match is the
            // 1-based index of the last hit in it. For example, a 4-row leaf ending at ordinal 19
            // with a hit on its third row returns 19 - (4 - 3) = 18.
            long blockEnd = this.blockStartRow - 1L;
            int count = 0;
            while (true) {
                if (this.rowSet.next()) {
                    count++;
                    int result;
                    if (matcher == null) {
                        result = cursor.compare(this.rowSet.data, this.rowSet.offset, ((RowReader) this.rowSet).rowOffset);
                    }
                    else {
                        result = matcher.compare(this.rowSet);
                    }
                    if (result == 0) {
                        match = count;
                        continue;
                    }
                    if (result == -2) {
                        complete = false;
                    }
                    continue;
                }
                if (match != -1L) {
                    if (match != -1L) {
                        return blockEnd - (count - match);
                    }
                    return -1L;
                }
                if (!complete) {
                    return -1L;
                }
                if (!this.pageState.previousLeaf()) {
                    return -1L;
                }
                // Move the end ordinal back past the leaf just scanned before reading the one
                // before it.
                blockEnd -= (long) count;
                count = 0;
            }
        }
        this.resetPosition(this.currentRowNumber);
        while (true) {
            int result;
            if (matcher == null) {
                result = cursor.compare(this.rowSet.data, this.rowSet.offset, ((RowReader) this.rowSet).rowOffset);
            }
            else {
                result = matcher.compare(this.rowSet);
            }
            if (result == 0) {
                // A forward match leaves the cache pointing at the found row.
                this.currentRowNumber = position;
                this.currentValue = cursor.getRowId(position);
                this.currentModCount = ((RowReader) this.rowSet).rowOffset;
                return position;
            }
            if (result == -2) {
                this.validGeneration = this.generation - 1;
                return -1L;
            }
            position += 1L;
            if (!this.rowSet.next()) {
                ++this.modCount;
                if (this.pageState.nextLeaf()) {
                    this.blockIndex = this.pageState.currentPage;
                    // Entering the next leaf updates the cached leaf and its first ordinal.
                    this.blockStartRow = position;
                    if (!this.rowSet.next()) {
                        this.validGeneration = this.generation - 1;
                        return -1L;
                    }
                    continue;
                }
                this.validGeneration = this.generation - 1;
                return -1L;
            }
        }
    }

    /**
     * Locates the row (it throws if missing) and compares tempBuffer with that row's bytes on the
     * current page.
     */
    final int compareRow(final long rowId) {
        this.ensureRow(rowId);
        return this.tempBuffer.compare(this.pageState.data, this.rowSet.offset, ((RowReader) this.rowSet).rowOffset);
    }

    /**
     * Descends from page by locate results down to a leaf and returns the leaf's result. If the
     * child's result is neither 513 nor has both 0x300 bits set while this page's result did, it
     * reloads this page, locates again and retries the child modeFor gives for 513.
     */
    private int resolveStep(final int page, final RowCursor cursor) {
        this.pageState.load(page);
        final int result = this.pageState.locate(cursor);
        if (this.pageState.leaf) {
            return result;
        }
        final int resolveStep = this.resolveStep(modeFor(result, this.pageState, false), cursor);
        if (resolveStep != 513 && (resolveStep & 0x300) != 0x300 && (result & 0x300) == 0x300) {
            this.pageState.load(page);
            this.pageState.locate(cursor);
            return this.resolveStep(modeFor(513, this.pageState, false), cursor);
        }
        return resolveStep;
    }

    /**
     * Descends by key while adding each page's skipCount to currentRowNumber, so the ordinal is
     * built up on the way down.
     */
    private final int stepWith(final RowCursor cursor, final int page) {
        this.pageState.load(page);
        final int result = this.pageState.locate(cursor);
        if (this.pageState.leaf) {
            // Result 2 at a leaf continues into the next sibling leaf, one row further on, unless
            // nextSibling returned page 0.
            if (result == 2) {
                final int nextPage = this.pageState.nextSibling();
                this.currentRowNumber += this.pageState.skipCount(result, cursor);
                this.currentModCount = ((RowReader) this.rowSet).rowOffset;
                if (nextPage == 0) {
                    return result;
                }
                this.currentRowNumber += 1L;
                return this.stepWith(cursor, nextPage);
            }
            this.blockIndex = page;
            this.blockStartRow = this.currentRowNumber;
            this.currentModCount = ((RowReader) this.rowSet).rowOffset;
            this.currentRowNumber += this.pageState.skipCount(result, cursor);
            return result;
        }
        this.currentRowNumber += this.pageState.skipCount(result, cursor);
        return this.stepWith(cursor, modeFor(result, this.pageState, ((Cursor) cursor).searching));
    }

    /**
     * Locates rowId, using the cached leaf first. An equal buffer.getRowId(0) returns 513
     * directly. An id up to 31 above it is looked up on the current page, and an id within
     * cachedSpan below it is looked up after restarting the reader. Any other case, or a miss on
     * the upward check, searches from the root.
     */
    final int locate(final long rowId) {
        this.buffer.setRowId(rowId, 0);
        if (this.rowSet.cachedCount != 0) {
            final long cachedRowId = this.buffer.getRowId(0L);
            if (cachedRowId == rowId) {
                return 513;
            }
            if (rowId > cachedRowId) {
                if (cachedRowId + 32L > rowId) {
                    final int result = this.pageState.locate(this.buffer);
                    if (result == 513) {
                        return result;
                    }
                }
            }
            else if (cachedRowId - this.rowSet.cachedSpan < rowId) {
                this.rowSet.restart(this.pageState.start, this.pageState.end);
                return this.pageState.locate(this.buffer);
            }
        }
        ++this.modCount;
        return this.resolveStep(this.rowType, this.buffer);
    }

    final int locateFromRoot(final RowCursor cursor) {
        ++this.modCount;
        return this.resolveStep(this.rowType, cursor);
    }

    /**
     * Descends by pageState.rowIndex to a leaf, then steps the reader until the index reaches 0 or
     * the leaf runs out. For example, index 2 on a 5-row leaf stops on its third row. Index 2 on a
     * 1-row leaf stops on that row, with 1 left over subtracted from currentRowNumber.
     */
    private void moveToPosition(final int page, final RowCursor cursor) {
        this.pageState.moveTo(page);
        if (this.pageState.leaf) {
            this.blockIndex = this.pageState.currentPage;
            this.blockStartRow = this.currentRowNumber - this.pageState.rowIndex;
            while (this.rowSet.next() && this.pageState.rowIndex > 0L) {
                this.pageState.rowIndex -= 1L;
            }
            this.currentModCount = ((RowReader) this.rowSet).rowOffset;
            this.currentRowNumber -= this.pageState.rowIndex;
        }
        else {
            this.moveToPosition(modeFor(this.pageState.descend(cursor), this.pageState, false), cursor);
        }
    }

    /**
     * seekRow returns at once when the position matches a valid cache. So when the leaf or row
     * offset has gone stale, validGeneration is lowered first to force a full seek.
     */
    final void resetPosition(final long position) {
        if (position == this.currentRowNumber && this.generation == this.validGeneration) {
            if (!this.pageState.isValid(this.blockIndex) || ((RowReader) this.rowSet).rowOffset != this.currentModCount) {
                --this.validGeneration;
                this.seekRow(position);
            }
        }
        else {
            this.seekRow(position);
        }
    }

    /**
     * The navigator moves but the cached ordinal is not updated, so the cache is invalidated.
     */
    final boolean advanceNext() {
        ++this.modCount;
        this.validGeneration = this.generation - 1;
        return this.pageState.next();
    }

    final int skipGroup() {
        ++this.modCount;
        this.buffer.newGen();
        this.validGeneration = this.generation - 1;
        return this.pageState.skip(this.buffer);
    }

    /**
     * Follows the last entry of each inner page down from the root and returns the page number of
     * the rightmost leaf, or the root when it is a leaf.
     */
    final int nextSlot() {
        ++this.modCount;
        this.pageState.moveTo(this.rowType);
        int page;
        if (this.pageState.leaf) {
            page = this.rowType;
        }
        else {
            do {
                this.pageState.moveToEnd();
                page = this.rowSet.childPage();
                this.pageState.moveTo(page);
            } while (!this.pageState.leaf);
        }
        return page;
    }

    final void setPendingCount(final int pendingCount) {
        this.pendingCount = pendingCount;
    }

    final int getPendingCount() {
        return this.pendingCount;
    }

    /**
     * Ids below baseRowNumber return false without any seek.
     */
    final boolean hasRow(final long rowId) {
        if (rowId < this.baseRowNumber) {
            return false;
        }
        if (!this.seekExact(rowId)) {
            return false;
        }
        return true;
    }

    /**
     * The id nextRowNumber would hand out next.
     */
    final long getPendingEnd() {
        return this.baseRowNumber + this.pendingCount;
    }

    /**
     * Persists rowId as the row-id base in the root header and clears pendingCount. It joins an
     * operation already in progress instead of calling beginOperation, which would throw
     * streamBusy, and it only clears busy or marks failure when it started the operation itself.
     */
    final void writeRowNumber(final long rowId) {
        final boolean wasBusy = this.busy;
        this.pendingCount = 0;
        if (!wasBusy) {
            this.beginOperation();
        }
        try {
            final PageBuffer record = this.createRecord(this.rowType);
            if (this.store != null) {
                this.store.log.logLong(record, getLengthOffset(this.hasStoredRows), rowId);
            }
            this.baseRowNumber = rowId;
            Packer.packLong64(record.data, getLengthOffset(this.hasStoredRows), rowId);
            // The root stays pinned only for the duration of this write.
            this.pageState.pinnedPage = -1;
            if (!wasBusy) {
                this.busy = false;
            }
        }
        finally {
            if (!wasBusy && this.busy) {
                this.markModified();
            }
        }
    }

    /**
     * Pages with flag bits 0x48 are never usable. Otherwise a page is usable when the navigator is
     * not on it and has not pinned it, or when no operation is running.
     */
    final boolean isUsable(final PageBuffer page) {
        if ((page.flags & 0x48) != 0x0) {
            return false;
        }
        return this.isConflict(page) || !this.busy;
    }

    final void clearBusy() {
        this.busy = false;
    }

    boolean isBusy() {
        return this.busy;
    }

    /**
     * Returns allowWrite, which init sets to false only for the /SYS/USERS and /SYS/USERS.NEW
     * streams.
     */
    final boolean isFlagged(final int flag) {
        return this.allowWrite;
    }

    /**
     * True when the cursor is closed or neither flag bit 0x6 is set on the page.
     */
    final boolean isVisible(final CursorBase cursor, final PageBuffer page) {
        return this.pageState == null || (page.flags & 0x6) == 0x0;
    }

    /**
     * A closed cursor or a read-only owner gives true. With cacheEnabled, the cached position is
     * dropped and true is returned; every other case gives false.
     */
    final boolean canModify(final PageBuffer page) {
        final PageNavigator navigator = this.pageState;
        if (navigator != null && !this.owner.isReadOnly()) {
            if (this.cacheEnabled) {
                ++this.modCount;
                ++this.generation;
                return true;
            }
            if ((navigator.flags & 0x10) != 0x0) {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * True when the page is neither the navigator's current page nor its pinned page, or when the
     * cursor is closed.
     */
    final boolean isConflict(final PageBuffer page) {
        final PageNavigator navigator = this.pageState;
        final int pageNumber = page.pageNumber;
        return navigator == null || (pageNumber != navigator.currentPage && pageNumber != navigator.pinnedPage);
    }

    final boolean isOpen() {
        return this.pageState != null;
    }

    /**
     * Pins page through the owner and marks it dirty. Recording pinnedPage makes isConflict treat
     * that page as in use until the pin is cleared.
     */
    final PageBuffer createRecord(final int page) {
        this.modified = true;
        this.pageState.pinnedPage = page;
        final PageBuffer record = this.owner.pinPage(page, this);
        record.markDirty();
        return record;
    }

    /**
     * Sets the owner's dirty flag bits on the navigator's loaded page and marks the header for
     * writing.
     */
    final void markDirty() {
        this.modified = true;
        this.pageState.page.flags |= ((FilePageStore) this.owner).dirtyFlag;
    }

    final void markChanged() {
        this.modified = true;
    }

    /**
     * For a writable buffer, optionally saves the attached stream. It then writes the header when
     * this cursor or its attached cursor changed something, the stream has a label and it is
     * either not temporary or has storageType 8192, and finally flushes the log.
     */
    final void releaseCursor(final boolean save) {
        if (!((Cursor) this.buffer).readOnly) {
            final AttachedStream attached = ((Cursor) this.buffer).attached;
            if (attached != null && save) {
                attached.save(save);
            }
            if ((!this.isTemporary || this.storageType == 8192) && this.label != null && (this.modified || (attached != null && attached.cursor != null && attached.cursor.modified))) {
                this.owner.writeHeader(this.store, this);
                this.modified = false;
                if (this.store != null) {
                    this.store.log.flush();
                }
            }
        }
    }

    /**
     * Releases the cursor once; after pageState is set to null, isOpen returns false and later
     * calls do nothing. Bit 0x4 of the open flags routes the release through the owner, bit 0x1
     * skips header saving, and all references to buffers and readers are dropped afterward.
     */
    void dispose() {
        if (this.pageState != null) {
            if (this.buffer != null) {
                if ((((Cursor) this.buffer).openFlags & 0x4) != 0x0) {
                    if (((Cursor) this.buffer).attached != null && !((Cursor) this.buffer).readOnly) {
                        ((Cursor) this.buffer).attached.save(true);
                    }
                    this.owner.release(this);
                }
                else if ((((Cursor) this.buffer).openFlags & 0x1) == 0x0) {
                    this.releaseCursor(true);
                }
            }
            this.pageState.currentPage = -1;
            this.pageState = null;
            ++this.modCount;
            if (this.buffer != null) {
                ((Cursor) this.buffer).attached = null;
            }
            if (this.tempBuffer != null) {
                ((Cursor) this.tempBuffer).attached = null;
            }
            this.buffer = null;
            this.tempBuffer = null;
            this.rowSet = null;
            this.rowFlags = null;
            this.dataSetHandle = null;
        }
    }
}
