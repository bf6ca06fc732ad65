/*
 * Holds an 8192-int sample array plus length, start-time and calibration fields, with no methods.
 */
package cn.gd.seismology.realtimestream;

import java.util.Date;

class Buffer {
    boolean calibrateFlag = false;

    int caliVal = 0;
    int nextMaxSamplesInMiniSeed = 100;
    int[] buf = new int[8192];
    Date startTime = new Date(0l);
    int bufLen = 0;

}
