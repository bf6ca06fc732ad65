/*
 * Drops the table or view bound from a query node. bindTo checks the target and resolves its
 * range, and evaluate marks the transaction as started before asking the model to drop it with the
 * cascade flag.
 */
package com.borland.datastore.query;

class TableStatement extends ParsedStatement {

    private ColumnBinding target;
    private Boolean cascade;

    void writeCode(CodeBuffer buf, int precedence) {
        QueryError.d();
    }

    void evaluate(ExecContext engine) {
        // The transaction is marked as started before the table is dropped; cascade may be null.
        engine.markTxStarted();

        engine.model.dropTable(engine, target, cascade);
    }

    Expr bindTo(ResolveContext ctx, int depth) {
        ctx.model.checkTableOrView(position, ctx.context, target, false);

        resolveRange(ctx, target.tableIndex, target.tableName);

        return this;
    }

    TableStatement(int position, QueryNode identifier, Boolean cascade) {
        super(position);
        this.target = identifier.getBinding();
        this.cascade = cascade;
    }
}
