/*
 * Starts two server processes in temporary folders and runs Server2Server in a thread, with a
 * properties file pointing its source and target at their ports. It checks that waveform records
 * and results sent to the source reach the target. The test first waits for the relay to register
 * its streams on the target, seen as the STOR line in the target's command log. It then stores two
 * records on the source and polls the target's buffer until the second record is numbered there.
 * Results are sent with two network IDs, and the GD one is the one expected on the target's LOC
 * stream.
 */
package cn.gd.seismology.liss.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gd.seismology.liss.box.Server2Server;
import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.message.Result;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Server2Server with the settings of run/server2server, between two servers started from
 * copies of run/server.
 */
public class Server2ServerTest {
    /**
     * Gives the test fresh folders for both servers and for the rewritten properties file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens a client to a local server port with a 20 s timeout and logs in as root; each
     * connection in the test comes from here.
     */
    static LissClient login(int port) throws Exception {
        LissClient client = new LissClient("127.0.0.1", port);
        client.setTimeOut(20000);
        client.login("root", "netseis");
        return client;
    }

    /** waits until the server's command log has the line */
    static void logged(ServerProcess server, String command) throws Exception {
        Path log = new File(server.dir, "log/pi.log").toPath();
        // Polls up to 200 times at 100 ms, about 20 s, rereading the whole log each time; the
        // assert below then fails with the log path if the line never showed up.
        for (int i = 0; i < 200 && !(Files.exists(log) && Files.readString(log).contains(command)); i++)
            Thread.sleep(100);
        assertTrue(command + " not in " + log, Files.exists(log) && Files.readString(log).contains(command));
    }

    @Test
    public void relaysTheStreamsAndResultsOfOneServerIntoTheOther() throws Exception {
        ServerProcess source = new ServerProcess(tmp.newFolder("source"));
        ServerProcess target = new ServerProcess(tmp.newFolder("target"));
        try {
            File props = tmp.newFile("Server2Server.properties");
            // Plain text replacement: the shipped file must contain exactly source.port=5000 and
            // target.port=5001, or the relay keeps pointing at those ports.
            Files.writeString(props.toPath(), Files.readString(Path.of("run/server2server/Server2Server.properties"))
                .replace("source.port=5000", "source.port=" + source.port)
                .replace("target.port=5001", "target.port=" + target.port));
            Server2Server s2s = new Server2Server();
            s2s.setProperties(props.getPath());
            // The relay runs on its own thread; nothing goes to the source until the target has
            // logged the relay's STOR for GZH and SZN.
            new Thread(s2s).start();
            logged(target, "STOR GZH SZN");

            LissClient received = login(target.port);
            // The LOC result stream is opened on the target before any result is sent, so the
            // relayed result can be read from it later.
            InputStream locIn = received.retrieveResult("LOC");
            LissClient up = login(source.port);
            // Two records starting a minute ago, each element a byte array.
            Vector records = ServerProcess.records("GZH", System.currentTimeMillis() - 60000, 2);
            OutputStream out = up.storeRealTimeStream(new String[] {"GZH"});
            out.write((byte[]) records.get(0));
            out.write((byte[]) records.get(1));
            out.flush();
            LissClient held = login(target.port);
            // Polls up to 100 times at 100 ms until the target reports serial 000002 for GZH,
            // meaning both records arrived; the second must then match byte for byte.
            for (int i = 0; i < 100 && !"GZH:000002".equals(held.getBufferInfo(new String[] {"GZH"}, true)[0]); i++)
                Thread.sleep(100);
            assertArrayEquals((byte[]) records.get(1),
                held.getOneMiniSeedRecord(new String[] {"GZH"}, new String[] {"000002"}));

            // only the network IDs of Server2Server.source.networkID (GD) go over
            LissClient sender = login(source.port);
            sender.sendResult("LOC", new Result[] {
                Result.buildResult(true, 3, 65568, "FJ", "FJ01", 0, new Date(), "<Location/>".getBytes()),
                Result.buildResult(true, 3, 65568, "GD", "GD01", 0, new Date(), "<Location/>".getBytes())});
            // The FJ result is sent first, so reading GD01 as the next result shows the FJ one did
            // not come through ahead of it.
            assertEquals("GD01", Result.buildResult(locIn).getNodeID());
        } finally {
            // Runs even when an assertion fails, so no server process outlives the test.
            source.stop();
            target.stop();
        }
    }
}
