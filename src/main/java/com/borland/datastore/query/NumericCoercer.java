package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

// converts boolean values and numeric strings into numbers

class NumericCoercer
{
  static void coerce(Variant value)
  {
    // already a number, then leave it alone
    if (ColumnType.isNumericType(value.getType())) return;

    // set boolean or string to number if necessary
    if (value.getType() == 11)
    {
      // True becomes 1, false becomes 0.
      value.setInt((value.getBoolean()) ? 1 : 0);
    }
    else if (value.getType() == 16)
    {
      try
      {
        // we don't want to replace something by an error
        String asstr = value.getString();

        StoreManager pi = new StoreManager();
        pi.setInput(value.getString(), null);

        switch (pi.token)
        {
          case 3:
          case 4:
          case 5:
            // Tokens 3 to 5 are narrowed to int; the cast drops any high bits of longValue.
            value.setInt((int) pi.longValue);
            break;
          case 6:
            value.setLong(pi.longValue);
            break;
          case 7:
            value.setFloat((float) pi.doubleValue);
            break;
          case 8:
            value.setDouble(pi.doubleValue);
            break;
          case 9:
            value.setBigDecimal(pi.decimalValue);
            break;
          // Any other token leaves the string unchanged.
          default:
            return;
        }

        // assure that the string did not contain garbage at an unexpected location
        pi.nextToken();
        // The number must be the whole input; any token other than 126 after it restores the
        // string.
        if (pi.token != 126) value.setString(asstr); // bad luck, undo this
      }
      catch (Exception ex)
      {
        // we should not throw exceptions
      }
    }
  }
}
