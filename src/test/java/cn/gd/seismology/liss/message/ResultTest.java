package cn.gd.seismology.liss.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.gd.seismology.liss.server.LoginUserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class ResultTest {

    private static final Date T = new Date(1100000000123L);

    private static Result build(int type, byte[] data) {
        return Result.buildResult(true, 5, type, "GD", "GDIP", 0, T, data);
    }

    private static void assertSameFrame(Result sent, Result got) {
        assertEquals(sent.getType(), got.getType());
        assertEquals(sent.getPriority(), got.getPriority());
        assertEquals(sent.getNetworkID(), got.getNetworkID());
        assertEquals(sent.getNodeID(), got.getNodeID());
        assertEquals(sent.getNetFlag(), got.getNetFlag());
        assertEquals(sent.getMsgTime(), got.getMsgTime());
        assertArrayEquals(sent.getData(), got.getData());
    }

    /** One frame of each message class, sent one after another as SendMsgStream writes them. */
    @Test
    public void eachMessageClassReadsBackTheFieldsItWasBuiltWith() throws Exception {
        Vector conn = new Vector();
        conn.add(new LoginUserInfo("alice", "127.0.0.1", "5001", 2, 3, T, -1, "RETR ST01", true, T));
        Result[] sent = {
            build(0x00020005, ConnectionStatus.buildConnectionStatus(conn)),
            build(0x00020003, MemoryStatus.buildMemoryStatusData(512, 100)),
            build(0x00020004, NetWorkStatus.buildNetworkStatusData(12, 34)),
            build(0x00020100, SystemLog.buildSystemLogInfo("server started")),
            build(0x00020006, SystemSMS.buildSystemSMSData("disk full")),
            build(131074, WaveformStreamStatus.buildWaveformStreamStatusData(
                2, new String[] {"ST01", "ST02"}, new boolean[] {true, false})),
        };
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (int i = 0; i < sent.length; i++) {
            wire.write(sent[i].getBytes());
        }
        InputStream in = new ByteArrayInputStream(wire.toByteArray());
        Result[] got = new Result[sent.length];
        for (int i = 0; i < sent.length; i++) {
            got[i] = Result.buildResult(in);
            assertSameFrame(sent[i], got[i]);
        }
        try {
            Result.buildResult(in);
            fail("end of stream must throw");
        } catch (EOFException expected) {
        }

        LoginUserInfo user = new ConnectionStatus(got[0]).getConnectionStatus()[0];
        assertEquals("alice", user.getUser());
        assertEquals("127.0.0.1", user.getIPAddress());
        assertEquals("RETR ST01", user.getLastCommand());
        assertEquals(T, user.getLoginTime());
        MemoryStatus mem = new MemoryStatus(got[1]);
        assertEquals(512, mem.getTotalInM());
        assertEquals(100, mem.getFreeInM());
        NetWorkStatus net = new NetWorkStatus(got[2]);
        assertEquals(12, net.getReadRateInKperSec());
        assertEquals(34, net.getWriteRateInKperSec());
        assertEquals("server started", new SystemLog(got[3]).getLog());
        assertEquals("disk full", new SystemSMS(got[4]).getSMS());
        WaveformStreamStatus wf = new WaveformStreamStatus(got[5]);
        assertEquals(Arrays.asList("ST01", "ST02"), Arrays.asList(wf.getStnCodes()));
        assertArrayEquals(new short[] {1, 0}, wf.getStatus());
    }

    /** The header is 76 bytes, little-endian; IDs are cut to their 16 and 32 byte fields. */
    @Test
    public void frameLayout() throws Exception {
        byte[] b = Result.buildResult(false, 3, 0x00020006, "NETWORK-ID-LONGER-THAN-16",
            "node", 1, T, new byte[] {9, 8}).getBytes();
        assertEquals(78, b.length);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 3, 0, 0, 0, 6, 0, 2, 0}, Arrays.copyOf(b, 12));
        assertEquals(2, b[72]);
        Result r = Result.buildResult(new ByteArrayInputStream(b));
        assertEquals("NETWORK-ID-LONGE", r.getNetworkID());
        assertEquals(1, r.wordOrder);
    }

    @Test
    public void cutFrameOrBadLengthIsAnError() throws Exception {
        byte[] b = build(0x00020006, new byte[] {1, 2, 3}).getBytes();
        try {
            Result.buildResult(new ByteArrayInputStream(b, 0, b.length - 1));
            fail("a cut frame must throw");
        } catch (EOFException expected) {
        }
        b[75] = (byte) 0x80; // data length < 0
        try {
            Result.buildResult(new ByteArrayInputStream(b));
            fail("a negative data length must throw");
        } catch (IOException expected) {
            assertEquals("invalid result data length: " + (0x80000003), expected.getMessage());
        }
    }
}
