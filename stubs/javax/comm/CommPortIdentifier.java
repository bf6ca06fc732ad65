// Stand-in for the serial port API (javax.comm), which no registry serves: opens the port as a device file.
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Names one port. Every device file is a port, named by its path (/dev/ttyS0, /dev/pts/3, or a
 * link that socat makes); one opener at a time owns it.
 */
public class CommPortIdentifier {
	private static Hashtable ports = new Hashtable();

	private String name;
	private CommPort owner = null;
	private String ownerName = null;
	private Vector ownershipListeners = new Vector();

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static synchronized CommPortIdentifier getPortIdentifier(String portName)
		throws NoSuchPortException {
		if (portName == null || !new File(portName).exists())
			throw new NoSuchPortException("no such port: " + portName);
		CommPortIdentifier portId = (CommPortIdentifier) ports.get(portName);
		if (portId == null) {
			portId = new CommPortIdentifier(portName);
			ports.put(portName, portId);
		}
		return portId;
	}

	/**
	 * Opens the device file as a serial port, waiting up to timeout ms for another owner to
	 * close it first.
	 */
	public synchronized CommPort open(String appName, int timeout) throws PortInUseException {
		long end = System.currentTimeMillis() + timeout;
		// Unlike javax.comm, the current owner is never sent PORT_OWNERSHIP_REQUESTED while this
		// waits.
		while (owner != null) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new PortInUseException(name + " is owned by " + ownerName);
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new PortInUseException(name + " is owned by " + ownerName);
			}
		}
		try {
			owner = new SerialPort(this, name);
		} catch (IOException e) {
			throw new PortInUseException("can't open " + name + ": " + e.getMessage());
		}
		ownerName = appName;
		fireOwnershipChange(CommPortOwnershipListener.PORT_OWNED);
		return owner;
	}

	/** Called by CommPort.close. */
	synchronized void release(CommPort port) {
		if (owner != port)
			return;
		owner = null;
		ownerName = null;
		notifyAll();
		fireOwnershipChange(CommPortOwnershipListener.PORT_UNOWNED);
	}

	public void addPortOwnershipListener(CommPortOwnershipListener listener) {
		ownershipListeners.addElement(listener);
	}

	public void removePortOwnershipListener(CommPortOwnershipListener listener) {
		ownershipListeners.removeElement(listener);
	}

	private void fireOwnershipChange(int type) {
		Vector listeners = (Vector) ownershipListeners.clone();
		for (int i = 0; i < listeners.size(); i++)
			((CommPortOwnershipListener) listeners.elementAt(i)).ownershipChange(type);
	}
}
