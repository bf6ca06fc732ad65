package com.borland.javax.sql;

import com.borland.dx.dataset.Designable;

import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * This class manages JDBC Connection caching and transaction semantics.
 * This is done by implementing the ConnectionPoolDataSource and
 * XADataSource interfaces.
 */
public class JdbcConnectionFactory extends DataSourceProperties implements Referenceable, Designable, XADataSource, ConnectionPoolDataSource {

  private static final long SERIAL_VERSION = 1L;

  /**
   * The maximum number of JDBC statements that a connection created by
   * this factory keeps.
   */
  private int maxConStatements;


  /**
   * Constructor for JdbcConnectionFactory. Sets maxConStatements to its
   * default value of 50.
   */
  public JdbcConnectionFactory() {
    // Each PooledConnectionImpl receives this value when it is created, so a later change affects
    // only connections made afterwards.
    this.maxConStatements = 50;
  }


  /**
   * Implements the Referenceable.getReference() method.
   *
   * @see com.borland.javax.sql.JdbcConnectionFactoryObject#createReference
   */
  public Reference getReference() throws NamingException {

    JdbcConnectionFactoryObject factoryObject = new JdbcConnectionFactoryObject();
    return factoryObject.createReference(this);
  }


  /**
   * Return the maximum number of JDBC statements that a
   * connection keeps.
   *
   * @return int
   */
  public final int getMaxConStatements() {
    return maxConStatements;
  }


  /**
   * Set the maximum number of JDBC statements that a
   * connection keeps.
   */
  public final void setMaxConStatements(int maxConStatements) {
    this.maxConStatements = maxConStatements;
  }


  /**
   * Output Connection Pool Manager messages to the logWriter and
   * the DriverManager.
   *
   * @param message the text message to display
   * @see com.borland.javax.sql.DataSourceProperties#setLogWriter
   */

  final void log(String message) {

    // Produces a message like "<hash>:JdbcConnectionFactory.getXAConnection(user,***)". It goes to
    // logWriter if one is set, and always to DriverManager.
    message = hashString(this) + ":JdbcConnectionFactory." + message;
    if (logWriter!=null) {
      logWriter.println(message);
    }
    DriverManager.println(message);
  }


  /**
   * Sets the custom properties for this JDBC, and creates and returns
   * a connection to the URL specified by the custom properties, using
   * the specified username and password. If a connection cannot be
   * created, an exception is thrown.
   *
   * @see #makeUrl()
   */
  public XAConnection getXAConnection(String username, String password) throws SQLException {
    return createXAConnection(username, password);
  }


  private synchronized XAConnection createXAConnection(String username, String password) throws SQLException {

    // Load the driver:
    loadDriver();

    // Set the Properties:
    applyCredentials(username, password);

    // Return the Connection:
    if ((logWriter!=null) || (DriverManager.getLogWriter()!=null)) {
      log("getXAConnection(" + username + ",***)");
    }
    // Each call opens a new physical connection. The driver must already be loaded and the
    // credentials applied, which is why those steps come first.
    return new PooledConnectionImpl(DriverManager.getConnection(makeUrl(),
            properties), this, maxConStatements);
  }


  /**
   * Same as getXAConnection(username, password), but uses the
   * username and password specified in properties.
   *
   * @see #getXAConnection(String, String)
   */
  public XAConnection getXAConnection() throws SQLException {
    // Uses the user and password fields inherited from DataSourceProperties.
    return createXAConnection(user, password);
  }


  /**
   * Equivalent to the public method getXAConnection.
   */
  public final synchronized PooledConnection getPooledConnection(String username, String password) throws SQLException {
    // All variants are serialized on the factory inside createXAConnection.
    return getXAConnection(username, password);
  }


  /**
   * Equivalent to the public method getXAConnection.
   */
  public final PooledConnection getPooledConnection() throws SQLException {
    return getXAConnection();
  }
}
