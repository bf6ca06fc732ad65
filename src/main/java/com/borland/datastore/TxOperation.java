/*
 * Base for copyable lock requests that tie a label and shared or exclusive mode to a connection
 * and transaction.
 */
package com.borland.datastore;

abstract class TxOperation implements Cloneable {
  String label;
  DataStoreConnection connection;
  Tx tx;
  boolean shared;

  String getTxName() {
    return tx.name;
  }

  String getModeDescription() {
    // The shared flag selects one of two bundle strings, 10 or 6.
    return Res.bundle.getString(shared ? 10 : 6);
  }

  abstract TxOperation copy();
}
