package cn.gd.seismology.liss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.gd.seismology.liss.box.GShare2GShare;
import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.message.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * GShare2GShare with the settings of run/gshare2gshare (local network ID GD, remote FJ),
 * between two servers started from copies of run/server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GShare2GShareTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static ServerProcess local;
    private static ServerProcess remote;
    private static File props;
    /** the sound file as the program opens it, in the folder it runs in */
    private static File audio = new File("audio/danger.au");
    private static boolean ownAudio;
    private static GShare2GShare app;
    private static Thread appThread;

    @BeforeClass
    public static void start() throws Exception {
        local = new ServerProcess(tmp.newFolder("local"));
        remote = new ServerProcess(tmp.newFolder("remote"));
        props = tmp.newFile("GShare.properties");
        point(remote.port);
        // The sound file is copied only if it is missing, and stop deletes it only in that case.
        if (ownAudio = !audio.exists()) {
            audio.getParentFile().mkdirs();
            Files.copy(Path.of("run/gshare2gshare/audio/danger.au"), audio.toPath());
        }
        app = new GShare2GShare();
        app.setProperties(props.getPath());
        appThread = new Thread(app);
        appThread.start();
        // Both servers must show the program's RCVR LOC before a test sends results, or those
        // results could pass it by.
        Server2ServerTest.logged(local, "RCVR LOC");
        Server2ServerTest.logged(remote, "RCVR LOC");
    }

    /** the settings of run/gshare2gshare, with these servers' ports */
    private static void point(int remotePort) throws Exception {
        // The replacements need these exact strings; if the file has other values, the program
        // keeps ports 5000 and 5001.
        Files.writeString(props.toPath(), Files.readString(Path.of("run/gshare2gshare/GShare.properties"))
            .replace("local.port=5000", "local.port=" + local.port)
            .replace("remote.port=5001", "remote.port=" + remotePort));
    }

    @AfterClass
    public static void stop() throws Exception {
        // quit is read after the program's wait, which the interrupt ends; then its threads end
        app.quit();
        appThread.interrupt();
        local.stop();
        remote.stop();
        if (ownAudio) {
            audio.delete();
            audio.getParentFile().delete();
        }
    }

    private static Result loc(String networkID, String nodeID) {
        return Result.buildResult(true, 3, 65568, networkID, nodeID, 0, new Date(), "<Location/>".getBytes());
    }

    private static String nodes(InputStream in, int n) throws Exception {
        String s = "";
        for (int i = 0; i < n; i++)
            s += " " + Result.buildResult(in).getNodeID();
        return s;
    }

    @Test
    public void a_forwardsTheResultsOfEachSidesNetworkIDsToTheOther() throws Exception {
        // Both receivers are open before anything is sent.
        InputStream atLocal = Server2ServerTest.login(local.port).retrieveResult("LOC");
        InputStream atRemote = Server2ServerTest.login(remote.port).retrieveResult("LOC");
        Server2ServerTest.login(local.port).sendResult("LOC",
            new Result[] {loc("XX", "L1"), loc("FJ", "L2"), loc("GD", "L3")});
        // Only the GD result goes to remote, since GD is the local network ID; XX and FJ stay
        // local.
        assertEquals(" L3", nodes(atRemote, 1));
        Server2ServerTest.login(remote.port).sendResult("LOC", new Result[] {loc("FJ", "R1")});
        assertEquals(" R1", nodes(atRemote, 1));
        // Local gets its own three in order, then R1 forwarded because FJ is the remote network
        // ID.
        assertEquals(" L1 L2 L3 R1", nodes(atLocal, 4));
    }

    /** waits up to seconds for the program to print the text */
    private static boolean printed(ByteArrayOutputStream err, String text, int seconds) throws Exception {
        // seconds * 10 checks, 100 ms apart.
        for (int i = 0; i < seconds * 10 && !err.toString().contains(text); i++)
            Thread.sleep(100);
        return err.toString().contains(text);
    }

    /** what the program prints on System.err: the Alarm tells when it starts and stops */
    @Test
    public void b_aLinkDownStartsTheAlarmAndItStopsWhenTheLinkIsBack() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream console = System.err;
        // The program runs in this JVM, so what it prints lands in err until the finally restores
        // the console.
        System.setErr(new PrintStream(err, true));
        try {
            remote.stop();
            assertTrue(err.toString(), printed(err, "Alarm started: audio/danger.au", 5));
            assertFalse(err.toString(), err.toString().contains("Alarm stopped"));

            // back on another port: the program reads its settings anew at each connection
            remote = new ServerProcess(tmp.newFolder("remote2"));
            point(remote.port);
            // Allows 25 seconds for the program to reconnect and stop the alarm.
            assertTrue(err.toString(), printed(err, "Alarm stopped: audio/danger.au", 25));
        } finally {
            System.setErr(console);
        }
    }
}
