package com.borland.datastore.query;

import java.io.InputStream;

/**
 * Linked list entry holding a blob stream for a row.
 */
public class RowBlob
{
  /**
   * One node of a singly linked list of per-row blob streams; next is null at the end of the list.
   */
  public long row;
  public InputStream blob;
  public int id;
  public RowBlob next;
}
