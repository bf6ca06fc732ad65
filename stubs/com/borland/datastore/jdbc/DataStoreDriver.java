// Stand-in for the embedded database engine's JDBC driver, which can't be built here: keeps the store in a local file through H2.
package com.borland.datastore.jdbc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Opens jdbc:borland:dslocal:&lt;file&gt; (any case) as the H2 database in that file. The store
 * has no sign-in, so any user name opens it. "user" stays a table name; times are kept in UTC,
 * as the time-based DELETEs give their cut-off as a UTC literal; and the SQL is adapted where
 * the engine's types differ from H2's: DOUBLE(p,s) is a plain DOUBLE, and BINARY is a binary of
 * varying length (in H2 it has a fixed one, 1 when none is given).
 */
public class DataStoreDriver implements Driver {
    private static final String PREFIX = "jdbc:borland:dslocal:";

    static {
        try {
            DriverManager.registerDriver(new DataStoreDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String file = new File(url.substring(PREFIX.length())).getAbsolutePath();
        Connection conn = new org.h2.Driver().connect("jdbc:h2:file:" + file + ";NON_KEYWORDS=USER;TIME ZONE=UTC", new Properties());
        return (Connection) adapt(conn, Connection.class);
    }

    /** Passes every call on to target, with the SQL text adapted. */
    private static Object adapt(Object target, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = ((String) args[0]).replaceAll("(?i)\\bdouble\\s*\\(\\s*\\d+\\s*,\\s*\\d+\\s*\\)", "DOUBLE")
                        .replaceAll("(?i)\\bBINARY\\b", "VARBINARY");
            }
            try {
                Object result = method.invoke(target, args);
                return method.getName().equals("createStatement") ? adapt(result, Statement.class) : result;
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
        });
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
