package com.borland.datastore;

/**
 * This interface is used to receive cache log events.  It is useful when programmatic
 * analysis of the caching architecture is needed.
 *
 * @see CacheMonitorRecord
 */
public interface CacheMonitor {
	/**
	 * This method is called before a checkpoint.
	 */
	public abstract void beforeCheckPoint();
	/**
	 * This method is called when information on a particular event occurs.  It provides
	 * the record with information about the event.
	 *
	 * @param aRecord The record itself (see {@link CacheMonitorRecord})
	 */
  public abstract void record(CacheMonitorRecord aRecord);
	/**
	 * Returns the record used to report cache events.
	 *
	 * @return The record (see {@link CacheMonitorRecord})
	 */
  public abstract CacheMonitorRecord getRecord();

}
