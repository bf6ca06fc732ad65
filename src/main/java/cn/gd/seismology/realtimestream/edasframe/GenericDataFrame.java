/*
 * Wraps a GenericFrame whose command is 0x55CC and pulls one 32-bit count from the start of its
 * payload. The constructor copies the base frame and then runs parse, so a frame with any other
 * command never yields an instance.
 */
package cn.gd.seismology.realtimestream.edasframe;

import cn.gd.io.LittleEndianInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.Date;

/**
 * An EDAS data frame
 */

public class GenericDataFrame extends GenericFrame {
	public static final String cvsid =
		"$Id: GenericDataFrame.java,v 1.6 2002/01/14 08:20:53 jdoe Exp $";
	int second;
	
	/**
	 * @param gframe Base GenericFrame object
	 */
	public GenericDataFrame(GenericFrame gframe) throws FrameParseException {
		super(gframe);
		parse();
	}
	private void parse() throws FrameParseException{
		DataInput di=null;
		// The command check comes first, so a frame of another type fails with FrameParseException
		// before its payload is read.
		if( cmd != GenericFrame.CMD_DATA_FLAG_24_COMPRESS)
			throw new FrameParseException("parse Error in GenericDataFrame");
		try{
			di=new LittleEndianInputStream(
							new ByteArrayInputStream(getData( )));
			second = di.readInt( );
		}catch(IOException ioEx){
			throw new FrameParseException(
						"parse Error in GenericDataFrame, throw IOException");
		}
	}
	
	/**
	 * The second value is taken as seconds since 1970 and multiplied by 1000 in long arithmetic to
	 * give the milliseconds Date expects.
	 */
	public String toString() {
		return super.toString() 
					+ "  Second:\t" + new Date(((long)second*1000));
	}
	/**
	 * @return Returns the second.
	 */
	public int getSecond() {
		return second;
	}
}
