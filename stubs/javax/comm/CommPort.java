// Stand-in for the serial port API (javax.comm), which no registry serves: opens the port as a device file.
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open port: its device file, read through getInputStream and written through
 * getOutputStream. Reads block until bytes arrive.
 */
public abstract class CommPort {
	protected String name;

	private CommPortIdentifier portId;
	private FileInputStream in;
	private FileOutputStream out;

	CommPort(CommPortIdentifier portId, String name) throws IOException {
		this.portId = portId;
		this.name = name;
		in = new FileInputStream(name);
		try {
			out = new FileOutputStream(name);
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	public String getName() {
		return name;
	}

	public InputStream getInputStream() throws IOException {
		return in;
	}

	public OutputStream getOutputStream() throws IOException {
		return out;
	}

	/**
	 * A device file read here has no driver timeout: reads block until bytes arrive.
	 */
	public void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException {
		throw new UnsupportedCommOperationException("no receive timeout on " + name);
	}

	/**
	 * The device file's own buffer is used whatever the size asked for.
	 */
	public void setInputBufferSize(int size) {
	}

	/**
	 * Closes the device file and gives up ownership of the port.
	 */
	public void close() {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
		}
		portId.release(this);
	}
}
