package com.borland.javax.sql;

//******************************************************************************
/**
 * An object used to track the number of pooled or "idle" connections in JConnectionPoolDataSource.
 * A pooled JDBC 2.0 connection is counted when opened, and decremented when closed.
 * The maximum pool size and the maximum number of "idle" connections are given when
 * the counter is created.
 */
class PoolCounter
{
  public PoolCounter(int maxActive, int maxIdle) {
    this.maxActive = maxActive;
    this.maxIdle = maxIdle;
  }
  int maxIdle;
  int maxActive;
  int activeCount;
  /**
   * The method is used to determine how many "idle" connections should be tossed from the
   * "free list" to limit the pool size to the maximum boundary.
   * @return the number of "idle" connections to throw away from the "free list"
   */
  public synchronized int canPool(int openCount) {
    int tryClose = 0;
    // An example: with maxActive 10 and openCount 13, three are closed first and both counts drop
    // by three.
    if (openCount > maxActive) {
       tryClose = openCount - maxActive; // open count exceeds the maximum pool size
       activeCount -= tryClose;       // drop the active count by the specified amount
       openCount -= tryClose;         // drop open count by the same amount
    }
    // At least one open connection is always kept, so the idle trim is capped at openCount-1.
    if (activeCount > maxIdle && openCount > 1) {
      int close = activeCount - maxIdle;  // number of connections beyond maximum idle pool
      // For example, activeCount 8, maxIdle 5 and openCount 3 gives close 3, capped to 2.
      tryClose += (close > openCount-1) ? openCount-1 : close;
    }
    return tryClose;
  }
  public final synchronized void open() { activeCount++; }
  public final synchronized void close() { activeCount--; }
  /**
   * This drops the count by a whole batch at once, matching a bulk close.
   */
  public final synchronized void close(int openCount) { activeCount -= openCount; }
}
