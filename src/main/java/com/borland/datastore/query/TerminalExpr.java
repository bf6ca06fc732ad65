/*
 * Statement that writes one fixed code and ends execution when evaluated.
 */
package com.borland.datastore.query;

class TerminalExpr extends ParsedStatement {

	void write(CodeBuffer cb, int level) {
		cb.append(157);
	}

	void evaluate(ExecContext ctx) {
		ctx.terminate();
	}

	TerminalExpr(int pos) {
		super(pos);
	}	
}
