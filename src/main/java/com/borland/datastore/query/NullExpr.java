/*
 * Represents a null value. It writes token 0x34, evaluates to an assigned null, and binds by
 * setting the top slot with set(1, 0).
 */
package com.borland.datastore.query;

/**
 * Null expression node.
 */
class NullExpr extends Expr {

    void writeCode(CodeBuffer buf, int priority) {
        buf.appendToken(0x34);
    }

    void evaluate(AccessContext tx) {
        tx.current.setAssignedNull();
    }

    Expr bindTo(ResolveContext eval, int priority) {
        eval.top().set(1, 0);
        return this;
    }

    NullExpr(final int position) {
        super(position);
    }
}
