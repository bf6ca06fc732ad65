/*
 * A Savepoint whose id is its hashCode, built from a name alone or from a name, connection id,
 * sequence and lsn.
 */
package com.borland.datastore.driver;

import com.borland.datastore.Savepoint;

import java.sql.SQLException;

public class BSavepoint extends Savepoint {
  public int getSavepointId() throws SQLException { return hashCode(); }
  
  static Savepoint createSavepoint(String name) { return new BSavepoint(name); }
  
  /**
   * Fills the inherited fields directly, after Java runs Savepoint's no-argument constructor.
   */
  public BSavepoint(String name, int conId, int sequence, long lsn) {
    this._name = name;
    this._conId = conId;
    this._sequence = sequence;
    this._lsn = lsn;
  }
  
  public BSavepoint(String name) { super(name); }
}
