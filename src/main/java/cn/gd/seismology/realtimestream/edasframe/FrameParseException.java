package cn.gd.seismology.realtimestream.edasframe;

/**
 * EDAS Frame parse exception class
 */

public class FrameParseException extends Exception {
	public static final String cvsid =
		"$Id: FrameParseException.java,v 1.3 2002/01/14 08:20:53 jdoe Exp $";
	/**
	 * Constructs a FrameParseException with the specified detail message.
	 * 
	 * @param message the detail message
	 */
	public FrameParseException(String message) {
		// Holds only a message; the parsers here attach no underlying exception.
		super(message);
	}

}
