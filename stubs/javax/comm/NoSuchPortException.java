// Stand-in for the serial port API (javax.comm), which no registry serves: opens the port as a device file.
package javax.comm;

/**
 * Thrown when no device file has the port name asked for.
 */
public class NoSuchPortException extends Exception {
	public NoSuchPortException(String s) {
		super(s);
	}
}
