/*
 * Column expression that binds once to a table column and then tests whether later column
 * references name that same column.
 */
package com.borland.datastore.query;

class JoinKeyBinding extends ColumnExpr {
  int ordinal;
  int columnIndex;
  TableDescriptor table;
  boolean resolved;

  /**
   * The first call stores expr's table and column index, then searches the table entries for a
   * binding whose owner's tableIndex matches. -1 means no entry was found. Later calls only
   * compare against the stored values.
   */
  boolean matchesJoin(ColumnExpr expr) {
    if (this.table != null) {
      return this.table == expr.correspondingTable && this.ordinal == expr.column.index
          && this.columnIndex >= 0;
    } else {
      this.table = expr.correspondingTable.asTable();
      this.ordinal = expr.column.index;
      this.columnIndex = -1;
      ColumnBinding binding = null;

      for(int index = 0; this.table != null && index < this.table.entries.length; ++index) {
        binding = this.table.entries[index].binding();
        if (binding != null && ((ColumnSet)binding.owner).tableIndex == this.ordinal) {
          this.columnIndex = index;
          break;
        }
      }

      return this.table != null && this.columnIndex >= 0;
    }
  }

  JoinKeyBinding() {
    super(0, null, null, null, null, 0);
  }
}
