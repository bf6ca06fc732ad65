package cn.gd.seismology.liss.box.asl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gd.seismology.liss.box.Boxes;
import cn.gd.seismology.liss.io.MiniSeedInputStream;
import cn.gd.seismology.liss.server.ServerProcess;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Server2ASLServer and ServerDelay2ASLServer, started in a folder beside a server. */
public class ASLServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerProcess server;
    private Process box;
    private Process restarted;
    private Boxes.Sender sender;
    private int aslPort;
    private int controlPort;

    @After
    public void stop() throws Exception {
        // The sender stops first, so it is not left writing to a server that is stopped below.
        if (sender != null) sender.interrupt();
        if (box != null) box.destroy();
        if (restarted != null) restarted.destroy();
        if (server != null) server.stop();
    }

    /** Server2ASLServer, or with delay > 0 ServerDelay2ASLServer holding back delay records. */
    private void startBox(int delay) throws Exception {
        // controlPort is only used by the delay box, but both ports are picked on every start.
        aslPort = Boxes.freePort();
        controlPort = Boxes.freePort();
        if (delay == 0) {
            // The box serves station GZH on aslPort, which readsStationRecords connects to.
            Boxes.folder("asl", server.dir, "Server2ASLServer.source.port", "" + server.port,
                "Server2ASLServer.cfg", "GZH:" + aslPort);
            box = server.java("cn.gd.seismology.liss.box.asl.Server2ASLServer");
        } else {
            Boxes.folder("asldelay", server.dir, "ServerDelay2ASLServer.source.port", "" + server.port,
                "ServerDelay2ASLServer.cfg", "GZH:" + aslPort,
                "ServerDelay2ASLServer.maxDelayLengthOfOneStation", "" + delay,
                "ServerDelay2ASLServer.controlPort", "" + controlPort);
            box = server.java("cn.gd.seismology.liss.box.asl.ServerDelay2ASLServer");
        }
    }

    /**
     * Streams records into the server and reads three from the station's port: each one the
     * server took, unchanged, and only once the server has taken delay more.
     */
    private void readsStationRecords(int delay) throws Exception {
        Socket client = Boxes.connect(aslPort);
        // The client connects before the sender starts, so the first records reach it.
        sender = new Boxes.Sender(server.port, "GZH", 60);
        MiniSeedInputStream in = new MiniSeedInputStream(client.getInputStream());
        for (int i = 0; i < 3; i++) {
            GenericMiniSeedRecord gmsr = in.readGenericMiniSeedRecord();
            int seq = Integer.parseInt(gmsr.getSequenceNumber());
            // With delay 2, record 1 may only come out once 3 records have been sent.
            assertTrue("record " + seq + " out after " + sender.sent, sender.sent >= seq + delay);
            // Sequence numbers start at 1, so record seq is the sender's element seq - 1.
            assertArrayEquals((byte[]) sender.records.get(seq - 1), gmsr.getBytes());
        }
        client.close();
    }

    /** With the server down the box says so in its log and tries again until the server is back. */
    private void downServerIsTriedAgain(int delay, String logFile) throws Exception {
        server = new ServerProcess(tmp.getRoot());
        // The server is stopped at once, so the box's first connection attempt is refused.
        server.stop();
        startBox(delay);
        // Gives the box time to fail and write "Connection refused" before the server comes back.
        Thread.sleep(2000);
        // Same folder and port, so the box reconnects with its settings unchanged.
        restarted = server.java("cn.gd.seismology.liss.server.Server");
        // Waits up to about 10 seconds for the restarted server to listen.
        for (int i = 0; i < 100 && !server.listening(); i++) Thread.sleep(100);
        readsStationRecords(delay);
        String log = Files.readString(new File(server.dir, logFile).toPath());
        assertTrue(log, log.startsWith("Connection refused\n") && log.contains("Try Connect Server...\n"));
    }

    private String control(String command) throws Exception {
        Socket control = Boxes.connect(controlPort);
        BufferedReader reader = new BufferedReader(new InputStreamReader(control.getInputStream()));
        PrintWriter writer = new PrintWriter(control.getOutputStream(), true);
        // print with "\r\n" rather than println, so the line ending does not depend on the
        // platform.
        writer.print(command + "\r\n");
        writer.flush();
        String reply = reader.readLine();
        control.close();
        return reply;
    }

    /** A client of the station's port gets the station's records as the server takes them. */
    @Test
    public void stationStreamIsServedOnItsPort() throws Exception {
        server = new ServerProcess(tmp.getRoot());
        startBox(0);
        readsStationRecords(0);
    }

    /** Through the delay buffer a record comes out two records late; the control port tells the fill. */
    @Test
    public void stationStreamIsServedThroughTheDelayBuffer() throws Exception {
        server = new ServerProcess(tmp.getRoot());
        startBox(2);
        readsStationRecords(2);
        assertEquals("200 DELAY info: 2/12", control("DELAY"));
    }

    @Test
    public void downServerIsTriedAgain() throws Exception {
        downServerIsTriedAgain(0, "Server2ASLServer.log");
    }

    @Test
    public void downServerIsTriedAgainByTheDelayServer() throws Exception {
        downServerIsTriedAgain(2, "ServerDelay2ASLServer.log");
    }
}
