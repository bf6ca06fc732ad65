/*
 * Holds one EDAS frame and builds outgoing command frames. An inbound frame is cut from a receive
 * buffer by buildGenericFrame, which prefixes the fixed four-byte FRAME_HEADER. Subclasses such as
 * GenericDataFrame and Rsp_2015_Frame then take a copy and decode getData by command. Stored
 * frames are laid out as header (4), siteID (2), cmd (2), frameLength (2) and payload. frameLength
 * counts the payload plus a trailing 2-byte checksum. Each build_* method writes the same layout
 * and passes the bytes to addChecksum, which appends that checksum word.
 */
package cn.gd.seismology.realtimestream.edasframe;

import cn.gd.io.LittleEndianInputStream;
import cn.gd.io.LittleEndianOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Generic EDAS frame
 */
public class GenericFrame {
	public final static String cvsid="$Id: GenericFrame.java,v 1.6 2003/07/17 06:25:56 jdoe Exp $";
	public final static int CMD_SET_SAMPLE_RATE_RSP				= 0x2004;
	public final static int CMD_SET_HIGH_FILTER_RSP				= 0x2060;
	public final static int CMD_SET_SITE_ID_RSP					= 0x2008;
	public final static int CMD_SET_PULSE_CAL_RSP				= 0x2007;
	/**
	 * Several response constants share 0x2007, and the three trigger responses share 0x2014. A
	 * received cmd alone cannot tell these apart.
	 */
	public final static int CMD_SET_BINARY_CAL_RSP				= 0x2007;
	public final static int CMD_SET_SINE_CAL_RSP				= 0x2007;
	public final static int CMD_SET_STRONG_CAL_RSP				= 0x2007;
	public final static int CMD_GET_ENV_RSP						= 0x2061;
	public final static int CMD_GET_GPS_RSP						= 0x2062;
	public final static int CMD_GET_PARAM_RSP					= 0x2063;
	public final static int CMD_SET_CAL_WAIT_TIME_RSP			= 0x2064;
    public final static int CMD_SET_GAIN_RSP					= 0x2066;
    public final static int CMD_SET_MGR_INFO_RSP 				= 0x2067;
    public final static int CMD_SET_TRIGGER_PARAM1_RSP 			= 0x2014;
    public final static int CMD_SET_TRIGGER_PARAM2_RSP 			= 0x2014;
    public final static int CMD_SET_TRIGGER_PARAM3_RSP 			= 0x2014;
    public final static int CMD_SET_RECORD_PARAM_RSP			= 0x2050;
    public final static int CMD_RECORD_LIST_RSP					= 0x2015;
    public final static int CMD_RECORD_NOTIFY_RSP				= 0x2018;
    public final static int CMD_RECORD_FIN_RSP					= 0x2016;
	public final static int CMD_RECORD_DELETE_RSP				= 0x2017;
	
	public final static int CMD_GET_STRONG_PARAM_RSP	     	= 0x2070;
	public final static int CMD_2072_RSP		     			= 0x2072;
	
    // Commands
	public final static int CMD_SET_SAMPLE_RATE					= 0x1004;
	public final static int CMD_SET_HIGH_FILTER					= 0x1060;
	public final static int CMD_SET_SITE_ID						= 0x1008;
	public final static int CMD_SET_COM_PORT					= 0x100A;
	public final static int CMD_SET_PULSE_CAL					= 0x1007;
	/**
	 * As with the responses, the four calibration commands all carry 0x1007 on the wire.
	 */
	public final static int CMD_SET_BINARY_CAL					= 0x1007;
	public final static int CMD_SET_SINE_CAL					= 0x1007;
	public final static int CMD_SET_STRONG_CAL					= 0x1007;
	
	public final static int CMD_GET_ENV							= 0x1061;
	public final static int CMD_GET_GPS							= 0x1062;
	public final static int CMD_GET_PARAM						= 0x1063;
	public final static int CMD_START_CAL						= 0x1006;
	public final static int CMD_SET_CAL_WAIT_TIME				= 0x1064;
	public final static int CMD_SET_MISC						= 0x1065;
    public final static int CMD_SET_GAIN						= 0x1066;
    public final static int CMD_SET_MGR_INFO					= 0x1067;


    public final static int CMD_SET_TRIGGER_PARAM1		 		= 0x1014;
    public final static int CMD_SET_TRIGGER_PARAM2		 		= 0x1014;
    public final static int CMD_SET_TRIGGER_PARAM3		 		= 0x1014;
    public final static int CMD_SET_RECORD_PARAM		 		= 0x1050;
    public final static int CMD_RECORD_LIST						= 0x1015;
    public final static int CMD_RECORD_SEND				= 0x1016;
	public final static int CMD_RECORD_ACK						= 0x101F;
	public final static int CMD_RECORD_DELETE					= 0x1017;

	public final static int CMD_GET_STRONG_PARAM		 		= 0x1070;
	
	/**
	 * GenericDataFrame accepts only this data command; the other data flags are not decoded in
	 * these classes.
	 */
	public final static int CMD_DATA_FLAG_24_COMPRESS = 0x55CC;
	
	public final static int CMD_DATA_FLAG_24_3_SR_01 = 0x55BB;
	public final static int CMD_DATA_FLAG_24_3_SR_50 = 0x55AA;
	
	public final static int CMD_DATA_FLAG_16_3_SR_50 = 0x5555;
	
	/**
	 * Offset of the payload inside bytes: 4 header bytes plus the three 2-byte fields. getData
	 * starts copying here.
	 */
	private static int commonHeaderLength = 10;
	/**
	 * Full frame image, header included. Its length is 10 + frameLength for frames made by
	 * buildGenericFrame.
	 */
	protected byte[] bytes;
	
	private static byte[] FRAME_HEADER = new byte[]{
		(byte)0xBF, (byte)0x13, (byte)0x97, (byte)0x74
	};
	
	protected short siteID;
	protected short cmd;
	/**
	 * Payload length plus the 2-byte checksum. For example, 8 means 6 payload bytes followed by
	 * the checksum.
	 */
	protected short frameLength;
	
	/**
	 * Used only by buildGenericFrame, which fills every field itself before returning the object.
	 */
	private GenericFrame(){
	}
	/**
	 * Copy constructor
	 * @param gframe Object to copy from
	 */
	public GenericFrame(GenericFrame gframe) {
		// The byte array is duplicated, so subclasses decoding the copy do not share storage with
		// the source frame.
		bytes=new byte[gframe.bytes.length];
		System.arraycopy( gframe.bytes, 0, bytes, 0, bytes.length);
		siteID = gframe.siteID;
		cmd = gframe.cmd;
		frameLength = gframe.frameLength;
	}
	
	/**
	 * @return Returns the bytes including FRAME_HEADER.
	 */
	public byte[] getBytes() {
		// Returns the internal array itself, so writes by a caller change this frame.
		return bytes;
	}
	
	/**
	 * @return Returns the data only, exclude siteID,
	 * frame length,  FRAME_HEADER 
	 * and checksum.
	 */
	public byte[] getData() {
		// Takes frameLength - 2 bytes from offset 10, dropping the trailing checksum. For
		// frameLength 8 in a 20-byte image, it copies bytes 10..15. A frameLength below 2 cannot
		// reach here through buildGenericFrame, which rejects it.
		byte[] data = new byte[frameLength-2];
		System.arraycopy(bytes, commonHeaderLength, data, 0, data.length);
		return data;
	}
	
	/**
	 * @return Returns the siteID.
	 */
	public int getSiteID() {
		return siteID;
	}
	public int getCmd() {
		return cmd;
	}
	public String toString() {
		StringBuffer sbuf=new StringBuffer();
		sbuf.append( "[Site ID: \t" + siteID + "\n");
		sbuf.append( " CMD:\t" + Integer.toHexString(cmd) + "\n");
		sbuf.append( " Frame Length: \t" + frameLength + "]\n");
		return sbuf.substring(0);
	}
	/**
	 * 
	 * @param buf byte array
	 * @param off the start offset in the buffer
	 * @return null: not enough data in the byte array
	 * @throws IOException
	 */
	public static GenericFrame buildGenericFrame(byte[] buf, int off) throws IOException{		
		GenericFrame gframe = new GenericFrame();
		LittleEndianInputStream lin=new LittleEndianInputStream( 
			new ByteArrayInputStream(buf,off, buf.length-off) );

		// Six bytes are needed for siteID, cmd and frameLength. With six or fewer remaining, the
		// caller gets null and should retry with more data.
		if( buf.length-off <= 6) return null;
		gframe.siteID=lin.readShort();
		gframe.cmd=lin.readShort();
		gframe.frameLength=lin.readShort();
		// readShort is signed, so lengths of 0x8000 and above arrive negative and are rejected
		// here along with 0 and 1.
		if( gframe.frameLength < 2 )
			throw new IOException("invalid frame length: " + gframe.frameLength);
		// The three fields occupy 6 bytes, so the frame is complete only if 6 + frameLength bytes
		// remain from off. Otherwise the result is null rather than a partial frame.
		if( buf.length-off < 6 + gframe.frameLength ) return null;
		// The incoming buffer holds no FRAME_HEADER, so it is prepended here. This keeps the
		// offsets used by getData and commonHeaderLength valid.
		gframe.bytes = new byte[FRAME_HEADER.length+6+gframe.frameLength];
		System.arraycopy(FRAME_HEADER, 0, gframe.bytes, 0, FRAME_HEADER.length);
		System.arraycopy(buf, off, gframe.bytes, FRAME_HEADER.length, 6+gframe.frameLength );
		return gframe;
	}
	/**
	 * Computes a 16-bit word checksum over everything after FRAME_HEADER and returns a new array
	 * two bytes longer with that word appended.
	 */
	private static byte[] addChecksum(byte[] buf) throws IOException{
		LittleEndianInputStream lin=new LittleEndianInputStream( 
				new ByteArrayInputStream(buf) );
		lin.skip(FRAME_HEADER.length);
		// Integer division: an odd trailing byte is not summed. Every builder here produces an
		// even count after the header.
		int size = (buf.length - FRAME_HEADER.length)/2;
		int sum = 0;
		for( int i = 0; i < size; i ++){
			sum += lin.readUnsignedShort();
		}
		lin.close();
    	// Negation modulo 0x10000 makes all words plus the checksum sum to zero. For
    	// build_1072_Frame the words 0x0000, 0x1072 and 0x0002 sum to 0x1074, giving checksum
    	// 0xEF8C.
    	sum = (0 - sum ) & 0xFFFF;
    	ByteArrayOutputStream baos=new ByteArrayOutputStream(buf.length + 2);
    	LittleEndianOutputStream leo=new LittleEndianOutputStream(baos);
    	leo.write(buf);
    	leo.writeShort(sum);
    	leo.close();
    	return baos.toByteArray();
	}
	public static byte[] build_1016_Frame(int siteID, int CTL, int TM_SEC) 
		throws IOException {
		
		// The capacity is only a size hint. The finished frame is 4 + 6 + 6 = 16 bytes before the
		// checksum and 18 after.
		ByteArrayOutputStream baos=new ByteArrayOutputStream(18);
		LittleEndianOutputStream leo=new LittleEndianOutputStream(baos);
		
		leo.write(FRAME_HEADER);
		leo.writeShort(siteID);
		leo.writeShort(CMD_RECORD_SEND);
		// 6 payload bytes (CTL 2, TM_SEC 4) plus the 2-byte checksum that addChecksum appends.
		leo.writeShort(8); //frame length;
		leo.writeShort(CTL);
		leo.writeInt(TM_SEC);
		leo.close();
		
		byte[] buf = baos.toByteArray();
    	return addChecksum( buf );
	}
	public static byte[] build_101F_Frame(int siteID, int Type, int TM_SEC) 
		throws IOException {
		
		ByteArrayOutputStream baos=new ByteArrayOutputStream(18);
		LittleEndianOutputStream leo=new LittleEndianOutputStream(baos);
		
		leo.write(FRAME_HEADER);
		leo.writeShort(siteID);

		leo.writeShort(CMD_RECORD_ACK);
		leo.writeShort(8); //frame length;
		
		// A zero byte and the one-byte Type together fill the 2-byte slot, keeping the payload at
		// 6 bytes to match frameLength 8.
		leo.write(0x0);
		leo.writeByte(Type);
		leo.writeInt(TM_SEC);
		leo.close();
		
		return addChecksum( baos.toByteArray() );
	}
	
	public static byte[] build_1012_Frame(int siteID, int second, int ID) 
	throws IOException {
		
		ByteArrayOutputStream baos=new ByteArrayOutputStream(18);
		LittleEndianOutputStream leo=new LittleEndianOutputStream(baos);
	
		leo.write(FRAME_HEADER);
		leo.writeShort(siteID);
		
		leo.writeShort(0x1012);
		leo.writeShort(8); //frame length;
		leo.writeInt(second);
		leo.writeShort(ID);
		leo.close();
		return addChecksum( baos.toByteArray() );
	}
	public static byte[] build_1015_Frame(int siteID) 
	throws IOException {
	
		ByteArrayOutputStream baos=new ByteArrayOutputStream(14);
		LittleEndianOutputStream leo=new LittleEndianOutputStream(baos);
		
		leo.write(FRAME_HEADER);
		leo.writeShort(siteID);
		leo.writeShort(CMD_RECORD_LIST);
		// A single zero word of payload plus the checksum gives length 4.
		leo.writeShort(4); //frame length;
	
		leo.writeShort( 0 );
		
		leo.close();
	
		return addChecksum(baos.toByteArray());
	}
	
	public static byte[] build_1017_Frame(int siteID, int CTL, int TM_SEC) 
	throws IOException {

		ByteArrayOutputStream baos=new ByteArrayOutputStream(18);
		LittleEndianOutputStream leo=new LittleEndianOutputStream(baos);
		
		leo.write(FRAME_HEADER);
		leo.writeShort(siteID);
		
		leo.writeShort(CMD_RECORD_DELETE);
		leo.writeShort(8); //frame length;
	
		leo.writeShort(CTL);
		leo.writeInt(TM_SEC);
		leo.close();
	
		return addChecksum( baos.toByteArray() );
	}
	public static byte[] build_2018_Frame(int siteID) throws IOException {
		ByteArrayOutputStream baos=new ByteArrayOutputStream(18);
		LittleEndianOutputStream leo=new LittleEndianOutputStream(baos);
	
		leo.write(FRAME_HEADER);
		leo.writeShort(siteID);
		
		leo.writeShort(CMD_RECORD_NOTIFY_RSP);
		leo.writeShort(8); //frame length;
		leo.writeShort(1);
		leo.writeInt( 0 );
		leo.close();
		
		return addChecksum( baos.toByteArray() );	
	}
	public static byte[] build_1012_3C_Frame(int siteID, int sec) 
	throws IOException {
		ByteArrayOutputStream baos=new ByteArrayOutputStream(16);
		LittleEndianOutputStream leo=new LittleEndianOutputStream(baos);
		
		leo.write(FRAME_HEADER);
		leo.writeShort(siteID);
		
		leo.writeShort(0x1012);
		// Only the 4-byte second follows, so the length is 4 + 2 = 6.
		leo.writeShort(6); //frame length;
		leo.writeInt(sec);
		leo.close();
		
		return addChecksum( baos.toByteArray() );
	}
	public static byte[] build_1072_Frame() 
	throws IOException {
		ByteArrayOutputStream baos=new ByteArrayOutputStream(12);
		LittleEndianOutputStream leo=new LittleEndianOutputStream(baos);
		
		leo.write(FRAME_HEADER);
		// Site ID is written as zero here, unlike the other builders.
		leo.writeShort(0);
		
		leo.writeShort(0x1072);
		leo.writeShort(2); //frame length;
		leo.close();
		
		return addChecksum( baos.toByteArray() );
	}
}
