/*
 * Gives indexed access to a set of time series, each addressed by an order number passed to every
 * method. Through that number a caller can get or set the arrival time and sample data, the
 * network, station, channel and auxiliary identifiers, the station location, coordinate system,
 * horizontal and vertical angles, and the sample rate. Instrument response is exposed as
 * calibration factor, calibration period, scale factor and complex zeros and poles. No method here
 * returns the number of series, so valid order numbers depend on the implementing class.
 */
package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import java.util.Date;

public interface MultiTimeSeries {
	// Field
	public final static String cvsid = "$Id: MultiTimeSeries.java,v 1.3 2002/01/14 08:20:23 devel Exp $";

	// Interface Method
	Date getArrivalTime(int timeSeriesOrderNumber);

	/**
	 * getSampData and getSamples describe the same series through separate calls.
	 */
	double[] getSampData(int timeSeriesOrderNumber);

	int getSamples(int timeSeriesOrderNumber);

	void setArrivalTime(int timeSeriesOrderNumber, Date arrivalTime);

	void setSampData(int timeSeriesOrderNumber, double[] sampData);

	String getNetworkCode(int timeSeriesOrderNumber);

	String getStationCode(int timeSeriesOrderNumber);

	String getAuxId(int timeSeriesOrderNumber);

	String getStationType(int timeSeriesOrderNumber);

	int getChannelComp(int timeSeriesOrderNumber);

	String getChannelCode(int timeSeriesOrderNumber);

	public Location getStationLocation(int timeSeriesOrderNumber);

	public String getCoordSys(int timeSeriesOrderNumber);

	public String getInstrumentType(int timeSeriesOrderNumber);

	public double getHAng(int timeSeriesOrderNumber);

	public double getVAng(int timeSeriesOrderNumber);

	public double getSampleRate(int timeSeriesOrderNumber);

	void setNetworkCode(int timeSeriesOrderNumber, String networkCode);

	void setStationCode(int timeSeriesOrderNumber, String stationCode);

	void setStationType(int timeSeriesOrderNumber, String stationType);

	void setAuxId(int timeSeriesOrderNumber, String auxId);

	void setChannelComp(int timeSeriesOrderNumber, int channelComp);

	void setChannelCode(int timeSeriesOrderNumber, String channelCode);

	public void setInstrumentType(int timeSeriesOrderNumber,
								  String instrumentType);

	public void setStationLocation(int timeSeriesOrderNumber,
								   Location stationLocation);

	public void setCoordSys(int timeSeriesOrderNumber, String coordSys);

	public void setHAng(int timeSeriesOrderNumber, double hAng);

	public void setVAng(int timeSeriesOrderNumber, double vAng);

	public void setSampleRate(int timeSeriesOrderNumber, double sampleRate);

	public double getCalibFactor(int timeSeriesOrderNumber);

	public double getCalper(int timeSeriesOrderNumber);

	public double getScaleFactor(int timeSeriesOrderNumber);

	/**
	 * Zeros and poles come as Complex arrays, with their counts from getZeroNum and getPoleNum.
	 */
	public Complex[] getZero(int timeSeriesOrderNumber);

	public Complex[] getPole(int timeSeriesOrderNumber);

	public int getZeroNum(int timeSeriesOrderNumber);

	public int getPoleNum(int timeSeriesOrderNumber);

	/**
	 * Original type is a bare int code, settable through setOriginalType.
	 */
	public int getOriginalType(int timeSeriesOrderNumber);

	public void setCalibFactor(int timeSeriesOrderNumber, double calibFactor);

	public void setCalper(int timeSeriesOrderNumber, double calper);

	public void setScaleFactor(int timeSeriesOrderNumber, double scaleFactor);

	public void setZero(int timeSeriesOrderNumber, Complex[] zero);

	public void setPole(int timeSeriesOrderNumber, Complex[] pole);

	public void setOriginalType(int timeSeriesOrderNumber, int originalType);

}
