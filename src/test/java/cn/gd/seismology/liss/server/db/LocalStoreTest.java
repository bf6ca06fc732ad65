package cn.gd.seismology.liss.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.gd.db.ConnectionPool;

import com.borland.datastore.DataStore;
import com.borland.datastore.TxManager;
import com.borland.dx.dataset.DataSetException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local store's SQL as LissDataModule writes it (copied until LissDataModule compiles),
 * run through the store's driver and cn.gd.db.ConnectionPool.
 */
public class LocalStoreTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final long HOUR = 3600 * 1000L;

  private static TimeZone zone;

  // the servers run in China: the cut-off, given in UTC, must still find the rows of the last hour
  @BeforeClass
  public static void runInChina() {
    zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
  }

  @AfterClass
  public static void restoreZone() {
    TimeZone.setDefault(zone);
  }

  @Test
  public void storeIsCreatedFilledAndCleanedOfOldRows() throws Exception {
    String name = new File(tmp.getRoot(), "liss.jds").getPath();
    // as LissDataModule.dataStoreInit / createDatabase
    DataStore store = newStore(name);
    try {
      store.open();
      fail("a missing store must not open");
    } catch (DataSetException dsex) {
      assertEquals(2011, dsex.getErrorCode());
    }
    store.setTxManager(new TxManager());
    store.create();

    // createAllTables
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver").newInstance();
    Connection conn = DriverManager.getConnection("jdbc:borland:dsLocal:" + name, "JavaUser", null);
    conn.setAutoCommit(false);
    Statement statement = conn.createStatement();
    for (String table : new String[] {"waveform", "monitor", "user", "log"}) {
      try {
        statement.execute("DROP TABLE " + table);
      } catch (SQLException ex) {// no worry
      }
    }
    statement.execute("CREATE TABLE waveform (event_id varchar(40) not null,net varchar(2) not null,"
        + "sta varchar(5) not null,loc_id varchar(2) not null default '  ',chan varchar(3) not null,"
        + "serial_number  int not null,srate double(10,5) not null,nsamples int not null,"
        + "start_time TIMESTAMP not null,start_time_ns int not null,end_time TIMESTAMP not null,"
        + "end_time_ns int not null,waveform BINARY(512) )");
    statement.execute("CREATE TABLE monitor (infoType INT, priority INT, network CHAR(16), "
        + "nodeName CHAR(32), sourceFlag INT, sampleTime TIMESTAMP, data BINARY )");
    statement.execute("CREATE TABLE user (user CHAR(16), host CHAR(64), password CHAR(32), "
        + "userType INT, uploadStation OBJECT, downloadStation OBJECT, isAllowLocation BOOLEAN, "
        + "isAllowDynamics BOOLEAN, isAllowMonitor BOOLEAN )");
    statement.execute("CREATE TABLE log (logTime TIMESTAMP, infoType INT, info VARCHAR(4096) )");
    conn.commit();
    statement.close();
    conn.close();

    // the pool, as LissDataModule's constructor sets it up from Server.properties
    ConnectionPool.PoolInfo info = new ConnectionPool.PoolInfo();
    info.aJDBCDriver = "com.borland.datastore.jdbc.DataStoreDriver";
    info.aJDBCConnectionURL = "jdbc:borland:dslocal:" + name;
    info.aUser = "JavaUser";
    info.aPassword = "";
    ConnectionPool pool = new ConnectionPool();
    pool.initialize(info);

    long now = System.currentTimeMillis();
    byte[] record = new byte[512];
    record[0] = '0';
    conn = pool.getConnection();
    conn.setAutoCommit(false);
    PreparedStatement insert = conn.prepareStatement("INSERT INTO waveform (event_id, net, sta, "
        + "loc_id, chan, serial_number, srate, nsamples, start_time, start_time_ns, end_time, "
        + "end_time_ns, waveform) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    for (long start : new long[] {now - 2 * HOUR, now}) {
      insert.setString(1, "");
      insert.setString(2, "GD");
      insert.setString(3, "GZH");
      insert.setString(4, "00");
      insert.setString(5, "BHZ");
      insert.setString(6, "000001");
      insert.setDouble(7, 100.0);
      insert.setInt(8, 400);
      insert.setTimestamp(9, new Timestamp(start / 1000 * 1000));
      insert.setInt(10, 0);
      insert.setTimestamp(11, new Timestamp(start / 1000 * 1000 + 4000));
      insert.setInt(12, 0);
      insert.setBytes(13, record);
      insert.executeUpdate();
    }
    insert.close();
    insert = conn.prepareStatement("INSERT INTO monitor (infoType, priority, network, nodeName, "
        + "sourceFlag, sampleTime, data) VALUES (?, ?, ?, ?, ?, ?, ?)");
    for (long time : new long[] {now - 2 * HOUR, now}) {
      insert.setInt(1, 3);
      insert.setInt(2, 1);
      insert.setString(3, "GD");
      insert.setString(4, "GZH");
      insert.setInt(5, 0);
      insert.setTimestamp(6, new Timestamp(time));
      insert.setBytes(7, new byte[2000]);
      insert.executeUpdate();
    }
    insert.close();
    insert = conn.prepareStatement("INSERT INTO log (logTime, infoType, info) VALUES (?, ?, ?)");
    insert.setTimestamp(1, new Timestamp(now));
    insert.setInt(2, 1);
    insert.setString(3, "started");
    insert.executeUpdate();
    insert.close();
    conn.commit();
    conn.close();

    // removeOlderWaveformRecored and removeResultMsg, 1 hour kept
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    String cutoff = sdf.format(new Timestamp(new Date().getTime() - 1 * HOUR));
    conn = pool.getConnection();
    conn.setAutoCommit(false);
    Statement delete = conn.createStatement();
    delete.execute("DELETE FROM waveform WHERE start_Time < TIMESTAMP '" + cutoff
        + ".000000000' AND event_id=''");
    delete.execute("DELETE FROM monitor WHERE sampleTime < TIMESTAMP '" + cutoff + ".000000000'");
    delete.close();
    conn.commit();
    conn.close();

    conn = pool.getConnection();
    Statement select = conn.createStatement();
    ResultSet rs = select.executeQuery("SELECT start_time, waveform FROM waveform");
    assertTrue(rs.next());
    assertEquals(now / 1000 * 1000, rs.getTimestamp(1).getTime());
    assertEquals(512, rs.getBytes(2).length);
    assertFalse(rs.next());
    rs = select.executeQuery("SELECT sampleTime, data FROM monitor");
    assertTrue(rs.next());
    assertEquals(now, rs.getTimestamp(1).getTime());
    assertEquals(2000, rs.getBytes(2).length);
    assertFalse(rs.next());
    rs = select.executeQuery("select * from user");
    assertFalse(rs.next());
    conn.close();
    pool.destroy();
    store.shutdown();

    // a second start opens the store it made and finds the rows kept
    store = newStore(name);
    store.open();
    conn = DriverManager.getConnection("jdbc:borland:dslocal:" + name, "JavaUser", null);
    rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM log");
    rs.next();
    assertEquals(1, rs.getInt(1));
    conn.close();
    store.shutdown();
  }

  private static DataStore newStore(String name) {
    DataStore store = new DataStore();
    store.setFileName(name);
    store.setUserName("JavaUser");
    store.setLockWaitTime(20 * 1000);
    store.setMinCacheSize(1024);
    return store;
  }
}
