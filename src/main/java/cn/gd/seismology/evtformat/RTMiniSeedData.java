/*
 * Loads a Mini-SEED event listing into the inherited channel list. The first line must equal
 * RT_MINI_SEED_DATA_ID, and the second names a station profile in the listing's folder. Each
 * remaining line gives network, station, auxid, channel and a data file, which RTStreamManager
 * reads with that profile and locator. Channels read this way go to setTimeSeries, and a helper
 * can trim channels to a shared whole-second start.
 */
package cn.gd.seismology.evtformat;

import cn.gd.seismology.ChannelLocator;
import cn.gd.seismology.config.StationProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class RTMiniSeedData extends EvtData {
  public static final String cvsid = "$Id: RTMiniSeedData.java,v 1.4 2002/01/14 08:20:23 dev Exp $";

  /**
   * Returns true only if at least one channel loaded; caught I/O and tokenizer errors are printed
   * and give false.
   */
  public boolean readEvtFile(String fileName){
  	  boolean ret=false;

      try{
      //// Create an input stream.
      BufferedReader reader=new BufferedReader (new FileReader(fileName));
      File file=new File(fileName);
      String parent=file.getParent();
      if(parent==null)
    	  parent="";
      else if(!parent.endsWith(File.separator))
    	  parent+=(File.separator);
      RTStreamManager rtStreamManager=new RTStreamManager();
      List aList=new LinkedList();

      String lineStr;

      // read file format
      if((lineStr=reader.readLine())==null){
    	   reader.close();
    	   return ret;
      }
      if(!lineStr.equals(RT_MINI_SEED_DATA_ID)){
    	   reader.close();
    	  throw new UnsupportedEventFormat("RTEvtData waveform discription file format error");
      }
      // read stationProfileFileName
      if((lineStr=reader.readLine())==null){
    	   reader.close();
    	   return ret;
      }
      // The profile is parsed once and shared by every channel line.
      FileInputStream fis = new FileInputStream(parent+lineStr);
      StationProfile profile = new StationProfile();
      profile.parseNetwork(fis);
      fis.close();
      while((lineStr = reader.readLine()) != null){
    	 // Each line needs five tokens; fewer throws NoSuchElementException, caught below, giving
    	 // false.
    	 StringTokenizer st = new StringTokenizer(lineStr);
    	 ChannelLocator cl = new ChannelLocator();
    	 cl.setChannelLocator(st.nextToken(),  //network
    	                     st.nextToken(),   //station
    	                     st.nextToken(),   //auxid
    	                     st.nextToken());  //channel
         String fullName = parent+st.nextToken();
         RTOneChannelData rtOneChannelData = rtStreamManager.readTimeSeries(profile, cl, fullName);
         if(rtOneChannelData != null){
            aList.add(rtOneChannelData);
         } else {
             System.out.println(fullName+"Not Found!");
         }
      }
      if(aList.size()!=0){
    	  // set time series get from stream
    	  setTimeSeries(aList);
          ret=true;
      }
      reader.close();
      return ret;
      } catch(IOException ioEx) {
    	ioEx.printStackTrace();
      } catch(NoSuchElementException noEx) {
    	  noEx.printStackTrace();
      }
      return ret;

  }
  // Trims every channel so that all start at the whole second following the latest arrival time.
  private void alignToNextWholeSecond(List aList){
      // Starting from Long.MIN_VALUE, any arrival time replaces the initial value.
      long latestMs=Long.MIN_VALUE;
      ListIterator itr=aList.listIterator();
      while(itr.hasNext()){
        RTOneChannelData rs=(RTOneChannelData)itr.next();
        long ms=rs.getArrivalTime().getTime();
        if(latestMs<ms)
          latestMs=ms;
      }
      // Rounds down to the second, then adds one: 3250 ms gives 4000, and 3000 also gives 4000.
      latestMs=(latestMs/1000)*1000L+1000L;
      ListIterator itr1=aList.listIterator();
      while(itr1.hasNext()){
        RTOneChannelData rs=(RTOneChannelData)itr1.next();
        long ms=rs.getArrivalTime().getTime();
        // Drop count is gap times rate over 1000: at 100 sps, arrival 3250 and target 4000 give
        // 75000/1000 = 75 samples.
        int samplesToDrop= (int)((latestMs - ms)*rs.getSampleRate())/1000;
        double[] data=rs.getSampData();
        int len=data.length;
        // The channel must hold at least samplesToDrop samples, or the array size goes negative.
        double[] newdata= new double[len-samplesToDrop];
        System.arraycopy(data,samplesToDrop,newdata,0,len-samplesToDrop);
        // After trimming, every channel shares the same arrival time.
        rs.setArrivalTime(new Date(latestMs));
        rs.setSampData(newdata);
      }
    }
  /**
   * Writing and URL-based reading are not implemented; these return false.
   */
  public boolean writeEvtFile(String fileName){
	  	return false;
  }
  public boolean readEvtFile(URL urlFile){
  	return false;
 }

  public boolean writeEvtFile(URL urlFile){
	  	return false;
  }

  public static void main(String[] args) {
      // Calls the static EvtData.readEvtData on a fixed file path.
      EvtData.readEvtData("C:/jbuilder5/projects/RTS/EVT/20011130234902.wfdisc");
  }
}
