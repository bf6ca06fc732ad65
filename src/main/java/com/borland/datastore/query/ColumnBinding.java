/*
 * Names a table or view by schema, name and alias and binds it to a table object. resolveTable
 * opens the table through the model, binds it under the current counter and records its object id.
 * bindWith resolves and, while resolving, locks the table. For a view it binds the view's own
 * query with the context schema switched and then restored, marking the result's source as this
 * binding. Otherwise the table's columns go into the current frame's symbol tables through
 * bindChildren.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

import java.util.Vector;

class ColumnBinding
    extends ResetTarget {

  Column[] columns;
  /**
   * Stays -1 until resolveTable finds a table object and reads its id from the cursor.
   */
  long objectId;
  boolean flagged;
  Identifier schema;
  Identifier name;
  Identifier alias;
  TableObj table;

  ColumnBinding asBinding() {
    return this;
  }

  int columnCount() {
    return 84;
  }

  /**
   * An explicit nameRef overrides the declared name.
   */
  Identifier refType() {
    return nameRef != null ? nameRef : name;
  }

  TableBase toOperand() {
    return table;
  }

  void writeCode(CodeBuffer code, int options) {
    if (schema != null) {
      code.writeIdentifier(schema);
      code.writeByte(10);
    }
    code.writeIdentifier(name);
    emitRef(code);
  }

  /**
   * While no table is resolved, falls back to a name the model derives under the evaluation
   * schema.
   */
  String storeNameIn(AccessContext cx) {
    if (table != null) {
      return table.getStoreName();
    }
    return cx.model.toStoreName(this, cx.evalState.schema);
  }

  Expr bindAsExpr(ResolveContext cx) {
    return null;
  }

  TableObj getTableObj() {
    return table;
  }

  /**
   * With wantCurrent the table's limit is set to 0 before the cursor is opened.
   */
  Cursor openCursor(AccessContext cx, boolean wantCurrent) {
    if (wantCurrent) {
      table.setLimit(0);
    }
    return table.openCursor(cx);
  }

  boolean isAggregate() {
    return true;
  }

  void collectOperands(Vector reserved, Vector issued) {
    reserved.addElement(table);
    issued.addElement(table);
  }

  /**
   * Any alias is rejected. When a table object is found, args must match its column count. Its
   * name and schema come from nameRef and typeRef, or else from name and schema, falling back to
   * the table's own qualifier.
   */
  TableBase resolveTable(ResolveContext cx) {
    if (alias != null) {
      QueryError.k(position);
    }
    TableBase ref = cx.model.openTable(cx, position, this);
    table = ref.asTableObj();
    if (table != null) {
      if (args != null && args.length != ((TableBase) table).columns.length) {
        QueryError.b(position, 84);
      }
      int qual;
      Identifier refName = nameRef;
      Identifier typeSchema = typeRef;
      if (nameRef == null) {
        refName = name;
        typeSchema = schema;
        if (typeSchema == null) {
          typeSchema = ((FieldColumn) table).qualifier;
        }
      }
      qual = cx.getCounter();
      table.bind(qual, typeSchema, refName, args);
      objectId = cx.model.sqlHelp.getObjectId(table.cursor);
    }
    return ref;
  }

  void bindChildren(ResolveContext cx, int options) {
    if (table == null) {
      resolveTable(cx);
    }
    table.remap(true);
    cx.leftTable.reset(table, false);
    cx.rightTable.addAll(((TableBase) table).columns, true);
  }

  ResetTarget bindWith(ResolveContext cx, boolean materialize,
                       boolean immutable, int options) {
    // Param mode forces resolution again even when a table is already set.
    if (table == null || cx.paramFlag) {
      TableBase ref = resolveTable(cx);
      if (cx.resolving) {
        cx.statement.lockTable(cx, this, 2);
      }
      if (ref.tableRef != null) {
        cx.state.cursorIndex = cx.model.sqlHelp.getViewGeneration();
        boolean resolving = cx.resolving;
        cx.resolving = false;
        Identifier existing = cx.schema;
        Identifier newSchema = typeRef != null ? typeRef : existing;
        if (schema != null) {
          cx.schema = schema;
        }
        if (nameRef != null) {
          ref.tableRef.setRefs(newSchema, nameRef, args);
        }
        else {
          // Without a current schema in the model, any non-null context schema counts as
          // different.
          boolean diffSchema;
          if (cx.model.currentSchema != null) {
            diffSchema = (cx.schema.offset != cx.model.currentSchema.offset);
          }
          else {
            diffSchema = cx.schema != null;
          }
          if (diffSchema) {
            ref.tableRef.setTypeRef(cx.schema);
          }
        }
        try {
          ResetTarget left = ref.tableRef.bindWith(cx, materialize,
                                                   immutable, options);
          // The context schema and resolving flag are restored before the view's binding is
          // returned.
          cx.schema = existing;
          cx.resolving = resolving;
          left.source = this;
          return left;
        }
        catch (Exception ex) {
          QueryError.a(0, name, schema, ex);
        }
      }
    }
    // Materializing binds, immutable binds and binds without a left symbol table go to the
    // superclass; all other binds add the columns to the current frame.
    if (materialize || immutable || cx.leftTable == null) {
      return super.bindWith(cx, materialize, immutable, options);
    }
    flags = 0;
    ColumnType t = cx.topFrame();
    bindChildren(cx, options);
    t.type = flags;
    return this;
  }

  /**
   * Adds one to every column's flags; the level argument is not read.
   */
  void setBoundAt(int level) {
    if (table != null) {
      for (int i = 0; i < ((TableBase) table).columns.length; i++) {
        ((TableBase) table).columns[i].flags += 1;
      }
    }
  }

  ColumnBinding(int position,
                Identifier name,
                Identifier schema,
                Identifier alias) {
    super(position);
    this.name = name;
    this.schema = schema;
    this.alias = alias;
    objectId = -1L;
  }
}
