/*
 * A statement holding expressions that are sorted by result name once, during optimize. Each
 * evaluation starts a row and adds every expression's value to ctx.model in that order. Writing it
 * is not supported.
 */
package com.borland.datastore.query;

class SortedExprList extends ParsedStatement {

	void write(CodeBuffer cb, int level) {
		QueryError.notSupported();
	}

	private boolean sorted;
	private Expr[] exprs;
	
	void evaluate(ExecContext ctx) {
		ctx.beginRow();
		for (int i = 0; i < exprs.length; i++) {
			ctx.model.addValue(exprs[i].asResult().evaluateValue(ctx));
		}
	}
	
	Expr optimize(ResolveContext ctx, int flags) {
		super.optimize(ctx, flags);
		sortExprs();
		return this;
	}
	
	SortedExprList(int pos, ExprList exprs) {
		super(pos);
		SortedExprList.this.exprs = ExprList.exprArrayOf(exprs);
	}
	
	/**
	 * Insertion sort by name, done only once.
	 * */
	private final void sortExprs() {
		if (!sorted) {
			sorted = true; 
			for (int i = 1; i < exprs.length; i++) {
				int k = i;
				// Strict less-than stops on equal names, so ties keep their original order.
				while (k > 0 && exprs[k].asResult().name.toString().compareTo(exprs[k - 1].asResult().name.toString()) < 0) {
					Expr tmp = exprs[k];
					exprs[k] = exprs[k - 1];
					exprs[k - 1] = tmp;
					k--;
				}
			}
		}
	}	
}
