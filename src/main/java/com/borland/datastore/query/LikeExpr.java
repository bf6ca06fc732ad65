/*
 * Implements the LIKE predicate. valueExpr supplies the pattern text and the optional escapeExpr
 * supplies a one-character escape. The result of patternExpr is the string tested against that
 * pattern. resolve types the three operands and sets optimized when patternExpr is a column and
 * the pattern and escape are constants. With optimized set, accept hands the node to
 * visitOptimizable. optimize then fills an ExprDescriptor with prefix and suffix constants taken
 * from the pattern.
 */
package com.borland.datastore.query;

import com.borland.jb.util.PatternMatch;

class LikeExpr extends Expr {

    Expr patternExpr, valueExpr, escapeExpr;
    private boolean optimized;

    void generate(CodeBuffer buf, int clientTypes) {
      generatePrefix(buf, clientTypes, 9);

      // get the pattern operand
      patternExpr.generate(buf, 9);

      // operator is LIKE
      buf.appendOp(100);

      valueExpr.generate(buf, 9);

      // escape character is optional
      if (escapeExpr != null) {
        buf.appendOp(101);
        escapeExpr.generate(buf, 9);
      }
      generateSuffix(buf, clientTypes, 9);

    }

    void evaluate(ExecContext ctx) {
      char escChar = 0;
      String value;

      if (escapeExpr != null) {
        escapeExpr.evaluate(ctx);
        // A null escape, value or operand leaves ctx.current null, so the predicate yields null
        // instead of true or false.
        if (ctx.current.isNull())
          return;
        String result = ctx.current.getString();
        if (result.length() != 1) {
          QueryError.invalidEscape(offset);
        }
        escChar = result.charAt(0);
      }
      valueExpr.evaluate(ctx);
      if (ctx.current.isNull()) return;
      value = ctx.current.getString();

      patternExpr.evaluate(ctx);
      if (ctx.current.isNull()) return;
      // The matcher is built from valueExpr's string; patternExpr's string, now in ctx.current, is
      // what gets matched.
      PatternMatch matcher = QueryEngine.createPatternMatch(offset,value, escChar);
      ctx.current.setBoolean(matcher.match(ctx.current.getString()));
    }

    void accept(ExprVisitor v) {
      if (optimized)
        v.visitOptimizable(this);
      else
        super.accept(v);
    }

    boolean isDeterministic() { return true; }

    boolean isPure() { return true; }

    Expr optimize(ExecContext ctx, ExprDescriptor descr) {
        valueExpr.evaluate(ctx);
        String value = ctx.current.toString();
        String escapeStr = null;
        if (escapeExpr != null) {
          escapeExpr.evaluate(ctx);
          escapeStr = ctx.current.toString();
        }
        char escapeChar = escapeStr == null ? 0 : escapeStr.charAt(0);
        PatternMatch pattern = QueryEngine.createPatternMatch(offset,value,escapeChar);
        String[] sequences =  new String[2];
        // getSimplePattern fills sequences with the pattern's prefix and suffix and reports
        // whether those two alone capture the pattern.
        boolean simple = pattern.getSimplePattern(sequences);

        Expr prefix = ctx.plan.createConstant(0,sequences[0]);
        Expr suffix = ctx.plan.createConstant(0,sequences[1]);

        descr.offset = offset;
        descr.operand = patternExpr;
        descr.prefixExpr = prefix;
        descr.suffixExpr = suffix;
        descr.operator = 28;
        descr.suffixOperator = 26;
        descr.contextMask = super.contextMask;
        // Returning null signals that the descriptor fully replaces the predicate; otherwise the
        // node is kept to filter the remaining rows.
        return simple ? null : this;
    }

    ColumnExpr getOperandColumn() {
      return patternExpr.asColumn();
    }

    Expr resolve(ResolveContext ctx, int subType) {
      // type1 is pushed first as the result slot; the operand types land above it so checkTypes
      // can inspect them before they are popped.
      ColumnType type1 = ctx.pushType();
      ColumnType type2 = null;
      ColumnType type3 = null;
      patternExpr = patternExpr.resolve(ctx, 16);
      type2 = ctx.topType();
      valueExpr = valueExpr.resolve(ctx, 16);

      if (escapeExpr == null) {

          if (!ctx.checkTypes(16, 16))
            QueryError.incompatibleTypes(offset, 100,
                                  type1, type2);
      } else {
        type3 = ctx.topType();
        escapeExpr = escapeExpr.resolve(ctx,16);
        type3 = ctx.pushType();
        if (!ctx.checkTypes(16, 16, 16))
          QueryError.incompatibleTypes(offset, 100,
                                type1, type2, type3);
        ctx.popTypes(1);
      }
      type1 = ctx.popTypes(1);

      // Optimize if escape char is fixed
      optimized = patternExpr.asColumn() != null &&
                  type2.isConstant() &&
                  (type3 == null || type3.isConstant());

      // The result type merges in the operand types, and then its mode is set to 11.
      type1.merge(type2);
      if (type3 != null) type1.merge(type3);
      type1.setMode(11);
      super.contextMask = type1.contextMask;
      return this;
    }


    void remap(ResultColumn[] map) {
      patternExpr.remap(map);
      valueExpr.remap(map);
      if (escapeExpr != null)
        escapeExpr.remap(map);
    }

    void incrementRef(int cnt) {
      patternExpr.incrementRef(cnt);
      valueExpr.incrementRef(cnt);
      if (escapeExpr != null)
        escapeExpr.incrementRef(cnt);
    }

    Expr getChild(int index) {
      switch (index) {
        case 0:
          return patternExpr;
        case 1:
          return valueExpr;
        case 2:
          return escapeExpr;
        default:
          return null;
      }
    }

    /**
     * The count is always 3, so getChild(2) returns null when there is no escape.
     */
    int getChildCount() { return 3; }

    LikeExpr(int ofs, Expr operand, Expr operand2, Expr operand3) {
      super(ofs);
      patternExpr = operand;
      valueExpr = operand2;
      escapeExpr = operand3;
    }
  }
