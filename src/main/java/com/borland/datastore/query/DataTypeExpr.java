/*
 * Describes a type written in a query. appendSql writes the name from Variant.typeName and, for
 * codes 17, 10, 12 and 16, a parameter list framed by tokens 13 and 14 and separated by token 11.
 * prepare normalizes the scale and sets the result ColumnType, and bind reports the expression as
 * not supported.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class DataTypeExpr extends Expr {

  int typeCode;
  String className;
  int precision;
  int scale;
  int length;

  void appendSql(CodeBuffer b, int relOp) {
    b.append( Variant.typeName(typeCode) );
    switch (typeCode) {
      case 17:
        // A negative precision means no parameter list is written at all; for code 17 the class
        // name comes first and the length, if non-negative, second.
        if (precision >= 0) {
          b.appendToken( 13 );
          b.append( className );
          if (length >= 0) {
            b.appendToken( 11 );
            b.append( String.valueOf(length) );
          }
          b.appendToken( 14 );
        }
        break;
      case 10:
        if (precision >= 0) {
          b.appendToken( 13 );
          b.append( String.valueOf(precision) );
          b.appendToken( 11 );
          b.append( String.valueOf(scale) );
          b.appendToken( 14 );
        }
        break;
      case 12:
      case 16:
        if (precision >= 0) {
          b.appendToken( 13 );
          b.append( String.valueOf(precision) );
          if (length >= 0) {
            b.appendToken( 11 );
            b.append( String.valueOf(length) );
          }
          b.appendToken( 14 );
        }
        break;
    }
  }

  void bind(ExecContext ld) {
    QueryError.notSupported();
  }

  Expr prepare(ResolveContext ec, int relOp) {
    // A negative scale is stored back as 0 and a negative precision is passed as 0, but the
    // precision field itself stays negative, so a later appendSql still omits the parameter list.
    if (scale < 0) {
      scale = 0;
    }
    ColumnType ct = ec.resultType();
    ct.setType(typeCode, precision < 0 ? 0 : precision, scale);
    // The size hint follows the precision that ColumnType holds.
    super.sizeHint = ct.precision;
    return this;
  }

  DataTypeExpr(int position,
               int typeCode, String className, int length, int precision,
               int scale) {
    super(position);
    this.typeCode = typeCode;
    this.className = className;
    this.precision = precision;
    this.scale = scale;
    this.length = length;
  }
}
