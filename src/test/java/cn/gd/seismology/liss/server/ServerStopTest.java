/*
 * Checks what a single server leaves behind after it ends, with one server process started in the
 * temporary folder root before each test and stopped after it. One test streams four records and
 * 101 results, stops the server and opens its store file directly over JDBC. It checks the stored
 * waveforms, the messages and the server's own log entries there. Another sends REBT over the
 * control port and expects the process to exit with code 1. The last ends one session with QUIT,
 * shuts down with SHUT, restarts a server in the same folder and checks STAT's reply after the
 * restart.
 */
package cn.gd.seismology.liss.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.message.Result;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What outlasts a server: its local store; and REBT. One server a test. */
public class ServerStopTest {
    /**
     * The root of this folder is the server's working folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerProcess server;

    @Before
    public void start() throws Exception {
        // The process copies run/server into the folder and waits for "ready to accept Client" in
        // its log; the last test swaps this field for a restarted server, so @After stops
        // whichever one is current.
        server = new ServerProcess(tmp.getRoot());
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void receivedRecordsMessagesAndLogsAreKeptInTheStoreFile() throws Exception {
        LissClient c = new LissClient("127.0.0.1", server.port);
        c.login("root", "netseis");
        // Four records starting now, sent on one real-time stream.
        Vector records = ServerProcess.records("GZH", System.currentTimeMillis(), 4);
        OutputStream out = c.storeRealTimeStream(new String[] {"GZH"});
        for (int i = 0; i < records.size(); i++) out.write((byte[]) records.get(i));
        out.flush();
        // the writer takes the messages once more than 100 wait
        Result[] results = new Result[101];
        for (int i = 0; i < results.length; i++)
            results[i] = Result.buildResult(true, 1, 65536, "GD", "GDLOC", 0, new Date(), ("quake " + i).getBytes());
        c.sendResult("LOC", results);
        // Gives the server 1.5 s to write before the process is destroyed; what is not written by
        // then is not in the store.
        Thread.sleep(1500);
        server.stop();

        Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
        // Opens the store file the ended server left in buffer/, as user JavaUser with no
        // password.
        Connection db = DriverManager.getConnection("jdbc:borland:dslocal:" + new File(server.dir, "buffer/liss.jds"), "JavaUser", null);
        Statement st = db.createStatement();
        ResultSet rs = st.executeQuery("SELECT waveform FROM waveform ORDER BY serial_number");
        // Only the first two records are checked, in serial order.
        for (int i = 0; i < 2; i++) {
            assertTrue(rs.next());
            assertArrayEquals((byte[]) records.get(i), rs.getBytes(1));
        }
        // Each of the 101 results, info type 65536 from node GDLOC, must have a row in monitor.
        rs = st.executeQuery("SELECT COUNT(*) FROM monitor WHERE infoType = 65536 AND nodeName = 'GDLOC'");
        rs.next();
        assertEquals(101, rs.getInt(1));
        // Rows of type 131328 for node GDIP are the server's own log entries, going by the
        // assertion message; at least one must exist.
        rs = st.executeQuery("SELECT COUNT(*) FROM monitor WHERE infoType = 131328 AND nodeName = 'GDIP'");
        rs.next();
        assertTrue("the server's logs", rs.getInt(1) > 0);
        db.close();
    }

    /** (shell.Shutdown's SHUT: cn.gd.seismology.liss.client.ShutdownTest) */
    @Test
    public void rebootEndsTheServerWithExitCode1() throws Exception {
        // The reply to REBT must be exactly this text.
        Control c = new Control(server.port, "root", "netseis");
        assertEquals("221 Reboot accepted, the Server will be reboot about 180 sec later.", c.cmd("REBT"));
        // Allows 240 s, more than the 180 s the reply announces; waitFor returns false on timeout
        // and the assert fails.
        assertTrue("ended within 240 s", server.process.waitFor(240, TimeUnit.SECONDS));
        assertEquals(1, server.process.exitValue());
    }

    /** The sessions ended before SHUT are saved in log/user.log and STAT lists them after the next start. */
    @Test
    public void endedSessionsOutlastAShutdown() throws Exception {
        // Each Control is its own session; this one ends with QUIT, so there is an ended session
        // to save before SHUT.
        new Control(server.port, "root", "netseis").cmd("QUIT");
        new Control(server.port, "root", "netseis").cmd("SHUT");
        File saved = new File(server.dir, "log/user.log");
        // Waits up to 60 s for user.log to grow past 4 bytes, which the test takes as the sessions
        // having been saved.
        for (int i = 0; i < 600 && saved.length() <= 4; i++)
            Thread.sleep(100);
        server.stop();
        // The new ServerProcess waits for "ready to accept Client" in server.log, which the old
        // log already holds, so it is removed first.
        new File(server.dir, "log/server.log").delete();
        // The copy skips files that already exist, so user.log and the edited Server.properties
        // stay; the port line is rewritten with a new free port.
        server = new ServerProcess(server.dir);
        String stat = new Control(server.port, "root", "netseis").cmd("STAT");
        assertTrue(stat, stat.contains("0+0:0"));
    }
}
