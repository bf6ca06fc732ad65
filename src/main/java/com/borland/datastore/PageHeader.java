package com.borland.datastore;

/**
 *  Holds the header values of a page.
 */
class PageHeader {
    long pageId;
    int kind;
    /**
     * entries is a short, so counts above 32767 do not fit.
     */
    short entries;
    int used,
        length,
        offset,
        level;
    byte[] keyBytes,
           valueBytes;
}
