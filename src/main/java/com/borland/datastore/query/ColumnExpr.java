/*
 * Represents a column reference inside a query expression. resolve binds it to a ResultColumn,
 * either by searching the scope symbol table chain or, when the placeholder flag is set, by taking
 * the table column of the named or first table. It then pushes the column's type onto the resolve
 * context. evaluate reads the bound column's value at the recorded level, or runs the column's own
 * expression. generate writes the reference back out as optional table name, qualifier and
 * correlation name, then the column name. column stays null until resolve succeeds, so evaluate,
 * getColumn, updateFlags and remap must run after it.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class ColumnExpr extends Expr implements TableExprAware {

    Identifier columnName; //unqualified name
    Identifier correlatedName; // name of the correlation
    ResultColumn column;
    QueryNode correspondingTable;
    int level;
    int flags;
    Identifier tableName;
    Identifier qualifier;

    private static final int AUTOINCR_FLAG = 0x4;
    private static final int PLACEHOLDER_FLAG = 0x8;

    ColumnExpr asColumn() { return this; }

    /**
     * Each present prefix is followed by the separator op 10, so a correlation-only reference
     * comes out as correlatedName, op 10, columnName.
     */
    void generate(CodeBuffer buf, int clientTypes) {

      if (tableName != null) {
        buf.appendName(tableName);
        buf.appendOp(10);
      }

      if (qualifier != null) {
        buf.appendName(qualifier);
        buf.appendOp(10);
      }

      if (correlatedName != null) {
        buf.appendName(correlatedName);
        buf.appendOp(10);
      }

      buf.appendName(columnName);
    }

    void evaluate(ExecContext ctx) {
          // A bound column that carries an expression is computed in place; otherwise its stored
          // value is fetched, with level choosing the enclosing scope.
          if (column.expression == null) {
            ctx.current.setVariant(ctx.getValue(column, level));
          } else {
            column.expression.evaluate(ctx);
          }
    }

    Column getColumn() { return column.column; }

    boolean isParameter() {
      return (flags & 0x20) != 0;
    }

    boolean isPlaceholder() {
      return (flags & PLACEHOLDER_FLAG) != 0;
    }

    boolean isAutoIncrement() {
      return (flags & AUTOINCR_FLAG) != 0;
    }

    /**
     * set the flags from the bound column
     */
    void updateFlags() {
      Column col = column.column;
      if (col == null) {
        flags |= PLACEHOLDER_FLAG;
      } else if (col.isAutoIncrement()) {
        flags |= AUTOINCR_FLAG;
      }
    }

    /**
     * cnt is ignored; each call adds exactly one reference to the bound column.
     */
    void incrementRef(int cnt) {
      column.refCount++;
    }

    Expr resolve(ResolveContext ctx, int subType) {
      // An already bound column skips rebinding unless generation is requested, and goes straight
      // to registering the reference and pushing its type.
      if (column == null || ctx.forGeneration) {
        if (tableName != null) {
          QueryError.tableNameNotAllowed(offset);
        }
        if (correlatedName == null && ctx.forGeneration && column != null) {
          // set correlation for generation
          correlatedName = column.correlatedName;
        }
        // Binding is redone from scratch, so the autoincrement flag is cleared below and set again
        // from the newly found column.
        column = null;
        ColumnBase obj = null;
        // keep only the parameter and placeholder flags
        flags &= 0x20 | PLACEHOLDER_FLAG;
        // column corresponds to place holder column
        if ((flags & PLACEHOLDER_FLAG) != 0) {
          // A placeholder with no correlation name falls back to the first table entered in the
          // table list.
          obj = correlatedName != null ?
              ctx.tables.lookup(correlatedName, null, qualifier) :
              ctx.tables.firstEntry;
          if (obj != null) {
            ColumnSet set = obj.getSelf();
            if (set != null) {
              column = set.getTableColumn();
              if (column != null)
                this.correspondingTable = ctx.scope.tableExpr;
            }
          } else {
            if (correlatedName != null) {
              QueryError.tableNotFound(offset,correlatedName, qualifier,84);
            } else {
              QueryError.noTableForPlaceholder(offset);
            }
          }
        }
        if (column == null) {
          // level restarts at zero because the scope lookup below calls incrementLevel once for
          // each parent scope it climbs.
          level = 0;

          // Look up in the symbol table
          obj = null;
          Identifier name = correlatedName;
          if (ctx.scope != null) {
              // Passing this as the callback lets the lookup record the matching table expression
              // and the scope depth.
              obj = ctx.scope.lookup(columnName,qualifier, name,this);
          }

          // Column not found
          if (obj == null) {
            // unless suppression is enabled
            if (!ctx.suppressErrors || correlatedName != null) {
              if (correlatedName == null) {
                QueryError.columnNotFound(offset,columnName);
              } else {
                if (ctx.tables.lookup(correlatedName,null,qualifier, this) == null) {
                  QueryError.tableNotFound(offset,correlatedName, qualifier, 84);
                } else {
                  QueryError.columnNotInTable(offset, columnName, correlatedName, qualifier);
                }
              }
            }
            // An unresolved column returns without pushing a type and stays unbound; with
            // suppressErrors and no correlation name, no error is raised.
            return this;
          }

          column = obj.asResultColumn();
          if (column.column != null && column.column.isAutoIncrement())
            flags |= AUTOINCR_FLAG;
        }
      }
      ctx.addColumnRef(this);
      ColumnType type = ctx.pushType();
      type.copyFrom(column.typeInfo);
      // A column from the current scope gets the mask for its table index, while an outer
      // reference gets one fixed mask.
      type.contextMask = super.contextMask = level == 0 ?
          ColumnType.maskFor(column.index) :
          1073741824;
      return this;
    }

    boolean isUnbound() {
      return column == null;
    }

    public void setCorrespondingTableExpr(QueryNode queryNode) {
      this.correspondingTable = queryNode;
    }

    public void incrementLevel() { level++; }

    /**
     * changes the column to point at the corresponding column in the new map
     * @param map ResultColumn[] - the new map
     */
    void remap(ResultColumn[] map) {
      // A negative ordinal leaves the binding unchanged; otherwise the ordinal indexes the new
      // map.
      if (column.ordinal >= 0)
        column = map[column.ordinal];
    }

    /**
     * Constructor for expression
     */
    ColumnExpr(int ofs,
                  Identifier columnName,
                  Identifier correlatedName,
                  Identifier qualifier,
                  Identifier tableName,
                  int type)  {
      super(ofs);
      this.columnName = columnName;
      this.correlatedName = correlatedName;
      this.qualifier = qualifier;
      this.tableName = tableName;
      // Type code 251 marks a placeholder column and type code 32 sets flag 0x20, which
      // isParameter reports.
      if (type == 251)
        flags |= PLACEHOLDER_FLAG;
      if (type == 32)
        flags |= 0x20;
    }
  }
