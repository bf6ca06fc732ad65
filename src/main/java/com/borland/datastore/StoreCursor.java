/*
 * A cursor over the rows of a SortBuffer index. Callers' column numbers map to row-buffer element
 * ordinals through the ordinals array, and getValue, getRowVariant, getKeyElement and copyRow all
 * go through that mapping. Each positioning method calls newGen before it moves and then asks
 * rowMap or the index for the result. The constructor gives each element its own RowVariant and
 * sets each element's state to its index.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

class StoreCursor extends Cursor {


    /**
     * Return ordinals in row set's row buffer for segment's native table order
     * @return Array of result set ordinals corresponding to segment ordinals
     */
    public final int[] getOrdinals(boolean unique, int number) {
        // For unique requests the stored mapping is returned as is.
        return (unique) ? ordinals : super.getOrdinals(unique, number);
    }

    /**
     * Return column descriptors for row set's columns.
     * @return Array of column descriptors
     */
    Column[]    getCloneColumnsForSchema(boolean unique) {
    // For non-unique requests the schema comes from the index's sort columns, with names made
    // unique.
    return (unique)?super.getCloneColumnsForSchema(unique):uniquifyColumnNames(index.cloneSortColumns());
    }

    int[] ordinals;
    AbstractRowAccess rowMap;
    Column[] columns;

    private SortBuffer index;

    final boolean nextInIndex() {
        return index.lastRowMarked();
    }

    /**
     * Searches the index for the key bytes from start for length bytes and returns the raw search
     * result.
     */
    final int readKey(byte[] temp, int start, int length) {
        newGen();
        return index.binarySearch(temp, start, length);
    }

    public long getEstimatedRowCount() {
        return index.getBufferRowCount();
    }

    final boolean seekOrdinal(int column) {
        newGen();
        return rowMap.hasIndex(index.findNextEqual(rowMap.getColumnCount(), column));
    }

    /**
     * A negative search result means no match, giving false. Otherwise rowMap decides whether the
     * found index is a row.
     */
    final boolean seekKey(byte[] data, int start, int length) {
        newGen();
        int index = this.index.binarySearch(data, start, length);
        if (index < 0) {
            return false;
        }
        return rowMap.hasIndex(index);
    }

    public int compact() {
        return index.capacityFor(rowMap);
    }

    /**
     * Closing only releases the index's runs.
     */
    public void close() {
        index.releaseRuns();
    }

    /**
     * Copy the values of the current row to the provided output array and
     * return length of data.
     * @param data Array to receive row buffer values */

    public int copyRow(byte[] data, int start) {
        // Row offsets are computed first, then columns are copied in ordinals order. The return
        // value is the total number of bytes written.
        int offset = start,
            numCols = elements.length;
        getRowOffsets();
        for (int i = 0; i < ordinals.length; i++) {
            offset += copyTo(ordinals[i], data, offset);
        }
        return offset - start;
    }

    /**
     * Return Variant representing target column
     */

    public Variant getValue(int ordinal) {
        // ordinal is a position in ordinals, not an element index.
        return super.getValue(ordinals[ordinal]);
    }

    /**
     * Return row variant for target column
     */

    public RowVariant getRowVariant(int column) {
        return super.rowVariants[ordinals[column]];
    }

    /**
     * Return element descriptor for target column
     */

    public ColumnCodec getKeyElement(int column) {
        return elements[ordinals[column]];
    }

    /**
     * Return Column objects for result descriptor columns
     */

    public Column[] getColumns() {
        return columns;
    }

    public long getRowCount() {
        return rowMap.getRowCount();
    }

    public boolean findPosition(int position) {
        newGen();
        return rowMap.hasIndex(position);
    }

    public long getCurrentPosition() {
        if (rowMap.isUnkeyed()) {
            // Unkeyed row maps cannot report a position and fail through unsupported.
            unsupported();
        }
        return rowMap.getColumnCount();
    }

    public boolean prior() {
        newGen();
        return rowMap.isSorted();
    }

    public boolean next() {
        newGen();
        return rowMap.isReadOnly();
    }

    public boolean first() {
        // With a non-zero column count the cursor moves to position 0. Otherwise the result only
        // says whether any rows exist.
        return (rowMap.getColumnCount() != 0 ? findPosition(0) : (getRowCount() > 0));
    }

    /**
     * Unkeyed maps always report duplicates; otherwise the index's duplicatesFound flag decides.
     */
    public boolean hasDuplicates() {
        return rowMap.isUnkeyed() || index.duplicatesFound;
    }

    public boolean isMergeCursor() {
        return rowMap.isUnkeyed();
    }

    StoreCursor(int width, int format, ColumnCodec[] elements, int templateLength, AbstractRowAccess rowMap,
                int columnPack, BlobBlock blobControl, StringEncoder encoder, StringDecoder decoder, int absoluteStart,
                int[] ordinals, Column[] columns, SortBuffer index) {
        initialize(width, format, elements, templateLength, rowMap, columnPack, blobControl, encoder, decoder, absoluteStart, 0);
        allocateRowBuffer();
        rowVariants = RowVariantFactory.createRowVariants(columns);
        keyDecoder = new StringDecoder(false);
        this.ordinals = ordinals;
        this.columns = columns;
        this.index = index;
        rowVariants = new RowVariant[elements.length];
        // Each element's state is set to its position in elements.
        for (int i = 0; i < rowVariants.length; i++) {
            rowVariants[i] = new RowVariant();
            this.elements[i].state = i;
        }
        this.rowMap = rowMap;
    }
}
