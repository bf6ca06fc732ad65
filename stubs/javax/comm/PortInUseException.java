// Stand-in for the serial port API (javax.comm), which no registry serves: opens the port as a device file.
package javax.comm;

/**
 * Thrown when a port stays owned by another opener, or its device file can't be opened.
 */
public class PortInUseException extends Exception {
	/**
	 * javax.comm also gives this exception a public currentOwner field; this stub has none.
	 */
	public PortInUseException(String s) {
		super(s);
	}
}
