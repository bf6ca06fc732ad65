package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import java.io.Serializable;

/**
 * RealTime Response class describe data structure for channel response
 */

public class RTResponse implements Serializable {

	/**
	 * Numeric fields start at 0 and arrays at null until set.
	 */
	public RTResponse() {
	}
	static final long serialVersionUID = 6388557053879989321L;

	/**
	 * calibFactor for response
	 */
	private double calibFactor;

	/**
	 * calper for response
	 */
	private double calper;

	/**
	 * scaleFactor for response
	 */
	private double scaleFactor;

	/**
	 * zeroNum for response
	 */

	private int zeroNum;

	/**
	 * pole number for response
	 */

	private int poleNum;

	/**
	 * zero for response. using JSci complex class.
	 */

	private Complex[] zero;

	/**
	 * pole for response. using JSci complex class.
	 */

	private Complex[] pole;

	/**
	 * originalType for response.
	 */

	private int originalType;

	/**
	 * get calibFactor
	 */
	public double getCalibFactor() {
		return calibFactor;
	}

	/**
	 * set calibFactor
	 */
	public void setCalibFactor(double newCalibFactor) {
		calibFactor = newCalibFactor;
	}

	/**
	 * set calper
	 */
	public void setCalper(double newCalper) {
		calper = newCalper;
	}

	/**
	 * get calper
	 */

	public double getCalper() {
		return calper;
	}

	/**
	 * set scaleFactor
	 */

	public void setScaleFactor(double newScaleFactor) {
		scaleFactor = newScaleFactor;
	}

	/**
	 * get scaleFactor
	 */

	public double getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * set zero
	 */
	public void setZero(Complex[] newZero) {
		// zeroNum always follows the array length, 0 for null. There is no separate setter, so the
		// count cannot disagree with the array.
		zero = newZero;
		if (zero == null)
			zeroNum = 0;
		else
			zeroNum = zero.length;
	}

	/**
	 * get zero
	 */

	public Complex[] getZero() {
		return zero;
	}

	/**
	 * set pole
	 */

	public void setPole(Complex[] newPole) {
		// Same rule for poles: poleNum is the array length, or 0 for null.
		pole = newPole;
		if (pole == null)
			poleNum = 0;
		else
			poleNum = pole.length;
	}

	/**
	 * get pole
	 */

	public Complex[] getPole() {
		return pole;
	}

	/**
	 * get zeroNum
	 */

	public int getZeroNum() {
		return zeroNum;
	}

	/**
	 * get poleNum
	 */
	public int getPoleNum() {
		return poleNum;
	}

	/**
	 * set originalType
	 */

	public void setOriginalType(int newOriginalType) {
		// The miniSEED reader stores 1 for "um/s", 0 for "um" and 2 for any other input unit.
		originalType = newOriginalType;
	}

	/**
	 * get originalType
	 */

	public int getOriginalType() {
		return originalType;
	}

	public static final String cvsid = "$Id: RTResponse.java,v 1.4 2002/01/14 08:20:23 devuser Exp $";
}
