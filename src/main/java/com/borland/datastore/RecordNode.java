/*
 * In-memory record node linked into a tree through parent and children, and into a list through
 * chain.
 */
package com.borland.datastore;

import java.util.Vector;

/**
 * In-memory copy of a database record node.
 */
class RecordNode implements Cloneable {
    long modified,
         slot,
         created;
    int depth,
        ordinal,
        kind,
        size;
    RecordNode chain;
    long offset;
    byte[] data;
    String name;
    RecordNode parent;
    Vector children;
    boolean dirty;

    /**
     * True only when data is present and kind is 28, 29 or 41.
     */
    final boolean hasData() {
        if (data == null)
            return false;
        switch (kind) {
        case 28:
        case 29:
        case 41:
            return true;
        default:
            return false;
        }
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the data array and the children
     * Vector with this node. Only chain is cleared.
     */
    public RecordNode cloneActive() {
        try {
            RecordNode node = (RecordNode)clone();
            node.chain = null;
            return node;
        }
        catch (CloneNotSupportedException ex) {
            return null; // we know it can be cloned
        }
    }
}
