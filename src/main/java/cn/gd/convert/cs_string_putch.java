package cn.gd.convert;

/**
 * cs_string_putch is a subclass of cs_putch. It appends characters to a
 * StringBuffer, as used by sprintf().
 */
class cs_string_putch extends cs_putch {
  StringBuffer B;
  cs_string_putch (StringBuffer B) { this.B = B; }
  /**
   * Every character ends up in the caller's buffer; vsprintf reads the buffer back once formatting
   * ends.
   */
  void putch (char C) { B.append(C); }
}
