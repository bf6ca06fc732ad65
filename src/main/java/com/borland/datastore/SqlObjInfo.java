/*
 * Mutable holder for an object's id, view definition, dependencies, check option, columns and
 * method attributes.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;

public class SqlObjInfo {
  public long objectId;
  public String viewDef;
  public String[] viewDependencies;
  public boolean viewCheckOption;			// WITH CHECK OPTION?
  public Column[] columns;
  public int methodFlags;
  public int methodReturnType;
  public int methodAuthorization;

  /**
   * objectId returns to -1 rather than 0, the same start value StreamProperties constructors use.
   */
  public void reset() {
    objectId = -1;
    viewDef = null;
    viewDependencies = null;
    viewCheckOption = false;
    columns = null;
    methodFlags = 0;
    methodReturnType = 0;
    methodAuthorization = 0;
  }
}
