/*
 * Lets the dataset layer reach a DataStoreConnection and its storeImpl through the StoreInternals,
 * StoreListener and PrintLogChange interfaces. Most methods forward to the connection or
 * storeImpl. Many first call open() so the connection is open before storeImpl is used, and
 * several hold the connection's monitor around table operations. Duplicate rows live in a
 * companion table named after the dataset's schema store name plus "$DUPS$". The store field is
 * read only by autoShutdown and wakeUp, which both skip the work while it is null.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TableDataSet;

import java.util.Locale;

public class Internals
    implements PrintLogChange, StoreListener, StoreInternals {
  DataStore store;
  DataStoreConnection connection;

  public static final void adminRequired(DataStoreConnection con) {
    DataStore.requireAdmin(con);
  }

  public void printLogChange() {
    ((DataStoreConnection) connection).dataStore.printLog();
    return;
  }

  public String getReadableTableName(String param) {
    return DataStoreException.qualifyName( (DataStoreConnection) connection, param);
  }

  public String getSchemaStoreName(String param) {
    return ( (DataStoreConnection) connection).getSchemaStoreName(param);
  }

  public boolean rollback(Object savepoint) {
    return ((DataStoreConnection) connection).rollback( (Savepoint) savepoint);
  }

  public Object setSavepoint(String tableName) {
    return ( (DataStoreConnection) connection).setSavepoint(tableName);
  }

  public final void autoShutdown() {
    DataStore dataStore = this.store;
    if (dataStore != null) {

      // Shuts down only when the store has auto shutdown enabled and pendingCount is false.
      if (dataStore.isAutoShutdown() && ! (dataStore.pendingCount)) {
        // Takes the global connectionLock first and then the store's monitor, in that order,
        // before shutdown(false, true).
        synchronized (DataStoreConnection.connectionLock) {
          synchronized (this.store) {
            dataStore.shutdown(false, true);
          }
        }
      }
    }
  }

  public final boolean isSortable(Column column) {
    return true;
  }

  public static final void flush(DataStoreConnection con) {
    con.syncOnOpen();
  }

  public Object getOpenMonitor(StorageDataSet ds) {
    // Opens the connection before returning its monitor object.
    this.open();
    return ( (DataStoreConnection) connection).monitorObject();
  }

  public void deleteDuplicates(StorageDataSet ds) {
    this.open();
    // For a schema store name "ORDERS" the table is "ORDERS$DUPS$"; a null name gives "null$DUPS$"
    // through String.valueOf. The drop is followed by commitDrop with TRUE.
    String table = new StringBuffer(String.valueOf(String.valueOf(ds.
        getSchemaStoreName()))).append("$DUPS$").toString();
    ( (DataStoreConnection) connection).storeImpl.dropTable( (DataStoreConnection)
        connection, table);
    ( (DataStoreConnection) connection).storeImpl.commitDrop( (DataStoreConnection)
        connection, table, Boolean.TRUE);
  }

  public StorageDataSet getDuplicates(StorageDataSet ds) {
    String table = new StringBuffer(String.valueOf(String.valueOf(ds.
        getSchemaStoreName()))).append("$DUPS$").toString();
    // Returns a new, already opened TableDataSet bound to this connection when the duplicates
    // table exists, and null otherwise.
    if ( (this.connection).storeImpl.tableExists( (DataStoreConnection)
                                connection, table, -32768)) {
      TableDataSet temp = new TableDataSet();
      temp.setStore( (DataStoreConnection)connection);
      temp.setStoreName(table);
      temp.open();
      return temp;
    }
    else {
      return null;
    }
  }

  public final boolean findListener(StoreListener listener) {
    // True only if this exact listener is in storeImpl's listener collection.
    return ( (DataStoreConnection) connection).storeImpl.listeners.contains(listener);
  }

  public void wakeUp() {
    if (store != null)
      this.store.wakeUp();
  }

  public Locale getLocale() {
    // Returns null while the connection has no storeImpl.
    if ( ( (DataStoreConnection) connection).storeImpl != null) {
      return ( (DataStoreConnection) connection).storeImpl.getLocale();
    }
    else {
      return null;
    }
  }

  public boolean isDataStore() {
    return ( (DataStoreConnection) connection).isDeferredLocal();
  }

  public boolean isReadOnly(String schema) {
    return ( (DataStoreConnection) connection).hasTableRight(schema);
  }

  public boolean exists(StorageDataSet ds) {
    // Holding the connection monitor makes open() and the existence check one step for other
    // threads that lock the same connection.
    synchronized (this.connection) {
      this.open();
      return ( (DataStoreConnection) connection).storeImpl.tableExists( (DataStoreConnection)
          connection, ds.getSchemaStoreName(), -32768);
    }
  }

  public StorageDataSet[] empty(StorageDataSet ds) {
    synchronized (this.connection) {
      this.open();
      return ( (DataStoreConnection) connection).storeImpl.emptyTable(connection, ds);
    }
  }

  public void rename(String table, String target) {
    ( (DataStoreConnection) connection).storeImpl.renameTable( (DataStoreConnection)
        connection, table, target);
  }

  public void updateProperties(StorageDataSet ds) {
    // ensureLocks runs before the property update, and both happen under the connection monitor.
    synchronized (this.connection) {
      ( (DataStoreConnection) connection).ensureLocks();
      ( (DataStoreConnection) connection).storeImpl.updateProperties(this.connection, ds);
    }
  }

  public void attach(StorageDataSet ds) {
    ( (DataStoreConnection) connection).attach(ds);
  }

  public MatrixData open(StorageDataSet ds, MatrixData staticData,
                         int referenceId, int access, AggManager grouping,
                         boolean isCreate) {
    // Unlike exists and empty, this method opens the connection before taking the monitor; only
    // openTable runs inside it.
    this.open();
    synchronized (this.connection) {
      return ( (DataStoreConnection) connection).storeImpl.openTable(connection, ds,
          staticData, referenceId, access, grouping, isCreate);
    }
  }

  public void open() {
    ( (DataStoreConnection) connection).open();
  }

  /**
   * Only the connection is set here, so store stays null until assigned elsewhere.
   */
  Internals(DataStoreConnection connection) {
    this.connection = connection;
  }
}
