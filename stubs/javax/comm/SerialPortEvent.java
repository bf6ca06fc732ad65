// Stand-in for the serial port API (javax.comm), which no registry serves: opens the port as a device file.
package javax.comm;

import java.util.EventObject;

/**
 * An event of a serial port; its source is the SerialPort.
 */
public class SerialPortEvent extends EventObject {
	/** Bytes wait to be read from the port's input stream. */
	public static final int DATA_AVAILABLE = 1;

	private int eventType;

	/**
	 * The javax.comm constructor also takes an old and a new value.
	 */
	public SerialPortEvent(SerialPort srcport, int eventType) {
		super(srcport);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
