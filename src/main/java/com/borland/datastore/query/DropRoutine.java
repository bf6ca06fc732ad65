/*
 * Drops a stored routine: resolve binds it through the catalog's drop lookup and checks access,
 * and evaluate asks the helper to drop it by its schema and name strings, honouring the cascade
 * flag.
 */
package com.borland.datastore.query;

class DropRoutine extends Statement {

  void generate(CodeBuffer buf, int indent) {
    buf.appendCode(88);
    buf.appendCode(204);
    binding.generate(buf, 0);
  }

  void evaluate(ExecContext context) {
    // The transaction is marked started before the drop is issued.
    context.markTxStarted();
    ((QueryState) context).sqlHelp.dropMethod(context.connection,
                                              Identifier.toString(binding.schemaId),
                                              Identifier.toString(binding.nameId),
                                              cascade);
  }

  Expr resolve(ResolveContext context, int mode) {
    context.catalog.resolveDrop(sourcePos, context.context, binding, cascade);
    checkAccess(context, binding.schemaId, binding.accessFlags);
    return this;
  }

  boolean cascade;
  ObjectRef binding;

  DropRoutine(int dropPos, QueryNode stmt, boolean cascadeMode) {
    super(dropPos);
    this.binding = stmt.binding();
    this.cascade = cascadeMode;
  }
}
