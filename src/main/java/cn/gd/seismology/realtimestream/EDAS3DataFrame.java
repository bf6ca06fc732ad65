package cn.gd.seismology.realtimestream;

import java.util.Date;

/**
 * One second (or one packet) of one channel's samples, as the frame readers give them:
 * DataFrameInputStream from EDAS frames, altus.AltusInputStream, geotech.GeoTechInputStream and
 * the event-file readers. DataFrame adds the channel the samples belong to.
 * 
 * @see DataFrame
 */
public class EDAS3DataFrame {

	/**
	 * The site the frame came from, as its reader numbers it. EDAS: 0 for the 50 sps stream,
	 * 1 for the 1 sps stream, 50 more when the frame is triggered; ALTUS and DR24: the unit's
	 * serial number.
	 */
	public int siteID;

	/** Time of the first sample, in seconds since 1970-01-01 00:00:00 UTC. */
	public long time;

	/**
	 * Part of a second by which the first sample follows <code>time</code>: AltusInputStream
	 * gives its millisecond count times 1000, the other readers 0.
	 */
	public int ns;

	/**
	 * Status flag of the frame. EDAS: its flag bits (3 in plain frames, 2 in compressed ones);
	 * DR24: 1 for packet types 9 and 10; event files: 1 where the station's samples are
	 * missing (they read as 0).
	 */
	public int flag;

	/** The samples, in counts. */
	public int[] data;

	/** Samples per second. */
	public int sampRate;

	/**
	 * Return the string representation of the object
	 * @return     string representation of the object
	 */
	public String toString() {
		// time is in seconds and Date takes milliseconds, so time 60 gives 60000 ms after the
		// epoch; ns is left out and a null data throws.
		return "siteID " + siteID + "; " + new Date(time * 1000) + "; flag " + flag + "; "
			+ sampRate + " sps; " + data.length + " samples";
	}
}
