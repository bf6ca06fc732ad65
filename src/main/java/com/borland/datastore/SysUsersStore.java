/*
 * Opens the two system user tables /SYS/USERS and /SYS/USERS.NEW on a DataStoreConnection that the
 * constructor checks is open. Both tables get the store's user columns and are not resolvable, and
 * the .NEW table is emptied each time they are opened. close closes only whichever sets were
 * opened.
 */
package com.borland.datastore;

import com.borland.dx.dataset.StorageDataSet;

final class SysUsersStore{

final transient DataStoreConnection connection;
transient StorageDataSet usersSet;
transient StorageDataSet usersNewSet;

SysUsersStore(DataStoreConnection connection){
  connection.checkOpen();
  this.connection = connection;
}//SysUsersStore

final void close(){
  if (usersSet != null) usersSet.close();
  if (usersNewSet != null) usersNewSet.close();
}//close

final void openUserTables(){
  usersSet = openTable("/SYS/USERS");
  usersNewSet = openTable("/SYS/USERS.NEW");
  usersNewSet.empty();
}//openUserTables

final StorageDataSet openTable(String fullPath){
  // Store name and connection are set before columns and open so the data set opens against this
  // store.
  StorageDataSet set = new StorageDataSet();
  set.setStoreName(fullPath);
  set.setStore(connection);
  set.setResolvable(false);
  set.setColumns(connection.dataStore.getUserColumns());
  set.open();
  return set;
}//openTable

}//SysUsersStore
