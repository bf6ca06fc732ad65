package cn.gd.seismology.evtformat;

import java.io.Serializable;
import java.util.Date;

/**
 * The serialized contents of one station entry in a JZip event archive. The arrays are indexed by
 * component.
 */
public class JZipOneStnEvtData implements Serializable{
	public static final String cvsid="$Id: JZipOneStnEvtData.java,v 1.2 2001/12/19 07:33:14 devel Exp $";
	static final long serialVersionUID = 6267430221850890184L;
	// 一个台站的JzipEvent数据
public   java.util.Date EventDate;                  //开始记录时刻
public   int TRL;
public   StationInfo SI;                    //the station information got from the EVT header
public   Response[] Rspns;                  //the response array
public   int[] Flag;                      //the flag of data
public    double[][] WDat;
}
