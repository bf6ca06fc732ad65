/*
 * Converts between the driver's Variant type codes and java.sql.Types codes: map goes from Variant
 * to JDBC, and mapTypeToVariant goes back. The two directions are not exact inverses. BOOLEAN maps
 * to 11, FLOAT to 7, CHAR and LONGVARCHAR to 16, and all three binary types to 18. Variant 12 also
 * maps to LONGVARBINARY, which maps back to 18.
 */
package com.borland.datastore.driver;

import com.borland.platform.datastore.driver.DriverException;
import java.sql.Types;

/**
 * This is a mapping of DataStore Variant types to JDBC types. The Variant type is the index of the array, and the value in the array is the java.sql.Types code.
 */
public class JdbcTypeMap {

  /**
   * Slots 0, 1, 8 and 9 hold 0, which equals Types.NULL. An index past 18 fails with
   * ArrayIndexOutOfBoundsException.
   */
  public final static int map [] = {0,
                                    0,
                                    Types.TINYINT,
                                    Types.SMALLINT,
                                    Types.INTEGER,
                                    Types.BIGINT,
                                    Types.REAL,
                                    Types.DOUBLE,
                                    0,
                                    0,
                                    Types.NUMERIC,
                                    Types.BIT,
                                    Types.LONGVARBINARY,
                                    Types.DATE,
                                    Types.TIME,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.JAVA_OBJECT,
                                    Types.LONGVARBINARY};

  /**
   * Same value as Types.JAVA_OBJECT, so that JDBC code maps to Variant 17, like OTHER.
   */
  private final static int JAVA_OBJECT_TYPE = 2000;

  public JdbcTypeMap() {

  }

  public static int mapTypeToVariant(int jdbcType) throws DriverException {
      // Return a variant type code for a given jdbc type.
      switch( jdbcType ) {
          case Types.BIT:
          case Types.BOOLEAN:
              return 11;
          case Types.TINYINT:
              return 2;
          case Types.BIGINT:
              return 5;
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
              return 18;
          case Types.LONGVARCHAR:
              return 16;
          case Types.NULL:
              return 0;
          case Types.CHAR:
          case Types.VARCHAR:
              return 16;
          case Types.NUMERIC:
          case Types.DECIMAL:
              return 10;
          case Types.INTEGER:
              return 4;
          case Types.SMALLINT:
              return 3;
          case Types.FLOAT:
          case Types.DOUBLE:
              return 7;
          case Types.REAL:
              return 6;
          case Types.DATE:
              return 13;
          case Types.TIME:
              return 14;
          case Types.TIMESTAMP:
              return 15;
          case Types.OTHER:
              return 17;
          case JAVA_OBJECT_TYPE:
              return 17;
          default:
              // Unlisted codes go to SqlState.unsupportedType. The following return of 0 is
              // reached only if that call returns normally.
              SqlState.unsupportedType();
              return 0;
      }
  }

}
