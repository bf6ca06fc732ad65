package cn.gd.seismology.liss.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissTransferType;
import cn.gd.seismology.realtimestream.SerialConnectionTest;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Serial2Server as the README starts it, with run/serial's Serial2Server.properties, against
 * the server started from a copy of run/server (both in one folder); its port is one end of a
 * socat pseudo-terminal pair, the test writes EDAS frames into the other.
 */
public class Serial2ServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerProcess server;
    private Process socat, serial2Server;

    @After
    public void stop() throws Exception {
        for (Process p : new Process[] {serial2Server, socat})
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        if (server != null)
            server.stop();
    }

    @Test
    public void framesFromTheSerialPortReachTheServerAndTheControlPortAnswers() throws Exception {
        File port = tmp.newFile("ttyS0"), digitizer = tmp.newFile("digitizer");
        port.delete();
        digitizer.delete();
        try {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                    "pty,raw,echo=0,link=" + digitizer).start();
        } catch (IOException noSocat) {
            Assume.assumeNoException(noSocat);
        }
        server = new ServerProcess(tmp.newFolder("run"));
        int controlPort;
        try (ServerSocket free = new ServerSocket(0)) {
            controlPort = free.getLocalPort();
        }
        String props = Files.readString(new File("run/serial/Serial2Server.properties").toPath())
            .replaceAll("(?m)^SerialBox.target.port=.*$", "SerialBox.target.port=" + server.port)
            .replaceAll("(?m)^SerialBox.startControlSerialPortSrv.port=.*$",
                "SerialBox.startControlSerialPortSrv.port=" + controlPort)
            .replace("/tmp/ttyS0 ", port + " ");
        Files.writeString(new File(server.dir, "Serial2Server.properties").toPath(), props);
        for (int i = 0; i < 100 && !digitizer.exists(); i++)
            Thread.sleep(50);
        serial2Server = server.java("cn.gd.seismology.liss.box.Serial2Server");
        long started = System.currentTimeMillis();
        File console = new File(server.dir, "console-cn.gd.seismology.liss.box.Serial2Server.out");
        for (int i = 0; i < 100 && !Files.readString(console.toPath()).contains("Open Serial port"); i++)
            Thread.sleep(100);

        LissClient reader = new LissClient("127.0.0.1", server.port);
        reader.login("root", "netseis");
        reader.setType(LissTransferType.BINARY);
        reader.setRTServerPassiveMode(true);
        reader.setTimeOut(20000);
        DataInputStream rt = new DataInputStream(reader.retrieveRealTimeStream(new String[] {"GZH"}));
        FileOutputStream out = new FileOutputStream(digitizer);
        long second = System.currentTimeMillis() / 1000 - 60;
        // 100 samples a batch (SerialBox.maxCompressSamples): two frames, then two more after
        // the box has run its collector (every 10 s)
        for (int k = 0; k < 4; k++) {
            if (k == 2)
                Thread.sleep(Math.max(0, started + 12000 - System.currentTimeMillis()));
            out.write(SerialConnectionTest.edasFrame(second + k, samples(k)));
            out.flush();
            if (k % 2 == 1) {
                String[] chans = {"BHZ", "BHE", "BHN"};
                for (int c = 0; c < 3; c++) {
                    byte[] rec = new byte[512];
                    rt.readFully(rec);
                    GenericMiniSeedRecord g = GenericMiniSeedRecord.buildMiniSeedRecord(rec);
                    assertTrue(g.decompress());
                    assertEquals("GZH", g.getStation());
                    assertEquals(chans[c], g.getChannel());
                    assertEquals((second + k - 1) * 1000, g.getStartTime().getTime());
                    int[] expected = new int[100];
                    System.arraycopy(samples(k - 1)[c], 0, expected, 0, 50);
                    System.arraycopy(samples(k)[c], 0, expected, 50, 50);
                    assertArrayEquals(expected, g.getUData());
                }
            }
        }
        out.close();

        // the control port opens 15 s after the start
        Thread.sleep(Math.max(0, started + 16000 - System.currentTimeMillis()));
        Socket s = new Socket("127.0.0.1", controlPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter cmd = new PrintWriter(s.getOutputStream(), true);
        cmd.print("USE\r\nUSE GZH\r\n");
        cmd.flush();
        assertEquals("200-Begin", in.readLine());
        assertEquals(port + "\tGZH/1", in.readLine());
        assertEquals("200 End", in.readLine());
        assertEquals("200 USE command successful: use " + port, in.readLine());
        s.close();
    }

    private static int[][] samples(int k) {
        int[][] samples = new int[3][50];
        for (int i = 0; i < 50; i++) {
            samples[0][i] = 1000 * k + i;
            samples[1][i] = -1000 * k - 3 * i;
            samples[2][i] = (i % 5) * (k + 1);
        }
        return samples;
    }
}
