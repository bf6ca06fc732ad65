/*
 * Serves as the base of parsed statements, with default answers (no children, no cursors, row
 * limit -1, offset 0, not sorted, grouped or updatable) that subclasses can override. It holds the
 * column rights checked at execution and a dependency list created through the ExecContext and
 * emptied on each prepare. The lock helpers turn a table, record or schema into
 * ResolveContext.addLock calls, falling back to a row id -1 lock when ownership checks fail.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreException;

public abstract class ParsedStatement extends Expr {
  ColumnDescriptor[] rights;
  DependencyList dependencies;

  ParsedStatement asParsedStatement() {
    return this;
  }

  /**
   * A null children array counts as zero expressions.
   */
  int exprCount() {
    Expr[] children = children();
    return children == null ? 0 : children.length;
  }

  Expr[] children() {
    return null;
  }

  void checkRights(ExecContext xc) {
    // Checks run only when rights are listed and the connection lacks bit 2. Row id -1 always
    // fails; -2 fails unless the connection holds every bit of columnCount, for example rights 4
    // against columnCount 6 gives 4, not 6, and fails; any other id is checked through sqlHelp.
    if (rights != null && (xc.connection.getRights() & 2) == 0) {
      for (int i = 0; i < rights.length; i++) {
        long rowID = rights[i].rowId;
        if (rowID == -1) {
          DataStoreException.insufficientPrivileges();
        }
        else if (rowID == -2 &&
                 (xc.connection.getRights() &
                  rights[i].columnCount) !=
                 rights[i].columnCount) {
          DataStoreException.insufficientPrivileges();
        }
        else {
          ( (QueryState) xc).sqlHelp.check(rights[i].rowId,
                                           rights[i].columnNames,
                                           rights[i].columnCount);
        }
      }
    }
  }

  String[] lockNames() {
    return null;
  }

  final void lockRow(ResolveContext rc, long rowId, Identifier ownerName, int lockType) {
    // Lock type 2 on the system schema adds no lock.
    if (lockType == 2 && ownerName != null && ownerName.id == Identifier.SYSTEM_SCHEMA.id) {
      return;
    }
    // Row id -1 adds a lock only when the given owner's schema is not owned by the user; other ids
    // lock that row, passing lockNames() only for lock types 16 and 8.
    if (rowId == -1) {
      if (ownerName != null && !rc.user.ownsSchema(ownerName)) {
        rc.addLock(-1, null, lockType);
      }
    }
    else {
      String[] lockNames = null;
      if (lockType == 16 ||
          lockType == 8) {
        lockNames = lockNames();
      }
      rc.addLock(rowId, lockNames, lockType);
    }
  }

  final void lockTable(ResolveContext rc, QueryNode node, int lockType) {
    // Uses the node's existing binding when set, otherwise resolves one.
    ColumnBinding columnBinding = node.binding != null ? node.binding : node.resolveBinding();
    lockRow(rc, columnBinding.rowId, columnBinding.ownerName, lockType);
  }

  final void lockAll(ResolveContext rc) {
    rc.addLock( -1, null, Integer.MAX_VALUE);
  }

  final void lockRecord(ResolveContext rc, Identifier schemaName, long rowID) {
    lockRow(rc, rowID, schemaName, 1);
  }

  final void lockIfNotOwner(ResolveContext rc, Identifier schemaName) {
    // A user without a name locks everything; otherwise a non-default schema locks everything only
    // when the user neither owns it nor matches its owner's name, compared ignoring case, or no
    // owner is found.
    if (rc.user.getName() == null) {
      lockAll(rc);
    } else {
      if (schemaName != null &&
          schemaName.id != Identifier.DEFAULT_SCHEMA.id) {
        if (!rc.user.ownsSchema(schemaName)) {
          String schemaOwner = ((QueryState) rc.execContext).sqlHelp.getSchemaOwner(schemaName.
              toString());
          if (schemaOwner == null ||
              !schemaOwner.equalsIgnoreCase(rc.user.getName().toString())) {
            lockAll(rc);
          }
        }
      }
    }
  }

  boolean allowsUpdate() {
    return true;
  }

  /**
   * Builds the identity mapping, for example size 3 gives {0, 1, 2}.
   */
  int[] indexRange(int size) {
    int[] idx = new int[size];
    for (int i = 0; i < size; i++) {
      idx[i] = i;
    }
    return idx;
  }

  // wraps the given node in a table descriptor without columns
  TableDescriptor toSelectStatement(QueryNode inner) {
    TableDescriptor t = new TableDescriptor(position,
                                            false,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null);
    // The wrapped node is the sole source, and columns is an empty array rather than null.
    t.sources = new QueryNode[] {inner};
    t.columns = new Expr[0];
    return t;
  }

  void clearDependencies() {
    if(dependencies != null) {
    }
  }

  void addDependency(ExecContext bf, Expr expr) {
    // The list is created from the context on the first added dependency.
    if(dependencies == null) {
      dependencies = bf.newDependencyList();
    }
    dependencies.add(expr);
  }

  Expr prepare(ResolveContext ec, int relOp) {
    // Marks this statement as the context's current node and empties dependencies gathered
    // earlier.
    ec.currentNode = this;
    if(dependencies != null) {
      dependencies.clear();
    }
    return this;
  }

  void touch(ResolveContext rc, Identifier personality) {
  }

  boolean isSorted() {
    return false;
  }

  boolean isGrouped() {
    return false;
  }

  boolean isUpdatable() {
    return false;
  }

  Cursor getCursor() {
    return null;
  }

  Cursor getOrderedCursor() {
    return null;
  }

  Cursor getLiveCursor() {
    return null;
  }

  long getRowLimit() {
    return -1;
  }

  long getOffset() {
    return 0;
  }

  ParsedStatement(int position) {
    super(position);
  }
}
