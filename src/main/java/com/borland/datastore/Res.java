/*
 * Loads the ResTable string-array bundle once, when the class initializes, and returns its entries
 * by integer id.
 */
package com.borland.datastore;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res
{
  public static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.ResTable");

  static String getString(int id)
  {
    return bundle.getString(id);
  }
}
