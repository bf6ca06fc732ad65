/*
 * Serializable frame of integer samples with an arrival time and a flag. Construction marks its
 * inherited type AVAILABLE.
 */
package cn.gd.seismology.evtformat;

import java.io.Serializable;
import java.util.Date;

public final class RTDataFrame
    extends RTDataType
    implements Serializable {
  public RTDataFrame() {
    type = AVAILABLE;
  }

  public static final String cvsid = "$Id: RTDataFrame.java,v 1.3 2002/01/14 08:20:23 devel Exp $";
  static final long serialVersionUID = 904118224223481584L;

  private int flag;
  private Date arrivalTime;
  private int samples;
  private int[] dataFrame;

  public Date getArrivalTime() {
    return arrivalTime;
  }

  public void setArrivalTime(Date ArrivalTime) {
    this.arrivalTime = ArrivalTime;
  }

  public int getSamples() {
    return samples;
  }

  public void setSamples(int Samples) {
    this.samples = Samples;
  }

  public int[] getDataFrame() {
    return dataFrame;
  }

  public void setDataFrame(int[] DataFrame) {
    this.dataFrame = DataFrame;
    // The sample count always follows the array set here; a null array throws
    // NullPointerException, while setSamples can set the count independently.
    this.samples = dataFrame.length;
  }

  public void setFlag(int newFlag) {
    this.flag = newFlag;
  }

  public int getFlag() {
    return flag;
  }
}
