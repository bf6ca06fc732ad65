// Stand-in for the embedded database engine's DataStore, which can't be built here: keeps the store in a local file through H2.
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * One store file, held open from open() or create() until shutdown(). The file is H2's:
 * the name given plus ".mv.db".
 */
public class DataStore {
    private String fileName;
    private String userName;
    private int lockWaitTime;
    private int minCacheSize;
    private TxManager txManager;
    private Connection connection;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** Kept with the store; H2 sizes its own cache and lock waits. */
    public void setLockWaitTime(int lockWaitTime) {
        this.lockWaitTime = lockWaitTime;
    }

    public void setMinCacheSize(int minCacheSize) {
        this.minCacheSize = minCacheSize;
    }

    public void setTxManager(TxManager txManager) {
        this.txManager = txManager;
    }

    /**
     * Opens the store file; fails with error code 2011 when it does not exist yet.
     */
    public void open() {
        if (!new File(fileName + ".mv.db").exists()) {
            throw new DataSetException(2011, "Store " + fileName + " does not exist", null);
        }
        connect();
    }

    /**
     * Makes the store file and opens it.
     */
    public void create() {
        connect();
    }

    public void shutdown() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ex) {
            DataSetException.throwExceptionChain(ex);
        }
        connection = null;
    }

    private void connect() {
        try {
            Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
            connection = DriverManager.getConnection("jdbc:borland:dslocal:" + fileName, userName, "");
        } catch (Exception ex) {
            DataSetException.throwExceptionChain(ex);
        }
    }
}
