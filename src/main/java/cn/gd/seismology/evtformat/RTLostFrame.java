package cn.gd.seismology.evtformat;

import java.io.Serializable;
import java.util.Date;

/**
* The lost package for an event file.
 */
public final class RTLostFrame extends RTDataType implements Serializable
{

    public static final String cvsid = "$Id: RTLostFrame.java,v 1.2 2001/12/19 07:33:16 dev Exp $";	

    static final long serialVersionUID = 6054877391990178230L;


    /**
     * Time of the first sample missing from the gap.
     */
    private Date firstLostArrival;  // the first Lost package arrival time.
    /**
     * Number of samples missing in the gap.
     */
    private int samples;            // the points of the Lost package.

    public RTLostFrame()
    {
     	// Marks this frame as a gap in the waveform stream.
     	type=LOST;
    }

    public Date getFirstLostArrival() { return firstLostArrival; }

    public void setFirstLostArrival(Date FirstLostArrival)
    {
      this.firstLostArrival = FirstLostArrival;
    }

    public int getSamples() { return samples; }

    public void setSamples(int Samples) {
     	this.samples = Samples;
    }
}
