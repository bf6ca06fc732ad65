/*
 * Represents a test of a bound column against an optional Boolean value. emit writes two fixed
 * codes, then the operand, then a code chosen by the value. evaluate passes the test to the
 * context's model, and prepare checks the operand and takes its source span.
 */
package com.borland.datastore.query;

class BooleanTestExpr2 extends ParsedStatement {
  Boolean value;
  
  ColumnBinding operand;
  
  void emit(CodeBuffer buffer, int depth) {
    buffer.append(88);
    buffer.append(112);
    this.operand.emit(buffer, 0);
    // A null value appends no trailing code, so only the operand follows the two leading codes.
    if (this.value != null)
      if (this.value.booleanValue()) {
        buffer.append(133);
      } else {
        buffer.append(132);
      }  
  }
  
  void evaluate(ExecContext context) {
    context.markTxStarted();
    context.model.testBoolean(this.opcode, context, this.operand, this.value);
  }
  
  Expr prepare(ResolveContext resolveContext, int mode) {
    resolveContext.checker.checkOperand(this.operand.opcode, resolveContext.scope, this.operand, true);
    setSpan(resolveContext, this.operand.spanStart, this.operand.spanEnd);
    return this;
  }
  
  BooleanTestExpr2(int opcode, QueryNode node, Boolean value) {
    super(opcode);
    this.operand = node.getBinding();
    this.value = value;
  }
}
