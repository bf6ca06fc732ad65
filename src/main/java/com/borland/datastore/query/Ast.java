/*
 * Abstract base whose subclasses write code into a CodeBuffer and evaluate against an
 * AccessContext.
 */
package com.borland.datastore.query;

public abstract class Ast {
  abstract void writeCode(CodeBuffer code, int sourceTextIndex);
  abstract void evaluate(AccessContext context);
}
