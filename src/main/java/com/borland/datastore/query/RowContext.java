/*
 * Lets evaluated expressions read column and aggregate values of the current row.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

interface RowContext {
  Variant getValue(final ResultColumn resultColumn);
  Variant getAggValue(int which);
}
