/*
 * Merges a directory of single-station GeoDev event files into one multi-station event. Each file
 * is read with a GeoDevEvent, and its station 0 info, flags, responses and channel data are
 * appended in directory-listing order. The event's TRL becomes the largest record length among the
 * files, then convertToTimeSeries builds the time series. Only reading from a directory path is
 * supported; the other operations return false.
 */
package cn.gd.seismology.evtformat;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * <p>Title: 将一个目录里的单台Geodev数据创建成一个多台数据文件</p>
 */
public class MultiGeoDevEvent
    extends GeoDevEvtData {
  public static final String cvsid = "$Id: MultiGeoDevEvent.java,v 1.2 2001/12/19 07:33:15 devel Exp $";
  public MultiGeoDevEvent() {
  }

  /**
     * 读取目录里的单台地球物理事件文件
     * @param fileName String
     * @return boolean
     */
  public boolean readEvtFile(String fileName) {
    try {
      getMuliEvtData(new File(fileName));
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }

  }
/**
 *
 * @param fileName String 文件路径
 * @return boolean 文件写入成功返回true，否则返回false
 */
public boolean writeEvtFile(String fileName) {
  return false;
}

public boolean readEvtFile(URL urlFile) {
  return false;
}

public boolean writeEvtFile(URL urlFile) {
  return false;
}

private void getMuliEvtData(File dirName) {
  int mTCN = 0, mTSN = 0;
  // list() gives null for a non-directory and an unspecified order, which sets the station order.
  // A null listing throws, and readEvtFile returns false.
  String[] fNames = dirName.list();
  Date[] maEventDate = new Date[fNames.length];
  int[] maTRL = new int[fNames.length];
  StationInfo[] mSI = new StationInfo[fNames.length];
  int[][] mFlag = new int[fNames.length][];
  // Room for (n+1)*3 channels, e.g. 4 files allow 15; more throws ArrayIndexOutOfBoundsException,
  // reported as false.
  Response[] mRspns = new Response[(fNames.length+1) * 3];
  double[][] mWDat = new double[(fNames.length+1) * 3][];
  for (int i = 0; i < fNames.length; i++) {
    GeoDevEvtData ed = new GeoDevEvent();
    ed.readEvtFile(dirName.getPath() + File.separator + fNames[i]);
    mSI[i] = ed.SI[0];
    mFlag[i] = ed.Flag[0];
    // Only station 0 of each file is used; mRspns keeps each channel's response, as WDat its data.
    for (int j = 0; j< ed.SI[0].stn_par.comp; j++) {
       mRspns[mTCN] = ed.Rspns[j];
       mWDat[mTCN++] = ed.WDat[j];
    }
    mTSN++;
    maTRL[i] = ed.TRL;
    maEventDate[i] = new Date(ed.aEventDate[0].getTime());
  }
  this.TCN = mTCN;
  this.TSN = mTSN;
  this.aEventDate = maEventDate;
  this.aTRL = maTRL;
  // Largest record length wins, e.g. {600, 900, 300} gives 900. An empty directory throws here.
  this.TRL = this.aTRL[0];
  for (int i = 1; i < TSN; i++){
    if (this.TRL < this.aTRL[i]) TRL = this.aTRL[i];
  }
  this.SI = mSI;
  this.Rspns = mRspns;
  this.Flag = mFlag;
  // Trims the oversized buffer to the channels actually filled.
  this.WDat = new double[mTCN][];
  for (int i=0; i<mTCN; i++) this.WDat[i] = mWDat[i];
  this.convertToTimeSeries ();
}


  public static void main(String[] args) {
    MultiGeoDevEvent e = new MultiGeoDevEvent();
  }
}
