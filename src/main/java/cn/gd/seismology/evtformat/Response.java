/*
 * Holds an instrument response used to correct waveform data, with no calculation of its own. It
 * carries three kinds of data: frequency, amplitude and phase tables counted by ntrip; zeros and
 * poles with their counts nz and np; and a factor, a gain and f0. The three type constants give
 * values for type, but nothing in this class reads or sets that field. Getters and setters hand
 * array references in and out directly, so callers share the arrays with this instance.
 */
package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import java.io.Serializable;

/**
 * 类Response代表仪器响应。用于对地震波形数据做仪器校正，获取标准波形数据，以利波形处理。
 * 这里仅仅是响应波形数据，并不包含具体计算功能。 <br>
 *
 */
public class Response implements Serializable {

    public static final String cvsid = "$Id: Response.java,v 1.3 2002/01/14 08:20:24 devel Exp $";
    static final long serialVersionUID = -6529204309669990846L;

    /**
     * Candidate values for type; the code that fills a Response chooses one, as this class never
     * reads it.
     */
    public static final int PAZTYPE = 0;
    public static final int FAPTYPE = 1;
    public static final int FIRTYPE = 2;

    int type;
    /**
     * Number of response points reported by getRspNum; no setter here changes it, so it is
     * expected to match the Freq, Amp and Phase arrays.
     */
    int ntrip;
    double Factor, Freq[], Amp[], Phase[];
    double tfGain, f0;
    /**
     * nz and np are set apart from the zero and pole arrays, so a caller that replaces one must
     * keep the other in step.
     */
    int nz, np;
    Complex zero[], pole[];

    /**
     * 返回Response实例的响应点数。
     */
    public int getRspNum() {
        return ntrip;
    }

    /**
     * 返回Response实例的频率数组。
     */
    public double[] getFreq() {
        // Returns the stored array itself, so changes made by the caller show up in this instance.
        return Freq;
    }

    /**
     * 返回Response实例的振幅数组。
     */
    public double[] getAmp() {
        return Amp;
    }

    /**
     * 返回Response实例的相位数组。
     */
    public double[] getPhase() {
        return Phase;
    }

    /**
     * 返回Response实例的振幅因子。
     */
    public double getFactor() {
        return Factor;
    }

    /**
     * 使用第一个参数设定Response实例的振幅因子。
     *
     * @param newFactor 振幅因子值。
     */
    public void setFactor(double newFactor) {
        Factor = newFactor;
    }

    /**
     * 返回Response实例的零点数目。
     */
    public int getZeroNum() {
        return nz;
    }

    /**
     * 使用第一个参数设定Response实例的零点数。
     *
     * @param newZeroNum 零点数值。
     */
    public void setZeroNum(int newZeroNum) {
        nz = newZeroNum;
    }

    /**
     * 返回Response实例的极点数目。
     */
    public int getPoleNum() {
        return np;
    }

    /**
     * 使用第一个参数设定Response实例的极点数。
     *
     * @param newPoleNum 极点数值。
     */
    public void setPoleNum(int newPoleNum) {
        np = newPoleNum;
    }

    /**
     * 返回Response实例的零点值。
     */
    public Complex[] getZero() {
        return zero;
    }

    /**
     * 使用第一个参数设定Response实例的零点值。
     *
     * @param newZero 零点值。
     */
    public void setZero(Complex[] newZero) {
        // Stores the reference without copying and leaves nz unchanged.
        zero = newZero;
    }

    /**
     * 返回Response实例的极点值。
     */
    public Complex[] getPole() {
        return pole;
    }

    /**
     * 使用第一个参数设定Response实例的极点值。
     *
     * @param newPole 极点值。
     */
    public void setPole(Complex[] newPole) {
        // Stores the reference without copying and leaves np unchanged.
        pole = newPole;
    }

    /**
     * 返回Response实例的仪器系统放大倍数。
     */
    public double getTfGain() {
        return tfGain;
    }

    /**
     * 使用第一个参数设定Response实例的仪器系统放大倍数。
     */
    public void setTfGain(double newTfGain) {
        tfGain = newTfGain;
    }

    /**
     * 返回Response实例的采样频率。
     */
    public double getF0() {
        return f0;
    }

    /**
     * 使用第一个参数设定新的采样频率。
     */
    public void setF0(double newF0) {
        f0 = newF0;
    }
};
