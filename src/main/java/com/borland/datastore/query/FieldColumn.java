/*
 * Abstract base for items linked by owner, source and sibling, carrying name and qualifier
 * identifiers; the remaining methods are empty or null-returning defaults.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlObj;

abstract class FieldColumn
    extends SqlObj {

  FieldColumn owner;
  FieldColumn source;
  FieldColumn sibling;
  Identifier name;
  Identifier qualifier;
  Identifier columnName;
  SymbolTable symbols;

  public void remap(boolean decimalWidth) {}

  /**
   * No source means no match even for a null qual; otherwise a null qual matches, and a given one
   * must equal some link's qualifier by offset.
   */
  final boolean matchesQualifier(Identifier qual) {
    if (source == null) {
      return false;
    }
    if (qual == null) {
      return true;
    }
    for (FieldColumn link = source; link != null; link = link.source) {
      if (link.qualifier != null && qual.offset == link.qualifier.offset) {
        return true;
      }
    }
    return false;
  }

  ParamColumn toParamColumn() {
    return null;
  }

  TableBase getTableBase() {
    return null;
  }

  TableObj asTableObj() {
    return null;
  }
}
