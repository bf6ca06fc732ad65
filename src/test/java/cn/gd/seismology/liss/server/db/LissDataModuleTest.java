/*
 * Exercises LissDataModule on a store made fresh in buffer/ of the working folder. Three waveform
 * records (two hours old, now, and four seconds ahead) and two messages are queued and written,
 * and a log line is added. The clean-up methods then run, and the store is reopened over JDBC to
 * check that only the recent rows are left. The default time zone is set to Asia/Shanghai for the
 * class and restored afterwards, and the store file and folder are deleted before and after.
 */
package cn.gd.seismology.liss.server.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.server.LissServerProperties;
import cn.gd.util.FixQueue;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's local store (Server.properties of the test class path: the local store URL,
 * 1 hour of waveforms and messages kept), in buffer/ of the working folder as the server has it.
 */
public class LissDataModuleTest {
  /**
   * One hour in ms; the properties keep one hour, so rows two hours old must go in the clean-up.
   */
  private static final long HOUR = 3600 * 1000L;
  private static final File STORE = new File("buffer/liss.jds.mv.db");
  /**
   * The zone in force before the class, restored in cleanUp.
   */
  private static TimeZone zone;

  // the servers run in China: the cut-off, given in UTC, must still find the rows of the last hour
  @BeforeClass
  public static void runInChina() throws Exception {
    zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    // Removing the file makes getDataModule create the store anew, which the first assert checks.
    STORE.delete();
    // Reads the Server.properties of the test class path, whose settings the module uses.
    LissServerProperties.init(new File(LissDataModuleTest.class.getResource("/Server.properties").toURI()).getPath());
  }

  @AfterClass
  public static void cleanUp() {
    TimeZone.setDefault(zone);
    STORE.delete();
    // Removes the folder only if it is empty by then.
    new File("buffer").delete();
  }

  @Test
  public void keepsRecordsMessagesAndLogsAndRemovesTheOldOnes() throws Exception {
    LissDataModule dm = LissDataModule.getDataModule();
    assertTrue("made on first start", STORE.exists());

    long now = System.currentTimeMillis();
    // Queue of capacity 10 holding the parsed records that addWaveFormRecord takes.
    FixQueue records = new FixQueue(10, "wfWriteQueue");
    for (long start : new long[] {now - 2 * HOUR, now, now + 4000}) {
      GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord((short)2, (short)7);
      cmsr.setStartTime(new TimeStamp(start));
      cmsr.setSampleRate(100);
      cmsr.setStationInfo("GD", "GZH", "00", "BHZ");
      // 400 zero samples at 100 Hz last 4 s, so the record at now + 4000 directly follows the one
      // at now.
      cmsr.encodeMiniSeedRecord(new int[400], 400);
      records.addBack(GenericMiniSeedRecord.buildMiniSeedRecord((byte[])cmsr.getComressFrame().elementAt(0)));
    }
    // The record at now is the one expected to survive the clean-up.
    byte[] kept = ((GenericMiniSeedRecord)records.at(1)).getBytes();
    assertTrue(dm.addWaveFormRecord(records));
    assertEquals("the last record stays queued", 1, records.getSize());
    FixQueue messages = new FixQueue(10, "msgWriteQueue");
    for (long time : new long[] {now - 2 * HOUR, now}) {
      // 300-byte messages, one two hours old and one current.
      messages.addBack(Result.buildResult(false, 1, 3, "GD", "GZH", 0, new Date(time), new byte[300]));
    }
    byte[] message = ((Result)messages.at(1)).getBytes();
    dm.addResultMsg(messages);
    // Every queued message is taken by the write.
    assertTrue(messages.isEmpty());
    dm.addSystemLog(new Timestamp(now), 1, "started");

    // DBScavenger's clean-up
    dm.removeOlderWaveformRecored();
    dm.removeResultMsg();
    // The store is shut down so the JDBC connection below can open its file.
    dm.shutDownDatabase();

    Connection conn = DriverManager.getConnection("jdbc:borland:dslocal:buffer/liss.jds", "JavaUser", null);
    Statement statement = conn.createStatement();
    ResultSet rs = statement.executeQuery("SELECT start_time, waveform FROM waveform");
    assertTrue(rs.next());
    // start_time keeps whole seconds only: now / 1000 * 1000 drops the milliseconds, so 1234 ms
    // past a second reads back as 1000.
    assertEquals(now / 1000 * 1000, rs.getTimestamp(1).getTime());
    assertArrayEquals(kept, rs.getBytes(2));
    assertFalse(rs.next());
    rs = statement.executeQuery("SELECT sampleTime, data FROM monitor");
    assertTrue(rs.next());
    // sampleTime keeps the milliseconds of the message time.
    assertEquals(now, rs.getTimestamp(1).getTime());
    assertArrayEquals(message, rs.getBytes(2));
    assertFalse(rs.next());
    // The log row is left by the clean-up.
    rs = statement.executeQuery("SELECT info FROM log");
    assertTrue(rs.next());
    assertEquals("started", rs.getString(1));
    conn.close();
  }
}
