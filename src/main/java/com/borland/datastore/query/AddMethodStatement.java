/*
 * Statement that adds a method, built from an expression body, to a target binding. bindTo binds
 * the body and checks it against type code 16. evaluate hands the body's string value, the
 * target's names, the static flag and the method name to sqlHelp.addMethod. touch sets or checks
 * the target's owner name, which bindTo and evaluate later read.
 */
package com.borland.datastore.query;

class AddMethodStatement extends ParsedStatement {

  IndexKey methodName;

  boolean isStatic;

  Expr body;

  ColumnBinding target;

  void emitCode(CodeBuffer codeBuf, int ignoredContext) {
    codeBuf.emit(83);
    if (isStatic)
      codeBuf.emit(205);
    else
      codeBuf.emit(204);
    target.emitCode(codeBuf, 0);
    codeBuf.emit(59);
    body.emitCode(codeBuf, 0);
  }

  void evaluate(ExecContext ctx) {
    ctx.markTxStarted();
    // The body leaves its result in ctx.current, which the next line reads as a string; the cast
    // requires ctx to be a StoreAccess.
    body.evaluate(ctx);
    ((StoreAccess) ctx).sqlHelp.addMethod(ctx.connection, IndexKey.toString(target.ownerName), IndexKey.toString(target.memberName), ctx.current.getString(), isStatic, IndexKey.toString(methodName));
  }

  void touch(ResolveContext ctx, IndexKey cursorName) {
    // Keys are interned, so equal pool offsets mean equal names. An owner already set to a
    // different name is a conflict; otherwise it is replaced by cursorName.
    if (target.ownerName != null && cursorName.offset != target.ownerName.offset)
      QueryError.nameConflict(target.position, (Object) target.ownerName, (Object) cursorName);
    target.ownerName = cursorName;
  }

  Expr bindTo(ResolveContext ctx, int context) {
    super.bindTo(ctx, context);
    body = body.bindTo(ctx, -6);
    ctx.checkType(16);
    lockIfNotOwner(ctx, target.ownerName);
    return this;
  }

  AddMethodStatement(int pos, QueryNode target, Expr body, boolean isStatic, IndexKey methodName) {
    super(pos);
    this.target = target.toColumnBinding();
    this.body = body;
    this.isStatic = isStatic;
    this.methodName = methodName;
  }
}
