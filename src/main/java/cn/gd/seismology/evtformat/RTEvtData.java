/*
 * Loads the channel metadata and waveforms of an event into the inherited channel list.
 * readEvtFile checks the first line of a listing against RTEvtData_ID. It then loads the file
 * named by each later line through RTStreamManager and hands the collected channels to
 * setTimeSeries. Station and response settings come from an XML station profile or a whitespace
 * ASCII file, each channel becoming an RTOneChannelData with no samples.
 * writeEventHeadInfoConfigurationFile stores these as a gzip Java-serialized file, which
 * readEventHeadInfoConfigurationFile restores in the same order. generateRtsCfg chains a text read
 * with that write.
 */
package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import cn.gd.seismology.config.StationProfile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The class stores the data for an EVT. Each EVT is composed of three
 * parts: (a) static station infomation (b) event head information (c)RTStreamData.
 * 
*/
public  class RTEvtData extends EvtData
{

    public static final String cvsid = "$Id: RTEvtData.java,v 1.9 2003/11/04 13:38:02 dev Exp $";


    /**
     * Returns true only when at least one channel file was loaded. It returns false for an empty
     * listing, when no channel could be loaded, or when an I/O, tokenizer or class error was
     * caught; caught errors are printed, not rethrown.
     */
    public boolean readEvtFile(String fileName){

    	boolean ret=false;

    	try{
    //// Create an input stream.
    	BufferedReader reader=new BufferedReader (new FileReader(fileName));
    	// Names in the listing are resolved against the listing's own folder: "/data/ev/a.wfdisc"
    	// gives the prefix "/data/ev/". With no parent, the names are used as written.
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
    	// The header must match RTEvtData_ID exactly; the line is not trimmed first.
    	if(!lineStr.equals(RTEvtData_ID)){
    		reader.close();
    		throw new UnsupportedEventFormat("RTEvtData waveform discription file format error");
    	}
    	while((lineStr=reader.readLine())!=null){
    		// Only the first token of each line is used. A blank line makes nextToken throw
    		// NoSuchElementException, which ends the read with false even if channels were already
    		// collected.
    		StringTokenizer st=new StringTokenizer(lineStr);
     		String fullName = parent+st.nextToken();
    		 RTOneChannelData rtOneChannelData = rtStreamManager.readTimeSeries(fullName);
    		// Channel files that cannot be read are reported and skipped, so the remaining
    		// channels still load.
    		if(rtOneChannelData != null){
    			aList.add(rtOneChannelData);
    		} else {
    			System.out.println(fullName+"Not Found!");
    		}
    	}
    	// setTimeSeries is called only with a non-empty list.
    	if(aList.size()!=0){
    		// set time series get from stream
    		this.setTimeSeries(aList);
    		ret=true;
    	}

    	reader.close();
    	return ret;

    	}catch(IOException ioEx){
    		ioEx.printStackTrace();
    	}catch(NoSuchElementException noEx){
    		noEx.printStackTrace();
    	}catch(ClassNotFoundException cnfEx){
    		cnfEx.printStackTrace();
    	}
    	return ret;
    }

    /**
     * Writing and URL-based reading are not implemented here; these three methods return false.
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

    /**
     * Writes the station count, the channel count, then one station info and one response object
     * per channel in list order. The reader expects exactly this sequence. Returns false, after
     * printing the trace, on any IOException.
     */
    public boolean writeEventHeadInfoConfigurationFile(String fname){

    //	  Write the EventHeadInfoConfigurationFile using java serialized
    //	  technology...
    try
    {
     //// Create an output stream.
    	GZIPOutputStream gzipOut=new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(fname),4096));
    	ObjectOutputStream oos=new ObjectOutputStream(gzipOut);


    	// The reader loops getTCN() times over the pairs, so TCN has to equal the number of
    	// channels in the list or the restore fails.
    	oos.writeInt(this.getTSN());
    	oos.writeInt(this.getTCN());

    	ListIterator itr=list.listIterator();
     	while(itr.hasNext()){
     		RTOneChannelData chanData=(RTOneChannelData)itr.next();
    		oos.writeObject(chanData.getStationInfo());
    		oos.writeObject(chanData.getResponseInfo());
     	}

    //	 Write out the object to the file .
    	oos.flush();

    //	 Clean up by closing the stream.
    	oos.close();
    	gzipOut.close();
    	return true;

    }
    catch(IOException ioEx) {
    	ioEx.printStackTrace();
    	return false;
    }
    }

    /**
     * Parses the profile and appends one metadata-only channel per profile channel to the list,
     * which is not cleared first. It sets the centre coordinates, with the altitude multiplied by
     * 1000. Parse errors propagate to the caller.
     */
    public void  readXmlConfigurationFile(String xmlFile) throws Exception{
    	StationProfile sp = new StationProfile();
    	sp.parseNetwork(new FileInputStream(xmlFile));
    	clat = sp.getClat();
    	clon = sp.getClon();
    	calt = sp.getCalt()*1000.0;
        RTStationInfo rtSI = new RTStationInfo();
        RTResponse rtRsp = new RTResponse();
        // TSN is the profile's station count. TCN restarts at zero and is incremented for each
        // appended channel, so it counts the channels added by this call.
        TSN =sp.getNStation();
        TCN = 0;
        StationProfile.Station st;
        StationProfile.Channel chns[];
        Vector stnList = sp.getStationList();
        String stn;
        // Stations are visited in the profile's list order, and within each station channels
        // follow getAllChannel order.
        for(int i=0;i<stnList.size();i++){
          stn = (String)stnList.get(i);
          st = sp.getStation(stn);
          chns = sp.getAllChannel(stn);
          for(int j=0;j<chns.length;j++){
            rtSI = new RTStationInfo();
            rtRsp = new RTResponse();
            rtSI.setNetworkCode(st.getNet());
            rtSI.setStationCode(st.getSta());
            rtSI.setAuxId(chns[j].getLocID());
            rtSI.setChannelCode(chns[j].getCha());
            rtSI.setStationType(st.getStaType());
            rtSI.setCoordSys(st.getCoordsys());
            rtSI.setInstrumentType(st.getMtype());
            rtSI.setStationLocation(new Location(st.getLat(),st.getLon(),st.getElev()));
            rtSI.setSampleRate(chns[j].getSampleRate());
            rtSI.setHAng(chns[j].getHang());
            rtSI.setVAng(chns[j].getVang());
            // Every channel records how many channels its station has, e.g. 3 for a
            // three-component station.
            rtSI.setChannelComp(chns.length);

            rtRsp.setCalibFactor(chns[j].getTranFun().getSensitivity());
            rtRsp.setCalper(chns[j].getTranFun().getCalper());
            rtRsp.setScaleFactor(chns[j].getTranFun().getSfactor());
            int zeroNum = chns[j].getTranFun().getNzero();
            int poleNum = chns[j].getTranFun().getNpole();
            Complex[] zero= new Complex[zeroNum];
            Complex[] pole= new Complex[poleNum];
            // Zeros and poles are stored as text of real/imaginary pairs. With Nzero=2, "0 0 0 0"
            // gives two zeros at the origin. Too few tokens throws NoSuchElementException to the
            // caller.
            StringTokenizer strt = new StringTokenizer(chns[j].getTranFun().getZero()," \t\r\n");
            for(int k=0; k<zeroNum; k++){
              zero[k] = new Complex(Double.parseDouble(strt.nextToken()),Double.parseDouble(strt.nextToken()));
            }
            strt= new StringTokenizer(chns[j].getTranFun().getPole()," \t\r\n");
            for(int k=0; k<poleNum; k++){
              pole[k] = new Complex(Double.parseDouble(strt.nextToken()),Double.parseDouble(strt.nextToken()));
            }
            rtRsp.setZero(zero);
            rtRsp.setPole(pole);
            // original type by input units: 1 velocity, 0 displacement, 2 other
            if( chns[j].getTranFun().getIunits().equals("um/s") )
              rtRsp.setOriginalType(1);
            else if( chns[j].getTranFun().getIunits().equals("um") )
              rtRsp.setOriginalType(0);
            else
              rtRsp.setOriginalType(2);
            // Arrival time and samples stay null; these entries carry only metadata.
            list.add(new RTOneChannelData(rtSI,   rtRsp,null,null));
            TCN++;
          }
        }
    }

    /**
     * Expects a header line "TSN TCN" followed by one line per channel. TCN comes from the header
     * and is not checked against the number of lines. Parse errors propagate, and the reader is
     * closed in the finally block.
     */
    public void readASCConfigurationFile(String fname) throws Exception{

    	BufferedReader reader=new BufferedReader (new FileReader(fname));
    	try {
        RTStationInfo rtSI = new RTStationInfo();
        RTResponse rtRsp = new RTResponse();
        String lineStr = reader.readLine();
        StringTokenizer st = new StringTokenizer(lineStr);
        TSN =Integer.parseInt(st.nextToken());
        TCN = Integer.parseInt(st.nextToken());
        while((lineStr=reader.readLine())!=null) {
          rtSI = new RTStationInfo();
          rtRsp = new RTResponse();

           // Field order: network, station, auxId, channel, stationType, coordSys, instrumentType,
           // lat, lon, elevation, sampleRate, hAng, vAng, channelComp, calib, calper, scale,
           // nzero, npole, the zero pairs, the pole pairs, then originalType. E.g. nzero=2 and
           // npole=3 need 4 and then 6 numbers before the type.
           st = new StringTokenizer(lineStr);
           rtSI.setNetworkCode(st.nextToken());
           rtSI.setStationCode(st.nextToken());
           rtSI.setAuxId(st.nextToken());
           rtSI.setChannelCode(st.nextToken());
           rtSI.setStationType(st.nextToken());
           rtSI.setCoordSys(st.nextToken());
           rtSI.setInstrumentType(st.nextToken());
           double lat = Double.parseDouble(st.nextToken());
           double lon = Double.parseDouble(st.nextToken());
           double ele = Double.parseDouble(st.nextToken());
           rtSI.setStationLocation(new Location(lat, lon));
           rtSI.setSampleRate(Double.parseDouble(st.nextToken()));
           rtSI.setHAng(Double.parseDouble(st.nextToken()));
           rtSI.setVAng(Double.parseDouble(st.nextToken()));
           rtSI.setChannelComp(Integer.parseInt(st.nextToken()));

           rtRsp.setCalibFactor(Double.parseDouble(st.nextToken()));
           rtRsp.setCalper(Double.parseDouble(st.nextToken()));
           rtRsp.setScaleFactor(Double.parseDouble(st.nextToken()));
           int zeroNum = Integer.parseInt(st.nextToken());
           int poleNum = Integer.parseInt(st.nextToken());
           Complex[] zero= new Complex[zeroNum];
           Complex[] pole= new Complex[poleNum];
           for(int i=0; i<zeroNum; i++){
             zero[i] = new Complex(Double.parseDouble(st.nextToken()),Double.parseDouble(st.nextToken()));
           }
           for(int i=0; i<poleNum; i++){
             pole[i] = new Complex(Double.parseDouble(st.nextToken()),Double.parseDouble(st.nextToken()));
           }
           rtRsp.setZero(zero);
           rtRsp.setPole(pole);
           // The type code is taken as written, using the same codes the XML reader assigns from
           // input units.
           rtRsp.setOriginalType(Integer.parseInt(st.nextToken()));
           list.add(new RTOneChannelData(rtSI,   rtRsp,null,null));
        }
    	} finally {
    		reader.close();
    	}

    }


    /**
     * Restores what writeEventHeadInfoConfigurationFile wrote, appending TCN channels with no
     * arrival time or samples. Any exception returns false, and by then TSN, TCN and some channels
     * may already have been set.
     */
    public boolean readEventHeadInfoConfigurationFile(String fname){

    		try
    		{
     //// Create an input stream.
    		GZIPInputStream gzipIn=new GZIPInputStream(new FileInputStream(fname));
    		// Each class in the stream is checked by isEventHeadClass before it is loaded. A
    		// rejected name raises InvalidClassException, which ends the read with false.
    		ObjectInputStream ois=new ObjectInputStream(gzipIn){
    			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    				if(!isEventHeadClass(desc.getName()))
    					throw new InvalidClassException(desc.getName(), "unexpected class in event head file");
    				return super.resolveClass(desc);
    			}
    		};

    		TSN=ois.readInt();
    		TCN=ois.readInt();
    		// Reads station info before response for each channel, matching the write order.
    		for(int i=0; i<TCN ; i++){
    		list.add(new RTOneChannelData( (RTStationInfo)ois.readObject(),
    										(RTResponse)ois.readObject() ,
    										(Date)null,(double[])null) );
    		}

//	 Clean up by closing the input stream.
    	ois.close();
    	gzipIn.close();
    	return true;
    	}catch(Exception ex){
    		ex.printStackTrace();
    		return false;
    	}

    }

    /**
     * Accepts array descriptors (which start with "["), this project's packages, JSci (the Complex
     * zeros and poles) and the java.lang and java.util packages.
     */
    private static boolean isEventHeadClass(String name){
    	return name.startsWith("[")
    		|| name.startsWith("cn.gd.seismology.")
    		|| name.startsWith("JSci.")
    		|| name.startsWith("java.lang.")
    		|| name.startsWith("java.util.");
    }

    /**
     * After a successful read, prints one line per channel: locator, sample rate, arrival time and
     * sample count.
     */
    public void testReadEvtFile(String fname)
    {
        if(!readEvtFile(fname)){
            System.out.println(fname+" not read");
            return;
        }
        // one line a channel: what was read
        for(int i=0;i<getTCN();i++)
            System.out.println(getChannelLocator(i)+"\t"+getTimeSeries(i).getSampleRate()+" sps\t"
                +getArrivalTime(i)+"\t"+getSamples(i)+" samples");
    }

    /**
     * Works on a fresh instance, not on this one. A case-sensitive ".xml" suffix selects the XML
     * parser; any other name is read as ASCII.
     */
    public void generateRtsCfg(String txtFile,String srFile)
    throws Exception
    {
      RTEvtData rtEvtData=new RTEvtData();
      if( txtFile.endsWith(".xml") )
        rtEvtData.readXmlConfigurationFile(txtFile);
      else
       rtEvtData.readASCConfigurationFile(txtFile);
      rtEvtData.writeEventHeadInfoConfigurationFile(srFile);
    }

    public static void main(String[] args) throws Exception
    {
      // Exactly one argument, the listing file, is required; otherwise the program exits with
      // status -1.
      if(args.length!=1){
          System.err.println("Usage: java  cn.gd.seismology.evtformat.RTEvtData wfdisc_file");
          System.exit(-1);
        }
        RTEvtData rtEvtData=new RTEvtData();
        rtEvtData.testReadEvtFile(args[0]);
    }


}
