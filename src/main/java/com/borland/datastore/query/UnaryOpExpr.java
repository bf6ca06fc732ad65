/*
 * Represents a prefix operator written at priority 12 around its operand. The operand is bound
 * with -4 and checked for compatibility with it.
 */
package com.borland.datastore.query;

/**
 * Unary operator expression.
 */
class UnaryOpExpr
        extends SingleChildExpr {

    void writeCode(CodeBuffer buf, int priority) {
        emitLessCheck(buf, priority, 12);
        buf.appendToken(operator);
        operand.writeCode(buf, 12);
        emitGreaterCheck(buf, priority, 12);
    }

    void evaluate(AccessContext tx) {
        operand.evaluate(tx);
        // Only operator 31 changes the value, negating it in place; any other operator passes the
        // operand's value through.
        if (operator == 31) {
            TypeCoercer.negate(tx.current);
        }
    }

    Expr bindTo(ResolveContext eval, int priority) {
        operand = operand.bindTo(eval, -4);
        ColumnType col = eval.top();
        if (!eval.isCompatible(-4)) {
            QueryError.invalidOperand(position, operator, col);
        }
        flags = col.flags;
        return this;
    }

    UnaryOpExpr(final int position, final int operator, Expr operand) {
        super(position, operator, operand);
    }
}
