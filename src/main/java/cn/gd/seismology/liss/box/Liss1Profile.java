/*
 * Holds one Liss1 source: station code, host, port and its opened port.
 */
package cn.gd.seismology.liss.box;

import cn.gd.seismology.realtimestream.Liss1Port;

class Liss1Profile {
	String stationCode = null;
	String host = null;
	int port = 4000;
	Liss1Port liss1Port;
}
