package cn.gd.convert;

/**
 * cs_putch outputs single characters to
 * a stream or a StringBuffer.
 */
abstract class cs_putch { abstract void putch (char C); }
