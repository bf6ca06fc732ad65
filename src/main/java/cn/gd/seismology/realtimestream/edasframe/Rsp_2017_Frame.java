/*
 * Parses the record-deletion response frame. After the base class copies the generic frame, the
 * constructor checks the command code. It then reads a little-endian 16-bit status and a 32-bit
 * value into NC from the frame's data.
 */
package cn.gd.seismology.realtimestream.edasframe;

import cn.gd.io.LittleEndianInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;

public class Rsp_2017_Frame extends GenericFrame {
    public static final String cvsid = "$Id: Rsp_2017_Frame.java,v 1.3 2002/01/14 08:20:54 jdoe Exp $";

    int status;
    int NC;

    public Rsp_2017_Frame(GenericFrame gframe) throws FrameParseException {
        super(gframe);

        parse();
    }

    private void parse() throws FrameParseException {
        DataInput di = null;
        // A frame with any other command code is rejected before its data is read, so the
        // constructor fails instead of leaving the fields unset.
        if (cmd != CMD_RECORD_DELETE_RSP)
            throw new FrameParseException("parse Error in Rsp_2017_Frame");
        try {
            di = new LittleEndianInputStream(new ByteArrayInputStream(getData()));
            // readShort sign-extends, so a raw status of 0xFFFF is stored as -1.
            status = di.readShort();
            NC = di.readInt();
        } catch (IOException ioEx) {
            throw new FrameParseException("parse Error in Rsp_2017_Frame, throw IOException");
        }
    }

    public int getStatus() {
        return status;
    }
}
