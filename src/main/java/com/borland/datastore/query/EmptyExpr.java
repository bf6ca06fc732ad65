package com.borland.datastore.query;

/**
 * Placeholder for an absent optional expression.
 *
 */
class EmptyExpr extends LeafNode {

    void generate(CodeBuffer buf, int clientTypes) {
      // An absent expression writes only its marker op, and evaluating it leaves ctx.current
      // unchanged.
      buf.appendOp(12);
    }

    void evaluate(ExecContext ctx) {
    }

    EmptyExpr() { super(0); }
}
