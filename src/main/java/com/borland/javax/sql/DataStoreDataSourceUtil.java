/*
 * Static helpers that cast a javax.sql.DataSource to DataSourceProperties, so any other kind fails
 * with ClassCastException, and use its database name and credentials to open, shut down or delete
 * a DataStore file. Deleting first opens and shuts down the store, then removes the .jds file and
 * its files starting with _LOG, _STATUS and _temp.
 */
package com.borland.javax.sql;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.jb.io.FileUtil;

import java.io.File;

public class DataStoreDataSourceUtil {

  public static DataStoreConnection getDataStoreConnection(javax.sql.DataSource ds) {
    DataSourceProperties dsp = (DataSourceProperties)ds;
    DataStoreConnection dsc = new DataStoreConnection();
    dsc.setFileName(dsp.getDatabaseName());
    dsc.setUserName(dsp.getUser());
    dsc.setPassword(dsp.getPassword());
    // The connection is returned open; the caller is responsible for closing it.
    dsc.open();
    return dsc;
  }

  private final static void deleteStoreFile(String fn, String un, String p, boolean ro) {
    if (fn != null && fn.length() > 0) {
      // Example: "data/db" becomes "data/db.jds", and the companion prefix fnr is "data/db"; the
      // check ignores case, so "DB.JDS" is kept as it is.
      if (!fn.toLowerCase().endsWith(".jds")) {
        fn += ".jds";
      }
      File f = new File(fn);
      File rof = new File(f.getAbsolutePath());
      String fnr = fn.substring(0, fn.length() - ".jds".length());
      if (rof.exists()) {
        openAndShutDownStore(fn, un, p, ro);
        // A second delete is tried if the first fails, and the companion files are removed only if
        // the store file went away.
        if (rof.delete() || rof.delete()) {
          FileUtil.deleteFilesThatStartWith(fnr + "_LOG");
          FileUtil.deleteFilesThatStartWith(fnr + "_STATUS");
          FileUtil.deleteFilesThatStartWith(fnr + "_temp");
        }
      }
    }
  }

  public static void deleteDataStoreFile(DataStoreConnection dsc, String password) {
    deleteStoreFile(dsc.getFileName(), dsc.getUserName(), password, dsc.isReadOnlyTx());
  }

  public static void deleteDataStoreFile(javax.sql.DataSource ds) {
    DataSourceProperties dsp = (DataSourceProperties)ds;
    // Opens the store read-only for the shutdown whatever the data source's own read-only setting
    // is.
    deleteStoreFile(dsp.getDatabaseName(), dsp.getUser(), dsp.getPassword(), true);
  }

  private final static void openAndShutDownStore(String fn, String un, String p, boolean readOnly) {
    DataStore s = new DataStore();
    s.setFileName(fn);
    s.setUserName(un);
    s.setPassword(p);
    s.setReadOnlyTx(readOnly);
    try {
      s.open();
      s.shutdown();
    } catch (DataStoreException e) {
      // Error code 2051 during open or shutdown is ignored; every other DataStoreException is
      // rethrown.
      if (!(e.getErrorCode() == 2051)) {
        throw e;
      }
    }

  }

  public static void shutDownDataStore(javax.sql.DataSource ds) {
    DataSourceProperties dsp = (DataSourceProperties)ds;
    openAndShutDownStore(dsp.getDatabaseName(), dsp.getUser(), dsp.getPassword(), dsp.isReadOnly());
  }

}
