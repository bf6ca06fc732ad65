/*
 * A transaction that takes part in XA distributed transactions. It holds the Xid and its cached
 * byte form, a chain of logged records built up by end, and state bits. The JXA-facing methods
 * hand a request code to the connection through requestXA: forget uses 27, prepare 41, commit 42
 * and rollback 43. dispatch then binds the connection, logs and commits or rolls back. recover
 * rebuilds a transaction from a logged record, replays its locks and, for a decided prepare
 * record, finishes it. State bits 32 and 64 choose which opcode logCommit and logRollback write.
 */
package com.borland.datastore;

import com.borland.datastore.javax.sql.JXA;
import com.borland.datastore.javax.sql.XAList;
import com.borland.datastore.javax.sql.XAXid;
import com.borland.dx.dataset.DataSetException;

import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XATx extends Tx implements ConXADispatch {
  // Lowest LSN of the records linked to this transaction
  public long minLsn;
  // Chain of log records of this transaction
  private RecordNode recoveryRecord;
  // Byte form of the transaction id
  public byte[] xidArray;
  public XATx next;
  // Joined transactions
  public XAList joins;
  public Xid xid;
  public JXA res;
  // State bits
  private int stateFlags;

  //---------------------------------------------------------------------

  // Rebuilds an XA transaction from a logged record, restores its locks
  // and adds it to the connection's XA list.
  static final void recover(DataStoreConnection c, RecordNode record, Vector snapshot) {
    // A record with no data yields no transaction.
    byte[] xidArray = record.data;
    if (xidArray != null) {
      XAList staging = (XAList)getXAList(c);
      XATx tx = new XATx();
      tx.xa = true;
      tx.xid = new XAXid(xidArray, 0);
      tx.bindToConnection(c);
      // This makes the transaction the connection's dispatcher, so later requestXA calls reach
      // dispatch.
      tx.setXATx(c);

      // Replay logged lock requests in order
      if (snapshot != null) {
        // Each TreeNode row lock goes through the handle returned by the latest LockEntry. A
        // TreeNode must therefore come after at least one LockEntry, or handle is still null.
        int count = snapshot.size();
        RowLockManager handle = null;
        for (int i = 0; i < count; i++) {
          Object o = snapshot.elementAt(i);
          if (o instanceof LockEntry) {
            LockEntry lockState = (LockEntry)o;

            // Pass the saved mask to the lock request and clear it
            int mask = lockState.mask;
            lockState.mask = 0;

            handle = c.restoreLock(((TxOperation)lockState).label, lockState, lockState.kind, mask, lockState.pending);
          } else {
            TreeNode node = (TreeNode)o;
            handle.lockRow(c, null, node.position, node.ascending, false);
          }
        }
      }

      tx.recoveryRecord = record;

      // Kind 28 sets bit 32, kind 29 sets bit 64 and kind 41 sets bit 8. Any other kind adds no
      // bits.
      switch (record.kind) {
        case 28:
          tx.addState(32);
          break;

        case 29:
          tx.addState(64);
          break;

        case 41:
          tx.addState(8);
          break;
      }

      staging.add(tx);

      // For a prepare record, size 1 commits at once and size 2 rolls back at once. Any other size
      // leaves the transaction prepared in the list.
      if (record.kind == 41) {
        switch (record.size) {
          case 1:
            tx.addState(32);
            tx.commit(c);
            break;

          case 2:
            tx.addState(64);
            tx.rollback(c);
            break;
        }
      }
    }
  }

  //---------------------------------------------------------------

  // Without a savepoint, redo the chain of logged records instead.
  void undoTo(TxLogCursor log, Savepoint savepoint) {
    if (savepoint != null) {
      super.undoTo(log, savepoint);
    } else {
      // Clearing the chain afterwards makes hasWork return false.
      log.redoChain(recoveryRecord);
      recoveryRecord = null;
    }
  }

  public boolean hasWork() {
    return recoveryRecord != null;
  }

  void logCommit(DataStoreConnection c) {
    // With bit 32 set the opcode is 28, otherwise 42. For example, a recovered kind-28 record sets
    // bit 32, so commit logs 28 again.
    c.txLog.logTxOp(xidToByteArray(), is(32) ? 28 : 42);
  }

  void logRollback(DataStoreConnection c) {
    // With bit 64 set the opcode is 29, otherwise 43.
    c.txLog.logTxOp(xidToByteArray(), is(64) ? 29 : 43);
  }

  //---------------------------------------------------------------
  // The DataStoreConnection transaction interface

  // Ends all associated resources, then rolls back remaining work.
  public final void commitOnResponse(DataStoreConnection c) {
    JXA tm = res;
    // res is re-read after each end call. The loop stops only once end has cleared res.
    while (tm != null) {
      try {
        tm.end(xid, XAResource.TMFAIL);
      } catch (XAException ex) {
        DataSetException.throwExceptionChain(ex);
      }
      tm = res;
    }
    // Any logged work that remains is rolled back.
    if (recoveryRecord != null) {
      rollback(c);
    }
  }

  public void logXA(DataStoreConnection c, int opcode) {
    c.txLog.logTxOp(xidToByteArray(), opcode);
  }

  public final void dispatch(DataStoreConnection c, int requestCode) {
    switch (requestCode) {
      // Forget logs its own code, then commits and drops the record chain.
      case 27:
        bindToConnection(c);
        c.txLog.logTxOp(xidToByteArray(), requestCode);
        c.commit();
        recoveryRecord = null;
        c.resetTx();
        break;

      // Prepare logs and flushes, but neither commits nor drops the chain, so a later commit or
      // rollback still finds work.
      case 41:
        bindToConnection(c);
        c.notifyWriteState();
        c.txLog.logTxOp(xidToByteArray(), requestCode);

        c.flushTxLog();
        c.resetTx();
        break;

      case 42:
        bindToConnection(c);
        c.commit();
        recoveryRecord = null;
        c.resetTx();
        break;

      case 43:
        // The connection is bound and rolled back only when work remains. The chain and the
        // connection's transaction are reset either way.
        if (hasWork()) {
          bindToConnection(c);
          c.rollback();
        }
        recoveryRecord = null;
        c.resetTx();
        break;
    }
  }

//---------------------------------------------------------------

  private final void bindToConnection(DataStoreConnection c) {
    if (c.tx != this) {
      c.setTx(this);
    }
    // This runs whether or not the connection was already bound.
    c.ensureTxStarted();
  }

  public final void setXATx(DataStoreConnection c) {
    c.dispatcher = this;
  }

//---------------------------------------------------------------
  // The JXA interface

  public final void forget(DataStoreConnection c) {
    c.requestXA(this, 27);
  }

  public final void rollback(DataStoreConnection c) {
    c.requestXA(this, 43);
  }

  public final void commit(DataStoreConnection c) {
    c.requestXA(this, 42);
  }

  public final void prepare(DataStoreConnection c) {
    c.requestXA(this, 41);
  }

  // Links the connection's record for this xid into the chain.
  public final void end(DataStoreConnection c) {
    // A null node leaves both the chain and minLsn unchanged.
    RecordNode node = c.takeTxSnapshot(xidToByteArray());
    if (node != null) {
      // Zero means minLsn is unset. For example, slots 50 then 30 give a minLsn of 30.
      if (node.slot < minLsn || minLsn == 0) {
        minLsn = node.slot;
      }
      // The newest node becomes the head, and its parent points to the older chain.
      node.parent = recoveryRecord;
      recoveryRecord = node;
    }
  }

  public final void start(DataStoreConnection c) {
    c.setTx(this);

    setXATx(c);
  }

  public final void dispatchXA(DataStoreConnection c, int jxaCommand) {
    c.requestXA(this, jxaCommand);
  }

//------------------------------------------------------------------------

  public static final Object getXAList(DataStoreConnection c) {
    return c.dataStore.getXAList();
  }

//--------------------------------------------------------------------

  public byte[] xidToByteArray() {
    // The bytes are computed once and cached. The result stays null while xid is null.
    if (xidArray == null && xid != null) {
      xidArray = XAXid.toByteArray(xid);
    }
    return xidArray;
  }

//--------------------------------------------------------------------

  public Xid getXid() {
    return xid;
  }

  public final boolean is(int queryState) {
    // True if any queried bit is set; for example, is(96) is true when either 32 or 64 is set.
    return (stateFlags & queryState) != 0;
  }

  public void addState(int newState) {
    stateFlags |= newState;
  }
}
