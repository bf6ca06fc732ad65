/*
 * Callback that PrintLogMultiplex fires after its status or SQL log changes.
 */
package com.borland.datastore;

public interface PrintLogChange
{
    void printLogChange();
}
