/*
 * Declares the operations a mirror must provide: attaching and detaching a connection, enabling,
 * checking, syncing, writing blocks, building its path and closing. The static createMirror
 * factory returns a MirrorManager behind this abstract type.
 */
package com.borland.datastore;

/**
 * Mirror functionality is broken into two classes. MirrorBase which
 * provides the interface whereas MirrorManager implements MirrorBase.
 */
abstract class MirrorBase {

	abstract void applyMirrorRecord(DataStoreConnection connection, int typeMirrored, long position, long length, long direction);

	abstract void attachMirror(DataStoreConnection connection);

	abstract void setMirrorEnabled(DataStoreConnection connection, boolean enabled);

	abstract void closeMirror();

	abstract void detachMirror(DataStoreConnection connection);

	abstract void prepareShutdown(boolean transacted);

	abstract void initMirrorConfig(DataStoreConnection connection);

	abstract boolean checkMirror(DataStoreConnection connection, boolean forceCheck);

	abstract boolean canWrite();

	abstract boolean isMirrored();

	abstract void syncMirror(DataStoreConnection connection, long position);

	abstract boolean isMirrorActive();

	abstract void writeMirrorBlock(int typeMirrored, int offset, byte[] bytes, int count, boolean deletedMark);

	abstract long appendMirrorPath(StringBuffer buf, long bits);

	/**
	 * The manager is initialized with the connection before it is returned.
	 */
	static MirrorBase createMirror(DataStoreConnection conn) {
		MirrorManager mm = new MirrorManager();
		mm.initialize(conn);
		return mm;
	}
}
