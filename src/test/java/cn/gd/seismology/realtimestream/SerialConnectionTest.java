/*
 * Exercises SerialConnection end to end over a socat pseudo-terminal pair: each test opens one end
 * as the port, writes hand-built digitizer bytes into the other, and waits on a queue that a
 * serial event listener fills. The EDAS test checks the DataFrame arrays that readDataFrame
 * returns. The other tests take what readMiniSeedFrame returns, cut it into 512-byte SEED records
 * and decompress them, and one also checks the row left in the lost table. edasFrame and
 * altusPacket produce the framing and checksums the readers expect, so any byte edit to a built
 * frame must keep those checksums balanced. Without socat the tests are skipped, not failed.
 */
package cn.gd.seismology.realtimestream;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

/**
 * socat makes a pseudo-terminal pair: SerialConnection opens one end as the digitizer's port,
 * the test writes an EDAS frame into the other.
 */
public class SerialConnectionTest {
    private File dir;
    private Process socat;
    private File port, digitizer;
    /**
     * Volatile because the listener increments it on the port's event thread while the test thread
     * reads it; JUnit makes a new instance per test, so it starts at 0 each time.
     */
    private volatile int lostPackets = 0;

    @Before
    public void startPtyPair() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        port = new File(dir, "ttyS0");
        digitizer = new File(dir, "digitizer");
        try {
            // socat creates port and digitizer as links to the two ptys; raw,echo=0 stops the
            // terminals from translating or echoing the frame bytes.
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                    "pty,raw,echo=0,link=" + digitizer).start();
        } catch (IOException noSocat) {
            // Turns a missing socat into a skipped test; @After still runs, with socat null.
            Assume.assumeNoException(noSocat);
        }
        // Waits at most 100 × 50 ms = 5 s for socat to make both links.
        for (int i = 0; i < 100 && !(port.exists() && digitizer.exists()); i++)
            Thread.sleep(50);
        assertTrue("socat made no pty pair", port.exists() && digitizer.exists());
    }

    @After
    public void stopPtyPair() throws Exception {
        if (socat != null) {
            socat.destroy();
            // Waiting for socat to exit lets the ptys go away before their links are deleted.
            socat.waitFor();
        }
        port.delete();
        digitizer.delete();
        // The directory delete only succeeds once both links are gone, so it comes last.
        dir.delete();
    }

    @Test
    public void frameWrittenIntoThePtyIsReadOnDataAvailable() throws Exception {
        // as Serial2Server sets up "<port> EDAS 9600:N:8:1 TST GD/TST/00/BHZ:BHE:BHN"
        SerialParameters sp = new SerialParameters();
        sp.setBaudRate(9600);
        sp.setPortName(port.getPath());
        final SerialConnection sCon = new SerialConnection(sp);
        sCon.setDataType(SerialConnection.DATA_TYPE_EDAS);
        sCon.setLogLost(false);
        sCon.setChannelDiscription(new String[] {"GD/TST/00/BHZ:BHE:BHN"});
        sCon.openConnection();
        final BlockingQueue<DataFrame[]> got = new ArrayBlockingQueue<DataFrame[]>(4);
        sCon.addEventListener(new SerialPortEventListener() {
            public void serialEvent(SerialPortEvent e) {
                // Other event types are ignored, so readDataFrame is called only when bytes are
                // waiting.
                if (e.getEventType() != SerialPortEvent.DATA_AVAILABLE)
                    return;
                try {
                    DataFrame[] dfs = sCon.readDataFrame();
                    // A null result is not queued, so the test keeps waiting until a whole frame
                    // arrives or the 15 s run out.
                    if (dfs != null)
                        got.add(dfs);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });

        int[][] samples = new int[3][50];
        for (int i = 0; i < 50; i++) {
            // Channel 0 starts at -8388608, the lowest 24-bit value, and channel 1 at 8388607, the
            // highest; channel 2 alternates sign, so both ends of the 3-byte sign extension are
            // checked.
            samples[0][i] = i * 1000 - 8388608;
            samples[1][i] = 8388607 - i;
            samples[2][i] = (i % 2 == 0 ? 1 : -1) * i;
        }
        long second = 1700000000L;
        FileOutputStream out = new FileOutputStream(digitizer);
        out.write(edasFrame(second, samples));
        out.flush();

        DataFrame[] dfs = got.poll(15, TimeUnit.SECONDS);
        // The stream and the port are closed before asserting, so a failed assertion does not
        // leave them open.
        out.close();
        sCon.close();
        assertNotNull("no frame read from the port", dfs);
        String[] chans = {"BHZ", "BHE", "BHN"};
        assertEquals(3, dfs.length);
        for (int c = 0; c < 3; c++) {
            assertEquals(chans[c], dfs[c].getChannelLocator().getChanCode());
            assertEquals("TST", dfs[c].getChannelLocator().getStationCode());
            assertEquals(second, dfs[c].time);
            // One frame carries 50 samples per channel for one second, so the rate read back is
            // 50.
            assertEquals(50, dfs[c].sampRate);
            assertArrayEquals(samples[c], dfs[c].data);
        }
    }

    /**
     * Opens the port as Serial2Server.startSend does and gathers what readMiniSeedFrame gives on
     * each DATA_AVAILABLE, as Serial2Server.serialEvent takes it: null for a lost packet.
     */
    private SerialConnection openForMiniSeed(int dataType, String chanDis, int maxSamples,
            final BlockingQueue<byte[]> got) throws Exception {
        SerialParameters sp = new SerialParameters();
        sp.setPortName(port.getPath());
        final SerialConnection sCon = new SerialConnection(sp);
        sCon.setDataType(dataType);
        sCon.setLogLost(true);
        sCon.setChannelDiscription(new String[] {chanDis});
        sCon.openConnection();
        // Sets how many samples per channel go into one batch of records: 100 takes two 50-sample
        // frames, 50 takes one.
        sCon.setMaxCompressSamples(maxSamples);
        sCon.addEventListener(new SerialPortEventListener() {
            public void serialEvent(SerialPortEvent e) {
                // There is no event-type check here, so every event calls readMiniSeedFrame, and
                // each null result counts as one lost packet.
                byte[] rec = sCon.readMiniSeedFrame();
                if (rec == null)
                    lostPackets++;
                else
                    got.add(rec);
            }
        });
        return sCon;
    }

    /** The first n records that the reads gave, decompressed. */
    private static GenericMiniSeedRecord[] records(BlockingQueue<byte[]> got, int n) throws Exception {
        GenericMiniSeedRecord[] recs = new GenericMiniSeedRecord[n];
        int k = 0;
        while (k < n) {
            // Each wait is up to 15 s per array, not for all n records together.
            byte[] b = got.poll(15, TimeUnit.SECONDS);
            assertNotNull("only " + k + " of " + n + " records came", b);
            // One returned array can hold several 512-byte records; k counts across arrays until n
            // are built.
            for (int off = 0; off < b.length; off += 512) {
                byte[] one = new byte[512];
                System.arraycopy(b, off, one, 0, 512);
                recs[k] = GenericMiniSeedRecord.buildMiniSeedRecord(one);
                // The records must decompress so that getUData can be compared with the samples
                // written.
                assertTrue(recs[k].decompress());
                k++;
            }
        }
        return recs;
    }

    private static int[][] edasSamples(int base) {
        int[][] samples = new int[3][50];
        for (int i = 0; i < 50; i++) {
            samples[0][i] = base + i;
            // Each base gives distinct values, so a record can be matched to its frame;
            // edasSamples(3000)[0][0] is 3000.
            samples[1][i] = -base - 7 * i;
            samples[2][i] = i * i;
        }
        return samples;
    }

    @Test
    public void frameWithBadChecksumIsDroppedAndCountedAsLost() throws Exception {
        // LostDM keeps the gap in the store that src/test/resources/Serial2Server.properties names
        LostDM.getDataModule();
        Connection db = DriverManager.getConnection("jdbc:borland:dslocal:target/lost-test.jds");
        // Clears earlier rows so that only the gap from this run is checked.
        db.createStatement().execute("DELETE FROM lost");
        BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(16);
        SerialConnection sCon = openForMiniSeed(SerialConnection.DATA_TYPE_EDAS,
                "GD/TST/00/BHZ:BHE:BHN", 100, got);
        byte[] bad = edasFrame(1700000001L, edasSamples(2000));
        // Byte 20 is 4 sync bytes + 12 header bytes + 4, inside channel 0's second sample. The
        // header checksum still holds, but the 16-bit word sum no longer comes to 0, so the frame
        // is dropped as lost.
        bad[20] ^= 1;
        FileOutputStream out = new FileOutputStream(digitizer);
        out.write(edasFrame(1700000000L, edasSamples(1000)));
        out.write(bad);
        out.write(edasFrame(1700000002L, edasSamples(3000)));
        out.write(edasFrame(1700000003L, edasSamples(4000)));
        out.flush();
        // the gap ends the batch of the first frame; the last two make the second
        GenericMiniSeedRecord[] recs = records(got, 6);
        out.close();
        sCon.close();
        assertEquals(1, lostPackets);
        assertEquals("BHZ", recs[0].getChannel());
        assertEquals(50, recs[0].getNumSamples());
        assertArrayEquals(edasSamples(1000)[0], recs[0].getUData());
        // recs[3] is BHZ of the second batch: it starts at second 1700000002 and holds 100
        // samples, the first being 3000.
        assertEquals("2023-11-14 22:13:22.0000", recs[3].getStartTime().getDateTime());
        assertEquals(100, recs[3].getNumSamples());
        assertEquals(3000, recs[3].getUData()[0]);
        ResultSet rs = db.createStatement().executeQuery("SELECT sta, chan, lost_time, lost_sec FROM lost");
        assertTrue(rs.next());
        assertEquals("TST", rs.getString(1));
        assertEquals("BHZ", rs.getString(2));
        // lost_time is the bad frame's second in milliseconds, and lost_sec is the one second it
        // covered.
        assertEquals(new Timestamp(1700000001000L), rs.getTimestamp(3));
        assertEquals(1, rs.getInt(4));
        assertFalse(rs.next());
        db.close();
    }

    @Test
    public void triggeredFrameGoesToTheStrongMotionSite() throws Exception {
        BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(16);
        SerialConnection sCon = openForMiniSeed(SerialConnection.DATA_TYPE_EDAS,
                "GD/TST/50/HNZ:HNE:HNN", 50, got);
        byte[] f = edasFrame(1700000000L, edasSamples(1000));
        f[14] = 0x10;                   // flag: the trigger bit; the checksum word takes it back
        // The flag sits at offset 14, the low byte of a 16-bit word, so setting it raises the word
        // sum by 0x10. Taking 0x10 off the last word restores a zero sum. Only the low 16 bits are
        // written back, so the sign of the high byte does not matter.
        int sum = (f[f.length - 2] & 0xff | f[f.length - 1] << 8) - 0x10;
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = (byte) (sum >> 8);
        FileOutputStream out = new FileOutputStream(digitizer);
        out.write(f);
        out.flush();
        // With 50 samples per batch, the single frame completes one, giving 3 records without a
        // following frame.
        GenericMiniSeedRecord[] recs = records(got, 3);
        out.close();
        sCon.close();
        assertEquals("50 HNZ", recs[0].getLocID() + " " + recs[0].getChannel());
        assertArrayEquals(edasSamples(1000)[0], recs[0].getUData());
    }

    @Test
    public void altusPacketsBecomeMiniSeedRecords() throws Exception {
        BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(16);
        SerialConnection sCon = openForMiniSeed(SerialConnection.DATA_TYPE_ALTUS,
                "GD/ALT/10/HNE:HNN:HNZ", 100, got);
        int[] samples = new int[100];
        for (int i = 0; i < 100; i++)
            samples[i] = i % 2 == 0 ? 4000000 - i : -3 * i;
        FileOutputStream out = new FileOutputStream(digitizer);
        // Channel 2 picks HNZ, the third code in the description, as the assertion below expects.
        out.write(altusPacket(1, 2, 1400000000, samples));
        out.flush();
        // 100 samples with a batch size of 100 make exactly one record.
        GenericMiniSeedRecord[] recs = records(got, 1);
        out.close();
        sCon.close();
        assertEquals("ALT", recs[0].getStation());
        assertEquals("10 HNZ", recs[0].getLocID() + " " + recs[0].getChannel());
        assertEquals(100.0, recs[0].getSampleRate(), 0);
        // seconds since 1980-01-01
        assertEquals("2024-05-12 16:53:20.0000", recs[0].getStartTime().getDateTime());
        assertArrayEquals(samples, recs[0].getUData());
    }

    /**
     * An ALTUS data packet (cmd 0x8A) as AltusInputStream reads it: 0xC0, the 9-byte header
     * whose bytes sum to its last, the 16-byte message header, the samples (24-bit, top bit
     * set), a 2-byte big-endian sum of the message, then 0xC0 0xC0; 0xC0 and 0x5C are escaped.
     */
    private static byte[] altusPacket(int sn, int chan, int sec80, int[] samples) {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        be(msg, sn, 2);
        be(msg, chan, 1);
        be(msg, 0, 1);                  // status
        be(msg, 1, 4);                  // data serial
        be(msg, sec80, 4);
        be(msg, 0, 4);                  // milliseconds, unused
        for (int i = 0; i < samples.length; i++)
            be(msg, 0x800000 | (samples[i] & 0x7fffff), 3);
        byte[] m = msg.toByteArray();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        be(b, 0x8A, 1);
        be(b, 1, 1);                    // packet serial
        be(b, 0, 6);                    // source, destination, length
        // 0x8B is 0x8A + 1 + the six zero bytes, the sum of the header bytes before it.
        b.write(0x8B);                  // header sum
        int sum = 0;
        for (int i = 0; i < m.length; i++)
            sum += m[i] & 0xff;
        b.write(m, 0, m.length);
        // The sum covers only the message bytes; be keeps its low 16 bits, high byte first.
        be(b, sum, 2);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0xC0);
        for (byte x : b.toByteArray()) {
            // The (byte) cast is needed because byte is signed, so x never equals the int 0xC0.
            // Header, message and sum are escaped, but the framing 0xC0 bytes are not.
            if (x == (byte) 0xC0 || x == 0x5C) {
                p.write(0x5C);
                p.write(x == 0x5C ? 0xDC : 0xDD);
            } else
                p.write(x);
        }
        p.write(0xC0);
        p.write(0xC0);
        return p.toByteArray();
    }

    private static void be(ByteArrayOutputStream b, long v, int bytes) {
        // Most significant byte first; write keeps only the low 8 bits, so v is cut to the given
        // number of bytes.
        for (int i = bytes - 1; i >= 0; i--)
            b.write((int) (v >> (8 * i)));
    }

    /**
     * An uncompressed 24-bit 3-channel EDAS frame (cmd 0x55AA), laid out as DataFrameInputStream
     * reads it: sync bytes, 12-byte header whose bytes sum to 0, samples by channel, and a
     * checksum word that makes the 16-bit words after the sync bytes sum to 0.
     */
    public static byte[] edasFrame(long second, int[][] samples) {
        // n comes from channel 0, so all three channels need n samples, and n must be even for the
        // word sum below.
        int n = samples[0].length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, 0, 2);                    // site ID
        le(b, 0x55AA, 2);               // cmd
        // 8 = 4 time bytes + flag + header checksum + 2-byte checksum word; with 50 samples this
        // is 8 + 450 = 458.
        le(b, 8 + 3 * n * 3, 2);        // length after the first 6 bytes
        le(b, second, 4);
        b.write(0);                     // flag
        byte[] head = b.toByteArray();
        int sum = 0;
        for (int i = 0; i < head.length; i++)
            sum += head[i] & 0xff;
        // If the 11 bytes before it sum to s, adding -s & 0xff brings the 12-byte total to 0
        // modulo 256.
        b.write(-sum & 0xff);           // header checksum
        for (int c = 0; c < 3; c++)
            for (int i = 0; i < n; i++)
                le(b, samples[c][i], 3);
        byte[] body = b.toByteArray();
        sum = 0;
        // The body is 12 + 9n bytes, 462 for 50 samples, and is read as little-endian words.
        for (int i = 0; i < body.length; i += 2)
            sum += (body[i] & 0xff) | (body[i + 1] & 0xff) << 8;
        // le keeps the low 16 bits of -sum, so the words, this one included, sum to 0 modulo
        // 65536.
        le(b, -sum, 2);
        byte[] frame = new byte[4 + b.size()];
        // The four sync bytes come before the body and are covered by neither checksum.
        frame[0] = (byte) 0xBF;
        frame[1] = 0x13;
        frame[2] = (byte) 0x97;
        frame[3] = 0x74;
        System.arraycopy(b.toByteArray(), 0, frame, 4, b.size());
        return frame;
    }

    private static void le(ByteArrayOutputStream b, long v, int bytes) {
        // Least significant byte first, the reverse of be.
        for (int i = 0; i < bytes; i++)
            b.write((int) (v >> (8 * i)));
    }
}
