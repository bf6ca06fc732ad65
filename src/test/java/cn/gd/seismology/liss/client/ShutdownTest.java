package cn.gd.seismology.liss.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShutdownTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The Shutdown tool has the server shut down: it takes no more clients at once (it exits
     * about three minutes later, after the waits of ServerPI.shutdownServer).
     */
    @Test
    public void shutdownStopsTheServer() throws Exception {
        server = new TestServer(tmp.getRoot());
        Process shutdown = TestServer.java(tmp.getRoot(), "shutdown.log",
            "cn.gd.seismology.liss.server.shell.Shutdown", new String[] {
            "-h", "127.0.0.1", "-p", "" + server.port, "-u", "root", "-P", TestServer.PASSWORD});
        // The Shutdown tool must exit with code 0.
        assertEquals(0, shutdown.waitFor());
        String out = new String(Files.readAllBytes(new File(tmp.getRoot(), "shutdown.log").toPath()));
        // An exit code of 0 alone is not enough; its output must show no exception either.
        assertFalse(out, out.contains("Exception"));
        // the server's accept loop wakes at least every 30 seconds
        for (int i = 0; i < 40; i++) {
            try {
                new Socket("127.0.0.1", server.port).close();
            }
            catch (IOException ioEx) {
                // A refused connection means the server no longer takes clients.
                return;
            }
            Thread.sleep(1000);
        }
        fail("the server still takes clients");
    }
}
