/*
 * Executes a single-row insert. resolve binds the target table, checks the value count against the
 * target columns, appends omitted columns that have defaults, and resolves each value and coerces
 * it to its column type. evaluate then evaluates those values into a new row, converting any whose
 * run-time type still differs, adds the row to storage and reports the row id to a listener.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;

class InsertStmt extends ModifyStmt {

  void evaluate(ExecContext context) {
    rowsAffected = 0;
    context.markTxStarted();
    ValuesNode values = source.asValues();
    // Resets the assigned flag of each parameter value before every run.
    clearParamAssigned(values);
    // bind & increment references
    context.state.bindSource(source);
    values.incrementRef(-999);
    TableObj table = target.columnSet().getTable();
    table.lock(160);
    context.state.setFlag(true);
    context.state.open(context, 1, table.getId(), 2);

    StorageDataSet storage = table.getStorage();
    // Uses the names cached during resolve; when no column list was given, this is null.
    DataRow dr = context.state.newRow(storage, columnNames);
    dr.clearValues();

    for (int i = 0; i < values.values.length; ++i) {
      Expr value = values.values[i];
      value.evaluate(context);
      ResultColumn column = targetColumn(i);
      // Values were coerced at resolve time, but a run-time type can still differ, so it is
      // converted to the column's kind here.
      if (context.current.getType() != column.typeInfo.kind) {
        ValueOps.convert(context.current, column.typeInfo.kind,
                         -1, value.position());
      }
      dr.setVariant(i, context.current);
    }
    rowId = storage.addRowReturnInternalRow(dr);
    rowsAffected = 1;
    if (rowListener != null) {
      rowListener.onRowAdded(rowId);
    }
    context.addUpdateCount(rowsAffected);
  }

  private final void clearParamAssigned(ValuesNode values) {
    for (int i = 0; i < values.values.length; ++i) {
      ParamExpr value = values.values[i].info().expr.asParam();
      if (value != null) {
        value.setAssigned(false);
      }
    }
  }

  private ResultColumn targetColumn(int index) {
    // With no column list, value i maps to the table's i-th column; otherwise it maps to the
    // column named at position i.
    if (columns == null) {
      return ((ColumnSet) target.columnSet()).columns[index];
    } else {
      return columns[index].asColumn().column;
    }
  }

  private String[] columnNames() {
    Column[] cols = target.columnSet().getTable().getStorage().getColumns();
    // Computed once and cached; it stays null when there is no explicit column list.
    if (columnNames == null) {
      if (columns != null) {
        columnNames = new String[columns.length];
        for (int i = 0; i < columns.length; ++i) {
          int ordinal = columns[i].asColumn().column.ordinal;
          columnNames[i] = cols[ordinal].getColumnName();
        }
      }
    }
    return columnNames;
  }

  long getRowId() {
    return rowId;
  }

  Expr resolve(ResolveContext context, int mode) {
    super.resolve(context, -11);
    context.open(target, -7);
    target = target.resolveQuery(context, false, false, -10);
    context.modifying = true;
    resolveColumns(columns, context, -6);
    ValuesNode values = prepareValues(context);
    // The arity must match the explicit column list or, without one, every column of the target; a
    // mismatch raises wrongArity.
    if (columns != null) {
      if (columns.length != values.values.length) {
        QueryError.wrongArity(sourcePos, 109);
      }
    } else if (((ColumnSet) target.columnSet()).columns.length != values.values.length) {
      QueryError.wrongArity(sourcePos, 109);
    }
    context.close(target, -7);

    lockTable(context, target, 16);
    checkRows(context);
    // Expansion runs before resolveValues so the added null entries get column references, and
    // columnNames runs last so the cached names include the added columns.
    if (columns != null && !expanded) {
      expandColumns(context, nullMask());
    }
    resolveValues(context);
    columnNames();
    return this;
  }

  private final ValuesNode prepareValues(ResolveContext context) {
    if (source == null) {
      source = context.builder.valuesNode(0, (ExprList) null);
    }
    ValuesNode values = source.asValues();
    // A missing values array is sized to the target column count and left full of nulls, which
    // resolveValues fills.
    if (values.values == null) {
      values.values = new Expr[columns != null ? columns.length
                                : ((ColumnSet) target.columnSet()).columns.length];
    }
    return values;
  }

  private final void resolveValues(ResolveContext context) {
    ValuesNode values = source.asValues();
    ColumnSet target = (ColumnSet) this.target.columnSet();
    for (int i = 0; i < values.values.length; ++i) {
      Expr value = values.values[i];
      ResultColumn column = (columns == null ?
                             target.columns[i] :
                             columns[i].asColumn().column);
      // A null slot is replaced by a resolved reference to the target column itself.
      if (value == null) {
        Expr dup = context.builder.wrapRef(0, Expr.columnFor(context.context, column));
        values.values[i] = dup.resolve(context, column.typeInfo.kind);
      } else {
        value.setTarget(column, true);
        value = value.resolve(context, column.typeInfo.kind);
        ExprInfo info = value.info();
        if (!info.type.isCompatible(column.typeInfo)) {
          QueryError.incompatible(value.position(), column.typeInfo.describe(),
                                  info.type.describe());
        } else {
          // A compatible value gets a coercion to the column type, and its recorded type becomes
          // the column's.
          info.expr = info.expr.coerce(context, info.type, column.typeInfo);
          info.type.assignFrom(column.typeInfo);
        }
      }
    }
  }

  private final void expandColumns(ResolveContext context, byte[] nulls) {
    ValuesNode values = source.asValues();
    ColumnSet target = (ColumnSet) this.target.columnSet();
    // Stops if the list is already expanded or already covers as many columns as the mask.
    if (expanded || columns.length >= nulls.length) {
      return;
    }
    ExprList vals = ExprList.fromArray(values.values);
    ExprList cols = ExprList.fromArray(columns);
    // Example: a four-column table with two listed columns, where columns 2 and 3 have defaults
    // and a zero mask entry, ends with four columns and two null values.
    for (int i = 0; i < nulls.length; ++i) {
      ResultColumn rc = target.columns[i];
      if (nulls[i] == 0 && rc.hasDefault()) {
        ColumnExpr col = context.builder.columnRef(0,
          Identifier.fromString(target.columns[i].column.getColumnName()),
          null, null, null, 0).asColumn();
        col.column = rc;
        cols.add(col);
        vals.add((Expr) null);
      }
    }
    values.values = ExprList.toExprArray(vals);
    columns = ExprList.toExprArray(cols);
    expanded = true;
  }

  boolean isNotifying() {
    // True only when there is a listener and the last evaluate added at least one row.
    return (rowListener != null && rowsAffected > 0);
  }

  boolean hasListener() { return (rowListener != null); }

  String[] columnNames;
  long rowId;
  boolean expanded;

  InsertStmt(int pos, QueryNode source, ExprList columns, QueryNode target,
             ExprList targetCols) {
    super(pos, source, columns, target, targetCols);
  }
}
