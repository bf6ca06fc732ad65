/*
 * Statement node that emits token 158 and, when executed, rolls the context back with a null
 * savepoint.
 */
package com.borland.datastore.query;

import com.borland.datastore.Savepoint;

class SavepointNode extends StatementNode {
  void emitCode(CodeBuffer buffer, int precedence) {
    buffer.append(158);
  }

  void execute(ExecContext context) {
    context.rollbackTo((Savepoint)null);
  }

  SavepointNode(int position) {
    super(position);
  }
}
