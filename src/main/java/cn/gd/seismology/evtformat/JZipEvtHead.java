package cn.gd.seismology.evtformat;

import java.io.Serializable;

public class JZipEvtHead implements Serializable {
  public static final String cvsid = "$Id: JZipEvtHead.java,v 1.3 2002/01/14 08:20:22 devel Exp $";
  static final long serialVersionUID = 5710232592658727791L;
  /**
   * Marker and version written with every head entry.
   */
  public String EvtFlag = "JZipEvt";      //the flag of JZip Event
  public int version = 2;      //版本
  public String NetName = null;
  public int TCN;      //total channel number
  public int TSN;      //total station number
  /**
   * The maximum or shared record length across stations.
   */
  public int TRL;      //trace record length
}
