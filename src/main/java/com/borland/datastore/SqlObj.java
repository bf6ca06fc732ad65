/*
 * Abstract base; each subclass implements remap, which receives one boolean flag.
 */
package com.borland.datastore;

public abstract class SqlObj {
  public abstract void remap(boolean bad);
}
