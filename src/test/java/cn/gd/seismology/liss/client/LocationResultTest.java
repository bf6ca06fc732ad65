package cn.gd.seismology.liss.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gd.convert.DateToString;
import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.server.LissUserManagerUI;
import cn.gd.seismology.liss.server.db.GShareDataModuleTest;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Server started from a copy of run/server with Server.gshare.enable=true: a location result
 * a client sends (SNDR LOC) goes into the GShare database (MariaDB, db/gshare.sql) and reaches a
 * client that receives locations (RCVR LOC).
 */
public class LocationResultTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sentLocationIsStoredAndReadBack() throws Exception {
        GShareDataModuleTest.loadSchema();
        GShareDataModuleTest.close();
        File dir = tmp.getRoot();
        File[] run = new File("run/server").listFiles();
        for (int i = 0; i < run.length; i++)
            Files.copy(run[i].toPath(), new File(dir, run[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Binding port 0 gets a port that is free now; it is closed at once so the server process
        // can bind it as its control port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // The FileWriter appends to the copied Server.properties; the leading newline keeps the
        // first added key off the file's last line if that line has no line break.
        FileWriter props = new FileWriter(new File(dir, "Server.properties"), true);
        props.write("\nNetworkID=GD\nSystem.station=GZH\nSystem.control.port=" + port + "\nServer.gshare.enable=true\n"
            + "JDBCDriver=com.borland.datastore.jdbc.DataStoreDriver\nJDBCConnectionURL=jdbc:borland:dslocal:buffer/liss.jds\n"
            + "User=JavaUser\nPassword=\nPoolName=LISS\nLog.output=log/server.log\nLog.pi.logFile=stderr\n");
        props.close();
        new File(dir, "etc").mkdir();
        new File(dir, "log").mkdir();
        new LissUserManagerUI(new File(dir, "etc/passwd").getPath()).ui(new String[] {
            "--add", "loc:127.0.0.1:Locator:secret: GD : GD :1:0:1:0:0:GZH$7fff7fff"});
        Process server = TestServer.java(dir, "server.log", "cn.gd.seismology.liss.server.Server", new String[0]);
        try {
            // The receiving stream is opened before the result is sent, so the sent result is
            // delivered on it.
            LissClient rcvr = login(port, server);
            InputStream in = rcvr.retrieveResult("LOC");
            byte[] xml = Files.readAllBytes(Paths.get("src/test/resources/cn/gd/seismology/config/location.xml"));
            Result sent = Result.buildResult(true, 5, 65570, "GD", "GDIP", 0, new Date(), xml);
            // The sending client logs in separately; a reply starting with 226 means the transfer
            // finished.
            assertTrue(login(port, server).sendResult("LOC", new Result[] {sent}).startsWith("226"));
            Result back = Result.buildResult(in);
            assertEquals(65570, back.getType());
            assertEquals(sent.getMsgTime(), back.getMsgTime());
            assertArrayEquals(xml, back.getData());

            // The catalog id is the network ID followed by the message time in DateToString's
            // full-time form; the same id selects the row and drives the deletes below.
            String cid = "GD" + DateToString.getFullTime(sent.getMsgTime());
            Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/gshare?sslMode=disable", "root", "");
            PreparedStatement ps = db.prepareStatement("SELECT CONCAT(O_time, ' ', Ml, ' ', Location_cname) FROM CATALOG WHERE Cata_id=?");
            ps.setString(1, cid);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("2024-05-01 10:00:01 3.1 广州", rs.getString(1));
            String[] tables = {"NETWORK", "VELMODEL", "STATION", "MESSAGE", "CATALOG", "PHASE"};
            // Every table that may hold rows of this event is cleared by Cata_id, so a rerun does
            // not find the previous run's rows.
            for (int i = 0; i < tables.length; i++) {
                ps = db.prepareStatement("DELETE FROM " + tables[i] + " WHERE Cata_id=?");
                ps.setString(1, cid);
                ps.executeUpdate();
            }
            db.close();
        }
        finally {
            // waitFor makes sure the process has ended before the TemporaryFolder rule deletes its
            // folder.
            server.destroy();
            server.waitFor();
        }
    }

    /** a client logged in as loc, once the server listens */
    private static LissClient login(int port, Process server) throws Exception {
        // Only ConnectException is retried: every 100 ms, up to 300 retries (about 30 s), and only
        // while the process is alive. A refused login or any other error propagates at once.
        for (int i = 0; ; i++) {
            try {
                LissClient client = new LissClient("127.0.0.1", port);
                client.setTimeOut(20000);
                client.login("loc", "secret");
                client.setType(LissTransferType.BINARY);
                return client;
            }
            catch (java.net.ConnectException ex) {
                if (i == 300 || !server.isAlive())
                    throw ex;
                Thread.sleep(100);
            }
        }
    }
}
