// Stand-in for the serial port API (javax.comm), which no registry serves: opens the port as a device file.
package javax.comm;

import java.io.IOException;
import java.util.TooManyListenersException;

/**
 * A serial port on a device file. Its line settings are kept and reported back, not applied to
 * the device. While one listener is added and notifyOnDataAvailable(true) is set, a thread of
 * the port sends it DATA_AVAILABLE each time bytes wait to be read.
 */
public class SerialPort extends CommPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;
	public static final int FLOWCONTROL_NONE = 0;

	private int baudRate = 9600;
	private int dataBits = DATABITS_8;
	private int stopBits = STOPBITS_1;
	private int parity = PARITY_NONE;
	private int flowControl = FLOWCONTROL_NONE;

	private volatile SerialPortEventListener listener = null;
	private volatile boolean notifyOnData = false;
	private Thread watcher = null;

	SerialPort(CommPortIdentifier portId, String name) throws IOException {
		super(portId, name);
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public int getParity() {
		return parity;
	}

	public int getFlowControlMode() {
		return flowControl;
	}

	/**
	 * Data bits 5 to 8; stop bits 1, 2 or 3 (one and a half); parity 0 to 4 (none, odd, even,
	 * mark, space).
	 */
	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
		throws UnsupportedCommOperationException {
		if (baudrate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 3
			|| parity < 0 || parity > 4)
			throw new UnsupportedCommOperationException(name + ": " + baudrate + " " + dataBits
				+ " " + stopBits + " " + parity);
		this.baudRate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	/**
	 * The mode ORs RTS/CTS in (1) and out (2), XON/XOFF in (4) and out (8).
	 */
	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
		if (flowcontrol < 0 || flowcontrol > 15)
			throw new UnsupportedCommOperationException(name + ": flow control " + flowcontrol);
		this.flowControl = flowcontrol;
	}

	public synchronized void addEventListener(SerialPortEventListener lsnr)
		throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = lsnr;
		if (watcher == null) {
			watcher = new Thread(new Watcher(), "SerialPort " + name);
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	public synchronized void removeEventListener() {
		listener = null;
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyOnData = enable;
	}

	/**
	 * Looks every 10 ms for bytes waiting on the device file and hands the listener
	 * DATA_AVAILABLE, which it reads in this thread; ends when the port is closed.
	 */
	private class Watcher implements Runnable {
		public void run() {
			try {
				while (true) {
					SerialPortEventListener lsnr = listener;
					// Unlike javax.comm, only DATA_AVAILABLE is ever sent; line-state and error
					// events never are.
					if (lsnr != null && notifyOnData && getInputStream().available() > 0)
						lsnr.serialEvent(new SerialPortEvent(SerialPort.this,
							SerialPortEvent.DATA_AVAILABLE));
					else
						Thread.sleep(10);
				}
			} catch (IOException closed) {
			} catch (InterruptedException e) {
			}
		}
	}
}
