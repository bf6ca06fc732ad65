/*
 * Describes one column definition: name, data type, optional default, required and auto-increment
 * settings, and an ordinal. writeCode reproduces the definition as tokens, and bindTo checks the
 * default against the declared type. toColumn builds a dataset Column from the definition.
 * evaluate does not produce a value; it calls QueryError.d.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

class ResultExpr extends Expr {
    Identifier columnName;
    DataTypeExpr dataType;
    Expr defaultValue;
    boolean nullable;
    Boolean required;
    Boolean autoIncrement;
    Identifier typeRef;

    int ordinal;
    int position4;

    ResultExpr getSelectList() {
        return this;
    }

    void writeCode(CodeBuffer buf, int precedence) {
        buf.append(columnName);

        dataType.writeCode(buf, 0);

        if (defaultValue != null) {
            buf.append(108);
            defaultValue.writeCode(buf, 0);
        }

        // When required is null, nothing is written. Any non-null value writes the final token,
        // preceded by an extra token only for TRUE.
        if (required != null) {
            if (required == Boolean.TRUE)
                buf.append(58);
            buf.append(52);
        }

        if (autoIncrement == Boolean.TRUE)
            buf.append(148);
    }

    void evaluate(ExecContext engine) {
        QueryError.d();
    }

    final Column toColumn() {
        Column col = DataStoreModel.createColumn(
                columnName.toString(), dataType);

        // The default is kept as its SQL text rather than as a value.
        String def = (defaultValue == null) ? null : defaultValue.getSqlText();

        try {
            if (required == Boolean.TRUE)
                col.setRequired(true);

            if (autoIncrement == Boolean.TRUE)
                col.setAutoIncrement(true);

            if (def != null)
                col.setDefault(def);

            // ordinal is one-based and 0 means unset, so ordinal 3 becomes preferred ordinal 2.
            if (ordinal > 0)
                col.setPreferredOrdinal(ordinal - 1);

        } catch (DataSetException dbe) {
            // We are not going to check for exceptions at this point
        }

        return col;
    }

    Expr bindTo(ResolveContext ctx, int vt) {

        // Binding the data type supplies the type against which the default's type is checked.
        dataType.bindTo(ctx, -6);

        if (defaultValue != null) {
            ColumnType l = ctx.leftType();
            ColumnType r = ctx.rightType();

            // The default is bound with the declared type code, and a mismatch is reported with
            // both type descriptions.
            defaultValue.bindTo(ctx, l.typeCode);

            if (!l.isCompatibleWith(r))
                QueryError.a(position, l.describe(), r.describe());

            // Release the held type
            ctx.popTypes(1);
        }

        return this;
    }

    ResultExpr(int position, Identifier colName, DataTypeExpr dataType, Expr def,
        boolean notnull, Boolean isNullable, Boolean autoIncr, Identifier typeRef, int colPos
                ) {
        super(position);
        this.columnName = colName;
        this.dataType = dataType;
        this.defaultValue = def;
        // writeCode and toColumn read required and autoIncrement; nullable is stored as passed and
        // is not read by the code in this class.
        this.nullable = notnull;
        this.required = isNullable;
        this.autoIncrement = autoIncr;
        this.typeRef = typeRef;
        this.ordinal = colPos;
    }
}
