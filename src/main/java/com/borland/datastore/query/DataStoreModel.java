/*
 * Connects SQL statements to a DataStore connection: it maps schema-qualified table names to store
 * names of the form "/schema/table", carries out table, view and index DDL through TableDataSet
 * and SqlHelp, and opens tables for queries. openTable searches the statement's own state first,
 * then a cache of TableObj entries linked through prevTable, and only then opens a new cursor on
 * the store. Each open bumps openCount and stamps the entry's pendingCount, so trimCache and
 * pruneCache can close entries not reopened within the last CACHE_MARGIN opens. The dirty flag
 * marks entries currently handed out, and findCachedTable prefers clean ones. close() trims the
 * cache, closes every remaining table and drops the connection reference, so methods that use con
 * cannot run afterwards.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlObjInfo;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class DataStoreModel {

  /**
   * Schema of the current user, built from the upper-cased user name; switchUser replaces it and
   * may set it to null.
   */
  Identifier currentSchema;
  /**
   * Scratch result shared by every existsTableOrView and existsMethod call; callers read its
   * fields right after their own lookup, because the next lookup overwrites them.
   */
  SqlObjInfo objInfo;
  /**
   * Running count of openTable calls, used as a timestamp for cache ageing.
   */
  private int openCount;

  /**
   * First entry of the table cache; entries chain through prevTable, and addToCache appends new
   * ones at the tail.
   */
  private TableObj cacheHead;

  public DataStoreConnection con;
  public SqlHelp sqlHelp;
  /**
   * Entries whose pendingCount is more than 64 opens old are pruned; openCount is reset once it
   * passes 64*32 = 2048.
   */
  static final int CACHE_MARGIN = 64;

  final Identifier getCurrentSchema() {
    return currentSchema;
  }

  final boolean isCurrentSchema(Identifier id) {
    // Compares by offset only, so two identifiers with the same offset count as the same schema.
    return (currentSchema != null) &&
      (currentSchema.offset == id.offset);
  }

  final Identifier getDefaultSchema() {
    return con.hasPrivateDefaultSchema() ?
        currentSchema : Identifier.DEFAULT_SCHEMA_NAME;
  }

  /**
   * Pushes uid onto sqlHelp and recomputes the current schema from the connection's user name; the
   * previous schema is returned so the caller can restore it.
   */
  final Identifier switchUser(int uid) {
    Identifier ret = currentSchema;
    sqlHelp.pushUser(uid);

    String sname = con.getUserName();
    currentSchema = (sname != null) ? Identifier.fromString(sname.toUpperCase()) : null;
    return ret;
  }

  final Identifier resolveSchema(Identifier req, Identifier defaultSchema) {
    // A default is supplied only when schemas are in use and no schema was named; the given
    // default wins over the current schema.
    if ((req==null) && con.isSchemaUsed())
      return (defaultSchema != null) ? defaultSchema : currentSchema;
    return req;
  }

  final ColumnBinding parseTableRef(String sn) {
    if (!con.isSchemaUsed())
      return new ColumnBinding(0, Identifier.fromString(sn), null, null);

    // Example "/SALES/ORDERS": tableBase is 1, indexOf('/', 1) is 6 so start is 7, the name is the
    // 6 chars from 7 ("ORDERS") and the schema the 5 chars from 1 ("SALES").
    int tableBase = (sn.charAt(0)=='/')? 1 : -1;
    int start = sn.indexOf('/', tableBase) + 1;

    int len = sn.length();
    // A name not starting with '/', with no second '/', or ending in '/' is taken whole as an
    // unqualified table name.
    if ((tableBase<=0)||(start<=0)||(start==len))
      return new ColumnBinding(0, Identifier.fromString(sn), null, null);

    char[] chars = sn.toCharArray();
    Identifier name = Identifier.lookupOrAdd(chars, start, len-start, true);
    Identifier schema = Identifier.lookupOrAdd(chars, tableBase, start-tableBase-1, true);
    return new ColumnBinding(0, name, schema, null);
  }

  String qualifiedName(Identifier schemaName, Identifier tableName) {
    if (schemaName == null)
      return tableName.toString();
    // Exact length of "/schema/table", so the buffer never grows.
    int cap = 1+schemaName.length+1+tableName.length;
    StringBuffer sb = new StringBuffer(cap);
    sb.append('/');
    schemaName.appendTo(sb);
    sb.append('/');
    tableName.appendTo(sb);
    return sb.toString();
  }

  String toStoreName(ColumnBinding cb, Identifier defaultSchema) {
    if (!con.isSchemaUsed())
      return cb.tableName.toString();
    Identifier sn = cb.schemaName;
    // Schema choice order: the binding's own schema, then the given default, then
    // getDefaultSchema().
    if (sn == null) {
      if (defaultSchema == null)
        defaultSchema = getDefaultSchema();
      sn = defaultSchema;
    }
    return qualifiedName(sn, cb.tableName);
  }

  final void lockTable(String storeName) {
    con.lockTableStream(storeName);
  }

  /**
   * Opens the connection first; the returned dataset stays open.
   */
  private final TableDataSet openTableSet(String storeName) {
    openConnection();
    TableDataSet ds = new TableDataSet();
    ds.setStore(con);
    ds.setStoreName(storeName);
    MatrixData.setResolvable(ds, -1);
    ds.open();

    return ds;
  }

  static final SortDescriptor createSortDescriptor(Identifier id,
    boolean primary, boolean unique, boolean caseInsensitive, ValueList keys,
    ValueList caseInsFlags) {

    // Bits: caseInsensitive sets 1, unique sets 2, and primary sets 0xe, which already includes
    // the unique bit; primary plus caseInsensitive gives 0xf.
    int options = 0;
    if (primary)
      options |= 0xe;
    if (caseInsensitive)
      options |= 1;
    if (unique)
      options |= 2;

    return new SortDescriptor(
      (id == null) ? null : id.toString(),
      (keys == null) ? null : keys.nameArray(),
      (caseInsFlags == null) ? null : caseInsFlags.flagArray(),
      null,
      options
    );
  }

  private void qualifyReferences(Identifier defaultSchemaName,
      ForeignKeyDescriptor[] fkds) {
    String defaultSchema = (defaultSchemaName == null) ? null :
      defaultSchemaName.toString();
    for (int i=0; i<fkds.length; i++) {
      ForeignKeyDescriptor fkd = fkds[i];
      // Names already starting with '/' are treated as qualified and left alone; the rest are
      // rewritten in place through getSchemaStoreName with the default schema, or null when none
      // is given.
      if (fkd.referencedTableName.charAt(0) != '/')
        fkd.referencedTableName = con.getSchemaStoreName(defaultSchema,
            fkd.referencedTableName);
    }
  }

  final void qualifyForeignKeyList(Identifier defaultSchemaName, Vector v) {
    // Vector.copyInto copies references, so qualifying the array changes the descriptors held in
    // v.
    qualifyReferences(defaultSchemaName, toForeignKeyArray(v));
  }

  final ForeignKeyDescriptor buildForeignKey(Identifier name, ValueList
    columnNames, QueryNode tr, ValueList referencedColumnNames, int deleteRule,
    int updateRule, boolean enableCheck) {

    ColumnBinding cb = tr.getTableRef();
    ForeignKeyDescriptor ret = new ForeignKeyDescriptor();

    if (name != null)
      ret.name = name.toString();

    ret.referencingColumns = columnNames.nameArray();
    // Stored in "/schema/table" form when the reference names a schema, so qualifyReferences
    // leaves it unchanged.
    ret.referencedTableName = qualifiedName(cb.schemaName, cb.tableName);
    // alterTable fills a null referenced column list from the referenced table before using the
    // key.
    ret.referencedColumns = (referencedColumnNames == null) ? null :
      referencedColumnNames.nameArray();
    ret.deleteAction = deleteRule;
    ret.updateAction = updateRule;
    ret.check = enableCheck;

    return ret;
  }

  private final static String tableNameOf(ColumnBinding tr) {
    return tr.tableName.toString();
  }

  // Object kinds reported to QueryError: 84 denotes a table, 112 a view.
  final void dropView(int pos, ExecContext ec, ColumnBinding tn,
      Boolean cascade) {
    String store = tn.storeName(ec);
    // existsTableOrView fills objInfo; a null viewDef means the name belongs to a table rather
    // than a view.
    if (!sqlHelp.existsTableOrView(store, objInfo))
      QueryError.objectNotFound(pos, tn.tableName, tn.schemaName, 112);
    else if (objInfo.viewDef == null)
      QueryError.wrongObjectType(pos, tn.tableName, tn.schemaName, 84, 112);
    sqlHelp.dropView(tn.storeName(ec), cascade);
  }

  final void createView(int pos, ExecContext ec, ColumnBinding tn, Column[]
    columns, String viewDef, String viewDeps, String[] closure,
    boolean hasCheckOption, String[] orderClause, boolean isUnder,
    boolean isOrReplace
  ) {
    String store = tn.storeName(ec);
    boolean exists = sqlHelp.existsTableOrView(store, objInfo);
    // Three cases are rejected: a table already has the name, a view has it and OR REPLACE is
    // absent, or OR REPLACE names nothing that exists.
    if (exists && (objInfo.viewDef == null))
      QueryError.objectExists(pos, tn.tableName, tn.schemaName, 84);
    else if (exists && (objInfo.viewDef != null) && !isOrReplace)
      QueryError.objectExists(pos, tn.tableName, tn.schemaName, 112);
    else if (!exists && isOrReplace)
      QueryError.objectNotFound(pos, tn.tableName, tn.schemaName, 112);
    sqlHelp.createView(store, columns, viewDef, viewDeps, closure,
      hasCheckOption, orderClause, isUnder, isOrReplace);
  }

  final void dropIndex(int pos, ExecContext ec, Identifier name, ColumnBinding tn) {
    String store = tn.storeName(ec);
    String id = name.toString();
    // SqlHelp.dropIndex returns false when the table has no index of that name.
    if (!SqlHelp.dropIndex(con, store, id))
      QueryError.indexNotFound(pos, id, tn.tableName, tn.schemaName);
  }

  final void createIndex(ExecContext ec, ColumnBinding tn, Object sortDesc) {
    String store = tn.storeName(ec);
    SortDescriptor sd = (SortDescriptor)sortDesc;
    TableDataSet ds = new TableDataSet();
    ds.setStoreName(store);
    ds.setStore(con);
    MatrixData.setResolvable(ds, -1);
    ds.open();
    // SqlHelp.createIndex works on the open dataset; the finally block closes it even when index
    // creation throws.
    try {
      SqlHelp.createIndex(con, ds, sd);
    } finally {
      ds.close(); // release new index
    }
  }

  /**
   * Only validates: the target must be a table holding every key column, and the index name must
   * be unused; nothing is created here.
   */
  final void createIndexChecked(int pos, ExecContext ec, ColumnBinding tn, Object sortDesc) {
    final String store = tn.storeName(ec);
    final SortDescriptor sd = (SortDescriptor)sortDesc;
    checkColumns(pos, ec, tn, store, sd.getKeys());
    if (indexExists(store, sd.getIndexName()))
      QueryError.indexExists(pos, sd.getIndexName(), tn.tableName, tn.schemaName);
  }

  final void dropTable(ExecContext ec, ColumnBinding tn, Boolean cascade) {
    String store = tn.storeName(ec);
    // openTableSet makes sure the connection and table open; closeStream then releases open
    // references to the store before sqlHelp drops it.
    openTableSet(store);
    con.closeStream(store);
    sqlHelp.dropTable(store, cascade);
  }

  final void checkTableOrView(int pos, ExecContext ec, ColumnBinding tn,
      boolean isView) {
    int wanted = isView ? 112 : 84;
    int found = isView ? 84 : 112;
    String store = tn.storeName(ec);
    if (!sqlHelp.existsTableOrView(store, objInfo))
      QueryError.objectNotFound(pos, tn.tableName, tn.schemaName, wanted);
    else if ((objInfo.viewDef != null) ^ isView)
      QueryError.wrongObjectType(pos, tn.tableName, tn.schemaName, found, wanted);
    // On success, the object id and column list are copied into the binding for later use.
    tn.objectId = objInfo.objectId;
    tn.columns = objInfo.columns;
  }

  final void checkMethod(int pos, ExecContext ec, ColumnBinding tn,
      boolean isProcedure) {
    // existsMethod fills objInfo, whose objectId is then copied into the binding.
    sqlHelp.existsMethod(con, Identifier.toString(tn.schemaName),
      Identifier.toString(tn.tableName), isProcedure, objInfo);
    tn.objectId = objInfo.objectId;
  }

  final void alterTable(ExecContext ec, ColumnBinding tn, ColumnBinding newName,
    Column[] newColumns, Vector droppedColumns, ResultExpr[] columnChanges,
    Boolean resolvable, Vector sortDescript, Vector foreignKeys,
    Vector droppedKeys, Vector droppedIndexes) {

    // Applies the ALTER steps to a single dataset in a fixed order: drop constraints, drop
    // columns, change columns, add columns, reopen and restructure, add indexes, set foreign keys,
    // set the resolvable flag; the rename comes last, after the dataset is closed.
    String store = tn.storeName(ec);
    // Null vectors become empty arrays, so the later loops need no null checks.
    SortDescriptor[] sortArray = toSortArray(sortDescript);
    ForeignKeyDescriptor[] foreignKeyArray = toForeignKeyArray(foreignKeys);
    TableDataSet ds = new TableDataSet();
    ds.setStoreName(store);
    ds.setStore(con);

    // close all potential references to the table
    con.closeStream(store);

    // let tds handle the metadata munging
    ds.open();
    try {
      int wdk = (droppedKeys == null)? 0 : droppedKeys.size();
      for (int i=0; i<wdk; i++)
        MatrixData.dropConstraint(ds, droppedKeys.elementAt(i).toString());

      int wdc = (droppedColumns == null)? 0 : droppedColumns.size();
      for (int i=0; i<wdc; i++)
        ds.dropColumn((String)droppedColumns.elementAt(i));

      if (columnChanges != null)
        for (int i=0; i<columnChanges.length; i++) {
          // Each change is made on a clone, which changeColumn then puts at the original column's
          // ordinal.
          ResultExpr rde = columnChanges[i];
          Column col = ds.getColumn(rde.columnName.toString());
          Column colClone = col.cloneColumn();
          // The default is cleared before a new default is applied, so when both are given the new
          // default wins.
          if (rde.nullable)
            colClone.setDefault(null);
          if (rde.defaultValue != null)
            colClone.setDefault(rde.defaultValue.toDefaultString());
          if (rde.required != null)
            colClone.setRequired(rde.required);
          if (rde.dataType != null)
            applyColumnType(colClone, rde.dataType);
          // SQL ordinals start at 1, the preferred ordinal at 0: ordinal 3 becomes 2.
          if (rde.ordinal > 0)
            colClone.setPreferredOrdinal(rde.ordinal-1);
          // A non-null typeRef gives the column its new name.
          if (rde.typeRef != null)
            colClone.setColumnName(rde.typeRef.toString());
          ds.changeColumn(col.getOrdinal(), colClone);
        }
      if (newColumns != null)
        for (int i=0; i<newColumns.length; i++)
          ds.addColumn(newColumns[i]);

      // Runs before the reopen so an autoincrement single-column primary key is flagged in the new
      // structure.
      markPrimaryKey(ds, sortArray);
      ds.open();
      // When no restructure is needed, views depending on the table are invalidated directly.
      if (ds.getNeedsRestructure())
        ds.restructure();
      else
        sqlHelp.invalidateChildViews(store);

      // Indexes are set after any restructure, so they are built over the final columns.
      for (int i=0; i<sortArray.length; i++)
        ds.setSort(sortArray[i]);

      if ((foreignKeyArray != null) && (foreignKeyArray.length>0)) {
        // Merge the new foreign keys with the existing ones
        ForeignKeyDescriptor[] existing = ds.getForeignKeys();
        if (existing !=null) {
          // Existing keys come first and new ones follow: 2 existing and 1 new give an array of 3
          // with the new key at index 2; the merged list is what setForeignKeys stores, and
          // existing keys with check set are checked again below.
          ForeignKeyDescriptor[] allKeys = new
            ForeignKeyDescriptor[existing.length+foreignKeyArray.length];
          System.arraycopy(existing, 0, allKeys, 0, existing.length);
          System.arraycopy(foreignKeyArray, 0, allKeys, existing.length,
            foreignKeyArray.length);
          foreignKeyArray = allKeys;
        }

        Statement fkStatement = null;
        Connection fkConnection = null;
        ResultSet rs = null;

        for (int i=0; i<foreignKeyArray.length; i++) {  // For each foreign key

          ForeignKeyDescriptor fkd = foreignKeyArray[i];

          if (fkd.referencedColumns == null) {
            // The referenced table is opened only long enough to derive the referenced columns for
            // this key.
            StorageDataSet fksd = new StorageDataSet();
            fksd.setStoreName(fkd.referencedTableName);
            fksd.setStore(con);
            fksd.open();
            fkd.referencedColumns = MatrixData.createReferencedColumns(fksd, fkd);
            fksd.close();
          }

          if (fkd.check) {
            // Validate foreign keys
            if (fkd.referencingColumns==null ||
                fkd.referencedColumns   ==null ||
                fkd.referencedColumns.length != fkd.referencingColumns.length)  // validate referencing/referenced column lists
              ValidationException.foreignKeyColumnMismatch(fkd.name);

            // Builds a query returning rows whose referencing columns are all non-null yet match
            // no referenced row, e.g. select internalrow from "SALES"."ORDERS" where "CUST" is not
            // null and not exists (select * from "SALES"."CUSTOMERS" where
            // "SALES"."CUSTOMERS"."ID" = "SALES"."ORDERS"."CUST").
            StringBuffer sb = new StringBuffer(
              "select internalrow from \"");

            if (tn.schemaName != null)
              tn.schemaName.appendTo(sb).append("\".\"");
            tn.tableName.appendTo(sb).append("\" where ");

            for (int j=0;;) {
              sb.append('\"').append(fkd.referencingColumns[j])
                .append('\"').append(" is not null ");
              if (++j < fkd.referencedColumns.length)
                sb.append(" and ");
              else break;
            }

            sb.append("\nand not exists (select * from ");
            // The stored referenced name is split back into schema and table for quoting.
            ColumnBinding fct = parseTableRef(fkd.referencedTableName);

            sb.append('\"');
            if (fct.schemaName != null)
              fct.schemaName.appendTo(sb).append('\"').append('.').append('\"');
            fct.tableName.appendTo(sb).append('\"');
            sb.append(" where ");

            for (int j=0;;) {
              sb.append('\"');
              if (fct.schemaName != null)
                fct.schemaName.appendTo(sb).append('\"').append('.').append('\"');
              fct.tableName.appendTo(sb).append('\"').append('.')
                .append('\"').append(fkd.referencedColumns[j])
                .append('\"').append(" = ").append('\"');
              if (tn.schemaName != null)
                tn.schemaName.appendTo(sb).append("\".\"");
              tn.tableName.appendTo(sb).append('\"').append('.').append('\"')
                .append(fkd.referencingColumns[j]).append('\"');

              if (++j < fkd.referencedColumns.length)
                sb.append(" and ");
              else break;
            }
            sb.append(')');

            // Autocommit is switched off and session.checkingForeignKeys set while the query runs;
            // the finally block restores both even when the check fails.
            boolean acMode = ec.isAutoCommit();
            try {
              ec.setAutoCommit(false);
              fkConnection = ec.getJdbcConnection();
              ec.session.checkingForeignKeys = true;
              fkStatement = fkConnection.createStatement();

              rs = fkStatement.executeQuery(sb.toString());
              // Any returned row is a violation; the query text goes into the exception.
              if (rs.next())
                ValidationException.foreignKeyViolation(fkd.name, sb.toString());
            } catch (SQLException se) {
              // SQL errors from the check are rethrown as a DataSetException chain.
              DataSetException.throwExceptionChain(se);
            } finally {
              ec.setAutoCommit(acMode);
              ec.session.checkingForeignKeys = false;
              // Errors while closing the connection, statement or result set are ignored, so they
              // cannot hide an earlier exception.
              try {
                if (fkConnection != null)
                  fkConnection.close();
                if (fkStatement != null)
                  fkStatement.close();
                if (rs != null)
                  rs.close();
              } catch (SQLException se) {
                // ignore
              }
            }
          }
        }
        ds.setForeignKeys(foreignKeyArray);
      }
      // A null flag leaves the table's resolvable setting unchanged.
      if (resolvable != null)
        ds.setResolvable(resolvable.booleanValue());
    } finally {
      // The dataset is closed even when a step fails; the rename below runs only when every step
      // succeeded.
      ds.close();
    }
    if (newName != null) {
      String newStore = newName.storeName(ec);
      // Renaming goes through ec.store after the dataset is closed.
      ec.store.renameStream(store, newStore);
    }
  }

  static final void disableForeignKeyChecks(Vector keys) {
    ForeignKeyDescriptor[] array = null;
    int i = 0;
    // Sets check to false on every descriptor, so alterTable runs no validation query for them.
    while (i < keys.size()) {
      ForeignKeyDescriptor fk = (ForeignKeyDescriptor) keys.elementAt(i);
      fk.check = false;
      i++;
    }
  }

  void releaseTableObj(TableObj tobj) {
    try {
      // Clearing dirty before closing frees the entry for reuse or pruning; close failures are
      // swallowed.
      tobj.dirty = false;
      tobj.closeTable(true);
    } catch (DataSetException dse) {
      // ignore..
    }
  }

  final void createTable(int pos, ColumnBinding tn, Column[] columns,
      Vector sortDescript, Vector foreignKeys, boolean resolvable) {

    // The store name uses the binding's schema, else the default schema; foreign key references
    // are qualified with no default schema passed.
    String store = toStoreName(tn, null);
    SortDescriptor[] sortArray = toSortArray(sortDescript);
    ForeignKeyDescriptor[] foreignKeyArray = toForeignKeyArray(foreignKeys);
    qualifyReferences(null, foreignKeyArray);

    // The error names the existing object as a view or a table, whichever objInfo reports.
    if (sqlHelp.existsTableOrView(store, objInfo))
      QueryError.objectExists(pos, tn.tableName, tn.schemaName, (objInfo.viewDef != null) ?
        112 : 84);

    TableDataSet ds = new TableDataSet();
    ds.setStoreName(store);
    ds.setStore(con);
    ds.setColumns(columns);
    ds.setResolvable(resolvable);

    // Runs before open so the new table is created with the autoincrement key flagged.
    markPrimaryKey(ds, sortArray);
    ds.open();
    try {
      for (int i=0; i<sortArray.length; i++)
        ds.setSort(sortArray[i]);
      // Foreign keys are set here without running the check query that alterTable uses.
      if (foreignKeyArray.length > 0)
        ds.setForeignKeys(foreignKeyArray);
    } finally {
      ds.close();
    }
  }

  final void validateForeignKeys(ResolveContext ctx, Vector keys) {
    if (keys != null) {
      for (int i=0; i<keys.size(); i++) {
        ForeignKeyDescriptor fd = (ForeignKeyDescriptor)keys.elementAt(i);
        // Each referenced table with an object id is recorded as a dependency with its columns;
        // for one without an id in another user's schema, a dependency with id -1 is recorded.
        long objId = sqlHelp.getObjectId(1, fd.referencedTableName);
        if (objId == -1) {
          String refSchema = con.getSchemaNameOf(null, fd.referencedTableName);
          if ((refSchema.length()>0) && !refSchema.equalsIgnoreCase(con.getUserName()))
            ctx.addDependency(-1L, null, 32);
        }
        else ctx.addDependency(objId, fd.referencedColumns, 32);
      }
    }
  }

  private final void markPrimaryKey(TableDataSet ds, SortDescriptor[] sd) {
    for (int i=0; i<sd.length; i++) {
      SortDescriptor s = sd[i];
      String[] keys = s.getKeys();
      // Only the first primary descriptor with exactly one key column is considered: PRIMARY KEY
      // (ID) on an autoincrement ID is flagged, PRIMARY KEY (A, B) is skipped; the loop stops at
      // that first single-column primary even when the column is not autoincrement.
      if (s.isPrimary() && keys != null && keys.length==1) {
        Column column = ds.getColumn(keys[0]);
        if (column.isAutoIncrement())
          MatrixData.setPrimaryKey(column, true);
        break;
      }
    }
  }

  private SortDescriptor[] toSortArray(Vector v) {
    SortDescriptor[] sdArray = new SortDescriptor[(v==null)? 0 : v.size()];
    if (v != null)
      v.copyInto(sdArray);
    return sdArray;
  }

  private ForeignKeyDescriptor[] toForeignKeyArray(Vector v) {
    ForeignKeyDescriptor[] fkArray = new ForeignKeyDescriptor[(v==null)?0:v.size()];
    if (v != null)
      v.copyInto(fkArray);
    return fkArray;
  }

  final void checkColumns(int pos, ExecContext ec, ColumnBinding tn, String store,
      String[] names) {
    // The name must first resolve to a table, not a view.
    checkTableOrView(pos, ec, tn, false);
    Column fdsc[] = SqlHelp.getStreamProperties(con, store, (short) -32768).getColumns();
    for (int i=0; i<names.length; i++) {
      String name = names[i];
      int k;
      // Case-sensitive linear search; the first missing name is reported.
      for (k=0; k<fdsc.length; k++)
        if (name.equals(fdsc[k].getColumnName()))
          break;
      if (k == fdsc.length)
        QueryError.columnNotFound(pos, name);
    }
  }

  static void applyColumnType(Column column, DataTypeExpr type) {
    column.setDataType(type.typeCode);
    // Code 10 takes precision and scale; code 17 may set a Java class and then shares the
    // precision and maxInline settings of 12 and 16; other codes set only the data type.
    switch(type.typeCode) {
      case 10:
        column.setPrecision(type.precision);
        column.setScale(type.scale);
        break;
      case 17:
        if (type.className != null) {
          column.setJavaClass(type.className);
        }
        // falls through
      case 12:
      case 16:
        column.setPrecision(type.precision);
        column.setMaxInline(type.length);
        break;
      default:
        break;
    }
  }

  static Column createColumn(String name, DataTypeExpr type) {
    Column ret = new Column();
    ret.setColumnName(name);
    applyColumnType(ret, type);
    return ret;
  }

  /**
   * Returns a ColumnSet for a table or view, trying in order the tables already held by ctx.state,
   * the cache, and the store; views come back as a parsed query and are never cached.
   */
  final ColumnSet openTable(ResolveContext ctx, int pos, ColumnBinding tn) {

    Identifier defaultSchema = (ctx != null) ? ctx.defaultSchema : null;
    // With schemas in use, an unqualified name with no default schema is reported not found.
    if (con.isSchemaUsed() && (defaultSchema == null) && (tn.schemaName == null))
      QueryError.objectNotFound(pos, tn.tableName, tn.schemaName, 84);
    String name = toStoreName(tn, defaultSchema);


    Cursor cursor = null;
    StorageDataSet tobjDs = null;
    StorageDataSet sharedDs = null;
    TableObj tobj;

    openCount++;
    // A table already opened by this statement shares its temporary dataset and gets a second
    // cursor over the existing one, so the same table can appear more than once.
    if (ctx != null && (tobj = ctx.state.findTable(defaultSchema,
                                       tn.schemaName, tn.tableName)) != null) {
      sharedDs = tobj.getTempDataSet();
      cursor = SqlHelp.openCursor(con, name, tobj.cursor);
    }
    else {
      // look for tobj in cache
      if ((tobj = findCachedTable(name)) == null) {
        if (!sqlHelp.existsTableOrView(name, objInfo))
          QueryError.objectNotFound(pos, tn.tableName, tn.schemaName, 84);
        if (objInfo.viewDef != null) {
          // Views need a context to parse their definition; without one they are reported as not
          // found.
          if (ctx == null)
            QueryError.objectNotFound(pos, tn.tableName, tn.schemaName, 84);
          tn.checkOption = objInfo.viewCheckOption;
          tn.objectId = objInfo.objectId;
          tn.columns = objInfo.columns;
          QueryNode viewQuery =
            ctx.statement.parser.parseView(objInfo.viewDef,
                objInfo.viewDependencies);
          // The parsed query receives the view's schema, explicit or default, through typeRef.
          viewQuery.typeRef = (tn.schemaName != null) ? tn.schemaName : defaultSchema;
          return new ColumnSet(tn.tableName, viewQuery, 0, null);
        }
        cursor = SqlHelp.openCursor(con, name);
        tobjDs = SqlHelp.getDataSetOf(cursor);
      } else {
        // On a cache hit, an entry already owned by this state is marked in use, re-registered,
        // restamped and returned as is.
        tobj.cursor.newGen();
        if (tobj.owner == ctx.state) {
          tobj.dirty = true;
          if (ctx != null)
            ctx.state.addTable(tobj);
          tobj.pendingCount = openCount;
          return tobj;
        }

        // Otherwise the cached cursor and temp dataset carry over into a new TableObj; an unowned
        // old entry is closed with closeTable(false).
        tobjDs = tobj.getTempDataSet();
        cursor = tobj.cursor;
        if (tobj.owner == null) tobj.closeTable(false);
      }
    }

    Column prop[] = cursor.getColumns();
    ResultColumn cprop[] = new ResultColumn[prop.length];
    // Each cursor column becomes a ResultColumn at its own ordinal.
    for (int i=0; i<cprop.length; i++) {
      cprop[i] = new ResultColumn(null, prop[i], i, 0);
    }
    tobj = new TableObj(con, null, tn.tableName,
                        cursor, tobjDs, sharedDs,
                        cprop, 0);
    ((NamedColumnSet) tobj).schema = (tn.schemaName!=null) ? tn.schemaName : defaultSchema;
    tobj.storeName = name;
    if (ctx != null) {
      // The owning state is marked valid again and records the table.
      tobj.owner = ctx.state;
      ((State) tobj.owner).invalidated = false;
      ctx.state.addTable(tobj);
    }
    addToCache(tobj);
    // Stamping with the current count lets trimCache age the entry from this open.
    tobj.pendingCount = openCount;

    return tobj;
  }

  final boolean indexExists(String store, String id) {
    return SqlHelp.indexExists(con, store, id);
  }

  final boolean tableExists(String store) {
    return SqlHelp.exists(con, store, -32768);
  }

  final void openConnection() {
    try {
      con.open();
    } catch (DataSetException dse) {
      // A DataSetException while opening is reported as an unopened store.
      QueryError.storeNotOpened();
    }
  }

  final void trimCache() {
    TableObj head = cacheHead;

    // Past 2048 opens, clean entries get pendingCount 0 and the counter restarts at 32; timeStamp
    // is then -32, so they survive this pass and fall once the counter passes 64.
    if (openCount > CACHE_MARGIN*32) {
      clearStaleMarks(cacheHead);
      openCount = CACHE_MARGIN/2;
    }

    // Example: openCount 100 gives timeStamp 36; an entry stamped 30 is closed, one stamped 40 is
    // kept.
    int timeStamp = openCount-CACHE_MARGIN;
    cacheHead = pruneCache(cacheHead, timeStamp);

  }

  private static final TableObj pruneCache(TableObj head, int timeStamp) {
    TableObj prev = null;
    TableObj ret = head;

    // Every visited entry has dirty cleared; detached entries, entries without a temp dataset and
    // entries older than timeStamp are closed and unlinked, and the first kept entry, or null, is
    // returned as the new head.
    while (head != null) {
      head.dirty = false;
      TableObj last = head;
      if (head.detached || (head.getTempDataSet()==null) ||
          (head.pendingCount < timeStamp)) {
        last.closeTable(true);
        head = head.prevTable;
        last.prevTable = null;
        if (prev == null)
          ret = head;
        else
          prev.prevTable = head;
      }
      else {
        prev = head;
        head = head.prevTable;
      }
    }
    return ret;
  }

  final void clearCache() {
    // -(1<<31) overflows back to Integer.MIN_VALUE, so no entry counts as old; only detached
    // entries and those without a temp dataset are removed.
    cacheHead = pruneCache(cacheHead, -(1<<31));
  }

  private static final void clearStaleMarks(TableObj head) {
    while (head!=null) {
      // Entries in use keep their stamps; only clean ones are reset.
      if (!head.dirty)
        head.pendingCount = 0;
      head = head.prevTable;
    }
  }

  private final void addToCache(TableObj toAdd) {
    // Marked in use so findCachedTable does not return it as a clean match.
    toAdd.dirty = true;
    if (cacheHead == null)
      cacheHead = toAdd;
    else {
      TableObj cur = cacheHead;
      while (cur.prevTable != null)
        cur = cur.prevTable;
      cur.prevTable = toAdd;
    }
  }

  private final TableObj findCachedTable(String storeName) {
    TableObj cur = cacheHead;
    TableObj dirty = null;

    // The first clean, attached match with a temp dataset is returned at once; otherwise the first
    // in-use match, or null.
    while (cur != null) {
      boolean eq = cur.storeName.equals(storeName);
      if (cur.dirty) {
        if (eq && (dirty == null))
          dirty = cur;
      }
      else if (eq && (!cur.detached) && (cur.getTempDataSet() != null))
        return cur;
      cur = cur.prevTable;
    }
    return dirty;
  }

  /**
   * Returns the name of the first autoincrement column of the table, opening it when it is not
   * cached; defaultName is returned when the table does not exist or has no such column.
   */
  public final String findBestRowId(String storeName, String defaultName) {
    ColumnSet t = findCachedTable(storeName);
    if (t == null) {
      if (tableExists(storeName)) {
        ColumnBinding tn = parseTableRef(storeName);
        t = openTable(null, 0, tn);
        if (t == null)
          return defaultName;
        TableObj tobj = t.getTableObj();
        // Clearing dirty makes the entry opened here available to later lookups and prunable.
        if (tobj != null)
          tobj.dirty = false;
      }
      else
        return defaultName;
    }
    ResultColumn[] columns = t.columns;
    for (int i=0; i<columns.length; i++) {
      if (columns[i].column.isAutoIncrement())
        return columns[i].column.getColumnName();
    }
    return defaultName;
  }

  public final void close() {
    // Trimming first closes stale entries; the loop then closes the rest before the cache and
    // connection are dropped.
    trimCache();
    TableObj head = cacheHead;
    while (head != null) {
      head.closeTable(true);
      head = head.prevTable;
    }
    cacheHead = null;
    con = null;
  }


  public DataStoreModel(DataStoreConnection c) {
    con = c;
    objInfo = new SqlObjInfo();
    // Unlike switchUser, this requires the connection to report a user name.
    currentSchema = Identifier.fromString(con.getUserName().toUpperCase());
  }
}
