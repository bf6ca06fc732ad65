package cn.gd.seismology.liss.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissTransferType;
import cn.gd.seismology.realtimestream.SerialConnectionTest;
import cn.gd.seismology.realtimestream.edasframe.GenericFrame;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.stream.IntStream;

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
        // Serial2Server goes before socat, whose pseudo-terminal it holds, and the server goes
        // last. waitFor lets each process end before the next is stopped. Fields stay null when a
        // test is skipped or fails before they are set.
        for (Process p : new Process[] {serial2Server, socat})
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        if (server != null)
            server.stop();
    }

    private File port, digitizer;
    private int controlPort;

    /** the socat pair, the server and Serial2Server on port with run/serial's settings */
    private void startSerial2Server() throws Exception {
        port = tmp.newFile("ttyS0");
        digitizer = tmp.newFile("digitizer");
        // newFile only reserves unique names in the temp folder. The files are deleted so socat
        // can make its links at these paths.
        port.delete();
        digitizer.delete();
        try {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                    "pty,raw,echo=0,link=" + digitizer).start();
        } catch (IOException noSocat) {
            // Without socat the test is skipped rather than failed.
            Assume.assumeNoException(noSocat);
        }
        server = new ServerProcess(tmp.newFolder("run"));
        // Port 0 picks a free port. The socket is closed at once so Serial2Server can bind that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            controlPort = free.getLocalPort();
        }
        // The (?m) anchors replace each setting's whole line. The trailing space in "/tmp/ttyS0 "
        // limits the last replace to the port name where a space follows it.
        String props = Files.readString(new File("run/serial/Serial2Server.properties").toPath())
            .replaceAll("(?m)^SerialBox.target.port=.*$", "SerialBox.target.port=" + server.port)
            .replaceAll("(?m)^SerialBox.startControlSerialPortSrv.port=.*$",
                "SerialBox.startControlSerialPortSrv.port=" + controlPort)
            .replace("/tmp/ttyS0 ", port + " ");
        // This is the server's folder, which ServerProcess.java uses as the working directory of
        // every process it starts.
        Files.writeString(new File(server.dir, "Serial2Server.properties").toPath(), props);
        // Waits up to 5 s (100 × 50 ms) for socat to create the digitizer link.
        for (int i = 0; i < 100 && !digitizer.exists(); i++)
            Thread.sleep(50);
        serial2Server = server.java("cn.gd.seismology.liss.box.Serial2Server");
    }

    @Test
    public void framesFromTheSerialPortReachTheServerAndTheControlPortAnswers() throws Exception {
        startSerial2Server();
        long started = System.currentTimeMillis();
        File console = new File(server.dir, "console-cn.gd.seismology.liss.box.Serial2Server.out");
        // Waits up to 10 s. If the line never appears, the test goes on and the reads below fail
        // instead.
        for (int i = 0; i < 100 && !Files.readString(console.toPath()).contains("Open Serial port"); i++)
            Thread.sleep(100);

        LissClient reader = new LissClient("127.0.0.1", server.port);
        reader.login("root", "netseis");
        reader.setType(LissTransferType.BINARY);
        reader.setRTServerPassiveMode(true);
        reader.setTimeOut(20000);
        DataInputStream rt = new DataInputStream(reader.retrieveRealTimeStream(new String[] {"GZH"}));
        FileOutputStream out = new FileOutputStream(digitizer);
        // Frame times start a minute in the past, one second per frame.
        long second = System.currentTimeMillis() / 1000 - 60;
        // 100 samples a batch (SerialBox.maxCompressSamples): two frames, then two more after
        // the box has run its collector (every 10 s)
        for (int k = 0; k < 4; k++) {
            // The third frame waits until 12 s after the start, after the collector's first 10 s
            // run.
            if (k == 2)
                Thread.sleep(Math.max(0, started + 12000 - System.currentTimeMillis()));
            // Each frame carries 50 samples per channel, so two frames fill one 100-sample record.
            out.write(SerialConnectionTest.edasFrame(second + k, samples(k)));
            out.flush();
            // After each pair of frames, one record arrives per channel, in the order BHZ, BHE,
            // BHN.
            if (k % 2 == 1) {
                String[] chans = {"BHZ", "BHE", "BHN"};
                for (int c = 0; c < 3; c++) {
                    byte[] rec = new byte[512];
                    rt.readFully(rec);
                    GenericMiniSeedRecord g = GenericMiniSeedRecord.buildMiniSeedRecord(rec);
                    assertTrue(g.decompress());
                    assertEquals("GZH", g.getStation());
                    assertEquals(chans[c], g.getChannel());
                    // A record starts at the first frame of its pair, second + k - 1, in
                    // milliseconds.
                    assertEquals((second + k - 1) * 1000, g.getStartTime().getTime());
                    // The expected data is the 50 samples of frame k - 1 followed by the 50 of
                    // frame k.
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
        s.setSoTimeout(20000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter cmd = new PrintWriter(s.getOutputStream(), true);
        // All four commands go out together. Each gets a one-line reply in order, except the bare
        // USE, whose port list sits between 200-Begin and 200 End.
        cmd.print("RETR A\r\nUSE XYZ\r\nUSE\r\nUSE GZH\r\n");
        cmd.flush();
        assertEquals("500 'RETR A': command failed.", in.readLine());
        assertEquals("500 'USE XYZ': unknown station.", in.readLine());
        assertEquals("200-Begin", in.readLine());
        assertEquals(port + "\tGZH/2", in.readLine());
        assertEquals("200 End", in.readLine());
        assertEquals("200 USE command successful: use " + port, in.readLine());
        s.close();
    }

    /**
     * With SerialBox.startDownloadEventThread=true: an event frame from the digitizer, then RETR B
     * and RETR A at the control port, each queue an event of the port. The digitizer (this test)
     * has recorded one event of 3 s; it answers its list (1015) with a 2015 frame, the start
     * (1016) and the ack of each second (101F) with that second's 0x55CC frame, the delete (1017)
     * with a 2017 frame (its next event starts 10 s later); site B (RETR B) does not answer.
     */
    @Test
    public void eventsAreFetchedFromTheDigitizerOnItsEventFrameAndOnRetr() throws Exception {
        startSerial2Server();
        LissClient reader = new LissClient("127.0.0.1", server.port);
        reader.login("root", "netseis");
        reader.setType(LissTransferType.BINARY);
        reader.setRTServerPassiveMode(true);
        reader.setTimeOut(60000);
        DataInputStream rt = new DataInputStream(reader.retrieveRealTimeStream(new String[] {"GZH"}));
        // the download thread starts 15 s after the box
        Thread.sleep(16000);
        // The digitizer's first event starts 100 s ago, in epoch seconds.
        int ev = (int) (System.currentTimeMillis() / 1000) - 100;
        Thread answers = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(new FileInputStream(digitizer));
                    FileOutputStream out = new FileOutputStream(digitizer)) {
                // This is the event frame, sent before any command is read.
                out.write(GenericFrame.build_2018_Frame(0));
                // e is the start of the event the digitizer holds now. Each pass reads one
                // command, and the answer is flushed at the end of the pass.
                for (int e = ev;; out.flush()) {
                    // The header is sync (0-3), site (4-5), cmd (6-7) and length (8-9). The length
                    // counts the payload plus its 2-byte checksum, so p reads both.
                    ByteBuffer h = le(10), p;
                    in.readFully(h.array());
                    in.readFully((p = le(h.getShort(8))).array());
                    // Commands to site 1 (RETR B) become 0 and match no branch, so they go
                    // unanswered.
                    int cmd = h.getShort(4) == 1 ? 0 : h.getShort(6);
                    // Offsets 0-3 stay zero. The count is at 4, the start at 6 and the length at
                    // 10.
                    if (cmd == 0x1015) // total, free KB (0), 1 event: its start e, length 2 s
                        out.write(frame(0x2015, le(14).putShort(4, (short) 1).putInt(6, e).putShort(10, (short) 2)));
                    // && binds tighter than ||. 1016 always gets the frame of the second it names.
                    // 101F for second s gets s + 1, only while s < e + 2, so the event is seconds
                    // e, e+1 and e+2.
                    if (cmd == 0x1016 || cmd == 0x101F && p.get(1) == 0 && p.getInt(2) < e + 2)
                        out.write(dataFrame(p.getInt(2) + (cmd == 0x1016 ? 0 : 1)));
                    if (cmd == 0x1017) {
                        // 0x64 is 100, the status the console is checked for below.
                        out.write(frame(0x2017, le(6).putShort(0, (short) 0x64)));
                        // After a delete, the next event starts 10 s later, so RETR A fetches e+10
                        // to e+12.
                        e += 10;
                    }
                }
            } catch (IOException closed) {
            }
        });
        // This is a daemon because the loop ends only when a read or write fails.
        answers.setDaemon(true);
        answers.start();
        File console = new File(server.dir, "console-cn.gd.seismology.liss.box.Serial2Server.out");
        for (int i = 0; i < 100 && !Files.readString(console.toPath()).contains("New Event detected"); i++)
            Thread.sleep(100);
        Socket s = new Socket("127.0.0.1", controlPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        // The replies to USE GZH and RETR B are read without being checked.
        s.getOutputStream().write("USE GZH\r\nRETR B\r\nRETR A\r\n".getBytes());
        in.readLine();
        in.readLine();
        assertEquals("200 RETR command successed.", in.readLine());
        s.close();

        // the event frame's event and RETR A's, each second a record of each channel of site 50
        for (int k = 0; k < 18; k++) {
            byte[] rec = new byte[512];
            rt.readFully(rec);
            GenericMiniSeedRecord g = GenericMiniSeedRecord.buildMiniSeedRecord(rec);
            assertTrue(g.decompress());
            // For example, k = 13 gives sec = ev + 10 + 1 and channel E.
            int sec = ev + k / 9 * 10 + k % 9 / 3, c = k % 3;
            assertEquals("GZH.50.HN" + "ZEN".charAt(c) + " " + sec * 1000L,
                g.getStation() + "." + g.getLocID() + "." + g.getChannel() + " " + g.getStartTime().getTime());
            // dataFrame's first sample is sec % 1000 * 1000 + c * 100, and each difference is 1.
            assertArrayEquals(IntStream.range(0, 100).map(i -> sec % 1000 * 1000 + c * 100 + i).toArray(), g.getUData());
        }
        String out = Files.readString(console.toPath());
        assertTrue(out.contains("Status: 100/success"));
        assertTrue(out.contains("Error in download Event:\tGD/GZH/00/BHZ:BHE:BHN --- " + port + ": download later."));
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** An EDAS frame of site 0: sync bytes, site, cmd, length, payload, checksum word. */
    private static byte[] frame(int cmd, ByteBuffer payload) {
        // The size is 4 sync + 2 site + 2 cmd + 2 length + payload + 2 checksum bytes.
        ByteBuffer b = le(12 + payload.capacity()).putInt(0x749713BF).putShort((short) 0)
            .putShort((short) cmd).putShort((short) (payload.capacity() + 2)).put(payload.array());
        // The checksum makes the 16-bit words from offset 4 through the checksum sum to 0 mod
        // 2^16. This needs an even payload length.
        short sum = 0;
        for (int i = 4; i < b.position(); i += 2)
            sum -= b.getShort(i);
        return b.putShort(sum).array();
    }

    /**
     * A second of the event, a 0x55CC frame as DataFrameInputStream.decompress reads it (bits
     * from the lowest up): the trigger bit, 100 samples a channel, two offsets (0); then each
     * channel, byte-aligned: 24-bit differences, the first sample, 99 differences of 1.
     */
    private static byte[] dataFrame(int sec) {
        BitSet bits = new BitSet();
        // Bit 4 is set and 100 sits in bits 8-19. The next 24 bits stay clear: the two offsets.
        int n = put(bits, 0, 0x10 | 100 << 8, 20) + 24;
        for (int c = 0; c < 3; c++) {
            n = put(bits, n, 0xFFFFFF, 24);
            for (int i = 0; i < 100; i++)
                n = put(bits, n, i == 0 ? sec % 1000 * 1000 + c * 100 : 1, 24);
            // Each channel is padded to a byte boundary.
            n = (n + 7) / 8 * 8;
        }
        // Example: n = 7320 bits is 915 bytes, padded to an even 916, for a payload of 920.
        // toByteArray drops trailing zero bytes, and the buffer stays zero there.
        return frame(0x55CC, le(4 + (n + 15) / 16 * 2).putInt(sec).put(bits.toByteArray()));
    }

    /**
     * This writes the low width bits of v, lowest first. The largest first sample, 999200, fits in
     * 24 bits.
     */
    private static int put(BitSet bits, int n, int v, int width) {
        for (int i = 0; i < width; i++)
            bits.set(n + i, (v >> i & 1) != 0);
        return n + width;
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
