package com.borland.datastore;

/**
 * A lock held by one source object at a time; the same source may lock again, and count tracks the
 * depth.
 */
public class ThreadQueue {
  private Object source;
  private Object monitor = new Object();
  private int count;

  // Set while a release is pending; only a forced unlock releases the lock then.
  boolean releasePending;

  public final Object getSource() {
    return source;
  }

  public final int getCount() {
    return count;
  }

  /**
   * Only the owner can release. A nested unlock just lowers count; a forced unlock clears the lock
   * at any depth.
   */
  public final void unlock(Object src, boolean forceRelease) {
    // Release the lock if we own it
    if (source == src) {
      if (count > 1 && !forceRelease) {
        count--;
      } else {
        if (releasePending) {
          if (forceRelease) {
            releasePending = false;
          } else {
            return;
          }
        }

        // Wake up any waiting threads
        synchronized (monitor) {
          count = 0;
          source = null;
          monitor.notify();
        }
      }
    }
  }

  /**
   * Returns null once src holds the lock. Otherwise it waits once for up to timeout and returns
   * the current owner, or src if interrupted.
   */
  public final Object lock(Object src, long timeout) {
    // Allow reentrancy
    if (source == src) {
      count++;
      return null;
    }

    synchronized (this) {
      // If not currently locked, take it now
      if (source == null) {
        source = src;
        count = 1;
        return null;
      }

      // Wait once to see if we can get in
      synchronized (monitor) {
        try {
          Object oldSource = source;
          if (oldSource != null) {
            monitor.wait(timeout);
          }
          // The lock is still held after the single wait, so hand back the owner rather than
          // waiting again.
          if ((oldSource = source) != null) {
            return oldSource;
          }
          count = 1;
          source = src;
          return null;
        } catch (InterruptedException ex) {
          return src;
        }
      }
    }
  }

}
