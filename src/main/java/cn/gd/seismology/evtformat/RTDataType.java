/*
 * Base type for serializable waveform messages, tagged by an int code: END (-1) marks the last
 * message, AVAILABLE (0) carries data and LOST (1) marks a gap.
 */
package cn.gd.seismology.evtformat;

import java.io.Serializable;

/**
 * The abstract seismic waveform data type.
 */
public abstract class RTDataType implements Serializable
{
    public static final String cvsid = "$Id: RTDataType.java,v 1.2 2001/12/19 07:33:16 dev Exp $";	

    static final long serialVersionUID = 8736193135896449230L;

    public final static int END=-1;
    public final static int AVAILABLE=0;
    public final static int LOST=1;

    protected int type;

    public int getType() { return type; }
}
