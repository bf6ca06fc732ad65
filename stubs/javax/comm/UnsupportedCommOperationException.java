// Stand-in for the serial port API (javax.comm), which no registry serves: opens the port as a device file.
package javax.comm;

/**
 * Thrown when a port can't take a setting.
 */
public class UnsupportedCommOperationException extends Exception {
	public UnsupportedCommOperationException(String s) {
		super(s);
	}
}
