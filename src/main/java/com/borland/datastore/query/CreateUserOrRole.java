/*
 * Creates a user or role at run time from an optional password expression. At bind time it checks
 * that the password is compatible with type 16 and takes locks that depend on ifNotExists.
 */
package com.borland.datastore.query;

/**
 * Statement creating a user or a role.
 */
class CreateUserOrRole extends ParsedStatement {
    IndexKey userName;
    Expr passwordExpr;
    boolean ifNotExists;

    Expr[] children;
    void writeCode(CodeBuffer buf, int priority) {
        QueryError.notSupported();
    }

    void evaluate(AccessContext tx) {
        tx.markTxStarted();

        if (passwordExpr != null) {
            passwordExpr.evaluate(tx);
        }
        else {
            tx.current.setAssignedNull();
        }
        // With no password expression the current value was forced to null, so this test passes a
        // null password to createUserOrRole.
        String pass = (!tx.current.isNull()) ? tx.current.getString() : null;
        ((StoreAccess) tx).sqlHelp.createUserOrRole(userName.toString(), pass, ifNotExists);
    }

    Expr bindTo(ResolveContext eval, int priority) {
        if (passwordExpr != null) {
            passwordExpr.bindTo(eval, 16);
            if (!eval.isCompatible(16)) {
                QueryError.incompatibleType(position, 83, 165, eval.top().type, 16);
            }
        }
        // Without ifNotExists every object is locked through lockAll; with it, only object id -2L
        // is locked, with argument 128.
        if (!ifNotExists) {
            lockAll(eval);
        }
        else {
            eval.lockObject(-2L, null, 128);
        }
        return this;
    }

    Expr[] children() {
        return children;
    }

    CreateUserOrRole(int position, IndexKey userName, Expr password, boolean ifNotExists, ExprList children) {
        super(position);
        this.userName = userName;
        this.passwordExpr = password;
        this.ifNotExists = ifNotExists;
        this.children = ExprList.toExprArray(children);
    }
}
