/*
 * Represents a routine-call statement: resolve binds the routine through the catalog and checks
 * access, then evaluate invokes it through the context's model using that binding.
 */
package com.borland.datastore.query;

class CallRoutine extends Statement {

  void generate(CodeBuffer buf, int indent) {
    QueryError.unsupported();
  }

  void evaluate(ExecContext context) {
    // The transaction is marked started before the call runs.
    context.markTxStarted();
    context.model.invoke(sourcePos, context, name, binding);
  }

  Expr resolve(ResolveContext context, int mode) {
    context.catalog.resolveCall(sourcePos, context.context, binding, false);
    checkAccess(context, binding.schemaId, binding.accessFlags);
    return this;
  }

  private Identifier name;
  private ObjectRef binding;

  CallRoutine(int pos, QueryNode stmt, Identifier name) {
    super(pos);
    this.binding = stmt.binding();
    this.name = name;
  }
}
