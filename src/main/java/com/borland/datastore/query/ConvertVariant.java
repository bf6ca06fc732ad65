package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

/**
 * Variant conversions. Type codes used: 2 byte, 3 short, 4 int, 5 long,
 * 6 float, 7 double, 10 BigDecimal, 11 boolean, 12 input stream, 13 date,
 * 14 time, 15 timestamp, 16 string, 17 object, 18 byte array.
 */
public class ConvertVariant {

  // cache for classes used in conversions
  static Class objectClass;
  static Class bigDecimalClass ;
  static Class floatClass;
  static Class doubleClass;
  static Class booleanClass;
  static Class stringClass;
  static Class byteClass;
  static Class shortClass;
  static Class integerClass;
  static Class longClass;
  static Class inputStreamClass;

  // SQL types that may be needed too
  static Class sqlDateClass;
  static Class sqlTimeClass;
  static Class sqlTimestampClass;
  
  // loads a class from the runtime library
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // this should not happen
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  // stores if we're running under Java 1.1
  private static Boolean isJava11;

  // converts a date (13) or time (14) value into a timestamp
  private static final void adjustTimestamp(Variant v) {
    // Read the source type before setTimestamp replaces it; the branch below depends on it.
    int colType = v.getType(); // source type
    // convert to a timestamp first
    v.setTimestamp(v.getAsLong());
    
    // determine if we're running under java 1.1
    if (isJava11 == null) {
      // Computed once and cached for later calls.
      isJava11 = System.getProperty("java.version").startsWith("1.1.") ? Boolean.TRUE: Boolean.FALSE;
    }
    
    // times are always adjusted, dates only under java 1.1
    if (colType == 14 || isJava11) {
      if (colType == 13) {
        // clear hours and minutes of the time part
        Date d = v.getTimestamp();
        d.setHours(0); d.setMinutes(0);
      } else {
        // adjust the date part to equal the current date
        Date current = new java.sql.Date(System.currentTimeMillis());
        Date ts      = v.getTimestamp();
        ts.setYear(current.getYear());
        ts.setMonth(current.getMonth());
        ts.setDate(current.getDate());
      }
    }
  }
  
  // static lookup table for faster computation of column type
  private static synchronized void initTypeCodes() {
    if (typeCodes == null) {
      // Keys are exact classes, and lookups use getClass(), so subclasses of these types are not
      // found.
      typeCodes = new Hashtable();
      // load the classes
      if (sqlDateClass      == null) { sqlDateClass      = loadClass("java.sql.Date");      }
      if (sqlTimeClass      == null) { sqlTimeClass      = loadClass("java.sql.Time");      }
      if (sqlTimestampClass == null) { sqlTimestampClass = loadClass("java.sql.Timestamp"); }
      if (stringClass       == null) { stringClass       = loadClass("java.lang.String");   }
      if (byteClass         == null) { byteClass         = loadClass("java.lang.Byte");     }
      if (shortClass        == null) { shortClass        = loadClass("java.lang.Short");    }
      if (integerClass      == null) { integerClass      = loadClass("java.lang.Integer");  }
      if (longClass         == null) { longClass         = loadClass("java.lang.Long");     }
      if (floatClass        == null) { floatClass        = loadClass("java.lang.Float");    }
      if (doubleClass       == null) { doubleClass       = loadClass("java.lang.Double");   }
      if (bigDecimalClass   == null) { bigDecimalClass   = loadClass("java.math.BigDecimal"); }
      if (booleanClass      == null) { booleanClass      = loadClass("java.lang.Boolean");  }
      // and setup the table
      typeCodes.put(sqlDateClass,      new Integer(13));
      typeCodes.put(sqlTimeClass,      new Integer(14));
      typeCodes.put(sqlTimestampClass, new Integer(15));
      typeCodes.put(stringClass,       new Integer(16));
      typeCodes.put(byteClass,         new Integer(2));
      typeCodes.put(shortClass,        new Integer(3));
      typeCodes.put(integerClass,      new Integer(4));
      typeCodes.put(longClass,         new Integer(5));
      typeCodes.put(floatClass,        new Integer(6));
      typeCodes.put(doubleClass,       new Integer(7));
      typeCodes.put(bigDecimalClass,   new Integer(10));
      typeCodes.put(booleanClass,      new Integer(11));
    }
  }
  private static Hashtable typeCodes;
  
  /*******************************************************************
   * setVariantFromArray
   *******************************************************************/
  
  static void setVariantFromArray(int type, Variant v, Object result) {
    // result must be an array; only element 0 is read. Type codes without a case leave v
    // unchanged.
    if (result.getClass().getComponentType().isPrimitive()) {
      switch (type) {
      case 2:   v.setByte(((byte[])result)[0]);        return;
      case 3:   v.setShort(((short[])result)[0]);      return;
      case 4:   v.setInt(((int[])result)[0]);          return;
      case 5:   v.setLong(((long[])result)[0]);        return;
      case 6:   v.setFloat(((float[])result)[0]);      return;
      case 7:   v.setDouble(((double[])result)[0]);    return;
      case 11:  v.setBoolean(((boolean[])result)[0]);  return;
      }
      
    } else if (((Object[])result)[0] == null) {
      v.setAssignedNull();
      return;
      
    } else {
      switch (type) {
      case 2:   v.setByte(((Byte[])result)[0]);                  return;
      case 3:   v.setShort(((Short[])result)[0]);                return;
      case 4:   v.setInt(((Integer[])result)[0]);                return;
      case 5:   v.setLong(((Long[])result)[0]);                  return;
      case 6:   v.setFloat(((Float[])result)[0]);                return;
      case 7:   v.setDouble(((Double[])result)[0]);              return;
      case 10:  v.setBigDecimal(((BigDecimal[])result)[0]);      return;
      case 11:  v.setBoolean(((Boolean[])result)[0]);            return;
      case 16:  v.setString(((String[])result)[0]);              return;
      case 13:  v.setDate(((java.sql.Date[])result)[0]);         return;
      case 14:  v.setTime(((Time[])result)[0]);                  return;
      case 15:  v.setTimestamp(((Timestamp[])result)[0]);        return;
      case 12:  v.setInputStream(((InputStream[])result)[0]);    return;
      // A byte[][] is an Object[], so it reaches this branch; the array's own length is used.
      case 18: 
        {
          byte[] bytes = ((byte[][])result)[0];
          v.setByteArray(bytes, bytes.length);
          return;
        }
      case 17:  v.setObject(((Object[])result)[0]);              return;
      }
      
    }
  }
  
  static void storeVariantInArray(int type, Object result, Variant v) {
    // result is a one-element array used as an out parameter; only element 0 is written.
    if (result.getClass().getComponentType().isPrimitive()) {
      switch (type) {
      // Narrowing from short wraps out-of-range values, e.g. 200 becomes -56.
      case 2:   ((byte[])result)[0] = (byte)v.getAsShort();       return;
      case 3:   ((short[])result)[0] = v.getAsShort();            return;
      case 4:   ((int[])result)[0] = v.getAsInt();                return;
      case 5:   ((long[])result)[0] = v.getAsLong();              return;
      case 6:   ((float[])result)[0] = v.getAsFloat();            return;
      case 7:   ((double[])result)[0] = v.getAsDouble();          return;
      case 11:  ((boolean[])result)[0] = v.getAsBoolean();        return;
      }
    } else {
      // 1 stores null
      if (v.isNull()) { type = 1; }
      switch (type) {
      case 1:   ((Object[])result)[0] = null;                         return;
      case 2:   ((Byte[])result)[0] = new Byte((byte)v.getAsShort()); return;
      case 3:   ((Short[])result)[0] = new Short(v.getAsShort());     return;
      case 4:   ((Integer[])result)[0] = new Integer(v.getAsInt());   return;
      case 5:   ((Long[])result)[0] = new Long(v.getAsLong());        return;
      case 6:   ((Float[])result)[0] = new Float(v.getAsFloat());     return;
      case 7:   ((Double[])result)[0] = new Double(v.getAsDouble());  return;
      case 10:  ((BigDecimal[])result)[0] = v.getAsBigDecimal();      return;
      case 11:  ((Boolean[])result)[0] = new Boolean(v.getAsBoolean());   return;
      case 16:  ((String[])result)[0] = v.getString();                return;
      case 13:  ((java.sql.Date[])result)[0] = v.getDate();           return;
      case 14:  ((Time[])result)[0] = v.getTime();                    return;
      case 15:  ((Timestamp[])result)[0] = v.getTimestamp();          return;
      case 12:  ((InputStream[])result)[0] = v.getInputStream();      return;
      case 18:  ((byte[][])result)[0] = v.getByteArray();             return;
      case 17:  ((Object[])result)[0] = v.getObject();                return;
      }
    }
  }
  
  public static void setFromObject(Variant v) {
    Object o = v.getObject();
    if (o == null) {
      v.setAssignedNull();
    } else {
      Object type;
      if (typeCodes == null) { initTypeCodes(); }
      // Classes not in the table fall through to the stream checks below.
      if ((type = typeCodes.get(o.getClass())) != null) {
        // An Integer's hashCode equals its value, so this switches on the stored type code.
        switch (type.hashCode()) {
        case 15:  v.setTimestamp((Timestamp)o);       break;
        case 13:  v.setDate((java.sql.Date)o);        break;
        case 14:  v.setTime((Time)o);                 break;
        // Integer.hashCode returns the int value itself.
        case 4:   v.setInt(o.hashCode());             break;
        case 3:   v.setShort(((Short)o).shortValue()); break;
        case 2:   v.setByte(((Byte)o).byteValue());    break;
        case 5:   v.setLong(((Long)o).longValue());    break;
        case 6:   v.setFloat(((Float)o).floatValue());       break;
        case 7:   v.setDouble(((Double)o).doubleValue());    break;
        case 10:  v.setBigDecimal((BigDecimal)o);       break;
        case 11:  v.setBoolean(((Boolean)o).booleanValue()); break;
        case 16:  v.setString(o.toString());            break;
        }
      } else if (o instanceof InputStream) {
        v.setInputStream((InputStream)o);
      } else if (o instanceof byte[]) {
          // A byte array is stored as a stream over its bytes, not as a byte array.
          v.setInputStream(new ByteArrayInputStream((byte[])o));   
      }
    // else ignore -- could not handle conversion 
    }
  }

  /** Returns the class name of a given column type
   */
  public static String getColumnClassName(int colType, String origClassName) {
    // Classes are loaded on first use. Codes 12 and 18 both report InputStream. 17 prefers
    // origClassName. Unknown codes return null.
    switch (colType) {
    case 2:   return (byteClass         == null ? (byteClass         = loadClass("java.lang.Byte"))       : byteClass).getName();
    case 3:   return (shortClass        == null ? (shortClass        = loadClass("java.lang.Short"))      : shortClass).getName();
    case 4:   return (integerClass      == null ? (integerClass      = loadClass("java.lang.Integer"))    : integerClass).getName();
    case 5:   return (longClass         == null ? (longClass         = loadClass("java.lang.Long"))       : longClass).getName();
    case 6:   return (floatClass        == null ? (floatClass        = loadClass("java.lang.Float"))      : floatClass).getName();
    case 7:   return (doubleClass       == null ? (doubleClass       = loadClass("java.lang.Double"))     : doubleClass).getName();
    case 10:  return (bigDecimalClass   == null ? (bigDecimalClass   = loadClass("java.math.BigDecimal")) : bigDecimalClass).getName();
    case 11:  return (booleanClass      == null ? (booleanClass      = loadClass("java.lang.Boolean"))    : booleanClass).getName();
    case 16:  return (stringClass       == null ? (stringClass       = loadClass("java.lang.String"))     : stringClass).getName();
    case 13:  return (sqlDateClass      == null ? (sqlDateClass      = loadClass("java.sql.Date"))        : sqlDateClass).getName();
    case 14:  return (sqlTimeClass      == null ? (sqlTimeClass      = loadClass("java.sql.Time"))        : sqlTimeClass).getName();
    case 15:  return (sqlTimestampClass == null ? (sqlTimestampClass = loadClass("java.sql.Timestamp"))   : sqlTimestampClass).getName();
    
    case 12:
    case 18:   
      return (inputStreamClass   == null ? (inputStreamClass   = loadClass("java.io.InputStream"))  : inputStreamClass).getName();

    case 17:  return origClassName != null ? origClassName : (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass).getName();
    }
    return null;
  }
  
  private static void wrapObject(Variant v) {
    Object o = null;
    // For type codes not listed, o stays null and the variant's object is set to null.
    switch (v.getType()) {
    case 2:   o = new Byte(v.getByte());                  break;
    case 3:   o = new Short(v.getShort());                break;
    case 4:   o = new Integer(v.getInt());                break;
    case 5:   o = new Long(v.getLong());                  break;
    case 6:   o = new Float(v.getFloat());                break;
    case 7:   o = new Double(v.getDouble());              break;
    case 10:  o = v.getBigDecimal();                      break;
    case 11:  o = new Boolean(v.getBoolean());            break;
    case 16:  o = v.getString();                          break;
    case 13:  o = v.getDate();     v.setDate(null);       break;
    case 14:  o = v.getTime();     v.setTime(null);       break;
    case 15:  o = v.getTimestamp();v.setTimestamp(null);  break;
    // Streams, byte arrays and objects are left as they are.
    case 18: case 12: 
    case 17:  return;
    }
    v.setObject(o);
  }
  
  /* ----------------------------------------------------------------------
   * Type Conversion
   */
  
  private static boolean isNumericType(int type) {
    // Every code from 2 to 10 counts as numeric, including 8 and 9.
    return 2 <= type && type <= 10;
  }
  
  // returns -1 when converted, -2 when nothing was done, 2 for rounding rule 5
  // when the value does not fit, else 0 or 1 depending on rule and direction
  static final int convertNumeric(Variant v, int roundMode, int dstType, int decimals) {
    int srcType = v.getType();
    boolean overflow = false;
    
    // if the numeric data is stored in an object, try to convert to a
    // numeric variant style.
    if (srcType == 17) {
      // Except for a scaled BigDecimal target, the object conversion is the whole job.
      v.setAsObject(v.getObject(), dstType);
      if (dstType != 10 || decimals < 0) return -1;      
      srcType = v.getType();
    }
    
    // a BigDecimal target with a given scale is always rescaled
    
    if (srcType == dstType && (dstType != 10 || decimals < 0)) {
      // nothing to do
      return -2;
    }
    
    // Modes -3/0 require exactness, -2/1 round up, -1/2 round down, and every other mode
    // (including 5) rounds half-even.
    int scaleRoundMode; // rounding mode used with BigDecimal.setScale and for doubles
    switch (roundMode) {
    case -3:   case 0:
      scaleRoundMode = BigDecimal.ROUND_UNNECESSARY;
      break;
    case -2:   case 1:
      scaleRoundMode = BigDecimal.ROUND_CEILING;
      break;
    case -1:   case 2:
      scaleRoundMode = BigDecimal.ROUND_FLOOR;
      break;
    default:
      scaleRoundMode = BigDecimal.ROUND_HALF_EVEN;      
    }

    switch (dstType) {
    case 12:
    case 17:
      return -2;
      
    case 10:
      {
        // target type is a big decimal; rescale if a scale is given
        BigDecimal bd = v.getAsBigDecimal();
        // Only float, double and BigDecimal sources are rescaled; integer sources keep their own
        // scale.
        if (decimals >= 0 && v.getType() >= 6) {
          try {
            // Scales above 127 are clamped to 127.
            if (decimals > 127) { decimals = 127; }
            bd = bd.setScale(decimals, scaleRoundMode);
          } catch (ArithmeticException e) {
            // setScale throws only in the exact mode, when digits would be dropped.
            return roundMode == 0 ? 0 : 1;
          }
        }
        v.setBigDecimal(bd);
      }
      return -1;
      
    case 6:
      {
        float f = v.getAsFloat();
        if (Float.isInfinite(f)) {
          // Positive infinity counts as overflow, negative infinity as underflow.
          overflow = f == Float.POSITIVE_INFINITY;
        } else if (scaleRoundMode == BigDecimal.ROUND_UNNECESSARY && srcType == 7 && f != v.getDouble()) {
          return roundMode == 0 ? 0 : 1;
        } else {
          v.setFloat(f);
          return -1;
        }
      }
      break;
      
    case 7:
      {
        double d = v.getAsDouble();
        if (Double.isInfinite(d)) {
          overflow = d == Double.POSITIVE_INFINITY;
        } else {
          v.setDouble(d);
          return -1;
        }
      }
      break;
      
    default: // all signed integer types
      // Integer codes ascend with width (2 byte to 5 long), so a lower source code widens without
      // loss.
      if (srcType < dstType) {
        switch (dstType) {
        case 5:  v.setLong(v.getAsLong());   break;
        case 4:  v.setInt(v.getAsInt());     break;
        case 3:  v.setShort(v.getAsShort());
        }
        return -1;
      } else if (srcType <= 5) {
        // source type is not a big decimal, float or double -- usually the simplest and
        // fastest solution
        long l = v.getAsLong();
        switch (dstType) {
        case 2:  
          if (l <= Byte.MAX_VALUE && l >= Byte.MIN_VALUE) {
            v.setByte((byte)l);
            return -1;
          } else {
            overflow = l > Byte.MAX_VALUE;
            break;
          }
        case 3:
          if (l <= Short.MAX_VALUE && l >= Short.MIN_VALUE) {
            v.setShort((short)l);
            return -1;
          } else {
            overflow = l > Short.MAX_VALUE;
            break;
          }
        case 4:
          if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE) {
            v.setInt((int)l);
            return -1;
          } else {
            // Falls out of this switch; the break below then leads to the final result.
            overflow = l > Integer.MAX_VALUE;
          }
        } 
        break;
      } 
      
      // Now we have to check an overflow when casting to integers. In the
      // simplest case, the value is a big_decimal in the first place.
      
      BigInteger i;
      // From here on the source is a BigDecimal or a floating-point value.
      if (srcType == 10) {
        // source is big decimal and target is one of the signed integer types
        BigDecimal bd = v.getBigDecimal();
        try {
          bd = bd.setScale(0, scaleRoundMode);
        } catch (ArithmeticException e) {
          return roundMode == 0 ? 0 : 1;
        }
        i = bd.toBigInteger();
      } else {
        // we now know that the source value is a floating point type and 
        // the target type is any one of byte, short, int and long -- we
        // have to check the range on overflow
        double d = v.getAsDouble();
        double r;
        if (scaleRoundMode == BigDecimal.ROUND_HALF_EVEN) {
          r = Math.rint(d);     // closest integer
        } else {
          r = scaleRoundMode == BigDecimal.ROUND_CEILING ? Math.ceil(d) : Math.floor(d);
          // In the exact mode r is the floor, and it differs from the ceiling only when there is a
          // fraction. For example, 2.5 gives 2 against 3 and is rejected.
          if (scaleRoundMode == BigDecimal.ROUND_UNNECESSARY && Math.ceil(d) != r) {
            // the value has a fractional part
            return roundMode == 0 ? 0 : 1;
          }
        }
        i = new BigDecimal(r).toBigInteger();
      }
      
      // check for overflow: a byte allows a bit length of 7, a short 15 and so on
      if (i.bitLength() > (8 << (dstType - 2))-1) {
        // A positive value over the limit is an overflow; a negative one is an underflow.
        overflow = i.signum() > 0;
        break;
      }
      switch (dstType) {
      case 5:  v.setLong(i.longValue()); break;
      case 4:  v.setInt(i.intValue());   break;
      case 3:  v.setShort(i.shortValue());break;
      case 2:  v.setByte(i.byteValue());  break;
      }
      return -1;
    }

    // Mode 5 always gives 2. Exact modes give 0 for mode 0 and 1 otherwise. Otherwise the result
    // is overflow XOR positive mode: for example, mode -1 with a positive overflow gives 1, and
    // mode 1 with it gives 0.
    return roundMode == 5 ? 2 : 
           scaleRoundMode == BigDecimal.ROUND_UNNECESSARY ? 
             (roundMode == 0 ? 0 : 1) : 
             (overflow ^ (roundMode > 0)) ? 1 : 0;
  }

  /**
   * Converts the variant to the given destination type.
   * @param dstType  The type of the destination
   * @param decimals The scale for a BigDecimal destination, negative for none
   * @return         -1 when converted, -2 when nothing was converted,
   *                 3 when the conversion is not possible,
   *                 else the result of the numeric conversion
   */
  public static final int convertVariant(Variant v, int dstType, int decimals) {
    // Stays -1 when a branch converts without setting a code.
    int code = -1;
    int srcType = v.getType();

    // Null values are never converted and report -2.
    if (v.isNull() || (srcType == dstType && (dstType != 10 || decimals < 0))) { 
      // null, or already of the destination type
      code = -2; // simply return
    } else {

      try {
        // Numeric targets of an object always use round mode 5, so a value that does not fit
        // yields 2.
        if (srcType == 17) {
          if (dstType == 12 || dstType == 18) {
            // cannot convert object to a stream
            code = -2;            
          } else {
            v.setAsObject(v.getObject(), dstType);
            return isNumericType(dstType) ?
              convertNumeric(v, 5, dstType, decimals) : 
              -2;
          }
          
        } else switch (dstType) {
        case 16:
          // Streams cannot become strings.
          if (srcType == 12) {
            code = 3;
          } else {
            v.setString(v.toString());
          }
          break;

        case 11:
          // Booleans are only taken from strings or numeric types.
          if (srcType != 16 && !isNumericType(srcType)) {
            code = 3;
          } else {
            v.setBoolean(v.getAsBoolean());
          }
          break;

        case 15:
          switch (srcType) {
          case 13:  case 14:       
            // The timestamp takes the time part of a time and the current date; see
            // adjustTimestamp.
            adjustTimestamp(v);
            break;
          case 16:
            v.setFromString(dstType, v.getString());
            break;
          default:
            code = 3;
          }
          break;
  
          /* now follow the other object-types */
          
        case 17:
          wrapObject(v);     // simply wrap with the corresponding wrapper
          break;
          
        // byte arrays and input streams take strings as their bytes
        case 18:
          switch (srcType) {
          // These sources are left unchanged but still report -1.
          case 12: case 17:
            break;
          case 16:
            {
              // getBytes uses the platform default charset.
              byte[] b = v.getString().getBytes();
              v.setByteArray(b, b.length);
              break;
            }
          default:
            code = 3;
          }
          break;

        case 12:
          switch (srcType) {
          case 18: case 17:
            break;
          case 16:
            {
              // A stream target is filled with a byte array, not a stream.
              byte[] b = v.getString().getBytes();
              v.setByteArray(b, b.length);
              break;
            }
          default:
            code = 3;
          }
          break;
          
        case 13:
          switch (srcType) {
          case 16:
            v.setFromString(dstType, v.getString());
            break;
          case 15:
            // Passes the timestamp's long value to setDate.
            v.setDate(v.getAsLong());
            break;
          default:
            code = 3;
          }
          break;

        case 14:
          switch (srcType) {
          case 16:
            v.setFromString(dstType, v.getString());
            break;
          case 15:
            v.setTime(v.getAsLong());
            break;
          default:
            code = 3;
          }
          break;
          
        default:
          if (!isNumericType(dstType)) {
            code = 3;

          } else if (isNumericType(srcType) || srcType == 17) {
            // convert numeric to numeric -- either both are primitives or both
            // are numeric objects
            code = convertNumeric(v, 5, dstType, decimals);
            
          } else {
            if (srcType == 11) {
              // a boolean is set from "1" or "0"
              v.setFromString(dstType, v.getBoolean() ? "1" : "0");
              
            } else if (srcType == 16) {
              // parse the string, then convert to the destination type
              v.setFromString(dstType, v.getString());
              // The string is parsed straight into the target type, so this step often reports -2.
              code = convertNumeric(v, 5, dstType, decimals);
              
            } else {
              code = 3;
            }        
          }
          break;
        }
      } catch (Exception e) {
        // Any failure, such as an unparsable string, is reported as 3.
        code = 3;
      }
    }
    return code;
  }

}
