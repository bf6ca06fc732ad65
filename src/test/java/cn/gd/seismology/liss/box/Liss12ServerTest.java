/*
 * Tests Liss12Server, which takes records from a LISS-1 source over TCP and passes them to a
 * server. The test plays the source itself with a ServerSocket on a free port, and it writes the
 * station, host and port into the box's settings together with the server's port. Records read
 * back through Boxes.held are compared byte for byte with those the source wrote. The second test
 * starts the box while neither end listens, brings the server and then the source up, and checks
 * the box's console for the refusals it printed.
 */
package cn.gd.seismology.liss.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gd.seismology.liss.server.ServerProcess;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Liss12ServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerProcess server;
    private Process box;
    private Process restarted;
    private ServerSocket source;

    private static final String MAIN = "cn.gd.seismology.liss.box.Liss12Server";

    @After
    public void stop() throws Exception {
        if (box != null) box.destroy();
        if (restarted != null) restarted.destroy();
        if (source != null) source.close();
        if (server != null) server.stop();
    }

    /** A LISS-1 source on TCP: each client that connects gets the records, then the connection stays open. */
    private void startSource(int port, final Vector records) throws IOException {
        // Kept in a field so stop() can close it; the close makes accept throw an IOException,
        // which ends the thread.
        source = new ServerSocket(port);
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = source.accept();
                        OutputStream out = s.getOutputStream();
                        // Every connection gets the whole list. The socket is never closed, so the
                        // box sees an open stream with nothing more to read.
                        for (int i = 0; i < records.size(); i++) out.write((byte[]) records.get(i));
                        out.flush();
                    }
                } catch (IOException closed) {
                }
            }
        };
        // Daemon, so a thread blocked in accept does not keep the test JVM running.
        t.setDaemon(true);
        t.start();
    }

    private void startBox(int sourcePort) throws Exception {
        // The cfg value is read as station, host and port, separated by spaces.
        Boxes.folder("liss12", server.dir, "LissBox.target.port", "" + server.port,
            "LissBox.cfg", "GZH 127.0.0.1 " + sourcePort);
        box = server.java(MAIN);
    }

    /** The records of a LISS-1 source reach the server's buffer of the station unchanged. */
    @Test
    public void recordsOfALiss1SourceReachTheServer() throws Exception {
        server = new ServerProcess(tmp.getRoot());
        Vector sent = ServerProcess.records("GZH", 1700000000000L, 3);
        int sourcePort = Boxes.freePort();
        startSource(sourcePort, sent);
        startBox(sourcePort);

        Vector held = Boxes.held(server.port, "GZH", 3, 15);
        assertEquals(3, held.size());
        for (int i = 0; i < 3; i++) assertArrayEquals((byte[]) sent.get(i), (byte[]) held.get(i));
    }

    /**
     * With the server and the source down Liss12Server says so and keeps trying: it connects to
     * the server when it is back, then to the source, and the records come through.
     */
    @Test
    public void downServerAndSourceAreTriedAgain() throws Exception {
        server = new ServerProcess(tmp.getRoot());
        server.stop();
        int sourcePort = Boxes.freePort();
        startBox(sourcePort);
        // Gives the box time to meet the refused connections that the console assertions below
        // look for.
        Thread.sleep(2000);
        // The server's main is started again in the same folder, and so on the port the box was
        // given.
        restarted = server.java("cn.gd.seismology.liss.server.Server");
        // Polls for up to 20 s until the box reports "Start Send".
        for (int i = 0; i < 200 && !Boxes.console(server.dir, MAIN).contains("Start Send"); i++) Thread.sleep(100);
        // The source is opened only after this pause; the assertion below expects the console to
        // show a ConnectException for the LISS-1 source.
        Thread.sleep(1000);
        Vector sent = ServerProcess.records("GZH", 1700000000000L, 2);
        startSource(sourcePort, sent);

        Vector held = Boxes.held(server.port, "GZH", 2, 15);
        String console = Boxes.console(server.dir, MAIN);
        assertTrue(console, console.contains("Connection refused\n") && console.contains("Try connect CLISS2 Server"));
        assertTrue(console, console.contains("Liss1 GZH 127.0.0.1:" + sourcePort + " java.net.ConnectException"));
        assertEquals(2, held.size());
        // Only the second record is compared byte for byte; held must hold both.
        assertArrayEquals((byte[]) sent.get(1), (byte[]) held.get(1));
        assertTrue(box.isAlive());
    }
}
