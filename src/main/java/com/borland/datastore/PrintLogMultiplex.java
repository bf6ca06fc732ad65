/*
 * Fans print, println, stack trace and flush calls out to a primary and a status PrintLog,
 * skipping whichever is null. The public output and change methods are synchronized on the
 * multiplex. Closing or setting the status log, or setting the SQL log, notifies the single change
 * listener so it can recompute flags that depend on isLogging.
 */
package com.borland.datastore;

public class PrintLogMultiplex
{
    private PrintLog primaryPrintLog;
    private PrintLog statusPrintLog;
    private PrintLogChange changeListener;

    public Object sqlPrintLogObject;

    public synchronized void flush()
    {
        if (primaryPrintLog != null) {
            primaryPrintLog.flush();
        }
        if (statusPrintLog != null) {
            statusPrintLog.flush();
        }
    }

    public synchronized void printStackTrace(Throwable e)
    {
        printStackTraceTo(primaryPrintLog, e);
        printStackTraceTo(statusPrintLog, e);
    }

    private void printStackTraceTo(PrintLog printLog, Throwable e)
    {
        if (printLog != null) {
            printLog.printStackTrace(e);
        }
    }

    public synchronized void print(String msg)
    {
        printTo(primaryPrintLog, msg);
        printTo(statusPrintLog, msg);
    }

    private void printTo(PrintLog printLog, String msg)
    {
        if (printLog != null) {
            printLog.print(msg);
        }
    }

    public synchronized void println(String msg)
    {
        printlnTo(primaryPrintLog, msg);
        printlnTo(statusPrintLog, msg);
    }

    private void printlnTo(PrintLog printLog, String msg)
    {
        if (printLog != null) {
            printLog.println(msg);
        }
    }

    public synchronized void println()
    {
        printEmptyLineTo(primaryPrintLog);
        printEmptyLineTo(statusPrintLog);
    }

    private void printEmptyLineTo(PrintLog printLog)
    {
        if (printLog != null) {
            printLog.println();
        }
    }

    public final boolean isLogging()
    {
        return (primaryPrintLog != null || statusPrintLog != null);
    }

    /**
     * Nulling the field can make isLogging false, which is why the listener is told only when a
     * log was actually closed.
     */
    public synchronized void closeStatusPrintLog()
    {
        if (statusPrintLog != null) {
            statusPrintLog.close();
            statusPrintLog = null;
            if (changeListener != null) {
                changeListener.printLogChange();
            }
        }
    }

    /**
     * The listener runs before the blank line is written, and that line goes only to the new
     * status log.
     */
    public synchronized void setStatusPrintLog(PrintLog newPrintLog)
    {
        statusPrintLog = newPrintLog;
        if (changeListener != null) {
            changeListener.printLogChange();
        }
        statusPrintLog.println();
    }

    /**
     * The SQL log is kept only as its object in sqlPrintLogObject; it receives no output here and
     * does not count toward isLogging.
     */
    public synchronized void setSqlPrintLog(PrintLog newPrintLog)
    {
        if (newPrintLog == null) {
            sqlPrintLogObject = null;
        } else {
            sqlPrintLogObject = newPrintLog.getPrintLogObject();
        }
        if (changeListener != null) {
            changeListener.printLogChange();
        }
    }

    /**
     * Holds one listener; a later call replaces the earlier one, and null stops notifications.
     */
    public void setChangeListener(PrintLogChange listener)
    {
        changeListener = listener;
    }
}
