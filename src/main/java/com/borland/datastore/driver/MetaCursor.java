package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlCalcCursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.jb.util.FastStringBuffer;
import com.borland.jb.util.PatternMatch;

/**
 * Cursor over directory rows or the method table whose output columns are all calculated.
 * Subclasses fill columns in initCursor and filter rows with these helpers.
 */
public abstract class MetaCursor extends SqlCalcCursor {
  int columnCount;
  int columnIndex;

  StreamProperties tableProperties;
  StreamProperties viewProperties;
  Column[] columns;
  DataStoreModel model;
  boolean visible;

  DataStoreConnection connection;

  int queryType;
  int nameColumn;
  PatternMatch namePattern;
  PatternMatch catalogPattern;
  String[] columnNames;

  // used for fast searching
  int endRow;

  /** The start of the rows to be read from the name_dict */
  int startRow;

  String tableNamePattern;
  String schemaNamePattern;

  String objectName;
  String schemaName;

  // pointers for faster operations
  String visibleName;
  String currentName;
  String description;

  /** The directory view or method table being scanned. */
  DataSet dataSet;

  /** Populate the columns array */
  abstract void initCursor();

  /*---------------------------------------------------------------------------
   * Helper methods
   */

  /**
   * Return the JDBC type of the current table: view, system table or table.
   */
  final String getTableType() {
    short usageCode = dataSet.getShort(3);

    if (usageCode == -32760)
      return "VIEW";
    else {
      // currentName is set only on this branch. For a view it keeps the value from the last read.
      currentName = dataSet.getString(2);

      if (currentName.startsWith("/SYS/"))
        return "SYSTEM TABLE";
      else
        return "TABLE";
    }
  }

  /**
   * Parses the view properties as a side effect. Only sub types 4 and 2 count as updatable.
   */
  final boolean isUpdatableView() {
    if (dataSet.getShort("Type") != -32760)
      return false;
    parseProperties();
    return viewProperties.getViewSubType() == 4
        || viewProperties.getViewSubType() == 2;
  }

  final boolean isTableLike() {
    return (dataSet.getShort(3) == -32768)
        || (dataSet.getShort("Type") == -32760);
  }

  final boolean isBaseTable() {
    return (dataSet.getShort(3) == -32768);
  }

  final boolean isFlagged() {
    return (dataSet.getShort(0) == 1);
  }

  static final boolean isSelectableView(StreamProperties tableProperties) {
    // Sub types 1 and 6 are not selectable. Any other value, including an unknown one, is.
    switch (tableProperties.getViewSubType()) {
      case 1:
      case 6:
        return false;
      default:
        return true;
    }
  }

  /**
   * Parse the properties for the current table/view and if it is valid, make
   * sure that we can read it.
   */
  final boolean parseProperties() {
    return SqlHelp.parseProperties(connection, viewProperties,
                                   dataSet.getString(2),
                                   dataSet.getString(5),
                                   dataSet.getShort(3));
  }

  /*---------------------------------------------------------------------------
   * Public API
   */

  public void close() {
    if (dataSet != null)
      dataSet.close();
    model.sqlHelp.setBlobOwner(this);
    closeBlob();
  }

  public Column[] getColumns() {
    return columns;
  }

  void open() {
    char escape = "!".charAt(0);

    // Types 4 and 7 scan the method table with separate name and catalog patterns. The other
    // listed types scan the directory view with a combined store name pattern. Any other type
    // leaves dataSet unset.
    switch (queryType) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 8:
      case 9:
      case 15:
      case 16:
      case 17:
          DataSetView view = new DataSetView();
          // The directory view has to be open before setNamePattern, which locates rows in it.
          view.setStorageDataSet(connection.openDirectory());
          view.open();
          dataSet = view;
          setNamePattern(schemaNamePattern, tableNamePattern);
          nameColumn = 2;
          break;
      case 4:
      case 7:
        dataSet = SqlHelp.openMethodTable(model.con);
        namePattern = tableNamePattern == null
          ? null
          : QueryEngine.createPatternMatch(0, tableNamePattern, escape);
        catalogPattern = schemaNamePattern == null
          ? null
          : QueryEngine.createPatternMatch(0, schemaNamePattern, escape);
        break;

      default:
        break;
    }

    // every column is calculated, none is taken from the data set
    int[] columnsToUse = new int[this.columnCount];
    for (int i = 0; i < columnsToUse.length; i++)
      columnsToUse[i] = -1;
    init(connection, null, columnsToUse,  columnCount, columns, false);
    model.sqlHelp.setBlobUser(this);
  }

  /*---------------------------------------------------------------------------
   * Name related methods
   */

  String getSchemaPrefix(String objectName) {
    if (!connection.isSchemaUsed()) {
      return null;
    }

    // Example: "/APP/T1" gives "/APP/".
    if (objectName != null && objectName.length() >= 4
        && objectName.charAt(0) == '/')
      return objectName.substring(0, objectName.indexOf('/', 1) + 1);
    else
      return null;
  }

  /**
   * Sets the namePattern for the table.
   *
   * The schema and table patterns are combined into a store name pattern.
   * When the pattern starts with a literal prefix longer than the shortest
   * possible schema, the block of directory rows starting with that prefix is
   * located so that the scan can be limited to it.
   *
   * SQL patterns contain two wildcards: the _ character that matches any 1
   * character and % that matches an unlimited number of characters
   */
  private final void setNamePattern(String schemaName, String tableName) {
    FastStringBuffer fsb = new FastStringBuffer();
    boolean optSearch = false;

    if (!connection.isSchemaUsed()) {
      if (tableName == null) {
        namePattern = null;
        startRow = -1;
        endRow = -1;
        return;
      }
      else
        fsb.append(tableName);
    }
    else {
      if (schemaName==null && tableName==null) {
        namePattern = null;
      }
      int sl = (2 + (schemaName == null ? 1 : schemaName.length())
          + (tableName == null ? 1 : tableName.length()));

      fsb.append('/');

      // A null schema matches any schema, and an empty schema maps to DEFAULT_SCHEMA.
      if (schemaName == null)
        fsb.append('%');
      else if (schemaName.length()==0)
        fsb.append("DEFAULT_SCHEMA");
      else
        fsb.append(schemaName);

      fsb.append('/');

      // A null or empty table name matches any table.
      if ((tableName == null) || tableName.length() == 0)
        fsb.append('%');
      else
        fsb.append(tableName);
    }

    String actualName;
    int i;

    int nlength = fsb.length();
    char esc = "!".charAt(0);

    // First we loop characters making sure that if they bad characters
    // following an escape, then we make sure that the escape is doubled, then
    // we make sure that any '%' and '_' are not escaped and if any are found,
    // is the lowest index of the loop.
    boolean escaped = false;
    FastStringBuffer sfb = new FastStringBuffer(fsb.length());
    int workcharIndex = -1;

    for (i = 0; i < nlength; i++) {
      char workchar = fsb.charAt(i);
      // check to see if escaped
      if (workchar == esc) {
        if (escaped)
          sfb.append(workchar);
        else
          escaped = !escaped;
        continue;
      } else {
        // If contains an unescape underscore or % then
        if (workchar == '_' || workchar == '%') {
          if (!escaped && (workcharIndex==-1)) {
            workcharIndex = i;
          }
        } else if (escaped)
          sfb.append(esc);
        escaped = false;
      }
      sfb.append(workchar);
    }

    actualName = sfb.toString();

    // With no wildcard, the whole name serves as the literal prefix.
    if (workcharIndex == -1) {
        workcharIndex = actualName.length();
    }

    startRow = -1;
    endRow = -1;

    // Only take efficient steps if the length of the actualName up to the
    // wildcard is greater than / + schemaname + /, which is shortest
    // possible schema.
    if (workcharIndex > 2) {
      dataSet.first();

      // the literal part of the name before the first wildcard
      String prefix = actualName.substring(0, workcharIndex);
      ReadWriteRow row = new DataRow(dataSet, new String[] {"State",
                                     "DelTime","StoreName"});

      row.setShort("State", (short) 1);
      row.setLong("DelTime",0);
      row.setString("StoreName", prefix);

      // startRow and endRow stay -1 when no row has the prefix, and nextMatchingRow then tests
      // every row.
      if (dataSet.locate(row, 33)) {
        startRow = dataSet.getRow();
        // We can get the last row in the subeset
        if (dataSet.locate(row, 65))
          endRow = dataSet.getRow();
      }
    }

    namePattern=QueryEngine.createPatternMatch(0,actualName,esc);
  }

  /**
   * Example: "/APP/EMP" gives schemaName "APP" and objectName "EMP". "/APP/", a name with no
   * second '/', or a name shorter than 4 characters is rejected.
   */
  final boolean setObjectName(String objectName) {
    if (!connection.isSchemaUsed()) {
      this.objectName = objectName;
      this.schemaName = null;
      return true;
    } else if (objectName != null && objectName.length() >= 4
               && objectName.charAt(0) == '/') {
      int si = 1;
      int slen;
      if ((slen = objectName.indexOf('/', si) + 1) > 0 &&
                  slen != objectName.length()) {
        this.objectName = objectName.substring(slen, objectName.length());
        this.schemaName = objectName.substring(si, slen - 1);
        return true;
      } else
        return false;
    } else
      return false;
  }

  /**
   * Null and private default schemas are always allowed, and rights with bit 2 set allow
   * everything. Otherwise an object id of -1 denies access.
   */
  final boolean canAccessSchema() {
    boolean allowed;

    if (schemaName == null
        || SqlHelp.isPrivateDefaultSchema(connection, schemaName)
        )
      allowed = true;
    else {
      if ((connection.getRights() & 2) != 0) {
        allowed = true;
      } else {
        long objectId = dataSet.getLong("OBJECT_ID");
        if (objectId == -1)
          allowed = false;
        else
          allowed = SqlHelp.canSee(connection, objectId, null);
      }
    }
    return allowed;
  }

  final boolean isVisibleObject(boolean rootOnly) {
    boolean valid;

    // A row that is neither a table nor a view is visible only when it carries the name of the
    // last visible table or view. This depends on such rows being scanned after that table or
    // view.
    if (!isTableLike()) {
      // visible only if it matches the last visible table or view name
      valid = currentName.equals(visibleName);
    } else {
      visibleName = currentName;

      if ((connection.getRights() & 2) != 0) {
        // DBA can see everything!
        valid = true;
      } else if (schemaName == null || schemaName.equals("DEFAULT_SCHEMA") ||
                 schemaName.equals("SYS") ||
                 SqlHelp.isPrivateDefaultSchema(connection, schemaName)) {
        valid = true;
      } else {
        // otherwise we will check each file for tablability

        // default is false
        visibleName = null;

        if (!rootOnly) {
          // Without a "\npo=" entry in column 5, the properties are not parsed and the object is
          // hidden.
          if (dataSet.getString(5).indexOf("\npo=") < 0)
            valid = false;
          else if (!parseProperties())
            valid = false;
          else
            valid = true;
        } else
          valid=true;

        if (valid) {
          long oid = viewProperties.getObjectId();
          if (oid == -1)
            valid = false;
          else
              valid = SqlHelp.canSee(connection, oid, null);
        }
      }

      if (valid)
        visibleName = currentName;
    }
    return valid;
  }

  final boolean nextMatchingRow() {
    // Inside a located block, rows before startRow are skipped and any row after endRow ends the
    // match. An endRow of -1 sets no upper bound.
    if (startRow > -1) {
      int nRow = dataSet.getRow();
      // skip ahead to the block of rows sharing the name prefix
      if (nRow < startRow)
        dataSet.goToRow(startRow);
      else if (endRow > -1 && nRow > endRow) {
        return false;
      }
    }

    currentName = dataSet.getString(nameColumn);

    if (namePattern != null && !namePattern.match(currentName)
         ) {
      return false;
    } else {
      // A name that matches must still split into schema and object when schemas are used.
      return setObjectName(currentName);
    }
  }

  /** Shortcut method for string columns */
  final void addVarcharColumn(String columnName) {
    addColumn(columnName, 16);
  }

  /**
   * The subclass must size columns beforehand. columnCount is the next free slot and the count
   * that open() uses.
   */
  final void addColumn(String columnName, int dataType) {
    columns[columnCount] = new Column(columnName, null, dataType);
    columnCount++;
  }
}
