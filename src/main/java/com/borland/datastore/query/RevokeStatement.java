/*
 * Executes REVOKE. evaluate marks the transaction as started, then passes the inherited privilege
 * fields, the target's table and schema text, and the cascade flag to the SQL helper's revoke.
 * writeCode does not produce text; it calls QueryError.d.
 */
package com.borland.datastore.query;

/**
 * Revokes privileges; takes the same arguments as its
 * parent statement plus a CASCADE flag.
 */
class RevokeStatement extends PrivilegeStatement {

    private Boolean cascade;

    void writeCode(CodeBuffer buf, int precedence) {
        QueryError.d();
    }

    void evaluate(ExecContext engine) {
        engine.markTxStarted();

        // Without a target, both the table text and the schema text are null.
        String tableText = target != null ? Identifier.toString(target.tableIndex) : null;
        String schemaText = target != null ? Identifier.toString(target.schemaName) : null;

        ((QueryState)engine).sqlHelp.revoke(objectType, objectFlag, columnList,
                tableList, privilegeList, tableText, schemaText, immediate, userList, fromList, super.all, cascade);
    }

    RevokeStatement(int position, int object, boolean oi, ValueList columns,
                ValueList tables, ValueList tra, ColumnBinding trg,
                int immed, ValueList users, ValueList fromm,
                Boolean all, Boolean cas) {
            super(position, object, oi, columns, tables, tra, trg,
                    immed, users, fromm, all);
        this.cascade = cas;
    }
}
