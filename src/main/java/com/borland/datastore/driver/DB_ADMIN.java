/*
 * Database administration routines, each taking a JDBC Connection from this driver, unwrapping it
 * to its DataStoreConnection and delegating to the store, its TxManager, the server connection or
 * the MirrorManager. The routines cover database properties, status logs and their filters, server
 * connections, privilege listings built as SQL over the system tables, stream verification and
 * mirror management. No state is kept between calls: every method derives its connection again,
 * and the privileged ones first pass the Internals.adminRequired check. ALTER_DATABASE builds on
 * GET_DATABASE_PROPS, merging the current property row with the caller's overrides before applying
 * the log settings.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.DatabaseTable;
import com.borland.datastore.Internals;
import com.borland.datastore.MirrorManager;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamVerifier;
import com.borland.datastore.TxManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.util.PatternMatch;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class DB_ADMIN {

  public static final void ALTER_DATABASE (java.sql.Connection con, String props) {
    // Needs an admin connection because it can shut down and reopen the whole DataStore.
    DataStoreConnection adminCon = getAdminConnection(con);
    DataStore ds = adminCon.getDataStore();
    TxManager txm = new TxManager();
    // The current values are copied into a fresh row first, so properties missing from props keep
    // their present values and only the named ones are overwritten.
    ReadRow oldProps = GET_DATABASE_PROPS(con);
    DataSet newProps = createPropertiesDataSet();
    newProps.insertRow(false);
    oldProps.copyTo(newProps);
    propertiesToRow(props, newProps);
    newProps.post();
    // Every TxManager setting comes from the merged row, so an override such as "MAX_LOG_SIZE=64"
    // reaches the new manager while the other settings keep their stored values.
    txm.setALogDir(newProps.getString("A_LOG_DIR"));
    txm.setLogBlockSize(newProps.getInt("LOG_BLOCK_SIZE"));
    txm.setEnabled(newProps.getBoolean("LOG_ENABLED"));
    txm.setPreallocateCount(newProps.getInt("LOG_PREALLOCATE_COUNT"));
    txm.setMaxLogSize(newProps.getInt("MAX_LOG_SIZE"));
    txm.setMaxOpenLogs(newProps.getInt("MAX_OPEN_LOGS"));
    txm.setRecordStatus(newProps.getBoolean("RECORD_STATUS"));
    txm.setSoftCommit(newProps.getBoolean("SOFT_COMMIT"));
    SqlHelp.ignoreCommit(adminCon, false);
    // The store is restarted with the new TxManager only when neither STORE_VERSION nor BLOCK_SIZE
    // changed between the old and merged rows.
    if (newProps.getInt("STORE_VERSION") == oldProps.getInt("STORE_VERSION") &&
        newProps.getInt("BLOCK_SIZE") == oldProps.getInt("BLOCK_SIZE")) {
      // Pending work is committed before shutdown, the new TxManager is installed while the store
      // is closed, and the store is reopened before the admin connection that depends on it.
      adminCon.commit();
      ds.shutdown();
      ds.setTxManager(txm);
      ds.open();
      adminCon.open();
    }
  }

  public static DataSet GET_DATABASE_PROPS (java.sql.Connection con) {
    // Unlike ALTER_DATABASE this read needs no admin check; the result has the column layout from
    // createPropertiesDataSet.
    DataStoreConnection adminCon = getDataStoreConnection(con);
    DataSet props = createPropertiesDataSet();
    return SqlHelp.getDatabaseProps(adminCon, props);
  }

  /**
   * Shared by the read and alter paths so both use the column set defined by
   * DatabaseTable.addColumns; opened here so a row can be inserted at once.
   */
  private static DataSet createPropertiesDataSet() {
    StorageDataSet props = new StorageDataSet();
    DatabaseTable.addColumns(props);
    props.open();
    return props;
  }

  public static void propertiesToRow (String props, ReadWriteRow row) {
    // Commas, '=' and newlines are all delimiters, so tokens simply alternate name, value;
    // "LOG_ENABLED=true,MAX_LOG_SIZE=64" sets LOG_ENABLED to true and MAX_LOG_SIZE to 64. Tokens
    // are not trimmed, so spaces around names or values stay part of them.
    StringTokenizer st = new StringTokenizer(props, "=,\n");
    while (st.hasMoreTokens()) {
      String column = st.nextToken();
      String value = st.nextToken();
      if (value == null)
        throw new DataStoreException(2070,
            Res.bundle.format(46, column));
      // An unknown property name is rejected before any parsing of its value.
      Column col = row.hasColumn(column);
      if (col == null)
        throw new DataStoreException(2070,
            Res.bundle.format(8, column));
      // Values of other column types are passed over without being set. Numeric parse failures
      // surface as NumberFormatException, while booleans never fail: any text other than "true" in
      // any case yields false.
      switch (col.getDataType()) {
        case 4:   // int
          row.setInt(column, Integer.parseInt(value));
          break;
        case 5:   // long
          row.setLong(column, Long.parseLong(value));
          break;
        case 11:  // boolean
          row.setBoolean(column, Boolean.valueOf(value).booleanValue());
          break;
        case 16:  // string
          row.setString(column, value);
          break;
      }
    }
  }

  public static final DataSet GET_LOCKS (java.sql.Connection con) {
    DataStoreConnection adminCon = getDataStoreConnection(con);
    // The lock dump is produced entirely by the DataStoreConnection; this just exposes it without
    // an admin check.
    return adminCon.dumpLocks();
  }

  public static final InputStream GET_STATUS_LOG(java.sql.Connection con, int logId, long offset) {
    DataStoreConnection adminCon = getDataStoreConnection(con);
    // The log id is turned into a file name by the connection, so ids from
    // GET_OLDEST_STATUS_LOG_ID through GET_NEWEST_STATUS_LOG_ID are the ones to pass.
    String statusLogName = adminCon.makeStatusLogName(logId);
    try {
      // The stream is returned open, positioned offset bytes in; the caller owns it and must close
      // it.
      StatusLogStream in = new StatusLogStream(new FileInputStream(statusLogName));
      in.skip(offset);
      return in;
    } catch (IOException ex) {
      // DataSetException.IOException converts the IOException into a DataSetException and throws
      // it.
      DataSetException.IOException(ex);
    }
    // Should never get here
    return null;
  }

  public static final int GET_NEWEST_STATUS_LOG_ID(java.sql.Connection con) {
    DataStoreConnection adminCon = getDataStoreConnection(con);
    return adminCon.getNewestLogId();
  }

  public static final int GET_OLDEST_STATUS_LOG_ID(java.sql.Connection con) {
    DataStoreConnection adminCon = getDataStoreConnection(con);
    return adminCon.getOldestLogId();
  }

  public static final int GET_DATABASE_STATUS_LOG_FILTER(java.sql.Connection con) {
    DataStoreConnection con2 = getDataStoreConnection(con);
    return con2.getDatabaseStatusLogFilter();
  }

  public static final void SET_DATABASE_STATUS_LOG_FILTER(java.sql.Connection con, int value) {
    DataStoreConnection con2 = getDataStoreConnection(con);
    con2.setDatabaseStatusLogFilter(value);
  }

  public static final int GET_STATUS_LOG_FILTER(java.sql.Connection con) {
    DataStoreConnection con2 = getDataStoreConnection(con);
    return con2.getStatusLogFilter();
  }

  public static final void SET_STATUS_LOG_FILTER(java.sql.Connection con, int value) {
    DataStoreConnection con2 = getDataStoreConnection(con);
    con2.setStatusLogFilter(value);
  }

  public static final boolean CLOSE_CONNECTION(java.sql.Connection con, int conId, long sessionId) {
    DataStoreConnection sCon = getAdminConnection(con);
    // Returns false instead of failing when SqlHelp reports no server object for this connection.
    ServerConnection server = (ServerConnection)SqlHelp.getServerId(sCon);
    if (server == null)
      return false;
    return server.closeConnection(conId, sessionId);
  }

  public static final DataSet GET_CONNECTIONS(java.sql.Connection con) {
    DataStoreConnection sCon = getDataStoreConnection(con);
    // Unlike CLOSE_CONNECTION this listing needs no admin check and answers null when there is no
    // server object.
    ServerConnection server = (ServerConnection)SqlHelp.getServerId(sCon);
    if (server == null)
      return null;
    return server.getConnections();
  }

  public static final java.sql.ResultSet GET_ROLE_GRANTS(java.sql.Connection con, boolean showSystem) throws java.sql.SQLException {
    DataStoreConnection sCon = getDataStoreConnection(con);
    StringBuffer select = new StringBuffer();
    if(sCon.getVersion() >= 720896) {
      // New roles management
      select.append("SELECT");
      select.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.ROLE)    AS ROLE_NAME,");
      select.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTOR) AS GRANTOR,");
      select.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTEE) AS GRANTEE,");
      select.append("  (CASE P.GRANTABLE WHEN TRUE THEN 'YES' ELSE 'NO' END) AS IS_GRANTABLE ");
      select.append("FROM SYS.\"PRIVILEGES\" P ");
      select.append("WHERE");
      select.append("  P.OBJECT_ID = -1 AND");
      select.append("  P.COLUMN_NAME IS NULL AND");
      select.append("  P.PRIVILEGE = 10 AND");
      // The preceding fragment ends in AND, so both branches must append the final condition;
      // system grantees are those with id <= -20, ordinary ones id >= 1.
      if(showSystem)
        select.append("  P.GRANTEE<=-20");
      else
        select.append("  P.GRANTEE>=1");
    } else {
      // Just some values, so the resultset works..
      select.append("SELECT");
      select.append("  ''||NULL AS ROLE_NAME ");
      select.append("FROM \"/SYS/USERS\" ");
      select.append("WHERE");
      select.append("  ID<0");
    }
    // The Statement is left open because the returned ResultSet depends on it.
    java.sql.Statement st = con.createStatement();
    return st.executeQuery(select.toString());
  }

  public static final java.sql.ResultSet GET_DATABASE_PRIVILEGES(java.sql.Connection con, boolean showSystem) throws java.sql.SQLException {
    DataStoreConnection sCon = getDataStoreConnection(con);
    StringBuffer select = new StringBuffer();
    if(sCon.getVersion() >= 720896) {
      // New roles management
      select.append("SELECT");
      select.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTOR) AS GRANTOR,");
      select.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTEE) AS GRANTEE,");
      // Privilege codes are mapped to names here, with 0 and 2 both reported as STARTUP and
      // unlisted codes as '?'; for example a row with PRIVILEGE 4 shows 'CREATE'.
      select.append("  (CASE P.PRIVILEGE");
      select.append("    WHEN 0 THEN 'STARTUP'");
      select.append("    WHEN 2 THEN 'STARTUP'");
      select.append("    WHEN 1 THEN 'ADMINISTRATOR'");
      select.append("    WHEN 3 THEN 'WRITE'");
      select.append("    WHEN 4 THEN 'CREATE'");
      select.append("    WHEN 5 THEN 'DROP'");
      select.append("    WHEN 6 THEN 'RENAME'");
      select.append("    WHEN 7 THEN 'CREATE_ROLES'");
      select.append("    WHEN 8 THEN 'CREATE_SCHEMAS'");
      select.append("    ELSE '?' END) AS PRIVILEGE,");
      select.append("  (CASE P.GRANTABLE WHEN TRUE THEN 'YES' ELSE 'NO' END) AS IS_GRANTABLE ");
      select.append("FROM SYS.\"PRIVILEGES\" P ");
      select.append("WHERE");
      select.append("  P.OBJECT_ID = -2 AND");
      select.append("  P.COLUMN_NAME IS NULL AND");
      select.append("  P.ROLE = 0 AND");
      if(showSystem)
        select.append("  P.GRANTEE<=-20");
      else
        select.append("  P.GRANTEE>=1");
    } else {
      // Just some values, so the resultset works..
      select.append("SELECT");
      select.append("  ''||NULL AS GRANTOR ");
      select.append("FROM \"/SYS/USERS\" ");
      select.append("WHERE");
      select.append("  ID<0");
    }
    java.sql.Statement st = con.createStatement();
    return st.executeQuery(select.toString());
  }

  public static final java.sql.ResultSet GET_PROCEDURE_PRIVILEGES(java.sql.Connection con) throws java.sql.SQLException {
    DataStoreConnection sCon = getDataStoreConnection(con);
    StringBuffer select = new StringBuffer();
    if(sCon.getVersion() >= 720896) {
      // New roles management
      select.append("SELECT");
      select.append("  ''||NULL AS PROCEDURE_CAT,");
      // The schema is the text between the first two slashes: for "/AB/PROC", SUBSTRING FROM 3 is
      // "B/PROC", '/' is at position 2, so two characters from position 2 give "AB".
      select.append("  SUBSTRING(O.STORENAME FROM 2 FOR POSITION('/' IN SUBSTRING(O.STORENAME FROM 3))) AS PROCEDURE_SCHEM,");
      // The name is everything after the second slash: for "/AB/PROC", LOCATE from position 2
      // finds '/' at 4, so the substring from 5 is "PROC".
      select.append("  SUBSTRING(O.STORENAME FROM 1 + {fn LOCATE('/',O.STORENAME,2)}) AS PROCEDURE_NAME,");
      select.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTOR) AS GRANTOR,");
      select.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTEE) AS GRANTEE,");
      select.append("  'EXECUTE' AS PRIVILEGE,");
      select.append("  (CASE P.GRANTABLE WHEN TRUE THEN 'YES' ELSE 'NO' END) AS IS_GRANTABLE ");
      select.append("FROM SYS.\"PRIVILEGES\" P, SYS.OBJECT_ID O ");
      select.append("WHERE");
      select.append("  P.OBJECT_ID = O.INTERNALROW AND");
      select.append("  P.PRIVILEGE=9 AND");
      select.append("  P.GRANTOR<>-1");
    } else {
      // Just some values, so the resultset works..
      select.append("SELECT");
      select.append("  ''||NULL AS PROCEDURE_CAT ");
      select.append("FROM \"/SYS/USERS\" ");
      select.append("WHERE");
      select.append("  ID<0");
    }
    java.sql.Statement st = con.createStatement();
    return st.executeQuery(select.toString());
  }

  public static final void VERIFY(java.sql.Connection con, String filePattern, int minLevel, int maxErrors, int[] errorCount, String[] report) {
    int errCount = 0;
    PatternMatch pm = new PatternMatch();
    // The file pattern uses SQL LIKE wildcards, '%' for any run of characters and '_' for one
    // character.
    pm.setPattern(filePattern);
    pm.setMultiChar('%');
    pm.setSingleChar('_');
    pm.validate();

    DataStoreConnection adminCon = getDataStoreConnection(con);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream summary = new PrintStream(out);
    // Every directory row is visited in order, and only entries whose StoreName matches are
    // verified.
    StorageDataSet dir = adminCon.openDirectory();
    dir.first();
    try {
      while (dir.inBounds()) {
        String storeName = dir.getString("StoreName");
        if (pm.match(storeName)) {
          int errors = StreamVerifier.verify(adminCon, dir, summary, minLevel, maxErrors);
          errCount += errors;
          // remaining error budget for the following streams
          maxErrors -= errors;
        }
        dir.next();
      }
    } catch (DataSetException ex) {
      errCount++;
      ex.printStackTrace(summary);
    }
    // Closing the PrintStream flushes it so the byte array holds the whole summary before it is
    // read.
    summary.close();
    // errorCount and report act as output parameters; callers must pass arrays with at least one
    // element.
    errorCount[0] = errCount;
    int len = out.toByteArray().length;
    // The report is capped at its first 4096 bytes, so a 6000-byte summary is cut to 4096, decoded
    // with the platform default charset.
    if (len > 4096)
      len = 4096;
    report[0] = new String(out.toByteArray(), 0, len);
  }

  public static final void ALTER_MIRROR_SCHEDULE(Connection con, long mirrorId, String synchSpec) {
    // The mirror manager is fetched before the admin check, so its failure is reported first.
    MirrorManager mm = getRequiredMirrorManager(con);
    DataStoreConnection adminCon = getAdminConnection(con);
    mm.adminAlterMirrorSchedule(adminCon, mirrorId, synchSpec);
  }

  public static final void DROP_MIRROR_SCHEDULE(Connection con, long mirrorId) {
    MirrorManager mm = getRequiredMirrorManager(con);
    DataStoreConnection adminCon = getAdminConnection(con);
    mm.adminDropMirrorSchedule(adminCon, mirrorId);
  }

  public static final long CREATE_MIRROR_SCHEDULE(Connection con, String scheduleName, String settings) throws SQLException {
    MirrorManager mm = getRequiredMirrorManager(con);
    DataStoreConnection adminCon = getAdminConnection(con);
    return mm.adminCreateMirrorSchedule(adminCon, scheduleName, settings);
  }

  public static final void ALTER_MIRROR(Connection con, String name, String settings) {
    MirrorManager mm = getRequiredMirrorManager(con);
    DataStoreConnection adminCon = getAdminConnection(con);
    mm.adminAlterMirror(adminCon, name, settings);
  }

  public static final void DROP_MIRROR(Connection con, String name) {
    MirrorManager mm = getRequiredMirrorManager(con);
    DataStoreConnection adminCon = getAdminConnection(con);
    mm.adminDropMirror(adminCon, name);
  }

  public static final long CREATE_MIRROR(Connection con, String name) throws SQLException {
    // Uses the non-required getMirrorManager, unlike the other mirror-changing methods.
    MirrorManager mm = getMirrorManager(con);
    DataStoreConnection adminCon = getAdminConnection(con);
    return mm.adminCreateMirror(adminCon, name);
  }

  public static final void SET_PRIMARY_MIRROR(Connection con, long mirrorId, boolean attentive, boolean offline) throws SQLException {
    // Here the admin check precedes obtaining the mirror manager, so a non-admin caller fails on
    // that check first.
    DataStoreConnection adminCon = getAdminConnection(con);
    MirrorManager mm = getRequiredMirrorManager(con);
    mm.adminSetPrimaryMirror(adminCon, mirrorId, attentive, offline);
  }

  public static final long GET_MIRROR_ID(Connection con) {
    DataStoreConnection adminCon = getDataStoreConnection(con);
    return MirrorManager.getMirrorId(adminCon);
  }

  public static final void SYNCH_MIRROR(Connection con, String name) throws SQLException {
    // Synchronising needs only a required mirror manager, with no admin check.
    DataStoreConnection adminCon = getDataStoreConnection(con);
    MirrorManager mm = getRequiredMirrorManager(con);
    mm.adminSynchMirror(adminCon, name);
  }

  public static final DataSet GET_THIS_MIRROR(Connection con, boolean showStatus) {
    MirrorManager mm = getMirrorManager(con);
    DataStoreConnection adminCon = getDataStoreConnection(con);
    // Passes a null name and false where GET_MIRRORS passes the caller's name and true, otherwise
    // the same status call.
    return mm.getMirrorStatus(adminCon, null, false, showStatus);
  }

  public static final DataSet GET_MIRRORS(Connection con, String name, boolean showStatus) {
    MirrorManager mm = getMirrorManager(con);
    DataStoreConnection adminCon = getDataStoreConnection(con);
    return mm.getMirrorStatus(adminCon, name, true, showStatus);
  }

  private static final DataStoreConnection getAdminConnection(Connection con) {
    // ALTER_DATABASE, CLOSE_CONNECTION and every mirror-changing method except SYNCH_MIRROR go
    // through this extra Internals.adminRequired check.
    DataStoreConnection adminCon = getDataStoreConnection(con);
    Internals.adminRequired(adminCon);
    return adminCon;
  }

  private static final DataStoreConnection getDataStoreConnection(Connection con) {
    // Only connections from this driver work here; any other Connection fails the cast with a
    // ClassCastException.
    LDriverConnection ldc = (LDriverConnection)con;
    return ldc.getCon();
  }

  private static MirrorManager getMirrorManager(Connection con) {
    DataStoreConnection adminCon = getDataStoreConnection(con);
    return MirrorManager.getMirrorManager(adminCon);
  }

  /**
   * Delegates to MirrorManager.getRequiredMirrorManager, used by the mirror-changing methods other
   * than CREATE_MIRROR.
   */
  private static MirrorManager getRequiredMirrorManager(Connection con) {
    DataStoreConnection adminCon = getDataStoreConnection(con);
    return MirrorManager.getRequiredMirrorManager(adminCon);
  }

}
