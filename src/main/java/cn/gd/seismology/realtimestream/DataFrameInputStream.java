/*
 * Reads a byte stream of seismic frames and turns each data frame into one DataFrame per component
 * channel. readDataFrame drives each step: it waits for buffered bytes, scans for the four-byte
 * sync pattern and parses the six-byte common header. By command code it then bit-decodes a
 * compressed block, reads a twelve-byte small header and fixed-width samples, or hands the frame
 * to CmdResponseManager. The header parsers fill shared fields (cmd, length, siteID, samps, chns,
 * totalFrameLength, second, flag) and the shared buffer that the later readers and decoders depend
 * on, so the steps must run in this order. A background thread can also write request frames to an
 * optional output stream.
 */
package cn.gd.seismology.realtimestream;

import cn.gd.io.BitInputStream;
import cn.gd.io.LittleEndianInputStream;
import cn.gd.seismology.ChannelLocator;
import cn.gd.seismology.realtimestream.edasframe.FrameParseException;
import cn.gd.seismology.realtimestream.edasframe.GenericDataFrame;
import cn.gd.seismology.realtimestream.edasframe.GenericFrame;
import cn.gd.seismology.realtimestream.edasframe.Rsp_2072_Frame;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Per-frame state lives in fields that each readDataFrame call overwrites, so values such as samps
 * or second describe only the most recently read frame.
 */
class DataFrameInputStream implements DataFrameInput{
	/**
	 * 类标识
	 */
	public static final String cvsid
		= "$Id: DataFrameInputStream.java,v 1.23 2004/10/21 02:56:00 dev Exp $";
	
	/**
	 * Command codes come from the second short of the common header; readDataFrame treats the
	 * first as compressed and the other four as uncompressed frames with a small header.
	 */
	private static final short CMD_DATA_FLAG_24_COMPRESS = 21964;
	private static final short CMD_DATA_FLAG_24_3_SR_01 = 21947;
	private static final short CMD_DATA_FLAG_24_3_SR_50 = 21930;
	private static final short CMD_DATA_FLAG_24_TDE = (short)-32640;
	private static final short CMD_DATA_FLAG_16_3_SR_50 = 21845;

	/**
	 * Component letters in channel order; index i of each decoded frame array maps to compCode[i],
	 * and the same letters prefix the SiteInfo keys.
	 */
	private static final String[] compCode = {"Z","E","N"};
	
	InputStream in;
	String comPort;
	
	private int samps;
	private int sampRate;
	private int chns;
	/**
	 * Compared against the unsigned values from in.read(); findFrameHead consumes these bytes
	 * without storing them in buffer, so buffer[0] is the first byte of the common header.
	 */
	private static final int[] frameHead = {191,19,151,116};
	private int headLen = frameHead.length;
	/**
	 * Span of header, samples and trailing checksum for the current frame; each header parse
	 * recomputes it, and it bounds both the reads and the checksum.
	 */
	private int totalFrameLength;			//STORE DATA BLOCK LEN
	private int commonHeaderLength = 6;		//Common header length
	private int compressHeaderLength = 10;	
	private int localCheckSumLen = 12;		//Small header length
	
	/**
	 * Ring of the last four bytes read, used by findFrameHead.
	 */
	private int[] head = new int[4];
	
	private short siteID;
	private short cmd;
	private short length;
	private int second;
	private byte flag;
	private byte localCheckSum;
	
	private byte[] chn1;
	private byte[] chn2;
	private byte[] chn3;
	private short checkSum;
	private byte[] buffer;
	/**
	 * Number of bytes in.available() must reach before hasEnoughData stops polling early.
	 */
	private int threshHold;
	
	private SiteInfo siteInfo = null;
	private TimeInfo timeInfo = null;
	
	/**
	 * Raw site id from the last header or 2072 response; it stays -1 until one is seen, which
	 * keeps requestNewDataFrame sending 1072 frames.
	 */
	private int origenal_site_id = -1;
	/**
	 * When non-null, validLocalCheckSum accepts every small header without checking it.
	 */
	private OutputStream req_os = null;
	private boolean blogLost = false;
	
	public void setLogLost(boolean bLogLost){
		blogLost = bLogLost;
	}
	
	public int get_origenal_site_id() {
		return origenal_site_id;
	}

	public DataFrameInputStream(InputStream in, String comPort, String[] chanDiscription){
		this.in = in;
		this.comPort = comPort;
	
		
		samps = 50;
		sampRate = 50;
		chns = 3;
		// Matches an uncompressed 24-bit frame of 50 samples on 3 channels: 2 + 450 + 12 = 464.
		totalFrameLength = 464;
		// (464 + 4) * 2 = 936 bytes, two frames including their four sync bytes each.
		threshHold = (totalFrameLength + 4)*2;
		// Headers cap length at 0x800, so a frame of up to 2054 bytes fits here.
		buffer = new byte[4096];
		
		siteInfo = new SiteInfo(chanDiscription);
		timeInfo = new TimeInfo(chanDiscription);
	}
	
	/**
	 * read a DatePackege
	 */
	public final DataFrame[] readDataFrame() throws IOException {
		// Failure paths return null after consuming whatever was read; the next call resumes
		// scanning for a sync pattern.
		if (hasEnoughData() == false) return null;
		
		if (findFrameHead() == false) return null;
		
		if (handleCommonHeader() == false) return null;
		//数据帧
		if(cmd == CMD_DATA_FLAG_24_COMPRESS){
			// Reads the time and payload, verifies the whole-frame checksum, then bit-decodes from
			// offset 10.
			if(handleCompressData() == false)
				return null;
			if (validCheckSum() == false)
				return null;
			DataFrame[] dfs = decompress(buffer, compressHeaderLength, length);
			if (dfs == null)
				return null;
			// The header leaves siteID below 2, so this holds only after decompress added 50 for a
			// set trigger bit; such frames are also passed on as a command response.
			if(siteID >= 50){
				try{
					CmdResponseManager.addCmdResponse(comPort, new GenericDataFrame(GenericFrame.buildGenericFrame(buffer,0)));
				}catch(FrameParseException fpEx){
					fpEx.printStackTrace();
				}
			}
			return dfs;
		}
		
		if (cmd == CMD_DATA_FLAG_24_3_SR_01  || cmd == CMD_DATA_FLAG_24_3_SR_50  || cmd == CMD_DATA_FLAG_24_TDE || cmd == CMD_DATA_FLAG_16_3_SR_50){
 			// Reads header bytes 6 to 11, completing the twelve-byte small header that
 			// validLocalCheckSum parses.
 			if (readSmallHeader() == false) return null;
 			
 			if (validLocalCheckSum() == false) return null;
 			
 			// samps is derived from length in fillUncompressSmallHeader; a negative count would
 			// fail the array allocation in decodeUncompressData.
 			if (samps < 0) return null;
 			
 			if (readDataAndCheckSum() == false) return null;
  			
  			if (validCheckSum() == false) return null;

			// The span starts at offset 12 and includes the two trailing checksum bytes, which
			// stay unread because decoding stops after chns * samps samples.
			return decodeUncompressData(buffer, localCheckSumLen, totalFrameLength-localCheckSumLen);
		}
		
		//命令AUI头帧
		handleCommandResponse();
			
		// Any other command is a command response; it is forwarded and no samples are returned.
		return null;
	}
	
	/**
	 * Reads one byte at a time. firstIdx is the slot just written, so slots firstIdx+1 to
	 * firstIdx+4 modulo 4 hold the bytes from oldest to newest. Example: once 191, 19, 151, 116
	 * land in slots 0 to 3, firstIdx is 3, and slots 0, 1, 2, 3 are compared in order and match.
	 * Returns false only at end of stream.
	 */
	private boolean findFrameHead() throws IOException {
		// Clearing the ring stops bytes from the previous search from completing a match.
		for (int i = 0; i < headLen; i++){
			head[i] = 0;
		}
		int firstIdx = 0;
		boolean found = false;
		int ret;
		while ((ret = in.read()) != -1) {
			head[firstIdx % headLen] = ret;
			for (int i = firstIdx; i < firstIdx + headLen; i++){
				if ( head[(i + 1) % headLen] != frameHead[i - firstIdx]){
					found = false;
					break;
				}else{
					found = true;
				}
			}
			if (found == true) break;
			firstIdx++;	firstIdx %= headLen;	
		}
			
		if (found == false){
			// siteID still holds the previous frame's value here, since no header has been read
			// yet.
			System.err.println(new java.util.Date() + ":\t" + siteInfo.getChannelLocator(siteID,"Z").getStationCode() + " has enough data to read, but I can't found Frame Header \"bf,13,97,74\".");
		}
		return found;
	}
		
	/**
	 * Polls in.available() about once per millisecond for at most 3000 polls, stopping early once
	 * threshHold bytes are buffered.
	 */
	private boolean hasEnoughData() throws IOException {
		int delay = 3000, count = 0, ac = 0;

		while(delay != 0){
			try{
				Thread.sleep(1);
			}catch(InterruptedException ex){};
			
			if ((ac = in.available()) >= threshHold){
				break;
			}else if (count ++ > 998){
				if(in.available() == 0){
					throw new IOException("Should have data available");
				}
			}
			delay --;
		}
		delay = 3000 - delay;
		
		// Returns true whether the threshold was met or the polls ran out; the exception above is
		// its only failure, and later reads simply block.
		return true;
	}
	
	/**
	 * Counts entries in the channel table, one per distinct component-and-location key.
	 */
	public int getTotalChannels(){
		return siteInfo.getChannalSize();
	}
	
	/**
	 * An IOException on close is ignored.
	 */
	public void close(){
		try{
			in.close();
		}catch(IOException ioEx){
		
		}
	}
		
	/***********************************************************************/
	/*  6 bytes in this function */
	/*******************************************************************/
	private boolean handleCommonHeader() throws IOException {
		//读取通用帧头到buffer去解析，一共6个字节
		readFully(buffer, 0, commonHeaderLength);
		// Three little-endian shorts: raw site id, command code and payload length.
		LittleEndianInputStream leIn = new LittleEndianInputStream(
										new ByteArrayInputStream(buffer,0,commonHeaderLength));
		
		
		origenal_site_id = leIn.readShort();
		int site_id_tmp = origenal_site_id;
		// Only the parity of the raw id is kept, e.g. raw 7 gives 1 and raw 4 gives 0; a negative
		// odd id gives -1.
		siteID = (short)(site_id_tmp % 2);
		cmd = leIn.readShort();
		length = leIn.readShort();
		/**
		 * Is here really a frame head?
		 */
		if (length > 0x800) {
			// Rejecting lengths above 0x800 (2048) keeps any frame inside the 4096-byte buffer;
			// the station name comes from the Z locator of siteID.
			System.err.println(new java.util.Date() + ":\tWARNING:\t" + siteInfo.getChannelLocator(siteID,"Z").getStationCode() 
									+ " Frame Length > 0x800, ignore this frame data!");
			return false;
		}
		if (length < 0) {
			System.err.println(new java.util.Date() + ":\tWARNING:\t" + siteInfo.getChannelLocator(siteID,"Z").getStationCode() 
									+ " Frame Length < 0, ignore this frame data!");
			return false;
		}
		// length counts everything after the common header, e.g. 458 gives 464.
		totalFrameLength = length + commonHeaderLength;
		
		leIn.close();
		
		return true;
	}
	
	/***********************************************************************/
	/*  6 bytes in this function */
	/*******************************************************************/
	private boolean readSmallHeader() throws IOException {
		//读取短帧头的后6个字节到buffer，短帧头一共12个字节
		readFully(buffer, commonHeaderLength, localCheckSumLen - commonHeaderLength);
		// Always true; a short stream shows up as an EOFException from readFully.
		return true;
	}
	
	/***********************************************************************/
	/*  短帧头12个字节相加，低8位为0说明校验正确 */
	/*  只有16位数据帧在校验失败时被丢弃，已设置请求输出流时不检查 */
	/*******************************************************************/
	private boolean validLocalCheckSum() throws IOException{
		//用ByteArrayInputStream读取buffer中的12个字节。
		ByteArrayInputStream bIn = new ByteArrayInputStream(buffer,0,localCheckSumLen);
		// Adds the twelve header bytes as unsigned values; the header passes when the low byte of
		// the sum is zero, e.g. a sum of 0x300.
		int localSum = 0;
		try{
			for (int i = 0; i < localCheckSumLen; i++){
				localSum += bIn.read();
			}
			bIn.close();
		}catch(IOException ex){
			ex.printStackTrace();
		}
		// Fields are parsed before the checksum decision, so the frame sizes are set even for
		// frames that fail it.
		fillUncompressSmallHeader();
		// With a request stream set, no small header is rejected.
		if(req_os != null)
			return true;
		if ((byte)(localSum & 0xff) != 0){
			// On a mismatch only 16-bit frames are dropped; the 24-bit kinds go on to the
			// whole-frame checksum.
			if ( cmd == CMD_DATA_FLAG_16_3_SR_50 ) {
				System.err.println(new java.util.Date() + ":\tDataFrameInputStream:\tlocal checksum fail");
				return false;
			}
		}
		return true;
	}
	
	/*******************************************************************************/
	/* 12 bytes in this function                                                   */ 
	/*                                                                             */
	/*******************************************************************************/
	private void fillUncompressSmallHeader() throws IOException {
		// Layout: site id, command and length as shorts, a four-byte time in seconds, a flag byte
		// and a checksum byte, all little-endian.
		LittleEndianInputStream leIn = new LittleEndianInputStream(
										new ByteArrayInputStream(buffer,0,localCheckSumLen));
		
		origenal_site_id = leIn.readShort();

		
		int site_id_tmp = origenal_site_id;
		// Parity as in handleCommonHeader; each of the four cases below replaces it.
		siteID = (short)(site_id_tmp % 2);
		cmd = leIn.readShort();
		length = leIn.readShort();
		second = leIn.readInt();
		
		flag = leIn.readByte();
		// Bit 0x10 marks a triggered frame; the flag itself keeps only its low three bits.
		boolean bTrigger = (flag & 0x10)!=0;
		flag &= 0x0f;
		flag &= 0x07;
		
		localCheckSum = leIn.readByte();

		leIn.close();
		
		//get unCompress small header
		switch(cmd){
		case CMD_DATA_FLAG_16_3_SR_50:
			this.chns = 3;
			// The sample area is length minus 8 (six more header bytes and the two-byte checksum),
			// e.g. length 308 gives 300 / 3 / 2 = 50 samples and a 314-byte frame.
			samps = (length-8)/chns/2;
			sampRate = samps;
			// A triggered frame maps to siteID 50, otherwise to 0.
			siteID = 0;
			if(bTrigger) siteID+=50;
			totalFrameLength = 2 + chns * samps * 2 + localCheckSumLen;
			break;
		case CMD_DATA_FLAG_24_TDE:
			// Uses the chns value already held, e.g. length 458 with 3 channels gives 450 / 3 / 3
			// = 50 samples and a 464-byte frame.
			samps = (length-8)/chns/3;
			sampRate = samps;
			totalFrameLength = 2 + chns * samps * 3 + localCheckSumLen;
			siteID = 0;
			if(bTrigger) siteID+=50;
			break;
		case CMD_DATA_FLAG_24_3_SR_50:
			samps = 50;
			sampRate = 50;
			chns = 3;
			siteID = 0;
			// siteID becomes 50 for a triggered frame or for raw site id 1; the count derived from
			// length below replaces the fixed 50 set above.
			if(bTrigger) siteID+=50;
			else{
				if(origenal_site_id == 0x1)
					siteID += 50;
			}
			samps = (length-8)/chns/3;
			sampRate = samps;
			totalFrameLength = 2 + chns * samps * 3 + localCheckSumLen;
			break;
		case CMD_DATA_FLAG_24_3_SR_01:
			// Fixed ten samples at 1 Hz under siteID 1 (51 when triggered), giving a 2 + 90 + 12 =
			// 104-byte frame whatever the length.
			samps = 10;
			sampRate = 1;
			chns = 3;
			siteID = 1;
			if(bTrigger) siteID+=50;
			totalFrameLength = 2 + chns * samps * 3 + localCheckSumLen;
			break;
		}
	}

	/**
	 * Reads the samples and the two-byte checksum that follow the twelve-byte header.
	 */
	final private boolean readDataAndCheckSum() throws IOException {
		//读数据和数据校验位到buffer， 
		readFully(buffer, localCheckSumLen, totalFrameLength - localCheckSumLen);
		return true;
	}
	
	/***********************************************************************/
	/*  validDataPackage of when it is Correct  */
	/*******************************************************************/
	final private boolean validCheckSum() throws IOException {
		//整帧按16位字相加，结果低16位为0说明校验正确
		LittleEndianInputStream leIn = new LittleEndianInputStream(
										new ByteArrayInputStream(buffer,0,totalFrameLength));
		// Sums totalFrameLength / 2 little-endian unsigned 16-bit words; the frame passes when the
		// low 16 bits are zero, e.g. words 0x1234 and 0xEDCC sum to 0x10000. An odd final byte is
		// not summed.
		int size = leIn.available()/2;
		int sum = 0;
		for (int i = 0; i < size; i++){
			sum += leIn.readUnsignedShort();
		}
		leIn.close();
		if ((short)(sum & 0xffff) == 0) 
			return true;
		else{
			System.err.println(new java.util.Date() + ":\tDataFrameInputStream.validCheckSum:\tcheck sum FAIL");

			return false;
		}
	}
	
	/**
	 * Samples are stored channel after channel, all samps values of channel 0 first; 16-bit frames
	 * use signed shorts, the 24-bit kinds readInt24.
	 */
	private DataFrame[] decodeUncompressData(byte[] buf,int aindex, int alength) throws IOException{
		LittleEndianInputStream leIn = new LittleEndianInputStream(
										new ByteArrayInputStream(buf,aindex,alength));
		DataFrame[] dFrame = new DataFrame[chns];
		
		//读出数据部分并放入对应通道的DataFrame中，一个通道包含samps个数据
		for (int i = 0; i < chns; i++){
			dFrame[i] = new DataFrame();
			dFrame[i].data = new int[samps];
			dFrame[i].flag = flag;
			dFrame[i].siteID = siteID;
			dFrame[i].time = second;
			dFrame[i].sampRate = sampRate;
			// Looked up by component letter plus siteID, e.g. "Z50"; an unknown key yields an
			// empty locator.
			dFrame[i].setChannelLocator(siteInfo.getChannelLocator(siteID,compCode[i]));
			
			for (int j = 0; j < samps; j++){
				switch( cmd){
				case	CMD_DATA_FLAG_16_3_SR_50:
					dFrame[i].data[j] = leIn.readShort();
					break;
					
				case CMD_DATA_FLAG_24_TDE:
				case CMD_DATA_FLAG_24_3_SR_50:
				case CMD_DATA_FLAG_24_3_SR_01:
					dFrame[i].data[j] = leIn.readInt24();
				}
			}
		}
		
		leIn.close();	
		
		// Keeps the previous and current frame time per siteID, with an expected step of 10
		// seconds for the ten-sample 1 Hz frames and 1 second otherwise. Example: preDate 100 and
		// curDate 104 with step 1 report 3 lost seconds starting at 101, and a repeated 100 gives
		// a time-order warning. A siteID missing from TimeInfo gets a fresh object each time, so
		// no check runs for it.
		his_time his_time1 = timeInfo.get_his_time(siteID);
		his_time1.preDate = his_time1.curDate;
		his_time1.curDate = dFrame[0].time;
		int dfSecond = 1;
		if(cmd == CMD_DATA_FLAG_24_3_SR_01)
			dfSecond = 10;
		if(his_time1.preDate != -1 &&his_time1. curDate > his_time1.preDate + dfSecond){
			ChannelLocator cl = siteInfo.getChannelLocator(siteID, "Z");
			// Frame times are seconds, scaled to milliseconds for Date.
			Date lostDate = new Date((his_time1.preDate +dfSecond) * 1000);
			int nsec = (int)(his_time1.curDate - his_time1.preDate - dfSecond);
			System.err.println(lostDate + ":\t" + cl.getStationCode() + "/" + siteID + " lost " + nsec+" seconds data.");
			// With setLogLost(true), each gap is also stored through LostDM.
			if(blogLost){
				LostDM lostDM = LostDM.getDataModule();
				lostDM.insertLostRecord(cl, new java.sql.Timestamp(lostDate.getTime()),nsec);
			}
			
		}else if(his_time1.preDate != -1 && his_time1.curDate < his_time1.preDate +dfSecond){
			ChannelLocator cl = siteInfo.getChannelLocator(siteID, "Z");
			System.err.println(new Date(his_time1.preDate * 1000) + ":\t" + cl.getStationCode() + "/" + siteID + ": Time Order WARNING, Current Time:\t" + new Date(his_time1.curDate * 1000));
		
		}
		// Publishes the newest frame time to the shared TimeInDataFrame instance.
		TimeInDataFrame.getTimeInDataFrame().setDate(new Date((long)dFrame[0].time * 1000));
		return dFrame;
	}
	
	/**
	 * Setting the stream also switches off the local checksum check; each call starts another
	 * ReqThread.
	 */
	public void setRequest(OutputStream req_os){
		this.req_os = req_os;
		new ReqThread(this).start();
	}
	
	 static class ReqThread extends Thread{
		private final DataFrameInputStream owner;
		public ReqThread(DataFrameInputStream owner){
			this.owner = owner;
		}
		public void run(){
			try {
				// Sends two 1072 frames at once, then calls requestNewDataFrame about every 980 ms
				// until a write throws.
				owner.requestNewDataFrame(GenericFrame.build_1072_Frame());
			} catch (IOException e) {
				e.printStackTrace();
			}	
			try {
				owner.requestNewDataFrame(GenericFrame.build_1072_Frame());
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				while(true){
					try{
						Thread.sleep(980);
					}catch(InterruptedException ex){};
					
					owner.requestNewDataFrame();
				}
			}catch(IOException e){
		
				e.printStackTrace();
			}
		}
	}
	public void requestNewDataFrame(byte[] buf) throws IOException{

		// req_os must have been set through setRequest.
		req_os.write(buf);
		req_os.flush();
	}
	
	public void requestNewDataFrame()throws IOException{
		
		// Until a raw site id is known from a header or a 2072 response, it keeps asking with 1072
		// frames; after that each call sends a 1012 frame built from that id.
		if (origenal_site_id == -1){
			requestNewDataFrame(GenericFrame.build_1072_Frame());
			try {
				Thread.sleep(980);
			} catch (InterruptedException e) {
				
			}
			System.err.println("Try to get site id...");
			return;
		}
		req_os.write(GenericFrame.build_1012_3C_Frame(origenal_site_id, 0));
		req_os.flush();
	}

	//压缩数据的差分位宽表，行由idx1选择，列由idx2选择
	static private final int[][] ebit = {{5,7,8,9},
								   	     {6,8,9,10},
								   	  	 {7,9,10,11},
								   	  	 {8,10,11,12},
								   	  	 {8,10,12,13},
								   	  	 {9,11,13,14},
								   	  	 {9,11,14,15},
								   	  	 {10,12,15,16},
								   	  	 {10,12,15,17},
								   	  	 {11,13,16,18},
								   	  	 {11,14,17,19},
								   	  	 {12,15,18,20},
								   	  	 {13,16,19,21},
								   	  	 {14,17,20,22},
								   	  	 {15,18,21,23},
								   	  	 {16,19,21,24}};
						   
	private boolean handleCompressData() throws IOException{
		// Bytes 6 to 9 hold the frame time as a little-endian int, making the compressed header
		// ten bytes; the payload up to totalFrameLength follows.
		readFully(buffer, commonHeaderLength, compressHeaderLength - commonHeaderLength);
		LittleEndianInputStream leIn = new LittleEndianInputStream(
				new ByteArrayInputStream(buffer,commonHeaderLength,compressHeaderLength-commonHeaderLength));
			
		second = leIn.readInt();
		leIn.close();
		
		readFully(buffer, compressHeaderLength, totalFrameLength - compressHeaderLength);
		return true;
	}
						   
	/**
	 * Decodes a bit-packed block: a field header with a trigger bit, a two-bit flag and a
	 * twelve-bit sample count, then per channel a row index, group column indices, a 24-bit first
	 * sample and signed differences.
	 */
	private DataFrame[] decompress(byte[] buf, int aindex, int alen)throws IOException{
		BitInputStream bis = new BitInputStream(new ByteArrayInputStream(buf, aindex, alen));
		int mp = bis.readBits(4);
		
		//如果受到触发，在stations对应的位置加50
		boolean bTrigger = bis.readBit()!=0;
		// The header's 0 or 1 becomes 50 or 51 when triggered.
		if(bTrigger) siteID += 50;
		boolean bLongSec = bis.readBit()!=0;
		//flag长2位
		flag = (byte)bis.readBits(2);
		//samps;该压缩数据块的点数
		sampRate = bis.readInt12();
		// Fewer than 10 samples would leave no column index for the first group.
		if (sampRate < 10) {
			System.err.println(new java.util.Date() + ":\tDataFrameInputStream.decompress:\tinvalid sample count " + sampRate + ", ignore this frame data!");
			return null;
		}
		// The decoded sample count also serves as the rate.
		samps = sampRate;
		chns = 3;
		int[] offset = new int[chns];
		offset[0] = 0;
		offset[1] = bis.readInt12();
		offset[2] = bis.readInt12();
		int totalBits = 36;
		
		DataFrame[] dFrame = new DataFrame[chns];
		for (int i = 0; i < chns; i++){
			dFrame[i] = new DataFrame();
			dFrame[i].data = new int[samps];
			dFrame[i].flag = flag;
			dFrame[i].siteID = siteID;
			dFrame[i].time = second;
			dFrame[i].sampRate = sampRate;
			dFrame[i].setChannelLocator(siteInfo.getChannelLocator(siteID,compCode[i]));
		
			//每个通道：4位的ebit行号，随后每10个采样一组的2位列号
			int idx1 = bis.readBits(4);
			// One 2-bit column per 10 samples, so 50 samples give 5 indices; when the count is not
			// a multiple of 10, the last count % 10 samples are never decoded and stay zero.
			int[] idx2 = new int[sampRate/10];
			for (int j = 0; j < idx2.length; j++){
				idx2[j] = bis.readBits(2);
			}
			
			
			//decode first group
			dFrame[i].data[0] = bis.readSignedBits(24);
			totalBits += 4 + idx2.length * 2 + 24;
			int n = 1;
			for (int k = 0; k < 9; k++){
				// Each sample is the previous one plus a signed difference whose width comes from
				// ebit, e.g. row 0, column 1 gives 7-bit differences for the first group's nine
				// samples after the 24-bit absolute first sample.
				dFrame[i].data[n] = dFrame[i].data[n-1] + bis.readSignedBits(ebit[idx1][idx2[0]]);	
				n++;
			}
			totalBits += 9*ebit[idx1][idx2[0]];
			
			//decode remaining groups
			for (int j = 1; j < idx2.length; j++){
				for (int k = 0; k < 10; k++){
					dFrame[i].data[n] = dFrame[i].data[n-1] + bis.readSignedBits(ebit[idx1][idx2[j]]);
					n++;
				}
				totalBits += 10*ebit[idx1][idx2[j]];
			}
			
			// Pads the running bit count to a multiple of 8 before the next channel, e.g. 36 + 4 +
			// 10 + 24 + 9*7 + 4*70 = 417 skips 7 bits.
			if (totalBits%8 != 0){
				bis.readBits(8 - totalBits%8);
			}
			// Later channels count from zero.
			totalBits = 0;
		}
 
		//检查与上一帧的时间是否连续
		his_time his_time1 = timeInfo.get_his_time(siteID);
		his_time1.preDate = his_time1.curDate;
		his_time1.curDate = dFrame[0].time;
		// The same continuity check as in decodeUncompressData, with a fixed one-second step.
		if(his_time1.preDate != -1 && his_time1.curDate > his_time1.preDate + 1){
			ChannelLocator cl = siteInfo.getChannelLocator(siteID, "Z");
			Date lostDate = new Date((his_time1.preDate +1) * 1000);
			int nsec = (int)(his_time1.curDate - his_time1.preDate - 1);
			System.err.println(lostDate + ":\t" + cl.getStationCode() + "/" + siteID + " lost " + nsec+" seconds data.");
			if(blogLost){
				LostDM lostDM = LostDM.getDataModule();
				lostDM.insertLostRecord(cl, new java.sql.Timestamp(lostDate.getTime()),nsec);
			}
			
		}else if(his_time1.preDate != -1 && his_time1.curDate < his_time1.preDate + 1){
			ChannelLocator cl = siteInfo.getChannelLocator(siteID, "Z");
			System.err.println(new Date(his_time1.preDate * 1000) + ":\t" + cl.getStationCode() + "/" + siteID + ": Time Order WARNING, Current Time:\t" + new Date(his_time1.curDate * 1000));
		
		}
		TimeInDataFrame.getTimeInDataFrame().setDate(new Date((long)dFrame[0].time * 1000));
		return dFrame;
	}
	
	private boolean handleCommandResponse() throws IOException{
		
		// Reads the rest of the frame after the common header so GenericFrame can be built from
		// the whole frame at offset 0.
		readFully(buffer, commonHeaderLength, totalFrameLength - commonHeaderLength);
		GenericFrame gFrame = GenericFrame.buildGenericFrame(buffer,0);
		if(gFrame.getCmd() == GenericFrame.CMD_2072_RSP){
			try{
				Rsp_2072_Frame dFrame = new Rsp_2072_Frame(gFrame);
				System.err.println(dFrame);
				// Storing this id lets requestNewDataFrame move from 1072 to 1012 requests.
				origenal_site_id = dFrame.getSiteID();
			}catch(FrameParseException fpEx){
				fpEx.printStackTrace();
			}
		}
		// Every command frame, 2072 or not, is queued under this port.
		CmdResponseManager.addCmdResponse(comPort,gFrame);
		return true;
	}

	public final void readFully(byte b[], int off, int len) throws IOException {
		// Loops because read may return fewer bytes than asked; end of stream midway throws
		// EOFException, and a zero len returns at once.
		if (len < 0) throw new IOException("out of Index");
		int count,
			n = 0;
		InputStream in = this.in;
		
		while (n < len) {
			count = in.read(b, off + n, len - n);
			if (count < 0) throw new EOFException();
			n += count;
		}
	}
	
	/**
	 * Maps a component letter plus a numeric location id to a ChannelLocator.
	 */
	class SiteInfo{
		Hashtable chanTable = new Hashtable();
		public SiteInfo(String[] chanDiscription){
			for(int i = 0 ; i < chanDiscription.length; i++){
				try{
					parseSiteInfo(chanDiscription[i]);
				}catch(NoSuchElementException nseEx){
					nseEx.printStackTrace();
				}
			}
		}
		
		public void parseSiteInfo(String chanDiscription) throws NoSuchElementException{
				
				// Descriptions split on '/' and ':', e.g. "NN/STA/00:CH1:CH2:CH3" gives keys "Z0",
				// "E0" and "N0". The constructor's catch skips a description with fewer than three
				// tokens. More than three channel codes index past compCode, and a non-numeric
				// location id fails parseInt; neither of these is caught there.
				StringTokenizer sToken = new StringTokenizer(chanDiscription,"/:");
				String netCode = sToken.nextToken();
				String stationCode = sToken.nextToken();
				String locID = sToken.nextToken();
				int i = 0;
				while(sToken.hasMoreTokens()){
					ChannelLocator chanLocator = new ChannelLocator();
					String chanCode = sToken.nextToken();
					chanLocator.setChannelLocator(netCode,stationCode,locID,chanCode);
					chanTable.put(compCode[i++] + Integer.parseInt(locID),chanLocator);
				}
		}
				
		public ChannelLocator getChannelLocator(int siteID, String newCompCode){
			ChannelLocator chanLocator = (ChannelLocator)chanTable.get(newCompCode + siteID);
			
			// A missing key yields a new empty ChannelLocator rather than null.
			return (chanLocator==null) ? new ChannelLocator() : chanLocator;
		}
		public int getChannalSize(){
			
			return chanTable.size();
		}
	}
	
	class TimeInfo{
		/**
		 * One his_time per location id, keyed by its integer value as a string, so "00" and "0"
		 * share one entry and the later replaces the earlier.
		 */
		Hashtable tbl = new Hashtable();
		public TimeInfo(String[] chanDiscription){
			for(int i = 0 ; i < chanDiscription.length; i++){
				try{
					parseSiteInfo(chanDiscription[i]);
				}catch(NoSuchElementException nseEx){
					nseEx.printStackTrace();
				}
			}
		}
		
		public void parseSiteInfo(String chanDiscription) throws NoSuchElementException{
				
				StringTokenizer sToken = new StringTokenizer(chanDiscription,"/:");
				sToken.nextToken();
				sToken.nextToken();
				String locID = sToken.nextToken();
			
				tbl.put("" + Integer.parseInt(locID),new his_time());
		}
				
		public his_time get_his_time(int siteID){
			his_time his_time1 = (his_time)tbl.get("" +siteID);
			// An unknown siteID gets an unstored object, so its history is not kept.
			return his_time1 == null ? new his_time() : his_time1;
		}
	}
	
	class his_time{
		/**
		 * -1 means no frame time recorded yet.
		 */
		public long preDate = -1;
		public long curDate = -1;
	}
}
