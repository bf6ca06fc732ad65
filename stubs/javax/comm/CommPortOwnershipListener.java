// Stand-in for the serial port API (javax.comm), which no registry serves: opens the port as a device file.
package javax.comm;

import java.util.EventListener;

/**
 * Told when the port it listens to is opened (PORT_OWNED) or closed (PORT_UNOWNED).
 */
public interface CommPortOwnershipListener extends EventListener {
	public static final int PORT_OWNED = 1;
	/**
	 * javax.comm also defines PORT_OWNERSHIP_REQUESTED, which this stub never sends.
	 */
	public static final int PORT_UNOWNED = 2;

	public void ownershipChange(int type);
}
