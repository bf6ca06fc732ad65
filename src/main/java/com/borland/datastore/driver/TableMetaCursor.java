/*
 * Produces the rows of database metadata listings (schemas, tables, best row identifiers, columns,
 * procedures, primary keys, indexes, procedure parameters, table and column privileges, type info
 * and table types) by walking the underlying data set of stored object rows. queryType picks the
 * listing, and initCursor builds matching output columns such as TABLE_SCHEM and COLUMN_NAME once,
 * then opens the cursor. next() and first() drive advanceState, which filters rows and steps
 * through nested items such as a table's columns, a class's overloads or a privilege enumeration.
 * Nested states reuse one another, and calc() runs only for the outer state, so calc(int, Variant)
 * reads the shared fields the last step left, such as columns2, columnIndex, dataType and
 * privilegeRow. Types 12 and above yield no rows from next() or first().
 */
package com.borland.datastore.driver;

import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * One instance serves one listing type, fixed at construction, and keeps the position of every
 * nested walk in its fields, so calls on it must come in cursor order.
 */
class TableMetaCursor extends MetaCursor {
   /**
    * Set only for query type 5, so that listing keeps only index rows whose properties report
    * primary.
    */
   private boolean primaryOnly;
   /**
    * Comes from the constructor and is forced true for query type 5; states 5 and 6 then drop
    * non-unique index rows.
    */
   private boolean uniqueOnly;
   private int rowCounter;
   /**
    * Type code of the current column or parameter. For parameters it may be negative, and its sign
    * picks COLUMN_TYPE 1 or 2. A value of 0 marks a parameter rejected by the name pattern so the
    * state 7 loop skips it.
    */
   private int dataType;
   /**
    * Row index into paramTypes. Each procedure starts at row 2, so rows 0 and 1 of a signature
    * table are never listed as parameters.
    */
   private int signatureGroup;
   /**
    * Position in classSignatures, with -1 meaning before the first overload. -2 marks that a
    * non-class procedure row was just emitted, so the next state 4 call moves the data set itself.
    * initCursor and first() set it to 0, which is not below -1, so the first call reads the
    * current row in place.
    */
   private int overloadIndex;
   /**
    * Bound on columnIndex for the counter-driven default branch of advanceState: 3 for the
    * table-type listing and one per typeTable entry for the type listing.
    */
   private int columnLimit;
   /**
    * Signature rows for the current procedure from getMethodSignatures. In each row the last entry
    * is the return value and the others are parameters in order. null means the next procedure
    * must be fetched.
    */
   private byte[][] paramTypes;
   /**
    * Overload descriptions of the current class row; each entry's toString() becomes currentName.
    * Being non-null also makes calc report JAVA_CLASS rather than JAVA_METHOD.
    */
   private Vector classSignatures;
   /**
    * Columns of the current table or index. null means the next object must be loaded before
    * columnIndex can advance.
    */
   private Column[] columns2;
   /**
    * Built from namePattern2 only for column and procedure-column listings. It stays null when the
    * pattern is null or "%", and then every name passes.
    */
   private PatternMatch nameMatcher;
   private String namePattern2;
   /**
    * Current privilege entry; calc copies its four strings, index 0 to 3, into the last four
    * output columns of either privilege listing.
    */
   private String[] privilegeRow;
   /**
    * Enumeration still being read for the current table or column; close() hands it back to
    * sqlHelp.
    */
   private Enumeration privilegeEnum;
   /**
    * Static type descriptions, listed in array order by query type 10. The best-row listing also
    * reads entry 2, which is the one built with "BIGINT".
    */
   private static TypeInfo[] typeTable;
   /**
    * Default-value keywords that defaultValueSql turns into SQL date and time functions; that
    * method compares the same literals directly.
    */
   static final String TODAY_KEYWORD = "today";
   static final String NOW_KEYWORD = "now";

   public void close() {
      // Hands an open privilege enumeration back to sqlHelp before the superclass closes. Nulling
      // it makes a second close() skip this step.
      if(this.privilegeEnum != null) {
         super.model.sqlHelp.closePrivilegeEnumeration(this.privilegeEnum);
         this.privilegeEnum = null;
      }

      super.close();
   }

   private final void putIndexName(Variant value) {
      value.setString(super.viewProperties.getIndexName());
   }

   /**
    * Sets BUFFER_LENGTH from dataType: codes 2 to 7 and 11 get fixed byte counts, and codes 10 and
    * 16 take the current column's precision. Any other code leaves length at 0, so the value keeps
    * the assigned null that calc set first. For example, dataType 5 gives 8.
    */
   private final void putBufferLength(Variant value) {
      int length = 0;
      switch(this.dataType) {
      case 2:
         length = 1;
         break;
      case 3:
         length = 2;
         break;
      case 4:
      case 6:
         length = 4;
         break;
      case 5:
      case 7:
         length = 8;
         break;
      case 10:
      case 16:
         length = this.columns2[super.columnIndex].getPrecision();
         break;
      case 11:
         length = 4;
      }

      if(length > 0) {
         value.setInt(length);
      }

   }

   // Looks ahead for the table's primary index and marks its columns as required,
   // temporarily swapping the view and table properties while parsing.
   private final void markPrimaryKeyColumns() {
      // The scan below moves the data set, so the current row is saved here and restored with
      // goToClosestRow before returning.
      long savedRow = super.dataSet.getLongRow();
      if(super.tableProperties == null) {
         super.tableProperties = SqlHelp.createStreamProperties();
      }

      // The loop reads each index's details from viewProperties, so the table's own properties are
      // parked in tableProperties until the swap back at the end.
      StreamProperties swap = super.viewProperties;
      super.viewProperties = super.tableProperties;
      super.tableProperties = swap;

      // Scans only the rows that follow whose column 2 still equals the table name, so it stops at
      // the first row of another object.
      while(super.dataSet.next() && super.dataSet.getString(2).equals(super.currentName)) {
         // Only rows of object type -16377 that parse and report primary are used.
         if(this.isFlagged() && super.dataSet.getShort(3) == -16377 && this.parseProperties() && super.viewProperties.isPrimary()) {
            Column[] indexColumns = super.viewProperties.getColumns();

            for(int i = 0; i < indexColumns.length; ++i) {
               // The "_OrDiNaL#_" index column is skipped; every other index column is matched by
               // name against the table's columns.
               if(!indexColumns[i].getColumnName().equals("_OrDiNaL#_")) {
                  for(int j = 0; j < this.columns2.length; ++j) {
                     if(this.columns2[j].getColumnName().equals(indexColumns[i].getColumnName())) {
                        // A required column then reports NULLABLE 0 and IS_NULLABLE "NO" in calc.
                        this.columns2[j].setRequired(true);
                        break;
                     }
                  }
               }
            }
            // Only the first primary index found is applied.
            break;
         }
      }

      super.dataSet.goToClosestRow(savedRow);
      StreamProperties restored = super.viewProperties;
      super.viewProperties = super.tableProperties;
      super.tableProperties = restored;
   }

   /**
    * Fills one output value for the current row. It starts from assigned null so any ordinal not
    * handled below stays null. The outer switch picks the listing and the inner one the output
    * column, numbered from 0 in the order initCursor adds them.
    */
   public void calc(int ordinal, Variant value) {
      value.setAssignedNull();
      switch(super.queryType) {
      case 0:
         switch(ordinal) {
         case 0:
            // Drops the first and last characters of schemaName; for example, a 5-character name
            // keeps its middle 3.
            value.setString(super.schemaName.substring(1, super.schemaName.length() - 1));
         }
         break;
      case 1:
         switch(ordinal) {
         case 1:
            value.setString(super.schemaName);
            break;
         case 2:
            value.setString(super.objectName);
            break;
         case 3:
            value.setString(this.getTableType());
            break;
         // Ordinals 10 to 12 exist only when the extended columns were added in initCursor.
         case 10:
            value.setString(super.viewProperties.getViewDefinition());
            break;
         case 11:
            value.setBoolean(super.viewProperties.isResolvable());
            break;
         case 12:
            value.setBoolean(MetaCursor.isSelectableView(super.viewProperties));
         }
         break;
      case 2:
         switch(ordinal) {
         case 0:
            value.setShort((short)0);
            break;
         case 1:
            // The single best-row answer names the column findBestRowId returns for the table, or
            // "INTERNALROW" when it returns null. It is described as type -5 with size 19,
            // matching typeTable[2].
            String defaultRowId = "INTERNALROW";
            String bestRowId = super.model.findBestRowId(super.currentName, defaultRowId);
            if(bestRowId == null) {
               bestRowId = defaultRowId;
            }

            value.setString(bestRowId);
            break;
         case 2:
            value.setInt(-5);
            break;
         case 3:
            value.setString(typeTable[2].typeName);
            break;
         case 4:
            value.setInt(19);
            break;
         case 7:
            value.setShort((short)2);
         }
         break;
      case 3:
         // Column listing: columns2 and columnIndex come from state 3, and dataType holds the
         // column's type code.
         Column column = this.columns2[super.columnIndex];
         switch(ordinal) {
         case 1:
            value.setString(super.schemaName);
            break;
         case 2:
            value.setString(super.objectName);
            break;
         case 3:
            value.setString(column.getColumnName());
            break;
         case 4:
            // JdbcTypeMap.map translates the internal type code into the reported DATA_TYPE.
            value.setInt((short)JdbcTypeMap.map[this.dataType]);
            break;
         case 5:
            value.setString(BConnection.getTypeName(this.dataType));
            break;
         case 6:
            this.putBufferLength(value);
            break;
         case 8:
            // Only dataType 10 reports DECIMAL_DIGITS, from the column's scale.
            if(this.dataType == 10) {
               value.setInt(column.getScale());
            }

            return;
         case 9:
            // Radix 10 is reported for every type code up to 10; higher codes leave it null.
            if(this.dataType <= 10) {
               value.setInt(10);
            }

            return;
         case 10:
            // isRequired may have been set by markPrimaryKeyColumns, so primary key columns report
            // 0 here.
            if(column.isRequired()) {
               value.setInt(0);
            } else {
               value.setInt(1);
            }

            return;
         case 11:
            value.setNull(1);
            return;
         case 12:
            // COLUMN_DEF goes through defaultValueSql, which can replace "now" or "today" with an
            // SQL function; the raw default is reported separately at ordinal 25.
            String defaultSql = this.defaultValueSql(column);
            value.setString(defaultSql);
            return;
         // The default case returns early, so ordinals 13, 14 and 18 to 21 stay null.
         default:
            return;
         case 15:
            value.setInt(column.getWidth());
            return;
         case 16:
            // Counts every table column, including those skipped by the name pattern, so each
            // column keeps its position in the table.
            value.setInt(super.columnIndex + 1);
            return;
         case 17:
            if(column.isRequired()) {
               value.setString("NO");
            } else {
               value.setString("YES");
            }

            return;
         // Ordinals 22 to 27 are the extended columns added only when visible is true.
         case 22:
            value.setInt(column.getMaxInline());
            return;
         case 23:
            value.setBoolean(column.isAutoIncrement());
            return;
         case 24:
            value.setBoolean(column.isHidden());
            return;
         case 25:
            value.setString(column.getDefault());
            return;
         case 26:
            Locale columnLocale = column.getLocale();
            value.setString(columnLocale == null?null:columnLocale.toString());
            return;
         case 27:
            value.setString(column.getJavaClass());
         }
         break;
      case 4:
         switch(ordinal) {
         case 1:
            value.setString(super.schemaName);
            break;
         case 2:
            value.setString(super.objectName);
            break;
         case 7:
            value.setShort((short)0);
            break;
         case 8:
            // REMARKS comes from the DEFINITION column read in state 4.
            value.setString(super.description);
            break;
         case 9:
            value.setString(this.classSignatures == null?"JAVA_METHOD":"JAVA_CLASS");
         }
         break;
      case 5:
         switch(ordinal) {
         case 1:
            value.setString(super.schemaName);
            break;
         case 2:
            value.setString(super.objectName);
            break;
         case 3:
            value.setString(this.columns2[super.columnIndex].getColumnName());
            break;
         case 4:
            // KEY_SEQ is the 1-based position within the primary index.
            value.setShort((short)(super.columnIndex + 1));
            break;
         case 5:
            value.setString(super.viewProperties.getIndexName());
         }
         break;
      case 6:
         switch(ordinal) {
         case 1:
            value.setString(super.schemaName);
            break;
         case 2:
            value.setString(super.objectName);
            break;
         case 3:
            // NON_UNIQUE is the inverse of the index's unique flag.
            value.setBoolean(!super.viewProperties.isUnique());
            break;
         case 5:
            this.putIndexName(value);
            break;
         case 6:
            value.setShort((short)3);
            break;
         case 7:
            value.setShort((short)(super.columnIndex + 1));
            break;
         case 8:
            value.setString(this.columns2[super.columnIndex].getColumnName());
            break;
         case 9:
            // Each index column reports "D" or "A" from its own descending flag.
            value.setString(super.viewProperties.isDescending(super.columnIndex)?"D":"A");
            break;
         default:
            break;
         case 13:
            // Bit 16 of the sort options feeds the extended _SORT_AS_INSERTED column.
            value.setBoolean((super.viewProperties.getSortOptions() & 16) != 0);
            break;
         case 14:
            value.setBoolean(!super.viewProperties.isCaseInsensitive());
            break;
         case 15:
            Locale sortLocale = super.viewProperties.getSortLocale();
            value.setString(sortLocale == null?null:sortLocale.toString());
         }
         break;
      case 7:
         switch(ordinal) {
         case 1:
            value.setString(super.schemaName);
            break;
         case 2:
            value.setString(super.objectName);
            break;
         case 3:
            // The last entry of the signature row is the return value. For a row of length 3,
            // index 2 is RETURN_VALUE and index 0 is PARAMETER1.
            if(super.columnIndex == this.paramTypes[this.signatureGroup].length - 1) {
               value.setString("RETURN_VALUE");
            } else {
               value.setString("PARAMETER" + (super.columnIndex + 1));
            }
            break;
         case 4:
            // COLUMN_TYPE is 5 for the return value, 1 for a non-negative type code and 2 for a
            // negative one.
            if(super.columnIndex == this.paramTypes[this.signatureGroup].length - 1) {
               value.setShort((short)5);
            } else if(this.dataType >= 0) {
               value.setShort((short)1);
            } else {
               value.setShort((short)2);
            }
            break;
         case 5:
            // Math.abs keeps a negative parameter code from indexing JdbcTypeMap.map below zero.
            value.setInt(JdbcTypeMap.map[Math.abs(this.dataType)]);
            break;
         case 6:
            value.setString(BConnection.getTypeName(this.dataType));
            break;
         case 7:
         case 8:
            value.setInt(-1);
            break;
         case 9:
            value.setShort((short)-1);
            break;
         case 10:
            value.setShort((short)10);
            break;
         case 11:
            value.setShort((short)2);
         }
         break;
      case 8:
         switch(ordinal) {
         case 1:
            value.setString(super.schemaName);
            break;
         case 2:
            value.setString(super.objectName);
            break;
         case 3:
            // Both privilege listings copy privilegeRow entries 0 to 3 into their last four
            // columns.
            value.setString(this.privilegeRow[0]);
            break;
         case 4:
            value.setString(this.privilegeRow[1]);
            break;
         case 5:
            value.setString(this.privilegeRow[2]);
            break;
         case 6:
            value.setString(this.privilegeRow[3]);
         }
         break;
      case 9:
         switch(ordinal) {
         case 1:
            value.setString(super.schemaName);
            break;
         case 2:
            value.setString(super.objectName);
            break;
         case 3:
            value.setString(this.columns2[super.columnIndex].getColumnName());
            break;
         case 4:
            value.setString(this.privilegeRow[0]);
            break;
         case 5:
            value.setString(this.privilegeRow[1]);
            break;
         case 6:
            value.setString(this.privilegeRow[2]);
            break;
         case 7:
            value.setString(this.privilegeRow[3]);
         }
         break;
      case 10:
         // columnIndex counts through typeTable, one output row per entry, bounded by columnLimit.
         TypeInfo type = typeTable[super.columnIndex];
         switch(ordinal) {
         case 0:
            value.setString(type.typeName);
            break;
         case 1:
            value.setInt(type.sqlType);
            break;
         case 2:
            value.setInt(type.precision);
            break;
         case 3:
         case 4:
            // Entries flagged 1 get a single quote as both literal prefix and suffix.
            if(type.hasFlag(1)) {
               value.setString("\'");
            }
            break;
         case 5:
            value.setString(type.describeParams());
            break;
         case 6:
            value.setShort((short)1);
            break;
         case 7:
            value.setBoolean(type.hasFlag(2));
            break;
         case 8:
            type.setShortDefault(value);
            break;
         case 9:
            value.setBoolean(type.hasFlag(8));
            break;
         case 10:
            value.setBoolean(type.hasFlag(64));
            break;
         case 11:
            value.setBoolean(type.hasFlag(4));
            break;
         default:
            break;
         case 13:
            // Entries flagged 64 report a scale range of 0 to 127; other entries leave both null.
            if(type.hasFlag(64)) {
               value.setShort((short)0);
            }
            break;
         case 14:
            if(type.hasFlag(64)) {
               value.setShort((short)127);
            }
            break;
         case 17:
            if(type.hasFlag(8)) {
               value.setInt(10);
            }
         }
         break;
      case 11:
         // columnIndex 0, 1 and 2 give the three table types; columnLimit 3 ends the listing after
         // them.
         switch(super.columnIndex) {
         case 0:
            value.setString("TABLE");
            break;
         case 1:
            value.setString("VIEW");
            break;
         case 2:
            value.setString("SYSTEM TABLE");
         }
         break;
      default:
         break;
      }

   }

   /**
    * Turns a "now" or "today" default into CURRENT_DATE, CURRENT_TIME or CURRENT_TIMESTAMP for
    * column types 13, 14 and 15. For other types, other strings or null, the stored default is
    * returned unchanged. For example, type 15 with "now" gives CURRENT_TIMESTAMP, and type 13 with
    * "now" gives CURRENT_DATE.
    */
   private final String defaultValueSql(Column column) {
      int columnType = column.getDataType();
      String defaultValue = column.getDefault();
      if(defaultValue != null && (defaultValue.equals("now") || defaultValue.equals("today"))) {
         switch(columnType) {
         case 13:
            return "CURRENT_DATE";
         case 14:
            return "CURRENT_TIME";
         case 15:
            return "CURRENT_TIMESTAMP";
         }
      }

      return defaultValue;
   }

   /**
    * Takes one step of the walk for the given state and returns false when the current data set
    * row yields nothing or the nested walk is exhausted. States 3, 7, 8 and 9 call states 1, 4, 1
    * and 3 to reach their next parent object. Those inner calls only set fields, because calc()
    * runs only when state equals queryType.
    */
   private boolean advanceState(int state) {
      switch(state) {
      case 0:
         if(!this.isFlagged()) {
            return false;
         }

         super.currentName = super.dataSet.getString(super.nameColumn);
         // Rows whose name starts with the schema already reported are rejected, so a run of rows
         // sharing a schema prefix gives one schema row.
         if(super.schemaName != null && super.currentName.startsWith(super.schemaName)) {
            return false;
         }

         // A name with no schema prefix yields no row.
         super.schemaName = this.getSchemaPrefix(super.currentName);
         if(super.schemaName == null) {
            return false;
         }
         break;
      case 1:
         if(!this.nextMatchingRow()) {
            return false;
         }

         if(!this.isFlagged() || !this.isTableLike()) {
            return false;
         }

         if(!this.parseProperties()) {
            return false;
         }

         // columnNames holds the requested table types. A non-null list keeps only tables whose
         // type is in it, found by linear search; an empty list rejects every row.
         if(super.columnNames != null) {
            String tableType = this.getTableType();

            int typeIndex;
            for(typeIndex = 0; typeIndex < super.columnNames.length && !tableType.equals(super.columnNames[typeIndex]); ++typeIndex) {
               ;
            }

            if(typeIndex >= super.columnNames.length) {
               return false;
            }
         }

         if(!this.isVisibleObject(false)) {
            return false;
         }
         break;
      case 2:
         // The best-row listing accepts only base tables and updatable views that are visible.
         if(!this.nextMatchingRow() || !this.isFlagged() || !this.isBaseTable() && !this.isUpdatableView() || !this.isVisibleObject(false)) {
            return false;
         }
         break;
      case 3:
         // A null columns2 means the previous table is used up. State 1 must accept the current
         // row before its columns are loaded, the primary key is marked and columnIndex is reset
         // to -1.
         if(this.columns2 == null) {
            if(!this.advanceState(1)) {
               return false;
            }

            if(!this.parseProperties()) {
               return false;
            }

            this.columns2 = super.viewProperties.getColumns();
            super.columnCount = this.columns2.length;
            this.markPrimaryKeyColumns();
            super.columnIndex = -1;
         }

         // skip columns that do not match the column name pattern
         while(++super.columnIndex < this.columns2.length && this.nameMatcher != null && !this.nameMatcher.match(this.columns2[super.columnIndex].getColumnName())) {
         }

         // After the last column, columns2 is cleared and false is returned, so next() moves the
         // data set to the next table.
         if(super.columnIndex == this.columns2.length) {
            this.columns2 = null;
            return false;
         }

         this.dataType = this.columns2[super.columnIndex].getDataType();
         break;
      case 4:
         if(this.classSignatures == null) {
            // -2 means the previous call emitted a non-class procedure, so this call moves to the
            // next row itself.
            if(this.overloadIndex < -1 && !super.dataSet.next()) {
               return false;
            }

            this.overloadIndex = -1;
            // The SCHEMA column is optional in the data set; without it schemaName is null and the
            // catalog pattern is not applied.
            super.schemaName = super.dataSet.hasColumn("SCHEMA") != null?super.dataSet.getString("SCHEMA"):null;
            super.objectName = super.dataSet.getString("NAME");
            if(super.catalogPattern != null && super.schemaName != null && !super.catalogPattern.match(super.schemaName)) {
               return false;
            }

            if(!this.canAccessSchema()) {
               return false;
            }

            // A class row in a schema expands into its overload signatures, and the name pattern
            // is then tested against each overload's object name rather than the class name.
            if(super.schemaName != null && super.dataSet.getBoolean("IS_CLASS")) {
               this.classSignatures = super.model.sqlHelp.getClassSignatures(super.connection, super.schemaName, super.objectName);
            } else {
               if(super.namePattern != null && !super.namePattern.match(super.objectName)) {
                  return false;
               }

               // Non-class rows produce a single row, and -2 makes the next call advance past
               // them.
               this.overloadIndex = -2;
            }

            super.description = super.dataSet.getString("DEFINITION");
         }

         if(this.classSignatures != null) {
            do {
               ++this.overloadIndex;
               // Once every signature is used, the state is reset to -1, because the caller moves
               // the data set to a fresh row before the next call rather than reusing this class.
               if(this.overloadIndex >= this.classSignatures.size()) {
                  this.classSignatures = null;
                  this.overloadIndex = -1;
                  return false;
               }

               super.currentName = this.classSignatures.elementAt(this.overloadIndex).toString();
               this.setObjectName(super.currentName);
            } while(super.namePattern != null && !super.namePattern.match(super.objectName));
         }
         break;
      case 5:
      case 6:
         if(this.columns2 == null) {
            if(!this.nextMatchingRow()) {
               return false;
            }

            if(!this.isVisibleObject(false)) {
               return false;
            }

            if(!this.isFlagged()) {
               return false;
            }

            // Only rows of object type -32768, a table, or -16377, an index, can give key or index
            // columns.
            short objectType = super.dataSet.getShort(3);
            if(objectType != -32768 && objectType != -16377) {
               return false;
            }

            if(!this.parseProperties()) {
               return false;
            }

            // For a table row, the first column that is both auto-increment and primary key is
            // listed alone. Tables without one give no row.
            if(super.dataSet.getShort(3) == -32768) {
               Column[] tableColumns = super.viewProperties.getColumns();
               this.columns2 = null;

               for(int i = 0; i < tableColumns.length; ++i) {
                  if(tableColumns[i].isAutoIncrement() && tableColumns[i].isPrimaryKey()) {
                     this.columns2 = new Column[1];
                     this.columns2[0] = tableColumns[i];
                     super.columnCount = this.columns2.length;
                     super.columnIndex = -1;
                     ++this.rowCounter;
                     break;
                  }
               }

               if(this.columns2 == null) {
                  return false;
               }
            } else {
               // Index rows are filtered by the unique and primary flags; query type 5 sets both.
               if(this.uniqueOnly && !super.viewProperties.isUnique()) {
                  return false;
               }

               if(this.primaryOnly && !super.viewProperties.isPrimary()) {
                  return false;
               }

               this.columns2 = super.viewProperties.getColumns();
               // The last index column is left out. For example, an index with 3 columns reports
               // columnIndex 0 and 1.
               super.columnCount = this.columns2.length - 1;
               super.columnIndex = -1;
               if(super.viewProperties.getIndexName() == null) {
                  ++this.rowCounter;
               }
            }
         }

         // Moves to the next key or index column; once columnCount is reached, columns2 is cleared
         // so the next call loads a new object.
         ++super.columnIndex;
         if(super.columnIndex >= super.columnCount) {
            this.columns2 = null;
            return false;
         }
         break;
      case 7:
         // A null paramTypes means a new procedure is needed: state 4 must yield one before its
         // signatures are fetched.
         if(this.paramTypes == null) {
            if(!this.advanceState(4)) {
               return false;
            }

            this.paramTypes = super.model.sqlHelp.getMethodSignatures(super.connection, super.schemaName, super.objectName);
            this.signatureGroup = 2;
            super.columnIndex = -1;
         }

         // types whose absolute value is at most 1 (including filtered-out names) are skipped
         do {
            ++super.columnIndex;
            // At the end of a signature row the walk moves to the next row. After the last row it
            // asks state 4 for the next procedure and starts again at row 2.
            if(super.columnIndex >= this.paramTypes[this.signatureGroup].length) {
               ++this.signatureGroup;
               if(this.signatureGroup >= this.paramTypes.length) {
                  this.paramTypes = null;
                  if(!this.advanceState(4)) {
                     return false;
                  }

                  this.paramTypes = super.model.sqlHelp.getMethodSignatures(super.connection, super.schemaName, super.objectName);
                  this.signatureGroup = 2;
               }

               super.columnIndex = 0;
            }

            this.dataType = this.paramTypes[this.signatureGroup][super.columnIndex];
            if(this.nameMatcher != null) {
               // The name tested here is the same one calc reports, so the pattern applies to
               // "RETURN_VALUE" and "PARAMETERn".
               String paramName = super.columnIndex == this.paramTypes[this.signatureGroup].length - 1?"RETURN_VALUE":"PARAMETER" + (super.columnIndex + 1);
               if(!this.nameMatcher.match(paramName)) {
                  this.dataType = 0;
               }
            }
         } while(Math.abs(this.dataType) <= 1);
         break;
      case 8:
         while(this.privilegeEnum == null || !this.privilegeEnum.hasMoreElements()) {
            // Connections whose getVersion() is below 720896 give no privilege rows. Once an
            // enumeration has run out, the data set moves to the next table.
            if(super.connection.getVersion() < 720896 || this.privilegeEnum != null && !super.dataSet.next()) {
               return false;
            }

            // A table accepted by state 1 gets a new enumeration, and the old one is passed in. A
            // rejected row before any enumeration exists moves the data set forward.
            if(this.advanceState(1)) {
               this.privilegeEnum = super.model.sqlHelp.tablePrivilegeEnumeration(this.privilegeEnum, super.currentName, super.viewProperties.getObjectId());
            } else if(this.privilegeEnum == null && !super.dataSet.next()) {
               return false;
            }
         }

         this.privilegeRow = (String[])this.privilegeEnum.nextElement();
         break;
      case 9:
         while(this.privilegeEnum == null || !this.privilegeEnum.hasMoreElements()) {
            // Each column reached through state 3 gets its own enumeration, built with that
            // column's name.
            if(super.connection.getVersion() < 720896 || !this.advanceState(3)) {
               return false;
            }

            this.privilegeEnum = super.model.sqlHelp.columnPrivilegeEnumeration(this.privilegeEnum, super.currentName, super.viewProperties.getObjectId(), this.columns2[super.columnIndex].getColumnName());
         }

         this.privilegeRow = (String[])this.privilegeEnum.nextElement();
         break;
      // The listing for type 12 has no rows.
      case 12:
         return false;
      default:
         // Counter-driven listings, used by types 10 and 11, step columnIndex from -1 up to
         // columnLimit.
         ++super.columnIndex;
         if(super.columnIndex >= this.columnLimit) {
            return false;
         }
         break;
      }

      if(state == super.queryType) {
         this.calc();
      }

      return true;
   }

   /**
    * Resumes the current listing from wherever the nested walk stands, without moving the data set
    * first.
    */
   boolean advanceCurrent() {
      return this.advanceState(super.queryType);
   }

   public boolean next() {
      // Types 12 and above have no rows.
      if(super.queryType >= 12) {
         return false;
      } else if(super.queryType <= 9) {
         do {
            // For states 3 and up, the current object's remaining nested items come first. Types 0
            // to 2 give at most one result per row, so they always move the data set first.
            if(super.queryType >= 3 && this.advanceState(super.queryType)) {
               return true;
            }

            // Moves the data set until some row is accepted; the end of the data set ends the
            // listing.
            if(!super.dataSet.next()) {
               return false;
            }
         } while(!this.advanceState(super.queryType));

         return true;
      } else {
         // Types 10 and 11 do not read the data set and only advance their counter.
         return this.advanceState(super.queryType);
      }
   }

   public boolean first() {
      if(super.queryType >= 12) {
         return false;
      } else {
         if(super.queryType <= 9) {
            // An empty data set gives no rows.
            if(super.dataSet.getLongRowCount() == 0L) {
               return false;
            }

            // As in initCursor, a procedure listing restarts on the current row and with no class.
            this.overloadIndex = 0;
            this.classSignatures = null;
            super.dataSet.first();
            // If the first row is rejected, next() searches onward from it.
            if(!this.advanceState(super.queryType)) {
               return this.next();
            }
         } else {
            // Counter-driven listings restart before their first entry.
            super.columnIndex = -1;
            if(!this.advanceState(super.queryType)) {
               return false;
            }
         }

         return true;
      }
   }

   void initCursor() {
      // "!" is the escape character for the column and parameter name patterns built below.
      char escapeChar = "!".charAt(0);
      // Columns are built only once, so later calls reuse the existing layout and just reopen the
      // cursor.
      if(super.columns == null) {
         switch(super.queryType) {
         case 0:
            super.columns = new Column[2];
            this.addVarcharColumn("TABLE_SCHEM");
            this.addVarcharColumn("TABLE_CATALOG");
            break;
         case 1:
            // The array length equals the number of add calls that follow: 10 base columns, plus 3
            // more when visible.
            super.columns = new Column[this.visible?13:10];
            this.addVarcharColumn("TABLE_CAT");
            this.addVarcharColumn("TABLE_SCHEM");
            this.addVarcharColumn("TABLE_NAME");
            this.addVarcharColumn("TABLE_TYPE");
            this.addVarcharColumn("REMARKS");
            this.addVarcharColumn("TYPE_CAT");
            this.addVarcharColumn("TYPE_SCHEM");
            this.addVarcharColumn("TYPE_NAME");
            this.addVarcharColumn("SELF_REFERENCING_COL_NAME");
            this.addVarcharColumn("REF_GENERATION");
            if(this.visible) {
               this.addVarcharColumn("_VIEW_SOURCE");
               this.addColumn("_RESOLVABLE", 11);
               this.addColumn("_VALID", 11);
            }

            // Listings that parse stored properties get a viewProperties object here; types 4, 7,
            // 10 and 11 do not.
            super.viewProperties = SqlHelp.createStreamProperties();
            break;
         case 2:
            super.columns = new Column[8];
            this.addColumn("SCOPE", 3);
            this.addVarcharColumn("COLUMN_NAME");
            this.addColumn("DATA_TYPE", 4);
            this.addVarcharColumn("TYPE_NAME");
            this.addColumn("COLUMN_SIZE", 4);
            this.addColumn("BUFFER_LENGTH", 4);
            this.addColumn("DECIMAL_DIGITS", 3);
            this.addColumn("PSEUDO_COLUMN", 3);
            super.viewProperties = SqlHelp.createStreamProperties();
            this.columnLimit = 1;
            break;
         case 3:
            // 22 base columns, plus 6 extended ones when visible.
            super.columns = new Column[this.visible?28:22];
            this.addVarcharColumn("TABLE_CAT");
            this.addVarcharColumn("TABLE_SCHEM");
            this.addVarcharColumn("TABLE_NAME");
            this.addVarcharColumn("COLUMN_NAME");
            this.addColumn("DATA_TYPE", 4);
            this.addVarcharColumn("TYPE_NAME");
            this.addColumn("COLUMN_SIZE", 4);
            this.addColumn("BUFFER_LENGTH", 4);
            this.addColumn("DECIMAL_DIGITS", 4);
            this.addColumn("NUM_PREC_RADIX", 4);
            this.addColumn("NULLABLE", 4);
            this.addVarcharColumn("REMARKS");
            this.addVarcharColumn("COLUMN_DEF");
            this.addColumn("SQL_DATA_TYPE", 4);
            this.addColumn("SQL_DATETIME_SUB", 4);
            this.addColumn("CHAR_OCTET_LENGTH", 4);
            this.addColumn("ORDINAL_POSITION", 4);
            this.addVarcharColumn("IS_NULLABLE");
            this.addVarcharColumn("SCOPE_CATLOG");
            this.addVarcharColumn("SCOPE_SCHEMA");
            this.addVarcharColumn("SCOPE_TABLE");
            this.addVarcharColumn("SOURCE_DATA_TYPE");
            if(this.visible) {
               this.addColumn("_MAX_INLINE", 4);
               this.addColumn("_AUTOINCREMENT", 11);
               this.addColumn("_HIDDEN", 11);
               this.addVarcharColumn("_DEFAULT");
               this.addVarcharColumn("_LOCALE");
               this.addVarcharColumn("_OBJECT_TYPE");
            }

            super.viewProperties = SqlHelp.createStreamProperties();
            // A null pattern or "%" leaves nameMatcher null, so every column name passes.
            if(this.namePattern2 != null && !this.namePattern2.equals("%")) {
               this.nameMatcher = QueryEngine.createPatternMatch(0, this.namePattern2, escapeChar);
            }
            break;
         case 4:
            super.columns = new Column[this.visible?10:8];
            this.addVarcharColumn("PROCEDURE_CAT");
            this.addVarcharColumn("PROCEDURE_SCHEM");
            this.addVarcharColumn("PROCEDURE_NAME");
            this.addColumn("RESERVED1", 4);
            this.addColumn("RESERVED2", 4);
            this.addColumn("RESERVED3", 4);
            this.addVarcharColumn("REMARKS");
            this.addColumn("PROCEDURE_TYPE", 3);
            if(this.visible) {
               this.addVarcharColumn("_PROCEDURE_SOURCE");
               this.addVarcharColumn("_PROCEDURE_TYPE");
            }

            // 0 is not below -1, so the first state 4 call reads the current row without
            // advancing, and no class is in progress.
            this.overloadIndex = 0;
            this.classSignatures = null;
            break;
         case 5:
            super.columns = new Column[6];
            this.addVarcharColumn("TABLE_CAT");
            this.addVarcharColumn("TABLE_SCHEM");
            this.addVarcharColumn("TABLE_NAME");
            this.addVarcharColumn("COLUMN_NAME");
            this.addColumn("KEY_SEQ", 3);
            this.addVarcharColumn("PK_NAME");
            // Primary key listing: states 5 and 6 keep only indexes that are both unique and
            // primary.
            this.primaryOnly = true;
            this.uniqueOnly = true;
            super.viewProperties = SqlHelp.createStreamProperties();
            this.columnLimit = 0;
            break;
         case 6:
            super.columns = new Column[this.visible?16:13];
            this.addVarcharColumn("TABLE_CAT");
            this.addVarcharColumn("TABLE_SCHEM");
            this.addVarcharColumn("TABLE_NAME");
            this.addColumn("NON_UNIQUE", 11);
            this.addVarcharColumn("INDEX_QUALIFIER");
            this.addVarcharColumn("INDEX_NAME");
            this.addColumn("TYPE", 3);
            this.addColumn("ORDINAL_POSITION", 3);
            this.addVarcharColumn("COLUMN_NAME");
            this.addVarcharColumn("ASC_OR_DESC");
            this.addColumn("CARDINALITY", 4);
            this.addColumn("PAGES", 4);
            this.addColumn("FILTER_CONDITION", 4);
            if(this.visible) {
               this.addColumn("_SORT_AS_INSERTED", 11);
               this.addColumn("_CASE_SENSITIVE", 11);
               this.addVarcharColumn("_LOCALE");
            }

            super.viewProperties = SqlHelp.createStreamProperties();
            break;
         case 7:
            super.columns = new Column[13];
            this.addVarcharColumn("PROCEDURE_CAT");
            this.addVarcharColumn("PROCEDURE_SCHEM");
            this.addVarcharColumn("PROCEDURE_NAME");
            this.addVarcharColumn("COLUMN_NAME");
            this.addColumn("COLUMN_TYPE", 3);
            this.addColumn("DATA_TYPE", 4);
            this.addVarcharColumn("TYPE_NAME");
            this.addColumn("PRECISION", 4);
            this.addColumn("LENGTH", 4);
            this.addColumn("SCALE", 3);
            this.addColumn("RADIX", 3);
            this.addColumn("NULLABLE", 3);
            this.addVarcharColumn("REMARKS");
            // Builds the same name matcher as the column listing, here applied to parameter names
            // in state 7.
            if(this.namePattern2 != null && !this.namePattern2.equals("%")) {
               this.nameMatcher = QueryEngine.createPatternMatch(0, this.namePattern2, escapeChar);
            }

            this.overloadIndex = 0;
            this.classSignatures = null;
            break;
         case 8:
            super.columns = new Column[7];
            this.addVarcharColumn("TABLE_CAT");
            this.addVarcharColumn("TABLE_SCHEM");
            this.addVarcharColumn("TABLE_NAME");
            this.addVarcharColumn("GRANTOR");
            this.addVarcharColumn("GRANTEE");
            this.addVarcharColumn("PRIVILEGE");
            this.addVarcharColumn("IS_GRANTABLE");
            super.viewProperties = SqlHelp.createStreamProperties();
            break;
         case 9:
            super.columns = new Column[8];
            this.addVarcharColumn("TABLE_CAT");
            this.addVarcharColumn("TABLE_SCHEM");
            this.addVarcharColumn("TABLE_NAME");
            this.addVarcharColumn("COLUMN_NAME");
            this.addVarcharColumn("GRANTOR");
            this.addVarcharColumn("GRANTEE");
            this.addVarcharColumn("PRIVILEGE");
            this.addVarcharColumn("IS_GRANTABLE");
            super.viewProperties = SqlHelp.createStreamProperties();
            break;
         case 10:
            super.columns = new Column[18];
            this.addVarcharColumn("TYPE_NAME");
            this.addColumn("DATA_TYPE", 4);
            this.addColumn("PRECISION", 4);
            this.addVarcharColumn("LITERAL_PREFIX");
            this.addVarcharColumn("LITERAL_SUFFIX");
            this.addVarcharColumn("CREATE_PARAMS");
            this.addColumn("NULLABLE", 3);
            this.addColumn("CASE_SENSITIVE", 11);
            this.addColumn("SEARCHABLE", 3);
            this.addColumn("UNSIGNED_ATTRIBUTE", 11);
            this.addColumn("FIXED_PREC_SCALE", 11);
            this.addColumn("AUTO_INCREMENT", 11);
            this.addVarcharColumn("LOCAL_TYPE_NAME");
            this.addColumn("MINIMUM_SCALE", 3);
            this.addColumn("MAXIMUM_SCALE", 3);
            this.addColumn("SQL_DATA_TYPE", 4);
            this.addColumn("SQL_DATETIME_SUB", 4);
            this.addColumn("NUM_PREC_RADIX", 4);
            // One output row per typeTable entry.
            this.columnLimit = typeTable.length;
            break;
         case 11:
            super.columns = new Column[1];
            this.addVarcharColumn("TABLE_TYPE");
            this.columnLimit = 3;
            break;
         case 12:
            super.columns = new Column[7];
            this.addVarcharColumn("TYPE_CAT");
            this.addVarcharColumn("TYPE_SCHEM");
            this.addVarcharColumn("TYPE_NAME");
            this.addVarcharColumn("CLASS_NAME");
            this.addColumn("DATA_TYPE", 4);
            this.addVarcharColumn("REMARKS");
            this.addColumn("BASE_TYPE", 3);
            break;
         case 13:
            super.columns = new Column[1];
            this.addVarcharColumn("TABLE_CAT");
            break;
         case 14:
            super.columns = new Column[8];
            this.addColumn("SCOPE", 3);
            this.addVarcharColumn("COLUMN_NAME");
            this.addColumn("DATA_TYPE", 4);
            this.addVarcharColumn("TYPE_NAME");
            this.addColumn("COLUMN_SIZE", 4);
            this.addColumn("BUFFER_LENGTH", 4);
            this.addColumn("DECIMAL_DIGITS", 3);
            this.addColumn("PSEUDO_COLUMN", 3);
            break;
         default:
            // Query types without a case here, such as 15 to 17, are rejected.
            throw new RuntimeException("Internal Error");
         case 18:
            super.columns = new Column[6];
            this.addVarcharColumn("TYPE_CAT");
            this.addVarcharColumn("TYPE_SCHEM");
            this.addVarcharColumn("TYPE_NAME");
            this.addVarcharColumn("SUPERTYPE_CAT");
            this.addVarcharColumn("SUPERTYPE_SCHEM");
            this.addVarcharColumn("SUPERTYPE_NAME");
            break;
         case 19:
            super.columns = new Column[4];
            this.addVarcharColumn("TABLE_CAT");
            this.addVarcharColumn("TABLE_SCHEM");
            this.addVarcharColumn("TABLE_NAME");
            this.addVarcharColumn("SUPERTABLE_NAME");
            break;
         case 20:
            super.columns = new Column[21];
            this.addVarcharColumn("TYPE_CAT");
            this.addVarcharColumn("TYPE_SCHEM");
            this.addVarcharColumn("TYPE_NAME");
            this.addVarcharColumn("ATTR_NAME");
            this.addColumn("DATA_TYPE", 4);
            this.addVarcharColumn("ATTR_TYPE_NAME");
            this.addColumn("ATTR_SIZE", 4);
            this.addColumn("DECIMAL_DIGITS", 4);
            this.addColumn("NUM_PREC_RADIX", 4);
            this.addColumn("NULLABLE", 4);
            this.addVarcharColumn("REMARKS");
            this.addVarcharColumn("ATTR_DEF");
            this.addColumn("SQL_DATA_TYPE", 4);
            this.addColumn("SQL_DATETIME_SUB", 4);
            this.addColumn("CHAR_OCTET_LENGTH", 4);
            this.addColumn("ORDINAL_POSITION", 4);
            this.addVarcharColumn("IS_NULLABLE");
            this.addVarcharColumn("SCOPE_CATALOG");
            this.addVarcharColumn("SCOPE_SCHEMA");
            this.addVarcharColumn("SCOPE_TABLE");
            this.addColumn("SOURCE_DATA_TYPE", 3);
         }
      }

      // open() runs after the columns exist, whether or not they were built on this call.
      this.open();
   }

   /**
    * Only stores the filters. The schema and table patterns go to MetaCursor, tableTypes becomes
    * the table-type filter read by state 1, and columnPattern is turned into a matcher in
    * initCursor. visible, taken from isExtendedMetaData, decides whether the extended
    * underscore-prefixed columns are added.
    */
   TableMetaCursor(DataStoreModel model, int queryType, String[] tableTypes, String schemaPattern, String tablePattern, String columnPattern, boolean uniqueOnly) {
      super.connection = model.con;
      super.queryType = queryType;
      this.namePattern2 = columnPattern;
      this.uniqueOnly = uniqueOnly;
      super.model = model;
      super.schemaNamePattern = schemaPattern;
      super.tableNamePattern = tablePattern;
      super.columnNames = tableTypes;
      this.visible = SqlHelp.isExtendedMetaData(super.connection);
   }

   static {
      // Twenty entries, listed in this order by the type listing. Entry 2 must stay the "BIGINT"
      // entry, because the best-row listing reports its name next to type -5 and size 19.
      typeTable = new TypeInfo[]{new TypeInfo("BOOLEAN", -7, 1, 0), new TypeInfo("TINYINT", -6, 3, 8), new TypeInfo("BIGINT", -5, 19, 12), new TypeInfo("LONGVARBINARY", -4, 2147483647, 1), new TypeInfo("VARBINARY", -3, 2147483647, 1), new TypeInfo("BINARY", -2, 2147483647, 1), new TypeInfo("LONGVARCHAR", -1, 2147483647, 3), new TypeInfo("CHAR", 1, 2147483647, 3), new TypeInfo("NUMERIC", 2, 72, 72), new TypeInfo("DECIMAL", 3, 72, 72), new TypeInfo("INTEGER", 4, 10, 12), new TypeInfo("SMALLINT", 5, 5, 8), new TypeInfo("FLOAT", 6, 15, 8), new TypeInfo("REAL", 7, 7, 8), new TypeInfo("DOUBLE", 8, 15, 8), new TypeInfo("VARCHAR", 12, 2147483647, 3), new TypeInfo("DATE", 91, 10, 1), new TypeInfo("TIME", 92, 10, 1), new TypeInfo("TIMESTAMP", 93, 19, 1), new TypeInfo("OBJECT", 2000, 2147483647, 0)};
   }
}
