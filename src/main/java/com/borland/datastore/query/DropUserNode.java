/*
 * Statement node that, when executed, marks the transaction as started and asks the query state's
 * SQL helper to drop the named user or role, passing the if-exists flag and a cascade choice that
 * may be null.
 */
package com.borland.datastore.query;

class DropUserNode extends StatementNode {
  Identifier userName;
  boolean ifExists;
  Boolean cascade;

  void emitCode(CodeBuffer buffer, int precedence) {
    QueryError.internalError();
  }

  void execute(ExecContext context) {
    context.markTxStarted();
    ((QueryState)context).sqlHelp.dropUserOrRole(this.userName.toString(), this.ifExists, this.cascade);
  }

  boolean isSorted() {
    return true;
  }

  boolean isGrouped() {
    return true;
  }

  DropUserNode(int position, Identifier userName, boolean ifExists, Boolean cascade) {
    super(position);
    this.userName = userName;
    this.ifExists = ifExists;
    this.cascade = cascade;
  }
}
