package com.borland.datastore.driver;

import com.borland.dx.dataset.Variant;

/**
 * This class represents the type information for a single data type.
 */

class TypeInfo {
  String typeName;
  int sqlType;
  int precision;
  int flags;

  /**
   * Set the shrt param to whatever the default will be, depending
   * on the type of this column.
   */
  final void setShortDefault(Variant shrt) {
    // Character types (java.sql.Types LONGVARCHAR, CHAR, VARCHAR) get 3; every other type gets 2.
    switch (sqlType) {
      case -1: // fall through
      case 1: // fall through
      case 12:
        shrt.setShort( (short) 3);
        break;
      default:
        shrt.setShort( (short) 2);
        break;
    }
  }

  final String
  describeParams() {
    // Stays null for types that take no creation parameters.
    String params = null;
    switch (sqlType) {
      case 1: // fall through
      case 12:
        params = "precision, maxInline";
        break;

      case 2: // fall through
      case 3:
        params = "precision, scale";
        break;

      case 6:
        params = "precision";
        break;

      case 2000:
        params = "java_class";
        break;

      default:
        break;
    }
    return params;
  }

  final boolean
  hasFlag(int n) {
    // True only when every bit of n is set in flags, so n of 0 is always true.
    return (flags & n) == n;
  }

  TypeInfo(String name, int type, int def, int flags) {
    typeName = name;
    sqlType = type;
    this.precision = def;
    this.flags = flags;
  }

}
