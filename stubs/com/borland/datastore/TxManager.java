// Stand-in for the embedded database engine's TxManager, which can't be built here: keeps the store in a local file through H2.
package com.borland.datastore;

/**
 * The transaction settings of a store. H2 always keeps its own transaction log, so these
 * are only kept with the store.
 */
public class TxManager {
    private boolean enabled;
    private int checkFrequency;
    private int maxOpenLogs;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCheckFrequency(int checkFrequency) {
        this.checkFrequency = checkFrequency;
    }

    public void setMaxOpenLogs(int maxOpenLogs) {
        this.maxOpenLogs = maxOpenLogs;
    }
}
