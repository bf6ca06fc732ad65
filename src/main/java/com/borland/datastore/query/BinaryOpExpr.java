/*
 * Binds, evaluates and writes back a two-operand arithmetic node whose operator code 30, 31, 32 or
 * 33 selects add, subtract, multiply or divide in TypeCoercer. bindTo derives the result type from
 * the operand types through one of four resolvers. When the result type is 16, bindTo replaces the
 * node with a concatenation expression. resolveRange and resolveCompare set typeMatched, which
 * later makes evaluate use the temporal add and subtract routines. evaluate stops with a null
 * result as soon as either operand is null.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * Binary arithmetic operator expression node.
 */
class BinaryOpExpr extends ExprNode {

    // set when the operands are resolved by resolveRange() or resolveCompare()
    private boolean typeMatched;

    void writeCode(CodeBuffer buf, int priority) {
        // operators 32 and 33 bind stronger; the right operand of 31 and 33 needs a higher priority:
        int p = (operator != 32 && operator != 33) ? 10 : 11;
        // For example, for 31 p is 10 and cp is 11, so a nested right-hand node asking for 10 is
        // written under the stricter 11 while an equal left-hand node is not.
        int cp = (operator != 31 && operator != 33) ? p : p + 1;

        emitLessCheck(buf, priority, p);
        left.writeCode(buf, p);
        buf.appendToken(operator);
        right.writeCode(buf, cp);
        emitGreaterCheck(buf, priority, p);
    }

    void evaluate(AccessContext tx) {
        Variant result = tx.current;

        left.evaluate(tx);
        // A null left operand ends evaluation with that null as the result, and the right operand
        // is then never evaluated.
        if (result.isNull()) {
            return;
        }
        Variant right = tx.pushValue();
        this.right.evaluate(tx);

        // A null right operand makes the code pop the pushed slot and set it to unassigned null,
        // then return without doing any arithmetic.
        if (right.isNull()){
            tx.popValues(1).setUnassignedNull();
            return;
        }

        Variant user = tx.popValues(1);

        // Only codes 30 to 33 are handled; any other operator code leaves the values as they are.
        switch (operator) {
        case 30:
            // typeMatched is only set when binding went through resolveRange or resolveCompare, so
            // only those paths lead to the temporal routine.
            if (typeMatched) {
                TypeCoercer.addTemporal(position, result, right, user);
            }
            else {
                TypeCoercer.add(position, result, right, user);
            }
            break;
        case 31:
            if (typeMatched) {
                TypeCoercer.subtractTemporal(position, result, right, user);
            }
            else {
                TypeCoercer.subtract(position, result, right, user);
            }
            break;
        case 32:
            TypeCoercer.multiply(position, result, right, user);
            break;
        case 33:
            TypeCoercer.divide(position, result, right, user);
            break;
        }
    }

    /**
     * left, right and col are the slots eval hands out at top, after the left binding and after
     * the right binding; each operand is bound with -6, and pop(2) later yields the slot that
     * receives the final type.
     */
    Expr bindTo(ResolveContext eval, int priority) {
        ColumnType left = eval.top();
        this.left = this.left.bindTo(eval, -6);
        ColumnType right = eval.next();
        this.right = this.right.bindTo(eval, -6);
        ColumnType col = eval.next();

        boolean found;

        // both operand types are known:
        if (left.kind != -1 && right.kind != -1) {
            // Numeric pairs go to resolveTypes for every operator, but non-numeric pairs are only
            // accepted for 30 and 31. Multiplying or dividing them therefore leaves found false.
            if (left.isNumeric() && right.isNumeric()) {
                found = resolveTypes(left, right, col);
            }
            else if (operator == 30) {
                found = resolveRange(left, right, col);
            }
            else if (operator == 31) {
                found = resolveCompare(left, right, col);
            }
            else {
                found = false;
            }
        }
        else {
            // at least one operand type is still open:
            found = resolveOperands(eval, left, right, col);
        }

        if (!found) {
            QueryError.invalidOperands(position, operator, left, right);
        }

        ColumnType ok = eval.pop(2);
        // string results are computed by an expression of their own:
        if (col.type == 16) {
            // When a resolver set col.type to 16, as resolveRange does for two kind-16 operands
            // under 30, the concat expression is bound at the caller's priority and returned in
            // place of this node.
            Expr call = eval.factory.createConcat(position, this.left, this.right);
            call.bindTo(eval, priority);
            return call;
        }
        // Otherwise the merged operand flags are stored both on the node and in col, before col is
        // copied into the popped result slot.
        flags = col.flags = ColumnType.mergeFlags(left.flags, right.flags);
        ok.copyFrom(col);
        return this;
    }

    /**
     * When both operands have kind -3, the larger type code wins and the scale follows the
     * operator: with scales 2 and 3, 30 or 31 give 3, 32 gives 5, and 33 always gives 15. Any
     * other numeric pair yields kind -4 with scale 0, and type 6 only if both are type 6, else 7.
     * The method always reports found.
     */
    private boolean resolveTypes(final ColumnType left, final ColumnType right, final ColumnType col) {
        boolean found;

        if (left.kind == -3 && right.kind == -3) {
            col.kind = -3;
            col.type = Math.max(left.type, right.type);
            switch (operator) {
            case 30:
            case 31:
                col.scale = Math.max(left.scale, right.scale);
                break;
            case 32:
                col.scale = left.scale + right.scale;
                break;
            case 33:
                col.scale = 15;
                break;
            }
        }
        else {
            col.type = left.type == 6 && right.type == 6 ? 6 : 7;
            col.kind = -4;
            col.scale = 0;
        }
        found = true;
        return found;
    }

    /**
     * Used for 31 on non-numeric operands. Two kind -5 operands of equal type give kind -3, with
     * type 10 scale 6 for type 15 and type 5 scale 0 otherwise. A kind -5 left with a kind -3
     * right keeps the left type with kind -5. typeMatched is set even when this returns false.
     */
    private boolean resolveCompare(final ColumnType left, final ColumnType right, final ColumnType col) {
        boolean found;
        typeMatched = true;
        if (left.kind == -5 && left.type == right.type) {
            col.kind = -3;
            if (left.type == 15) {
                col.type = 10;
                col.scale = 6;
            }
            else {
                col.type = 5;
                col.scale = 0;
            }
            found = true;
        }
        else if (left.kind == -5 && right.kind == -3) {
            col.kind = -5;
            col.type = left.type;
            col.scale = 0;
            found = true;
        }
        else {
            found = false;
        }
        return found;
    }

    /**
     * Used for 30 on non-numeric operands. The kind -5/-3 pair is accepted in either order, and
     * the result keeps the kind -5 operand's type. Two kind-16 operands give type 16, which bindTo
     * turns into a concatenation. Like resolveCompare, it sets typeMatched before checking.
     */
    private boolean resolveRange(final ColumnType left, final ColumnType right, final ColumnType col) {
        boolean found;
        typeMatched = true;
        if (left.kind == -5 && right.kind == -3) {
            col.kind = -5;
            col.type = left.type;
            col.scale = 0;
            found = true;
        }
        else if (left.kind == -3 && right.kind == -5) {
            col.kind = -5;
            col.type = right.type;
            col.scale = 0;
            found = true;
        }
        else if (left.kind == 16 && right.kind == 16) {
            col.kind = 16;
            col.type = 16;
            col.scale = 0;
            found = true;
        }
        else {
            found = false;
        }
        return found;
    }

    /**
     * An open operand is bound again with a target taken from the other side, and col follows the
     * other side. Two open operands are both bound with -4 and give type 2, kind -3. An open
     * operand next to a numeric one is bound with -4 and copies that operand's type, kind and
     * scale.
     */
    private boolean resolveOperands(final ResolveContext eval, final ColumnType left, final ColumnType right, final ColumnType col) {
        boolean found;
        // the open operand takes a type from the other one
        if (left.kind == -1 && right.kind == -1) {
            this.left = this.left.bindTo(eval, -4);
            this.right = this.right.bindTo(eval, -4);
            col.type = 2;
            col.kind = -3;
            found = true;
        }
        else if (left.kind == -1) {
            if (right.isNumeric()) {
                this.left = this.left.bindTo(eval, -4);
                col.type = right.type;
                col.kind = right.kind;
                col.scale = right.scale;
                found = true;
            }
            else if (right.kind == -5) {
                switch (operator) {
                case 30:
                    // Under 30 the open operand is bound with -3, matching the kind -3/-5 pairing
                    // that resolveRange accepts, and the result keeps the kind -5 operand's type.
                    this.left = this.left.bindTo(eval, -3);
                    col.type = right.type;
                    col.kind = -5;
                    col.scale = 0;
                    found = true;
                    break;
                case 31:
                    // The open left operand is bound to the right's own type, so
                    // resolveCompare(right, right, col) takes its equal-type branch; for example,
                    // right type 15 yields kind -3, type 10, scale 6.
                    this.left = this.left.bindTo(eval, right.type);
                    resolveCompare(right, right, col);
                    found = true;
                    break;
                default:
                    found = false;
                }
            }
            else if (right.kind == 16 && operator == 30) {
                // Next to a kind-16 operand under 30, the open operand is not rebound, and col
                // gets type 16, which bindTo later turns into a concatenation.
                col.kind = 16;
                col.type = 16;
                col.scale = 0;
                found = true;
            }
            else {
                found = false;
            }
        }
        else if (right.kind == -1) {
            // This branch mirrors the one above with the roles of left and right swapped.
            if (left.isNumeric()) {
                this.right = this.right.bindTo(eval, -4);
                col.type = left.type;
                col.kind = left.kind;
                col.scale = left.scale;
                found = true;
            }
            else if (left.kind == -5) {
                switch (operator) {
                case 30:
                    this.right = this.right.bindTo(eval, -3);
                    col.type = left.type;
                    col.kind = -5;
                    col.scale = 0;
                    found = true;
                    break;
                case 31:
                    this.right = this.right.bindTo(eval, left.type);
                    resolveCompare(left, left, col);
                    found = true;
                    break;
                default:
                    found = false;
                }
            }
            else if (left.kind == 16 && operator == 30) {
                col.kind = 16;
                col.type = 16;
                col.scale = 0;
                found = true;
            }
            else {
                found = false;
            }
        }
        else {
            found = false;
        }
        return found;
    }

    BinaryOpExpr(final int position, final int operator, Expr left, Expr right) {
        super(position, operator, left, right);
    }
}
