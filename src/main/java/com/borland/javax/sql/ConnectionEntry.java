package com.borland.javax.sql;

import javax.sql.PooledConnection;

//******************************************************************************
/**
 * An object used to cache {@link PooledConnection} instances.
 * The ConnectionPoolDataSource tracks idle PooledConnections.
 */
class ConnectionEntry
{
  /**
   * key identifies the pool this entry belongs to; next chains entries into a singly linked idle
   * list.
   */
  ConnectionEntry(PooledConnection conn, String key)
  {
    this.connection = conn;
    this.key = key;
  }
  PooledConnection connection;
  String key;
  ConnectionEntry next;
}
