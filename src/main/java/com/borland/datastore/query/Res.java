/*
 * Loads one string-array resource bundle at class initialization; message(id) and direct bundle
 * lookups fetch entries by integer index.
 */
package com.borland.datastore.query;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res
{
    public static final StringArrayResourceBundle bundle;
    static
    {
        bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.q2.ResTable");
    }

    static String message(int id)
    {
        return(bundle.getString(id));
    }
}
