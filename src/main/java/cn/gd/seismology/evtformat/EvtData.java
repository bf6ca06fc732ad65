package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import cn.gd.convert.CStringToJava;
import cn.gd.seismology.ChannelLocator;
import cn.gd.seismology.SourceParam;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *
 * <p>Title: </p>
 * <p>Description: earthquake data event.</p>
 *
 */
public abstract class EvtData implements Serializable,WaveFormType,MultiTimeSeries
{
   public static final String cvsid = "$Id: EvtData.java,v 1.12 2003/07/19 07:35:57 dev Exp $";

    static final long serialVersionUID=-1364303022956719099L;
    protected double clat;
    protected double clon;
    protected double calt;
    protected int TCN;  // 三分量道数 Three-Component Number
    protected int TSN; // 台站数目 Stations Number
    protected int maxTRL = -1; // 波形信号的最大时段长度(秒),等于-1时表示没有波形数据 Total Record Length
    protected List list = new LinkedList(); // 通道波形信号数据的列表
    private Hashtable tbl = new Hashtable();

    public static final int SORT_DELTA = 0;
    public static final int SORT_P_ARRIVAL = 1;
    public static final int SORT_STATION_NAME = 2;
    public static final int SORT_STATION_NUM = 3;
    public static int  WaveFormSortType = -1;
    public static SourceParam  source = null;
    public static EvtData thisEvtData = null;

    /**
     *
     * @param fileName String
     * @return boolean
     */
    public abstract boolean readEvtFile(String fileName);

    /**
     *
     * @param fileName String
     * @return boolean
     */
    public abstract boolean writeEvtFile(String fileName);

    /**
     *
     * @param url URL
     * @return boolean
     */
    public abstract boolean readEvtFile(URL url);

    /**
     *
     * @param url URL
     * @return boolean
     */
    public abstract boolean writeEvtFile(URL url);

    /**
     * 按台站信道成分的台站号排序.
     */
    public void sort(){
        Collections.sort(list);
    }

    /**
     *
     * @param fileName String
     * @return EvtData
     */
    public static final EvtData readEvtData(String fileName){
        EvtData evtData = null;
        boolean success = true;
        int format = getEvtFormat(fileName);
        switch (format) {
        case FORMAT_EDAS_NEW:
            evtData = new GeoDevEvent();
            success = evtData.readEvtFile(fileName);
            break;
        case FORMAT_EDAS_OLD:
            evtData = new GeoDevOldEvent();
            success = evtData.readEvtFile(fileName);
            break;
        case FORMAT_JZIP_EVENT:
            evtData = new JZipEvent();
            success = evtData.readEvtFile(fileName);
            break;
        case FORMAT_MULTI_EDAS:
            evtData = new MultiGeoDevEvent();
            success = evtData.readEvtFile(fileName);
            break;
        case FORMAT_RTEVTDATA:
            evtData = new RTEvtData();
            success = evtData.readEvtFile(fileName);
            break;
        case FORMAT_RT_MINI_SEED_DATA:
            evtData = new RTMiniSeedData();
            success = evtData.readEvtFile(fileName);
            break;
        default:
            throw new UnsupportedEventFormat("Unknown Data Format: "+ new File(fileName).getPath());
        }
        if (! success) {
            evtData = null;
        }
        return evtData;
    }

    /**
     * 判断给出的波形数据格式.
     *
     * @param FileName String
     * @return int
     */
    public static int getEvtFormat(String FileName)
    {
      int ret = FORMAT_UNKNOWN;
      File file = new File(FileName);
      if(file.isDirectory()) return FORMAT_MULTI_EDAS;
      try{
        FileInputStream FileIn = new FileInputStream(FileName);
        DataInputStream DatIn = new DataInputStream(FileIn);
        byte[] evtFlag = new byte[16];
        DatIn.readFully(evtFlag, 0, 16);
        DatIn.close();
        FileIn.close();
        CStringToJava.tailToZero(evtFlag,16);
        String gettingID=new String(evtFlag);
        String newID="digital event";
        String oldID1="PROCESSED";
        String oldID2="EVT-PC";
        if(gettingID.startsWith(newID)){
          ret = FORMAT_EDAS_NEW;
        }else if(gettingID.startsWith(oldID1)
              || gettingID.startsWith(oldID2)){
          ret = FORMAT_EDAS_OLD;
        }else if(isJZipEvt(FileName)){
          ret = FORMAT_JZIP_EVENT;
        }else if(isRTEvtData(FileName)){
          ret = FORMAT_RTEVTDATA;
        }else if(isRTMiniSeedData(FileName)){
          ret = FORMAT_RT_MINI_SEED_DATA;
        }
      }catch(IOException e){e.printStackTrace();}
      return ret;
   }

   static boolean isJZipEvt(String openedFileFullName){
       boolean ret=false;
       try{
           ZipFile zf = new ZipFile(openedFileFullName);
           ZipEntry head = zf.getEntry("head");
           ObjectInputStream ois  = new ObjectInputStream(zf.getInputStream(head));
           ois.setObjectInputFilter(JZipEvent.EVT_CLASS_FILTER);

           JZipEvtHead evtHead = (JZipEvtHead)ois.readObject();
           String ID=null;
           ID = evtHead.EvtFlag;
           ois.close();
           zf.close();
           if (ID.startsWith(JZipEvtID)) ret=true;
       }catch (Exception Ex){
           ret = false;
       }
       return ret;
   }


    /**
     *
     * @param openedFileFullName String
     * @return boolean
     */
    static boolean isRTEvtData(String openedFileFullName)
    {
           boolean ret=false;
           try{
               BufferedReader reader = new BufferedReader(new FileReader(openedFileFullName));
               String lineStr = reader.readLine();
               reader.close();
               StringTokenizer st = new StringTokenizer(lineStr);
               String evtFlag;
               evtFlag = st.nextToken();
               if (evtFlag.equals(RTEvtData_ID))
                   ret=true;
               return ret;
          }catch (Exception Ex){
               Ex.printStackTrace();
               ret=false;
               return ret;
          }
    }

    /**
     *
     * @param openedFileFullName String
     * @return boolean
     */
    static boolean isRTMiniSeedData(String openedFileFullName)
    {
           boolean ret=false;
           try{
               BufferedReader reader = new BufferedReader(new FileReader(openedFileFullName));
               String lineStr = reader.readLine();
               reader.close();
               StringTokenizer st = new StringTokenizer(lineStr);
               String evtFlag;
               evtFlag = st.nextToken();
               if (evtFlag.equals(RT_MINI_SEED_DATA_ID))
                   ret=true;
               return ret;
          }catch (Exception Ex){
               Ex.printStackTrace();
               ret=false;
               return ret;
          }
    }

   /**
    * get three-component number.
    * @return int
    */
   public int getTCN() {return TCN;}

   /**
    * get station number.
    * @return int
    */
   public int getTSN() {return TSN;}

   /**
    * get max trace length.
    * @return int
    */
   public int getMaxTRL()  {return maxTRL;}

   /**
    * get all station code
    * @return String[]
    */
   public String[] getAllStationCode(){
       Vector stnCodes = new Vector();
       for(int chan=0;chan<TCN;chan++){
           String code = getStationCode(chan);
           if(!stnCodes.contains(code)){
               stnCodes.add(code);
           }
       }
       Object[] objs = stnCodes.toArray();
       String[] rets = new String[objs.length];
       for(int i=0;i<objs.length;i++){
           rets[i] = (String)objs[i];
       }
       return rets;
   }

   /**
    * get epicentral latitude.
    * @return double
    */
   public double getClat() {return clat;}

   /**
    * get epicentral longitude.
    * @return double
    */
   public double getClon() {return clon;}

   /**
    * get epicentral altitude.
    * @return double
    */
   public double getCalt() {return calt;}

   /**
    * get total record length.
    * @param chanOrder int
    * @return double
    */
   public double getTRL(int chanOrder)
   {
       return getSamples(chanOrder)/getSampleRate(chanOrder);
   }

   /**
    * 设置地震数据事件属性.
    *
    * @param evtData EvtData
    */
   public void setEvtData(EvtData evtData)
   {
     clat = evtData.clat;
     clon = evtData.clon;
     calt = evtData.calt;
     TCN = evtData.TCN;
     TSN = evtData.TSN;
     maxTRL = evtData.maxTRL;
     list = evtData.list;
   }

   /**
    * 设置通道数据
    * @param timeSeries TimeSeries[]
    */
   public void setTimeSeries(TimeSeries[] timeSeries)
   {
       list =new LinkedList();
       for(int i=0;i<timeSeries.length;i++)
           list.add(timeSeries[i]);

       TCN = list.size();
       String[] stnCodes = getAllStationCode();
       TSN = stnCodes.length;

       try{
           for(int i=0;i<TCN;i++){
               double theTRL = getTRL(i);
               if (maxTRL < theTRL) maxTRL = (int)theTRL;
           }
       }catch(NullPointerException npe){
           maxTRL = -1; // no wave form data
       }

       tbl.clear();
       for(int i=0;i<timeSeries.length;i++){
           tbl.put(getChannelLocator(i),timeSeries[i]);
       }
   }

   /**
    * 设置通道数据
    * @param aList List
    */
   public void setTimeSeries(List aList)
   {
       for(int i=0;i<aList.size();i++){
           if(!(aList.get(i) instanceof TimeSeries))
               throw new IllegalArgumentException("List contain an element is not TimeSeries");
       }
       list =aList;
       TCN = list.size();
       String[] stnCodes = getAllStationCode();
       TSN = stnCodes.length;
       try{
           for(int i=0;i<TCN;i++){
               double theTRL = getTRL(i);
               if (maxTRL < theTRL) maxTRL = (int)theTRL;
           }
       }catch(NullPointerException npe){
           maxTRL = -1; // no wave form data
       }

       tbl.clear();
       for(int i=0;i<aList.size();i++){
           tbl.put(getChannelLocator(i),aList.get(i));
       }
   }

   /**
    * setTimeSeries,use in child class protected.
    */
   protected void setTimeSeries()
   {
       TCN = list.size();
       String[] stnCodes = getAllStationCode();
       TSN = stnCodes.length;
       try{
           for(int i=0;i<TCN;i++){
               double theTRL = getTRL(i);
               if (maxTRL < theTRL) maxTRL = (int)theTRL;
           }
       }catch(NullPointerException npe){
           maxTRL = -1; // no wave form data
       }

       tbl.clear();
       for(int i=0;i<list.size();i++){
           tbl.put(getChannelLocator(i),list.get(i));
       }
   }

   /**
    * get all the channel orders of the channel which order is chanOrder.
    *
    * @param chanOrder int
    * @return int[]
    */
   public int[] getChanOrder(int chanOrder)
   {
       return getChanOrder(getStationCode(chanOrder));
   }

   /**
    * get all the same station code's channel orders.
    *
    * @param stationCode String
    * @return int[]
    */
   public int[] getChanOrder(String stationCode)
   {
       ArrayList aList = new ArrayList();
       for(int i=0;i<TCN;i++){
           TimeSeries chanData = (TimeSeries)list.get(i);
           if(chanData.getStationCode().equals(stationCode)){
               aList.add(new Integer(i));
           }
       }
       if(aList.size()==0) return null;
       Object[] integer = aList.toArray();
       int[] cOrder = new int[integer.length];

       for(int i=0;i<cOrder.length;i++){
           cOrder[i] = ((Integer)integer[i]).intValue();
       }
       for(int i=0;i<cOrder.length;i++){
           for(int j=i+1;j<cOrder.length;j++){
               if(cOrder[i]>cOrder[j]){
                   int temp = cOrder[i];
                   cOrder[i] = cOrder[j];
                   cOrder[j] = temp;
               }
           }
       }
       return cOrder;
   }

   /**
    * get channel order which has the same station and channel code.
    * @param stationCode String
    * @param channelCode String
    * @return int
    */
   public int getChanOrder(String stationCode,
                           String channelCode) {
       int retVal = -1;
       for (int i = 0; i < TCN; i++) {
           TimeSeries chanData = (TimeSeries) list.get(i);
               if (chanData.getStationCode().equals(stationCode) &&
                   chanData.getChannelCode().equals(channelCode)) {
                   retVal = i;
                   break;
               }
       }
       return retVal;
   }

   /**
    * 通道波形数据是否是三分量.
    *
    * @param chanOrder int
    * @return boolean
    */
   public boolean isThreeComp(int chanOrder)
   {
       checkChannelOrder(chanOrder);
       TimeSeries chanData = (TimeSeries)list.get(chanOrder);
       return (chanData.getChannelComp() >=3 );
   }

   /**
    * is a three-component time series.
    * @param networkCode String
    * @param stationCode String
    * @param auxId String
    * @param channelCode String
    * @return boolean
    */
   public boolean isThreeComp(String networkCode,
                              String stationCode,
                              String auxId,
                              String channelCode){

       return  isThreeComp(chanOrder(networkCode,
                                     stationCode,
                                     auxId,
                                     channelCode));
   }

   /**
    * get channel data by order.
    * @param chanOrder int
    * @return TimeSeries
    */
   public TimeSeries getTimeSeries(int chanOrder)
   {
       checkChannelOrder(chanOrder);
       return (TimeSeries)list.get(chanOrder);
   }


   /**
    * get channel data by channel locator.
    * @param cl ChannelLocator
    * @return TimeSeries
    */
   public TimeSeries getTimeSeries(ChannelLocator cl)
   {
       return (TimeSeries)tbl.get(cl);
   }

   /**
    *
    * @param chanOrder int
    * @param date Date
    * @param samples int
    * @return double[]
    */
   public double[] getSampData(int chanOrder, Date date, int samples)
   {
       return getSampData(chanOrder);
   }


   /**
    * component of the channel from the last letter of its channel code:
    * 1 for Z, 2 for E, 3 for N, -1 otherwise.
    */
   public int toComp(int chanOrder){
       int ret = -1;
       if(getChannelCode(chanOrder).endsWith("Z")){
           ret = 1;
       }else if(getChannelCode(chanOrder).endsWith("E")){
           ret = 2;
       }else if(getChannelCode(chanOrder).endsWith("N")){
           ret = 3;
       }
       return ret;
   }

    public void clipEvtData(int begCutTime, int cutLength) {
    }

   private void checkChannelOrder(int chanOrder)
   {
        if ((chanOrder >= TCN) || (chanOrder < 0))
        throw new IllegalArgumentException("channal order exceed!");
   }

   /**
    *
    * @param networkCode String
    * @param stationCode String
    * @param auxId String
    * @param channelCode String
    * @return int
    */
   private int chanOrder(String networkCode,
                         String stationCode,
                         String auxId,
                         String channelCode){
       ListIterator itr = list.listIterator();
       while(itr.hasNext()){
           TimeSeries chanData = (TimeSeries)itr.next();
           if(chanData.getNetworkCode().equals(networkCode) &&
              chanData.getStationCode().equals(stationCode) &&
              chanData.getAuxId().equals(auxId) &&
              chanData.getChannelCode().equals(channelCode)){
               return itr.previousIndex();
           }
       }
       return -1;
   }

   /**
    *
    * @param chanOrder int
    * @return Date
    */
   public Date getArrivalTime(int chanOrder)
   { return getTimeSeries(chanOrder).getArrivalTime();}

   /**
    *
    * @param chanOrder int
    * @return double[]
    */
   public double[] getSampData(int chanOrder)
   { return getTimeSeries(chanOrder).getSampData();}

   /**
    *
    * @param chanOrder int
    * @return int
    */
   public int getSamples(int chanOrder)
   {
       return getTimeSeries(chanOrder).getSamples();
   }

   /**
    *
    * @param chanOrder int
    * @param newArrivalTime Date
    */
   public void setArrivalTime(int chanOrder, Date newArrivalTime)
   { getTimeSeries(chanOrder).setArrivalTime(newArrivalTime);}

   /**
    *
    * @param chanOrder int
    * @param newSampData double[]
    */
   public void setSampData(int chanOrder, double[] newSampData)
   { getTimeSeries(chanOrder).setSampData(newSampData);}

   /**
    *
    * @param chanOrder int
    * @return String
    */
   public String getNetworkCode(int chanOrder)
   {
       return getTimeSeries(chanOrder).getNetworkCode();
   }

    /**
     *
     * @param chanOrder int
     * @return String
     */
    public String getStationCode(int chanOrder)
   { return getTimeSeries(chanOrder).getStationCode(); }


   public String getAuxId(int chanOrder){
       return getTimeSeries(chanOrder).getAuxId();
   }

    public ChannelLocator getChannelLocator(int chanOrder)
    {
        ChannelLocator cl = new ChannelLocator();
        cl.setChannelLocator(getNetworkCode(chanOrder),
		                     getStationCode(chanOrder),
		                     getAuxId(chanOrder),
		                     getChannelCode(chanOrder));
        return cl;
   }


   /**
    *
    * @param chanOrder int
    * @return String
    */
   public String getStationType(int chanOrder)
   { return getTimeSeries(chanOrder).getStationType();}

   /**
    *
    * @param chanOrder int
    * @return int
    */
   public int  getChannelComp(int chanOrder)
   { return getTimeSeries(chanOrder).getChannelComp();}

   /**
    *
    * @param chanOrder int
    * @return String
    */
   public String  getChannelCode(int chanOrder)
   { return getTimeSeries(chanOrder).getChannelCode();}

   /**
    *
    * @param chanOrder int
    * @return Location
    */
   public Location  getStationLocation(int chanOrder)
   {
       return getTimeSeries(chanOrder).getStationLocation();
   }

   /**
    *
    * @param chanOrder int
    * @return String
    */
   public String getCoordSys(int chanOrder)
   {
       return getTimeSeries(chanOrder).getCoordSys();
   }

   /**
    *
    * @param chanOrder int
    * @return String
    */
   public String getInstrumentType(int chanOrder)
   {
       return getTimeSeries(chanOrder).getInstrumentType();
   }

   /**
    *
    * @param chanOrder int
    * @return double
    */
   public double getHAng(int chanOrder)
   { return getTimeSeries(chanOrder).getHAng(); }
   /**
    *
    * @param chanOrder int
    * @return double
    */
   public double getVAng(int chanOrder)
   { return getTimeSeries(chanOrder).getVAng(); }
   /**
    *
    * @param chanOrder int
    * @return double
    */
   public double getSampleRate(int chanOrder)
   {
       return getTimeSeries(chanOrder).getSampleRate();
   }

   /**
    *
    * @param chanOrder int
    * @param newNetworkCode String
    */
   public void setNetworkCode(int chanOrder, String newNetworkCode)
   {
       getTimeSeries(chanOrder).setNetworkCode(newNetworkCode);
   }

    /**
    *
    * @param chanOrder int
    * @param newStationCode String
    */
   public void setStationCode(int chanOrder, String newStationCode)
   {
       getTimeSeries(chanOrder).setStationCode(newStationCode);
   }

   /**
    *
    * @param chanOrder int
    * @param newStationType String
    */
   public void setStationType(int chanOrder, String newStationType)
   { getTimeSeries(chanOrder).setStationType(newStationType);}

   public void setAuxId(int chanOrder, String newAuxId){
       getTimeSeries(chanOrder).setAuxId(newAuxId);
   }
   /**
    *
    * @param chanOrder int
    * @param newChannelComp int
    */
   public void setChannelComp(int chanOrder, int newChannelComp)
   { getTimeSeries(chanOrder).setChannelComp(newChannelComp);}

   /**
     *
     * @param chanOrder int
     * @param newChannelCode String
     */
    public void setChannelCode(int chanOrder, String newChannelCode)
    { getTimeSeries(chanOrder).setChannelCode(newChannelCode);}

   /**
    *
    * @param chanOrder int
    * @param newInstrumentType String
    */
   public void setInstrumentType(int chanOrder, String newInstrumentType)
   { getTimeSeries(chanOrder).setInstrumentType(newInstrumentType);}

   /**
    *
    * @param chanOrder int
    * @param newStationlocation Location
    */
   public void setStationLocation(int chanOrder, Location newStationlocation)
   {
       getTimeSeries(chanOrder).setStationLocation(newStationlocation);
   }


   /**
    *
    * @param chanOrder int
    * @param newCoordSys String
    */
   public void setCoordSys(int chanOrder,String newCoordSys)
   {
       getTimeSeries(chanOrder).setCoordSys(newCoordSys);
   }

   /**
    *
    * @param chanOrder int
    * @param newHAng double
    */
   public void setHAng(int chanOrder, double newHAng)
   { getTimeSeries(chanOrder).setHAng(newHAng);}

   /**
    *
    * @param chanOrder int
    * @param newVAng double
    */
   public void setVAng(int chanOrder, double newVAng)
   { getTimeSeries(chanOrder).setVAng(newVAng);}

   /**
    *
    * @param chanOrder int
    * @param newSampleRate double
    */
   public void setSampleRate(int chanOrder, double newSampleRate)
   { getTimeSeries(chanOrder).setSampleRate(newSampleRate);}


   /**
    *
    * @param chanOrder int
    * @return double
    */
   public double getCalibFactor(int chanOrder)
   { return getTimeSeries(chanOrder).getCalibFactor();}

   /**
    *
    * @param chanOrder int
    * @return double
    */
   public double getCalper(int chanOrder)
   { return getTimeSeries(chanOrder).getCalper();}

   /**
    *
    * @param chanOrder int
    * @return double
    */
   public double getScaleFactor(int chanOrder)
   { return getTimeSeries(chanOrder).getScaleFactor();}

   /**
    *
    * @param chanOrder int
    * @return Complex[]
    */
   public Complex[] getZero(int chanOrder)
   { return getTimeSeries(chanOrder).getZero();}

   /**
    *
    * @param chanOrder int
    * @return Complex[]
    */
   public Complex[] getPole(int chanOrder)
   { return getTimeSeries(chanOrder).getPole();}

   /**
    *
    * @param chanOrder int
    * @return int
    */
   public int getZeroNum(int chanOrder)
   { return getTimeSeries(chanOrder).getZeroNum();}

   /**
    *
    * @param chanOrder int
    * @return int
    */
   public int getPoleNum(int chanOrder)
   { return getTimeSeries(chanOrder).getPoleNum();}

   /**
    *
    * @param chanOrder int
    * @param newCalibFactor double
    */
   public void setCalibFactor(int chanOrder,double newCalibFactor)
   { getTimeSeries(chanOrder).setCalibFactor(newCalibFactor);}

   /**
    *
    * @param chanOrder int
    * @param newCalper double
    */
   public void setCalper(int chanOrder,double newCalper)
   { getTimeSeries(chanOrder).setCalper(newCalper);}

   /**
    *
    * @param chanOrder int
    * @param newScaleFactor double
    */
   public void setScaleFactor(int chanOrder,double newScaleFactor)
   { getTimeSeries(chanOrder).setScaleFactor(newScaleFactor);}

   /**
    *
    * @param chanOrder int
    * @param newZero Complex[]
    */
   public void setZero(int chanOrder,Complex[] newZero)
   { getTimeSeries(chanOrder).setZero(newZero);}

   /**
    *
    * @param chanOrder int
    * @param newPole Complex[]
    */
   public void setPole(int chanOrder,Complex[] newPole)
   { getTimeSeries(chanOrder).setPole(newPole);}

   /**
    *
    * @param chanOrder int
    * @param newOriginalType int
    */
   public void setOriginalType(int chanOrder, int newOriginalType)
   { getTimeSeries(chanOrder).setOriginalType(newOriginalType);}

    /**
    *
    * @param chanOrder int
    * @return int
    */
   public int getOriginalType(int chanOrder)
   {  return getTimeSeries(chanOrder).getOriginalType();}

    /**
    *
    * @param chanOrder int
    * @return Vector
    */
   public Vector getPhases(int chanOrder)
   {
       return getTimeSeries(chanOrder).getPhases();
   }

   /**
    *
    * @param chanOrder int
    * @param phases Vector
    */
   public void setPhases(int chanOrder,Vector phases)
   {
       getTimeSeries(chanOrder).setPhases(phases);
   }

}
