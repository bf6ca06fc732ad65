package cn.gd.seismology.realtimestream;

import javax.comm.SerialPort;

/**
 * The settings a serial port is opened with: its name, speed, data bits, stop bits, parity and
 * flow control. A new one holds 9600 baud, 8 data bits, 1 stop bit, no parity and no flow
 * control.
 * 
 * @see SerialConnection
 */
public class SerialParameters {

	/**
	 * Empty until setPortName is called.
	 */
	private String portName = "";
	private int baudRate = 9600;
	/**
	 * No setter exists for either flow control, so both always stay FLOWCONTROL_NONE.
	 */
	private int flowControlIn = SerialPort.FLOWCONTROL_NONE;
	private int flowControlOut = SerialPort.FLOWCONTROL_NONE;
	/**
	 * Data bits, stop bits and parity hold the javax.comm SerialPort constants. Their setters take
	 * any int without checking it.
	 */
	private int databits = SerialPort.DATABITS_8;
	private int stopbits = SerialPort.STOPBITS_1;
	private int parity = SerialPort.PARITY_NONE;

	/**
	 * @param portName
	 *            the port's name, e.g. "/dev/ttyS0".
	 */
	public void setPortName(String portName) {
		this.portName = portName;
	}

	public String getPortName() {
		return portName;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public int getBaudRate() {
		return baudRate;
	}

	/**
	 * @return the flow control of the input side, one of the <code>SerialPort</code>
	 *         FLOWCONTROL values.
	 */
	public int getFlowControlIn() {
		return flowControlIn;
	}

	/**
	 * @return the flow control of the output side, one of the <code>SerialPort</code>
	 *         FLOWCONTROL values.
	 */
	public int getFlowControlOut() {
		return flowControlOut;
	}

	public void setDatabits(int databits) {
		this.databits = databits;
	}

	public int getDatabits() {
		return databits;
	}

	public void setStopbits(int stopbits) {
		this.stopbits = stopbits;
	}

	public int getStopbits() {
		return stopbits;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public int getParity() {
		return parity;
	}
}
