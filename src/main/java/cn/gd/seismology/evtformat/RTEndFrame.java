package cn.gd.seismology.evtformat;

import java.io.Serializable;

/**
 * The class for the last waveform message of an event file.
 */
public final class RTEndFrame extends RTDataType implements Serializable
{

    public static final String cvsid = "$Id: RTEndFrame.java,v 1.2 2001/12/19 07:33:16 dev Exp $";	

    static final long serialVersionUID = 5471103999536073602L;

    public RTEndFrame()
    {
	// Marks this frame as the end of the event's waveform stream.
	type=END;
    }
}
