package com.borland.datastore;

/**
 * Receives transaction notifications from a DataStoreConnection.
 */
public interface ConXADispatch {
  /**
   * Completes a pending commit on the given connection.
   * @param con The data store connection
   * @param handle Value identifying the pending commit
   */
  public abstract void commitOnResponse(DataStoreConnection con, int handle);

  /**
   * Called by a data store connection to notify this object.
   * @param con The data store connection
   * @param reason Reason for notification
   */
  public abstract void dispatch(DataStoreConnection con, int reason);
}
