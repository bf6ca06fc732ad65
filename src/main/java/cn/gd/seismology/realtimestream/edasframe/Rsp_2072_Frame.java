/*
 * Decodes the response frame whose command is CMD_2072_RSP. The constructor copies the generic
 * frame, and parse reads three little-endian shorts for the channel count, site ID and site mask,
 * then a fixed 20-byte site name. The getters and toString expose these four fields.
 */
package cn.gd.seismology.realtimestream.edasframe;

import cn.gd.io.LittleEndianInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;

public class Rsp_2072_Frame extends GenericFrame {
    public static final String cvsid = "$Id: Rsp_2072_Frame.java,v 1.1 2003/07/17 06:21:30 jdoe Exp $";

    int nchan = 0;
    int siteID = 0;
    int siteMask = 0;
    String siteName;

    public Rsp_2072_Frame(GenericFrame gframe) throws FrameParseException {
        super(gframe);

        parse();

    }

    private void parse() throws FrameParseException {
        DataInput di = null;
        if (cmd != CMD_2072_RSP)
            throw new FrameParseException("parse Error in Rsp_2072_Frame");

        try {
            di = new LittleEndianInputStream(new ByteArrayInputStream(getData()));
            // Each readShort sign-extends into the int field, so 0xFFFF reads back as -1.
            nchan    = di.readShort();
            siteID   = di.readShort();
            siteMask = di.readShort();
            // The name field has a fixed width of 20 bytes whatever its text length, and a frame
            // shorter than the three shorts plus 20 bytes ends in the IOException branch.
            byte[] buf = new byte[20];
            di.readFully(buf);
            // All 20 bytes are decoded with the platform default charset, so any trailing zero
            // bytes stay in the string.
            siteName = new String(buf);
        } catch (IOException ioEx) {
            throw new FrameParseException("parse Error in Rsp_2072_Frame, throw IOException");
        }
    }

    public int getNChan() {
        return nchan;
    }

    public int getSiteID() {
        return siteID;
    }

    public int getSiteMask() {
        return siteMask;
    }

    public String getSiteName() {
        return siteName;
    }

    public String toString() {
        String header = super.toString();
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(header);
        sbuf.append(" ( NCHAN: \t" + nchan + "\n");
        sbuf.append("   Site ID:\t"+siteID+"\n");
        sbuf.append("   Site Mask:\t"+siteMask+"\n");
        sbuf.append("   Site Name:\t"+siteName+" )\n");
        // substring(0) yields the whole buffer contents as a String.
        return sbuf.substring(0);
    }
}
