/*
 * Backs a StorageDataSet with rows from the persistent store, reached through the RowFormat cursor
 * that openData attaches. Inserts, updates, deletes and restores write through that cursor, keep
 * the sorted indexes current and, when the set is resolvable, record changed rows in separate
 * insert, update and delete stores. getUpdatedRows and getDeletedRows later expose those update
 * and delete stores as datasets. A ColumnMapping projection, created by prepareRestructure and
 * edited by the column methods, remaps row values before they are written. Every write ends with
 * context.commit() when the base connection's commitMode is nonzero, and rowState, built by
 * openIndexes, must exist before updateRow, markRowDeleted or the prepare methods run.
 */
package com.borland.datastore;

import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

/**
 * This DataSet is access into the persistent store.
 */
class StoreDataSet extends AbstractRowSet {
    TransactionalMatrixData owner;
    /**
     * Assigned by attachConnection, which also makes it the lock; it may be null, so
     * replaceKeyInIndexes falls back to context.baseConnection for the lob store.
     */
    DataStoreConnection connection;

    /**
     * Passed to store and index creation; attachConnection points its state at the connection's
     * txLog, or clears it when the connection is null.
     */
    ConnectionContext sessionHolder;

    /**
     * When true, updateRow runs uniqueCheck on every sorted index before it writes the row.
     */
    boolean checkUnique;
    /**
     * Supplies the table name, columns and dataset used for views, error messages and index
     * creation.
     */
    DataSetGroup schema;

    /**
     * Set in openData when the cursor's row type equals the base connection's shared type;
     * together with connection.checkedVersion it forces readOnly.
     */
    private boolean sharedStore;
    /**
     * Tested at the start of insertRow, updateRow, updateStoreRow and restoreStoreRow; set by
     * openData and attachConnection.
     */
    private boolean readOnly;

    /**
     * Holds the SortBuffer only while findOrCreateIndex builds an index, so that cancelOperation
     * can reach it; it is null at all other times.
     */
    private SortBuffer loader;
    /**
     * Holds the loader only while restructure runs, for the same reason as loader.
     */
    private DataSetLoader restructurer;


    private int pendingRow = -1;
    /**
     * Row id most recently loaded by fetchRow.
     */
    private long fetchedRow;
    private boolean flushed;


    /**
     * Makes openIndexes run once until closeCursor clears it again.
     */
    boolean opened;
    /**
     * Created lazily by createDeleteView; the update view below is created by createUpdateView and
     * supplies original values to getOriginalVariant and getOriginalRow.
     */
    private ConnectedStore deleteView;
    private ConnectedStore updateView;
    /**
     * RowLink of the delete view; setStatus sends it every status that has bit 1 set.
     */
    IndexedRowCursor deleteIndexView;


    /**
     * Built once by reset; createIndex and findIndex fall back to it, and it holds the status of
     * every row whose status lacks bit 1.
     */
    IndexedRowCursor statusIndex;

    /**
     * Row id from the latest insertRow or setCurrentRow.
     */
    long currentRow;
    ReadRow pendingReadRow;

    /**
     * Reusable buffer filled by restoreStoreRow; closeCursor drops it.
     */
    RowVariant originalVariants[];
    /**
     * Scratch row state shared by updateRow, markRowDeleted and the prepare methods; created by
     * createRowState.
     */
    RowBuffer rowState;


    /**
     * Single lookup index opened by openKeyIndex and closed by clearLookupIndex.
     */
    IndexedStore keyIndex;
    /**
     * Grows by one entry per addKeyIndex call; findKeyIndex searches it by column names.
     */
    IndexedStore keyIndexes[];

    public void updateProperties(StorageDataSet src) {
        // isRowSourceEnabled returns true in this class, so here resolvability simply follows the
        // source dataset.
        resolvable = isRowSourceEnabled() && src.isResolvable();
    }

    /**
     * Looks for the entry in the main cursor, each sorted index and the key indexes, then in the
     * insert, update and delete stores. It returns true at the first hit and false when no store
     * holds it.
     */
    final boolean containsRow(CursorContext condition) {
        if (cursor.findEntry(condition)) {
            return true;
        }
        for (int i = 0; i < indexesLength; i++) {
            if (((StoreIndex) indexes[i]).rowStore.findEntry(condition)) {
                return true;
            }
        }
        if (keyIndex != null) {
            if (keyIndex.cursor.findEntry(condition)) {
                return true;
            }
        }
        if (keyIndexes != null) {
            for (int i = 0; i < keyIndexes.length; i++) {
                if (keyIndexes[i].cursor.findEntry(condition)) {
                    return true;
                }
            }
        }
        DataStoreConnection c = condition.connection;
        // The codes -16381, -16380 and -16382 are the ones createInsertIndex, createUpdateView and
        // createDeleteView use. An index is opened only when the connection already has a stream
        // under that code, so a lookup never creates an empty store.
        if (insertIndex == null && c.hasIndexStream(name, -16381)) {
            openPersistentIndex(4);
        }
        if (insertIndex != null && ((StoreIndex) insertIndex).rowStore.findEntry(condition)) {
            return true;
        }
        if (updateIndex == null && c.hasIndexStream(name,
                                          -16380)) {
            openPersistentIndex(2);
        }
        if (updateIndex != null && ((IndexedRowCursor) updateIndex).rowStore.findEntry(condition)) {
            return true;
        }
        if (deleteIndex == null && c.hasIndexStream(
                name, -16382)) {
            openPersistentIndex(1);
        }
        if (deleteIndex != null && ((IndexedRowCursor) deleteIndex).rowStore.findEntry(condition)) {
            return true;
        }

        return false;
    }

    /**
     * Renames oldKey to newKey in every store that refers to this table. Unlike containsRow, it
     * opens the update and delete stores unconditionally, which creates their views when they do
     * not exist yet.
     */
    final void replaceKeyInIndexes(String oldKey, String newKey) {
        for (int i = 0; i < indexesLength; i++) {
            RowFormat store = ( (StoreIndex) indexes[i]).rowStore;
            context.replaceKey(connection, store, oldKey, newKey);
        }
        if (keyIndex != null) {
            context.replaceKey(connection, keyIndex.cursor, oldKey, newKey);
        }
        if (keyIndexes != null) {
            for (int i = 0; i < keyIndexes.length; i++) {
                context.replaceKey(connection, keyIndexes[i].cursor, oldKey, newKey);
            }
        }
        openPersistentIndex(2);
        if (updateIndex != null) {
            context.replaceKey(connection, ((IndexedRowCursor) updateIndex).rowStore,
                                oldKey, newKey);
        }
        openPersistentIndex(1);
        if (deleteIndex != null) {
            context.replaceKey(connection, ((IndexedRowCursor) deleteIndex).rowStore,
                                oldKey, newKey);
        }
        // A lobStreamId of -1 means the header names no lob stream, so the lob store is touched
        // only when one exists.
        if (((RowFormat) cursor).pageState.header.lobStreamId != -1) {
            DataStoreConnection c = connection != null ? connection : context.baseConnection;
            context.lobStore.replaceKey(c,
                                         ((RowFormat) cursor).pageState.header.lobStreamId,
                                         oldKey, newKey);
        }
    }


    /**
     * Uses projection without a null check, so prepareRestructure must run first; moveColumn,
     * dropColumn and addColumn carry the same precondition.
     */
    public void changeColumn(int col, Column oldColumn,
                             Column newColumn) {
        checkColumnType(newColumn);
        projection.updateColumn(col,
                                newColumn, this);
    }

    public final String getStoreClassName() {
        // Returns null until openData has attached a cursor whose page state carries a header.
        if (cursor == null || ((RowFormat) cursor).pageState == null ||
            ((RowFormat) cursor).pageState.header == null) {
            return null;
        }
        return ((RowFormat) cursor).pageState.header.storeClassName;
    }

    private void attachIndex(AbstractRowSet view,
                             DirectIndex index, int type) {
        // Registers the index with this row set under the given type.
        addIndex(index, type);
    }

    public void addIndex(DirectIndex index, int type) {
        super.addIndex(index, type);
    }

    public boolean getNeedsRestructure() {
        return projection != null && projection.isIdentity();
    }

    public void commitRestructure(StorageDataSet dataSet) {
        // Finds the stream properties under the dataset's schema store name and reports
        // streamNotFound when there are none. Otherwise it stores the current projection as the
        // view spec and has the context save the restructure.
        String key = dataSet.getSchemaStoreName();
        StreamProperties props = context.getStreamProperties(sessionHolder, key);
        if (props == null) {
            DataStoreException.streamNotFound(key);
        }
        props.viewSpec = projection;
        context.saveRestructure(connection, dataSet, this, props);
    }


    public void prepareRestructure(StorageDataSet dataSet) {
        // The first call creates a mapping for dataSet and closes the schema group's other open
        // datasets. A later call for a different dataset reports restructurePending when the
        // current mapping isIdentity, and otherwise starts a new mapping. A call for the same
        // dataset keeps the existing mapping.
        if (projection == null) {
            projection = new ColumnMapping(dataSet);
            schema.closeOtherOpen(dataSet, 7, true);
        }
        else if (projection.dataSet != dataSet) {
            if (projection.isIdentity()) {
                DataStoreException.restructurePending();
            }
            else {
                projection = new ColumnMapping(dataSet);
            }
        }
    }

    final void attachConnection(DataStoreConnection c) {
        connection = c;
        // The connection also serves as the lock that addKeyIndex and openKeyIndex hand to new
        // IndexedStore objects.
        lock = c;
        if (c != null) {
            // Read-only when the store is shared and the connection's version is not checked, or
            // when the rights have neither bit 2 nor bit 8 set. For example, rights 1 gives 1 & 10
            // = 0, so the set becomes read-only. A null connection leaves readOnly as it was.
            readOnly = sharedStore && ! (connection.checkedVersion) ||
                       (c.getRights() & 10) == 0;
            sessionHolder.state = connection.txLog;
        }
        else {
            sessionHolder.state = null;
        }
    }

    final Column[] cloneColumns2() {
        return schema.getDataSet().cloneColumns();
    }

    final DirectIndex getInsertIndex() {
        return insertIndex;
    }

    public final boolean dropIndex(SortDescriptor sort, Locale locale,
                                   RowFilterListener filter, int direction, int keep) {
        // reverseSort drops the descending flag, so this recursion runs at most one level deep.
        // After that the base class tries first, then the context's persistent index for the
        // table.
        if (sort != null && sort.isDescending()) {
            return dropIndex(reverseSort(sort), locale, filter, direction,
                                  keep);
        }
        if (super.dropIndex(sort, locale, filter, direction, keep)) {
            return true;
        }
        return context.dropIndex(connection, schema.tableName, sort,
                                    filter);
    }

    public void freeFetchIndex() {
        // Frees the fetch index only when the context finds one for this name.
        RowFormat fetch = context.findFetchIndex(name, this);
        if (fetch != null) {
            context.freeIndex(connection, name, fetch);
        }
    }

    public void cancelOperation() {
        {
            // Each field is read once into a local because restructure and findOrCreateIndex set
            // it back to null in their finally blocks; this way the null test and the call see the
            // same object.
            DataSetLoader d = restructurer;
            if (d != null) {
                d.cancelLoad();
            }
        }
        {
            SortBuffer s = loader;
            if (s != null) {
                s.cancelLoad();
            }
        }
    }

    public MatrixData restructure(StorageDataSet dataSet,
                                  CalcFieldsListener calcListener,
                                  CalcAggFieldsListener aggListener) {
        // Loads every row through the current projection, updates the stream's referencing names
        // when there are any, and commits. It always returns null, and the finally block clears
        // restructurer even when the load fails.
        try {
            restructurer = new DataSetLoader();
            restructurer.loadData(dataSet, this, projection,
                                      calcListener, aggListener);
            if (streamProps.referencingNames != null) {
                context.updateReferences(connection, name,
                                    streamProps.referencingNames);
            }
            context.commit();
            return null;
        } finally {
            restructurer = null;
        }
    }

    void positionCursor(int recNo) {
        // Does nothing until both a cursor and a connection exist. Otherwise every index, the side
        // stores and the key indexes note recNo before the base class positions the cursor.
        if (cursor != null && connection != null) {
            for (int i = 0; i < indexesLength; i++) {
                indexes[i].note(recNo);
            }
            if (insertIndex != null) {
                insertIndex.note(recNo);
            }
            if (deleteIndex != null) {
                deleteIndex.note(recNo);
            }
            if (updateIndex != null) {
                updateIndex.note(recNo);
            }
            if (keyIndexes != null) {
                for (int i = 0; i < keyIndexes.length; i++) {
                    keyIndexes[i].positionCursor(recNo);
                }
            }
            if (keyIndex != null) {
                keyIndex.positionCursor(recNo);
            }
            super.positionCursor(recNo);
        }
    }

    void closeCursor() {
        // Clears opened so that a later openIndexes call rebuilds the row state, and closes the
        // key and lookup indexes before the base cursor closes.
        originalVariants = null;
        opened = false;
        closeIndexes();
        closeIndexes2();
        clearLookupIndex();
        super.closeCursor();
    }

    public final void getOriginalVariant(long rowId, int col, Variant variant) {
        // updateView exists only after createUpdateView, so callers such as restoreStoreRow create
        // it first.
        updateView.getOriginalVariant(rowId, col, variant);
    }

    public final void getOriginalRow(long rowId, Variant[] v) {
        updateView.getRowData(rowId, v);
    }

    public void getUpdatedRows(StorageDataSet storage,
                               DataSetView resolved_rows) {
        // Creates the update view on demand, copies the schema and table name from storage onto
        // the view's dataset, and then points resolved_rows at that dataset.
        if (updateIndex == null) {
            createUpdateView();
        }
        if (updateIndex != null) {
            copyTableName(storage, updateView.dataSet);
            MatrixData.setStorageDataSet(resolved_rows, updateView.dataSet);
        }
    }

    private final void copyTableName(StorageDataSet original,
                                     StorageDataSet view) {
        MatrixData.setTableName(view, original.getSchemaName(),
                                      original.getTableName());
    }

    public void getDeletedRows(StorageDataSet storage, DataSetView view) {
        // Same flow as getUpdatedRows, but over the delete view's dataset, which is reached
        // through deleteIndex.getData().
        if (deleteIndex == null) {
            createDeleteView();
        }
        if (deleteIndex != null) {
            ConnectedStore delete = (ConnectedStore) deleteIndex.getData();
            copyTableName(storage, delete.dataSet);
            MatrixData.setStorageDataSet(view, delete.dataSet);
        }
    }

    public int getStatus(long rowId) {
        // statusIndex exists only after reset, which openIndexes and createIndex call.
        return statusIndex.getStatus(rowId);
    }


    public void setStatus(long rowId, int status) {
        // Routes by bit 1: status 9 goes to the delete view's link, status 8 to statusIndex.
        // deleteIndexView is set only after createDeleteView has run.
        if ( (status & 1) != 0) {
            deleteIndexView.setStatus(rowId, status);
        }
        else {
            statusIndex.setStatus(rowId, status);
        }
    }

    public final void getModifiedRows(DataSet modified, DataSet savedBefore,
                                      DataSet wasModified) {

    }


    final RowVariant[] fetchRow(long rowId) {
        // Returns the cursor's shared rowVariants array, so the next fetchRow call overwrites the
        // values an earlier caller received.
        cursor.ensureRow(rowId);
        values.computeOffsets(((Cursor) values).rowVariants);
        this.fetchedRow = rowId;
        return ((Cursor) values).rowVariants;
    }

    final void seekRow(long row) {
        cursor.prepareFor(row);
    }

    public void emptyStoreRow(long rowId) {
        // Always passes true as the deleted flag, whatever resolvable is, then removes the row
        // from the indexes. markRowDeleted already commits in auto-commit mode; the second commit
        // covers the index removal.
        markRowDeleted(rowId, true);
        indexDelete(rowId);
        if (context.baseConnection.commitMode != 0) {
            context.commit();
        }
    }

    private void markRowDeleted(long rowId, boolean deletedStatus) {
        // Resolvable sets get their delete view before the row goes. rowState is locked, and
        // bufferOffset is set to 1 for deletedStatus and to 0 otherwise, before cursor.deleteAt
        // removes the row.
        if (deleteIndex == null && resolvable) {
            createDeleteView();
        }
        rowState.isLocked = true;
        rowState.bufferOffset = deletedStatus ? 1 : 0;
        cursor.deleteAt(rowId);
        if (context.baseConnection.commitMode != 0) {
            context.commit();
        }
    }

    public void deleteStoreRow(long rowId) {
        // The deleted flag is true only when the set is not resolvable; resolvable rows pass 0 and
        // are tracked through the delete view instead.
        markRowDeleted(rowId, !resolvable);
    }


    final void decrementIndexUpdateCount() {
        indexUpdateCount--;
    }

    /**
     * Writes newValues over rowId in a fixed order: read-only check, update view for resolvable
     * sets, mapped values into rowState, unique checks, the autoincrement check, and then the
     * write itself. isUndoDelete is true when called from restoreStoreRow or replaceLoadedRow, so
     * a restored row is not saved again as an original.
     */
    private final void updateRow(long rowId, RowVariant[] newValues,
                                 Column[] storeColumns,
                                 boolean isUndoDelete) {
        if (readOnly) {
            checkReadOnly();
        }
        if (updateIndex == null && resolvable) {
            createUpdateView();
        }
        rowState.rowVariants = applyRestructure(newValues);
        if (checkUnique) {
            for (int i = 0; i < indexesLength; i++) {
                indexes[i].uniqueCheck(rowId, newValues, true);
            }
        }
        // When the column at nullableColumnIndex changed, its new value is read as a row id, and
        // an id the cursor does not hold raises the autoincrement duplicate-key error.
        if (cursor.nullableColumnIndex > -1 &&
            newValues[cursor.nullableColumnIndex].changed) {
            long newRowId = newValues[cursor.nullableColumnIndex].getLong();
            if (!cursor.hasRow(newRowId)) {
                throwDuplicateKey();
            }
        }
        {
            rowState.isLocked = false;
            rowState.isModified = false;
            rowState.bufferOffset = 0;
            rowState.isDeleted = false;

            // The row bytes are reloaded only when tryFastSeek succeeds. Indexes are updated only
            // while indexUpdateCount is positive, and the row is added to the update store only
            // when saveOriginal is set.
            if (cursor.tryFastSeek(rowId) || rowState.isModified) {
                if (!rowState.isModified || indexUpdateCount > 0) {
                    values.loadRowBytes(true, rowState.data, 0,
                                        rowState.length);
                    if (indexUpdateCount > 0) {
                        indexUpdate(rowId);
                    }
                    if (!rowState.isModified) {
                        cursor.initWrite(values, false);
                    }
                }
                if (saveOriginal && ! (isUndoDelete)) {
                    updateIndex.addStore(rowId);
                }
            }
        }
    }

    private final void duplicateKey(String key) {
        // The connection's transaction log is aborted before the validation error is raised, so
        // the partial change is not left pending.
        if (connection != null) {
            ( (DataStoreConnection) connection).txLog.abort();
        }
        ValidationException.duplicateKey(duplicateKeyColumns(),
                                         key);
    }


    private final String duplicateKeyColumns() {
        return DataStoreException.getQualifiedName(schema.getDataSet());
    }

    final void throwDuplicateKey() {
        // Used for autoincrement failures in updateRow, setCurrentRow and insertRow;
        // "AUTOINCREMENT" is the key text the error reports.
        duplicateKey("AUTOINCREMENT");
    }

    public final void restoreStoreRow(long rowId) {
        // Reads the row's original values from the update view into a buffer that is allocated
        // once, and marks every column changed so that all of them are written and all indexes are
        // marked. It then writes the row back as an undo-delete, removes it from the update store,
        // sets status 8 and commits when auto-commit is on.
        if (readOnly) {
            checkReadOnly();
        }
        if (originalVariants == null) {
            originalVariants = createRowVariants(schema.getColumns());
        }
        if (updateIndex == null) {
            createUpdateView();
        }
        getOriginalRow(rowId, originalVariants);
        // restore all values
        for (int i = 0; i < originalVariants.length; i++) {
            originalVariants[i].changed = true;
        }
        markIndexesForUpdate(originalVariants);
        updateRow(rowId, originalVariants, null, true);
        if (updateIndex != null) {
            updateIndex.delete(rowId);
        }
        setStatus(rowId, 8);
        if (context.baseConnection.commitMode != 0) {
            context.commit();
        }
    }

    public void updateStoreRow(long rowId, RowVariant[] variants,
                               Column[] storeColumns) {
        if (readOnly) {
            checkReadOnly();
        }

        // updateRow repeats the read-only check, so reaching it from here costs only a second
        // test.
        updateRow(rowId, variants, storeColumns, false);

        if (context.baseConnection.commitMode != 0) {
            context.commit();
        }
    }


    public final long replaceLoadedRow(long duplicateRow,
                                       ReadWriteRow rdrow,
                                       RowVariant[] vl, int rowStatus) {
        // A duplicate whose status is 8, the status restoreStoreRow sets, is overwritten in place
        // and keeps its id. Any other case, including duplicateRow -1, inserts a new row.
        if (duplicateRow != -1 && getStatus(duplicateRow) == 8) {
            updateRow(duplicateRow, vl, null, true);
            setStatus(duplicateRow, rowStatus);
            if (context.baseConnection.commitMode != 0) {
                context.commit();
            }
            return duplicateRow;
        }

        return insertRow(rdrow, vl, rowStatus);
    }

    final void prepareDeleteIndexes() {
        // Row offsets are read once and shared by every sorted index's prepareDelete.
        if (indexesLength > 0) {
            values.getRowOffsets();
            for (int i = 0; i < indexesLength; i++) {
                indexes[i].prepareDelete();
            }
        }
        if (resolvable) {
            rowState.rowIndex = values.readStatus();
            // link is the status with bit 1 added. Status 4 gives link 5 and deletes from the
            // insert store; status 2 gives link 3 and deletes from the update store. Status 6
            // takes only the insert path, because bit 4 is tested first.
            rowState.link = (short) (rowState.rowIndex | 1);

            if ( (rowState.rowIndex & 6) != 0) {
                if ( (rowState.rowIndex & 4) != 0) {
                    if (insertIndex == null) {
                        createInsertIndex();
                    }
                    insertIndex.prepareDelete();
                    insertIndex.deleteStore( -1);
                }
                else if ( (rowState.rowIndex & 2) != 0) {
                    if (updateIndex == null) {
                        createUpdateView();
                    }
                    updateIndex.prepareDelete();
                    updateIndex.deleteStore(values.estimateRowCount(0));
                }
            }
            if (deleteIndex != null) {
                deleteIndex.prepareInsert();
            }
        }
    }

    final void prepareUpdateIndexes() {
        rowState.rowIndex = values.readStatus();

        // Only the low 16 bits of the status go to saveRow, because the result is stored as a
        // short.
        rowState.link = (short) saveRow(rowState.rowIndex & 65535);
        rowState.isNew = resolvable;

        // Sorted indexes are prepared only while index updates are pending, so offsets are not
        // read when no index changes.
        if (indexUpdateCount > 0 && indexesLength > 0) {
            values.getRowOffsets();
            for (int i = 0; i < indexesLength; i++) {
                indexes[i].prepareUpdate();
            }
        }
        // With saveOriginal set, bit 2 is added to the link. A row that already had bit 2 has its
        // old update entry deleted before prepareInsert runs.
        if (saveOriginal) {
            rowState.link |= 2;
            if (updateIndex != null) {
                if ( (rowState.rowIndex & 2) != 0) {
                    updateIndex.deleteStore(values.estimateRowCount(0));
                }
                updateIndex.prepareInsert();
            }
        }
    }

    private final void maintainIndexes(int rowStatus, long newRowNum,
                                       int orgPending, long orgMax) {
        for (int i = 0; i < indexesLength; i++) {
            DirectIndex index = indexes[i];
            if (index.isIndexMaintained()) {
                index.prepareInsert();
                if (!index.addStore(newRowNum)) {
                    SortDescriptor sort = index.getSort();
                    if (sort != null && sort.isUnique()) {
                        for (int j = 0; j < i; j++) {
                            index = indexes[j];
                            index.prepareInsert();
                            index.deleteStore(0);
                        }

                        ((RowFormat) cursor).buffer.removeRow(newRowNum);
                        cursor.setPendingCount(orgPending);
                        cursor.maxRowNumber = orgMax;
                        duplicateKey( ( (IndexCursor) indexes[i]).getSort().getIndexName());
                    }
                }
            }
        }

        // The insert store is only prepared here; insertRow adds the row to it after the write
        // succeeds.
        if (insertIndex != null && resolvable &&
            (rowStatus & 4) != 0) {
            insertIndex.prepareInsert();
        }
    }

    final boolean matchesProperties(StreamProperties props) {
        // Matches when the view spec is the very same mapping. Properties with a key order match
        // only a projection with the same mapping, and properties without one match only when
        // there is no projection.
        if (props.viewSpec == projection) {
            return true;
        }
        if (props.keyOrder != null) {
            if (projection == null) {
                return false;
            }
            else {
                return projection.sameMapping(props);
            }
        }
        return (projection == null);
    }

    final RowVariant[] applyRestructure(RowVariant[] source) {
        if (projection == null) {
            return source;
        }
        else {
            return projection.mapRows(source);
        }
    }

    public void moveColumn(int oldIndex, int newIndex) {
        projection.moveColumn(oldIndex, newIndex);
    }

    public void dropColumn(int col) {
        projection.removeMapping(col);
    }


    public void addColumn(Column column) {
        AbstractRowSet.checkColumnType(column);
        projection.addMapping(column);
    }

    final void setProjection(ColumnMapping projection1) {
        // Passes the new mapping on to both views so that their rows stay in step with this set.
        projection = projection1;
        if (updateView != null) {
            updateView.projection = projection1;
        }
        if (deleteView != null) {
            deleteView.projection = projection1;
        }
    }

    final int mapColumnIndex(int col) {
        // Returns col itself when there is no projection; otherwise returns the mapped position.
        if (projection == null) {
            return col;
        }
        else {
            return projection.getMapping(col);
        }
    }

    final void setCurrentRow(long rowNum, int rowStatus) {
        currentRow = rowNum;
        pendingReadRow = null;
        // A failed default write raises the autoincrement duplicate-key error. A successful one
        // adds the row to the insert store when the set is resolvable and bit 4 of rowStatus is
        // set.
        if (cursor.initWriteDefault(values)) {
            if (insertIndex != null && resolvable &&
                (rowStatus & 4) != 0) {
                insertIndex.addStore(currentRow);
            }
            if (context.baseConnection.commitMode != 0) {
                context.commit();
            }
        }
        else {
            throwDuplicateKey();
        }
    }

    public final long insertRow(ReadRow readRow, RowVariant[] newRow,
                                int rowStatus) {
        if (readOnly) {
            checkReadOnly();
        }
        // The insert store is created only for resolvable sets whose rowStatus has bit 4 set.
        if (insertIndex == null && resolvable &&
            (rowStatus & 4) != 0) {
            createInsertIndex();
        }
        if (projection != null) {
            newRow = applyRestructure(newRow);
        }

        // The pending count and max row number are captured before the insert so that
        // maintainIndexes can restore them if a unique index rejects the row.
        int orgPending = cursor.getPendingCount();
        long orgMax = cursor.maxRowNumber;
        currentRow = cursor.insertRow(newRow, (short) rowStatus);
        pendingReadRow = readRow;
        maintainIndexes(rowStatus, currentRow, orgPending, orgMax);

        // An explicit write is used when the table has an autoincrement column and the new row is
        // not the highest row number; for example, inserting id 5 while maxRowNumber is 10 takes
        // initWrite. Every other case takes initWriteDefault.
        boolean ok = (cursor.nullableColumnIndex > -1 &&
                      currentRow != cursor.maxRowNumber) ? cursor.initWrite(
                              values, false) : cursor.initWriteDefault(values);

        if (ok) {
            if (insertIndex != null && resolvable &&
                (rowStatus & 4) != 0) {
                insertIndex.addStore(currentRow);
            }
            if (context.baseConnection.commitMode != 0) {
                context.commit();
            }
            return currentRow;
        }
        else {
            throwDuplicateKey();
            return 0;
        }
    }

    private final void checkReadOnly() {
        DataSetException.readOnlyStore(schema.tableName);
    }

    private final ConnectedStore createView(StoreDataSet source,
                                            int type, int which, int mode) {
        TableDataSet view = new TableDataSet();

        view.setStoreName(schema.tableName);
        view.setResolvable(false);

        ConnectedStore storeData = new ConnectedStore(connection, context, this,
                source, view, type, which, mode);
        view.setStore(storeData);

        if (projection == null) {
            view.setColumns(schema.cloneColumns());
        }
        else {
            view.setColumns(projection.newDataSet.cloneColumns());
        }
        view.open();
        RowLink link = new RowLink(this, storeData, type, which, mode);
        attachIndex(storeData, link,
                           which);
        storeData.projection = projection;

        if (type == -16382) {
            deleteIndexView = link;
        }
        return storeData;
    }

    private final void createDeleteView() {
        deleteView = createView(null, -16382, 1, 0);
    }


    private final void createUpdateView() {
        // Passes this set as the source, unlike createDeleteView. When the update view has blob
        // access, this cursor's blob access shares it.
        updateView = createView(this, -16380, 2, 1);
        BlobBlock blob = ( (Cursor) updateView.values).blobAccess;
        if (blob != null) {
            ( (Cursor) values).blobAccess.shared = blob;
        }
    }

    private final void createInsertIndex() {
        // First tries to open a persisted insert index. If insertIndex is still null after that,
        // it creates an unordered store with no key columns and registers an IndexCursor for it
        // under type 4.
        if (insertIndex == null) {
            context.openIndex(this, -16381);
        }
        if (insertIndex == null) {
            SortDescriptor unordered = new SortDescriptor(new String[0]);
            RowFormat fetch = context.createIndexStore(connection, schema,
                    unordered,
                    null, 4, 1,
                    -16381,
                    sessionHolder);
            attachIndex(
                    this,
                    new IndexCursor(schema, this, fetch, null, null,
                                    unordered,
                                    4, 1),
                    4);
        }
    }

    final StoreDataSet getDeleteIndexData() {
        // Opens or creates the delete view first, so deleteIndex is set before getData is called
        // on it.
        openPersistentIndex(1);
        return (StoreDataSet) deleteIndex.getData();
    }

    static final StoreDataSet getStoreData(StorageDataSet st) {
        return (StoreDataSet) MatrixData.getData(st).getData();
    }

    final StoreDataSet getUpdateIndexData() {
        openPersistentIndex(2);
        return (StoreDataSet) updateIndex.getData();
    }

    public final void openPersistentIndex(int type) {
        // Type 1 opens the delete view, 2 the update view and 4 the insert store; any other value
        // does nothing.
        switch (type) {
        case 1:
            if (deleteIndex == null) {
                createDeleteView();
            }
            break;

        case 2:
            if (updateIndex == null) {
                createUpdateView();
            }
            break;

        case 4:
            if (insertIndex == null) {
                createInsertIndex();
            }
            break;
        }
    }

    final void createRowState() {
        // The buffer is sized to the cursor's rowVariants, so it must be rebuilt whenever those
        // change.
        rowState = new RowBuffer(values,
                                   ((Cursor) values).rowVariants.length, this);
    }

    boolean openIndexes() {
        // Returns true only on the first call since the last closeCursor; it opens the indexes
        // stored under codes -16377 and -16379 and builds rowState.
        if (!opened) {
            reset();
            context.openIndex(this, -16377);
            context.openIndex(this, -16379);

            createRowState();
            opened = true;
            return true;
        }
        return false;
    }


    // create a sorted index based on locale and case if specified
    private StoreIndex findOrCreateIndex(StorageDataSet indexData,
                                         SortDescriptor sort,
                                         RowFilterListener filter, DataRow selector,
                                         RowVariant[] valueSelector, int type,
                                         int open) {
        try {
            // reversed holds only for a descending sort that has no index name. Such a sort is
            // served from an ascending index, wrapped again with the original descending sort.
            boolean reversed = (sort != null && sort.isDescending() && sort.getIndexName() == null);
            SortDescriptor useSort = sort;
            String[] keyCols = (sort == null) ? null : sort.getKeys();

            // A single autoincrement key with no filter reuses the main cursor as the row store
            // instead of building a sort.
            if (keyCols != null && keyCols.length == 1 &&
                indexData.getColumn(keyCols[0]).isAutoIncrement() &&
                filter == null) {
                return new IndexCursor(schema, this, cursor, null, null, sort,
                                       type, open);
            }
            if (reversed) {
                useSort = reverseSort(sort);
                IndexCursor reverse = (IndexCursor) findIndex(useSort,
                        indexData.getLocale(), filter, type, open);
                if (reverse != null) {
                    return new IndexCursor(schema, this, reverse.rowStore,
                                           reverse.indexName, null, sort, type,
                                           open);
                }
            }
            loader = new SortBuffer();
            StoreIndex index = loader.openSorted(connection, context,
                                                   indexData, useSort,
                                                   filter, selector,
                                                   valueSelector, type, open);
            // The newly built index is committed before it is returned. The finally block clears
            // loader even when the build fails or is cancelled.
            context.commit();
            if (reversed) {
                // The ascending index is registered itself, and the descending wrapper returned to
                // the caller shares its row store.
                attachIndex(this, index, type);
                index = new IndexCursor(schema, this, index.rowStore,
                                        index.indexName,
                                        null, sort, type, open);
            }
            return index;
        } finally {
            loader = null;
        }
    }

    // returns a copy of the sort descriptor without its descending order;
    // the key array and locale name are shared, not duplicated
    private final SortDescriptor reverseSort(SortDescriptor sort) {
        return new SortDescriptor(sort.getIndexName(),
                                  sort.getKeys(),
                                  null,
                                  sort.isCaseInsensitive(),
                                  sort.isUnique(),
                                  sort.getLocaleName());
    }

    final void reset() {
        // statusIndex is created only once, and later calls keep the existing instance.
        if (statusIndex == null) {
            statusIndex = new IndexedRowCursor(this, 14, 17);
        }
    }

    public DirectIndex createIndex(StorageDataSet indexData,
                                   SortDescriptor sort,
                                   RowFilterListener filter, DataRow selector,
                                   RowVariant[] valueSelector, int type,
                                   int open) {
        // Types 1 and 2 share statusIndex, and type 4 returns the insert store. A sort or filter
        // gets a found or newly built index, and every other case falls back to statusIndex.
        reset();
        if (isRowSourceEnabled()) {
            if (type == 1) {
                return statusIndex;
            }
            if (type == 2) {
                return statusIndex;
            }
            if (type == 4) {
                createInsertIndex();
                return insertIndex;
            }
            if (sort != null || filter != null) {
                StoreIndex found = findOrCreateIndex(indexData, sort, filter,
                        selector,
                        valueSelector, type, open);
                if (found != null) {
                    return found;
                }
            }
        }
        return statusIndex;
    }

    // find an index for presorted access.
    public DirectIndex findIndex(SortDescriptor sort, Locale locale,
                                 RowFilterListener filter, int type, int open) {

        if (type == 1) {
            return statusIndex;
        }
        if (type == 2) {
            return statusIndex;
        }
        // When the insert store does not exist yet, type 4 falls through to the base class lookup.
        if (type == 4) {
            if (insertIndex != null) {
                return insertIndex;
            }
        }
        else {
            if (sort == null) {
                if (filter == null) {
                    return statusIndex;
                }
            }
        }
        return super.findIndex(sort, locale, filter, type, open);
    }

    void sortChanged(SortDescriptor sort) {
        // do nothing.
    }


    final IndexedStore addKeyIndex(Column[] storeColumns,
                                         int rights,
                                         RowFormat open) {
        // Each call copies the array into a new one that is one longer and appends the new index
        // at the end.
        IndexedStore index = new IndexedStore(context, lock, storeColumns, rights,
                                   name, open);
        int i = (keyIndexes == null) ? 0 : keyIndexes.length;
        IndexedStore[] next = new IndexedStore[i + 1];
        if (i > 0) {
            System.arraycopy(keyIndexes, 0, next, 0, i);
        }
        keyIndexes = next;
        keyIndexes[i] = index;
        return index;
    }

    private final void closeIndexes2() {
        if (keyIndexes != null) {
            for (int i = 0; i < keyIndexes.length; i++) {
                keyIndexes[i].closeCursor();
            }
            keyIndexes = null;
        }
    }


    final IndexedStore findKeyIndex(StorageDataSet indexData) {
        // Matches when the column counts agree and every column name is equal at the same
        // position, with case counted. For example, an index on (A, B) does not match a dataset
        // whose columns are (B, A). Returns null when no index matches.
        if (keyIndexes != null) {
            for (int i = 0; i < keyIndexes.length; i++) {
                Column[] keyCols = keyIndexes[i].columns;
                if (keyCols.length == indexData.getColumnCount()) {
                    Column[] testCols = indexData.getColumns();
                    int total = keyCols.length;
                    int col = 0;
                    for (; col < total; col++) {
                        String colName = keyCols[col].getColumnName();
                        if (! (colName.equals(testCols[col].getColumnName()))) {
                            break;
                        }
                    }
                    if (col >= total) {
                        return keyIndexes[i];
                    }
                }
            }
        }
        return null;
    }

    final MatrixData clearLookupIndex() {
        // Closes the lookup index and drops it so that openKeyIndex creates a new one later.
        if (keyIndex != null) {
            keyIndex.closeCursor();
            keyIndex = null;
            return null;
        }
        return null;
    }

    final MatrixData openKeyIndex(StorageDataSet dataSet,
                                         MatrixData keyDataSource,
                                         int rights) {
        // The lookup index is created once and reused until clearLookupIndex runs.
        if (keyIndex == null) {
            RowFormat lookup = context.openLookupIndex(dataSet, rights, this);
            keyIndex = new IndexedStore(context, lock, dataSet.getColumns(),
                                         rights, name, lookup);
        }
        return keyIndex;
    }

    final MatrixData closeKeyIndex(StorageDataSet dataSet) {
        // Closes the matching key index but leaves it in keyIndexes; returns it, or null when none
        // matches.
        IndexedStore found = findKeyIndex(dataSet);
        if (found != null) {
            ( (IndexedStore) found).closeCursor();
            return found;
        }
        return found;
    }

    final MatrixData getOrCreateKeyIndex(StorageDataSet indexData,
                                         MatrixData keyDataSource,
                                         int rights) {
        // Reuses a key index with the same column names; otherwise it opens a store under code
        // -16379 and appends it.
        IndexedStore found = findKeyIndex(indexData);
        if (found == null) {
            RowFormat index = context.openKeyIndexStore(indexData, rights, -16379, this);
            found = addKeyIndex(indexData.getColumns(), rights, index);
        }
        return found;
    }

    boolean isRowSourceEnabled() {
        return true;
    }


    public final void openData(StorageDataSet dataSet,
                               boolean allowAutoIncrement) {
        // Runs only while no cursor is attached. It opens the store, wires the cursor back to this
        // set and sets resolvability. A shared store is made read-only when there is no connection
        // or its version is unchecked.
        if (cursor == null) {
            RowFormat fetch = context.openStore(dataSet, this,
                                          -32768,
                                          0, 0,
                                          allowAutoIncrement,
                                          (DataStoreConnection) dataSet.getStore(),
                                          sessionHolder);
            attachCursor(fetch);
            initColumns(dataSet.getColumns());
            ((RowFormat) cursor).dataSetHandle = this;
            sharedStore = ((RowFormat) cursor).owner.baseConnection.getSharedType() == ((RowFormat) cursor).rowType;
            if (sharedStore) {
                if (connection == null || !connection.checkedVersion) {
                    readOnly = true;
                }
            }
            updateProperties(dataSet);
        }
    }


    StoreDataSet(ColumnFactory columnFactory,
                 ConnectionContext sessionHolder, String schemaName,
                 Object context) {
        super(columnFactory, schemaName, context);
        // sessionHolder must be set here, because openData and index creation pass it to the
        // context.
        this.sessionHolder = sessionHolder;
    }


}
