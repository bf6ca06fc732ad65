/*
 * Represents COALESCE over a list of operand expressions. writeCode emits the keyword and the
 * operands with a separator token between them. evaluate leaves the first non-null operand's value
 * in engine.current. bindTo resolves one common type across all operands. bindColumns, setBoundAt
 * and getChild forward to the operand array.
 */
package com.borland.datastore.query;

class CoalesceExpr extends Expr {

    Expr operands[];

    void writeCode(CodeBuffer buf, int precedence) {
        buf.append("COALESCE");
        buf.append(13);

        // The separator is written only before the second and later operands, so three operands
        // give op0, sep, op1, sep, op2.
        for (int i = 0; i < operands.length; i++) {
            if (i > 0)
                buf.append(11);
            operands[i].writeCode(buf, 0);
        }

        buf.append(14);
    }

    void evaluate(ExecContext engine) {

        // An empty operand list yields an assigned null.
        if (operands.length == 0) {
            engine.current.setAssignedNull();
        }
        else for (int i = 0; i < operands.length; i++) {
            // Each operand evaluates into engine.current, and the loop stops at the first non-null
            // value, so later operands are never evaluated. For (null, 5, 7) the loop stops at the
            // second operand, leaving 5. If every operand is null, the last one's null remains.
            operands[i].evaluate(engine);

            if (!engine.current.isNull())
                break;
        }
    }

    Expr bindTo(ResolveContext ctx, int vt) {

        // All operands are bound with the same -6 argument, and their combined flags become this
        // node's flags.
        this.flags = super.bindArray(operands, ctx, -6);

        // Resolves one type across all the operand types that binding placed in the context.
        ColumnType type = super.resolveRange(ctx, operands.length, null);

        // An unknown type code defaults to 4
        if (type.typeCode <= 1)
            type.typeCode = 4;

        // Removes the operand types from the context stack and merges the resolved type into the
        // entry that popTypes returns.
        ctx.popTypes(operands.length).mergeWith(type);

        return this;
    }

    /**
     * Reports a mismatch between two operands as query error 181, carrying both type codes.
     */
    void reportConflict(int index, ColumnType base,
        int index2, ColumnType col) {
        QueryError.a(position, 181, base.typeCode, col.typeCode);
    }

    void bindColumns(ResultColumn[] cols) {
        for (int i=0; i < operands.length; i++)
            operands[i].bindColumns(cols);
    }

    void setBoundAt(int depth) {
        for (int i=0; i < operands.length; i++)
            operands[i].setBoundAt(depth);
    }

    /**
     * Operand compatibility follows the comparison rules for operator code 27.
     */
    boolean isCompatible(ColumnType left, ColumnType right) {
        return ComparisonExpr.areComparable(27, left, right);
    }

    Expr getChild(int index) {
        // An index past the last operand returns null instead of throwing.
        return (index < operands.length) ? operands[index] : null;
    }

    int getChildCount() {
        return operands.length;
    }

    CoalesceExpr(int position, ExprList operands) {
        super(position);
        this.operands = ExprList.toExprArray(operands);
    }
}
