/*
 * Concatenates two operands as text. bind checks that both operands resolve to type code 16 and
 * gives the result that type. evaluate runs the left operand and then the right one, and both
 * write into the context's shared current value.
 */
package com.borland.datastore.query;

class ConcatExpr extends ExprNode {
    void generateSql(CodeBuffer buffer, int flags) {
        this.generateBinarySql(buffer, flags, 13);
    }

    // A null operand leaves the result null.
    void evaluate(ExecContext context) {
        this.left.evaluate(context);
        if (!context.current.isNull()) {
            // The left text has to be copied out first, because evaluating the right operand
            // overwrites the same context.current value.
            String leftText = context.current.getString();
            this.right.evaluate(context);
            // With a null right operand the return leaves context.current null, so the result is
            // null.
            if (context.current.isNull()) {
                return;
            }

            context.current.setString(String.valueOf(String.valueOf(leftText)).concat(String.valueOf(String.valueOf(context.current.getString()))));
        }

    }

    Expr bind(ResolveContext context, int expectedType) {
        // Each operand gets its own type slot before it is bound, so the check below can compare
        // both resolved types.
        ColumnType leftType = context.typeSlot();
        this.left = this.left.bind(context, 16);
        ColumnType rightType = context.nextTypeSlot();
        this.right = this.right.bind(context, 16);
        if (!context.hasTypes(16, 16)) {
            QueryError.operandTypeMismatch(position, opCode, leftType, rightType);
        }

        // One slot is popped, and the remaining result slot takes in the right operand's type and
        // is then set to type 16 for the whole expression.
        ColumnType resultType = context.popTypes(1);
        resultType.combine(rightType);
        resultType.setDataType(16);
        ((Expr) this).dataType = resultType.dataType;
        return this;
    }

    ConcatExpr(int position, Expr left, Expr right) {
        super(position, 34, left, right);
    }
}
