package cn.gd.seismology.evtformat;

import java.io.Serializable;

/**
 * stationInfo used for RealTime File Management. containing station and channel
 * type information. but not containing response.
 */

public class RTStationInfo implements Serializable {

	/**
	 * auxId starts as "" and coordSys as "WGS-84". The other strings and the location stay null
	 * until set.
	 */
	public RTStationInfo() {
	}
	static final long serialVersionUID = -4148456445080641231L;

	/**
	 * networkCode for station
	 */
	private String networkCode;

	/**
	 * stationCode for station
	 */

	private String stationCode;

	/**
	 * auxId for station
	 */

	private String auxId = "";

	/**
	 * channelCode for stataion. such as SHE
	 */

	private String channelCode;

	/**
	 * stationType for station
	 */

	private String stationType;

	/**
	 * stationlocation for station
	 */

	private Location stationlocation;

	/**
	 * coordSys for station default is WGS-84
	 */

	private String coordSys = "WGS-84";

	/**
	 * instrumentType for station
	 */

	private String instrumentType;

	/**
	 * sampleRate for station
	 */

	private double sampleRate;

	/**
	 * HAng for station
	 */

	private double HAng;

	/**
	 * VAng for station
	 */

	private double VAng;

	/**
	 * total dimension of components
	 */
	private int channelComp;

	/**
	 * get networkCode
	 */

	public String getNetworkCode() {
		return networkCode;
	}

	/**
	 * get stationCode
	 */

	public String getStationCode() {
		return stationCode;
	}

	/**
	 * get auxId
	 */

	public String getAuxId() {
		return auxId;
	}

	/**
	 * get stationType
	 */

	public String getStationType() {
		return stationType;
	}

	/**
	 * @return channelCode.
	 */
	public String getChannelCode() {
		// RTOneChannelData reads the last letter of this code for the component and the first two
		// letters to name the vertical channel.
		return channelCode;
	}

	/**
	 * get stationlocation
	 */

	public Location getStationLocation() {
		// May be null until set. The distance sort reads latitude and longitude from it.
		return stationlocation;
	}

	/**
	 * get coordSys
	 */
	public String getCoordSys() {
		return coordSys;
	}

	/**
	 * get instrumentType
	 */

	public String getInstrumentType() {
		return instrumentType;
	}

	/**
	 * get HAng
	 */

	public double getHAng() {
		return HAng;
	}

	/**
	 * get VAng
	 */

	public double getVAng() {
		return VAng;
	}

	/********************* 10 interfaces above ******************************/

	/**
	 * set auxId
	 */
	public void setAuxId(String newAuxId) {
		auxId = newAuxId;
	}

	/**
	 * set channelCode
	 */
	public void setChannelCode(String newChannelCode) {
		channelCode = newChannelCode;
	}

	/**
	 * set coordSys
	 */

	public void setCoordSys(String newCoordSys) {
		coordSys = newCoordSys;
	}

	/**
	 * set hAng
	 */
	public void setHAng(double newHAng) {
		HAng = newHAng;
	}

	/**
	 * set instrumentType
	 */

	public void setInstrumentType(String newInstrumentType) {
		instrumentType = newInstrumentType;
	}

	/**
	 * set networkCode
	 */

	public void setNetworkCode(String newNetworkCode) {
		networkCode = newNetworkCode;
	}

	/**
	 * set stationLocation
	 */
	public void setStationLocation(Location newStationlocation) {
		stationlocation = newStationlocation;
	}

	/**
	 * set stationCode
	 */
	public void setStationCode(String newStationCode) {
		stationCode = newStationCode;
	}

	/**
	 * set stationType
	 */
	public void setStationType(String newStationType) {
		stationType = newStationType;
	}

	/**
	 * set VAng
	 */
	public void setVAng(double newVAng) {
		VAng = newVAng;
	}

	/**
	 * set SampleRate
	 */

	public void setSampleRate(double newSampleRate) {
		sampleRate = newSampleRate;
	}

	/**
	 * get sample rate
	 */

	public double getSampleRate() {
		return sampleRate;
	}

	/************************* some interfaces below *******************************/

	/**
	 * set channelComp. channelComp is the total dimension of waveforms.
	 */

	public void setChannelComp(int newChannelComp) {
		// The miniSEED reader sets this to the number of channels the profile lists for the
		// station and location id.
		channelComp = newChannelComp;
	}

	/**
	 * get channelComp
	 */

	public int getChannelComp() {
		return channelComp;
	}

	public static final String cvsid = "$Id: RTStationInfo.java,v 1.3 2002/01/14 08:20:24 devuser Exp $";
}
