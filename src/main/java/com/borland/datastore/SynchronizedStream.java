/*
 * A blob stream whose public read, skip, available, reset and close calls each run inside
 * synchronized(connection): acquire takes or refreshes a stream lock, then the inherited operation
 * runs, then release unlocks. The lock entry and lock manager are created lazily on first use and
 * then reused.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

class SynchronizedStream extends BlobBlockStream {
    private LockEntry marker;
    private RowLockManager handle;

    private final void acquire() throws IOException {
        // The lock entry is named after the owning CursorState's sourceName.
        if (marker == null)
            marker = new LockEntry(((CursorState) store).sourceName, 1);
        int source = marker.source;
        // A lock is taken only when the connection's mask adds bits above the low 16 to those of
        // source. Example: source 0x00010001 with mask 0x00020000 gives 0x00030000 against
        // 0x00010000, so it locks. A mask of 0x00010000 matches and skips locking.
        if  (((connection.lockMaskA | source) & ~0xffff) != (source & ~0xffff)) {
            try {
                if (handle == null)
                    handle = connection.dataStore.lockTable.lock(connection, marker, connection.lockMaskA);
                else
                    marker = handle.lockStream(connection, marker, connection.lockMaskA, true);
            } catch (DataSetException ex) {
                // Only the message of the DataSetException is kept.
                throw new IOException(ex.getMessage());
            }
        }
        // The lock manager, once there is one, is bound to the connection on every call, whether or
        // not a new lock was taken.
        if (handle != null)
            handle.lockConnection(connection);
    }

    /**
     * Before the first lock there is no manager, so nothing is unlocked.
     */
    private final void release() {
        if (handle != null)
            handle.unlock(connection, false);
    }

    public void reset() throws IOException {
        synchronized(connection) {
            acquire();
            super.reset();
            release();
        }
    }

    public void close() throws IOException {
        synchronized(connection) {
            acquire();
            super.close();
            release();
        }
    }

    public int available() throws IOException {
        synchronized(connection) {
            acquire();
            int avail = super.available();
            release();
            return avail;
        }
    }

    public long skip(long count) throws IOException {
        synchronized(connection) {
            acquire();
            long skipped = super.skip(count);
            release();
            return skipped;
        }
    }

    public int read(byte[] b, int i, int n) throws IOException {
        synchronized(connection) {
            acquire();
            int r = super.read(b, i, n);
            release();
            return r;
        }
    }

    public int read(byte[] b) throws IOException {
        synchronized(connection) {
            acquire();
            int r = super.read(b);
            release();
            return r;
        }
    }

    public int read() throws IOException {
        synchronized(connection) {
            acquire();
            int r = super.read();
            release();
            return r;
        }
    }

    void initBlock(BlobBlock cursor, long sourcePageId, int state1, int valueLength) {
        super.initBlock(cursor, sourcePageId, state1, valueLength);
    }

    /**
     * The connection used for locking and synchronizing is taken from the registry's state.
     */
    public SynchronizedStream(ConnectionRegistry map) {
        connection = map.state.connection;
    }
}
