/*
 * Keeps RowLockManager handles in a hash table keyed by table id, or by name hash when the id is
 * 0. Each bucket chain is linked through parent, and the table grows from 11 to 29 buckets after
 * 330 entries. It also keeps a list of TxLogCursor entries linked through sibling, replays log
 * records against streams, and releases or downgrades one connection's locks. Bucket changes
 * happen under this object's monitor, the cursor list is guarded by listLock, and printing is
 * serialized across all tables by the static printLock.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.util.Vector;

class HandleTable {

   /**
    * Each chain is singly linked through RowLockManager.parent, with the newest handle at the
    * head.
    */
   private RowLockManager []  buckets;
   private Object listLock = new Object();

   /**
    * Incremented when a handle is added and decremented when releaseConnection unlinks one;
    * acquireHandle compares it with 330 to decide on growth.
    */
   int entryCount;  // number of lock handles
   /**
    * Head of a list linked through TxLogCursor.sibling; it is only read or changed inside
    * synchronized(listLock).
    */
   private TxLogCursor connectionList;

   /**
    * Static, so printLog and printTo are serialized across every HandleTable.
    */
   static Object printLock = new Object();


   HandleTable() {
      buckets = new RowLockManager[11];
   }


   /**
    * Opens the stream and returns the access only if attach accepts it; otherwise it returns null
    * and each redo method skips its replay.
    */
   private final StreamAccess createAccess(DataStoreConnection connection, int streamId, boolean forWrite) {
      StreamAccess access = new StreamAccess();
      access.connection = connection;
      access.streamId = streamId;
      access.source = connection.openStream(streamId, forWrite);
      if (access.source.attach(access)) {
         return access;
      }
      return null;
   }

   private final StreamAccess openAccess(DataStoreConnection connection, int streamId) {
      return createAccess(connection, streamId, true);
   }

   final void redoDelete(DataStoreConnection connection, int streamId, int row) {
      StreamAccess access = openAccess(connection, streamId);
      if (access != null) {
         access.table.applyDelete(row);
         access.release();
      }
   }

   final void redoRecord(DataStoreConnection connection, LogRecord record) {
      StreamAccess access = openAccess(connection, record.streamId);
      if (access != null) {
         access.table.applyRecord(record);
         access.release();
      }
   }

   final void redoInsert(DataStoreConnection connection, int streamId, byte[] data, int offset, int length) {
      // Stream id 2 needs connection.beginInsert before its insert is replayed.
      if (streamId == 2) {
         connection.beginInsert();
      }
      StreamAccess access = openAccess(connection, streamId);
      if (access != null) {
         access.table.applyInsert(data, offset, length);
         access.release();
      }
   }

   final void redoUpdate(DataStoreConnection connection, int streamId, byte[] data, int offset, int length) {
      StreamAccess access = openAccess(connection, streamId);
      if (access != null) {
         access.table.applyUpdate(data, offset, length);
         access.release();
      }
   }

   /**
    * With null data, only the stream length is restored; otherwise the bytes are written at
    * position first. An IOException is passed to DataSetException.IOException.
    */
   final void redoWrite(DataStoreConnection connection, int streamId, byte[] data, int offset, int length,
                        int position, int size) {
      StreamAccess access = openAccess(connection, streamId);
      if (access != null) {
         if (data != null) {
            try {
               access.stream.seek(position);
               access.stream.write(data, offset, length);
            } catch (IOException ex) {
               DataSetException.IOException(ex);
            }
         }
         access.stream.header.setLength(size);
         access.release();
      }
   }

   /**
    * buckets is replaced before the loop, so bucketIndex already hashes with the new length while
    * each handle is pushed onto the head of its new chain.
    */
   private final void rehash(int newSize) {
      if (buckets.length != newSize) {
         RowLockManager[] oldBuckets = buckets;
         buckets = new RowLockManager[newSize];
         RowLockManager old;
         RowLockManager n;

         for (int i = 0; i < oldBuckets.length; i++) {
            old = oldBuckets[i];
            while (old != null) {
               n = old.parent;
               old.parent = null;
               int b = bucketIndex(old.name, old.tableId);
               old.parent = buckets[b];
               buckets[b] = old;
               old = n;
            }
         }
      }
   }

   /**
    * A nonzero table id is its own hash; otherwise the name's hashCode with the sign bit cleared
    * is used. For example, id 40 with 11 buckets goes to bucket 7.
    */
   private final int bucketIndex(String name, int pending) {
      if (pending == 0) {
         pending = name.hashCode() & 0x7fffffff;
      }
      return pending % buckets.length;
   }

   /**
    * The handle is found under the monitor, but its shared-lock owner check runs after the monitor
    * is released.
    */
   final boolean isLoaded(DataStoreConnection connection, LockEntry entry) {
      RowLockManager handle = null;

      synchronized(this) {
         int hash = 0;

         hash = bucketIndex(entry.label, entry.pending);

         handle = buckets[hash];
         while (handle != null) {
            if (handle.matchesStream(entry)) {
               break;
            }
            handle = handle.parent;
         }
      }

      if (handle != null) {
         return handle.sharedLock.findOwner(connection) != null ? true : false;
      } else {
         return false;
      }
   }

   /**
    * Adding a cursor that is already listed does nothing; a new one is pushed on the head.
    */
   final void addConnection(TxLogCursor c) {
      synchronized (listLock) {
         TxLogCursor node = connectionList;
         while (node != null) {
            if (node == c) {
               return ;
            }
            node = node.sibling;
         }
         c.sibling = connectionList;
         this.connectionList = c;
      }
   }

   /**
    * True as soon as any listed cursor has the given block number set.
    */
   final boolean hasPendingFor(int number, TxLogCursor c) {
      synchronized (listLock) {
         TxLogCursor node = connectionList;
         while (node != null) {
            if (node.isBlockSet(number)) {
               return true;
            }
            node = node.sibling;
         }
         return false;
      }
   }

   /**
    * Visits every handle holding an exclusive lock for the connection. In mode 2 with lock history
    * on, it creates the history vectors if needed and updates the lock state. Locked handles are
    * locked to the connection and switched to the holder mode, skipping mode 1 when a shared lock
    * is already held. Unlocked handles dispatch to their waiter or to the named index.
    */
   final void dispatchEvent(DataStoreConnection connection, int mode) {
      RowLockManager handle = null;

      for (int hash = 0; hash < buckets.length; hash++) {
         handle = buckets[hash];
         while (handle != null) {
            if (handle.getExclusiveLock(connection) != null) {
               if (mode == 2 && connection.tx.keepLockHistory) {
                  if (connection.tx.lockedRows == null) {
                     connection.tx.lockedRows = new Vector();
                     connection.tx.lockedIndexes = new Vector();
                  }

                  handle.updateLockState(connection);
               }

               if (handle.isLocked()) {
                  if (mode != 1 || handle.getSharedLock(connection) == null) {

                     handle.lockConnection(connection);

                     // With no holder, or one whose cursor is gone, the dataset is looked up by
                     // name and the handle is skipped if none is found.
                     if (handle.lockHolder == null || ((AbstractRowSet) handle.lockHolder).cursor == null) {
                        StoreDataSet dataSet = connection.registry.findDataSet(handle.name);
                        if (dataSet != null) {
                           handle.setHolderMode(connection, dataSet, mode);
                        }
                     } else {
                        handle.setHolderMode(connection, handle.lockHolder, mode);
                     }

                     // Every mode except 2 releases the lock again after the holder mode is set.
                     if (mode != 2) {
                        handle.unlock(connection, false);
                     }
                  }
               } else {
                  if (handle.waiter != null && ((CursorState) handle.waiter).state != null) {
                     handle.waiter.dispatch(connection, mode);
                  } else {
                     IndexFile index = connection.registry.findIndex(handle.name);
                     if (index != null) {
                        index.dispatch(connection, mode);
                     }
                  }
               }
            }
            handle = handle.parent;
         }
      }
   }

   final void printLog(PrintLogContext pc) {
      synchronized(printLock) {
         RowLockManager handle;

         for (int i = 0; i < buckets.length; i++) {
            handle = buckets[i];
            while (handle != null) {
               handle.printLocks(pc);
               handle = handle.parent;
            }
         }
      }
   }

   final void printTo (DataSet to) {
      synchronized(printLock) {
         RowLockManager handle;

         for (int i = 0; i < buckets.length; i++) {
            handle = buckets[i];
            while (handle != null) {
               handle.fillLockRows(to);
               handle = handle.parent;
            }
         }
      }
   }

   /**
    * Walks each chain with ph as the previous kept node so removed handles can be unlinked in
    * place. A handle is dropped when its own release did not finish it, it has no lock chains
    * left, it is owned by this connection with count 0, and its dataset or index is no longer
    * open. After the walk, the transaction flags are reset and the connection's log cursor leaves
    * the list.
    */
   final void releaseConnection(DataStoreConnection connection, boolean commit) {
      RowLockManager handle = null, p, nh = null, ph = null;
      int i;
      int n = -1;

      synchronized(this) {
         for (i = 0; i < buckets.length; i++) {
            ph = null;
            handle = buckets[i];
            while (handle != null) {
               nh = handle.parent;
               boolean done = false;
               if (handle.sharedLock.prev != null || handle.exclusiveLock.prev != null) {
                  if (handle.releaseConnection(connection, commit)) {
                     done = true;
                  }
               }

               if (!done
                && handle.sharedLock.prev == null
                && handle.exclusiveLock.prev == null
                && handle.connection == connection
                && handle.count == 0
                && (handle.isLocked() && connection.registry.findOpenDataSet(handle.name) == null
                    || !handle.isLocked() && connection.registry.findIndex(handle.name) == null)) {

                  // References are cleared so a removed handle keeps no lock objects or holders
                  // alive.
                  handle.lockHolder = null;
                  handle.waiter = null;
                  handle.sharedLock = null;
                  handle.exclusiveLock = null;
                  entryCount -= 1;
                  if (ph == null) {
                     buckets[i] = handle.parent;
                     p = null;
                  } else {
                     if (entryCount < 0) {
                        entryCount = 0;
                     }
                     ph.parent = handle.parent;
                     p = ph;
                  }
               } else {
                  p = handle;
               }
               // Kept handles stop naming this connection as their single owner.
               if (handle.connection == connection) {
                  handle.connection = null;
               }
               handle = nh;
               ph = p;
            }
         }

         connection.tx.indexChanged = false;
         connection.tx.rowChanged = false;

         // n is -1 when there is no block to release; releaseBlock runs after the monitor is left.
         n = connection.txLog.takeMaxBlock();

         synchronized (listLock) {
            ph = null;
            TxLogCursor c = connectionList;
            while (c != null) {
               if (connection.txLog != c) {
                  ph = c;
                  c = c.sibling;
                  continue;
               }
               if (c == connectionList) {
                  connectionList = c.sibling;
               } else {
                  ph.sibling = c.sibling;
               }
               c.sibling = null;
               break;
            }
         }
      }

      // done outside the lock on this table
      if (n != -1) {        
         connection.registry.releaseBlock(n);
      }
   }

   /**
    * Downgrades this connection's locks on every handle, under the monitor.
    */
   final void detachConnection(DataStoreConnection connection) {
      synchronized(this) {
         RowLockManager handle;

         for (int i = 0; i < buckets.length; i++) {
            handle = buckets[i];
            while (handle != null) {
               handle.downgradeLocks(connection);
               handle = handle.parent;
            }
         }
      }
   }

   /**
    * Does nothing unless the registry uses locks. It reuses a matching handle or pushes a new one
    * onto the head of its chain; in both cases it records the connection as the owner.
    */
   final synchronized void createHandle(DataStoreConnection connection, String name, int pending, int flags) {
      if (connection.registry.usesLocks()) {
         RowLockManager handle = findHandle(connection, name, pending, flags);
         if (handle == null) {
            int hash = bucketIndex(name, pending);
            handle = new RowLockManager();
            handle.name = name;
            handle.flags = flags;
            handle.tableId = pending;
            handle.parent = buckets[hash];
            buckets[hash] = handle;
            entryCount++;
         }
         handle.connection = connection;
      }
   }

   /**
    * Not synchronized itself; createHandle calls it while holding the monitor.
    */
   final RowLockManager findHandle (DataStoreConnection connection, String name, int pending, int flags) {
      RowLockManager handle;
      int hash;

      hash = bucketIndex(name, pending);

      handle = buckets[hash];
      while (handle != null) {
         if (handle.matches(name, flags, pending)) {
            break;
         }
         handle = handle.parent;
      }
      return handle;
   }


   /**
    * Finds or creates the handle under the monitor and raises count before calling lockStream
    * outside the monitor; releaseConnection drops only handles whose count is 0, so the handle
    * cannot be unlinked mid-lock. A different connection clears the single-owner field. Returns
    * null when lockStream fails.
    */
   final RowLockManager acquireHandle(DataStoreConnection connection, LockEntry entry, int lockMode) {
      RowLockManager handle = null;
      int hash;

      synchronized(this) {
         hash = bucketIndex(entry.label, entry.pending);
         handle = buckets[hash];
         while (handle != null) {
            if (handle.matchesStream(entry)) {
               break;
            }
            handle = handle.parent;
         }
         if (handle == null) {
            handle = new RowLockManager();
            handle.name = entry.label;
            handle.flags = entry.kind;
            handle.tableId = entry.pending;
            handle.parent = buckets[hash];
            buckets[hash] = handle;
            entryCount++;
            // After the 331st handle the table grows once from 11 to 29 buckets.
            if (entryCount > 330 && buckets.length < 29) {
               rehash(29);
            }
         }

         if (handle.connection != connection) {
            handle.connection = null;
         }
         handle.count++;
      }

      // A lock mode of 0 means the connection's default lockMaskA.
      if (lockMode == 0) {
         lockMode = connection.lockMaskA;
      }

      RowLockManager result = handle;
      if (handle.lockStream(connection, entry, lockMode, true) == null) {
         result = null;
      }

      synchronized (this) {
         if (handle.connection != connection) {
            handle.connection = null;
         }

         // Undoes the earlier increment, never letting count go below 0.
         if (--handle.count < 0) {
            handle.count = 0;
         }
      }
      return result;
   }

}
