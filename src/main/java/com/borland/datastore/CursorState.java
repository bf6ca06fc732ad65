/*
 * Holds a stream's cursor state so it can be dropped and rebuilt on demand. The constructor copies
 * the stream properties. ensureState builds a RowFormat with reopen, and initState calls the
 * subclass bind, takes the head and tail buffers and sets ready. release disposes the state and
 * saves its bound position into savedFlags. With deactivate it also drops table and properties, so
 * a later ensureState throws stream closed. The saved position is read from savedFlags while
 * unloaded and from the state's bound field while loaded.
 */
package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

/**
 *  Maintains core cursor buffer and position state. Allows cursor's streams to be loaded and unloaded
 *  on demand.
 */
abstract class CursorState {
    StreamView headPage,
               tailPage;

    /**
     * Returns 0 while no state is loaded.
     */
    long getPosition() {
        return (state == null) ? 0 : state.getPosition();
    }

    CursorState(StreamProperties stream, ConnectionRegistry manager) {
        table = stream.segmentFactory;
        properties = stream;
        sourceName = stream.name;
        savedFlags = stream.flags;
        this.manager = manager;
        rowCount = stream.rowCount;
    }

    ConnectionRegistry manager;
    int rowCount;     // row count taken from the stream properties
    InputStreamElement lastBlob;
    RowVariant[] rows;

    StoreManager table;
    String sourceName;
    StreamProperties properties;
    int pageCount;
    RowFormat state;
    boolean active;
    boolean ready;     // true once the stream state has been loaded

    private int savedFlags,
                suspendFlag;

    /**
     * rows must be set by bind before this runs, because lastBlob is the tail buffer's element at
     * index rows.length - 1.
     */
    private void initState() {
        bind(table);
        tailPage = state.getBuffer();
        headPage = state.getTempBuffer();
        ready = true;
        lastBlob = (InputStreamElement) tailPage.getElements()[rows.length - 1];
    }

    void onConnect(DataStoreConnection connection, int index) {}

    final void setSavedPosition(int position) {
        if (state == null)
            savedFlags = position;
        else
            ((CursorBase) state).bound = position;
    }

    final int getSavedPosition() {
        if (state == null)
            return savedFlags;

        return ((CursorBase) state).bound;
    }

    /**
     * Does nothing once ready. After a deactivating release, table is null and this throws.
     */
    final void ensureState() {
        if (!ready) {
            if (table == null)
                DataStoreException.throwStreamClosed();
            state = new RowFormat();
            state.reopen(properties, manager);
            initState();
        }
    }

    final void flush() {
        if (table != null) {
            ensureState();
            state.reset(true);
        }
    }

    /**
     * Does nothing when no state is loaded. Without deactivate, the stream can be reloaded later
     * from the kept table and properties.
     */
    void release(boolean deactivate) {
        if (state != null) {
            savedFlags = ((CursorBase) state).bound;
            state.dispose();
            if (deactivate) {
                table = null;
                properties = null;
            }
            state = null;
            headPage = tailPage = null;
            rows = null;
            lastBlob = null;
            ready = false;
        }
    }

    abstract boolean attach(CursorContext executor);

    /**
     * True while table is kept; after deactivation, true only if no state remains.
     */
    final boolean isBound() {
        return (table == null) ? (state == null) : true;
    }

    final int getRowCount() {
        if (!ready)
            ensureState();
        return rowCount;
    }

    final RowFormat getState() {
        ensureState();
        return state;
    }

    abstract void bind(StoreManager root);

    /**
     * Create a fresh state for the stream and load it
     */
    final void reset() {
        // Unlike ensureState, always replaces the state, and uses open rather than reopen.
        state = new RowFormat();
        state.open(properties, manager);
        initState();
    }
}
