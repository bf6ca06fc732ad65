/*
 * Static arithmetic and comparison helpers over Variant values that change the Variants they are
 * given. Binary operations first call unifyTypes to bring both operands to one type, then compute
 * in that type and move the result to a wider type when it would overflow, up to BigDecimal for
 * longs and double for floats. add and subtract first turn DATE, TIME and TIMESTAMP operands into
 * numbers with toInternal and turn the raw result back with fromInternal. Overflow, failed
 * conversion and division by zero are reported through QueryError.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;

class TypeCoercer {
  private static final int OVERFLOWS = 2;
  private static final int CANT_CONVERT = 3;

  /**
   * Returns ConvertVariant's code; only an overflow is reported here, and any other code is left
   * for the caller.
   */
  static final int convertChecked(Variant value, int type, int max, int subtype, int pos) {
    int error = ConvertVariant.convertVariantChecked(value, type, max, subtype);
    if (error == OVERFLOWS) QueryError.overflow(pos);
    return error;
  }

  static final void convertOrFail(Variant v, int newType, int subtype, int pos) {
    // The type is read first because conversion changes v's type, and the error report needs the
    // original one.
    int curType = v.getType();
    int error = ConvertVariant.convertVariant(v, newType, subtype);
    if (error == CANT_CONVERT) {
      QueryError.cannotConvert(pos, curType, newType);
    } else if (error == OVERFLOWS) QueryError.overflow(pos);
  }

  /**
   * Stores v's value again in newType; casts to short and byte keep only the low bits, so 300 as
   * BYTE becomes 44, and types not listed are left unchanged.
   */
  private static final void castToType(int newType, Variant v) {
    switch (newType) {
      case Variant.INT: {
        int val = v.getAsInt();
        v.setInt(val);
        break;
      }
      case Variant.SHORT: {
        short val = (short) v.getAsInt();
        v.setShort(val);
        break;
      }
      case Variant.BYTE: {
        byte val = (byte) v.getAsInt();
        v.setByte(val);
        break;
      }
      case Variant.FLOAT: {
        float val = v.getAsFloat();
        v.setFloat(val);
        break;
      }
      case Variant.DOUBLE: {
        double val = v.getAsDouble();
        v.setDouble(val);
        break;
      }
      case Variant.LONG: {
        long val = v.getAsLong();
        v.setLong(val);
        break;
      }
      case Variant.BIGDECIMAL: {
        BigDecimal val = v.getAsBigDecimal();
        v.setBigDecimal(val);
        break;
      }
    }
  }

  static final int unifyTypes(Variant a, Variant b, boolean keepIntegral) {
    int type1 = a.getType();
    int type2 = b.getType();
    // The larger Variant type code wins, so the ranking follows the numeric order of those codes;
    // equal types return at once with no conversion.
    int newType = (type1 > type2) ? type1 : type2;
    if (type1 == type2) return newType;
    // mixed floating point operands are computed as double;
    // BIGDECIMAL is kept only together with integral operands
    if (newType >= Variant.FLOAT
        && (newType != Variant.BIGDECIMAL || ((type1 > type2) ? type2 : type1) >= Variant.FLOAT))
      newType = Variant.DOUBLE;
    // Only the operand whose type differs is converted, in place, so callers see their Variants
    // changed.
    if (type1 != newType) castToType(newType, a);
    if (type2 != newType) castToType(newType, b);
    return newType;
  }

  private static final void fromInternal(int type, Variant v) {
    switch (type) {
      case Variant.DATE: {
        // Days times 86400000 milliseconds plus the zone offset undoes the DATE step of
        // toInternal.
        long days = v.getAsLong();
        v.setDate((days * 86400000) + Variant.getTimeZoneOffset());
        break;
      }
      case Variant.TIME: {
        v.setTime(v.getAsLong());
        break;
      }
      case Variant.TIMESTAMP: {
        // Internal timestamps are milliseconds whose fraction holds the sub-millisecond
        // nanoseconds. Example: 1500.25 floors to 1 second, giving millis 1000 and a fraction of
        // 500.25 ms, or 500250000 nanos; flooring turns -500 into millis -1000 with 500000000
        // nanos.
        BigDecimal d = v.getAsBigDecimal();
        // whole seconds, expressed in milliseconds
        BigDecimal sec = d.movePointLeft(3);
        sec = sec.setScale(0, BigDecimal.ROUND_FLOOR);
        BigDecimal ms = sec.movePointRight(3);
        // remainder below one second, expressed in nanoseconds
        BigDecimal fraction = d.subtract(ms);
        fraction = fraction.movePointRight(6);
        fraction = fraction.setScale(0, BigDecimal.ROUND_HALF_EVEN);

        long millis = ms.longValue();
        int nanos = fraction.intValue();
        while (nanos < 0) {
          nanos += 1000000000 + nanos;
          millis -= 1000;
        }
        v.setTimestamp(millis, nanos);
        break;
      }
    }
  }

  private static final void toInternal(Variant v) {
    switch (v.getType()) {
      case Variant.DATE: {
        // Milliseconds less the zone offset, divided by 86400000 with truncation toward zero; with
        // offset 0, 172800000 becomes 2 days.
        long days = v.getAsLong();
        days -= Variant.getTimeZoneOffset();
        days /= 86400000;
        v.setLong(days);
        break;
      }
      case Variant.TIME: {
        // Keeps the milliseconds but retypes the value as LONG.
        long value = v.getAsLong();
        v.setLong(value);
        break;
      }
      case Variant.TIMESTAMP: {
        Timestamp ts = v.getTimestamp();
        // Timestamp.getTime already includes the whole milliseconds of the nanos, so only nanos %
        // 1000000 is added, as millionths of a millisecond: 500250000 nanos adds 0.250000.
        BigDecimal d = BigDecimal.valueOf(ts.getTime());
        int nanos = ts.getNanos();
        if (nanos != 0) {
          // update with nanoseconds fraction
          d = d.add(BigDecimal.valueOf(nanos % 1000000, 6));
        }
        v.setBigDecimal(d);
        break;
      }
    }
  }

  static final void subtract(int op, Variant a, Variant b, Variant result) {
    int type1 = a.getType();
    // Two operands of one type, such as two dates, give INT, which fromInternal leaves as the raw
    // number, e.g. a day count; otherwise the left type is kept, so a date minus a number stays a
    // date.
    int rType = (b.getType() == type1) ? Variant.INT : type1;
    // Both operands are converted in place, and subtractRaw also negates b, so the callers' values
    // are altered.
    toInternal(a);
    toInternal(b);
    subtractRaw(op, a, b, result);
    fromInternal(rType, result);
  }

  static final void add(int op, Variant a, Variant b, Variant result) {
    int type1 = a.getType();
    int type2 = b.getType();
    // The higher type code decides how the raw sum is converted back; only DATE, TIME and
    // TIMESTAMP are converted, and any other type leaves the raw sum as is.
    int rType = Math.max(type1, type2);
    toInternal(a);
    toInternal(b);
    addRaw(op, a, b, result);
    fromInternal(rType, result);
  }

  static final boolean compareOp(int op, Variant a, Variant b) {
    // A null on either side yields false, even for inequality.
    if (a.isNull()) return false;
    if (b.isNull()) return false;
    // unify type for compare
    if (a.getType() != b.getType()) TypeCoercer.unifyTypes(a, b, true);
    // Codes 27 and 24 use Variant equality; the others go through compareTo, and an unknown code
    // is an internal error.
    if (op == 27) {
      return a.equals(b);
    } else if (op == 24) {
      return !a.equals(b);
    }
    // compare
    int comp = a.compareTo(b);
    boolean result = false;
    switch (op) {
      case 25:
        result = comp < 0;
        break;
      case 26:
        result = comp <= 0;
        break;
      case 29:
        result = comp > 0;
        break;
      case 28:
        result = comp >= 0;
        break;
      default:
        QueryError.internalError();
    }
    return result;
  }

  static final void divide(int pos, Variant a, Variant b, Variant result) {
    // Every type other than FLOAT and DOUBLE, integral ones included, divides as BigDecimal at
    // scale 15 rounded half-even, so 1/3 gives 0.333333333333333; a zero divisor there throws
    // ArithmeticException, reported as division by zero.
    int type = unifyTypes(a, b, false);
    try {
      switch (type) {
        default:
          BigDecimal d1 = a.getAsBigDecimal();
          BigDecimal d2 = b.getAsBigDecimal();
          d1 = d1.divide(d2, 15, BigDecimal.ROUND_HALF_EVEN);
          result.setBigDecimal(d1);
          break;
        case Variant.FLOAT:
        case Variant.DOUBLE:
          double denominator = b.getAsDouble();
          if (denominator == 0) {
            QueryError.divisionByZero(pos);
          }
          double ratio = a.getAsDouble() / denominator;
          if (!Double.isInfinite(ratio)) {
            result.setDouble(ratio);
          } else {
            QueryError.overflow(pos);
          }
          break;
      }
    } catch (ArithmeticException ae) {
      QueryError.divisionByZero(pos);
    }
  }

  static final void multiply(int pos, Variant a, Variant b, Variant result) {
    int type = unifyTypes(a, b, false);
    switch (type) {
      case Variant.BYTE:
      case Variant.SHORT:
        // Two byte or short values multiply in int without overflow, and the result takes the
        // narrowest fitting type, byte only for BYTE operands: 100 * 2 as bytes gives SHORT 200.
        int iprod = a.getAsInt() * b.getAsInt();
        if ((type == Variant.BYTE) && (iprod <= Byte.MAX_VALUE) && (iprod >= Byte.MIN_VALUE)) {
          result.setByte((byte) iprod);
        } else if ((iprod <= Short.MAX_VALUE) && (iprod >= Short.MIN_VALUE)) {
          result.setShort((short) iprod);
        } else {
          result.setInt(iprod);
        }
        break;
      case Variant.INT:
        // A product of two ints always fits in a long, and it narrows back to INT when in range.
        long lprod = a.getAsLong() * b.getAsLong();
        if ((lprod <= Integer.MAX_VALUE) && (lprod >= Integer.MIN_VALUE)) {
          result.setInt((int) lprod);
        } else {
          result.setLong(lprod);
        }
        break;
      case Variant.LONG:
        long left = a.getAsLong();
        long right = b.getAsLong();
        // if values are within int range then we don't need BigInteger
        if ((left <= Integer.MAX_VALUE) && (left > Integer.MIN_VALUE)
            && (right <= Integer.MAX_VALUE) && (right > Integer.MIN_VALUE)) {
          lprod = left * right;
          result.setLong(lprod);
        } else {
          BigInteger temp = BigInteger.valueOf(left);
          temp = temp.multiply(BigInteger.valueOf(right));
          if (temp.bitLength() <= 63) {
            result.setLong(temp.longValue());
          } else {
            result.setBigDecimal(new BigDecimal(temp));
          }
        }
        break;
      case Variant.FLOAT:
        float fleft = a.getAsFloat();
        float fright = b.getAsFloat();
        float fresult = fleft * fright;
        // A float result that overflows is redone in double, and only a double overflow is an
        // error.
        if (!Float.isInfinite(fresult)) {
          result.setFloat(fresult);
        } else {
          double uleft = fleft;
          double uright = fright;
          double uresult = uleft * uright;
          if (!Double.isInfinite(uresult)) {
            result.setDouble(uresult);
          } else {
            QueryError.overflow(pos);
          }
        }
        break;
      case Variant.DOUBLE:
        double left1 = a.getAsDouble();
        double right1 = b.getAsDouble();
        double result1 = left1 * right1;
        if (!Double.isInfinite(result1)) {
          result.setDouble(result1);
        } else {
          QueryError.overflow(pos);
        }
        break;
      case Variant.BIGDECIMAL:
        BigDecimal dleft = a.getAsBigDecimal();
        BigDecimal dright = b.getAsBigDecimal();
        result.setBigDecimal(dleft.multiply(dright));
        break;
    }
  }

  static final void subtractRaw(int pos, Variant a, Variant b, Variant result) {
    // Negates b in place before adding; negating a minimum value widens b's type, and unifyTypes
    // then matches a to it.
    negate(b);
    addRaw(pos, a, b, result);
  }

  static final void addRaw(int pos, Variant a, Variant b, Variant result) {
    int type = unifyTypes(a, b, true);
    switch (type) {
      case Variant.INT: {
        long uresult;
        int left1 = a.getInt();
        int right1 = b.getInt();
        int result1 = left1 + right1;
        // A sum can overflow only when both operands share a sign and the result's sign differs;
        // (left1 ^ right1) < 0 means the signs differ. Example: 2147483647 + 1 wraps negative, so
        // the sum is redone as LONG 2147483648.
        if ((left1 ^ right1) < 0 || ((left1 ^ result1) >= 0)) {
          result.setInt(result1);
        } else {
          // resulting sum needs a long
          uresult = (long) left1 + (long) right1;
          result.setLong(uresult);
        }
        break;
      }
      case Variant.LONG: {
        BigDecimal dresult;
        long left2 = a.getLong();
        long right2 = b.getLong();
        long result2 = left2 + right2;
        // Same sign test; an overflowing long sum is recomputed exactly as BigDecimal.
        if ((left2 ^ right2) < 0 || ((left2 ^ result2) >= 0)) {
          result.setLong(result2);
        } else {
          // resulting sum needs a BigDecimal
          BigDecimal bd1 = a.getAsBigDecimal();
          BigDecimal bd2 = b.getAsBigDecimal();
          dresult = bd1.add(bd2);
          result.setBigDecimal(dresult);
        }
        break;
      }
      case Variant.SHORT: {
        int uresult;
        short left2 = a.getShort();
        short right2 = b.getShort();
        short result2 = (short) (left2 + right2);
        // Short and byte sums use the same test on the narrowed result and widen to INT and SHORT;
        // 100 + 100 as bytes gives SHORT 200.
        if ((short) (left2 ^ right2) < 0 || (left2 ^ result2) >= 0) {
          result.setShort(result2);
        } else {
          // resulting sum needs an int
          uresult = left2 + right2;
          result.setInt(uresult);
        }
        break;
      }
      case Variant.BYTE: {
        short uresult;
        byte lByte = a.getByte();
        byte rByte = b.getByte();
        byte bResult = (byte) (lByte + rByte);
        if ((byte) (lByte ^ rByte) < 0 || (lByte ^ bResult) >= 0) {
          result.setByte(bResult);
        } else {
          // resulting sum needs a short
          uresult = (short) (lByte + rByte);
          result.setShort(uresult);
        }
        break;
      }
      case Variant.FLOAT: {
        float fresult;
        float left3 = a.getFloat();
        float right3 = b.getFloat();
        fresult = left3 + right3;
        // Same retry in double as in multiply.
        if (!Float.isInfinite(fresult)) {
          result.setFloat(fresult);
        } else {
          double uleft = left3;
          double uright = right3;
          double uresult = uleft + uright;
          if (!Double.isInfinite(uresult)) {
            result.setDouble(uresult);
          } else {
            QueryError.overflow(pos);
          }
        }
        break;
      }
      case Variant.DOUBLE: {
        double uresult;
        double left4 = a.getDouble();
        double right4 = b.getDouble();
        uresult = left4 + right4;
        if (!Double.isInfinite(uresult)) {
          result.setDouble(uresult);
        } else {
          QueryError.overflow(pos);
        }
        break;
      }
      case Variant.BIGDECIMAL:
        BigDecimal dresult;
        BigDecimal left3 = a.getAsBigDecimal();
        BigDecimal right3 = b.getAsBigDecimal();
        dresult = left3.add(right3);
        result.setBigDecimal(dresult);
        break;
    }
  }

  static final void abs(Variant v) {
    switch (v.getType()) {
      case Variant.UNASSIGNED_NULL:
      case Variant.ASSIGNED_NULL:
        break;
      case Variant.INT:
      case Variant.SHORT:
      case Variant.BYTE:
        // Negative integral values go through negate, which widens minimum values, so BYTE -128
        // becomes SHORT 128; any type outside this list is an internal error.
        if (v.getAsInt() < 0) negate(v);
        break;
      case Variant.LONG:
        long val = v.getLong();
        if (val < 0) negate(v);
        break;
      case Variant.FLOAT:
        v.setFloat(Math.abs(v.getFloat()));
        break;
      case Variant.DOUBLE:
        v.setDouble(Math.abs(v.getDouble()));
        break;
      case Variant.BIGDECIMAL:
        BigDecimal d = v.getBigDecimal().abs();
        v.setBigDecimal(d);
        break;
      default:
        QueryError.internalError();
    }
  }

  static final void negate(Variant v) {
    // Each integral minimum has no positive counterpart in its own type, so it moves to the next
    // wider type: byte to short, short to int, int to long, long to BigDecimal; types not listed
    // are left unchanged.
    switch (v.getType()) {
      case Variant.BYTE: {
        byte val = v.getByte();
        if (val > Byte.MIN_VALUE) {
          v.setByte((byte) -val);
        } else {
          v.setShort((short) -val);
        }
        break;
      }
      case Variant.SHORT:
        short val = v.getShort();
        if (val > Short.MIN_VALUE) {
          v.setShort((short) -val);
        } else {
          v.setInt(-val);
        }
        break;
      case Variant.INT: {
        int val2 = v.getInt();
        if (val2 > Integer.MIN_VALUE) {
          v.setInt(-val2);
        } else {
          v.setLong(-(long) val2);
        }
        break;
      }
      case Variant.LONG:
        long val3 = v.getLong();
        if (val3 > Long.MIN_VALUE) {
          v.setLong(-val3);
        } else {
          v.setBigDecimal(BigDecimal.valueOf(val3, 0).negate());
        }
        break;
      case Variant.FLOAT:
        v.setFloat(-v.getFloat());
        break;
      case Variant.DOUBLE:
        v.setDouble(-v.getDouble());
        break;
      case Variant.BIGDECIMAL:
        v.setBigDecimal(v.getBigDecimal().negate());
        break;
    }
  }
}
