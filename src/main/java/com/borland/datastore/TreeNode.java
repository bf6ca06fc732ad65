/*
 * Holds a transaction operation's tree position, its parent and next links, depth, order and
 * direction; copy returns a clone, or null when cloning is refused, and toString formats these
 * fields through the resource bundle.
 */
package com.borland.datastore;

class TreeNode extends TxOperation {

    int position;

    TreeNode parent;

    TreeNode next;

    Tx transaction;

    int depth;

    int order;

    boolean ascending;

    TxOperation copy() {
        return cloneNode();
    }

    TreeNode cloneNode() {
        try {
            return (TreeNode) clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    public String toString() {

        String asc = Res.bundle.getString(ascending ? 66 : 51);
        String[] arg = new String[5];
        arg[0] = getTxName();
        arg[1] = getModeDescription();
        arg[2] = asc;
        arg[3] = Integer.toString(position);
        arg[4] = super.label;
        return Res.bundle.format(32, arg);
    }
}
