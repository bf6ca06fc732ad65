package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;

import java.util.Hashtable;

/**
 * represents a named set of columns that can be added to a symbol table
 *
 */
class ColumnSet extends ColumnBase {
    /** Ordinal for this set */
    int tableIndex;

    /** Syntax expression for this set */
    QueryNode tableRef;

    /** Constituent Columns excluded from join */
    ResultColumn[] secondaryColumns;

    /** The columns */
    ResultColumn[] columns;

    /**
     * gets the table column associated with the table reference (if any)
     * @return ResultColumn
     */
    ResultColumn getTableColumn() {
      if (tableRef != null) {
        TableObj obj = tableRef.getTableObj();
        if (obj != null)
          return obj.getColumn();
      }
      return null;
    }

    /**
     * generate the ordinals and qualifiers for the columns in the set
     * @param ordinal int
     * @param tableName Identifier
     * @param qualifier Identifier
     * @param names Identifier[]
     */
    void bind(int ordinal, Identifier tableName, Identifier qualifier,
              Identifier[] names) {
      name = qualifier;
      tableIndex = ordinal;
      if (columns.length > 0) {
        for (int i = 0; i < columns.length; i++) {
          // Set the index for future reference
          ResultColumn col = columns[i];
          col.index = ordinal;
          // Table codes start at 65536, so a set bound at ordinal 3 gets code 65539; this keeps
          // them out of the range below 65536.
          col.typeInfo.tableCode = 65536 + ordinal;
          col.correlatedName = qualifier;
          col.qualifier = tableName;
          // When names are given, the array is indexed by column position, so it must be at least
          // as long as columns.
          if (names != null)
            col.name = names[i];
          else if (!col.name.toString().equals(col.column.getColumnName()))
            col.name = Identifier.fromString(col.column.getColumnName());
        }
      }
    }

    /**
     * add visible columns to the column list
     * @param colArray ResultColumn[]
     * @param columns RefList
     */
    private static void addVisibleColumns(ResultColumn[] colArray, RefList columns) {
      if (colArray != null) {
        for (int i = 0; i < colArray.length; i++) {
          ResultColumn col = colArray[i];
          // Only columns with a positive reference count are seen as visible; unreferenced ones
          // are skipped.
          if (col.refCount > 0) {
            columns.add(col);
          }
        }
      }
    }

    /**
     * add the visible columns to a list
     * @param columns RefList
     */
    void addColumns(RefList columns) {
      addVisibleColumns(this.columns, columns);
      // Secondary columns come after the primary ones, so list order is columns first, then
      // secondaryColumns.
      addVisibleColumns(this.secondaryColumns, columns);
    }

    /**
     * assign output ordinals to columns in set
     * @param ordinal int
     * @return int
     */
    int assignOrdinals(int ordinal) {
      for (int i = 0; i < columns.length; i++) {
        ResultColumn col = columns[i];
        // The ordinal is pre-incremented, so numbering starts one past the value passed in;
        // passing 0 for three columns assigns 1, 2, 3 and returns 3.
        col.outputOrdinal = ++ordinal;
      }
      return ordinal;
    }

    /**
     * set the output indexes on this set of columns
     * @param ordinal int
     */
    void setTableIndex(int ordinal) {
      for (int i = 0; i < columns.length; i++) {
        ResultColumn col = columns[i];
        col.index = ordinal;
      }
    }

    /**
     * rebuild ordinals for columns in set
     * @param resetResultOrdinal boolean
     */
    public void remap(boolean resetResultOrdinal) {
      for (int i = 0; i < columns.length; i++) {
        ResultColumn col = columns[i];
        if (!resetResultOrdinal)
          col.outputOrdinal = i;
        else
          // special case: ordinal = result set index
          col.outputOrdinal = col.ordinal = i;
      }
    }

    int getLimit() {
      return -1;
    }
    void setLimit(int limit) {}

    /**
     * clear the columns of internal stuff
     * @param level int
     */
    void reset(int level) {
      for (int i = 0; i < columns.length; i++) {
        ResultColumn col = columns[i];
        col.chain = null;
        col.position = level;
        // Both ordinals are set back to the column's position in the set, and chain links are
        // dropped, so the set can be bound again at the given level.
        col.ordinal = col.outputOrdinal = i;
      }
    }

    StorageDataSet getDataSet() { return null; }

    Cursor openCursor(ExecContext ctx) {
      Cursor result = tableRef.openCursor(ctx, true);
      // A cursor that is not a table is materialized before it is returned, so callers always get
      // a table-backed cursor.
      if (!result.isTable()) {
        result = ctx.state.materialize(ctx, result, false);
      }
      return result;
    }

    /**
     * create the array of  columns
     * @param uniqueLength int negative for all columns, else only referenced ones
     * @return Column[]
     */
    Column[] getColumns(int uniqueLength) {
      // A negative uniqueLength takes every column; otherwise the array is sized to the referenced
      // count.
      int len = uniqueLength < 0 ? columns.length : uniqueLength;
      int colCount = -1;
      Column[] cols = new Column[len];
      // Only referenced columns fill slots, kept in order and packed from slot 0 by colCount,
      // which starts at -1.
      for (int i = 0; i < columns.length; i++) {
        if (uniqueLength < 0 || columns[i].refCount > 0) {
          if (columns[i].column != null) {
            colCount++;
            cols[colCount] = columns[i].column;
          } else {
            colCount++;
            // A result column with no backing column gets a new Column made from its name and data
            // type.
            cols[colCount] = new Column(columns[i].name.toString(),null,
                                        columns[i].typeInfo.dataType);
          }
        }
      }
      return cols;
    }

    /**
     * get the index of a column in this set
     * @param col ResultColumn
     * @return int
     */
    int indexOf(ResultColumn col) {
      for (int i = 0; i < columns.length; i++) {
        if (columns[i] == col)
          return i;
      }
      return -1;
    }

    /**
     * find the index of a column by its name
     * @param name Identifier
     * @return int -1 if not found
     */
    int indexOfName(Identifier name) {
      for (int i = 0; i < columns.length; i++) {
        // Names match by identifier id, not by string compare.
        if (columns[i].name.id == name.id) {
          return i;
        }
      }
      return -1;
    }

    /**
     * find column in set matching name
     * @param name Identifier
     * @return ResultColumn
     */
    ResultColumn findColumnByName(Identifier name) {
      ResultColumn[] cols = columns;
      for (int i = 0; i < cols.length; i++) {
        if (cols[i].name.id == name.id) {
          return cols[i];
        }
      }
      return null;
    }

    ColumnSet getSelf() {
      return this;
    }

    /**
     * Initialize a set from an expression and two joined sets
     * @param name Identifier
     * @param expr QueryNode
     * @param left ColumnSet
     * @param right ColumnSet
     * @param exLeft RefList
     * @param exRight RefList
     * @param outerExclude Hashtable column names to leave out
     * @param tableName Identifier
     * @param qualifier Identifier
     */
    ColumnSet(Identifier name, QueryNode expr,
              ColumnSet left, ColumnSet right,
              RefList exLeft, RefList exRight,
              Hashtable outerExclude,
              Identifier tableName, Identifier qualifier) {
      this.name = name;
      tableRef = expr;
      RefList cols = new RefList(left.columns.length + right.columns
                                 .length);
      // Excluded left columns, when given, come first in the joined set.
      if (exLeft != null)
        cols.addAll(exLeft);
      for (int i = 0; i < left.columns.length; i++) {
        // A column whose name is in outerExclude is left out of the joined set; this reads
        // column.column, so each joined column must have a backing Column here.
        if (outerExclude == null ||
            !outerExclude.containsKey(left.columns[i].column.getColumnName()))
          cols.add(left.columns[i]);
      }
      for (int i = 0; i < right.columns.length; i++) {
        if (outerExclude == null ||
            !outerExclude.containsKey(right.columns[i].column.getColumnName()))
          cols.add(right.columns[i]);
      }
      columns = cols.toArray();
      // Excluded right columns are kept apart as secondary columns and are not part of the main
      // column list.
      secondaryColumns = exRight == null ? null : exRight.toArray();

      // An aliased join wraps each column in a new ResultColumn that points back to the source
      // through origin, so the sets being joined keep their own qualifiers.
      if (expr.alias != null) {
        for (int i = 0; i < columns.length; i++) {
          ResultColumn newCol = new ResultColumn(columns[i]);
          newCol.correlatedName = qualifier;
          newCol.qualifier = tableName;
          newCol.origin = columns[i];
          columns[i] = newCol;
          if (expr.columnAliases != null)
            newCol.name = expr.columnAliases[i];
        }
      }
      // If two entries share one Column object, the later one gets a clone, so each position owns
      // its own Column.
      for (int i = 1; i < columns.length; i++) {
        ResultColumn col = columns[i];
        Column column = col.column;
        for (int j = 0; j < i; j++) {
          if (column != null && column == columns[j].column) {
            col.column = column.cloneColumn();
            break;
          }
        }
      }
    }

    /**
     * create a set from a parameter array
     * @param name Identifier
     * @param tableRef QueryNode
     * @param ordinal int
     * @param columns ResultColumn[]
     */
    ColumnSet(Identifier name, QueryNode tableRef,
              int ordinal, ResultColumn[] columns) {
      this.name = name;
      this.tableRef = tableRef;
      tableIndex = ordinal;
      this.columns = columns;
    }
  }
