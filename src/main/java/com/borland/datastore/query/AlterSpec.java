/*
 * Defines a view from a parsed query, and bindTo must run before evaluate. bindTo wraps and binds
 * the query under the target's schema, name and aliases, and checks the alias count. Where the
 * query maps to a table object, it also resolves the underlying table name and key column names.
 * It then collects the distinct store names of columnList and takes a lock. evaluate opens a
 * cursor on the bound query for its column metadata, locks tables and passes it all to the model's
 * createView, while writeCode serializes the statement as bytes.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class AlterSpec
    extends ParsedStatement {

  ColumnBinding target;
  ResetTarget query;
  String queryText;
  Identifier[] aliases;
  ExprList columnList;
  String tableName;
  /**
   * Base-table column names at the literal's key indexes, set by resolveColumns; stays null when
   * the bound query has no table object.
   */
  String[] columnNames;
  /**
   * Store names from columnList with duplicates removed, filled by countDistinctNames during
   * bindTo.
   */
  String[] distinctNames;
  boolean requireValid;
  boolean deferred;

  /**
   * Writes opcode bytes, the target, the aliases separated by byte 11, byte 59 and the query, then
   * a three-byte tail only when requireValid is set.
   */
  void writeCode(CodeBuffer code, int options) {
    code.writeByte(83);
    code.writeByte(112);
    target.writeCode(code, 0);
    if (aliases != null) {
      for (int i = 0; i < aliases.length; i++) {
        if (i > 0) {
          code.writeByte(11);
        }
        code.writeIdentifier(aliases[i]);
      }
    }
    code.writeByte(59);
    query.writeCode(code, 0);
    if (requireValid) {
      code.writeByte(173);
      code.writeByte(172);
      code.writeByte(174);
    }
  }

  AlterSpec getAlterSpec() {
    return this;
  }

  void evaluate(AccessContext cx) {
    cx.markTxStarted();
    cx.state.finishWith(query);
    query.setBoundAt( -999);
    // The cursor is opened so its columns can go to createView, which also relies on tableName,
    // columnNames and distinctNames from bindTo.
    Cursor cursor = query.openCursor(cx, true);
    cx.state.lockTables(cx, 1, null, 0);
    cx.model.createView(position, cx, target, cursor.getColumns(), queryText,
                        tableName, columnNames, true, distinctNames,
                        requireValid, deferred);
  }

  // Builds the SQL text of the view definition.
  private final String buildSqlText(AccessContext cx) {
    StringBuffer strb = new StringBuffer(queryText.length() + 30);
    strb.append('(');
    strb.append(queryText);
    strb.append(") AS ");

    // Quote the view name
    strb.append('\"');
    target.name.appendQuoted(strb);
    strb.append('\"');
    if (aliases != null) {
      aliases[0].appendQuoted(strb);

      for (int i = 1; i < aliases.length; i++) {
        strb.append(", ");
        aliases[i].appendQuoted(strb);
      }
      strb.append(")");
    }
    return strb.toString();
  }

  /**
   * Binds the literal, then maps each key index to a column ordinal of the first table and reads
   * that column's name; example: key indexes resolving to ordinals 2 and 0 give the names of
   * columns 2 and 0, in that order.
   */
  private final void resolveColumns(ResolveContext cx) {
    TableDescriptor lit = query.getLiteral();
    lit.resolve(cx, false, false);
    TableBase t = lit.tables[0].toOperand();
    // Uses the literal's source binding when one was recorded, otherwise the binding of its first
    // table.
    ColumnBinding b = ((((ResetTarget) lit).source != null) ?
                       ((ResetTarget) lit).source :
                       lit.tables[0].asBinding());
    columnNames = new String[lit.keyIndexes.length];
    for (int i = 0; i < lit.keyIndexes.length; i++) {
      int col = TableDescriptor.lookup(lit.keyIndexes[i]).item.ordinal;
      columnNames[i] = ( (FieldColumn) t.columns[col]).columnName.toString();
    }
    tableName = b.storeNameIn(cx.context);
  }

  /**
   * Keeps the first occurrence of each store name in order; example: items naming A, B, A yield
   * [A, B]. The inner scan makes this quadratic in the item count.
   */
  private final void countDistinctNames(AccessContext cx) {
    ValueList list = new ValueList();
    for (int i = 0; i < columnList.count; i++) {
      String name = columnList.items[i].asBinding().storeNameIn(cx);
      for (int j = 0; j < list.count; j++) {
        if (name.equals(list.names[j])) {
          name = null;
          break;
        }
      }
      if (name != null) {
        list.addName(name);
      }
    }
    this.distinctNames = list.nameArray();
  }

  /**
   * Swaps the first item whose binding's table is tx into slot 0; if none matches or the match is
   * already first, k stays 0 and nothing moves.
   */
  private final void moveTableFirst(TableObj tx) {
    int k = 0;
    for (int i = 0; i < columnList.count; i++) {
      if (columnList.items[i].asBinding().table == tx) {
        k = i;
        break;
      }
    }
    if (k != 0) {
      Expr swap = columnList.items[0];
      columnList.items[0] = columnList.items[k];
      columnList.items[k] = swap;
    }
  }

  /**
   * The query is wrapped when it has no literal, given the target's schema, name and aliases, and
   * bound before its column count is compared with the aliases; example: three aliases over a
   * two-column result raise an error.
   */
  Expr bindTo(ResolveContext cx, int options) {
    super.bindTo(cx, options);
    cx.resolving = true;
    if (query.getLiteral() == null) {
      query = wrapQuery(query);
    }
    query.setRefs(target.schema, target.name, aliases);
    query = query.bindWith(cx, false, false, -7);
    if (aliases != null) {
      TableBase r = query.toOperand();
      if (aliases.length != r.columns.length) {
        QueryError.b(position, query.columnCount());
      }
    }
    // A missing table object is an error only under requireValid; otherwise the table and column
    // names stay unset.
    boolean found = query.getTableObj() != null;
    if (requireValid && !found) {
      QueryError.b(position, target.name, target.schema);
    }
    if (found) {
      resolveColumns(cx);
    }
    countDistinctNames(cx.context);
    // Non-deferred statements lock through lockIfNotOwner on the target schema; deferred ones are
    // checked against existing tables or views and then row-locked by objectId.
    if (!deferred) {
      lockIfNotOwner(cx, target.schema);
    }
    else {
      cx.model.checkTableOrView(position, cx.context, target, true);
      lockRow(cx, target.objectId, target.schema, 1);
    }
    return this;
  }

  // Sets the target's schema, rejecting a conflicting one.
  void touch(ResolveContext cx, Identifier qualifier) {
    // Conflict is judged by comparing identifier offsets; a target with no schema takes the
    // qualifier unchecked.
    if (target.schema != null &&
        qualifier.offset != target.schema.offset) {
      QueryError.c(target.position, (Object) target.schema, (Object) qualifier);
    }
    target.schema = qualifier;
  }

  AlterSpec(int position,
            ResetTarget target,
            ResetTarget query,
            String queryText,
            ValueList columns,
            ExprList columnList,
            boolean requireValid,
            boolean deferred) {
    super(position);
    // The target is stored as its ColumnBinding and the aliases as the items of the columns list.
    this.target = target.asBinding();
    this.query = query;
    this.queryText = queryText;
    this.aliases = ValueList.itemsOf(columns);
    this.columnList = columnList;
    this.requireValid = requireValid;
    this.deferred = deferred;
  }
}
