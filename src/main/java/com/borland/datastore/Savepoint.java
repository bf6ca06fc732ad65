/*
 * Holds a savepoint's name with its lsn, sequence and connection-id values, read through final
 * getters. release() only resets the connection id to 0.
 */
package com.borland.datastore;

public class Savepoint
{
  protected String _name;
  protected long _lsn;
  protected Object _con;
  protected int _sequence;
  protected int _conId;

  public final long getLsn() { return _lsn; }
  public final int getSequence() { return _sequence; }
  public final int getConId() { return _conId; }
  public final String getSavepointName() { return _name; }

  public void release() { _conId = 0; }

  protected Savepoint(String name) { _name = name; }
  protected Savepoint() { }
}
