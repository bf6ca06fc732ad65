/*
 * Implements an IS NULL test: the operand is evaluated, then engine.current is replaced by a
 * boolean telling whether its value was null.
 */
package com.borland.datastore.query;

class IsNullExpr extends SingleChildExpr {

    void writeCode(CodeBuffer buf, int precedence) {
        writeCodeBranch(buf, precedence, 9);

        operand.writeCode(buf, 9);
        buf.append(81);
        buf.append(52);

        writeCodeBranchEnd(buf, precedence, 9);
    }

    void evaluate(ExecContext engine) {
        operand.evaluate(engine);

        engine.current.setBoolean(engine.current.isNull());
    }

    Expr bindTo(ResolveContext ctx, int vt) {
        operand.bindTo(ctx, -6);
        ColumnType type = ctx.leftType();
        // The result type is set to code 11, whatever the operand's type.
        type.setType(11);
        flags = type.flags;
        return this;
    }

    IsNullExpr(int position, Expr expr) {
        super(position, 81, expr);
    }
}
