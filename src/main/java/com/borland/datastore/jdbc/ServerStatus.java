package com.borland.datastore.jdbc;

/**
 * Constants describing server status values
 */
public interface ServerStatus {

  /**
   * Server error
   */
  int SERVER_ERROR = 1;

  /**
   *  Connect error
   */
  int CONNECT_ERROR = 2;

  /**
   *  Connect
   */
  int CONNECT = 4;

  /**
   *  Disconnect
   */
  int DISCONNECT = 5;

  /**
   *  Log error
   */
  int STATUS_LOG_ERROR = 6;
}
