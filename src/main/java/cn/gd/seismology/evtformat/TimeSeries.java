/*
 * Describes one channel of seismic waveform data as getter and setter pairs: the sample array and
 * arrival time; network, station and channel identity with location and orientation angles; sample
 * rate and calibration values; instrument zeros and poles; and a list of phases. Readers of event
 * data fill an implementation through the setters, and processing code reads it back through the
 * getters.
 */
package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import java.util.Date;
import java.util.Vector;

/**
 * 类TimeSeries代表时间序列。地震波形数据包括一个到多个时间序列，典型地在地震
 * 观测研究中使用三分量地震仪。TimeSeries类包含一个具体的时间序列，及其参数如波形
 * 数据、到达时间、震相列表等。<br>
 *
 */
public interface TimeSeries {

    public static final String cvsid = "$Id: TimeSeries.java,v 1.3 2003/07/19 07:35:57 devel Exp $";

    //returns value of member variables
    Date getArrivalTime();

    /**
     * The interface does not tie this count to the length of getSampData.
     */
    int getSamples();

    double[] getSampData();

    //sets value to member variables
    void setArrivalTime(Date arrivalTime);

    void setSampData(double[] sampData);

    String getNetworkCode();

    String getStationCode();

    String getAuxId();

    String getStationType();

    int getChannelComp();

    String getChannelCode();

    Location getStationLocation();

    String getCoordSys();

    String getInstrumentType();

    double getHAng();

    double getVAng();

    void setAuxId(String auxId);

    void setChannelCode(String channelCode);

    void setCoordSys(String coordSys);

    void setHAng(double hAng);

    void setInstrumentType(String instrumentType);

    void setNetworkCode(String networkCode);

    void setStationLocation(Location stationLocation);

    void setStationCode(String stationCode);

    void setStationType(String stationType);

    void setChannelComp(int channelComp);

    void setVAng(double vAng);

    void setSampleRate(double sampleRate);

    double getSampleRate();

    double getCalibFactor();

    void setCalibFactor(double calibFactor);

    void setCalper(double calper);

    double getCalper();

    void setScaleFactor(double scaleFactor);

    double getScaleFactor();

    void setZero(Complex zero[]);

    Complex[] getZero();

    void setPole(Complex pole[]);

    Complex[] getPole();

    /**
     * Zero and pole counts come only from getters here, so each implementation decides how they
     * follow from setZero and setPole.
     */
    int getZeroNum();

    int getPoleNum();

    void setOriginalType(int originalType);

    int getOriginalType();

    /**
     * Raw Vector, so the type of each phase entry is set by the implementation, not by this
     * interface.
     */
    Vector getPhases();

    void setPhases(Vector phases);
}
