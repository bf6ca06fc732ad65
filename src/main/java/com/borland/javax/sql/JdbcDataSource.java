package com.borland.javax.sql;

import com.borland.dx.dataset.Designable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.DataSource;

//******************************************************************************

/**
 * This class implements the JDBC 2.0  {@link javax.sql.DataSource} interface.
 * Please see that documentation for details.
 * This class also implements
 * {@link javax.naming.Referenceable} to facilitate JNDI lookups.
 * This class also implements the {@link com.borland.dx.dataset.Designable}
 * interface.
 */
//==============================================================================
public class JdbcDataSource extends DataSourceProperties
                            implements Designable, Referenceable, DataSource
{
  /** The serialVersionUID field is for Serializable classes */
  private final static long serialVersionUID = 1;


//******************************************************************************

/**
 * Returns a JDBC connection to the database identified through this data source,
 * using the URL and connection properties of this data source.
 *
 * <p>
 * This method allows users to
 * override the default userid and password.
 *
 * @param userName The user name for the new connection
 * @param password The password for the new connection
 * @return A JDBC Connection that manages access to the database.
 * @throws SQLException if the connection fails
 */
//==============================================================================
public final synchronized Connection getConnection(String userName, String password)
                        throws SQLException
{
  // The driver is loaded before the URL is built so DriverManager can find it; the synchronized
  // lock keeps these credentials from mixing with another caller's.
  loadDriver();
  // The given user name and password are written into the shared connection properties, so they
  // also apply to later calls that use those properties.
  setCredentials(userName, password);
  return DriverManager.getConnection(makeUrl(), connectionProperties);
}


//******************************************************************************

/**
 * Returns a JDBC connection representing a connection to the specified database,
 * using the user name and password of this data source.
 *
 * @return A JDBC Connection that manages access to the database.
 * @throws SQLException if a Connection cannot be established.
 */
//==============================================================================
public final synchronized Connection getConnection()
                        throws SQLException
{
  // This overload is synchronized, so it cannot run between the credential and connect steps of
  // the two-argument overload.
  loadDriver();
  // The data source's own user and password are written back in case the two-argument overload
  // replaced them.
  setCredentials(super.user, password);
  return DriverManager.getConnection(makeUrl(), connectionProperties);
}


//==============================================================================
public Reference getReference()
                throws NamingException
{
  // A new builder is made per call because the builder holds the reference in an instance field
  // while it is being filled.
  JdbcDataSourceObject reference = new JdbcDataSourceObject();
  return reference.buildReference(this);
}

}
