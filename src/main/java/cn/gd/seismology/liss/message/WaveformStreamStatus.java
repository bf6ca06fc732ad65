/*
 * Decodes a station list with one status value per station from a Result's payload, and builds the
 * same layout for sending. The constructor copies the Result through the superclass and parses at
 * once, so a wrong subtype or short payload surfaces as MessageParseException during construction.
 * The payload is a 2-byte count followed by one 10-byte entry per station: an 8-byte code and a
 * 2-byte status.
 */
package cn.gd.seismology.liss.message;

import cn.gd.io.LittleEndianInputStream;
import cn.gd.io.LittleEndianOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class WaveformStreamStatus extends Result{

	private int stnCount;
	private String[] stnCodes;
	private short[] status;
	
	public WaveformStreamStatus(Result res)
	throws MessageParseException{
		super(res);
		parse();
	}

	private void parse()
	throws MessageParseException{
		DataInput di=null;
		// Only this one subtype value is accepted; any other Result is rejected before any payload
		// bytes are read.
		if(subType!=131074)
			throw new MessageParseException("parse Error in WaveformStreamStatus");
		try{
			// A wordOrder of 0 selects little-endian reading; any other value uses
			// DataInputStream, which reads big-endian.
			if(wordOrder==0)
				di = new LittleEndianInputStream(new ByteArrayInputStream(getData()));
			else
				di = new DataInputStream(new ByteArrayInputStream(getData()));
			
			stnCount=di.readShort();
			stnCodes=new String[stnCount];
			status=new short[stnCount];
			
			for(int i=0;i<stnCount;i++){
				// station codes are fixed 8-byte fields
				byte[] stnByte=new byte[8];
				di.readFully(stnByte);
				// Decoding uses the platform default charset, and trim strips padding spaces and
				// zero bytes from both ends.
				stnCodes[i]=new String(stnByte).trim();
				status[i]=di.readShort();
			}
		}catch(IOException ioEx){
			// An EOF from a payload shorter than the count implies lands here too, and the cause
			// is not kept.
			throw new MessageParseException("parse Error in WaveformStreamStatus, throw IOException");
		}
	}
	/**
	 * Always writes little-endian, so parse reads it back only when wordOrder is 0; true becomes 1
	 * and false 0. For example, two stations give 2 + 2*10 = 22 bytes.
	 */
	public static byte[] buildWaveformStreamStatusData(int stnCount,String[] stnCodes,boolean[] status){
		ByteArrayOutputStream bos=new ByteArrayOutputStream(stnCount*12);
		LittleEndianOutputStream los=new LittleEndianOutputStream(bos);

		try{
			los.writeShort(stnCount);
			for(int i=0;i<stnCount;i++){
				los.writeBytes(stnCodes[i].getBytes(),8);
				los.writeShort(status[i]?1:0);
			}
			los.close();
			bos.close();
		}catch(IOException ioEx){
			// Errors are only printed, and whatever was written so far is still returned.
			ioEx.printStackTrace();
		}
		return bos.toByteArray();
	}
	
	public int getStnCount(){return stnCount;}
	public String[] getStnCodes(){return stnCodes;}
	public short[] getStatus(){return status;}
	
	public String toString(){
		StringBuffer strBuffer=new StringBuffer(4096);
		strBuffer.append(super.toString());

		for(int i=0;i<stnCount;i++){
			// A status of 0 prints Inactive and any other value prints Active.
			String str=stnCodes[i]+":\t"+(status[i]==0?"Inactive":"Active")+"\n";
			strBuffer.append(str);
		}
		return strBuffer.toString();
	}
}
