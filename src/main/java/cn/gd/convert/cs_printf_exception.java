/*
 * Unchecked message-only exception; cs_stream_putch throws it when an OutputStream write fails.
 */
package cn.gd.convert;

class cs_printf_exception extends RuntimeException {
  cs_printf_exception (String M) { super(M); }
}
