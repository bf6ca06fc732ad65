/*
 * Produces foreign key metadata rows in the DatabaseMetaData column layout by walking a catalog
 * data set one matching table at a time, then that table's foreign key descriptors, then each
 * descriptor's key columns. next() drives the walk, advancing keyIndex, then fkIndex, then the
 * data set row. resetTable() puts the referenced table's name into the inherited schemaName and
 * objectName, while schemaName2 and tableName hold the table the row came from. calc(int, Variant)
 * fills each output column from that shared state.
 */
package com.borland.datastore.driver;

import com.borland.datastore.SqlHelp;
import com.borland.datastore.query.DataStoreModel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.Variant;

import java.sql.DatabaseMetaData;

class ForeignKeyMetaCursor
    extends MetaCursor {

  /**
   * The foreign keys of the current table.
   */
  private ForeignKeyDescriptor[] foreignKeys;
  /**
   * The table name of the last matching row.
   */
  private String tableName;

  /**
   * Schema of the matched data set table, reported as FKTABLE_SCHEM, or as PKTABLE_SCHEM once
   * query type 16 swaps the sides.
   */
  private String schemaName2;

  /**
   * Index of the current key column.
   * This goes to -1 whenever a new foreign key or table is started.
   */
  private int keyIndex;

  /**
   * Index of the current foreign key. Set back to 0 when
   * the foreign keys are exhausted.
   */
  private int fkIndex;

  /**
   * The foreign key index last loaded by resetTable, or -1.
   */
  private int lastFkIndex;

  /**
   * Set once the underlying data set has no more rows.
   */
  private boolean exhausted;

  /**
   * Any code other than 1, 2 or 3, including 0 or a negative value, maps to importedKeyNoAction.
   */
  private short
  mapRuleCode(int code) {
    switch (code) {
      case 1:
        code = DatabaseMetaData.importedKeyCascade;
        break;
      case 2:
        code = DatabaseMetaData.importedKeySetNull;
        break;
      case 3:
        code = DatabaseMetaData.importedKeySetDefault;
        break;
      default:
        code = DatabaseMetaData.importedKeyNoAction;
        break;
    }
    return (short) code;
  }

  //------------------------------------------------------------------------
  //                          MetaCursor Implemention
  //------------------------------------------------------------------------

  public void
  calc(int ordinal, Variant val) {
    //
    // For imported keys the PK and FK column ordinals are swapped.
    //
    ForeignKeyDescriptor fk = foreignKeys[fkIndex];
    // Adding 4 modulo 8 swaps the four PK columns with the four FK columns: 1 becomes 5, 5 becomes
    // 1, 3 becomes 7, 0 becomes 4; ordinals 8 and above are not shifted.
    if (queryType == 16 &&
        ordinal < 8) {
      ordinal = (ordinal + 4) % 8;
    }

    // Ordinals 0, 4 and 12 (the catalogs and PK_NAME) have no case, so val is left as it was for
    // them.
    switch (ordinal) {
      case 1:
        // PKTABLE_SCHEM
        val.setString(schemaName);
        break;
      case 2:
        // PKTABLE_NAME
        val.setString(objectName);
        break;
      case 3:
        // PKCOLUMN_NAME
        val.setString(fk.referencedColumns[keyIndex]);
        break;
      case 5:
        val.setString(schemaName2);
        break;
      case 6:
        //FKTABLE_NAME
        val.setString(tableName);
        break;
      case 7:
        // FKCOLUMN_NAME
        val.setString(fk.referencingColumns[keyIndex]);
        break;
      case 8:
        // KEY_SEQ
        val.setShort((short) (keyIndex + 1));
        break;
      case 9:
        // UPDATE_ACTION
        val.setShort(mapRuleCode(fk.updateAction));
        break;
      case 10:
        // DELETE_ACTION
        val.setShort(mapRuleCode(fk.deleteAction));
        break;
      case 11:
        // FK_NAME
        val.setString(fk.name);
        break;
      case 13:
        // DEFERRABILITY
        val.setShort( (short) DatabaseMetaData.importedKeyNotDeferrable);
        break;
    }
  }

  /**
   * Recording fkIndex in lastFkIndex makes next() load each key's referenced table once, not once
   * per column; a name setObjectName rejects is used whole with no schema.
   */
  private void
  resetTable() {
    lastFkIndex = fkIndex;
    // fetch the schema
    ForeignKeyDescriptor fk = foreignKeys[fkIndex];
    if (!setObjectName(fk.referencedTableName)) {
      schemaName = null;
      objectName = fk.referencedTableName;
    }
  }

  private final boolean
  isSchemaVisible() {
    return (schemaName == null || SqlHelp.isPrivateDefaultSchema(connection, schemaName) ||
            schemaName.equals("DEFAULT_SCHEMA"))
        ||
        SqlHelp.canSee(connection, -1L,
                       foreignKeys[fkIndex].referencedTableName);
  }

  public boolean
  next() {
    while (true) {
      if (foreignKeys != null) {
        if (lastFkIndex != fkIndex) {
          resetTable();
        }
        // Visibility is checked before keyIndex moves, so a key whose referenced table can't be
        // seen goes straight to the next key.
        if (isSchemaVisible() && ++keyIndex < foreignKeys[fkIndex].referencedColumns.length) {
          if (queryType == 17) {
            calc();
          }
          else {
            calc();
          }
          return true;
        }
        ++fkIndex;
        if (foreignKeys.length <= fkIndex) {
          foreignKeys = null;
          fkIndex = 0;
        }
        else {
          // More foreign keys remain for this table.
          keyIndex = -1;
          continue;
        }
      }
      // A lastFkIndex of -1 never equals fkIndex 0, so the next table's first key always passes
      // through resetTable.
      keyIndex = -1;
      lastFkIndex = -1;
      if (exhausted) {
        return false;
      }
      if (nextMatchingRow() && isFlagged() && isTableLike() &&
          parseProperties() && isVisibleObject(true)) {
        // resetTable later overwrites objectName, so tableName keeps the matched table's name for
        // FKTABLE_NAME.
        objectName = dataSet.getString(2);
        if (setObjectName(objectName)) {
          schemaName2 = schemaName;
        }
        else {
          schemaName2 = null;
        }
        tableName = objectName;

        // and this is the nut of it
        switch (queryType) {
          // Types 15 and 17 take the keys this table holds and 16 the keys pointing at it; any
          // other type leaves foreignKeys null, so the table yields no rows.
          case 15:
          case 17:
            foreignKeys = viewProperties.getReferencedForeignKeys();
            break;
          case 16:
            foreignKeys = viewProperties.getReferencingForeignKeys();
            break;
          default:
            break;
        }
      }

      // The matched row is already read, so advancing here is safe; its keys are emitted on the
      // next pass, and exhausted ends the loop only once no keys remain.
      if (!dataSet.next()) {
        exhausted = true;
      }
    }
  }

  /**
   * keyIndex and lastFkIndex need no reset here because next() resets them whenever foreignKeys is
   * null.
   */
  public boolean
  first() {
    foreignKeys = null;
    fkIndex = 0;
    exhausted = false;
    dataSet.first();
    return next();
  }

  void
  initCursor() {
    // Columns are added in the order calc's ordinals assume, 0 through 13, and open() runs only
    // after they and viewProperties exist.
    columns = new Column[14];
    addVarcharColumn("PKTABLE_CAT");
    addVarcharColumn("PKTABLE_SCHEM");
    addVarcharColumn("PKTABLE_NAME");
    addVarcharColumn("PKCOLUMN_NAME");
    addVarcharColumn("FKTABLE_CAT");
    addVarcharColumn("FKTABLE_SCHEM");
    addVarcharColumn("FKTABLE_NAME");
    addVarcharColumn("FKCOLUMN_NAME");
    addColumn("KEY_SEQ", 3);
    addColumn("UPDATE_RULE", 3);
    addColumn("DELETE_RULE", 3);
    addVarcharColumn("FK_NAME");
    addVarcharColumn("PK_NAME");
    addColumn("DEFERRABILITY", 3);
    viewProperties = SqlHelp.createStreamProperties();
    open();
  }

  ForeignKeyMetaCursor(DataStoreModel mm, int type, String pk_schem , String pk_table ,
                       String fk_schem , String fk_table) {
    // The PK arguments become the search patterns; the FK arguments only seed schemaName2 and
    // tableName, which next() overwrites for each matched table.
    model = mm;
    connection = mm.con;
    queryType = type;
    schemaNamePattern = pk_schem;
    tableNamePattern = pk_table;
    schemaName2 = fk_schem;
    tableName = fk_table;
  }
}
