package cn.gd.seismology.realtimestream;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * socat makes a pseudo-terminal pair: SerialConnection opens one end as the digitizer's port,
 * the test writes an EDAS frame into the other.
 */
public class SerialConnectionTest {
    private File dir;
    private Process socat;
    private File port, digitizer;

    @Before
    public void startPtyPair() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        port = new File(dir, "ttyS0");
        digitizer = new File(dir, "digitizer");
        try {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                    "pty,raw,echo=0,link=" + digitizer).start();
        } catch (IOException noSocat) {
            Assume.assumeNoException(noSocat);
        }
        for (int i = 0; i < 100 && !(port.exists() && digitizer.exists()); i++)
            Thread.sleep(50);
        assertTrue("socat made no pty pair", port.exists() && digitizer.exists());
    }

    @After
    public void stopPtyPair() throws Exception {
        if (socat != null) {
            socat.destroy();
            socat.waitFor();
        }
        port.delete();
        digitizer.delete();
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
                if (e.getEventType() != SerialPortEvent.DATA_AVAILABLE)
                    return;
                try {
                    DataFrame[] dfs = sCon.readDataFrame();
                    if (dfs != null)
                        got.add(dfs);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });

        int[][] samples = new int[3][50];
        for (int i = 0; i < 50; i++) {
            samples[0][i] = i * 1000 - 8388608;
            samples[1][i] = 8388607 - i;
            samples[2][i] = (i % 2 == 0 ? 1 : -1) * i;
        }
        long second = 1700000000L;
        FileOutputStream out = new FileOutputStream(digitizer);
        out.write(edasFrame(second, samples));
        out.flush();

        DataFrame[] dfs = got.poll(15, TimeUnit.SECONDS);
        out.close();
        sCon.close();
        assertNotNull("no frame read from the port", dfs);
        String[] chans = {"BHZ", "BHE", "BHN"};
        assertEquals(3, dfs.length);
        for (int c = 0; c < 3; c++) {
            assertEquals(chans[c], dfs[c].getChannelLocator().getChanCode());
            assertEquals("TST", dfs[c].getChannelLocator().getStationCode());
            assertEquals(second, dfs[c].time);
            assertEquals(50, dfs[c].sampRate);
            assertArrayEquals(samples[c], dfs[c].data);
        }
    }

    /**
     * An uncompressed 24-bit 3-channel EDAS frame (cmd 0x55AA), laid out as DataFrameInputStream
     * reads it: sync bytes, 12-byte header whose bytes sum to 0, samples by channel, and a
     * checksum word that makes the 16-bit words after the sync bytes sum to 0.
     */
    private static byte[] edasFrame(long second, int[][] samples) {
        int n = samples[0].length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, 0, 2);                    // site ID
        le(b, 0x55AA, 2);               // cmd
        le(b, 8 + 3 * n * 3, 2);        // length after the first 6 bytes
        le(b, second, 4);
        b.write(0);                     // flag
        byte[] head = b.toByteArray();
        int sum = 0;
        for (int i = 0; i < head.length; i++)
            sum += head[i] & 0xff;
        b.write(-sum & 0xff);           // header checksum
        for (int c = 0; c < 3; c++)
            for (int i = 0; i < n; i++)
                le(b, samples[c][i], 3);
        byte[] body = b.toByteArray();
        sum = 0;
        for (int i = 0; i < body.length; i += 2)
            sum += (body[i] & 0xff) | (body[i + 1] & 0xff) << 8;
        le(b, -sum, 2);
        byte[] frame = new byte[4 + b.size()];
        frame[0] = (byte) 0xBF;
        frame[1] = 0x13;
        frame[2] = (byte) 0x97;
        frame[3] = 0x74;
        System.arraycopy(b.toByteArray(), 0, frame, 4, b.size());
        return frame;
    }

    private static void le(ByteArrayOutputStream b, long v, int bytes) {
        for (int i = 0; i < bytes; i++)
            b.write((int) (v >> (8 * i)));
    }
}
