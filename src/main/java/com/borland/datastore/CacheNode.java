/*
 * Holds one linked cache entry with its page, data, handler and counters.
 */
package com.borland.datastore;

class CacheNode {
  CacheNode next;
  BlockCache page;
  byte[] data;
  RowRecord handler;
  int position;
  int count;
  int refCount;

  CacheNode() {
    super();
  }
}
