/*
 * Uppercases its single operand with the context's locale, leaving null values untouched; binding
 * requires the operand to resolve with flag 16 and marks the result with it.
 */
package com.borland.datastore.query;

class UpperCaseExpr extends SingleChildExpr {

    @Override
    void evaluate(ExecContext context) {
        operand.evaluate(context);
        if (!context.current.isNull()) {
            context.current.setString(context.current.getString().toUpperCase(context.locale));
        }
    }

    @Override
    Expr bindTo(ResolveContext resolver, int flags) {
        ColumnType ti = resolver.getTypeInfo();
        operand = operand.bindTo(resolver, 16);
        if (!resolver.hasFlag(16)) {
            QueryError.typeMismatch(position, operator, ti);
        }
        ti.addFlag(16);
        // The node's flags take the resolver's type code after flag 16 has been added.
        this.flags = ti.typeCode;
        return this;
    }

    UpperCaseExpr(int pos, Expr operand) {
        super(pos, 69, operand);
    }
}
