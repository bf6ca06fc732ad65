/*
 * Decodes the payload of a 0x2015 (record list response) frame into total and free sizes and a
 * list of records. Each record has a start second, a length in seconds and a size in KB. The
 * constructor copies the base frame and parses at once, so any malformed payload surfaces as
 * FrameParseException.
 */
package cn.gd.seismology.realtimestream.edasframe;

import cn.gd.io.LittleEndianInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 * A 2015 EDAS frame
 */

public class Rsp_2015_Frame extends GenericFrame{
	public final static String cvsid=
		"$Id: Rsp_2015_Frame.java,v 1.3 2002/01/14 08:20:53 jdoe Exp $";
	
 int total_kb;
 int free_kb;
 int num;
 int[] tm_sec;
 int[] len_sec;
 int[] len_kb;
 
 public Rsp_2015_Frame( GenericFrame gframe ) throws FrameParseException{
 	super( gframe );
 	parse( );
 }
 
 private void parse( ) throws FrameParseException {
	DataInput di=null;
	if( cmd != CMD_RECORD_LIST_RSP)
		throw new FrameParseException("parse Error in Rsp_2015_Frame");
	try{
		di=new LittleEndianInputStream(
						new ByteArrayInputStream(getData( )));
		total_kb = di.readShort( );
		free_kb = di.readShort( );
		num = di.readShort( );
		// num is read as a signed short, so values of 0x8000 and above are negative and rejected.
		// A count of zero leaves three empty arrays.
		if( num < 0 )
			throw new FrameParseException(
					"parse Error in Rsp_2015_Frame, invalid record number");
		tm_sec = new int[num];
		len_sec = new int[num];
		len_kb = new int[num];
		// Each record takes 8 bytes (int, short, short). For num = 2 the payload must hold 6 + 16
		// = 22 bytes; shorter data ends in the IOException branch.
		for( int i = 0; i < num; i ++) {
			tm_sec[i] = di.readInt( );
			len_sec[i] = di.readShort( );
			len_kb[i] = di.readShort( );
		}
	}catch(IOException ioEx){
		throw new FrameParseException(
					"parse Error in Rsp_2015_Frame, throw IOException");
	}
	
 }
 public int getTotal_kb() {
 	return total_kb;
 }
 public int getFree_kb() {
 	return free_kb;
 }
 public int getNum() {
 	return num;
 }
 public int[] getTm_sec( ) {
 	return tm_sec;
 }
 public int[] getLen_sec( ) {
 	return len_sec;
 }
 public int[] getLen_kb( ) {
 	return len_kb;
 }
 /**
  * The index is not checked; values outside 0..num-1 throw ArrayIndexOutOfBoundsException.
  */
 public int getTm_sec(int idx) {
 	return tm_sec[idx];
 }
 public int getLen_sec(int idx) {
 	return len_sec[idx];
 }
 public int getLen_kb(int idx) {
 	return len_kb[idx];
 }
}
