package cn.gd.seismology.realtimestream;

/**
 * Signals that an error has been reached unexpectedly while working with external I/O ports.
 * 
 */
public class SerialConnectionException extends Exception {

	public static final String cvsid="$Id: SerialConnectionException.java,v 1.2 2001/12/19 07:33:38 dev Exp $";
	/**
	 * Constructs an <code>SerialConnectionException</code> with the specified detail
	 * message. A detail message is a String that describes this
	 * particular exception.
	 * 
	 * @param s
	 *            the detailed error message String.
	 */
	public  SerialConnectionException(String s) {
		// The message is returned by getMessage().
		super(s);
	}
	
	/**
	 * Leaves the message null.
	 */
	public  SerialConnectionException(){
		super();
	}

}
