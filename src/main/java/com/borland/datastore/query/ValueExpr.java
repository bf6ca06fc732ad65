/*
 * Evaluates its single operand and normalizes the value in place through ValueComparator. Optimize
 * raises an error unless the context accepts -4, then adopts the operand's data type.
 */
package com.borland.datastore.query;

class ValueExpr extends SingleChildExpr {
	void evaluate(ExecContext ctx) {
		operand.evaluate(ctx);
		ValueComparator.normalize(ctx.current);
	}

	Expr optimize(ResolveContext ctx, int flags) {
		ColumnType at = ctx.currentType();
		operand = operand.optimize(ctx, -4);
		if (!ctx.accepts(-4)) {
			QueryError.invalidOperand(pos, op, at);
		}
		dataType = at.dataType;
		return this;
	}
	
	ValueExpr(int pos, Expr arg) {
		super(pos, 151, arg);
	}
}
