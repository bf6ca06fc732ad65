/*
 * Keeps the four codes that name one channel and compares them so that locators can serve as
 * hash-table keys: equals compares each code, and hashCode hashes the slash-joined toString form,
 * so equal locators hash alike. setChannelLocator can change the codes, so a locator changed while
 * used as a key is still hashed under its old codes.
 */
package cn.gd.seismology;

/** 通道定位: 台网代码, 台站代码, 位置号, 通道代码 *
  ***********************************************************/
public class ChannelLocator
{
	// ---------------------------------------------------------------
	private String netCode = "";
	private String stationCode = "";
	private String locID = "";
	private String chanCode = "";

	// ---------------------------------------------------------------
	/** An empty locator: all four codes are "". */
	public ChannelLocator()
	{
	}

	public ChannelLocator(String netCode, String stationCode, String locID, String chanCode)
	{
		// Goes through the setter, so the codes are stored just as given, null included.
		setChannelLocator(netCode, stationCode, locID, chanCode);
	}

	// ---------------------------------------------------------------
	public void setChannelLocator(String netCode, String stationCode, String locID, String chanCode)
	{
		this.netCode = netCode;
		this.stationCode = stationCode;
		this.locID = locID;
		this.chanCode = chanCode;
	}

	/** Returns a new locator with the same codes. */
	public ChannelLocator copy()
	{
		// The strings are shared rather than copied, and Java strings cannot change.
		return new ChannelLocator(netCode, stationCode, locID, chanCode);
	}

	public String getNetCode()
	{
		return netCode;
	}

	public String getStationCode()
	{
		return stationCode;
	}

	public String getLocID()
	{
		return locID;
	}

	public String getChanCode()
	{
		return chanCode;
	}

	// ---------------------------------------------------------------
	/** Two locators are equal when all four codes are equal; they serve as table keys. */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ChannelLocator))
			return false;
		ChannelLocator cl = (ChannelLocator) obj;
		// same() lets two null codes match, while a null code never equals a non-null one.
		return same(netCode, cl.netCode) && same(stationCode, cl.stationCode)
			&& same(locID, cl.locID) && same(chanCode, cl.chanCode);
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode()
	{
		// A null code enters the hash as the text "null".
		return toString().hashCode();
	}

	/** net/station/locID/channel */
	public String toString()
	{
		return netCode + "/" + stationCode + "/" + locID + "/" + chanCode;
	}
}
