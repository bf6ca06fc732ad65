package cn.gd.convert;

import java.io.IOException;
import java.io.OutputStream;

/**
 * cs_stream_putch is a subclass of cs_putch.
 * It writes characters to System.out or another OutputStream.
 */
class cs_stream_putch extends cs_putch {
  OutputStream B;
  cs_stream_putch (OutputStream B) { this.B = B; }
  void putch (char C) {
    // Writes only the low 8 bits of each char, so characters above 255 lose their high byte.
    try { B.write((int)C); }
    catch(IOException E) { throw new cs_printf_exception(E.toString()); }
  }
}
