package cn.gd.seismology.evtformat;

import java.io.Serializable;

/**
 * This class represents a station information. It includes channels that
 * contains the given station.
 *
 * @see CHA_PAR
 */
public class StationInfo implements Cloneable, Serializable {

    public static final String cvsid = "$Id: StationInfo.java,v 1.3 2002/01/14 08:20:24 devel Exp $";
    static final long serialVersionUID = -5339435572888160256L;

    /**
     * A new StationInfo always has its own STN_PAR, but cha_par stays null until it is assigned.
     */
    public STN_PAR stn_par = new STN_PAR();
    public CHA_PAR cha_par[];

    /**
     * The clone is shallow: stn_par and cha_par are shared with the original, so changing one
     * changes both.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This branch cannot be reached, since the class implements Cloneable.
            return null;
        }
    }
}
;
