/*
 * Loads the driver's string-array resource bundle when the class initialises and returns its
 * messages by integer key through getMessage.
 */
package com.borland.datastore.driver;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Resource handler for the database engine JDBC driver
 */

public class Res
{
  public static final StringArrayResourceBundle bundle =
    (StringArrayResourceBundle) ResourceBundle.getBundle(
    "com.borland.datastore.driver.ResTable");
  
  static String getMessage(int res)
  {
    return bundle.getString( res);
  }
}
