package cn.gd.seismology.evtformat;

import java.io.Serializable;

/**
 * STN_PAR represents station parameters.
 */

class STN_PAR implements Serializable {

    public static final String cvsid = "$Id: STN_PAR.java,v 1.2 2001/12/19 07:33:17 devel Exp $";
    static final long serialVersionUID = 547888644877983269L;

    public int no;// number of stations
    /**
     * The byte arrays have fixed sizes, which fixes the length of each text field; change a size
     * only together with whatever reads or writes these bytes.
     */
    public byte name[] = new byte[20];
    public byte DASType[] = new byte[10];
    /**
     * Fields keep their Java widths, short, int and float, so their types must not be changed
     * without changing the layout they are read from.
     */
    public short wlen;// DAS word length
    public float VLtd;// adc full-scale voltage
    public int samp;// sample ratio
    public int comp;// components
    public short TranMode;
    public byte TranIns[] = new byte[12];// Telemetry media
    public short TimerMode;
    public byte ClkType[] = new byte[12];// Timer code
    public float ClkErr;
    public float latitude, longitude, altitude;// basic information
    public float azimuth, incident;// instrument position
    public short weight;// DAS weight
    public short veloc;
    public int oritype;// channel origin type
    public byte seismometer[] = new byte[8];
    public int SMMode;

    /**
     * The arrays are allocated at construction, so a new instance is never null in them and holds
     * zero bytes.
     */
    public STN_PAR() {
    }
}
;
