/*
 * JUnit tests that run one server, started before the class in a temporary copy of its folder and
 * stopped after, and drive it over the wire. Some tests go through LissClient and some send raw
 * command lines through Control, whose replies, data and last reply line are compared as strings.
 * All tests share that server and its files, so users and buffers added by one test stay for the
 * others; they use different station codes and user names to avoid clashing. The helpers build on
 * each other: refused relies on login throwing, and store waits on the buffer's newest sequence
 * number before it returns.
 */
package cn.gd.seismology.liss.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissException;
import cn.gd.seismology.liss.message.Result;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the server does, against one server started from a copy of run/server. Each test
 * that fills a buffer first makes a station of its own with ADDB.
 */
public class ServerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static ServerProcess server;

    @BeforeClass
    public static void start() throws Exception {
        // Started once for the class; its port and dir are what every helper and test reads.
        server = new ServerProcess(tmp.getRoot());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static LissClient login(String user, String password) throws Exception {
        // A rejected user or password surfaces as a LissException from login, which refused
        // depends on.
        LissClient client = new LissClient("127.0.0.1", server.port);
        client.login(user, password);
        return client;
    }

    private static Control root() throws Exception {
        return new Control(server.port, "root", "netseis");
    }

    /**
     * Passes only when login throws a LissException whose reply starts with 530; a successful
     * login fails the test, and any other exception propagates.
     */
    private static void refused(String user, String password) throws Exception {
        try {
            login(user, password);
            fail(user + " logged in with " + password);
        } catch (LissException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("530 "));
        }
    }

    /** LissUserManagerUI as the README runs it, in the server's folder. */
    private static String users(String... args) throws Exception {
        // The class name goes first so the server's java launcher runs it with the given
        // arguments.
        String[] cmd = new String[args.length + 1];
        cmd[0] = "cn.gd.seismology.liss.server.LissUserManagerUI";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // A non-zero exit fails the test before the console output is read.
        assertEquals(0, server.java(cmd).waitFor());
        // Output lands in console-<main class>.out in the server's folder, the same naming
        // Boxes.console reads.
        return Files.readString(new File(server.dir, "console-" + cmd[0] + ".out").toPath());
    }

    private static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        // readFully blocks until all n bytes arrive, or throws at end of stream, so a short read
        // never passes; tests read 512 at a time, one record per call.
        new DataInputStream(in).readFully(b);
        return b;
    }

    /** the lines of an ASCII data connection, which ends them with CR LF */
    private static String text(byte[] data) {
        // Dropping CR lets expectations use plain "\n"; the bytes are decoded with the platform's
        // default charset.
        return new String(data).replace("\r", "");
    }

    private static String seq(byte[] record) {
        // Gives the header's six-digit sequence number, such as "000004", used to match buffer
        // replies.
        return GenericMiniSeedRecord.buildMiniSeedRecord(record).getSequenceNumber();
    }

    /** Sends the records over STOR and waits until the station's buffer has the last one. */
    private static void store(String sta, Vector records) throws Exception {
        LissClient up = login("root", "netseis");
        OutputStream out = up.storeRealTimeStream(new String[] {sta});
        // All records go out before one flush, so the server may receive them together.
        for (int i = 0; i < records.size(); i++) out.write((byte[]) records.get(i));
        out.flush();
        String newest = sta + ":" + seq((byte[]) records.lastElement());
        // Polls up to 50 times at 100 ms, about 5 s, until the first buffer-info entry reads
        // "STA:seq" of the last record; it does not fail on timeout, so a slow server shows up in
        // the caller's later assertions.
        for (int i = 0; i < 50 && !newest.equals(up.getBufferInfo(new String[] {sta}, true)[0]); i++)
            Thread.sleep(100);
        // The real-time stream is aborted before quit so the upload connection is closed first.
        up.abortRealTimeStreamTransport();
        up.quit();
    }

    @Test
    public void startsListeningAndLogsInThePasswordFileUsers() throws Exception {
        // The log line shows the server finished starting before any client logs in.
        assertTrue(Files.readString(new File(server.dir, "log/server.log").toPath())
            .contains("Start NetSeis/IP Service, ready to accept Client."));
        login("root", "netseis").quit();
        refused("root", "netseis2");

        // Carl is added with password first; after CPAS only second works, which the two logins
        // below confirm.
        users("--add", "carl:127.0.0.1:Carl:first: GD : GD :2:5:0:0:1:GZH$7fff");
        Control carl = new Control(server.port, "carl", "first");
        assertEquals("200 CPAS command successful.", carl.cmd("CPAS second"));
        login("carl", "second").quit();
        refused("carl", "first");
    }

    @Test
    public void storedStreamGoesOnToTheRetrievingClientUntilAbor() throws Exception {
        Control rcv = root();
        assertTrue(rcv.cmd("ADDB J2").startsWith("257 "));
        // The RT data connection is opened before anything is stored, so each stored record is
        // forwarded to it live.
        Socket rt = rcv.open("RT", "RETR J2");
        LissClient up = login("root", "netseis");
        OutputStream out = up.storeRealTimeStream(new String[] {"J2"});
        Vector records = ServerProcess.records("J2", System.currentTimeMillis(), 4);
        for (int i = 0; i < 3; i++) {
            out.write((byte[]) records.get(i));
            out.flush();
            // Each record is read back right after its flush, showing the forwarding happens per
            // record rather than in batches.
            assertArrayEquals((byte[]) records.get(i), read(rt.getInputStream(), 512));
        }
        assertEquals("226 Closing data connection", rcv.cmd("ABOR"));
        out.write((byte[]) records.get(3));
        out.flush();
        // After ABOR the fourth record is not forwarded; the server closes the stream, so read
        // returns -1 instead of blocking.
        assertEquals("the server ends the stream", -1, rt.getInputStream().read());
        up.abortRealTimeStreamTransport();
        up.quit();
    }

    @Test
    public void bufferCommandsAnswerFromTheStationBuffer() throws Exception {
        Control c = root();
        c.cmd("ADDB J3");
        // A second ADDB of the same station is refused, not silently accepted.
        assertEquals("552 Buffer for J3 already ADD", c.cmd("ADDB J3"));
        Vector records = ServerProcess.records("J3", System.currentTimeMillis(), 6);
        // Removing index 3 drops sequence 000004, leaving 000001, 000002, 000003, 000005 and
        // 000006 with a gap.
        records.remove(3);
        store("J3", records);
        assertFalse("the status monitor knows the added station",
            Files.readString(new File(server.dir, "log/server.log").toPath()).contains("could not find station code J3"));

        // the records after the start of the first: GETB never sends the oldest record of a buffer
        String start = GenericMiniSeedRecord.buildMiniSeedRecord((byte[]) records.get(0)).getStartTime().toString();
        byte[] window = c.data("GETB J3 " + start + " 5 NRT", null);
        assertTrue(c.last, c.last.startsWith("226 "));
        assertArrayEquals("records 2 and 3: 4 is lost, 5 starts after the 5 s",
            concat((byte[]) records.get(1), (byte[]) records.get(2)), window);

        // GETL reports the missing sequence number, the gap made above.
        assertEquals("000004\n", text(c.data("GETL J3", null)));
        String[] info = text(c.data("GETI J3", null)).split("\n");
        // Five lines, one per record held, since one of the six was removed.
        assertEquals(5, info.length);
        assertTrue(info[0], info[0].startsWith("000001\tBHZ\t"));
        // GETN gives the newest sequence (000006), GETO the oldest (000001), each prefixed with
        // the station code.
        assertEquals("J3:000006\n", text(c.data("GETN J3", null)));
        assertEquals("J3:000001\n", text(c.data("GETO J3", null)));
        // The listing holds the preset stations GZH and SZN as well as the station just added.
        assertTrue(Arrays.asList(text(c.data("SLST", null)).split("\n")).containsAll(Arrays.asList("GZH", "SZN", "J3")));
        String active = c.cmd("STAT ACTIVE");
        assertTrue(active, active.startsWith("211-Begin\n    root    127.0.0.1:") && active.contains("still logged in"));

        users("--add", "gus:127.0.0.1:Gus:down: GD : GD :2:5:0:0:1:J3$7fff");
        assertEquals("only a manager deletes a buffer", "535 Not enough privilege to manage this server",
            new Control(server.port, "gus", "down").cmd("DELB J3"));
        assertEquals("200 Command Okay", c.cmd("DELB J3"));
        // After DELB the station is gone, so GETI opens no data and the reply is 550.
        assertNull(c.data("GETI J3", null));
        assertTrue(c.last, c.last.startsWith("550 "));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] ab = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    @Test
    public void stationFilesAndTheFolderAreSentAndReceived() throws Exception {
        Control c = root();
        File stninfo = new File(server.dir, "stninfo");
        byte[] gzh = c.data("GETS GZH", null);
        // GETS returns the station's file byte for byte; GETS * returns network.xml.
        assertArrayEquals(Files.readAllBytes(new File(stninfo, "GZH.xml").toPath()), gzh);
        assertArrayEquals(Files.readAllBytes(new File(stninfo, "network.xml").toPath()), c.data("GETS *", null));

        c.cmd("ADDB J3S");
        byte[] profile = "<network><station net=\"GD\" sta=\"J3S\"/></network>".getBytes();
        // SETS writes a profile for a station that has none yet, creating J3S.xml in stninfo.
        c.data("SETS J3S", profile);
        assertEquals("226 Transfer complete.", c.last);
        assertArrayEquals(profile, Files.readAllBytes(new File(stninfo, "J3S.xml").toPath()));
        // SETS does not overwrite an existing station file: GZH.xml is refused with 550 and no
        // data is taken.
        assertNull(c.data("SETS GZH", profile));
        assertEquals("550 File exists in that location.", c.last);

        // STOR1 and RETR1 take paths under the server's folder; a leading slash reads the same
        // file written without one.
        c.data("STOR1 stninfo/J3S.copy", profile);
        assertArrayEquals(profile, c.data("RETR1 /stninfo/J3S.copy", null));
        assertTrue(Arrays.asList(text(c.data("NLST stninfo", null)).split("\n")).contains("J3S.copy"));
        // The LIST text must start with a total line and hold a -rwxrwxr-x entry whose size equals
        // the GZH.xml bytes fetched above.
        assertTrue(text(c.data("LIST stninfo", null)).matches("(?s)total 7\n.*\n-rwxrwxr-x .* " + gzh.length + " .* GZH\\.xml\n.*"));
    }

    @Test
    public void setmRecordComesBackByGetm() throws Exception {
        root().cmd("ADDB J4");
        byte[] record = (byte[]) ServerProcess.records("J4", System.currentTimeMillis(), 1).get(0);
        LissClient c = login("root", "netseis");
        // SETM stores one record into the buffer made by ADDB J4.
        c.setOneMiniSeedRecord(record);
        assertArrayEquals(record, c.getOneMiniSeedRecord(new String[] {"J4"}, new String[] {"000001"}));
        // Only one record was stored, so asking for 000002 yields null rather than an error.
        assertNull(c.getOneMiniSeedRecord(new String[] {"J4"}, new String[] {"000002"}));
        c.quit();
    }

    @Test
    public void sentResultsGoToTheClientsThatAskForThem() throws Exception {
        LissClient loc = login("root", "netseis");
        // Both receivers register for their result kinds before anything is sent, so the result
        // below reaches them.
        InputStream locIn = loc.retrieveResult("LOC");
        LissClient monitor = login("root", "netseis");
        InputStream monitorIn = monitor.retrieveResult("MONITOR");

        Result quake = Result.buildResult(true, 1, 65536, "GD", "GDLOC", 0, new Date(), "<Location/>".getBytes());
        LissClient sender = login("root", "netseis");
        assertTrue(sender.sendResult("LOC", new Result[] {quake}).startsWith("226 "));
        // The LOC receiver gets the sent result unchanged, compared as serialized bytes.
        assertArrayEquals(quake.getBytes(), Result.buildResult(locIn).getBytes());

        // The MONITOR receiver gets a result produced by the server itself, with node ID GDIP and
        // bit 0x20000 set in its type.
        Result own = Result.buildResult(monitorIn);
        assertEquals("GDIP", own.getNodeID());
        assertTrue(Integer.toHexString(own.getType()), (own.getType() & 131072) != 0);
        sender.quit();
        loc.quit();
        monitor.quit();
    }

    /** Each result sent on is logged, and the log goes to the MONITOR clients: not for a log. */
    @Test
    public void aMonitorClientGetsNoLogOfSendingALog() throws Exception {
        LissClient monitor = login("root", "netseis");
        // A 500 ms timeout lets each blocked read return so the loop can check the clock; timeouts
        // are swallowed as quiet periods.
        monitor.setTimeOut(500);
        InputStream in = monitor.retrieveResult("MONITOR");
        int logs = 0;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
            try {
                Result res = Result.buildResult(in);
                // 131328 is 0x20100, so the check below asserts that no log result reports sending
                // a result of that same type.
                if (res.getType() == 131328) {
                    logs++;
                    assertFalse(new String(res.getData(), "UTF-8").contains("type: 0x20100"));
                }
            } catch (SocketTimeoutException quiet) {
            }
        }
        // At least one log must arrive in the 3 s, or the loop proves nothing.
        assertTrue("the log of starting the stream", logs > 0);
        monitor.quit();
    }

    @Test
    public void helpListsTheCommandsAndNoopTypeModeSystAnswer() throws Exception {
        Control c = root();
        String help = c.cmd("HELP");
        assertTrue(help, help.startsWith("214-Begin\n    USER            PASS            QUIT"));
        assertTrue(help, help.contains("GETB") && help.endsWith("\n214 End"));
        // The argument is matched regardless of case: "cpas" gives the syntax of CPAS.
        assertEquals("214-Begin\n     CPAS<SP>user<SP>password<CRLF>\n214 End", c.cmd("HELP cpas"));
        assertEquals("200 NOOP command successful.", c.cmd("NOOP"));
        // TYPE takes a lower-case letter and reports it in upper case.
        assertEquals("200 Type set to A", c.cmd("TYPE a"));
        assertEquals("200 MODE S ok.", c.cmd("MODE S"));
        assertEquals("215 Java NetSeis IP Server", c.cmd("SYST"));
    }

    @Test
    public void usersOfLissUserManagerUILogIn() throws Exception {
        assertTrue(users("--add", "dora:127.0.0.1:Dora:one: GD : GD :2:5:0:0:1:GZH$7fff").contains("Succeed to add one user"));
        assertTrue(Files.readString(new File(server.dir, "etc/passwd").toPath()).matches("(?s)(.*\n)?dora:127\\.0\\.0\\.1:Dora:.{27}: GD : GD :2:5:0:0:1:GZH\\$7fff;\n.*"));
        login("dora", "one").quit();
        users("--passwd", "dora@127.0.0.1", "two");
        login("dora", "two").quit();
        refused("dora", "one");
        users("--remove", "dora@127.0.0.1");
        refused("dora", "two");
    }

    @Test
    public void loginRules() throws Exception {
        // Null user and password give a connection that has not logged in, so the login replies
        // can be checked step by step.
        Control c = new Control(server.port, null, null);
        assertEquals("530 Please login with USER and PASS.", c.cmd("NOOP"));
        assertEquals("503 Login with USER first.", c.cmd("PASS netseis"));
        assertEquals("331 Password required for root.", c.cmd("USER root"));
        assertEquals("530 root@127.0.0.1 Login incorrect.", c.cmd("PASS x"));
        assertEquals("230 User root@127.0.0.1 logged in.", c.cmd("PASS netseis"));
        // Once logged in, USER is refused with 532 rather than starting a new login.
        assertEquals("532 Already logged in.", c.cmd("USER root"));
        // An unknown user gets the same 530 as a wrong password.
        refused("nobody", "x");
    }

    @Test
    public void wrongCommandsAreRefused() throws Exception {
        Control c = root();
        // Each bad command below gets an error reply and the session continues, so the same
        // Control serves them all.
        assertEquals("500 'FOO BAR': command not understood.", c.cmd("FOO BAR"));
        assertTrue("an empty path fails, the session goes on", c.cmd("RETR1 ").startsWith("451 "));
        // GETB needs its length and RT/NRT arguments, and a non-numeric length is refused with 501
        // as well.
        assertTrue(c.cmd("GETB GZH 2024-01-01 00:00:00.0").startsWith("501 "));
        assertTrue(c.cmd("GETB GZH 2024-01-01 00:00 x NRT").startsWith("501 "));
        assertEquals("501 RETR: too few parameters, need station code.", c.cmd("RETR APPEND"));
        // STOR to a station with no buffer is refused with 550.
        assertEquals("550 Buffer for NOSTA not Found", c.cmd("STOR NOSTA"));
        assertEquals("500 TYPE: invalid argument 'X'", c.cmd("TYPE X"));
        assertTrue(c.cmd("RCVR FOO").startsWith("501 "));
    }

    /** GETB's RT branch puts the records on the session's real-time stream, the NRT one on a data connection (above). */
    @Test
    public void getbRtSendsOnTheOpenRealTimeStream() throws Exception {
        Control c = root();
        c.cmd("ADDB J8");
        Vector records = ServerProcess.records("J8", System.currentTimeMillis(), 4);
        store("J8", records);
        String start = GenericMiniSeedRecord.buildMiniSeedRecord((byte[]) records.get(0)).getStartTime().toString();
        String getb = "GETB J8 " + start + " 60 RT";
        // With no real-time stream open on this session, GETB RT is refused with 456.
        assertTrue(c.cmd(getb).startsWith("456 "));

        Socket rt = c.open("RT", "RETR J8");
        assertNotNull(c.last, rt);
        // Opening RETR sends the buffer's newest record first, here 000004.
        assertEquals("the newest record starts the stream", "000004", seq(read(rt.getInputStream(), 512)));
        assertTrue(c.cmd(getb).startsWith("200 "));
        // GETB RT then puts records 2 to 4 on that same stream, after the one already sent.
        for (int i = 1; i < 4; i++)
            assertArrayEquals((byte[]) records.get(i), read(rt.getInputStream(), 512));
        byte[] window = c.data("GETB J8 " + start + " 60 NRT", null);
        // With a 60 s window the NRT reply reaches the newest record: records 2, 3 and 4.
        assertArrayEquals("up to the newest record", concat(concat((byte[]) records.get(1), (byte[]) records.get(2)), (byte[]) records.get(3)), window);
    }

    /** A RETR that names the client's last record sends each record after it, once. */
    @Test
    public void retrResumesAfterTheRecordItNames() throws Exception {
        root().cmd("ADDB J9");
        Vector records = ServerProcess.records("J9", System.currentTimeMillis(), 4);
        store("J9", records);
        // Naming 000002 makes the stream start at 000003.
        Socket rt = root().open("RT", "RETR J9:000002");
        for (int i = 2; i < 4; i++)
            assertArrayEquals((byte[]) records.get(i), read(rt.getInputStream(), 512));
        // With a 1 s timeout, a timeout means no further record came; any record read instead
        // fails the test.
        rt.setSoTimeout(1000);
        try {
            fail("again: " + seq(read(rt.getInputStream(), 512)));
        } catch (SocketTimeoutException once) {
        }
    }

    @Test
    public void storAppendTakesOnlyStationsTheUserMayUpload() throws Exception {
        // Erin's profile line names J10 where the other users' lines name GZH.
        users("--add", "erin:127.0.0.1:Erin:up: GD : GD :1:5:0:0:1:J10$7fff");
        // STOR APPEND for a station outside the user's profile is refused with 532.
        assertEquals("532 Not enough privillage to store RTS from Station GZH for erin",
            new Control(server.port, "erin", "up").cmd("STOR APPEND GZH"));
    }

    /** A profile of ip * serves any address; CPAS changes its password. */
    @Test
    public void cpasOfAUserOfAnyIp() throws Exception {
        users("--add", "fay:*:Fay:first: GD : GD :2:5:0:0:1:GZH$7fff");
        assertEquals("200 CPAS command successful.", new Control(server.port, "fay", "first").cmd("CPAS second"));
        login("fay", "second").quit();
    }
}
