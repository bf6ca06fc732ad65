/*
 * Tracks, per station, whether waveform data has been arriving. A feeder calls setStatus whenever
 * it handles a station, and a checker records lastAccess, sleeps, then compares. Stations have to
 * be registered with setMonitorStations before they are used; unknown codes print a warning and
 * count as having no data.
 */
package cn.gd.seismology.liss.server;

import java.util.Hashtable;

public class MultiStationWaveFormStatusMonitor {
	public static final String cvsid = "$Id: MultiStationWaveFormStatusMonitor.java,v 1.5 2002/12/11 14:55:40 hwh Exp $";

	public MultiStationWaveFormStatusMonitor(String[] stationCode) {
		setMonitorStations(stationCode);
	}
	
	public MultiStationWaveFormStatusMonitor() {
	}

	/**
	 * Registering a code again replaces its status object, which resets its counters. Stations
	 * registered earlier are kept.
	 */
	public void setMonitorStations(String[] stationCode) {
		nStation = stationCode.length;
		for (int i = 0; i < stationCode.length; i++) {
			statusTbl.put(stationCode[i], new StatusObject());
		}
	}

	/**
	 * Stamps the current time so that a waiting hasData call can see the update happened during
	 * its sleep.
	 */
	public void setStatus(String stationCode, boolean bHasData) {
		StatusObject status = (StatusObject) statusTbl.get(stationCode);
		if (status == null) {
			System.err.println("Warning: could not find station code " + stationCode);
			return;
		}
		status.accessCount++;
		status.lastAccess = System.currentTimeMillis();
		status.hasData = bHasData;
	}

	/**
	 * 
	 * @param stationCode
	 * @param timeout	unit: ms, at least 10000 ms is waited
	 * @return 
	 */
	public boolean hasData(String stationCode, int timeout) {
		// For example, a timeout of 3000 still sleeps 10000 ms. The method returns true only if
		// setStatus was called during the sleep and that last call passed true.
		if (timeout < 10000) {
			timeout = 10000;
		}
		StatusObject status = (StatusObject) statusTbl.get(stationCode);
		if (status == null) {
			System.err.println("Warning: could not find station code " + stationCode);
			return false;
		}
		long lastAccess = status.lastAccess;
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException iEx) {
		}

		if (status.lastAccess > lastAccess) {
			return status.hasData;
		} else {
			return false;
		}
	}

	/**
	 * Sleeps once for all stations. If any code is unknown in the first pass, it returns the
	 * all-false array at once without waiting.
	 */
	public boolean[] hasData(String[] stationCode, int timeout) {
		if (timeout < 10000) {
			timeout = 10000;
		}
		
		int n = stationCode.length;
		long[] lastAccess = new long[n];
		boolean[] res = new boolean[n];
		StatusObject status = null;
		
		// check station names
		for (int i = 0; i < n; i++) {
			status = (StatusObject) statusTbl.get(stationCode[i]);
			if (status == null) {
				System.err.println("Warning: could not find station code " + stationCode[i]);
				return res;
			}
			lastAccess[i] = status.lastAccess;
		}
		// wait, check one by one
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException iEx) {
		}
		for (int i = 0; i < n; i++) {
			status = (StatusObject) statusTbl.get(stationCode[i]);
			if (status == null) {
				System.err.println("Warning: could not find station code " + stationCode[i]);
				res[i] = false;
			}
			if (status.lastAccess > lastAccess[i]) {
				res[i] = status.hasData;
			} else {
				res[i] = false;
			}
		}
		return res;
	}

	
	/**
	 * lastAccess is a millisecond timestamp; accessCount is incremented on each setStatus but is
	 * not read in this class.
	 */
	class StatusObject {
		long lastAccess;
		int accessCount;
		boolean hasData = false;
	}

	private int nStation = 0;
	private Hashtable statusTbl = new Hashtable();
}
