/*
 * Chains nodes that each hold an IndexFile and looks them up, releases, renames, detaches and
 * closes them by source name, recursing down next. Names are compared with
 * MatrixData.identifierEquals against the target's sourceName. The static removeByName and append
 * return the new head, so the caller must store the result.
 */
package com.borland.datastore;

import com.borland.dx.dataset.MatrixData;

/**
 *  A singly linked list of the index files a connection has opened, searched by table name.
 */
class NamedNode {

  private IndexFile target;
  private NamedNode next;

  final IndexFile find(final String srcName) {
    if (matches(srcName)) {
      return target;
    }
    if (next != null) {
      return next.find(srcName);
    }
    return null;
  }

  private final boolean matches(final String name) {
    return MatrixData.identifierEquals(((StoreOptions)target).sourceName, name);
  }

  /**
   * Releases locks on every matching node, not only the first, passing the connection's
   * post-commit tasks to releaseLocks.
   */
  final void release(final DataStoreConnection con, final String srcName) {
    if (matches(srcName)) {
      target.releaseLocks(con, con.tx.postCommitTasks);
    }
    final NamedNode nextTemp = next;
    if (next != null) {
      next.release(con, srcName);
    }
  }

  /**
   * Renames only the first match.
   */
  final void rename(final String oldDsc, final String newDsc) {
    if (matches(oldDsc)) {
      ((StoreOptions)target).sourceName = newDsc;
    } else if (next != null) {
      next.rename(oldDsc, newDsc);
    }
  }

  /**
   * Closes only the first matching file, with a null connection.
   */
  final void detach(final String srcName) {
    if (matches(srcName)) {
      target.close((DataStoreConnection)null);
    } else if (next != null) {
      next.detach(srcName);
    }
  }

  final void closeAll(final DataStoreConnection con) {
    target.close(con);
    if (next != null) {
      next.closeAll(con);
    }
  }

  /**
   * Only op 2 does anything; any other value is ignored.
   */
  final void dispatch(final DataStoreConnection con, final int op) {
    switch (op) {
    case 2:  // close all
      closeAll(con);
      break;
    }
  }

  /**
   * Unlinks the first matching node, logging first when the connection has a transaction log. On a
   * head match lag is that node itself, so the link assignment changes nothing and the returned
   * next becomes the new head.
   */
  static final NamedNode removeByName(final DataStoreConnection con, final NamedNode nodes, final String srcName) {
    NamedNode node = nodes;

    NamedNode lag = nodes;
    while (node != null) {
      if (node.matches(srcName)) {
        if (con != null && con.txLog != null) {
          con.dataStore.logManager.log(con, srcName, 8, 0);
        }
        lag.next = node.next;
        if (node == nodes) {
          return node.next;
        } else {
          return nodes;
        }
      } else {
        lag = node;
        node = node.next;
      }
    }
    return nodes;
  }

  /**
   * Puts node in front of head, not at the end, and returns it as the new head.
   */
  static final NamedNode append(final NamedNode head, final NamedNode node) {
    if (head == null) {
      return node;
    }
    node.next = head;
    return node;
  }

  NamedNode(final IndexFile target, final String tableName) {
    this.target = target;
  }
}
