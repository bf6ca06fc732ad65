/*
 * Serializable network parameters: fixed 80-byte name and 120-byte remark buffers, a station
 * count, and centre latitude, longitude and altitude as floats.
 */
package cn.gd.seismology.evtformat;

import java.io.Serializable;

class NETPAR implements Serializable{
  public final static String cvsid = "$Id: NETPAR.java,v 1.3 2002/01/14 08:20:23 devel Exp $";
  static final long serialVersionUID = -6714302415485151417L;
  public NETPAR()
  {
  }

  public byte[] NetName = new byte[80];
  public int stn_sum;
  public float centlat;
  public float centlon;
  public float centalt;
  public byte[] remark = new byte[120];
}
