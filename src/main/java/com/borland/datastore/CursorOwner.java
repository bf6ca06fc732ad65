package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;

import java.io.IOException;

/**
 *  Holds the component that positions a cursor and the lock manager used for it.
 */
class CursorOwner {
    StreamCleaner store;

    IndexFile descriptor;
    FileStream file;
    StoreDataSet source;
    StorageDataSet dataSet;

    RowLockManager handle;

    /**
     * Close the data set, or the file if there is no data set
     */
    final void close() {
        // A data set takes precedence; the file is closed only when no data set is set.
        if (dataSet != null)
            dataSet.close();
        else if (file != null) {
            try {
                file.close();
            } catch (IOException ex) {
                // The IOException is passed on through the data set exception chain.
                DataSetException.throwExceptionChain(ex);
            }
        }
    }

    /**
     * Position the cursor of the passed context and bind it to this owner's lock manager
     * @param context Context of the cursor to position
     * @return true if successful, false otherwise
     */
    final boolean navigate(CursorContext context) {
        // Save auto refresh status!
        boolean autoRefresh = ((DataStoreConnection) context.connection).registry.transaction == null;
        boolean status;

        // Attachment goes to the first non-null of source, descriptor, store; with a source, the
        // connection is locked before attaching as well as after.
        if (source != null) {
            if (handle != null)
                handle.lockConnection(context.connection);
            status = source.attach(context);
        } else if (descriptor != null)
            status = descriptor.attach(context);
        else
            status = store.attach(context);
        // After a successful attach the context records this owner's lock manager, even when it is
        // null.
        if (status) {
            context.lock = handle;
            if (handle != null) { // lock segment
                handle.lockConnection(context.connection);
                if (autoRefresh) {

                    StoreNode node = (StoreNode) context.state;
                    node.store.state = ((DataStoreConnection) context.connection).txLog;
                }
            }
            RowFormat row = context.state;
            CursorState blobState = ((Cursor) row.buffer).blobAccess;
            // Blob state is loaded once, on demand; its manager is set from the node's store only
            // when a lock manager exists.
            if (blobState != null && !blobState.ready) {
                if (handle != null)
                    blobState.manager = ((StoreNode) row).store;
                blobState.ensureState();
            }

            if (context.mode == 2 || context.mode == 3) {
                if (autoRefresh) {
                    StoreNode node = (StoreNode) context.state;
                    node.store.state = ((DataStoreConnection) context.connection).txLog;
                }
            }
            // Inside a transaction (autoRefresh false) the node's store link and the blob manager
            // are cleared.
            if (!autoRefresh) {
                StoreNode node = (StoreNode) context.state;
                node.store = null;
                if (blobState != null)
                    blobState.manager = null;
            }
        }
        return status;
    }
}
