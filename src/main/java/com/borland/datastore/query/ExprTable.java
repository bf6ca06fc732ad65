/*
 * Index cursor type that also holds an IndexSpec.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlIndexCursor;

class ExprTable extends SqlIndexCursor {
  IndexSpec indexSpec;
}
