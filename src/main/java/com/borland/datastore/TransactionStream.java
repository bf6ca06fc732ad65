/*
 * A FileStream whose reads, writes, skips, resets and closes each run while synchronized on the
 * connection. Each operation also runs between acquiring and releasing a lock handle on the
 * entry's LockResource. acquireHandle asks the lock manager for a new lock only when the requested
 * mode adds high-order bits; otherwise it relocks the handle it already holds. write also marks
 * the resource dirty and flushes the transaction manager afterwards.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

/**
 * Most of the work is done by the FileStream super class, with the additional work
 * of acquiring a handle around each operation and flushing after writes.
 */
class TransactionStream extends FileStream {
	private StoreState blockCache;
	LockHandle handle;
	LockResource header;

	private final void flushQuietly() throws IOException {
		try {
			// A DataSetException is rewrapped as an IOException carrying only its message, to fit
			// the stream methods' signatures.
			connection.txManager.flush();
		}
		catch (DataSetException DSE) {
			throw new IOException(DSE.getMessage());
		}
	}

	private final void releaseHandle() {
		handle.unlock(connection, false);
	}

	private final void acquireHandle(int id) throws IOException {
		int type = header.lockMode;
		// Only the bits above the low 16 are compared. For example, type 0x10000 with id 0x10001
		// matches, so the held handle is reused; an id adding 0x20000 forces a new getLock.
		if (((id | type) & ~0xffff) != (type & ~0xffff)) {
			try {
				handle = connection.context.lockManager.getLock(connection, header, id);
				handle.owner = descriptor;
			}
			catch (DataSetException DSE) {
				throw new IOException(DSE.getMessage());
			}
		}
		handle.lock(connection);
		// The entry's StoreState is pointed at this connection's transaction manager on every
		// acquire.
		blockCache.txManager = connection.txManager;
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		synchronized (connection) {
			acquireHandle(134758721);
			header.dirty = true;
			super.write(buffer, offset, length);
			releaseHandle();
			// The flush runs after the handle is released but still inside the connection monitor.
			flushQuietly();
		}
	}

	public void reset() throws IOException {
		synchronized (connection) {
			acquireHandle(connection.defaultLockMode);
			super.reset();
			releaseHandle();
		}
	}

	public void close() throws IOException {
		synchronized (connection) {
			acquireHandle(connection.defaultLockMode);
			super.close();
			releaseHandle();
		}
	}

	public int available() throws IOException {
		synchronized (connection) {
			acquireHandle(connection.defaultLockMode);
			int retVal = super.available();
			releaseHandle();
			return retVal;
		}
	}

	public long skip(long count) throws IOException {
		synchronized (connection) {
			acquireHandle(connection.defaultLockMode);
			long retVal = super.skip(count);
			releaseHandle();
			return retVal;
		}
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		synchronized (connection) {
			acquireHandle(connection.defaultLockMode);
			int retVal = super.read(buffer, offset, length);
			releaseHandle();
			return retVal;
		}
	}

	public int read(byte[] buffer) throws IOException {
		synchronized (connection) {
			acquireHandle(connection.defaultLockMode);
			int retVal = super.read(buffer);
			releaseHandle();
			return retVal;
		}
	}

	public int read() throws IOException {
		synchronized (connection) {
			acquireHandle(connection.defaultLockMode);
			int retVal = super.read();
			releaseHandle();
			return retVal;
		}
	}

	public TransactionStream(DataStoreConnection conn, FileEntry desc) {
		super(conn, desc);
		// desc must be a StoredFileEntry: both its lock key and its state are read through this
		// cast.
		header = new LockResource(((StoredFileEntry) desc).lockKey, 8);
		blockCache = ((StoredFileEntry) desc).state;
		try {
			// One handle is taken and released up front, so later calls have a handle to relock
			// when no new mode bits are needed.
			acquireHandle(conn.defaultLockMode);
		}
		catch (IOException ioe) {
			DataSetException.IOException(ioe);
		}
		handle.owner = desc;
		releaseHandle();
	}
}
