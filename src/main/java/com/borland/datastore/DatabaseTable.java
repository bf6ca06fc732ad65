package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * Builds the database 'database' table
 */
public class DatabaseTable {
  /**
   * Built on first use and then shared by every version pick list created afterwards.
   */
  private static DataSet versionTable;
  private static final String nameColumn = "Name";

  /** Map from store version to "V.v" String (e.g. "4.0") */
  /*package*/ static String versionName(int version) {
    switch (version) {
      case 0x00080000: return "5.0";
      case 0x000A0000: return "6.0";
      case 0x000C0000: return "7.0";
      case 0x00070000: return "4.0";
      case 0x00050000: return "3.51";
    }
    // Store versions with no entry, including zero, map to an empty string rather than failing.
    return "";
  }

  /**
   * Lazy initialization of version number pick list.
   */
  private static DataSet getVersionTable() {
    if (versionTable == null) {
      StorageDataSet ds = new StorageDataSet();
      Column storeVersion = new Column("STORE_VERSION", null, Variant.INT);
      Column name = new Column(nameColumn, null, Variant.STRING);
      ds.setColumns(new Column[] {storeVersion, name});
      ds.open();
      // These pairs must stay in step with versionName, or the pick list and versionName will show
      // different names for the same store version.
      ds.insertRow(false);
      ds.setInt(0, 0x000C0000);
      ds.setString(1, "7.0");
      ds.post();
      ds.insertRow(false);
      ds.setInt(0, 0x000A0000);
      ds.setString(1, "6.0");
      ds.post();
      ds.insertRow(false);
      ds.setInt(0, 0x00080000);
      ds.setString(1, "5.0");
      ds.post();
      ds.insertRow(false);
      ds.setInt(0, 0x00070000);
      ds.setString(1, "4.0");
      ds.post();
      ds.insertRow(false);
      ds.setInt(0, 0x00050000);
      ds.setString(1, "3.51");
      ds.post();
      versionTable = ds;
    }
    return versionTable;
  }

  /**
   * Create a new pick list descriptor that maps from the STORE_VERSION to the human readable version number (e.g. 6.0)
   * 
   * @param fieldsValue the destination column name
   * @return the version pick list descriptor
   */
  private static PickListDescriptor createVersionPickList(String fieldsValue) {
    // The literal "Name" must match nameColumn, the display column of the version table; renaming
    // one without the other breaks the lookup.
    return new PickListDescriptor(getVersionTable(), new String[] {"STORE_VERSION"},
      new String[] {"Name"}, new String[] {fieldsValue}, false);
  }

  public static final void addColumns(StorageDataSet databaseTable) {
    databaseTable.addColumn("BLOCK_SIZE", Variant.INT);
    Column sv = new Column();
    sv.setColumnName("STORE_VERSION");
    sv.setDataType(Variant.INT);
    sv.setPickList(createVersionPickList("STORE_VERSION"));
    // Every STORE_VERSION column gets the same pick list and an IntFormatter(4).
    sv.setFormatter(new IntFormatter(4));

    databaseTable.addColumn(sv);
    Column alogdir = new Column();
    alogdir.setColumnName("A_LOG_DIR");
    alogdir.setDataType(Variant.STRING);
    // A_LOG_DIR is limited to 256 characters, and values up to that length are kept inline.
    alogdir.setMaxInline(256);
    alogdir.setPrecision(256);
    databaseTable.addColumn(alogdir);
    databaseTable.addColumn("LOG_BLOCK_SIZE", Variant.INT);
    databaseTable.addColumn("LOG_ENABLED", Variant.BOOLEAN);
    databaseTable.addColumn("LOG_PREALLOCATE_COUNT", Variant.INT);
    databaseTable.addColumn("MAX_LOG_SIZE", Variant.INT);
    databaseTable.addColumn("MAX_OPEN_LOGS", Variant.INT);
    databaseTable.addColumn("RECORD_STATUS", Variant.BOOLEAN);
    databaseTable.addColumn("SOFT_COMMIT", Variant.BOOLEAN);
    databaseTable.addColumn("DEFAULT_SCHEMA_NAME", Variant.STRING);
    // Pick list and formatter are set again on the column as held by the data set
    databaseTable.getColumn("STORE_VERSION").setPickList(createVersionPickList("STORE_VERSION"));
    databaseTable.getColumn("STORE_VERSION").setFormatter(new IntFormatter(4));
  }

}
