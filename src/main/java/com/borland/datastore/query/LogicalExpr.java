/*
 * Implements three-valued AND. bindTo binds both operands with 11 and requires both to be
 * compatible with it. evaluate skips the right operand when the left one is false and not null.
 */
package com.borland.datastore.query;

/**
 * Logical AND expression.
 */
class LogicalExpr
        extends ExprNode
{

    LogicalExpr getRowSource()
    {
        return this;
    }

    void writeCode(CodeBuffer buf, int priority) {
        writeCodeBranch(buf, priority, 5);
    }
    
    /**
     * Traces: false AND x stays false without evaluating x; true AND x yields x; null AND true is
     * turned into null; null AND false stays false.
     */
    void evaluate(AccessContext tx)
    {
        left.evaluate(tx);
        boolean isLeftNull = tx.current.isNull();

        // the right operand only matters if the left one is true or null
        if (tx.current.getBoolean() || isLeftNull)
        {
            right.evaluate(tx);
            if (tx.current.getBoolean() && isLeftNull)
            {
                tx.current.setAssignedNull();
            }
        }
    }

    void accept(ExprVisitor visitor) {
        left.accept(visitor);
        right.accept(visitor);
    }
    
    Expr bindTo(ResolveContext eval, int priority)
    {
        ColumnType left = eval.top();
        this.left = this.left.bindTo(eval, 11);
        ColumnType right = eval.next();
        this.right = this.right.bindTo(eval, 11);

        if (!eval.areCompatible(11, 11))
        {
            QueryError.invalidOperands(position, operator, left, right);
        }

        // The slot returned by pop(1) is combined with the right operand's slot and then coerced
        // to 11 to hold the result type.
        ColumnType col = eval.pop(1);
        col.combine(right);
        col.coerce(11);

        flags = col.flags;

        return this;
    }

   
    boolean checkLeftNullable(Expr param) {
        return param.isParameter();
    }

    boolean checkRightNullable(Expr param) {
        return param.isOuterRef();
    }


    LogicalExpr(final int position, Expr left, Expr right)
    {
        super(position, 23, left, right);
    }
}
