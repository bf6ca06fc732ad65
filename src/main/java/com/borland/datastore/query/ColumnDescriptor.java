/*
 * Bundles a row id with an array of column names and a separate column count, kept exactly as
 * passed in.
 */
package com.borland.datastore.query;

class ColumnDescriptor {
    int columnCount;
    String[] columnNames;
    long rowId;

    ColumnDescriptor(long rowId, String[] columnNames, int columnCount) {
        this.rowId = rowId;
        this.columnNames = columnNames;
        this.columnCount = columnCount;
    }
}
