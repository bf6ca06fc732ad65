/*
 * Keeps the LISS server's buffered data in a database through JDBC: miniSEED waveform records,
 * monitor messages and system log entries. One shared instance, built lazily by getDataModule,
 * reads store-time limits from server properties. For a local JDataStore URL it opens the store
 * file under the buffer directory, or rebuilds it with all its tables when opening reports it
 * missing, and then builds a connection pool. Each write or delete method takes a pooled
 * connection, turns off auto-commit, commits once and closes the connection in a finally block.
 * Those methods are synchronized on the instance, so they run one at a time.
 */
package cn.gd.seismology.liss.server.db;

import cn.gd.db.ConnectionPool;
import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.server.LissServerProperties;
import cn.gd.util.FixQueue;

import com.borland.datastore.DataStore;
import com.borland.datastore.TxManager;
import com.borland.dx.dataset.DataModule;
import com.borland.dx.dataset.DataSetException;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 *  liss的数据库服务器module, 为数据库服务连接该该模块.
 */
public class LissDataModule implements DataModule {
  public final static String cvsid =
      "$Id: LissDataModule.java,v 1.19.2.1 2005/04/11 16:07:18 devuser Exp $";

  /**
   * Path of the store file. dataStoreInit sets it to buffer/liss.jds with the platform separator,
   * and dropDatabase and createAllTables reuse it, so it must be set before either of them runs.
   */
  private static String lissDatabaseName = null;

  // connection pool
  private ConnectionPool connectionPool = null;
  // jbuilder dataStore var
  private DataStore lissStore = null;
  private TxManager lissTxManager = null;
  /**
   * True when System.buffer.enable is false. The constructor then returns before building the
   * pool, so connectionPool stays null and every database method must test this flag first.
   */
  private boolean disalbeDatabase = false;

  private static LissDataModule myDM = null;
  /**
   * Hours a waveform row is kept. The constructor overwrites this initial 5 with
   * System.maxWaveformStoreTimeInDB, default 1; the 5 remains when that read is skipped, as when
   * the buffer is disabled.
   */
  private static int maxWaveformStoreTime = 5;
  // max store time for data base record: 48 hours
  private static int maxResultStoreTime = 48;
  private static int maxLogStoreTime = 720;

  // 波形表
  private final static String waveFormTblName = "waveform";
  /**
   * These column names are used both when the tables are created and in the INSERT statements, so
   * a change here changes both.
   */
  private final static String w_event_id = "event_id";
  private final static String w_net = "net";
  private final static String w_sta = "sta";
  private final static String w_loc_id = "loc_id";
  private final static String w_chan = "chan";
  private final static String w_serial_number = "serial_number";
  private final static String w_srate = "srate";
  private final static String w_nsamples = "nsamples";
  private final static String w_start_time = "start_time";
  private final static String w_start_time_ns = "start_time_ns";
  private final static String w_end_time = "end_time";
  private final static String w_end_time_ns = "end_time_ns";
  private final static String w_waveForm = "waveform";
  // 监测值表
  private final static String monitorTblName = "monitor";
  private final static String m_infoType = "infoType";
  private final static String m_priority = "priority";
  private final static String m_network = "network";
  private final static String m_nodeName = "nodeName";
  private final static String m_sourceFlag = "sourceFlag";
  private final static String m_sampleTime = "sampleTime";
  private final static String m_data = "data";
  // 用户表
  private final static String userTblName = "user";
  private final static String p_user = "user";
  private final static String p_host = "host";
  private final static String p_password = "password";
  private final static String p_userType = "userType";
  private final static String p_uploadStation = "uploadStation";
  private final static String p_downloadStation = "downloadStation";
  private final static String p_isAllowLocation = "isAllowLocation";
  private final static String p_isAllowDynamics = "isAllowDynamics";
  private final static String p_isAllowMonitor = "isAllowMonitor";
  // 系统日志表
  private final static String logTblName = "log";
  private final static String g_logTime = "logTime";
  private final static String g_infoType = "infoType";
  private final static String g_info = "info";

  /**
   * Creates the instance on the first call. If the constructor throws, myDM stays null and the
   * next call tries again.
   */
  public static LissDataModule getDataModule() {
    if (LissDataModule.myDM == null) {
      LissDataModule.myDM = new LissDataModule();
    }
    return LissDataModule.myDM;
  }

  private LissDataModule() {
    try {
      disalbeDatabase = !LissServerProperties.getBooleanProperty
          ("System.buffer.enable", true);
      // This return leaves the whole constructor, so no store is opened and no pool is built.
      if(true == disalbeDatabase) return;
      // Each limit is parsed separately, so one bad value falls back to its own default (1, 48 or
      // 720) without affecting the others; a missing property takes the same default through
      // getProperty.
      try {
        maxWaveformStoreTime = Integer.parseInt(
          LissServerProperties.getProperty("System.maxWaveformStoreTimeInDB", "1"));
      }
      catch(NumberFormatException nfEx) {
        System.err.println("Error: System.maxWaveformStoreTimeInDB should set Integer");
        System.err.println("  set default: 1");
        maxWaveformStoreTime = 1;
      }
      try {
        maxResultStoreTime = Integer.parseInt(
          LissServerProperties.getProperty("System.maxResultStoreTimeInDB", "48"));
      }
      catch(NumberFormatException nfEx) {
        System.err.println("Error: System.maxResultStoreTimeInDB should set Integer");
        System.err.println("  set default: 48");
        maxResultStoreTime = 48;
      }
      try {
	maxLogStoreTime = Integer.parseInt(
	  LissServerProperties.getProperty("System.maxLogStoreTimeInDB", "720"));
      }
      catch(NumberFormatException nfEx) {
        System.err.println("Error: System.maxLogStoreTime should set Integer");
        System.err.println("  set default: 720");
	maxLogStoreTime = 720;
      }
    }
    catch (Exception e) {
	// Any other failure while reading properties is only printed, and construction goes on with
	// the limits read so far.
	e.printStackTrace();
    }

    String connectionURL = LissServerProperties.getProperty("JDBCConnectionURL");
    // @ 利用 jbuilder JDataStore
    if (connectionURL.startsWith("jdbc:borland:dslocal")) {
      // 利用JDataStore
      try {
        // Only a URL starting with jdbc:borland:dslocal opens a local store file; the check is
        // case-sensitive, and any other URL goes straight to building the pool.
        dataStoreInit();
      }
      catch (DataSetException dsex) {
        // Error code 2011 from open is taken to mean the store file is missing, so createDatabase
        // builds it with all its tables. Any other DataSetException is rethrown out of the
        // constructor, because the catch below does not catch it.
        if (dsex.getErrorCode() == 2011) {
          // 表示该store文件还没有建立, 所以新建该DB和其中的表...
          createDatabase();
        }
        else {
          throw dsex;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    } // end if (本地)
    // init connection pool
    try {
      // The pool reads its settings from Server.properties. A failure is only printed, and the
      // constructor still completes.
      connectionPool = new ConnectionPool();
      connectionPool.initialize("Server.properties");
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void shutDownDatabase() throws DataSetException {
    if (true == disalbeDatabase) return;
    // destory the db connection pool object and its connections
    connectionPool.destroy();
    // lissStore is only set for the jdbc:borland:dslocal URL.
    if (lissStore != null) lissStore.shutdown();
  }

  private void dataStoreInit() throws Exception {
    // These transaction settings (check frequency 32 * 256 = 8192, at most 2 open logs) are
    // applied again by createDatabase, because dropDatabase replaces lissStore with a new object.
    lissTxManager = new TxManager();
    lissTxManager.setEnabled(true);
    lissTxManager.setCheckFrequency(32 * 256);
    lissTxManager.setMaxOpenLogs(2);
    // The shared path is set before open, so createDatabase can reuse it if open fails.
    lissDatabaseName = getTempJDataStorePath("liss.jds");
    lissStore = new DataStore();
    lissStore.setFileName(lissDatabaseName);
    lissStore.setUserName("JavaUser");
    lissStore.setLockWaitTime(20 * 1000);
    lissStore.setMinCacheSize(1024);
    lissStore.setTxManager(lissTxManager);
    // When the file cannot be opened, open throws a DataSetException, which the constructor
    // inspects for code 2011.
    lissStore.open();
  }

  /**
   *  最初建立数据库文件.
   *
   * @exception  DataSetException  Description of the Exception
   */
  private final void createDatabase() throws DataSetException {
    // Runs only from the constructor after open fails with code 2011. It discards the failed
    // store, then creates the file and every table.
    if (true == disalbeDatabase) return;
    dropDatabase();
    // dropDatabase left a fresh DataStore without a transaction manager, so these steps repeat
    // dataStoreInit's settings before create.
    lissTxManager.setEnabled(true);
    lissTxManager.setCheckFrequency(32 * 256);
    lissTxManager.setMaxOpenLogs(2);
    lissStore.setTxManager(lissTxManager);
    lissStore.create();
    createAllTables();
  }

  /**
   * Shuts down the store object whose open failed and replaces it with a new one for the same file
   * and user. It then deletes every file in the buffer directory whose name starts with buffer.
   */
  private final void dropDatabase() throws DataSetException {
    if (true == disalbeDatabase) return;
    lissStore.shutdown();
	  lissStore = new DataStore();
    lissStore.setFileName(lissDatabaseName);
    lissStore.setUserName("JavaUser");
    try {
      // getTempJDataStorePath(null) yields just the directory. An IOException is handed to
      // DataSetException.throwExceptionChain.
      new FileList().deleteFiles(getTempJDataStorePath(null), "buffer");
    } catch (IOException ex) {
      DataSetException.throwExceptionChain(ex);
    }
  }

  /**
   * Uses a relative buffer directory, which is created under the working directory when absent.
   * With liss.jds it returns buffer/liss.jds using the platform separator; with null it returns
   * buffer.
   */
  private static String getTempJDataStorePath(String jdsFileName) {
    String homePath = "buffer";
    File directory = new File(homePath);
    if (!directory.exists()) {
      directory.mkdir();
    }
    if(null != jdsFileName) {
      return homePath + File.separator + jdsFileName;
    }
    return homePath;
  }

  /**
   *  数据库中建立所有需要的表.
   *
   * @exception  DataSetException  根据JBuilder的规则需要...
   */
  private final void createAllTables() throws DataSetException {
    if (true == disalbeDatabase) return;
    try {
      Connection conn = null;
      // Connection setup using core JDBC API
      Class.forName("com.borland.datastore.jdbc.DataStoreDriver").newInstance();
      // Loads the JDataStore JDBC driver and connects to the same file path the DataStore uses.
      conn = DriverManager.getConnection("jdbc:borland:dsLocal:" + this.lissDatabaseName,
          "JavaUser", null);
      // set AutoCommit to false for downloading
      conn.setAutoCommit(false);
      Statement statement = conn.createStatement();
      //
      // 创建一个波形表
      //
      try {
        // Each table is dropped first and the error ignored, so creation works whether or not the
        // table already exists.
        statement.execute("DROP TABLE " + waveFormTblName);
      }
      catch (SQLException ex) {// no worry
      }
      // loc_id defaults to two spaces, and waveform holds a record's raw bytes in BINARY(512).
      // start_time is written rounded down to whole seconds, with its nanoseconds kept in
      // start_time_ns.
      statement.execute(
          "CREATE TABLE " + waveFormTblName + " ("
          + w_event_id +       " varchar(40) not null,"
          + w_net +      " varchar(2) not null,"
          + w_sta +      " varchar(5) not null,"
          + w_loc_id +   " varchar(2) not null default '  ',"
          + w_chan +     " varchar(3) not null,"
          + w_serial_number +  "  int not null,"
          + w_srate +    " double(10,5) not null,"
          + w_nsamples + " int not null,"
          + w_start_time +  " TIMESTAMP not null,"
          + w_start_time_ns + " int not null,"
          + w_end_time +   " TIMESTAMP not null,"
          + w_end_time_ns + " int not null,"
          + w_waveForm +   " BINARY(512) )"
          );

      //
      // 创建一个监测值表
      //
      try {
        statement.execute("DROP TABLE " + monitorTblName);
      }
      catch (SQLException ex) {// no worry
        ;
      }
      statement.execute(
          "CREATE TABLE " + monitorTblName + " ("
          + m_infoType +   " INT, "
          + m_priority +   " INT, "
          + m_network  +   " CHAR(16), "
          + m_nodeName +   " CHAR(32), "
          + m_sourceFlag + " INT, "
          + m_sampleTime + " TIMESTAMP, "
          + m_data +       " BINARY )");
      //
      // 创建一个用户表
      //
      try {
        statement.execute("DROP TABLE " + userTblName);
      }
      catch (SQLException ex) {
      }
      statement.execute("CREATE TABLE " + userTblName + " ("
        + p_user + " CHAR(16), "
        + p_host + " CHAR(64), "
        + p_password + " CHAR(32), "
        + p_userType + " INT, "
        + p_uploadStation + " OBJECT, "
        + p_downloadStation + " OBJECT, "
        + p_isAllowLocation + " BOOLEAN, "
        + p_isAllowDynamics + " BOOLEAN, "
        + p_isAllowMonitor + " BOOLEAN )");
      //
      // 创建一个系统日志表
      //
      try {
        statement.execute("DROP TABLE " + logTblName);
      }
      catch (SQLException ex) {
      }
      statement.execute("CREATE TABLE " + logTblName + " ("
        + g_logTime + " TIMESTAMP, "
        + g_infoType + " INT, "
        + g_info + " VARCHAR(4096) )");
      // Table 建立完毕以后, jbuilder 需要commit...
      conn.commit();
      // finish setup use
      statement.close();
      conn.close();
    }
    catch (Exception ex) {
      // Any failure, including a failed CREATE, is handed to DataSetException.throwExceptionChain.
      DataSetException.throwExceptionChain(ex);
    }
  }

  /**
   * A filename filter that keeps names starting with a prefix. list stores the prefix in a field
   * before listing, so accept sees the prefix of the latest list call.
   */
  class FileList implements FilenameFilter {
    private String prefix;

    public final boolean accept(File file, String name) {
      return name.startsWith(prefix);
    }

    final String[] list(String dirName, String prefix) {
      this.prefix = prefix;
      return new File(dirName).list(this);
    }

    final void deleteFiles(String dirName, String prefix) throws IOException {
      String[] list = this.list(dirName, prefix);
      // File.list gives null when the directory is missing or cannot be read, and then nothing is
      // deleted; a failed delete is not reported.
      if (list != null) {
        for (int index = 0; index < list.length; ++index) {
          new File(dirName + File.separator + list[index]).delete();
        }
      }
    }
  }

  /**
   *  将一组波动记录,由cn.gd.util.FixQueue(from->to)形式,写入到数据库表中.
   *
   * @param  queue  一组波动记录的 cn.gd.util.FixQueue 实例, 写入完毕后除最后一个记录外均被移出
   * @return        true if 写入数据库成功, else false
   */
  public synchronized boolean addWaveFormRecord(FixQueue queue) {
    boolean bres = false;
    // With the buffer disabled, the records are reported as written and the queue is left
    // untouched.
    if (true == disalbeDatabase) return true;
    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      // Without a connection, it returns false and the queue is left untouched.
      if(null == conn) {
	System.err.println("ConnectionPool request Error");
	return bres;
      }
      conn.setAutoCommit(false);
      String insertString =
          "INSERT INTO " + waveFormTblName + " (" +
          w_event_id +  ", " +
          w_net +       ", " +
          w_sta +       ", " +
          w_loc_id +    ", " +
          w_chan +      ", " +
          w_serial_number + ", " +
          w_srate +     ", " +
          w_nsamples +  ", " +
          w_start_time + ", " +
          w_start_time_ns + ", " +
          w_end_time +  ", " +
          w_end_time_ns + ", " +
          w_waveForm + ") " +
          "VALUES ("
          + "?, " // EventID
          + "?, " // NetID
          + "?, " // Station
          + "?, " // Location
          + "?, " // channel
          + "?, " // serial_number
          + "?, " // sample rate
          + "?, " // sample size
          + "?, " // start time
          + "?, " // nano sec
          + "?, " // end ts
          + "?, " // end ns
          + "?)";         // miniseed data

       PreparedStatement insertStatement = conn.prepareStatement(insertString);
       final int size = queue.getSize();
       long ns = 0;
       Timestamp startTS = null, endTS = null;
       GenericMiniSeedRecord gmsr = null;
       // Writes every record except the last, which stays in the queue. A queue of 0 or 1 records
       // writes nothing.
       for(int i = 0; i < size-1; i++) {
         gmsr = (GenericMiniSeedRecord)queue.at(i);
         // A null record is skipped here but is still popped after the commit.
         if (null == gmsr) {
           System.err.println("WARING: gmsr in addWaveFormRecord shoud not be null");
           continue;
         }
         // LocID为50的记录会被丢弃, 不必写入数据库
         if( true == gmsr.getLocID().equals("50")) continue;
         // The event ID is written empty, and removeOlderWaveformRecored deletes only rows with an
         // empty event_id.
         insertStatement.setString(1, "");
         insertStatement.setString(2, gmsr.getNetwork());
         insertStatement.setString(3, gmsr.getStation());
         insertStatement.setString(4, gmsr.getLocID());
         insertStatement.setString(5, gmsr.getChannel());
         insertStatement.setString(6, gmsr.getSequenceNumber());
         insertStatement.setDouble(7, gmsr.getSampleRate());
         insertStatement.setInt(8, gmsr.getNumSamples());
         // The start time is stored rounded down to whole seconds, so 1000012345 ms becomes
         // 1000012000; its nanoseconds go separately into column 10.
         insertStatement.setTimestamp(9, new Timestamp(gmsr.getStartTime().getTime()/1000*1000));
         insertStatement.setInt(10, gmsr.getStartTime().getNanos());
         // The duration in milliseconds is truncated to a whole number, converted to nanoseconds
         // and added to the start nanoseconds. For 512 samples at 20 Hz with start nanos
         // 300000000, 512*1000/20 = 25600 ms, which gives 25600000000 + 300000000 = 25900000000
         // ns.
         ns = (long)( gmsr.getNumSamples()*1000 / gmsr.getSampleRate() ) * 1000000
             + gmsr.getStartTime().getNanos();
         // A negative sum is set to 0, so the end time becomes the start second, and the record is
         // printed for diagnosis.
         if (ns < 0) {
           ns = 0;
           System.err.println("Error in Solaris OS: naosec<0");
           System.err.println("smps: "+gmsr.getNumSamples()+"\tsrate: "+gmsr.getSampleRate()+"\tstart_naos: "+
             gmsr.getStartTime().getNanos());
           System.err.println(gmsr);
         }
         // The whole seconds of ns are added to the truncated start. In the example, 25900000000 /
         // 1000000000 = 25 seconds, and the remainder 900000000 becomes the end nanoseconds.
         endTS = new Timestamp(
           (gmsr.getStartTime().getTime()/1000+ns/1000000000)*1000);
         ns = ns % 1000000000;
         endTS.setNanos((int)(ns));
         insertStatement.setTimestamp(11, endTS);
         insertStatement.setInt(12, endTS.getNanos());
         insertStatement.setBytes(13, gmsr.getBytes());
         insertStatement.executeUpdate();
       }
       insertStatement.close();
       // All rows are committed in one transaction before any pop, so after a failure the queue
       // keeps all its records. The pop count is always size-1, including skipped records.
       conn.commit();
       for(int i = 0; i < size-1; i++) {
         queue.popFront();
       }
    }
    catch (SQLException sqlex) {
      sqlex.printStackTrace();
      return bres;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return bres;
    }
    finally {
      if(conn != null) {
        try{conn.close();}catch(SQLException e){e.printStackTrace();}
      }
    }
    bres = true;
    return bres;
  }

  /**
   *  从数据库中删除过期的数据波， 释放maxWaveformStoreTime所说明的小时之前的数据
   */
  public synchronized void removeOlderWaveformRecored() {
    if(true == disalbeDatabase) return;
    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      if(null == conn) {
	System.err.println("ConnectionPool request Error");
        return;
      }
      conn.setAutoCommit(false);
      // The cutoff is now minus the limit in hours; with the default 1 hour, that is 1 * 60 * 60 *
      // 1000 = 3600000 ms before now.
      long ms = new Date().getTime() - maxWaveformStoreTime * 60 * 60 * 1000;
      Timestamp ts = new Timestamp(ms);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // The cutoff is formatted as yyyy-MM-dd HH:mm:ss in UTC, and .000000000 is appended as the
      // fraction of the TIMESTAMP literal.
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Only rows with an empty event_id, which is what addWaveFormRecord writes, are deleted; all
      // other rows stay.
      String deleteString =
        "DELETE FROM " + waveFormTblName + " WHERE " +
         "start_Time" + " < TIMESTAMP '" + sdf.format(ts) + ".000000000' AND "
         + w_event_id + "=''";
      Statement deleteStatement = conn.createStatement();
      deleteStatement.execute(deleteString);
      deleteStatement.close();
      conn.commit();
    }
    catch (Exception ex) {
      // Failures are only printed and not passed to the caller.
      ex.printStackTrace();
      return;
    }
    finally {
      if(conn != null) {
	try {conn.close();} catch(SQLException sqlex) {sqlex.printStackTrace();}
      }      
    }	
  }

  /**
   *  从消息表中删除过期数据，释放maxResultStoreTime所说明的小时之前的消息
   */
  public synchronized void removeResultMsg() {
    if(true == disalbeDatabase) return;
    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      if(null == conn) {
	System.err.println("ConnectionPool request Error");
        return;
      }
      conn.setAutoCommit(false);
      // Same cutoff scheme applied to monitor.sampleTime: the default 48 hours is 48 * 60 * 60 *
      // 1000 = 172800000 ms before now, formatted in UTC.
      long ms = new Date().getTime() - maxResultStoreTime * 60 * 60 * 1000;
      Timestamp ts = new Timestamp(ms);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      String deleteString = 
	"DELETE FROM " + monitorTblName + " WHERE " + 
	m_sampleTime + " < TIMESTAMP '" + sdf.format(ts) + ".000000000'";
      Statement deleteStatement = conn.createStatement();
      deleteStatement.execute(deleteString);
      deleteStatement.close();
      conn.commit();
    }
    catch (Exception ex) {
      // Unlike removeOlderWaveformRecored, failures go to DataSetException.throwExceptionChain
      // instead of only being printed.
      DataSetException.throwExceptionChain(ex);
      return;
    }
    finally {
      if(conn != null) {
        try {conn.close();} catch(SQLException sqlex) {sqlex.printStackTrace();}
      }
    }
  }

  /**
   *  将一个消息集合由cn.gd.util.FixQueue(from->to)形式,写入到数据库消息表中.
   *
   * @param  queue  一组消息,Object形式的 cn.gd.util.FixQueue 实例. 该实例将在写入完毕后被清空
   */
  public synchronized void addResultMsg(FixQueue queue) {
    if(true == disalbeDatabase) return;
    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      if(null == conn) {
	    System.err.println("ConnectionPool request Error");
        return;
      }
      conn.setAutoCommit(false);
      String insertString =
          "INSERT INTO " + monitorTblName +
          " (" + m_infoType + ", " +
          m_priority + ", " +
          m_network + ", " +
          m_nodeName + ", " +
          m_sourceFlag + ", " +
          m_sampleTime + ", " +
          m_data + ") " +
          "VALUES ("
          + "?, " // infoType
          + "?, " // priority
          + "?, " // network
          + "?, " // nodeName
          + "?, " // sourceFlag
          + "?, " // sampleTime
          + "?)";// Result

      PreparedStatement insertStatement = conn.prepareStatement(insertString);
      // All size entries are written from the front. Each is popped right after its insert and
      // before the commit, so after a failure the entries inserted so far have already left the
      // queue.
      int size = queue.getSize();
      Result res = null;
      for ( int i = 0; i < size; i++) {
        res = (Result)queue.getFront();
        insertStatement.setInt(1, res.getType());
        insertStatement.setInt(2, res.getPriority());
        insertStatement.setString(3, res.getNetworkID());
        insertStatement.setString(4, res.getNodeID());
        insertStatement.setInt(5, res.getNetFlag());
        insertStatement.setTimestamp(6, new Timestamp(res.getMsgTime().getTime()));
        insertStatement.setBytes(7, res.getBytes());
        insertStatement.executeUpdate();
        queue.popFront();
      }
      insertStatement.close();
      conn.commit();
    }
    catch (Exception ex) {
        DataSetException.throwExceptionChain(ex);
        return;
    }
    finally {
      if(conn != null) {
        try{conn.close();}catch(SQLException e){e.printStackTrace();}
      }
    }
  }

  /**
   *  将一条消息写入到数据库消息表中.
   *
   * @param  infoType    消息类型
   * @param  priority    消息优先级
   * @param  network     网络名称
   * @param  nodeName    节点名称
   * @param  sourceFlag  消息的来源,上传的/下载的
   * @param  sampleTime  消息生成的时间
   * @param  data        消息内容ByteArray形式
   */
  public synchronized void addResultMsg(int infoType,
                           int priority,
                           String network,
                           String nodeName,
                           int sourceFlag,
                           Timestamp sampleTime,
                           byte[] data) {
    // Same insert as the queue version, but for one message given by its parts and committed on
    // its own.
    if (true == disalbeDatabase) return;
    Connection conn = null;
    try {
      conn = connectionPool.getConnection();
      if(null == conn) {
	    System.err.println("ConnectionPool request Error");
        return;
      }
      conn.setAutoCommit(false);
      String insertString =
          "INSERT INTO " + monitorTblName +
          " (" + m_infoType + ", " +
          m_priority + ", " +
          m_network + ", " +
          m_nodeName + ", " +
          m_sourceFlag + ", " +
          m_sampleTime + ", " +
          m_data + ") " +
          "VALUES ("
          + "?, " // infoType
          + "?, " // priority
          + "?, " // network
          + "?, " // nodeName
          + "?, " // sourceFlag
          + "?, " // sampleTime
          + "?)"; // Result
      PreparedStatement insertStatement = conn.prepareStatement(insertString);
      insertStatement.setInt(1, infoType);
      insertStatement.setInt(2, priority);
      insertStatement.setString(3, network);
      insertStatement.setString(4, nodeName);
      insertStatement.setInt(5, sourceFlag);
      insertStatement.setTimestamp(6, sampleTime);
      insertStatement.setBytes(7, data);
      insertStatement.executeUpdate();
      insertStatement.close();
      conn.commit();
    }
    catch (Exception ex) {
      DataSetException.throwExceptionChain(ex);
      return;
    }
    finally {
      if(conn != null) {
        try{conn.close();}catch(SQLException e){e.printStackTrace();}
      }
    }
  }

  /**
   *  将系统日志写入到数据库系统日志表中.
   *
   * @param  logTime   log时间
   * @param  infoType  log类型
   * @param  info      log信息
   */
  public synchronized void addSystemLog(Timestamp logTime, int infoType, String info) {
    if (true == disalbeDatabase) return;
    Connection conn = null;
    try {
      // The connection is closed in a finally block as in the other methods.
      conn = connectionPool.getConnection();
      if(null == conn) {
        System.err.println("ConnectionPool request Error");
        return;
      }
      conn.setAutoCommit(false);
      String insertString =
          "INSERT INTO " + logTblName +
          " (" + g_logTime + ", " +
          g_infoType + ", " +
          g_info + ") " +
          "VALUES ("
          + "?, " // logTime
          + "?, " // infoType
          + "?)"; // info

      PreparedStatement insertStatement = conn.prepareStatement(insertString);
      insertStatement.setTimestamp(1, logTime);
      insertStatement.setInt(2, infoType);
      // info goes into a VARCHAR(4096) column.
      insertStatement.setString(3, info);
      insertStatement.executeUpdate();
      insertStatement.close();
      conn.commit();
    }
    catch (Exception ex) {
      DataSetException.throwExceptionChain(ex);
      return;
    }
    finally {
      if(conn != null) {
        try{conn.close();}catch(SQLException e){e.printStackTrace();}
      }
    }
  }

  public String printPoolStatus() {
    // Returns an empty string when the buffer is disabled, because no pool was built; otherwise it
    // returns the pool's own status text.
    if (true == disalbeDatabase) return "";
    return connectionPool.printPoolStatus();
  }
}
