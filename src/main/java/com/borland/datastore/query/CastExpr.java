/*
 * Converts one operand's value to a declared data type: resolve checks that the cast is allowed
 * and sets the result type, evaluate converts the operand's value at run time, and generate writes
 * the cast back as query text.
 */
package com.borland.datastore.query;

class CastExpr extends Expr {

  CastExpr self() {
    return this;
  }

  void generate(CodeBuffer buf, int indent) {
    buf.appendCode(122);
    buf.appendCode(13);
    operand.generate(buf, 0);
    buf.appendCode(59);
    dataType.generate(buf, 0);
    buf.appendCode(14);
  }

  void evaluate(ExecContext context) {
    operand.evaluate(context);
    // A null operand stays null and no conversion is tried.
    if (context.current.isNull()) {
      return;
    }
    ValueOps.convert(context.current,
                     dataType.typeCode,
                     dataType.scale,
                     sourcePos);
  }

  Expr resolve(ResolveContext context, int mode) {
    // This is captured before the operand is resolved, and the same object is then rewritten below
    // with the target kind and scale.
    ColumnType left = context.operandType();
    operand = operand.resolve(context, dataType.typeCode);
    int from = left.kind;
    int to = dataType.typeCode;
    if (!ColumnType.compatible(from, to)) {
      QueryError.invalidCast(dataType.sourcePos, from, to);
    }
    ColumnType numeric = left;
    numeric.setKind(to);
    // The scale is carried over only when the target type code is 10; every other target gets
    // scale 0.
    numeric.scale = (to == 10) ? dataType.scale : 0;
    typeFlags = numeric.flags;
    return this;
  }

  void remap(ResultColumn[] map) {
    operand.remap(map);
  }

  void incrementRef(int inc) {
    operand.incrementRef(inc);
  }

  Expr child(int which) {
    switch(which) {
      case 0: return operand;
      case 1: return dataType;
      default: return null;
    }
  }

  int childCount() {
    return 2;
  }

  CastExpr(int pos, Expr operand, DataTypeExpr dataType) {
    super(pos);
    this.operand = operand;
    this.dataType = dataType;
    typeFlags = operand.typeFlags;
  }

  Expr operand;
  DataTypeExpr dataType;
}
