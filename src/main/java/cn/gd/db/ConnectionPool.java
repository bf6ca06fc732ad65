/*
 * Sets up an Apache Commons DBCP connection pool and hands out connections from it. Either
 * initialize overload fills in the JDBC settings, from a properties resource or file or from a
 * PoolInfo, and loads the driver class. setupDriver then registers a GenericObjectPool with the
 * PoolingDriver under poolName. getConnection, the status methods and destroy look that pool up by
 * the same name through DriverManager, so initialize must run first.
 */
package cn.gd.db;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

public class ConnectionPool {
	public static final String cvsid = "$Id: ConnectionPool.java,v 1.9 2005/04/12 01:33:03 devel Exp $";
	
    /**
     * Key under which setupDriver registers the pool and under which getConnection, the status
     * methods and destroy look it up; initialize replaces it and falls back to "POOL" when none is
     * given.
     */
    private String poolName = "POOL";
	
	String jdbcDriver;
	String jdbcConnectionURL;
	String jdbcUser;
	String jdbcPassword;
	/**
	 * Filled only by loadConfig; every key copied into it is consumed again, so it ends up empty.
	 */
	Properties jdbcProperties;
		
	public ConnectionPool() {
	}
	
	/**
	 * initialize from the config file
	 */
	public boolean initialize(String name) throws Exception {
		// If neither a resource nor a file by this name can be opened, loadConfig throws and
		// setupDriver never runs.
		loadConfig(name);
		
	    try {
	    	// Loading the driver class lets it register itself with DriverManager; a
	    	// ClassNotFoundException is only printed, and the pool is still set up.
	    	Class.forName(jdbcDriver);
	    } catch (ClassNotFoundException e) {
	    	e.printStackTrace();
	    }
	    
		setupDriver();
	    return true;
	}
	
	/**
	 * initialize from the PoolInfo 
	 */
	public boolean initialize(PoolInfo info) throws Exception {
	    jdbcDriver = info.aJDBCDriver;
		jdbcConnectionURL = info.aJDBCConnectionURL;
		jdbcUser = info.aUser;
		jdbcPassword = info.aPassword;	
		
		poolName = info.aPoolName;
		if (poolName == null)
		    poolName = "POOL";
	    
		try {
	    	Class.forName(jdbcDriver);
	    } catch (ClassNotFoundException e) {
	    	e.printStackTrace();
	    }
	    
		setupDriver();
	    return true;
	}
	
	public Connection getConnection() {
	    Connection conn = null;
	    try {
	    	// The PoolingDriver accepts this prefix and hands out a connection from the pool
	    	// registered under poolName; closing that connection returns it to the pool. On
	    	// SQLException the trace is printed and null is returned, so callers must check.
	    	conn = DriverManager.getConnection("jdbc:apache:commons:dbcp:" + poolName);
	    } catch (SQLException sqlEx) {
	        sqlEx.printStackTrace();
	    }
	    return conn;
	}
	
	public String printPoolStatus() {
	    StringBuffer sbuf = new StringBuffer();
	    sbuf.append("--ConnectionPool--\r\n");
	    try {
	        // Asking DriverManager with the bare prefix finds the PoolingDriver registered in
	        // setupDriver; the counts describe the pool under poolName at this moment.
	        PoolingDriver driver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
	        ObjectPool connectionPool = driver.getConnectionPool(poolName);
	        sbuf.append("NumActive: " + connectionPool.getNumActive() + "\r\n");
	        sbuf.append("NumIdle: " + connectionPool.getNumIdle() + "\r\n");
	    } catch (SQLException sqlEx) {
	        sqlEx.printStackTrace();
	    }
	    
	    return sbuf.toString();
	}
	
	private void setupDriver() throws Exception  {
	  // Created without a factory, because the PoolableConnectionFactory below attaches itself to
	  // this pool, so pooled objects are connections made from the stored URL, user and password.
	  ObjectPool connectionPool = new GenericObjectPool(null);
	  ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(jdbcConnectionURL, jdbcUser, jdbcPassword);
	  PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);
	  // Loading PoolingDriver runs its static registration with DriverManager, which the getDriver
	  // call right after relies on.
	  Class.forName("org.apache.commons.dbcp.PoolingDriver");
	  PoolingDriver driver =(PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
	  driver.registerPool(poolName, connectionPool);
	}
	
	public void printDriverStats() throws Exception  {
	    PoolingDriver driver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
	    ObjectPool connectionPool = driver.getConnectionPool(poolName);
	    System.out.println("NumActive: " + connectionPool.getNumActive());
	    System.out.println("NumIdle: " + connectionPool.getNumIdle());
	}
	
	public void destroy() {
	    PoolingDriver driver;
	    try {
	        driver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
	        driver.closePool(poolName);
	    } catch (SQLException sqlEx) {
	        sqlEx.printStackTrace();
	    }
	}

   /**
    * Load the configuration from a resource or a file.
    */
    private boolean loadConfig ( String inName )
        throws Exception
    {

        // Stays false unless every step below completes; an exception while reading propagates to
        // the caller after the finally block closes the stream.
        boolean    rc   = false;
        InputStream in = null;
        //  Start by trying to load this as a resource.
        ClassLoader cl = this.getClass().getClassLoader();
        // The class loader is null for classes loaded by the bootstrap loader, so the system
        // loader is used instead. The name is tried as a classpath resource first and otherwise
        // opened as a file path, where a missing file makes FileInputStream throw.
        if ( cl != null )
        {
            in = cl.getResourceAsStream( inName );
        }
        else
        {
            in = ClassLoader.getSystemResourceAsStream( inName );
        }
        //  If we were unable to load the resource, assume it is a file path
        if ( in == null )
        {
            in = (InputStream) new FileInputStream( inName );
        }
        //  Still nothing: give up
        if ( in == null )
        {
            throw new Exception( "ConnectionPool configuration file '"
                                 + inName
                                 + "' not found"
                               );
        }
        //  Let's try to get the jdbc information
        try
        {
            //  Our top level puts jdbc stuff into separate properties
            jdbcProperties = new Properties();
            //  Load our config
            Properties allProperties = new Properties();
            allProperties.load( in );
            //  Grab our jdbc items
            putIfSet( jdbcProperties, "JDBCDriver"
                              , allProperties.getProperty( "JDBCDriver" )
                              );
            putIfSet( jdbcProperties, "JDBCConnectionURL"
                              , allProperties.getProperty( "JDBCConnectionURL" )
                              );
            putIfSet( jdbcProperties, "User"
                              , allProperties.getProperty( "User" )
                              );
            putIfSet( jdbcProperties, "Password"
                              , allProperties.getProperty( "Password" )
                              );
            // Keys absent from the file give null values. Properties rejects null values, so each
            // missing key is simply not copied and later reads back as null.
            putIfSet( jdbcProperties, "PoolName"
                              , allProperties.getProperty( "PoolName" )
                              );
            //  Free our old properties info (memory efficient)
            allProperties.clear();
            //  Set the pieces of information that we need
            jdbcDriver        = consume( jdbcProperties
                                       , "JDBCDriver" );
            // consume returns null for any key the file left out, so an absent JDBCConnectionURL,
            // User or Password reaches setupDriver as null.
            jdbcConnectionURL = consume( jdbcProperties
                                       , "JDBCConnectionURL" );
            jdbcUser          = consume( jdbcProperties
                                       , "User" );
            jdbcPassword      = consume( jdbcProperties
                                       , "Password" );
            poolName          = consume( jdbcProperties
                                       , "PoolName" );
            // Same fallback as initialize(PoolInfo): a file without PoolName registers the pool as
            // "POOL".
            if (poolName == null)
                poolName = "POOL";
            //  Did it work?
            rc = true;
        }
        finally
        {
            // Runs whether or not loading threw; a failure while closing is ignored so it cannot
            // hide the earlier outcome.
            if ( in != null )
            {
                try
                {
                    in.close();
                }
                catch ( Exception ex )
                {
                }
            }
        }
        //  All done
        return rc;
    }

   /**
    * Get a String value from a Property collection and remove it.
    */
    private String consume ( Properties p
                           , String key
                           )
    {
        String s = null;
        // A null collection or key gives null. The value is removed once read, so a second consume
        // of the same key returns null.
        if ( p != null && key != null )
        {
            //  Grab the only occurance and remove it.
            s = p.getProperty( key );
            if ( s != null )
            {
                p.remove( key );
            }
        }
        return s;
    }

   /**
    * Put a value into a Property collection only when it is not null.
    */
    private void putIfSet ( Properties p
                          , String key
                          , String value
                          )
    {
        if ( value != null )
        {
            p.put( key, value );
        }
    }
    
    /**
     * Plain holder for the settings that initialize(PoolInfo) copies; only the pool name has a
     * default, and the rest start null.
     */
    public static class PoolInfo {
        public String aJDBCDriver;
        public String aJDBCConnectionURL;
        public String aUser;
        public String aPassword;
        public String aPoolName;
        
        public PoolInfo() {
            aPoolName = "POOL";
        }
    }
    
	// For testing
	public static void main(String args[]) throws Exception {
		// Manual test: builds a pool from a properties file, runs one query and prints each row
		// with its columns separated by tabs, then prints the pool counts and closes the pool.
		ConnectionPool pool = new ConnectionPool();
		
		pool.initialize("/tmp/IPDiscover.properties");
	    
	    // Run a test
	    Connection conn = null;
	    Statement stmt = null;
	    ResultSet rset = null;
	    try {
	    	System.out.println("Creating connection.");
	    	conn = pool.getConnection();
	    	System.out.println("Creating statement.");
	    	stmt = conn.createStatement();
	    	System.out.println("Executing statement.");
	    	rset = stmt.executeQuery("select * from user");
	    	System.out.println("Results:");
	    	int numcols = rset.getMetaData().getColumnCount();
	    	while(rset.next()) {
	    		for(int i=1;i<=numcols;i++)
	    			System.out.print("\t" + rset.getString(i));
				System.out.println("");
	    	}
	    } catch(SQLException e) {
	    	e.printStackTrace();
	    } finally {
	    	// Closed in reverse order of opening, each in its own try, so one failing close, or a
	    	// variable still null after an earlier failure, does not skip the others.
	    	try { rset.close(); } catch(Exception e) { }
	    	try { stmt.close(); } catch(Exception e) { }
	    	try { conn.close(); } catch(Exception e) { }
	    }
	    
	    try {
	    	pool.printDriverStats();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    try {
	    	pool.destroy();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

    /**
	 * @return Returns the jdbcConnectionURL.
	 */
	public String getJdbcConnectionURL() {
		return jdbcConnectionURL;
	}
	/**
	 * @return Returns the jdbcDriver.
	 */
	public String getJdbcDriver() {
		return jdbcDriver;
	}
	/**
	 * @return Returns the jdbcPassword.
	 */
	public String getJdbcPassword() {
		return jdbcPassword;
	}
	/**
	 * @return Returns the jdbcUser.
	 */
	public String getJdbcUser() {
		return jdbcUser;
	}
}
