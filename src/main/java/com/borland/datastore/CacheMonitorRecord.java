package com.borland.datastore;

/**
 * Describes a single cache event reported to a {@link CacheMonitor}.
 */
public class CacheMonitorRecord {
  /**
   * Public fields hold whatever the reporter last assigned; none is checked.
   */
  public boolean committing;
  public boolean checkPointed;
  public boolean read;
  public boolean isLogFile;
  public int allocs;
  public int blocksUsed;
  public int block;
  public int type;
	public String name;
  public int id;
}
