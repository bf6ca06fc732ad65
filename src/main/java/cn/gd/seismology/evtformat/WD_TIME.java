/*
 * Serializable holder of a calendar time as six short fields, year down to second, with no range
 * checks.
 */
package cn.gd.seismology.evtformat;

import java.io.Serializable;

/**
 * WD_TIME represents time structure.
 */

class WD_TIME implements Serializable {

    public static final String cvsid = "$Id: WD_TIME.java,v 1.3 2002/01/14 08:20:25 devel Exp $";
    static final long serialVersionUID = -484629758083779243L;

    public short year, mon, day, hour, min, sec;

    public WD_TIME() {
    }
}
;
