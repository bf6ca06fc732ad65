/*
 * Base for file streams that switch a suspended mode on and off through setSuspended, based on
 * counts of writes and reads. Counting happens only when enabled is set by setFile.
 */
package com.borland.datastore;

import java.io.IOException;

abstract class IOStreamBase {
    private boolean suspended;
    String name;
    boolean enabled;
    private int resumeCount,
                idleCount;

    final void setFile(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    // Leaves the suspended state after more than 3 calls with fewer than 32 writes counted
    void onRead() throws IOException {
        if (enabled) {
            if (suspended) {
                // The first read after suspension resets idleCount, so only writes made since then
                // count against resuming.
                if (resumeCount == 0)
                    idleCount = 0;
                ++resumeCount;
                if (resumeCount > 3 && idleCount < 32) {
                    suspended = false;
                    setSuspended(false);
                }
            } else
                idleCount = 0;
        }
    }

    // Enters the suspended state after more than 32 writes
    void onWrite() throws IOException {
        if (enabled) {
            ++idleCount;
            if (idleCount > 32 && !suspended) {
                resumeCount = 0;
                suspended = true;
                setSuspended(true);
            }
        }
    }

    abstract int read(byte[] data, int offset, int length) throws IOException;

    abstract void setSuspended(boolean suspend) throws IOException;

    abstract void open(String path, String name, boolean enabled) throws IOException;

    abstract void sync() throws IOException;

    abstract void write(byte[] data, int offset, int length) throws IOException;

    abstract void seek(long offset) throws IOException;

    abstract void close() throws IOException;

    abstract long size() throws IOException;
}
