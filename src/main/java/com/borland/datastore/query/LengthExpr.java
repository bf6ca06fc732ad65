/*
 * Evaluates a length function. A null operand stays null. A string yields its character count or,
 * for operators 188 and 189, a count weighted by wide characters. Any other value is read fully as
 * a stream and its bytes are counted. Operator 188 multiplies the result by 8, and stream totals
 * above the int range are stored as long.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Computes the length of a string or stream operand.
 */
class LengthExpr extends SingleChildExpr {
  void evaluate(ExecContext ctx) {
    operand.evaluate(ctx);
    if (!ctx.current.isNull()) {
      if (ctx.current.getType() == 16) {
        String str = ctx.current.getString();
        if (operator == 189 || operator == 188) {
          int ii = -1;
          int extra = 0;
          int last = str.length() - 1;
          // stop at the first character outside the single byte range
          while (ii < last) {
            ++ii;
            char ch = str.charAt(ii);
            if (ch > 0xff || ch < 0) {
              --ii;
              ++extra;
              break;
            }
          }
          // Characters before the first one above 0xff count once, the rest count twice, and one
          // more is added. So "abc" gives 3, "aXb" with a wide X gives 6, and an empty string
          // gives 0.
          int total = 2 * last - ii + 1 + extra;
          // operator 188 reports the length in bits
          if (operator == 188)
            total *= 8;
          ctx.current.setInt(total);
        } else
          ctx.current.setInt(str.length());
      } else {
        long total = 0;
        byte[] buffer = new byte[32768];
        try {
          InputStream source = ctx.current.getInputStream();
          for (int count = source.read(buffer); count >= 0;
               count = source.read(buffer))
            total += count;
        } catch (IOException e) {
          DataSetException.IOException(e);
        }
        if (operator == 188)
          total *= 8;
        if (total <= Integer.MAX_VALUE)
          ctx.current.setInt((int) total);
        else
          ctx.current.setLong(total);
      }
    }
  }

  Expr bindTo(ResolveContext ctx, int siblingFlags) {
    operand = operand.bindTo(ctx, 16);
    ColumnType operandType = ctx.newColumnType();
    // The column type obtained after binding must be one of four accepted types; anything else is
    // reported as unsupported.
    switch (operandType.type) {
    case 12: case 16: case 17: case 18:
      break;
    default:
      QueryError.unsupportedType(position, operator, operandType);
    }
    operandType.setKind(4);
    flags = operandType.flags;
    return this;
  }

  LengthExpr(int position, int operand, Expr child) {
    super(position, operand, child);
  }
}
