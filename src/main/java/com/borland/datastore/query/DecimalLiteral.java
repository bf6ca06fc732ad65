/*
 * Constant decimal value in an expression tree, written out as its string form for both code and
 * SQL text and copied into the context's current value when evaluated.
 */
package com.borland.datastore.query;

import java.math.BigDecimal;

class DecimalLiteral extends Expr {
    private BigDecimal value;

    @Override
    void writeTo(CodeBuffer code, int flags) {
        code.append(value.toString());
    }

    @Override
    String getSqlText() {
        return value.toString();
    }

    @Override
    void evaluate(ExecContext context) {
        context.current.setBigDecimal(value);
    }

    @Override
    Expr bindTo(ResolveContext resolver, int flags) {
        ColumnType ti = resolver.getTypeInfo();
        // Passes 10, 0 and the literal's own scale, so a literal 3.25 reports scale 2.
        ti.setDecimal(10, 0, value.scale());
        return this;
    }

    DecimalLiteral(int pos, BigDecimal value) {
        super(pos);
        this.value = value;
    }
}
