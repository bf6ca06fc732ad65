package com.borland.javax.sql;

import com.borland.datastore.driver.SqlState;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Wraps an XAConnection handed to the application.  The wrapper listens to
 * the wrapped connection and detaches from it once the connection is closed;
 * afterwards every use reports a closed connection.
 */
class XAConnectionWrapper implements ConnectionEventListener, XAConnection
{
  private XAConnection xaConnection;
  /**
   * Wraps the specified connection and registers as its listener.
   */
  XAConnectionWrapper(XAConnection connection)
  {
    xaConnection = connection;
    // The wrapper registers itself so that connectionClosed detaches it when the wrapped
    // connection closes.
    connection.addConnectionEventListener(this);
  }
  public XAResource getXAResource()
                    throws SQLException
  {
    checkOpen();
    return xaConnection.getXAResource();
  }
  private final void ensureOpen()
  {
    try
    {
      checkOpen();
    } catch (SQLException ex)
    {
      // Listener methods cannot throw SQLException, so the closed state is reported unchecked.
      throw new RuntimeException(ex.getMessage());
    }
  }
  private final void checkOpen()
                   throws SQLException
  {
    // A null connection means the wrapper has detached, so every use reports a closed connection.
    if (xaConnection == null)
      SqlState.connectionHasBeenClosed();
  }
  public void addConnectionEventListener(ConnectionEventListener listener)
  {
    ensureOpen();
    xaConnection.addConnectionEventListener(listener);
  }
  public void connectionErrorOccurred(ConnectionEvent event)
  {
  }
  public void connectionClosed(ConnectionEvent event)
  {
    detach();
  }
  private final void detach()
  {
    // This runs only while xaConnection is not null; a second close event would fail here.
    xaConnection.removeConnectionEventListener(this);
    xaConnection = null;
  }
  public void close() throws SQLException
  {
    if (xaConnection != null)
    {
      // The wrapper detaches itself after the close in case the close did not notify it; if it
      // did, xaConnection is already null.
      xaConnection.close();
      if (xaConnection != null)
        detach();
    }
  }
  public void removeConnectionEventListener(ConnectionEventListener listener)
  {
    ensureOpen();
    xaConnection.removeConnectionEventListener(listener);
  }
  public Connection getConnection() throws SQLException
  {
    checkOpen();
    return xaConnection.getConnection();
  }
}
