/*
 * Keeps, per station code, a bounded in-memory queue of raw MiniSEED record bytes keyed by
 * sequence number, all held in one static table. Stations come from configuration via init or are
 * created on the first record by addMiniSeedRecord, up to 256. Records are stored wrapped in
 * Element and rebuilt into GenericMiniSeedRecord on every read. Lookups go by sequence number or
 * by queue index, with index 0 and size-1 used as the oldest and newest ends. The time and gap
 * queries combine both kinds of lookup.
 */
package cn.gd.seismology.liss.server;

import cn.gd.util.QueueAddElementEventListener;
import cn.gd.util.SynchronizedFixHashQueue;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** This class buffer the waveform data by station.
 */
public class LissBufferManager {
	public static final String cvsid="$Id: LissBufferManager.java,v 1.10 2004/02/08 06:13:34 devuser Exp $";
	/**
	 * This Hashtable will contain all the LissBuffer keyed by station code.
	 */
	private static Hashtable bufferTable=new Hashtable(10);

	/** Max buffer length in memory. */
	private static int maxBufferLength=360;

	private static final int maxStationNumber=256;

	private LissBufferManager(){}
	/** Read buffer length and station codes from the server properties. */
	public static void init(){
		try {
			// A missing key gives the default 16; the initial 360 applies only if init is never
			// called.
			maxBufferLength=Integer.parseInt(LissServerProperties.getProperty("System.maxQueueLengthInMemory","16"));
		}catch(NumberFormatException nfEx){
			System.err.println("Error: System.maxQueueLengthInMemory should set Integer");
			System.err.println("  Use default: 16");
			maxBufferLength=16;
		}
		String stns=LissServerProperties.getProperty("System.station");
		if(stns==null){
			System.err.println("Please set System.station in Server.properties");
			// Without a station list the whole JVM exits.
			System.exit(-1);
		}
		// Codes are colon-separated, so "AAA:BBB" creates two buffers; empty tokens are skipped.
		StringTokenizer st=new StringTokenizer(stns,":");
		while(st.hasMoreTokens())
			addLissBuffer(st.nextToken());
	}

	public static void init(String[] stationCode,int newMaxBufferLength){
		// Set before the buffers are added so that they take the new length.
		maxBufferLength=newMaxBufferLength;
		for(int i=0;i<stationCode.length;i++) addLissBuffer(stationCode[i]);
	}
	public static int getMaxBufferLength() { return maxBufferLength; }

	public static void init(String[] stationCode){
		for(int i=0;i<stationCode.length;i++)
			addLissBuffer(stationCode[i]);
	}

	public static String[] getAllStationCode(){
		Enumeration keys=bufferTable.keys();
		// The order follows Hashtable enumeration, not insertion order.
		String[] stationCode=new String[bufferTable.size()];
		int i=0;
		while(keys.hasMoreElements())
			stationCode[i++]=(String)keys.nextElement();
		return stationCode;
	}

	/**
	 * Add a new buffer.
	 */
	public static void addLissBuffer(String stationCode){
		addLissBuffer(stationCode,maxBufferLength);
	}
	/**
	 * Add a new buffer.
	 */
	public static void addLissBuffer(String stationCode,int bufferLength){
		SynchronizedFixHashQueue sfixQueue=
			new SynchronizedFixHashQueue(bufferLength,stationCode);
		// Re-adding an existing code replaces its queue, so records held by the old queue are no
		// longer reachable.
		bufferTable.put(stationCode,sfixQueue);
	}
	/**
	 * Remove a buffer from bufferTable with key stationCode.
	 */
	public static void remove(String stationCode){
		bufferTable.remove(stationCode);
	}
	/**
	 * Return true while the station is collected and buffered in memory.
	 */
	public static boolean isExist(String stationCode){
		return bufferTable.get(stationCode)!=null;
	}


	

	/**
	 * Add a MiniSeedRecord to buffer.
	 */
	public static void addMiniSeedRecord(GenericMiniSeedRecord gmsr){
		if(gmsr==null) return;
		String stationCode=gmsr.getStation();
		
		String sequenceNumber=gmsr.getSequenceNumber();
		SynchronizedFixHashQueue sfixQueue=
			(SynchronizedFixHashQueue)bufferTable.get(stationCode);
		// Unknown stations get a buffer automatically until 256 exist; after that, records from
		// new stations are dropped without notice.
		if(sfixQueue==null&&(bufferTable.size()<maxStationNumber)){
				sfixQueue=new SynchronizedFixHashQueue(maxBufferLength,stationCode);
				bufferTable.put(stationCode,sfixQueue);
		}
		if(sfixQueue==null) return;
		sfixQueue.addBack(sequenceNumber, new Element(gmsr.getBytes()));
		// Sent traffic is estimated as record length times listener count, so a 512-byte record
		// with 3 listeners adds 1536.
		NetworkTrafficManager.getNetworkTrafficManager().addSendBytes(gmsr.getBytes().length * sfixQueue.getListenerCount());
	}
	/**
	 * Insert a MiniSeedRecord to buffer.
	 */
	public static void insertMiniSeedRecord(GenericMiniSeedRecord gmsr){
		if(gmsr==null) return;
		String stationCode=gmsr.getStation();
		String sequenceNumber=gmsr.getSequenceNumber();
		SynchronizedFixHashQueue sfixQueue=
			(SynchronizedFixHashQueue)bufferTable.get(stationCode);
		// Unlike addMiniSeedRecord, no buffer is created here; the station must already have one.
		sfixQueue.insert(sequenceNumber,new Element(gmsr.getBytes()));
	}

	/**
	 * Get a GenericMiniSeedRecord from buffer.
	 */
	public static GenericMiniSeedRecord
			getMiniSeedRecord(String stationCode,String sequenceNumber){
		SynchronizedFixHashQueue sfixQueue=
			(SynchronizedFixHashQueue)bufferTable.get(stationCode);
		if(sfixQueue==null) return null;
		Object obj=sfixQueue.at(sequenceNumber);
		if(obj==null) return null;
		// Every read parses the stored bytes into a new record object.
		return GenericMiniSeedRecord.buildMiniSeedRecord(((Element)obj).bytes);
	}
	/**
	 * Get a GenericMiniSeedRecord from buffer by its index.
	 */
	public static GenericMiniSeedRecord getMiniSeedRecord(String stationCode,int index){
		SynchronizedFixHashQueue sfixQueue=
			(SynchronizedFixHashQueue)bufferTable.get(stationCode);
		if(sfixQueue==null) return null;
		Object obj=sfixQueue.at(index);
		if(obj==null) return null;
		return GenericMiniSeedRecord.buildMiniSeedRecord(((Element)obj).bytes);
	}
	
	
	/**
	 * Get current buffer size by station code
	 */
	public static int getSize(String stationCode){
		SynchronizedFixHashQueue sfixQueue=(SynchronizedFixHashQueue)bufferTable.get(stationCode);
		// -1 marks an unknown station, which keeps it apart from an empty buffer of size 0.
		if(sfixQueue==null) return -1;
		return sfixQueue.getSize();
	}
	
	/**
	 * Get current sequenceNumber by timestamp
	 */
	public static String getSeqNumber(String stationCode,TimeStamp ts){
		SynchronizedFixHashQueue sfixQueue=(SynchronizedFixHashQueue)bufferTable.get(stationCode);
		if(sfixQueue==null) return null;
		
		GenericMiniSeedRecord gmsr0=getMiniSeedRecord(stationCode,0);
		GenericMiniSeedRecord gmsr1=getMiniSeedRecord(stationCode,getSize(stationCode)-1);
		if(gmsr0==null || gmsr1==null) return null;
		
		// Returns null when ts lies before the start of the record at index 0 or after the start
		// of the record at size-1.
		if(gmsr0.getStartTime().after(ts) || gmsr1.getStartTime().before(ts)) return null;
		String seqNumber0=gmsr0.getSequenceNumber();
		String seqNumber1=gmsr1.getSequenceNumber();
		GenericMiniSeedRecord gmsrS=null;
		// Walks sequence numbers forward from the first record and skips numbers that are not
		// buffered. It returns the first record whose start is strictly after ts; with starts at
		// 10:00:00, 10:00:10 and 10:00:20 and ts 10:00:05, it returns the second record's number.
		while(!seqNumber0.equals(seqNumber1)){
			gmsrS=getMiniSeedRecord(stationCode,seqNumber0);
			if(gmsrS!=null){
				if(ts.before(gmsrS.getStartTime())) return seqNumber0;
			}
			seqNumber0=GenericMiniSeedRecord.getNextSeqNumber(seqNumber0);
		}
		if(ts.before(gmsr1.getStartTime())) return seqNumber1;
		return null;
	}
	
	
	/**
	 * Get Lost info
	 */
	public static String getLostInfo(String stationCode){
		int size=getSize(stationCode);
		StringBuffer sbuf=new StringBuffer(8192);
		// get newest msr
		GenericMiniSeedRecord gmsr=getMiniSeedRecord(stationCode,size-1);
		// An unknown station gives an empty string.
		if(gmsr==null) return "";
		// get newest msr sequence number
		int seqNum=0;
		String seqStr=null;
		try{
			seqNum=Integer.parseInt(gmsr.getSequenceNumber());
		}catch(NumberFormatException nfEx){}

		DecimalFormat fmt=new DecimalFormat("000000");
		int minSeqNum=0;

		// Each buffered record is compared with the next newer one, and every sequence number
		// strictly between them that is not in the buffer is listed. Newest 000105 and older
		// 000101, with only 000103 between them present, give 000104 then 000102. Indices below
		// size/64 are not scanned, so with 640 records the scan stops at index 10.
		for(int i=size-2 ;i>=size/64;i--){
			gmsr=getMiniSeedRecord(stationCode,i);
			try{
				// A number that fails to parse leaves the previous value in place.
				minSeqNum=Integer.parseInt(gmsr.getSequenceNumber());
			}catch(NumberFormatException nfEx){}
			// Counting down wraps modulo 1000000, so 000000 steps to 999999.
			int j=(seqNum-1+1000000)%1000000;
			while(j>minSeqNum){
				seqStr=fmt.format(j);
				gmsr=getMiniSeedRecord(stationCode, seqStr);
				if(gmsr==null)
					sbuf.append(seqStr+"\r\n");
				j=(j-1+1000000)%1000000;
			}
			seqNum=minSeqNum;
		}
		return sbuf.substring(0);
	}
	
	public static GenericMiniSeedRecord getNewest(String stationCode){
		// Index size-1; for an unknown station this becomes -2 and the missing queue returns null.
		return getMiniSeedRecord(stationCode,getSize(stationCode)-1);
	}
	
	public static GenericMiniSeedRecord getOldest(String stationCode){
		return getMiniSeedRecord(stationCode,0);
	}
	
	
	/**
	 * List every buffered record of a station.
	 */
	public static String printWaveFormInfo(String stationCode){
		SynchronizedFixHashQueue sfixQueue=(SynchronizedFixHashQueue)bufferTable.get(stationCode);
		if(sfixQueue==null) return null;
		StringBuffer sbuf=new StringBuffer(2048);
		int size=getSize(stationCode);
		for(int i=0;i<size;i++){
			GenericMiniSeedRecord gmsr=getMiniSeedRecord(stationCode,i);
			// One line per record, in index order, using the record's own toString.
			sbuf.append(gmsr+"\r\n");
		}
		return sbuf.substring(0);
	}

	public static void addQueueAddElementEventListener(String stationCode,QueueAddElementEventListener listener){
		SynchronizedFixHashQueue sfixQueue=(SynchronizedFixHashQueue)bufferTable.get(stationCode);
		// The station must already have a buffer; the listeners added here are the count used in
		// addMiniSeedRecord.
		sfixQueue.addQueueAddElementEventListener(listener);
	}
	public static void removeQueueAddElementEventListener(String stationCode,QueueAddElementEventListener listener){
		SynchronizedFixHashQueue sfixQueue=(SynchronizedFixHashQueue)bufferTable.get(stationCode);
		sfixQueue.removeQueueAddElementEventListener(listener);
	}

	/**
	 * Wraps raw record bytes and orders them by end time, then by station code. compareTo returns
	 * -1 for a non-Element argument or bytes that do not parse.
	 */
	public static class Element implements Comparable{
		/**
		 * The array is held as given, not copied.
		 */
		byte[] bytes=null;

		Element(byte[] bytes){
			this.bytes=bytes;
		}
		public byte[] getBytes(){return bytes;}
		/**
		 * Compare by endtime and then by station name
		 */
		public int compareTo(Object obj){
			if(!(obj instanceof Element)) return -1;
			GenericMiniSeedRecord thisObj=GenericMiniSeedRecord.buildMiniSeedRecord(this.bytes);
			GenericMiniSeedRecord gmsrObj=GenericMiniSeedRecord.buildMiniSeedRecord(((Element)obj).bytes);
			if(thisObj==null || gmsrObj==null) return -1;

			Timestamp thisObjEndTime=thisObj.getEndTime();
			Timestamp gmsrObjEndTime=gmsrObj.getEndTime();
			if(thisObjEndTime.after(gmsrObjEndTime))
				return 1;
			else if(thisObjEndTime.before(gmsrObjEndTime))
				return -1;
			else
				return thisObj.getStation().compareTo(gmsrObj.getStation());
		}
	}
	
}
