/*
 * Keeps a list of TimerListNode entries, one per registered StoreListener, and runs as a daemon
 * thread that sleeps for each computed delay while the list is non-empty. The static addListener
 * and removeListener take and return the thread instance: the first listener creates and starts
 * it, and removing the last returns null. Both synchronize on one class-wide lock.
 */
package com.borland.datastore;

class StoreMonitorThread extends Thread {

  private TimerListNode head;
  private static Object lock = new Object();

  /**
   *  Prints the file name of every store still registered with this thread.
   */
  void reportOpenStores() {
    TimerListNode node = head;
    while (node != null) {
      System.out.println("STORE STILL OPEN:  "+((Internals)node.owner).connection.getFileName());
      node = node.next;
    }
  }

  void autoShutdownAll() {
    TimerListNode node = head;
    while (node != null) {
      node.owner.autoShutdown();
      node = node.next;
    }
  }

  /**
   * Asks each node's owner whether it holds l and returns the first that does, or null when stc is
   * null or no owner matches; it takes no lock.
   */
  static StoreListener findOwner(StoreMonitorThread stc, StoreListener l) {
    if (stc != null) {
      TimerListNode node = stc.head;
      while (node != null) {
        if (node.owner.findListener(l)) {
          return node.owner;
        }
        node = node.next;
      }
    }
    return null;
  }

  static StoreMonitorThread removeListener(StoreMonitorThread stc, StoreListener l) {
    synchronized (lock) {
      if (stc == null) {
        return null;
      } else {
        stc.head = TimerListNode.removeListener(stc.head, l);
        if (stc.head == null) {
          return null;
        }
      }
      return stc;
    }
  }

  static StoreMonitorThread addListener(StoreMonitorThread stc, StoreListener l, long interval) {
    synchronized (lock) {
      boolean started = false;
      if (stc == null) {
        stc = new StoreMonitorThread();
      } else {
        started = true;
      }
      stc.head = TimerListNode.addListener(stc.head, new TimerListNode(l, interval));
      if (!started) {
        stc.start();
      }
      return stc;
    }
  }

  public void run() {
    // Ends once head becomes null, which removeListener causes when the last listener goes.
    while (head != null) {
      final TimerListNode d = head;
      if (d == null) {
        break;
      }

      try {
        // computeDelay sets the pause; with zero there is no sleep and the loop reads head again
        // at once.
        final long sleep = d.computeDelay();
        if (sleep != 0) {
          Thread.sleep(sleep);
        }
      } catch (Throwable t) {
        // Do nothing if any errors encountered
      }
    }
  }

  StoreMonitorThread() {
    super("Daemon");
    // A daemon thread does not keep the JVM running.
    setDaemon(true);
  }
}
