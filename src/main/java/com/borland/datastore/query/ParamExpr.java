/*
 * Holds a query parameter, either unnamed or tied to a column identifier, with its current Variant
 * value. Callers set the bind mode and declared type, may copy column metadata, then assign values
 * that are converted toward sqlType. prepare takes the result type from the value or, when the
 * value is null, from the relOp argument. blobState tracks whether a stream in the value must
 * still be stored through sqlHelp at bind time, and describeTo writes the parameter's metadata
 * into PData arrays.
 */
package com.borland.datastore.query;

import com.borland.datastore.BlobStream;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;

class ParamExpr extends Expr {

  int bindMode;
  InputStream stream;
  Identifier column;
  Boolean blobState;
  boolean required;
  String javaClassName;

  ParamExpr asParamExpr() {
    return this;
  }

  Variant value;

  int declaredType;
  int scale;
  int precision;
  int sqlType;

  void appendSql(CodeBuffer b, int relOp) {
    // Unnamed parameters render as token 18; those with a column render as token 21 followed by
    // the identifier.
    if (column == null) {
      b.appendToken( 18 );
    }
    else {
      b.appendToken( 21 );
      b.appendIdentifier( column );
    }
  }

  final void materializeBlob() {
    // Applies when the parameter is still in mode 1 or its type-12 value holds a BlobStream: the
    // value takes the separate stream field, that field is cleared, and blobState becomes TRUE.
    if (bindMode == 1 ||
        (value.getType() == 12 &&
         (value.getInputStream() instanceof BlobStream))) {
      value.setInputStream(stream);
      stream = null;
      blobState = Boolean.TRUE;
    }
  }

  void bind(ExecContext ld) {
    // Only a TRUE blobState with a type-12 value sends the stream through storeInBlob; blobState
    // then becomes null, so a later hasValue rematerializes before it answers.
    if (blobState == Boolean.TRUE && value.getType() == 12) {
      stream = value.getInputStream();
      value.setInputStream( ( (QueryState) ld).sqlHelp.storeInBlob(stream));
      blobState = null;
    }
    ld.current.setVariant(value);
  }

  final void setAssigned(boolean val) {
    blobState = val ? Boolean.TRUE : Boolean.FALSE;
  }

  Expr prepare(ResolveContext ec, int relOp) {
    ColumnType ct = ec.resultType();
    if (!value.isNull()) {
      // Only type 10 values carry their BigDecimal scale; precision is passed as Integer.MIN_VALUE
      // either way.
      int s = (value.getType() == 10) ?
              value.getBigDecimal().scale() : 0;
      ct.setType(value.getType(), Integer.MIN_VALUE, s);
    }
    else {
      noteType(relOp);
      // With a null value, relOp picks the type: -6 gives type 0 with sqlType -1, -4 and -3 give
      // types 7 and 2 keeping relOp as sqlType, and any other code goes through fromSqlType.
      switch (relOp) {
        case -6:
          ct.type = 0;
          ct.sqlType = -1;
          break;
        case -4:
          ct.type = 7;
          ct.sqlType = relOp;
          break;
        case -3:
          ct.type = 2;
          ct.sqlType = relOp;
          break;
        default:
          ct.fromSqlType(relOp);
      }
      ct.precision = Integer.MIN_VALUE;
    }
    return this;
  }

  final boolean hasValue() {
    if (blobState == null) { //  not yet materialized
      materializeBlob();
    }
    // A bound parameter always reports a value; one still in mode 1 does so only once it has been
    // assigned.
    return (bindMode != 1) || (!value.isUnassignedNull());
  }

  final void setBindMode(int pType, boolean asInput) {
    bindMode = asInput ? 2 : 4;
    declaredType = pType;
    sqlType = pType;
  }

  final boolean isBound() {
    return (bindMode != 1);
  }

  final void noteType(int pType) {
    // The constructor's sqlType is -6; noteType never records that code and updates only while no
    // value has been assigned.
    if (value.isUnassignedNull() &&
        (pType != -6)) {
      sqlType = pType;
    }
  }

  final void copyColumnInfo(ResultColumn nd, boolean isNotNull) {
    Column c = nd.column;
    if (c != null) {
      sqlType = c.getDataType();
      precision = c.getPrecision();
      scale = c.getScale();
      javaClassName = c.getJavaClass();
      required = isNotNull && c.isRequired();
    }
  }

  void assignValue(Variant newValue) {

    value.setVariant(newValue);

    // Conversion is skipped when the types already match or sqlType is still -6. For example with
    // sqlType -5 an integral value passes and any other raises invalidConversion, while codes -4,
    // -3 and -2 run non-binary values through BinaryConverter.
    if (value.getType() != sqlType && sqlType != -6) {
      if (value.getType() == 17) {
        ConvertVariant.setFromObject(value);
      }
      switch (sqlType) {

        case -5:
          if (!ColumnType.isIntegral(value.getType())) {
            QueryError.invalidConversion(position);
          }
          break;
        case -4:
        case -3:
        case -2:
          if (!ColumnType.isBinary(value.getType())) {
            BinaryConverter.toBinary(value);
          }
          break;
        default:
          if (ColumnType.isBinary(sqlType)) {
            if (!ColumnType.isBinary(value.getType())) {
              BinaryConverter.toBinary(value);
            }
          }
          else {
            VariantConverter.convert(value, sqlType, scale, position);
          }
          break;
      }
    }

    // if it wasn't resolved before it's assigned a value
    if (blobState == null) {
      blobState = Boolean.TRUE;
    }
  }

  ParamExpr(int position, Identifier column) {
    super(position);
    this.column = column;
    value = new Variant();
    sqlType = -6;
    precision = -1;
    scale = -1;

    bindMode = 1;
    super.sizeHint = Integer.MIN_VALUE;
    blobState = Boolean.TRUE;
  }

  int getJdbcType() {
    // Positive codes are returned cut to a byte; negative ones map to fixed codes, for example -3
    // and -2 both to 4 and the initial -6 to the default 16.
    if (sqlType > 0) {
      return (byte) sqlType;
    }

    switch (sqlType) {
      case -5:
        return 13;

      case -4:
        return 7;

      case -3:
      case -2:
        return 4;
      default:
        return 16;
    }
  }

  void describeTo(int pos, PData pd) {
    pd.types[pos] = (byte) getJdbcType();
    pd.precision[pos] = precision;
    pd.scales[pos] = scale;
    pd.objectTypenames[pos] = javaClassName;
    // The mode byte is the bind mode plus 8 when required, for example 2 + 8 = 10 for a required
    // input parameter.
    pd.modes[pos] = (byte) (bindMode + (required ? 8 : 0));
  }
}
