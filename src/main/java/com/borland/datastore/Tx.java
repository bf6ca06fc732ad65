/*
 * Holds the state of one transaction: its name, lock and snapshot references, parent, flags and
 * work deferred until after commit. logCommit, logRollback and undoTo are the hooks that XATx
 * overrides.
 */
package com.borland.datastore;

import com.borland.dx.dataset.StorageDataSet;

import java.util.Vector;

public class Tx {
  String name;
  boolean closed;
  boolean dirty;
  TreeNode snapshot;
  LockEntry entity;
  RowLockManager handle;
  // Enclosing transaction
  Tx parent;
  boolean committed;
  boolean rolledBack;
  int state;
  public boolean xa;

  // Tasks run after the DataSets have been reopened
  Vector postCommitTasks;

  // DataSets to reopen if their tables still exist
  Vector openDataSets;

  final void releaseRefs() {
    handle = null;
    snapshot = null;
    entity = null;
    parent = null;
  }

  /**
   * The base transaction logs nothing on commit.
   */
  void logCommit(DataStoreConnection c) {
  }

  void logRollback(DataStoreConnection c) {
    // Only write if the transaction has not been committed
    if (!c.isTxCommitted()) {
      c.txLog.logRollback();
    }
  }

  void undoTo(TxLogCursor log, Savepoint save) {
    // An undoLsn of zero means nothing is rolled back.
    if (log.undoLsn != 0) {
      log.rollbackSavepoint(save, log.undoLsn, log.noUndoLog);
    }
  }

  final void reopenTables(DataStoreConnection c) {
    // postCommitTasks must be non-null whenever openDataSets is. Tasks run only after every
    // DataSet whose table still exists has been reopened.
    if (openDataSets != null) {
      try {
        for (int i = 0; i < openDataSets.size(); i++) {
          StorageDataSet ds = (StorageDataSet)openDataSets.elementAt(i);
          if (c.tableExists(ds.getStoreName())) {
            ds.open();
          }
        }
        for (int i = 0; i < postCommitTasks.size(); i++) {
          IndexFile idx = (IndexFile)postCommitTasks.elementAt(i);
          idx.runPostCommit();
        }
      } finally {
        // Both lists are cleared even if an open or a task throws, so a repeated call does
        // nothing.
        postCommitTasks = null;
        openDataSets = null;
      }
    }
  }
}
