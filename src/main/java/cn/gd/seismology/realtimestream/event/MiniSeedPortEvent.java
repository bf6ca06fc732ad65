package cn.gd.seismology.realtimestream.event;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.util.EventObject;

/**
 * MiniSeedPortEvent is an event indicating a port has received
 * one miniseed record.
 *
 */
public class MiniSeedPortEvent extends EventObject {

	private GenericMiniSeedRecord gmsr;

	/**
	 * Constructor
	 * @param source  the port that received the record
	 * @param gmsr  the record received
	 */
	public MiniSeedPortEvent(Object source, GenericMiniSeedRecord gmsr) {
		super(source);
		// The record is kept as given. Every listener of a port gets the same event and so the
		// same record object.
		this.gmsr = gmsr;
	}

	/**
	 * Return the record received.
	 * @return  the record
	 */
	public GenericMiniSeedRecord getGenericMiniSeedRecord() {
		return gmsr;
	}
}
