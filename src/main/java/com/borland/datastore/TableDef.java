/*
 * Extends TableDescriptor with save and refresh switches, a store name and a query.
 */
package com.borland.datastore;

import com.borland.dx.dataset.TableDescriptor;

public class TableDef extends TableDescriptor
{
  public boolean enableSave;
  public boolean enableRefresh;
  public String storeName;
  public String query;
}
