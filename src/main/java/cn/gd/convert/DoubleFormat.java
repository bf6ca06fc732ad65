package cn.gd.convert;

/** DoubleFormat - converting a number to a string.
*
*
*/
public class DoubleFormat {

    public final static String cvsid = "$Id: DoubleFormat.java,v 1.2 2001/12/19 06:45:24 hwh Exp $";

    private DoubleFormat() {
    }


    /** 
    * Converts a number to a string, with a given number of digits after
    * decimal point (fractional digits).
    * @param inValue value to convert
    * @param precision number of digits after decimal point
    * @return value converted to a string
    **/
    public static String toString(double inValue, int precision) {
	return toString(inValue, precision, false);
    }

    public static String toDollarString(double inValue, int precision) {
	return "$" + toString(inValue, precision, true);
    }

    public static String toDollarString(double inValue) {
	return "$" + toString(inValue, 2, true);
    }

    public static String toPercent(double inValue, int precision) {
	return toString(inValue, precision, true) + "%";
    }

    public static String toPercent(double inValue) {
	return toString(inValue, 2, true) + "%";
    }

  /** 
    * Converts a number to a string, with a given number of digits after
    * decimal point (fractional digits).
    * @param inValue value to convert
    * @param precision number of digits after decimal point
    * @param use_comma set true to use comma to seperate thousands
    * @return value converted to a string
    **/
    public static String toString(double inValue, int precision, boolean use_comma) {
	// Sign is split off so rounding and digit grouping work on the magnitude only.
	double absval = Math.abs(inValue);
	long intDigit;
	String signStr, precDigitStr, intDigitStr;
	boolean trailing_zero;
	// A negative precision means the same digit count but with trailing zeros removed.
	if (precision < 0) {
	    precision = -precision;
	    trailing_zero = false;
	} else {
	    trailing_zero = true;
	}
	signStr = "";
	if (inValue < 0) {
	    signStr = "-";
	}
	intDigit = (long) Math.floor(absval);
	precDigitStr = "";
	// The fraction is rounded to an integer of precision digits; e.g. 2.345 at precision 2 gives
	// 35 (subject to binary rounding).
	long precDigit = Math.round((absval - intDigit) * Math.pow(10,precision));
	// Rounding can reach 10^precision, e.g. 1.999 at precision 2 rounds to 100, so carry one into
	// the integer part and keep 0.
	if (precDigit >= Math.pow(10,precision)) {
	    // 处理进位问题
	    intDigit++;
	    precDigit = Math.round(precDigit - Math.pow(10,precision));
	}
	precDigitStr = precision == 0 ? "" : String.valueOf(precDigit);
	intDigitStr = String.valueOf(intDigit);
	if (use_comma) {
	    // 整数部分位数
	    int intDigitStrLen = intDigitStr.length();
	    // The first group holds 1 to 3 digits; e.g. 1234567 gives a first group of 1, then
	    // 1,234,567.
	    int dig_index = (intDigitStrLen - 1) % 3;
	    dig_index++;
	    String intCommaDigitStr = intDigitStr.substring(0, dig_index);
	    while (dig_index<intDigitStrLen) {
		intCommaDigitStr = intCommaDigitStr + ","
		    + intDigitStr.substring(dig_index, dig_index + 3);
		dig_index+=3;
	    }
	    intDigitStr = intCommaDigitStr;
	}
	String zeroFilling = "";
	// Leading zeros restore place value: 1.05 at precision 2 gives 5, padded to "05".
	for (int i=0; i<precision - precDigitStr.length(); i++) {
	    zeroFilling = zeroFilling + "0";
	}
	// 小数位不足补零
	precDigitStr = zeroFilling + precDigitStr;
	if (!trailing_zero) {
	    // 去掉小数点低位的零
	    int lastZero = precDigitStr.length() - 1;
	    while (lastZero>=0) {
		if (precDigitStr.charAt(lastZero) != '0') break;
		lastZero--;
	    }
	    precDigitStr = precDigitStr.substring(0,lastZero+1);
	}
	// With no fraction left the decimal point is dropped, so 3.0 at precision -2 prints "3".
	if (precDigitStr.equals("")) {
	    return signStr + intDigitStr;
	} else {
	    return signStr + intDigitStr + "." + precDigitStr;
	}
    }

}
