/*
 * Passes I/O events straight to the static IOMonitor hooks. Only isMonitoring goes through the
 * cached availability check; the record and flag methods call IOMonitor directly.
 */
package com.borland.datastore;

import com.borland.diag.IOMonitor;

import java.io.IOException;

/**
 *  Forwards I/O events to IOMonitor; isMonitorAvailable checks once whether
 *  the monitor classes can be used.
 */
class IOMonitorBridge {

  /**
   * 0 until the first probe, then 1 when IOMonitor.canMonitor ran or -1 when it threw.
   */
  private static int availability;

  static final boolean isMonitorAvailable() {
    if (availability == 1) {
      return true;
    }

    if (availability == -1) {
      return false;
    }

    // Catching Throwable also covers linkage errors, so monitor classes that cannot load count as
    // unavailable.
    try {
      IOMonitor.canMonitor();
      availability = 1;
    } catch (Throwable t) {
      availability = -1;
    }

    // The field is now 1 or -1, so this call returns from one of the cached branches.
    return isMonitorAvailable();
  }

  static final boolean isMonitoring() {
    if (isMonitorAvailable()) {
      // Monitoring is on only while IOMonitor has a stream set.
      return IOMonitor.getMonitorStream() != null;
    }
    return false;
  }

  static final boolean isWritesPaused() {
    return IOMonitor.pauseWrites;
  }

  static final boolean isPulseIgnored() {
    return IOMonitor.ignorePulse;
  }

  static final void recordPause(final String name, final long pos, final int length, final long system) throws IOException {
    IOMonitor.pauseWrites(name, pos, length, system);
  }

  static void recordSeek(String name) {
    IOMonitor.seek(name);
  }

  static void recordSync(String name) {
    IOMonitor.sync(name);
  }

  static void recordWrite(String name, long position, int length) {
    IOMonitor.write(name, position, length);
  }

  static void recordRead(String name, long position, int length) {
    IOMonitor.read(name, position, length);
  }

  static void recordOpen(String name) {
    IOMonitor.open(name);
  }
}
