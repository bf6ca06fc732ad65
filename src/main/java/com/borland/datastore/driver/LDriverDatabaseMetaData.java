/*
 * Answers JDBC database metadata for one embedded connection. Fixed capability strings are
 * returned directly, and store facts come from the DataStoreConnection. Table and foreign-key
 * listings are built as cursors over the driver connection's model and opened through its
 * fetchResult. init must run before the other calls, since most of them read the fields it sets.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;

import java.sql.SQLException;

public abstract class LDriverDatabaseMetaData extends BDatabaseMetaData {
  /**
   * The driver-side connection, used for its model and for cursor fetching; con below is the
   * underlying store connection.
   */
  protected LDriverConnection driverCon;
  private DataStoreConnection con;

  final BConnection getDriverCon() {
    return this.driverCon;
  }

  public int getMaxConnections() {
    return DataStore.getMaxConnections();
  }

  /**
   * Builds a foreign-key cursor of the given kind over the model and opens it into result.
   */
  protected final void mkForeignKeyMetaCursor(LDriverResult result, int kind, String primaryCatalog, String primarySchema, String foreignCatalog, String foreignSchema) throws SQLException {
    this.driverCon.fetchResult(result, new ForeignKeyMetaCursor(this.driverCon.model, kind, primaryCatalog, primarySchema, foreignCatalog, foreignSchema));
  }

  /**
   * Builds a table-listing cursor filtered by types and patterns over the model and opens it into
   * result.
   */
  protected final void mkMetaCursor(LDriverResult result, int kind, String[] types, String catalog, String schemaPattern, String namePattern, boolean flag) throws SQLException {
    this.driverCon.fetchResult(result, new TableMetaCursor(this.driverCon.model, kind, types, catalog, schemaPattern, namePattern, flag));
  }

  public int getMaxRowSize() throws SQLException {
    // Reports the store's block size as the maximum row size.
    return this.con.getBlockSize();
  }

  public String getExtraNameCharacters() throws SQLException {
    return "";
  }

  public String getSearchStringEscape() throws SQLException {
    // The escape character used in metadata name patterns to make _ or % match literally.
    return "!";
  }

  public String getTimeDateFunctions() throws SQLException {
    return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
  }

  public String getSystemFunctions() throws SQLException {
    return "IFNULL,USER";
  }

  public String getStringFunctions() throws SQLException {
    return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
  }

  public String getNumericFunctions() throws SQLException {
    return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
  }

  public String getSQLKeywords() throws SQLException {
    return "BOOLEAN";
  }

  public int getStoreVersion() {
    return this.con.getVersion();
  }

  public String getDatabaseProductVersion() {
    return DataStoreConnection.getProductVersion();
  }

  public boolean isReadOnly() throws SQLException {
    return this.con.isReadOnly();
  }

  public String getUserName() throws SQLException {
    return this.con.getUserName();
  }

  public String getFileName() throws SQLException {
    return this.con.getFileName();
  }

  public void init(LDriverConnection driverCon, DataStoreConnection con) {
    this.con = con;
    this.driverCon = driverCon;
  }
}
