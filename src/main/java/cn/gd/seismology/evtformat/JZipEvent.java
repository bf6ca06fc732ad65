/*
 * Stores and loads event data as a zip archive of serialized objects. Entry "head" holds a
 * JZipEvtHead with the station count, channel count and record length. Entries "0" to TSN-1 each
 * hold one station's JZipOneStnEvtData. Reading spreads each station's components into the flat
 * channel arrays Rspns and WDat at getCN(i)+k, and writing slices them back the same way. Every
 * entry is deserialized through a class filter.
 */
package cn.gd.seismology.evtformat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class JZipEvent
    extends GeoDevEvtData {
  public static final String cvsid = "$Id: JZipEvent.java,v 1.2 2001/12/19 07:33:14 devel Exp $";
  /**
   * Accepts classes in java.lang, java.util and java.math (".*" covers only that package), plus
   * cn.gd and JSci with their subpackages (".**"). The final "!*" rejects everything else.
   */
  static final ObjectInputFilter EVT_CLASS_FILTER =
      ObjectInputFilter.Config.createFilter(
          "java.lang.*;java.util.*;java.math.*;cn.gd.**;JSci.**;!*");

  public JZipEvent() {
  }

  private static ObjectInputStream openEvtObjectStream(InputStream in) throws IOException {
    ObjectInputStream ois = new ObjectInputStream(in);
    // The filter is set before any readObject, so it applies to every object in the entry.
    ois.setObjectInputFilter(EVT_CLASS_FILTER);
    return ois;
  }

  /**
     *JZipEvent 将压缩文件中的数据流分段转换为可流，可序列化的对象
     *@param fileName JZipEvent文件路径
     *
     */
  public boolean readEvtFile(String fileName) {
    try {
      ZipFile zf = new ZipFile(fileName);
      ZipEntry head = zf.getEntry("head");
      ObjectInputStream ois = openEvtObjectStream(zf.getInputStream(head));
      // A wrong object type throws ClassCastException; the Exception catch turns it into false.
      JZipEvtHead evtHead = (JZipEvtHead) ois.readObject();
      TSN = evtHead.TSN;
      TCN = evtHead.TCN;
      TRL = evtHead.TRL;
      this.aEventDate = new java.util.Date[TSN];
      this.aTRL = new int[TSN];
      this.SI = new StationInfo[TSN];
      this.Rspns = new Response[TCN];
      this.Flag = new int[TSN][];
      this.WDat = new double[TCN][];
      for (int i = 0; i < TSN; i++) {
        ZipEntry stnEntry = zf.getEntry(i + "");
        ois = openEvtObjectStream(zf.getInputStream(stnEntry));
        JZipOneStnEvtData stnData = (JZipOneStnEvtData) ois.readObject();
        this.aEventDate[i] = stnData.EventDate;
        this.aTRL[i] = stnData.TRL;
        this.SI[i] = stnData.SI;
        for (int k = 0; k < stnData.SI.stn_par.comp; ++k) {
           Rspns[getCN(i) + k] = stnData.Rspns[k];
        }
        this.Flag[i] = stnData.Flag;
        for (int j = 0; j < stnData.SI.stn_par.comp; j++) {
           WDat[getCN(i) + j] = stnData.WDat[j];
        }
    }
    ois.close();
    zf.close();
  } catch (Exception ex) {
    ex.printStackTrace();
    System.out.println("Trouble reading " + fileName);
    return false;
  }
  // Channel time series are built only after every entry was read successfully.
  this.convertToTimeSeries();
  return true;
}

/**
 * JZipEvent 将可序列化对象和可流数据写入压缩文件中
 *@param fileName 写入的JZipEvent文件路径
 * @return boolean 写入成功返回true 否则返回false
 */
public boolean writeEvtFile(String fileName) {
  try {
      FileOutputStream Out = new FileOutputStream(fileName);
      BufferedOutputStream BufferedOut = new BufferedOutputStream(Out, 4096);
      ZipOutputStream zipOut = new ZipOutputStream(BufferedOut);
    // Level 1 is the fastest deflate setting.
    zipOut.setLevel(1);
    ZipEntry head = new ZipEntry("head");
    zipOut.putNextEntry(head);
    JZipEvtHead evtHead = new JZipEvtHead();
    evtHead.TSN = TSN;
    evtHead.TCN = TCN;
    evtHead.TRL = TRL;
    // A fresh ObjectOutputStream for each entry gives every entry its own stream header, matching
    // the separate ObjectInputStream readEvtFile opens per entry.
    ObjectOutputStream oos = new ObjectOutputStream(zipOut);
    oos.writeObject(evtHead);
    oos.flush();
    zipOut.closeEntry();
    for (int i = 0; i < evtHead.TSN; i++) {
      ZipEntry stnEntry = new ZipEntry("" + i);
      zipOut.putNextEntry(stnEntry);
      JZipOneStnEvtData stnData = new JZipOneStnEvtData();
      stnData.EventDate = this.aEventDate[i];
      stnData.TRL = this.aTRL[i];
      stnData.SI = this.SI[i];
      stnData.Rspns = new Response[stnData.SI.stn_par.comp];
      for (int k = 0; k< stnData.SI.stn_par.comp; ++k){
                  stnData.Rspns[k] = Rspns[getCN(i) + k];
      }
      stnData.Flag = this.Flag[i];
      stnData.WDat = new double[stnData.SI.stn_par.comp][];
      for (int j = 0; j < stnData.SI.stn_par.comp; j++) {
        stnData.WDat[j] = this.WDat[getCN(i) + j];
      }
      oos = new ObjectOutputStream(zipOut);
      oos.writeObject(stnData);
      oos.flush();
      zipOut.closeEntry();
      stnData = null;
    }
    // Closing the zip stream writes the archive's central directory; without it the file cannot be
    // opened as a ZipFile.
    zipOut.close();
    BufferedOut.close();
    Out.close();
  } catch (ZipException zEx) {
    zEx.printStackTrace();
    return false;
  } catch (IOException ex) {
    ex.printStackTrace();
    return false;
  }
  return true;
}

/**
 * 未实现
 * @param urlFile URL
 */
public boolean readEvtFile(URL urlFile) {
  return false;
}

public boolean writeEvtFile(URL urlFile) {
  return false;
}

// 测试函数
public static void main(String[] args) {
  // Test entry reading a fixed local path.
  JZipEvent jzipEvent = new JZipEvent();
  jzipEvent.readEvtFile("D:\\public\\EvtFormat\\JZIPEvent.EVT");
   EvtData  evtdata = (EvtData)jzipEvent;
  }
}
