/*
 * Binds a target column and a value for it. bindTo takes the column from the target's column set
 * and rejects placeholders. It then either substitutes the column default or type-checks and
 * converts the given value against the target's type. writeCode emits the target, byte 27, then
 * the value.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class OrderSpec
    extends ColumnSpec {

  Expr target;
  Expr value;
  ParamColumn param;

  OrderSpec getOrderSpec() {
    return this;
  }

  void writeCode(CodeBuffer code, int options) {
    target.writeCode(code, 0);
    code.writeByte(27);
    value.writeCode(code, 0);
  }

  void evaluate(AccessContext cx) {
    value.evaluate(cx);
  }

  void bindColumns(ParamColumn[] outer) {
    target.bindColumns(outer);
    value.bindColumns(outer);
    // param is refreshed from the target only when it was already set.
    if (param != null) {
      param = target.getColumnSet().column;
    }
  }

  Expr bindTo(ResolveContext cx, int options) {
    target = target.bindTo(cx, -6);
    if (param == null) {
      ColumnExpr base = target.getColumnSet();
      param = base.column;
      if (base.isPlaceholder()) {
        QueryError.e(base.position);
      }
    }
    if (value == null) {
      value = Expr.fromColumnDefault(cx.context, param);
      value = value.bindTo(cx, param.typeInfo.dataType);
    }
    else {
      // The target's type sits in the top slot and the value binds into a pushed slot, which is
      // popped after conversion.
      ColumnType t1 = cx.topFrame();
      ColumnType t2 = cx.pushValue();
      value = value.bindTo(cx, t1.code);
      if (!t1.isCompatible(t2)) {
        QueryError.a(position,
                           27, t1, t2);
      }
      value = value.convertRange(cx, t2, t1);
      cx.popFrames(1);
    }
    return this;
  }

  Column getColumn() {
    return param.column;
  }

  ColumnType getOperandType() {
    return param.typeInfo;
  }

  String describe(int options) {
    return param.column.getColumnName();
  }

  Expr getChild() {
    return value;
  }

  OrderSpec(int position, Expr target, Expr value) {
    super(position);
    this.target = target;
    this.value = value;
  }
}
