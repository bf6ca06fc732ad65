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
            // The values stay within -1000 to 999 and are the same on every run; i * 7919 stays
            // within int for i below 1500.
            samples[i] = (i * 7919) % 2000 - 1000;
        }
        cmsr.encodeMiniSeedRecord(samples, samples.length);
        Vector recs = cmsr.getComressFrame();
        // 1500 samples must fill at least three records, or the test has fewer than it sends.
        assertTrue(recs.size() >= 3);
        // Keeps only the first three records and drops the rest.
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
            // Records must come back in order and byte for byte unchanged.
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
        // Both streams are ended before the retries below can succeed.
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
}
