package cn.gd.seismology.liss.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.gd.seismology.liss.io.MiniSeedInputStream;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.OutputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LissClient against a Server of this build, as the box programs use it.
 */
public class LissClientTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestServer(tmp.getRoot());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Three 512-byte Steim-2 records of the station, sequence numbers 000001 to 000003. */
    private static Vector records(String stn) throws Exception {
        GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord((short) 2, (short) 7);
        cmsr.setStartTime(TimeStamp.buildTimestamp("2024-03-01 12:00:00.0"));
        cmsr.setSampleRate(100);
        cmsr.setStationInfo("GD", stn, "00", "BHZ");
        int[] samples = new int[1500];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (i * 7919) % 2000 - 1000;
        }
        cmsr.encodeMiniSeedRecord(samples, samples.length);
        Vector recs = cmsr.getComressFrame();
        assertTrue(recs.size() >= 3);
        recs.setSize(3);
        return recs;
    }

    private static void write(OutputStream out, Vector recs) throws Exception {
        for (int i = 0; i < recs.size(); i++) {
            out.write((byte[]) recs.get(i));
        }
        out.flush();
    }

    /**
     * One client stores a station's stream (passive RT connection), another retrieves it (active
     * RT connection) and gets the same records; while the first stores, the station can't be
     * stored by a third, and once it aborts, it can.
     */
    @Test
    public void storedRealTimeStreamReachesTheRetrievingClient() throws Exception {
        LissClient storer = server.login();
        storer.setRTServerPassiveMode(true);
        OutputStream out = storer.storeRealTimeStream(new String[] {"STA1"});
        LissClient retriever = server.login();
        MiniSeedInputStream in = new MiniSeedInputStream(
            retriever.retrieveRealTimeStream(new String[] {"STA1"}));
        // the server takes the next command once the stream is set up
        retriever.noop();
        storer.noop();

        Vector recs = records("STA1");
        write(out, recs);
        for (int i = 0; i < recs.size(); i++) {
            assertArrayEquals((byte[]) recs.get(i), in.readGenericMiniSeedRecord().getBytes());
        }

        LissClient other = server.login();
        try {
            other.storeRealTimeStream(new String[] {"STA1"});
            fail("a station stored by one client can't be stored by another");
        }
        catch (LissException lEx) {
            assertEquals("450 STA1 is uploaded by another user", lEx.getMessage());
        }
        storer.abortRealTimeStreamTransport();
        storer.quit();
        retriever.abortRealTimeStreamTransport();
        retriever.quit();
        // the server lets the station go when its stream has ended
        for (int i = 0; ; i++) {
            try {
                other.storeRealTimeStream(new String[] {"STA1"});
                break;
            }
            catch (LissException lEx) {
                if (i == 40) {
                    throw lEx;
                }
                Thread.sleep(500);
            }
        }
        other.quit();
    }

    /** GETI on an active NRT connection, GETN and GETM on passive ones. */
    @Test
    public void buffersComeOverActiveAndPassiveDataConnections() throws Exception {
        LissClient storer = server.login();
        Vector recs = records("STA2");
        write(storer.storeRealTimeStream(new String[] {"STA2"}), recs);

        LissClient client = server.login();
        String[] seqs = new String[0];
        for (int i = 0; i < 40 && seqs.length < 3; i++) {
            Thread.sleep(250);
            seqs = client.getBufferInfo("STA2").getAllSeqNumber();
        }
        assertArrayEquals(new String[] {"000001", "000002", "000003"}, seqs);

        client.setServerPassiveMode(true);
        assertArrayEquals(new String[] {"STA2:000003"},
                          client.getBufferInfo(new String[] {"STA2"}, true));
        assertArrayEquals((byte[]) recs.get(1), client.getOneMiniSeedRecord(
            new String[] {"STA2"}, new String[] {"000002"}));
        storer.quit();
        client.quit();
    }

    @Test
    public void refusedLoginGivesTheServersReply() throws Exception {
        LissClient client = new LissClient("127.0.0.1", server.port);
        try {
            client.login("root", "wrong");
            fail("a wrong password must be refused");
        }
        catch (LissException lEx) {
            assertEquals("530 root@127.0.0.1 Login incorrect.", lEx.getMessage());
        }
        client.quit();
    }

    /** HELP answers over several lines; the reply to the next command follows it. */
    @Test
    public void multiLineReplyIsReadWhole() throws Exception {
        LissClient client = server.login();
        String help = client.command("HELP", '2');
        assertTrue(help, help.startsWith("214-Begin\r\n"));
        assertTrue(help, help.contains("STOR"));
        assertTrue(help, help.endsWith("\r\n214 End"));
        assertEquals("200 NOOP command successful.", client.command("NOOP", '2'));
        client.quit();
    }
}
