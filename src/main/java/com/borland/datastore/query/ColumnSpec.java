/*
 * Abstract expression node for a column reference that wraps one child expression; binding and
 * bound-position marking are forwarded to that child, while subclasses supply the column, operand
 * type, description text and the child itself.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

abstract class ColumnSpec extends Expr {

    abstract Column getColumn();

    abstract ColumnType getOperandType();

    abstract String describe(int groupFlags);

    abstract Expr getChild();

    ColumnSpec getDistinctNode() {
        return this;
    }

    void bindColumns(ResultColumn[] columns) {
        Expr child = getChild();
        child.bindColumns(columns);
    }

    void setBoundAt(int flags) {
        Expr child = getChild();
        if (child != null) {
            child.setBoundAt(flags);
        }
    }

    ColumnSpec(int pos) {
        super(pos);
    }
}
