/*
 * Holds the state of one serial port: parameters, station, channels, latest frame, connection and
 * a six-digit record counter.
 */
package cn.gd.seismology.liss.box;

import cn.gd.seismology.realtimestream.SerialConnection;
import cn.gd.seismology.realtimestream.SerialParameters;

class PortConnectStation {
	String comPort = null;
	SerialParameters sp = null;
	String  stationCode = null;
	// 0 = EDAS
	int     data_type = 0;
	String[]  chanDis = null;
	
	byte[] miniSeedFrame = null;
	SerialConnection sCon = null;
	int seq = 0;

	public void incSEQ() {
		// Wraps from 999999 back to 0, so the number always fits in six digits.
		seq = (seq + 1) % 1000000;
	}
}
