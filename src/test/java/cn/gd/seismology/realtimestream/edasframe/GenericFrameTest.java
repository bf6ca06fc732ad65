/*
 * Checks that build_1016_Frame writes a little-endian frame whose 16-bit words after the first 4
 * bytes sum to 0, and that buildGenericFrame reads its site ID, command and data back.
 */
package cn.gd.seismology.realtimestream.edasframe;

import static org.junit.Assert.assertEquals;

import cn.gd.io.LittleEndianInputStream;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class GenericFrameTest {

    /** A command frame is little-endian and its checksum makes the sum of its 16-bit words 0. */
    @Test
    public void commandFrameReadsBack() throws Exception {
        byte[] b = GenericFrame.build_1016_Frame(0x1234, 3, -5);
        assertEquals(0x34, b[4]);
        assertEquals(0x12, b[5]);
        LittleEndianInputStream in = new LittleEndianInputStream(
            new ByteArrayInputStream(b, 4, b.length - 4));
        int sum = 0;
        for (int i = 0; i < (b.length - 4) / 2; i++) {
            sum += in.readUnsignedShort();
        }
        // The int total is masked to 16 bits because the word sum wraps.
        assertEquals(0, sum & 0xffff);

        GenericFrame f = GenericFrame.buildGenericFrame(b, 4);
        assertEquals(0x1234, f.getSiteID());
        assertEquals(GenericFrame.CMD_RECORD_SEND, f.getCmd());
        in = new LittleEndianInputStream(new ByteArrayInputStream(f.getData()));
        assertEquals(3, in.readShort());
        assertEquals(-5, in.readInt());
    }
}
