/*
 * Sink for log lines and stack traces, with flush, close and an exposed log object.
 */
package com.borland.datastore;

public interface PrintLog
{
    public Object getPrintLogObject();
    public void printStackTrace(Throwable e);
    public void close();
    public void flush();
    public void println();
    public void println(String s);
    public void print(String s);
}
