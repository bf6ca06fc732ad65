/*
 * Forwards log output to a PrintLogMultiplex and turns an integer filter mask into public boolean
 * flags that callers check before logging. The effective mask is this context's filter OR'd with
 * its parent's filter, and it is forced to 0 while the multiplex has no log attached.
 * setParentContext and setMultiplex call printLogChange to recompute the flags, but it acts only
 * once both a multiplex and a parent are set.
 */
package com.borland.datastore;

public class PrintLogContext implements PrintLogChange
{
    private PrintLogMultiplex multiplex;
    private int filter;

    private PrintLogContext parentContext;

    public final PrintLogMultiplex getPrintLogMultiplex()
    {
        return multiplex;
    }

    public final void flush()
    {
        multiplex.flush();
    }

    public final void printStackTrace(Throwable e)
    {
        multiplex.printStackTrace(e);
    }

    public final void println()
    {
        multiplex.println();
    }

    public final void println(String msg)
    {
        multiplex.println(msg);
    }

    public final void print(String msg)
    {
        multiplex.print(msg);
    }

    final PrintLogContext getParentContext()
    {
        return parentContext;
    }

    final void setParentContext(PrintLogContext parentContext)
    {
        this.parentContext = parentContext;
        printLogChange();
    }

    final void setMultiplex(PrintLogMultiplex multiplex)
    {
        this.multiplex = multiplex;
        printLogChange();
    }

    public final void printLogChange()
    {
        if (multiplex != null && parentContext != null) {
            setFilter(getFilter());
        }
    }

    public final int getFilter()
    {
        return filter;
    }

    /**
     * The field keeps only this context's own bits, while the flags use the merged mask. For
     * example, an own filter of 0x40 with a parent filter of 0x600 gives 0x640, which sets
     * logErrors, logMirror and logSystem.
     */
    public final void setFilter(int filter)
    {
        this.filter = filter;
        int mask = filter;
        if (parentContext != null) {
            // Only the parent's own filter field is merged, not the parent's own parent.
            mask |= parentContext.filter;
        }
        if (multiplex != null && !multiplex.isLogging()) {
            mask = 0;
        }
        logInit = (mask & 0x1) != 0;
        logConnect = (mask & 0x2) != 0;
        logPrepare = (mask & 0x4) != 0;
        logSetParameter = (mask & 0x8) != 0;
        logExecute = (mask & 0x10) != 0;
        logTransactions = (mask & 0x20) != 0;
        logErrors = (mask & 0x40) != 0;
        logLockErrors = (mask & 0x80) != 0;
        logXA = (mask & 0x100) != 0;
        logMirror = (mask & 0x200) != 0;
        logSystem = (mask & 0x400) != 0;
    }

    public boolean logInit;
    public boolean logConnect;
    public boolean logPrepare;
    public boolean logSetParameter;
    public boolean logExecute;
    public boolean logTransactions;
    public boolean logErrors;
    public boolean logLockErrors;
    public boolean logXA;
    public boolean logMirror;
    public boolean logSystem;

    public PrintLogContext(PrintLogMultiplex multiplex)
    {
        // The flags stay false until setFilter or printLogChange applies this default.
        this.multiplex = multiplex;
        // mirror and system bits
        filter = 1536;
    }
}
