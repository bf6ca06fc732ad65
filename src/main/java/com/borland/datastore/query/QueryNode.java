/*
 * Base for query nodes that can appear as a scalar subquery inside an expression. bindTo clears
 * the cached value, records a dependency and calls bindWith. bindWith enters the resolve context,
 * lets the subclass bind its children, marks volatile nodes and takes the expression type from the
 * single result column. evaluate opens the subclass cursor once, reads at most one row into
 * engine.current, and caches that value unless the node is volatile. prepareEval clears the cached
 * value and resolveTypes discards the cursor.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Variant;

import java.util.Vector;

abstract class QueryNode extends Expr {
    Identifier args[];
    Identifier nameRef;
    Identifier typeRef;

    Cursor subCursor;
    Variant value;
    ColumnBinding source;
    boolean cached;

    private Expr parent;

    /**
     * Writes nothing without a name reference. args[0] is written unconditionally, so a non-null
     * args array must hold at least one identifier.
     */
    void emitRef(CodeBuffer buf) {
        if (nameRef != null) {
            buf.append(59);
            buf.append(nameRef);
            if (args != null) {
                buf.append(13);
                buf.append(args[0]);
                for (int i=1; i < args.length; i++) {
                    buf.append(11);
                    buf.append(args[i]);
                }
                buf.append(14);
            }
        }
    }

    QueryNode getPlan() {
        return this;
    }

    abstract int columnCount();

    abstract Identifier refType();

    abstract ColumnSet toOperand();

    abstract void bindChildren(ResolveContext ctx, int depth);

    abstract Cursor openCursor(ExecContext engine, boolean aggreg);


    /**
     * A null array is ignored, but every element of a non-null array must be non-null.
     */
    static final void releaseAll(QueryNode[] nodes) {
        if (nodes != null) {
            for (int i=0; i < nodes.length; i++)
                nodes[i].release();
        }
    }

    void release() {

    }

    void collectOperands(Vector cols, Vector acols) {
        cols.addElement(toOperand());
    }

    boolean isConstant() {
        return false;
    }

    void reset2() {

    }

    void setArgs(Expr[] args) {

    }

    boolean isAggregate() {
        return false;
    }

    boolean isNullable2() {
        return false;
    }

    boolean isJoinable() {
        return false;
    }

    Expr bindAsExpr(ResolveContext ctx) {
        // Not supported for this node

        QueryError.d();
        return null;
    }

    TableObj getTable() {
        return null;
    }

    void addOrder(ColumnExpr order) {
        return;
    }

    /**
     * The parent is set only while a child query binds inside bindWith; the column's table flags
     * are then merged into the parent's flags.
     */
    void adjustSlot(ColumnExpr col) {
        if (parent != null) {
            parent.flags = ColumnType.mergeFlags(parent.flags,
                ColumnType.tableFlags(col.column.flags));
        }
    }

    void failUnsupported(JoinFilter j) {
        QueryError.b(j.getPosition());
    }

    void resolveTypes() {
        // Discard the cursor that was opened, if any
        if (subCursor != null) {
            subCursor.discard();
            subCursor = null;
        }
    }

    void prepareEval() {
        // Clear any cached result
        this.value = null;
    }

    void evaluate(ExecContext engine) {

        // If we have no cached value, we must perform
        // the calculation. If the node is volatile,
        // we perform it again and don't keep
        // the results behind

        boolean repeat = (flags & 0x40000000) != 0;

        // bindWith sets bit 0x40000000 when the context reports something volatile.
        if (repeat || value == null) {
            // pushAgg is paired with the popAgg that follows the cursor being closed.
            engine.pushAgg();

            // The cursor is opened lazily and reused on later evaluations until resolveTypes or a
            // multi-row error discards it.
            if (subCursor == null)
                subCursor = this.openCursor(engine, true);

            Cursor cursor = subCursor.prepare();

            try {
                // A subquery with no rows yields an assigned null.
                if (!cursor.first())
                    engine.current.setAssignedNull();
                else {
                    engine.current.setVariant(cursor.getValue(0));
                    // The value is pushed while the next row is probed, and popValues(1) removes
                    // it again.
                    engine.pushValue();

                    // More than one row is an error
                    if (cursor.next()) {
                        // On a second row the cursor is closed, discarded and dropped, so the next
                        // evaluation reopens it before error w is reported.
                        cursor.close();
                        subCursor.discard();
                        subCursor = null;
                        QueryError.w(position);
                    }

                    engine.popValues(1);
                }

            } finally {
                cursor.close();
            }

            engine.popAgg();

            // Only non-volatile results are copied into value, and later calls replay that copy.
            if (!repeat) {
                value = new Variant();
                value.setVariant(engine.current);
            }
        } else {
            engine.current.setVariant(value);
        }
    }

    boolean isDeterministic2() {
        return false;
    }

    QueryNode bindWith(ResolveContext ctx, boolean autoNode, boolean asExpr, int op) {

        // The current target node gets this node as its parent while the children bind, so
        // adjustSlot can pass table flags up; the link is cleared after leave.
        if (autoNode && ctx.current != null && ctx.current.target != null) {
            ((QueryNode)ctx.current.target).parent = this;
        }

        // Flags are reset to a fixed base value on every bind, which drops any flags from an
        // earlier bind.
        this.flags = 268435456;

        // Bind itself as an expression
        ctx.enter(this, op);

        this.bindChildren(ctx, op);

        if (ctx.hasVolatile())
            this.flags |= 0x48000000;

        ctx.leave(this, op);

        if (autoNode && ctx.current != null && ctx.current.target != null) {
            ((QueryNode)ctx.current.target).parent = null;
        }

        // The left type gives the base type of the expression
        ColumnType type = ctx.leftType();

        if (asExpr) {
            ColumnSet s = toOperand();
            // Scalar use needs exactly one column; a two-column select, for example, is reported
            // with error x.
            if (s.columns.length != 1) {
                // Only a single column is allowed here
                QueryError.x(position);
            }
            type.setFrom(s.columns[0].typeInfo);
        }

        // The expression type carries the node's final flags, including the volatile bits.
        type.flags = this.flags;

        return this;
    }

    Expr bindTo(ResolveContext ctx, int op) {

        // Clear the cached value
        this.value = null;

        ctx.dependencies.addDependency(ctx.context, this);

        return bindWith(ctx, true, true, op);
    }

    void setTypeRef(Identifier id) {
        this.typeRef = id;
    }

    void setRefs(Identifier typeRef, Identifier nameRef, Identifier[] args) {
        this.typeRef = typeRef;
        this.nameRef = nameRef;

        // A null args argument keeps the existing arguments.
        if (args != null)
            this.args = args;
    }

    QueryNode(int position) {
        super(position);
    }
}
