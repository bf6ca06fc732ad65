package com.borland.javax.sql;

import com.borland.datastore.driver.BConnection;
import com.borland.datastore.javax.sql.JXAResource;
import com.borland.dx.dataset.Designable;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * This is the supporting PooledConnection object implementation for
 * JConnectionPoolDataSource, which supports the JDBC 2.0 API
 * for connection pooling.
 */
class PooledConnectionImpl implements Designable, XAConnection, PooledConnection
{
  private transient DataSourceProperties properties;
  private transient JXAResource xaResource;
  private transient ConnectionEvent closeEvent;
  private transient PrintWriter logWriter;
  private transient DelegateConnection delegate;
  private transient ConnectionEventListener[] listeners;
  private transient BConnection nativeConnection;
  private transient Connection connection;
  private transient int statementCacheSize;
  private transient boolean closing;

  final void log(String msg)
  {
    // Each message is prefixed with this object's identity so the output of several pooled
    // connections can be told apart.
    msg = DataSourceProperties.hashString(this)+":JPooledConnection." + msg;
    if (logWriter != null) {
      logWriter.println(msg);
    }
    DriverManager.println(msg);
  }
  //**************************************************************************
  /**
   * Removes an event listener for this
   * JConnection/PooledConnection.
   * @param listener - The ConnectionEventListener
   */
  //==========================================================================
  final private void removeListener(ConnectionEventListener listener)
  {
    for(int i=0; i<listeners.length; i++) {
      if (listeners[i] == listener) {
        // Removed slots are set to null rather than compacted, so array indexes stay stable during
        // notification.
        listeners[i] = null;
        break;
      }
    }
  }

  //**************************************************************************
  /**
   * Adds an event listener for this
   * JConnection/PooledConnection.
   * @param listener - The ConnectionEventListener
   */
  //==========================================================================
  private final void addListener(ConnectionEventListener listener)
  {
    if (listeners == null) {
      listeners = new ConnectionEventListener[1];
      listeners[0] = listener;
    } else {
      for(int i=0; i<listeners.length; i++) {
        // Freed slots are reused before the array grows; it grows by one element at a time.
        if (listeners[i] == null) {
          listeners[i] = listener;
          return;
        }
      }
      int xlen = listeners.length;
      ConnectionEventListener[] lx = new ConnectionEventListener[xlen+1];
      System.arraycopy(listeners,0,lx,0,xlen);
      lx[xlen] = listener;
      listeners = lx;
    }
  }
  //**************************************************************************
  /**
   * Creates an instance of XAResource associated with the underlying connection.  Applications
   * may use this interface to create and manage distributed transactions supported by the
   * XA interface.
   * @return the XAResource, or null if the underlying connection is not a BConnection.
   * @throws SQLException if the connection handle cannot be obtained.
   */
  //==========================================================================
  public XAResource getXAResource()
                    throws SQLException
  {
    // A connection handle is ensured first because the XAResource is tied to the delegate.
    getConnection();
    if (logWriter != null || DriverManager.getLogWriter() != null) log("getXAResource()");
    // for each pooled connection there is only one XAResource object.
    if (xaResource == null && nativeConnection != null) {
      xaResource = JXAResource.create(nativeConnection, delegate, properties);
      delegate.xaResource = xaResource;
    }
    return xaResource;
  }

  //**************************************************************************
  /**
   * Removes an event listener for this
   * JConnection/PooledConnection.
   * @param listener - The ConnectionEventListener
   */
  //==========================================================================
  public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
  {
    if (listeners != null)
      removeListener(listener);
  }

  //**************************************************************************
  /**
   * Adds an event listener for this
   * JConnection/PooledConnection.
   * @param listener - The ConnectionEventListener
   */
  //==========================================================================
  public synchronized void addConnectionEventListener(ConnectionEventListener listener)
  {
    addListener(listener);
  }
  /**
   * Restores the read-only setting of the data source, tells the listeners
   * that the connection handle has been closed and drops the handle.
   */
  synchronized final void notifyClosed()
                          throws SQLException
  {
    // A handle may have changed read-only, so the data source's setting is restored before the
    // connection is reused.
    if (connection.isReadOnly() != properties.isReadOnly())
      connection.setReadOnly(properties.isReadOnly());
    // A local copy of the array is used so that listeners which remove themselves during
    // notification do not disturb the loop.
    ConnectionEventListener[] buf = listeners;
    if (buf != null) {
      for(int i=0; i<buf.length; i++) {
        ConnectionEventListener listener = buf[i];
        if (listener != null)
          listener.connectionClosed(closeEvent);
      }
    }
    // Clearing the handle makes the next getConnection create a new one.
    delegate = null; // the connection handle is closed, null the reference
  }
  //**************************************************************************
  /**
   * This method closes a connection that was pooled, together with its
   * connection handle, and drops the XAResource and the listeners.
   *
   * @see javax.sql.PooledConnection#close()
   */
  //==========================================================================
  public synchronized void close()
                  throws SQLException
  {
    // The closing flag stops re-entry, because closing the delegate can call back into close.
    if (!closing) {
      try {
        closing = true;
        if (xaResource != null) {
          xaResource.setDelegate(null);
        }
        if (connection != null) {                  // close the physical connection
          // The physical connection is closed before the handle, which is closed with false
          // because the pooled connection is already gone.
          connection.close();
        }
        if (delegate != null)
          delegate.closeInternal(false); // the pooled connection no longer exists, close the handle too
        xaResource = null;
        connection = null;
        delegate = null;
        listeners = null;
      } finally {
        closing = false;
      }
    }
  }

  //**************************************************************************
  /**
   * Returns a java.sql.Connection handle for the underlying database connection.
   * A new handle is created if there is none.
   *
   * @return java.sql.Connection
   * @see javax.sql.PooledConnection#getConnection()
   */
  //==========================================================================
  public synchronized Connection getConnection()
                                 throws SQLException
  {
    if (logWriter != null || DriverManager.getLogWriter() != null) log("getConnection()");
    if (delegate == null) {
      // One handle is shared until notifyClosed clears it; an existing XAResource is rebound to
      // the new handle.
      delegate = new DelegateConnection(connection, this, statementCacheSize);
      if (xaResource != null)
        xaResource.setDelegate(delegate); // the pooled connection specifies an XA context
    }
    return delegate;
  }

  /**
   * Allocates a pooled connection for a physical connection.
   * @param connection specifies the physical connection.
   * @param props are the data source properties which define the pooled connection attributes.
   * @param statementCacheSize is the prepared statement pool size associated with the pooled connection.
   */
  PooledConnectionImpl(Connection connection, DataSourceProperties props, int statementCacheSize) {
    this.properties = props;
    this.connection = connection;
    this.statementCacheSize = statementCacheSize;
    // Only a native BConnection supports XA, so nativeConnection stays null for other drivers.
    if (connection instanceof BConnection) {
      nativeConnection = (BConnection)connection;
    }
    // One event object is reused for every close notification.
    closeEvent = new ConnectionEvent(this);
    logWriter = props.logWriter;
  }
}
