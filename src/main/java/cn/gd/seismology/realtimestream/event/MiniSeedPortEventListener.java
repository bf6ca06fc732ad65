package cn.gd.seismology.realtimestream.event;

import java.util.EventListener;

/**
 * The listener interface for receiving the miniseed records of a port.
 * A port calls miniSeedEvent once for each record it receives.
 *
 */
public interface MiniSeedPortEventListener extends EventListener {

	/**
	 * Invoked when the port has received a record.
	 * @param miniSeedPortEvent  the event, holding the record
	 */
	public void miniSeedEvent(MiniSeedPortEvent miniSeedPortEvent);
}
