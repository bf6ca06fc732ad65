// Stand-in for the serial port API (javax.comm), which no registry serves: opens the port as a device file.
package javax.comm;

import java.util.EventListener;

/**
 * Receives the events of a serial port; the port calls it from its own thread.
 */
public interface SerialPortEventListener extends EventListener {
	public void serialEvent(SerialPortEvent ev);
}
