package com.borland.datastore;

import com.borland.dx.dataset.FilterRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 *  Provides access to values in a row buffer for filtering
 */
class StoreFilterRow extends FilterRow {
    StreamView rowSource; // row buffer holding values to be accessed

    protected StoreFilterRow(StorageDataSet dataSet) {
        super(dataSet);
    }

    /**
     * Read a column value from the row buffer.
     * @param column Ordinal of column to read value for
     * @param target Variant to read value to
     */
    protected final void getFilterValue(int column, Variant target) {
        // rowSource must be set before filtering starts; values are read from its buffer on every
        // call.
        rowSource.writeColumn(column, target);
    }
}
