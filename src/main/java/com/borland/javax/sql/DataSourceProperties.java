/*
 * Holds the connection settings of a JDBC data source as bean properties and turns them into a
 * connection URL and a driver property table. makeUrl either expands %name% placeholders in an
 * explicit url from urlProperties, or builds a dsremote or dslocal URL from the database name,
 * server, protocol, port and the create and read-only flags. applyCredentials writes into the
 * properties table, so that table must already exist; loadDriver creates it when it is null. The
 * log writer, cached credentials, change flag and driver flag are transient, so a deserialized
 * instance loads the driver again and rewrites its credentials.
 */
package com.borland.javax.sql;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.util.FastStringBuffer;
import com.borland.jb.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public class DataSourceProperties implements java.io.Serializable {
  private boolean createFlag;
  private String serverName;
  private int portNumber;
  private String networkProtocol;
  private String dataSourceName;
  private String databaseName;
  /**
   * Class name that loadDriver loads; setDriver can replace it.
   */
  private String driver = "com.borland.datastore.jdbc.DataStoreDriver";
  private String description;
  private String url;
  /**
   * Stored credentials that applyCredentials falls back to when it is called with a null user
   * name.
   */
  String password;
  String user;
  private boolean readOnlyFlag;
  private Properties urlProperties;
  /**
   * Extra properties handed to the driver; applyCredentials adds user and password here, and
   * setCreate and setReadOnly remove their own keys when switched off.
   */
  java.util.Properties properties;
  private int loginTimeout;
  transient PrintWriter logWriter;

  /**
   * Last user and password written into properties, compared by reference so applyCredentials can
   * skip rewriting entries that have not changed.
   */
  private transient String cachedPassword;
  private transient String cachedUser;
  /**
   * Set by setProperties so the next applyCredentials writes the credentials into the new table
   * even when they match the cached ones.
   */
  private transient boolean propertiesChanged;

  public void setCreate(boolean b) {
    createFlag = b;
    // Turning the flag off also drops any "create" entry from the driver properties.
    if (!b && this.properties != null) this.properties.remove("create");
  }

  public boolean isCreate() {
    return createFlag;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public String getServerName() {
    return serverName;
  }

  public void setPortNumber(int portNumber) {
    this.portNumber = portNumber;
  }

  public int getPortNumber() {
    return portNumber;
  }

  public void setNetworkProtocol(String networkProtocol) {
    this.networkProtocol = networkProtocol;
  }

  public String getNetworkProtocol() {
    return networkProtocol;
  }

  public void setDataSourceName(String dataSourceName) {
    this.dataSourceName = dataSourceName;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  /**
   * Creates a URL by processing the url attribute and inserting property values where
   * other properties are represented by a name surrounded by % characters.
   * The other Datastore urls such as dsremote  and dslocal are not templates but
   * are meant to assembled from the java bean properties.
   * @return the new url.
   */
  public final String makeUrl() throws SQLException {
    // An explicit url always wins; a URL is built from the other properties only when url is null.
    String result = url;
    if (result == null) {
      if (databaseName == null) {
        throw new SQLException(Res.getMessage(2));
      }
      FastStringBuffer fsb = new FastStringBuffer("jdbc:borland:");

      if (networkProtocol != null && networkProtocol.equals("tcp")) {
        fsb.append("dsremote://");
        if (serverName != null && serverName.length() > 0) {
          fsb.append(serverName);
        } else {
          fsb.append("localhost");
        }
        fsb.append('/');
        fsb.append(databaseName);
      } else {
        fsb.append("dslocal:");
        fsb.append(databaseName);
      }
      result = fsb.toString();

      // Options follow in the fixed order port, create, readOnlyTx, and a port of zero or less is
      // left out. Example: local database "db", port 2508, create on gives
      // "jdbc:borland:dslocal:db;port=2508;create=true".
      if (portNumber > 0) {
        result += ";port=" + portNumber;
      }

      if (createFlag) {
        result += ";create=true";
      }

      if (readOnlyFlag) {
        result += ";readOnlyTx=true";
      }

    } else {
      // Without urlProperties the url is returned as it is, percent signs included.
      Properties p = getUrlProperties();
      if (p != null) {
        FastStringBuffer fsb = new FastStringBuffer();
        int idx = 0;
        // Each pass copies the text before the next % literally, then takes the text up to the
        // following % as a property name. Example: "jdbc:x:%db%;a=1" with db=foo gives
        // "jdbc:x:foo;a=1". A lone trailing % is dropped: "a%b" gives "ab".
        for(;;) {
          int next = url.indexOf('%', idx);
          if (next > -1) {
            fsb.append(url.substring(idx, next));
            idx = next+1;
          } else {
            break;
          }
          next = url.indexOf('%', idx);
          if (next > -1) {
            fsb.append(p.getProperty(url.substring(idx, next)));
            idx = next+1;
          } else {
            break;
          }
        }
        fsb.append(url.substring(idx, url.length()));
        result = fsb.toString();
      }
    }
    return result;
  }

  /**
   * Formats the hash code as eight hex digits in brackets, most significant byte first, with each
   * leading zero byte shown as two spaces. Example: hash 0x00001234 gives "[    1234]"; a zero
   * byte after a non-zero one prints as "00", and a hash of zero gives ten characters of brackets
   * and spaces.
   */
  public final static String hashString(Object o) {
    int i = o.hashCode();
    boolean zero = true;
    char [] c = new char[10];
    c[0] = '[';
    c[9] = ']';
    for (int idx = 0; idx < 4; idx++) {
      int b = (i >> ((3-idx) * 8)) & 0xff;
      if (b == 0 && zero) {
        c[1+idx*2] =' ';
        c[1+idx*2+1] =' ';
      } else {
        zero = false;
        c[1+idx*2] = Hex.chars[b >> 4];
        c[1+idx*2+1] = Hex.chars[b & 0xf];
      }
    }
    return new String(c);
  }

  /**
   * Loads the configured driver class unless an instance of it is already registered.
   */
  final void loadDriver() throws SQLException {
    // driverLoaded is transient, so the check runs again after deserialization.
    if (!driverLoaded) {
      try {
        // Creating the table here gives applyCredentials somewhere to write.
        if (properties == null) {
          properties = new Properties();
        }
        Class clazz;
        ClassLoader cl = getClass().getClassLoader();
        // A null class loader means the bootstrap loader, so Class.forName is used instead.
        if (cl == null) {
          clazz = Class.forName(driver);
        } else {
          clazz = cl.loadClass(driver);
        }
        // loadClass does not run static initializers, but newInstance does, and that is where JDBC
        // drivers conventionally register with DriverManager; it is skipped if an instance of the
        // class is already registered.
        boolean found = false;
        Enumeration e = DriverManager.getDrivers();
        while(e.hasMoreElements()) {
          if (clazz.isInstance(e.nextElement())) {
            found = true;
            break;
          }
        }
        if (!found) clazz.newInstance();
        driverLoaded = true;
      } catch (Exception e) {
        // Any failure, such as an unknown class or a failed instantiation, surfaces as an
        // SQLException that carries only the message.
        throw new SQLException(e.getMessage());
      }
    }
  }

  transient boolean driverLoaded;

  /**
   * A null user name means that the stored user and password are used, and pw is ignored. Null
   * values remove their keys because a Properties table cannot hold nulls. An equal string held in
   * a different object still counts as a change.
   */
  final void applyCredentials(String un, String pw) {
    if (un == null) {
      un = user;
      pw = password;
    }
    if (propertiesChanged || un != cachedUser || pw != cachedPassword) {
      if (un != null) properties.put("user", un);
      else properties.remove("user");
      cachedUser = un;
      if (pw != null) properties.put("password", pw);
      else properties.remove("password");
      cachedPassword = pw;
      propertiesChanged = false;
    }
  }

  public final String getDescription() {
    return description;
  }

  public final void setDescription(String description) {
    this.description = description;
  }

/**
 * The driver to load.
 *
 * <P>Default is "com.borland.datastore.jdbc.DataStoreDriver"</P>
 * @return the string containing the driver class name
 */
  public final String getDriver() {
    return driver;
  }

  public final void setDriver(String driver) {
    this.driver = driver;
  }

  public final String getUrl() {
    return url;
  }

  public final void setUrl(String url) {
    this.url = url;
  }

  public final String getPassword() {
    return password;
  }

  public final void setPassword(String password) {
    this.password = password;
  }

  public final String getUser() {
    return user;
  }

  public final void setUser(String user) {
    this.user = user;
  }

  public final boolean isReadOnly() {
    return readOnlyFlag;
  }

  public final void setReadOnly(boolean readOnly) {
    this.readOnlyFlag = readOnly;
    // Turning read-only off also drops any "readOnlyTx" entry from the driver properties.
    if (!readOnly && this.properties != null) this.properties.remove("readOnlyTx");
  }

// URL Properties

  public final Properties getUrlProperties() {
    return urlProperties;
  }

  public final void setUrlProperties(Properties urlProperties) {
    this.urlProperties = urlProperties;
  }

// other properties supported by the driver

  public final java.util.Properties getProperties() {
    return properties;
  }

  public final void setProperties(java.util.Properties properties) {
    this.properties = properties;
    // Marks the new table so that credentials are written into it on the next applyCredentials.
    propertiesChanged = true;
  }

  /**
   * Joins the entries as key=value separated by commas, in the table's hash order, so the order
   * can vary; returns null when there is no table.
   */
  public final String getStringProperties() {
    if (properties != null) {
      StringBuffer sb = new StringBuffer(64);
      Enumeration e = properties.keys();
      while (e.hasMoreElements()) {
        String key = e.nextElement().toString();
        sb.append(key);
        sb.append('=');
        sb.append(properties.getProperty(key));
        if (e.hasMoreElements()) {
          sb.append(',');
        }
      }
      return sb.toString();
    } else {
      return null;
    }
  }

  /**
   * Parses the string with Properties.load, one key=value per line, merging it into the existing
   * table so keys not mentioned are kept; null discards the whole table.
   */
  public final void setStringProperties(String s) {
    if (s != null) {
      if (properties == null) {
        properties = new Properties();
      }
      try {
        properties.load(new ByteArrayInputStream(s.getBytes()));
      } catch (IOException ioe) {
        DataSetException.IOException(ioe);
      }
    } else {
      properties = null;
    }
  }

  public final int getLoginTimeout() throws SQLException {
    return loginTimeout;
  }

  public final void setLoginTimeout(int seconds) throws SQLException {
    this.loginTimeout = seconds;
  }

  public void setLogWriter(PrintWriter out) {
    logWriter = out;
  }

  public PrintWriter getLogWriter() {
    return logWriter;
  }

}
