/*
 * Appends length-prefixed entries to a chain of stream pages, moving to a new page when the
 * current one fills. attach or attachWithCompressor must run first: it binds to a RowFormat and a
 * page and starts writing at that page's used end. write and writeChunk then append entries. When
 * an entry does not fit and pageId equals maxSize, the entry is loaded as a row and the writer
 * re-attaches to the next slot; otherwise a new page is allocated and linked to the old one by
 * next and previous pointers. finish must run last, to end the chain or flush what is buffered.
 * All methods share pageId, writePos, count and dirty.
 */
package com.borland.datastore;

/**
 * Writes entries into the pages of a stream, moving to newly allocated pages when a page fills up
 */
class BlobWriter {
    private RowFormat state;
    private BTreePage pageManager;
    private byte[] output, buffer;

    private RowEncoder compressor;
    int bufStart; // start of valid data in activeBuf
    private int limit;
    byte[] activeBuf; // output if the entry can be placed directly in the page, otherwise buffer

    private int count,     // count of entries in current page
              maxSize,
              pageId,      // id of current in-progress page
              pageEnd,     // usable end of page
              writePos,    // current write position in page
              flushMode;   // size of the length prefix of each entry
    private boolean dirty; // true once this writer has allocated a page of its own
    private StreamView page;

    /**
     * An entry can be built directly in the page, just after its length prefix, only when this
     * writer owns the page and writePos is below limit. Otherwise it is staged at offset 0 of
     * buffer, and writeChunk copies it into the page only when activeBuf is buffer.
     */
    final void updateBufferView() {
        if (dirty && (writePos < limit)) {
            activeBuf = output;
            bufStart = writePos + flushMode;
        } else {
            bufStart = 0;
            activeBuf = buffer;
        }
    }

    final void write(byte[] data, int start, int length, int compressionId) {
        boolean isCompressed = true;

        boolean fits;
        int prefixSize;
        if (isCompressed)
            prefixSize = length - compressionId + 3 + 9;
        else
            prefixSize = pageManager.getEntrySize(0);
        // The test is strict, so an entry needs more room than its size. Example: pageEnd 4096 and
        // writePos 4000 leave 96 bytes, so a prefixSize of 96 does not fit.
        fits = (prefixSize < (pageEnd - writePos));

        if (!fits) {
            // Entries counted on a page this writer does not own are committed through
            // flushBuffered before it moves away.
            if (!dirty)
                flushBuffered();
            // On the page whose id equals rowType, no page is allocated: the entry becomes a row
            // and the writer re-attaches to the next slot.
            if (pageId == maxSize) {
                page.loadRow(0, data, start, length);
                state.clearBusy();
                state.initWrite(page, true);
                attach(state, state.nextSlot());
            } else {
                allocatePage();
                // Content on a freshly allocated page starts at offset 27, the same start that
                // writeChunk uses.
                writePos = 27;
                if (isCompressed) {
                    compressor.setBuffer(output, writePos);
                    compressor.writeChunk(data, start, length, 0);
                    writePos = compressor.getPosition();
                } else {
                    RowEncoder.writeOptionalLength(0, data, start, length, output, writePos);
                    writePos += prefixSize;
                }
            }
        } else {
            // Only the first entry on the page marks the state dirty; later entries are already
            // covered.
            if (count < 1) {
                state.markDirty();
            }

            if (isCompressed) {
                compressor.writeChunk(data, start, length, compressionId);
                writePos = compressor.getPosition();
            } else {
                RowEncoder.writeOptionalLength(0, data, start, length, output, writePos);
                writePos += prefixSize;
            }
            ++count;
        }
    }

    /**
     * If this writer already owns a page, that page's record is appended first, which sets its
     * used end and entry count, and then its next pointer is set. In either case the old page
     * links to the new one and the new page gets the old id as its previous page. count starts at
     * 1 because the caller writes the overflowing entry into the new page without counting it.
     */
    private final void allocatePage() {
        int newPage = state.allocator.allocate(state, ((StoreNode) state).store, false);
        if (dirty) {
            appendRecord(pageId);
            state.beginOperation();
            pageManager.seekPage(pageId);
            state.markDirty();
            pageManager.setNextPage(newPage);
        } else {
            state.beginOperation();
            pageManager.seekPage(pageId);
        }

        dirty = true;
        state.markDirty();
        pageManager.setNextPage(newPage);
        pageManager.initPage(newPage, true, false);
        pageManager.setPrevPage(pageId);
        pageId = newPage;
        output = pageManager.pageData;
        count = 1;
        pageManager.currentPage.noCopyNeeded();
    }

    /**
     * Logs the bytes written since the last used end, stores the new used end, records the page
     * with its entry count and moves the cursor position forward by one.
     */
    private final void appendRecord(int pageId) {
        // Add this record to the record index
        state.markDirty();
        copyPending();
        pageManager.setUsedEnd(writePos);
        state.attach(pageId, count);
        ++((CursorBase) state).position;
    }

    /**
     * Sets up all per-page state again, including dirty = false and count = 0, so a re-attach
     * after a full slot starts clean.
     */
    final void attach(RowFormat row, int pageId) {
        state = row;
        this.pageId = pageId;
        pageManager = row.pageState;
        state.beginOperation();
        pageManager.seekPage(pageId);
        pageEnd = pageManager.capacity;

        writePos = pageManager.usedEnd;
        output = pageManager.pageData;
        if (compressor != null)
            compressor.setBuffer(output, writePos);
        maxSize = row.rowType;
        page = state.getBuffer();
        // Leaves room for a full row: direct writes into the page are allowed only below pageEnd
        // minus the maximum row length.
        limit = pageEnd - page.getMaxRowLength();
        buffer = new byte[page.getRowBuffer().length];
        dirty = false;
        // flushMode is the size of the length prefix: 3 bytes when the row buffer has nulls,
        // otherwise 2.
        if (((RowBuffer) ((Cursor) page).buffer).hasNull)
            flushMode = 3;
        else
            flushMode = 2;
        count = 0;
    }

    /**
     * Attach to a page, compressing the entries written by {@link #write}
     */
    final void attachWithCompressor(RowFormat row, int pageId) {
        compressor = new RowEncoder(null, row.encoderBase, row.encoderMode);
        attach(row, pageId);
    }

    /**
     * Writes a chunk of length bytes that was staged in buffer or already built in the page. It
     * overflows the same way write does, and a fresh page gets the length-prefixed copy at offset
     * 27.
     */
    final void writeChunk(int length) {
        if ((length + flushMode) > (pageEnd - writePos)) {
            if (pageId == maxSize) {
                page.loadRow(0, buffer, 0, length);
                state.clearBusy();
                state.initWrite(page, true);
                attach(state, state.nextSlot());
            } else {
                allocatePage();
                writePos = 27;
                writePos += length + flushMode;
                RowEncoder.writeOptionalLength(0, buffer, 0, length, output, 27);
            }
        } else {
            int chunkSize = length + flushMode;
            if (dirty) {
                    // The length is written high byte first. Example: a length of 300 gives the
                    // bytes 0x01 and 0x2C.
                    output[writePos] = (byte) (length >> 8);
                    output[writePos + 1] = (byte) length;
                    if (activeBuf == buffer)
                        System.arraycopy(buffer, 0, output, writePos + flushMode, length);
                    writePos += chunkSize;
                ++count;
            } else {
                // When this writer does not own the page, the chunk is loaded as a row and
                // writePos is re-read from the page's used end.
                page.loadRow(0, buffer, 0, length);
                state.clearBusy();
                state.initWrite(page, true);
                writePos = pageManager.usedEnd;
            }
        }
    }

    /**
     * Logs only the range between the recorded used end and writePos, and only when a store is
     * present and bytes were added.
     */
    private final void copyPending() {
        if (((StoreNode) state).store != null)
            if (writePos > pageManager.usedEnd)
                ((StoreNode) state).store.state.logChange(pageManager.currentPage, pageManager.usedEnd, writePos - pageManager.usedEnd);
    }

    /**
     * A page this writer owns ends the chain with next page 0 and is recorded. Otherwise buffered
     * entries are flushed, but only when a compressor was attached. The busy flag is cleared in
     * both cases.
     */
    final void finish() {
        if (dirty) {
            pageManager.setNextPage(0);
            appendRecord(pageId);
        } else {
            if (compressor != null)
                flushBuffered();
        }
        state.clearBusy();
    }

    /**
     * Re-seeks the page, logs the pending bytes, stores the used end and inserts count entries.
     * count is then reset to 0, so a second call does nothing.
     */
    private final void flushBuffered() {
        if (count > 0) {
            state.clearBusy();
            state.beginOperation();
            pageManager.seekPage(pageId);
            state.markDirty();
            copyPending();
            pageManager.setUsedEnd(writePos);
            state.clearBusy();
            state.insertAt(count);
            count = 0;
        }
    }
}
