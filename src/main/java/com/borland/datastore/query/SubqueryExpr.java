/*
 * Scalar subquery inside an expression. Binding checks that the select has as many outputs as
 * there are parameters and seeds each parameter from its output; evaluation runs the query and
 * copies the first row into those parameters. The cursor is opened once and reused, being
 * re-executed and re-prepared on each evaluation. Evaluation is serialized on the state's lock
 * when one exists.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

/** Subquery, returns first row of the corresponding query
    as used in expressions, or NULL if query is empty */

class SubqueryExpr extends ParsedStatement {

    Expr[] exprs;
    TableDescriptor plan;
    Cursor cursor;

    @Override
    Expr[] children() {
        return exprs;
    }

    @Override
    void writeTo(CodeBuffer code, int flags) {
        plan.writeTo(code, flags);
    }

    private void runQuery(ExecContext context) {
        context.markTxStarted();
        Cursor c = null;
        context.state.setActive(true);
        if (cursor == null) { // first time
            context.state.setPlan(plan);
            plan.setBoundAt(-999);
            cursor = plan.openCursor(context, true);
        }
        context.state.execute(context, 1, null, 0);
        c = cursor.prepare();
        if (!c.first()) {
            for (int ii = 0; ii < plan.params.length; ii++) {
                plan.params[ii].getValueHolder().variant.setAssignedNull();
            }
        } else {
            // Values are copied by position, output ii into parameter ii, before checking for a
            // second row.
            for (int ii = 0; ii < plan.params.length; ii++) {
                plan.params[ii].getValueHolder().assign(c.getValue(ii));
            }
            if (c.next()) { // more than 1 row!?
                c.close();
                QueryError.subqueryRowCount(position);
            }
        }
        c.close();
    }

    @Override
    void evaluate(ExecContext context) {
        Object lock = context.state.getLock();
        if (lock != null) { // run under the state's lock when there is one
            synchronized (lock) {
                runQuery(context);
            }
        } else {
            runQuery(context);
        }
    }

    @Override
    Expr bindTo(ResolveContext resolver, int flags) {
        // The base binding runs first; the resolver is then marked as containing a subquery before
        // the select is bound.
        super.bindTo(resolver, flags);
        resolver.hasSubquery = true;
        plan.bindWith(resolver, false, false, -7);
        // Example: a select of two columns with three parameters raises a column count mismatch at
        // this expression's position.
        if (plan.outputs.length != plan.params.length) {
            QueryError.columnCountMismatch(position, plan.outputs.length, plan.params.length);
        }
        for (int ii = 0; ii < plan.params.length; ii++) {
            // Each parameter is seeded from the bound output's filter node value, so it holds a
            // value before any evaluation.
            plan.params[ii].getValueHolder().assign(plan.outputs[ii].getFilterNode().node.value, false);
        }
        return this;
    }

    SubqueryExpr(int pos, TableDescriptor select, ExprList params) {
        super(pos);
        this.plan = select;
        this.exprs = ExprList.toExprArray(params);
    }
}
