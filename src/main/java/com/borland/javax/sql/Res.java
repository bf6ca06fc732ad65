package com.borland.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

//--------------------------------------------------------------------------

/**
 * Access to the string resources of this package, which are maintained
 * in ResTable.
 */
//==========================================================================

public class Res
{
  /**
   * The cast fails at class load if ResTable is not a StringArrayResourceBundle.
   */
  static final StringArrayResourceBundle bundle =
  (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.javax.sql.ResTable");

  /**
   * Messages are looked up by integer key, not by string.
   */
  static String getMessage(int messageKey)
  {
    return bundle.getString(messageKey);
  }
}
