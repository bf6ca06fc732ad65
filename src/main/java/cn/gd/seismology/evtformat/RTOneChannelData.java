/*
 * Holds one channel's waveform: its station and channel description (RTStationInfo), its
 * instrument response (RTResponse), a start time, the sample array and a vector of phases. Most
 * TimeSeries accessors pass straight through to the two held objects. compareTo orders waveforms
 * by the global mode EvtData.WaveFormSortType: by station then component, by the earliest phase on
 * the station's vertical channel, or by epicentral distance. The component rank comp is set only
 * by the four-argument constructor; the no-argument constructor leaves it at 0, the same rank as
 * N.
 */
package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import cn.gd.convert.SphereAgainRect;
import cn.gd.seismology.Phase;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * containing waveform data of one channel and response of the channel.
 */

public class RTOneChannelData implements TimeSeries, Cloneable,
		Serializable, Comparable {

	public RTOneChannelData() {
	}

	public RTOneChannelData(RTStationInfo rtSI, RTResponse rtRsp,
			Date arrivalTime, double[] sampData) {
		setData(rtSI, rtRsp, arrivalTime, sampData);

		// comp must be computed after setData, because toComp reads the channel code from the
		// newly stored rtSI; later calls to setData or setChannelCode do not refresh it.
		comp = toComp();
	}
	static final long serialVersionUID = 5188272734733252642L;
	/**
	 * Default instances let the delegating accessors run on a no-argument instance; setData
	 * replaces both.
	 */
	private RTStationInfo rtSI = new RTStationInfo();

	private RTResponse rtRsp = new RTResponse();

	private Date arrivalTime = null;

	private double[] sampData = null;

	/**
	 * get stationInfo
	 */

	public RTStationInfo getStationInfo() {
		return rtSI;
	}
	/**
	 * setPhases stores the given vector itself, so later edits by the caller show up here.
	 */
	Vector thePhases=new Vector();

	public Vector getPhases() {
		return thePhases;
	}

	public void setPhases(Vector phases) {
		thePhases = phases;
	}

	/**
	 * @return 2 for Z, 1 for E, 0 for N, -1 otherwise
	 */
	public int toComp() {
		// The last letter of the channel code decides the rank, for example "SHZ" gives 2 and
		// "SHE" gives 1; a code ending in another letter, such as "BH1", gives -1.
		int ret = -1;
		if (getChannelCode().endsWith("Z"))
			ret = 2;
		else if (getChannelCode().endsWith("E"))
			ret = 1;
		else if (getChannelCode().endsWith("N"))
			ret = 0;
		return ret;
	}

	/**
	 * convert to integer to support in compareTo
	 */
	int comp;

	/**
	 * compare two waveforms
	 */
	public int compareTo(Object p1) {
		RTOneChannelData wp = (RTOneChannelData) p1;

		// Mode 2 sorts by station then component, mode 1 by first phase, and mode 0 by distance;
		// any other value makes all waveforms compare equal.
		if (EvtData.WaveFormSortType == 2) {

			int r = getStationCode().compareTo(wp.getStationCode());
			if (r != 0)
				return r;
			// The rank difference puts N before E before Z; for example, E against Z gives 1 - 2 =
			// -1.
			return comp - wp.comp;
		} else

		if (EvtData.WaveFormSortType == 1) {

			// Replacing the third character with Z maps every component of a station, for example
			// "SHE" to "SHZ", so all three components are ranked by the vertical channel's phases.
			int Chn = EvtData.thisEvtData.getChanOrder(this.getStationCode(),
					this.getChannelCode().substring(0, 2) + "Z");
			int Chn1 = EvtData.thisEvtData.getChanOrder(wp.getStationCode(),
					wp.getChannelCode().substring(0, 2) + "Z");

			Vector the_vec_phase = EvtData.thisEvtData.getPhases(Chn);
			// Sorting the returned vector in place makes firstElement its smallest phase under
			// Phase's own ordering.
			Collections.sort(the_vec_phase);
			Vector wp_vec_phase = EvtData.thisEvtData.getPhases(Chn1);
			Collections.sort(wp_vec_phase);

			if (the_vec_phase.size() == 0 && wp_vec_phase.size() == 0) {
				int r = getStationCode().compareTo(wp.getStationCode());
				if (r != 0)
					return r;
				return comp - wp.comp;

			} else if (the_vec_phase.size() != 0 && wp_vec_phase.size() == 0) {
				return -1;
			} else if (the_vec_phase.size() == 0 && wp_vec_phase.size() != 0) {
				return 1;
			} else {
				Phase the_phase = (Phase) the_vec_phase.firstElement();
				Phase wp_phase = (Phase) wp_vec_phase.firstElement();
				int r = the_phase.compareTo(wp_phase);
				if (r != 0)
					return r;
				// When both first phases compare equal, the component rank breaks the tie, but the
				// station code is not consulted.
				return comp - wp.comp;
			}
		}

		else if (EvtData.WaveFormSortType == 0) {
			// sort by epicentral distance when the source is known
			if (EvtData.source != null) {
				// Distance sorting applies only once a source is known; otherwise the code falls
				// back to station and component order below.
				double the_dist = SphereAgainRect.distOnSphere(
						EvtData.source.Lat, EvtData.source.Lon,
						getStationLocation().getLatitude(),
						getStationLocation().getLongtitude());
				double wp_dist = SphereAgainRect.distOnSphere(
						EvtData.source.Lat, EvtData.source.Lon,
						wp.getStationLocation().getLatitude(),
						wp.getStationLocation().getLongtitude());
				// Equal distances give 0 here, with no fallback to station code or component.
				return the_dist < wp_dist ? -1 : the_dist == wp_dist ? 0 : 1;
			}
			int r = getStationCode().compareTo(wp.getStationCode());
			if (r != 0)
				return r;
			return comp - wp.comp;

		}
		return 0;
	}

	/**
	 * shallow copy of this object
	 */

	public Object clone() {
		try {
			// super.clone copies field values only, so the clone shares rtSI, rtRsp, sampData and
			// thePhases with this object; a setter on the clone's station info also changes the
			// original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * get ResponseInfo
	 */

	public RTResponse getResponseInfo() {
		return rtRsp;
	}

	/**
	 * set Waveform data, sampData coult be null
	 */
	public void setData(RTStationInfo rtSI, RTResponse rtRsp,
			Date arrivalTime, double[] sampData) {
		// References are stored as given, without copying, and comp is not recomputed.
		this.rtSI = rtSI;
		this.rtRsp = rtRsp;
		this.arrivalTime = arrivalTime;
		this.sampData = sampData;
	}

	/**
	 * @return arrivalTime.
	 */
	public Date getArrivalTime() {
		return arrivalTime;
	}

	/**
	 * @param newArrivalTime
	 */
	public void setArrivalTime(Date newArrivalTime) {
		arrivalTime = newArrivalTime;
	}

	/**
	 * @return samples.
	 */
	public int getSamples() {
		// -1 marks that no sample array is set, which keeps it apart from an empty array, whose
		// length is 0.
		return sampData == null ? -1 : sampData.length;
	}

	/**
	 * get sample Data
	 */
	public double[] getSampData() {
		return sampData;
	}

	/**
	 * set sample data
	 */
	public void setSampData(double[] sampData) {
		this.sampData = sampData;
	}

	/************************* following overloading derive from TimeSeries *******************************/

	public String getNetworkCode() {
		// Each accessor below reads or writes the currently held RTStationInfo, so its effect is
		// shared with any clone.
		return rtSI.getNetworkCode();
	}

	public String getStationCode() {
		return rtSI.getStationCode();
	}

	public String getAuxId() {
		return rtSI.getAuxId();
	}

	public String getStationType() {
		return rtSI.getStationType();
	}

	public String getChannelCode() {
		return rtSI.getChannelCode();
	}

	public Location getStationLocation() {
		return rtSI.getStationLocation();
	}

	public String getCoordSys() {
		return rtSI.getCoordSys();
	}

	public String getInstrumentType() {
		return rtSI.getInstrumentType();
	}

	public double getHAng() {
		return rtSI.getHAng();
	}

	public double getVAng() {
		return rtSI.getVAng();
	}

	public void setChannelComp(int newChannelComp) {
		rtSI.setChannelComp(newChannelComp);
	}

	public int getChannelComp() {
		return rtSI.getChannelComp();
	}

	public void setAuxId(String newAuxId) {
		rtSI.setAuxId(newAuxId);
	}

	public void setChannelCode(String newChannelCode) {
		rtSI.setChannelCode(newChannelCode);
	}

	public void setCoordSys(String newCoordSys) {
		rtSI.setCoordSys(newCoordSys);
	}

	public void setHAng(double newHAng) {
		rtSI.setHAng(newHAng);
	}

	public void setInstrumentType(String newInstrumentType) {
		rtSI.setInstrumentType(newInstrumentType);
	}

	public void setNetworkCode(String newNetworkCode) {
		rtSI.setNetworkCode(newNetworkCode);
	}

	public void setStationLocation(Location newStationlocation) {
		rtSI.setStationLocation(newStationlocation);
	}

	public void setStationCode(String newStationCode) {
		rtSI.setStationCode(newStationCode);
	}

	public void setStationType(String newStationType) {
		rtSI.setStationType(newStationType);
	}

	public void setVAng(double newVAng) {
		rtSI.setVAng(newVAng);
	}

	public void setSampleRate(double newSampleRate) {
		rtSI.setSampleRate(newSampleRate);
	}

	public double getSampleRate() {
		return rtSI.getSampleRate();
	}

	/**
	 * get calibFactor
	 */
	public double getCalibFactor() {
		return rtRsp.getCalibFactor();
	}

	/**
	 * set calibFactor
	 */
	public void setCalibFactor(double newCalibFactor) {
		rtRsp.setCalibFactor(newCalibFactor);
	}

	/**
	 * set calper
	 */
	public void setCalper(double newCalper) {
		rtRsp.setCalper(newCalper);
	}

	/**
	 * get calper
	 */

	public double getCalper() {
		return rtRsp.getCalper();
	}

	/**
	 * set scaleFactor
	 */

	public void setScaleFactor(double newScaleFactor) {
		rtRsp.setScaleFactor(newScaleFactor);
	}

	/**
	 * get scaleFactor
	 */

	public double getScaleFactor() {
		return rtRsp.getScaleFactor();
	}

	/**
	 * set zero
	 */
	public void setZero(Complex[] newZero) {
		// RTResponse.setZero also sets zeroNum to the array length, or to 0 for null, so
		// getZeroNum stays in step; setPole does the same for poleNum.
		rtRsp.setZero(newZero);
	}

	/**
	 * get zero
	 */

	public Complex[] getZero() {
		return rtRsp.getZero();
	}

	/**
	 * set pole
	 */

	public void setPole(Complex[] newPole) {
		rtRsp.setPole(newPole);
	}

	/**
	 * get pole
	 */

	public Complex[] getPole() {
		return rtRsp.getPole();
	}

	/**
	 * get zeroNum
	 */

	public int getZeroNum() {
		return rtRsp.getZeroNum();
	}

	/**
	 * get poleNum
	 */
	public int getPoleNum() {
		return rtRsp.getPoleNum();
	}

	/**
	 * set originalType
	 */

	public void setOriginalType(int newOriginalType) {
		rtRsp.setOriginalType(newOriginalType);
	}

	/**
	 * get originalType
	 */

	public int getOriginalType() {
		return rtRsp.getOriginalType();
	}

	public static final String cvsid = "$Id: RTOneChannelData.java,v 1.7 2003/07/27 01:07:25 devuser Exp $";
}
