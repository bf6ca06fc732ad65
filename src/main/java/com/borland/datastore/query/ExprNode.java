/*
 * Base for binary expression nodes that hold an operator code and left and right operands.
 * Serialization, column binding and bound-position updates are passed down to both children, which
 * getChild and getChildCount expose as indexes 0 and 1.
 */
package com.borland.datastore.query;

abstract class ExprNode extends Expr {
  Expr right;
  Expr left;
  int operator;

  /**
   * When both flag arguments are 0 the node finishes binding. When only one is 0, that side's
   * operand is tested: a neutral operand is dropped and the other side returned, while an
   * absorbing one replaces the whole node. Both tests return false here, so without overrides only
   * the both-zero case changes the result.
   */
  Expr convertRange(ResolveContext ctx, int lflags, int rflags) {
    if ((lflags == 0) || (rflags == 0)) {
      if ((lflags == 0) && (rflags == 0)) {
        return finishBind(ctx);
      } else if (lflags == 0) {
        if (isNeutral(left)) {
          return right; // left neutral, remove from list
        } else if (isAbsorbing(left)) {
          return left; // absorb
        }
      } else if (rflags == 0) {
        if (isNeutral(right)) {
          return left; // right neutral, remove from list
        } else if (isAbsorbing(right)) {
          return right; // absorb
        }
      }
    }
    return this;
  }

  boolean isAbsorbing(Expr operand) {
    return false;
  }

  boolean isNeutral(Expr operand) {
    return false;
  }

  void emitChecked(CodeBuffer code, int symLine, int id) {
    emitLessCheck(code, symLine, id);
    left.emit(code, id);
    code.write(operator);
    right.emit(code, id);
    emitGreaterCheck(code, symLine, id);
  }

  /**
   * Writes the operator before both operands, in prefix form, and passes id 0 to the children;
   * emitChecked instead writes them in infix order and passes the caller's id.
   */
  void emit(CodeBuffer code, int id) {
    code.write(operator);
    code.write(13);
    left.emit(code, 0);
    code.write(11);
    right.emit(code, 0);
    code.write(14);
  }

  void bindColumns(ParamColumn[] columns) {
    left.bindColumns(columns);
    right.bindColumns(columns);
  }

  void setBoundAt(int boundAt) {
    left.setBoundAt(boundAt);
    right.setBoundAt(boundAt);
  }

  Expr getChild(int ix) {
    switch (ix) {
      case 0:
        return left;
      case 1:
        return right;
    }
    return null;
  }

  int getChildCount() {
    return 2;
  }

  ExprNode(int pos, int operator, Expr left, Expr right) {
    super(pos);
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

}
