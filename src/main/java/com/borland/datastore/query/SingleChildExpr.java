package com.borland.datastore.query;

/**
 * Expression with a single child.
 */
abstract class SingleChildExpr extends Expr {

    Expr operand;
    int operator;


    /**
     * Writes the operator in prefix form, with parentheses where the priority requires them.
     */
    void writeCodeBranch(CodeBuffer buf, int priority, int requiredPriority) {

        // The operand is written with the required priority rather than the caller's.
        emitLessCheck(buf, priority, requiredPriority);
        buf.appendToken(operator);
        operand.writeCode(buf, requiredPriority);
        emitGreaterCheck(buf, priority, requiredPriority);
    }
    
    /**
     * Writes the operator in function call form.
     */
    void writeCode(CodeBuffer buf, int priority) {

        buf.appendToken(operator);
        buf.appendToken(13);
        // The operand is written with priority 0 between tokens 13 and 14.
        operand.writeCode(buf, 0);
        buf.appendToken(14);
    }

    void bindColumns(ParamColumn[] columns) {
        operand.bindColumns(columns);
    }
    
    void setBoundAt(int parentLevel) {
        operand.setBoundAt(parentLevel);
    }
    
    Expr getChild(int i) {
        // Any index other than 0 yields null.
        return i == 0 ? operand : null;
    }

    int getChildCount() {
        return 1;
    }

    SingleChildExpr(final int position, final int operator, Expr operand) {
        super(position);
        this.operator = operator;
        this.operand = operand;
    }
}
