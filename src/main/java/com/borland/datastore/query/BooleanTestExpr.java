/*
 * Wraps one operand and turns its value into a boolean test chosen by the op code. Optimize fails
 * through QueryError unless the resolve context accepts type 11. Binding and level propagation
 * pass straight to the operand, which is also the only child.
 */
package com.borland.datastore.query;

class BooleanTestExpr extends Expr {
	private Expr operand;
	private int op;
	
	void write(CodeBuffer cb, int level) {
		writePrefix(cb, level, 8);
		operand.write(cb, 8);
		cb.append(81);
		cb.append(op);
		writeSuffix(cb, level, 8);
	}

	void evaluate(ExecContext ctx) {
		operand.evaluate(ctx);
		// Each case overwrites ctx.current, so a null operand yields false for ops 53 and 54 but
		// true for 82; any other op leaves the operand's value as it is.
		switch (op) {
			case 53:
				ctx.current.setBoolean((!ctx.current.isNull() && ctx.current.getBoolean()));
				break;
			case 54:
				ctx.current.setBoolean((!ctx.current.isNull() && !ctx.current.getBoolean()));
				break;
			case 82:
				ctx.current.setBoolean(ctx.current.isNull());
				break;
		}
	}
	
	Expr optimize(ResolveContext ctx, int flags) {
		operand = operand.optimize(ctx, -6);
		ColumnType at = ctx.currentType();
		if (!ctx.accepts(11)) {
			QueryError.invalidTest(pos, 81, op, at);
		}
		dataType = at.dataType;
		return this;
	}
	
	BooleanTestExpr(int pos, Expr arg, int test) {
		super(pos);
		operand = arg;
		op = test;
	}
	
	void bindInputs(ResultColumn[] inputs) {
		operand.bindInputs(inputs);
	}
	
	void propagateLevel(int level) {
		operand.propagateLevel(level);
	}
	
	Expr getChild(int index) {
		return index == 0 ? operand : null;
	}
	
	int getChildCount() {
		return 1;
	}
}
