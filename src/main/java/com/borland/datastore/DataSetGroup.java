/*
 * Groups the StorageDataSets that share one stored table and chains such groups into a singly
 * linked list through next. One member is the representative dataSet, and its columns, schema
 * store name and locale stand for the whole group. Table-wide actions (rename, drop, close,
 * reopen, state changes) run on the matching group and follow next down the chain. The dataSets
 * array is never resized in place: each add or remove builds a new copy. The sink cursor and the
 * closing flag are shared by every member, and initialize or setDataSet must run before any column
 * accessor, since those read dataSet.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;

import java.util.Locale;
import java.util.Vector;

/**
 *  contains a DataSet and references ALL DataSets in his group
 */
class DataSetGroup {
  /**
   * Copied from the representative dataset by setDataSet.
   */
  Locale locale;
  private Column[] columns;
  /** all datasets that refer to this table */
  StorageDataSet[] dataSets;
  /**
   * Next group in the chain; linkGroup puts new groups at the front.
   */
  DataSetGroup next;
  String tableName;
  /**
   * Representative member; getColumns, getColumn and cloneColumns delegate to it, and it is
   * replaced when it is removed.
   */
  private StorageDataSet dataSet;
  /**
   * Shared cursor for the table; releaseSink closes it and clears it, and onStateChange branches
   * on whether it is null.
   */
  StoreDataSet sink;
  /**
   * True while closeAll or closeAndCollect close members in bulk.
   */
  boolean closing;

  /**
   * Returns true if the first dataset of this group is set itself or is closed;
   * otherwise the manager checks set against this group's columns.
   */
  final boolean canAccess(StoreManager manager, StorageDataSet set) {
    // When the first member is the caller itself or is closed, access is granted without comparing
    // columns.
    if (dataSets.length > 0 &&
        (dataSets[0] == set || !dataSets[0].isOpen()))
      return true;
    return manager.columnsMatch(set, getColumns(), false);
  }

  public final Column[] cloneColumns() {
    return dataSet.cloneColumns();
  }

  final Column[] getColumns() {
    return dataSet.getColumns();
  }

  final boolean isDataSet(StorageDataSet set) {
    return (set == dataSet);
  }

  final Column getColumn(String name) {
    return dataSet.getColumn(name);
  }

  final void openSiblings(StorageDataSet exclude) {
    // With zero or one member there is no sibling, so nothing is opened; only closed members on
    // exclude's store are reopened.
    if (dataSets.length > 1) {
      for (int x = 0; x < dataSets.length; x++) {
        if (dataSets[x] != exclude && !dataSets[x].isOpen() &&
            dataSets[x].getStore() == exclude.getStore()) {
          dataSets[x].open();
        }
      }
    }
  }

  /**
   * With two or more members, returns a copy one slot shorter that leaves out dataSet (removing
   * the middle of three gives 2). With one member or none, the sink is released, the array becomes
   * null and 0 is returned, so callers know to drop the group.
   */
  private final int removeDataSet(StorageDataSet dataSet) {
    if (dataSets != null && dataSets.length > 1) {
      StorageDataSet newDataSets[] = new StorageDataSet[dataSets.length - 1];
      int j = 0;
      for (int x = 0; x < dataSets.length; x++) {
        if (dataSets[x] != dataSet)
          newDataSets[j++] = dataSets[x];
      }
      dataSets = newDataSets;
      return dataSets.length;
    } else {
      releaseSink(dataSet);
      dataSets = null;
      return 0;
    }
  }

  /**
   * Appends at the end by copying into an array one slot longer; a null array starts with one
   * slot. Duplicates are not checked here.
   */
  final void addDataSet(StorageDataSet dataSet) {
    if (dataSets == null)
      dataSets = new StorageDataSet[1];
    else {
      StorageDataSet newDataSets[] = new StorageDataSet[dataSets.length + 1];
      for (int x = 0; x < dataSets.length; x++)
        newDataSets[x] = dataSets[x];
      dataSets = newDataSets;
    }
    dataSets[dataSets.length - 1] = dataSet;
  }

  final boolean containsDataSet(StorageDataSet dataSet) {
    if (dataSets != null) {
      for (int x = 0; x < dataSets.length; x++) {
        if (dataSets[x] == dataSet)
          return true;
      }
    }
    return false;
  }

  final int closeSiblings(StorageDataSet exclude, int operation,
                          boolean storageAvailable, boolean release) {

    // With fewer than two members there is nothing to close besides the sink; operation 7 always
    // releases it and reports 0 members.
    if (dataSets.length < 2) {

      if (operation == 7) {
        releaseSink(exclude);
        return 0;
      }
      if (release)
        releaseSink(exclude);
      return dataSets.length;
    }

    // For operation 7 without storage, exclude leaves the group and the first remaining member
    // becomes the representative; otherwise every other member's storage is closed and the group
    // stays the same size.
    if (operation == 7 && !storageAvailable) {
      removeDataSet(exclude);
      setDataSet(dataSets[0]);
    } else {
      for (int x = 0; x < dataSets.length; x++) {
        if (dataSets[x] != exclude)
          MatrixData.closeStorage(dataSets[x], operation, release);
      }
      if (release)
        releaseSink(exclude);
    }

    return dataSets.length;
  }
  
  final void closeOtherOpen(StorageDataSet exclude, int operation, boolean release) {
    // The field is read once, so the loop walks the array seen on entry even if dataSets is
    // replaced while a member closes.
    final StorageDataSet[] ds = dataSets;
    for (int x = 0; x < ds.length; x++) {
      if (ds[x] != exclude && ds[x].isOpen()) {
        MatrixData.closeStorage(ds[x], operation, release);
      }
    }
  }

  private final void releaseSink(StorageDataSet dataSet) {
    if (sink != null) {
      // The cursor is closed before the field is cleared; afterwards getSink returns null and
      // onStateChange treats the group as having no sink.
      sink.closeCursor();
      StoreDataSet sv = sink;
      sink = null;
    }
  }

  private final boolean isTableNamed(String tableName) {
    // Names are compared with MatrixData.identifierEquals rather than String.equals.
    return MatrixData.identifierEquals(this.tableName, tableName);
  }

  final StoreDataSet getSink() {
    return sink;
  }

  private final void closeAll() {
    // The counter starts at length + 1 and is pre-decremented, so with 3 members close runs 3
    // times, each time on whatever sits at index 0 at that moment; closing is reset in finally
    // even if a close throws.
    int counter = dataSets.length + 1;
    try {
      closing = true;
      while (--counter > 0)
        dataSets[0].close();
    }
    finally {
      closing = false;
    }
  }

  final void renameTable(final String tableName, final String newName) {
    // Only the first matching group is renamed, and its members are all closed before the name
    // changes.
    if (isTableNamed(tableName)) {
      closeAll();
      this.tableName = newName;
    } else if (next != null)
      next.renameTable(tableName, newName);
  }

  final void dropTable(String tableName) {
    // Closes the members of the matching group but leaves the group linked in the chain.
    if (isTableNamed(tableName)) {
      closeAll();
    } else if (next != null)
      next.dropTable(tableName);
  }

  final void openAll(DataStoreConnection store) {
    if (dataSets != null) {
      for (int x = 0; x < dataSets.length; x++) {
        // A null store reopens every member; otherwise only members whose storage dataset belongs
        // to store.
        if (store == null || dataSets[x].getStorageDataSet().getStore() == store)
          dataSets[x].open();
      }
    }
    if (next != null)
      next.openAll(store);
  }

  final void onStateChange(DataStoreConnection store, int newState) {
    switch (newState) {
      default:
        break;
      // In state 2 the storage is closed only if a sink exists, the session is resetting and the
      // connection is not closing.
      case 2:
        if (sink != null) {
          if (store.session.resetting && !store.status.closing)
            closeAllStorage();
        }
        break;

      case 3:
        // In state 3 a missing sink or a reset session re-checks the table; otherwise each member
        // is told its data changed.
        if (sink == null || store.session.resetting) {
          if (!store.status.closing) ensureTable(store);
        } else {
          for (int x = 0; x < dataSets.length; x++)
            MatrixData.processDataChanged(dataSets[x]);
        }

        break;
    }
  }

  final void closeTable(DataStoreConnection store, String tableName) {
    DataSetGroup next;
    if (isTableNamed(tableName)) {
      // Members on this store that were open are closed and added once to the session's
      // disconnected list; every other member is just closed. The search continues down the chain
      // even after a match.
      StorageDataSet swapped[] = dataSets;
      StorageDataSet sd;

      for (int x = 0; x < swapped.length; x++) {
        sd = swapped[x];
        if (sd.getStore() == store) {
          if (sd.isOpen()) {
            sd.close();
            // add to disconnected list
            if (!store.session.disconnected.contains(sd))
              store.session.disconnected.addElement(sd);
          } else
            sd.close();
        } else
          sd.close();
      }
    }
    if ( (next = this.next) != null)
      next.closeTable(store, tableName);
  }

  final void ensureTable(DataStoreConnection store) {
    // If the table still exists, every member of this group and of all later groups is reopened
    // whatever its store; otherwise the members are closed and the manager removes this group.
    if (store.tableExists(tableName)) {
      openAll((DataStoreConnection) null);
    } else if (dataSets != null) {
      closeAll();
      store.manager.removeGroup(store, tableName);
    }

  }

  private final void closeAllStorage() {
    for (int x = 0; x < dataSets.length; x++)
      MatrixData.closeStorage(dataSets[x], 8, true);
  }

  /**
   * Walks from this group to the end of the chain. Open members on store (all members if store is
   * null) are added to swapped and then either storage-closed or closed. Closed members, when
   * storage is unavailable, are removed under a schema lock, and a group left empty is removed
   * after its loop.
   */
  final void closeAndCollect(DataStoreConnection store,
                             StoreManager manager,
                             boolean storageAvailable,
                             Vector swapped) {

    DataSetGroup group = this;
    DataSetGroup drop = null;
    DataSetGroup next;
    Store st = null;
    Exception ex = null;

    closing = true;
    do {
      StorageDataSet sets[] = group.dataSets;
      if (sets != null) {
        // drop is reset per group, so only a group emptied in this pass is removed.
        drop = null;
        for (int x = 0; x < sets.length; x++) {
         try {
          StorageDataSet sv = sets[x];
          if (store == null || sv.getStorageDataSet().getStore() == store) {
            if (sv.isOpen()) {
              if (swapped != null) {
                swapped.addElement(sv);
              }
              if (storageAvailable)
                MatrixData.closeStorage(sv, 8, true);
              else
                sv.close();
            }
            else if (!storageAvailable) { // just remove sv
              st = sv.getStore();
              StreamLocks locks = null;
              if (store != null && store.dataStore.schemaLocks != null) {
                locks = store.dataStore.schemaLocks.schemaLock(store, group.tableName, 1, 0);
                locks.lockConnection(store);
              }
              // When members remain, the first becomes the representative; otherwise this group is
              // marked for removal.
              if (group.removeDataSet(sv) > 0)
                group.setDataSet(group.dataSets[0]);
              else
                drop = group;
              if (locks != null)
                locks.unlock(store, false);
            }
          }
         }catch(Exception ex1) {
           // Error code 2013 is rethrown at once and ends the walk; any other failure is
           // remembered (the first one only), the member is cancelled and closed, and the loop
           // goes on.
           if(ex1 instanceof DataStoreException) {
             DataStoreException dse = (DataStoreException)ex1;
             if(dse.getErrorCode()==2013)
               throw dse;
           }
           if(ex==null)
             ex=ex1;
           try{
             sets[x].cancel();
             sets[x].close();
           }
           catch(Exception ex2) {
           }
         }
        }
      }
      // next is captured before the dropped group is handed to removeGroup.
      next = group.next;
      if (drop != null) {
        manager.removeGroup((DataStoreConnection) st, drop.tableName);
      }
    } while ((group = next) != null);

    closing = false;
    // The first remembered failure is thrown only after every group has been visited.
    if(ex!=null)
      DataSetException.throwExceptionChain(ex);
  }

  final StorageDataSet getDataSet() {
    return dataSet;
  }

  /**
   * Unlinks the first group named tableName, clears its members and releases the schema lock,
   * returning the new head: for A→B→C, removing B returns A (now A→C) and removing A returns B.
   * Returns null when no group matches.
   */
  static final DataSetGroup unlinkTable(StoreManager manager,
                                        DataStoreConnection store,
                                        DataSetGroup head,
                                        String tableName) {

    DataSetGroup group = head, pgroup = head;

    while (group != null) {
      if (group.isTableNamed(tableName)) {
        group.dataSets = null;
        if (group == head) {
          head = group.next;
        } else {
          pgroup.next = group.next;
        }
        if (store != null && store.status != null && store.dataStore.schemaLocks != null) {
          store.dataStore.schemaLocks.schemaUnlock(store, tableName, 1, 0);
        }
        return head;
      }
      pgroup = group;
      group = group.next;
    }

    return null;
  }

  /**
   * Puts dataSetGroup in front of head; with a null head the group is returned as is, with next
   * untouched.
   */
  static final DataSetGroup linkGroup(DataSetGroup head,
                                      DataSetGroup dataSetGroup) {
    if (head == null)
      return dataSetGroup;
    dataSetGroup.next = head;
    return dataSetGroup;
  }

  private final void setDataSet(StorageDataSet dataSet) {
    this.dataSet = dataSet;
    // The group's table name comes from the member's schema store name.
    this.tableName = dataSet.getSchemaStoreName();
    this.locale = dataSet.getLocale();
  }

  final void initialize(StorageDataSet dataSet) {
    // The member array is replaced by a single entry only when there is no array or no sink;
    // otherwise existing members stay and only the representative changes.
    if (dataSets == null || sink == null) {
      dataSets = new StorageDataSet[1];
      dataSets[0] = dataSet;
    }
    setDataSet(dataSet);

  }
}
