/*
 * Tests Evt2Server, run as its own process beside a ServerProcess in a JUnit temporary folder.
 * Each test copies run/evt2server into the server's folder with the box's settings pointed at the
 * server's port, then starts the box. The replay test reads the records back through Boxes.held
 * and checks them against the event file decoded with EvtData. The other test stops the server
 * first and checks how the box exits. stop() ends whichever processes a test got as far as
 * starting.
 */
package cn.gd.seismology.liss.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gd.seismology.evtformat.EvtData;
import cn.gd.seismology.liss.server.ServerProcess;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Evt2ServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerProcess server;
    private Process box;

    private static final String MAIN = "cn.gd.seismology.liss.box.Evt2Server";

    @After
    public void stop() throws Exception {
        if (box != null) box.destroy();
        if (server != null) server.stop();
    }

    /**
     * The event of run/evt2server (3 s of GZH BHZ, BHE, BHN) replayed into the server: one record
     * per channel and second, numbered on, with the event's samples and times; the fourth second
     * is the first one again, 3 s later.
     */
    @Test
    public void eventIsReplayedIntoTheServer() throws Exception {
        server = new ServerProcess(tmp.getRoot());
        // The port setting makes the box send to this test's server.
        Boxes.folder("evt2server", server.dir, "EvtBox.port", "" + server.port, "EvtBox.updatePeriod", "200");
        box = server.java(MAIN);

        // Twelve records are four seconds of the three channels.
        Vector held = Boxes.held(server.port, "GZH", 12, 15);
        assertTrue(held.size() >= 12);
        EvtData evt = EvtData.readEvtData(new File(server.dir, "event/event.rts").getPath());
        long t0 = evt.getArrivalTime(0).getTime();
        for (int i = 0; i < 12; i++) {
            GenericMiniSeedRecord gmsr = GenericMiniSeedRecord.buildMiniSeedRecord((byte[]) held.get(i));
            // Records come channel by channel within each second, so i = 7 is channel 1 of second
            // 2, with sequence number "000008".
            int chn = i % 3, sec = i / 3;
            assertEquals(String.format("%06d", i + 1), gmsr.getSequenceNumber());
            assertEquals(evt.getChannelCode(chn), gmsr.getChannel());
            assertEquals(t0 + sec * 1000L, gmsr.getStartTime().getTime());
            assertTrue(gmsr.decompress());
            double[] samples = evt.getSampData(chn);
            int[] expected = new int[20];
            // The event holds 3 s of 20 samples per second per channel. sec % 3 makes second 3
            // read indices 0 to 19 again, the same samples as second 0, while its start time on
            // the line above is still t0 + 3000.
            for (int j = 0; j < 20; j++) expected[j] = (int) samples[(sec % 3) * 20 + j];
            assertArrayEquals(expected, gmsr.getUData());
        }
    }

    /** With the server down Evt2Server prints why and ends, as its code does. */
    @Test
    public void downServerEndsIt() throws Exception {
        server = new ServerProcess(tmp.getRoot());
        // Stopping the server before the box starts leaves its port with no listener, while
        // server.port still names it in the copied settings.
        server.stop();
        Boxes.folder("evt2server", server.dir, "EvtBox.port", "" + server.port);
        box = server.java(MAIN);

        assertEquals(255, box.waitFor());
        assertTrue(Boxes.console(server.dir, MAIN).startsWith("java.net.ConnectException: Connection refused"));
    }
}
