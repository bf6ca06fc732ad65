package cn.gd.convert;

import java.io.OutputStream;

/**
 * Convert string format specifier to String and output it.
 */
public class cs_printf {
  public static final String cvsid="$Id: cs_printf.java,v 1.2 2001/12/19 06:45:25 jdoe Exp $";
  /** %s, %c, %d, %u, %f, %e, %g, %x, %o, %b. */
  public static cs_printf O = new cs_printf(System.out);
  int Justify;
  static final int LEFT = 0;
  static final int CENTER = 1;
  static final int RIGHT = 2;
  int Width, Precision;
  char Sign;
  cs_putch Out;
  long Scale;
  int Digits;
  int RightPad, LeftPad;

/**
 * Output Rep chars to Out.
 * @param C is a char.
 * @param Rep is the repetition of the char.
 **/
void rep_char (char C, int Rep) {
  while(Rep-- > 0)
    Out.putch(C);
}
/**
 * adding spaces(just output spaces to Out) to string.
 * @param Rep is the number of the spaces.
 **/
void pad (int Rep) {
  rep_char(' ', Rep);
}
/**
 * Extract the number at the start of I[0] in Txt.
 * @param Txt is the text to parse.
 * @param I is the current index of the string to parse, it points to the next string to parse.
 * @return The output of the parse.
 **/
static int eat_num (String Txt, int[] I) {
  int That = 0;
  while(I[0] < Txt.length()) {
    char C = Txt.charAt(I[0]);
    if(!Character.isDigit(C)) break;
    That *= 10;
    That += Character.digit(C, 10);
    I[0]++;
  }
  return That;
}
/**
 * How many digits a Base-based value has.
 * @param Val is the value of the number.
 * @param Base is the base of the number.
 * @return How many digits a Base-based value has.
 **/
int digits (long Val, int Base) {
  // Leaves Scale at the largest power of Base not above Val, which the digit loops divide by; for
  // Val 1234 in base 10 it returns 4 with Scale 1000, and for Val 0 it returns 1 with Scale 1.
  int That = 0;
  Scale = 1;
  for(;;) {
    ++That;
    long NewScale = Scale * (long)Base;
    // Stops before Scale * Base overflows a long, so values near Long.MAX_VALUE still get a valid
    // Scale.
    if(NewScale/Base != Scale) break;
    if(NewScale > Val) break;
    Scale = NewScale;
  }
  return That;
}

/**
 * Justify left,center or right.
 * @return True if the output should be skipped.
 **/
boolean justify() {
  // A negative Width means none was given, so the field is exactly as wide as the content and no
  // padding results.
  if(Width < 0) Width = Digits;
  switch(Justify) {
  case LEFT: // left justify
    RightPad = Width - Digits;
    LeftPad = 0;
    break;
  case CENTER: // center justify
    // For odd padding the extra space goes on the left: Width 10 with 5 digits gives LeftPad 3 and
    // RightPad 2.
    RightPad = (Width - Digits) / 2;
    LeftPad = Width - Digits - RightPad;
    break;
  default: // right justify
    LeftPad = Width - Digits;
    RightPad = 0;
    break;
  }
  // When the content is wider than the field, fix_width decides; a true result makes the caller
  // write nothing.
  if(Width < Digits)
    return fix_width();
  return false;
}
// formatting data
/**
 * put a char out.
 * @param C the char to be convert to a String and display the string.
 **/
void do_char (char C) {
  // With %c the precision is a repeat count: "%5.3c" writes three copies right-justified in five
  // columns, and a precision of 0 writes only padding.
  Digits = Precision < 0 ? 1 : Precision;
  if(justify()) return;
  pad(LeftPad);
  rep_char(C, Digits);
  pad(RightPad);
}
/**
 * Convert a string Str to String and put to output.
 * @param Str is the string.
 **/
void string(String Str) {
  int I = 0;
  Digits = Str.length();
  // A precision truncates the string: "%6.4s" of "long_string_here" writes two spaces and "long".
  if(Precision >= 0 && Precision < Digits)
    Digits = Precision;
  if(justify()) return;
  pad(LeftPad);
  I = 0;
  while(I < Digits)
    Out.putch(Str.charAt(I++));
  pad(RightPad);
}
/**
 * Return Base raised to the Pow.
 * @param Base is the base of the scale.
 * @param  Pow is the power of the scale.
 * @return Return Base raised to the Pow.
 **/
long pow(int Base, int Pow) {
  long That = 1;
  while(Pow-- > 0) That *= Base;
  return That;
}
// formatting numbers
/**
 * Integer number to string.
 * @param Val is the value of the number;
 * @param Base is the base of the number;
 * @param Sign is the sign of the number.
 * @return true if the output was skipped by justify()
 **/
boolean inum (long Val, int Base, char Sign) {
  int MidPad;
  // A precision keeps only the low Precision digits: "%2.2x" of 0x123456 writes "56".
  if(Precision >= 0) Val %= pow(Base, Precision);
  Digits = digits(Val, Base);
  // MidPad holds the leading zeros needed to reach Precision digits; it is negative and writes
  // nothing when the value already has that many.
  MidPad = Precision - Digits;
  if(Digits < Precision) Digits = Precision;
  // A zero value never gets a sign, so "%+d" of 0 writes "0".
  if(Val == 0) Sign = '\0';
  if(Sign != '\0') ++Digits;
  if(justify()) return true;
  pad(LeftPad);
  if(Sign != '\0') Out.putch(Sign); // negative sign
  rep_char('0', MidPad);
  do {
    Out.putch(Character.forDigit((int)(Val / Scale % Base), Base));
    Scale /= Base;
  } while(Scale>0);
  return false;
}
/**
 * Unsigned number to string.
 * @param Base is the base of the number;
 * @param Val is the value of the number.
 **/
void unum (int Base, long Val) {
  // Negative values are shifted up by 2^63 into the non-negative range, which clears the top bit:
  // -1 as %x writes 7fffffffffffffff.
  if(Val < 0) Val -= Long.MIN_VALUE;
  if(inum(Val, Base, '\0')) return;
  pad(RightPad);
}
/**
 * Transforms signed number to string.
 * @param Val is the value of the signed number.
 **/
void snum (long Val) {
  if(Val < 0) {
    Sign = '-';
    // Long.MIN_VALUE stays negative after negation.
    Val = -Val;
  }
  if(inum(Val, 10, Sign)) return;
  pad(RightPad);
}
/**
 * Returns the logarithm of Num to the base 10.
 * @param Num is the number.
 * @return the logarithm of Num to the base 10.
 **/
double log10(double Num) { return Math.log(Num) / Math.log(10); }

/**
 * Turns Number into a double.
 * @param O is the Number.
 * @return the doublevalue.
 **/
double getdouble (Number O) {
  double That = O.doubleValue();
  if(That < 0) {
    Sign = '-';
    That = -That;
  }
  return That;
}

/**
 * Float to string.
 * @param Val is value of the float;
 * @param Fraction is the fraction of the float;
 * @param Sign is the sign of the number.
 * @return true if the output was skipped by justify()
 **/
boolean fnum (long Val, long Fraction, char Sign) {
  // Callers set Digits to the digit count before calling; this adds room for the point and sign.
  if(Precision > 0) ++Digits; // decimal point
  if(Val == 0 && Fraction == 0) Sign = '\0';
  if(Sign != '\0') ++Digits; // negative sign
  if(justify()) return true;
  pad(LeftPad);
  char C;
  if(Sign != '\0') Out.putch(Sign); // negative sign
  // Called only to set Scale for the integer-part loop below; the count itself is already in
  // Digits.
  digits(Val, 10);
  do {
    C = Character.forDigit((int)(Val / Scale) % 10, 10);
    Out.putch(C); // integer part
    Val %= Scale;
    Scale /= 10;
  } while(Scale>0);
  Long FrLen = new Long(Precision);
  if(Precision > 0)
    new cs_printf(Out).printf(".%*.*d", FrLen, FrLen, new Long(Fraction)); // fraction
  return false;
}

/**
 * Format like printf with "e".
 * @param D is the double.
 **/
void exponentFloat (double D) {
  int Exponent;
  // log10 of the magnitude gives the power of ten of the leading digit; 123.4567 gives 2.
  Exponent = D == 0 ? 0 : new Double(Math.floor(log10(D))).intValue();
  if(Precision < 0) Precision = 6;
  // Mant holds Precision+1 significant digits as an integer: 123.4567 at precision 6 gives
  // 1234567.
  long Mant = Math.round(D * Math.pow(10, Precision - Exponent));
  long Scale = Math.round(Math.pow(10, Precision));
  // Counts the digits before and after the point plus 5 columns for the exponent text "e+002".
  Digits = Precision + 5 + 1; // leading digit
  if(Mant == 0) Sign = '\0';
  if(fnum(Mant / Scale,Mant % Scale, Sign)) return;
  // The exponent always shows a sign and at least three digits.
  new cs_printf(Out).printf("e%+4.3d", new Integer(Exponent)); // format like printf
  pad(RightPad);
}

/**
 * Format like printf with "f".
 * @param D is the double.
 **/
void fixedFloat(double D) {
  if(Precision < 0) Precision = 2;
  long Scale = Math.round(Math.pow(10, Precision));
  // Rounds to Precision decimals in one integer: 123.4567 at precision 2 gives 12346, which prints
  // as 123.46.
  long Mant = Math.round(D * Scale);
  Digits = digits(Mant, 10);
  // Makes sure a value below 1 still gets a leading 0 before the point.
  if(Digits <= Precision) Digits = Precision + 1;
  if(Mant == 0) Sign = '\0';
  if(fnum(Mant / Scale, Mant % Scale, Sign)) return;
  pad(RightPad);
}

/**
 * Format like printf with "g".
 * @param D is the double.
 **/
void generalFloat (double D) {
  int Exponent, Shift;
  Exponent = D == 0 ? 0 : new Double(Math.floor(log10(D))).intValue();
  // Exponent becomes the number of digits before the point: 123.4567 gives 3.
  ++Exponent;
  if(Precision <= 0) Precision = 5;
  Digits = Precision;
  long Mant = Math.round(D * Math.pow(10, Precision - Exponent));
  // Adding 33332 keeps the modulo non-negative for negative exponents, giving a shift of 1 to 3 so
  // the exponent that remains is a multiple of three.
  Shift = ((Exponent + 33332) % 3) + 1;
  if(Shift > Precision) Shift -= 3;
  Exponent -= Shift;
  Precision -= Shift;
  // Precision here becomes the number of fraction digits left after Shift digits move in front of
  // the point.
  if(Precision < 0) Precision = 0;
  long Scale = Math.round(Math.pow(10, Precision));
  if(Exponent != 0) Digits += digits(Exponent, 10) + 1; // exponent and 'e'
  if(Exponent < 0) ++Digits; // negative sign
  if(fnum(Mant / Scale, Mant % Scale, Sign)) return;
  if(Exponent != 0) new cs_printf(Out).printf("e%d", new Integer(Exponent)); // format like printf
  pad(RightPad);
}
/** Formats one conversion following a '%'. **/
void fmt(String Fmt, int[] I, cs_objenum ObjEnum)
{
  Precision = -1;
  Width = -1;
  Justify = RIGHT;
  // A '-' flag left-justifies and '@' centers; the default is right-justified.
  if(Fmt.charAt(I[0]) == '-') {
    ++I[0];
    Justify = LEFT;
  }
  else if(Fmt.charAt(I[0]) == '@') {
    ++I[0];
    Justify = CENTER;
  }
  // Only '+' and ' ' are kept as a sign prefix; snum and getdouble replace it with '-' for
  // negative values.
  Sign = Fmt.charAt(I[0]);
  if(Sign == '+' || Sign == ' ')
    ++I[0];
  else
    Sign = '\0';
  if(Fmt.charAt(I[0]) == '*') {
    ++I[0];
    // A '*' takes the width from the next argument, which must be a Number, and consumes it before
    // the value is read.
    Width = (((Number) ObjEnum.nextElement())).intValue();
  }
  else if(Character.isDigit(Fmt.charAt(I[0])))
      Width = eat_num(Fmt, I);
  if(Fmt.charAt(I[0]) == '.') {
    ++I[0];
    if(Fmt.charAt(I[0]) == '*') {
      ++I[0];
      Precision = (((Number) ObjEnum.nextElement())).intValue();
    }
    else
      Precision = eat_num(Fmt, I);
  }
  // 'h' and 'l' size modifiers are skipped and have no effect.
  if(Fmt.charAt(I[0]) == 'h')
    ++I[0];
  if(Fmt.charAt(I[0]) == 'l')
    ++I[0];
  Object O = ObjEnum.nextElement();
  // A null argument writes "@null" whatever the conversion character is.
  if(O == null) { string("@null"); ++I[0]; return; }
  switch(Fmt.charAt(I[0])) {
  case 'b':
    unum(2, (((Number)O)).longValue());
    break;
  case 'c':
    do_char((((Character)O)).charValue());
    break;
  case 'd':
    snum((((Number)O)).longValue());
    break;
  case 'e':
    exponentFloat(getdouble((((Number)O))));
    break;
  case 'f':
    fixedFloat(getdouble((((Number)O))));
    break;
  case 'g':
    generalFloat(getdouble((((Number)O))));
    break;
  case 'o':
    unum(8, (((Number)O)).longValue());
    break;
  case 'p':
  case 'x':
    unum(16, (((Number)O)).longValue());
    break;
  case 's':
    string(O.toString());
    break;
  case 'u':
    unum(10, (((Number)O)).longValue());
    break;
  default:
    // An unknown conversion character is copied to the output as-is, but an argument has still
    // been consumed.
    Out.putch(Fmt.charAt(I[0]));
    break;
  }
  ++I[0];
}

protected boolean fix_width() {
  Width = Digits;
  return false;
}

// Matching printf's Object style.
public int printf (String Fmt) {
  return vprintf(Fmt, new Object[] { });
}
public int printf (String Fmt, Object O1) {
  return vprintf(Fmt, new Object[] { O1 });
}
public int printf (String Fmt, Object O1, Object O2) {
  return vprintf(Fmt, new Object[] { O1, O2 });
}
public int printf (String Fmt, Object O1, Object O2, Object O3) {
  return vprintf(Fmt, new Object[] { O1, O2, O3 });
}
public int printf (String Fmt, Object O1, Object O2, Object O3, Object O4) {
  return vprintf(Fmt, new Object[] { O1, O2, O3, O4 });
}
public int vprintf(String Fmt, Object[] Arg) {
  int That = 0;
  // The lock is the shared static O, not this instance, so concurrent calls on different instances
  // also wait for each other.
  synchronized(O) { // lock the classvariable O
    cs_objenum ArgEnum = new cs_objenum(Arg);
    int[] I = new int[1];
    while(I[0] < Fmt.length()) {
      if(Fmt.charAt(I[0]) == '%') {
        ++I[0];
        fmt(Fmt, I, ArgEnum);
        // The count returned is the number of % conversions, not the number of characters written.
        ++That;
      }
      else
        Out.putch(Fmt.charAt(I[0]++));
    }
  }
  return That;
}
public static String sprintf (String Fmt) {
  return vsprintf(Fmt, new Object[] { });
}
public static String sprintf (String Fmt, Object O1) {
  return vsprintf(Fmt, new Object[] { O1 });
}
public static String sprintf (String Fmt, Object O1, Object O2) {
  return vsprintf(Fmt, new Object[] { O1, O2 });
}
public static String sprintf (String Fmt, Object O1, Object O2, Object O3) {
  return vsprintf(Fmt, new Object[] { O1, O2, O3 });
}
public static String sprintf (String Fmt, Object O1, Object O2, Object O3, Object O4) {
  return vsprintf(Fmt, new Object[] { O1, O2, O3, O4 });
}
public static String vsprintf (String Fmt, Object[] O) {
  StringBuffer B = new StringBuffer();
  cs_printf P = new cs_printf(B);
  P.vprintf(Fmt, O);
  return B.toString();
}
public cs_printf (OutputStream O) {
  Out = new cs_stream_putch(O);
}
public cs_printf (StringBuffer O) {
  Out = new cs_string_putch(O);
}
public cs_printf (cs_printf O) {
  // The new formatter writes to the same sink as O but keeps its own formatting state.
  Out = O.Out;
}
protected cs_printf (cs_putch O) {
  Out = O;
}
public static void main(String[] Args) {
  cs_printf P = new cs_printf(System.out);
  P.printf("testing Java printf\n");
  int I = P.printf("string %s, decimal %d, char %c, Truncate Hex %02x\n",
      "STRING", new Integer(1234), new Character('A'),new Integer(0xaa55));
  P.printf("I just did %04x (hex) parameters\n", new Integer(I));
  Object D = new Character('@');
  for(I = 0; I <= 7; ++I)
    P.printf(":%5.*c:\n", new Integer(I), D);
  P.printf("now test string padding and truncating\n");
  P.printf("pad:%10s:%@10s:%-10s:\n", "right", "center", "left");
  P.printf("truncate:%6.4s:%6s:\n", "long_string_here", "long_string_there");
  D = new Long(0x123456);
  P.printf("hex:%08x:%2x:%2.2x:\n", D, D, D, D);
  D = new Long(-1);
  P.printf("unsigned:%x:%04.2x:\n", D, D);
  D = new Integer(1234);
  P.printf("sign:%+010.7d:%+10.7d:%-+10.7d:\n", D, D, D);
  D = new Double(123.4567);
  P.printf("floating point:%e:%f:%g:\n", D, D, D);
  P.printf("precision 4:%.4e:%.4f:%.4g:\n", D, D, D);
  P.printf("no digits behind decimalpoint:%.0e:%.0f:%.3g\n", D, D, D);
  D = new Double(-1.2345e-6);
  P.printf("negative exponent: %.4g\n", D);
  D = new Double(1.002e-3);
  P.printf("zeros after dp:%e:%f:%g:\n", D, D, D);
  System.out.println(sprintf("Testing %s %s", "string", "creation"));
  D = new Double(0);
  P.printf("0 = :%+5.2f:\n", D);
  D = new Integer(0x55AA);
  P.printf("0x55AA in binary = :%.16b:\n", D);
 }
}
