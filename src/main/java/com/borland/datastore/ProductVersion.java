package com.borland.datastore;

/**
 * <p>Title: ProductVersion </p>
 * <p>Description: Holds the product version as a constant.</p>
 */
public class ProductVersion {

  private static final String empty = "";
  public static final String version = "debug_build";
}
