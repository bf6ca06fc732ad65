/*
 * Sorts one table at run time: bindTo validates the descriptor against the query and resolves the
 * binding's columns, and evaluate marks the transaction started before the model sorts with the
 * stored binding and descriptor.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

//
// Helper class used at runtime to perform a sort
//

class SortStatement extends ParsedStatement {
  private SortDescriptor sortDescriptor;
  private ColumnBinding binding;

  void writeCode(CodeBuffer cb, int subop)
  {
    QueryError.notSupported();
  }

  void evaluate(AccessContext ac)
  {
    ac.markTxStarted();
    ac.model.sort(ac, binding, sortDescriptor);
  }

  Expr bindTo(ResolveContext ctx, int type)
  {
    ctx.validator.validateSort(position, ctx.currentQuery, binding, sortDescriptor);
    resolveColumns(ctx, binding.key, binding.columns);
    return this;
  }

  // all resolved keys must refer to the same index key
  void touch(ResolveContext ctx, IndexKey index)
  {
    // Only a differing key id is reported; touching again with the same key simply stores it
    // again.
    if (binding.key != null && index.id != binding.key.id)
      QueryError.conflict(binding.position, binding.key, index);

    binding.key = index;
  }

  //
  // Constructors
  //

  SortStatement(int position, ResetTarget table, SortDescriptor sd)
  {
    super(position);
    binding = table.getBinding();
    sortDescriptor = sd;
  }
}
