/*
 * Statement node whose evaluate passes the target table, alias, columns, items, distinct flag and
 * name vectors to ctx.model.apply. bindTo prepares it in order: it binds the output expressions,
 * derives columns from them if none were given, checks the target, resolves the items against the
 * target table's columns, locks the target record and the alias owner, then binds orderNames.
 * resolveItems reorders items whose typeRef names another item.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class SelectNode extends ParsedStatement {

  private Column columns[];

  private Vector fieldNames;

  private Vector filterNames;

  private Vector orderNames;

  private Vector groupNames;

  private Boolean distinct;

  private ResultExpr items[];

  private Vector extraNames;

  private Expr exprs[];

  private ColumnBinding alias;

  private ColumnBinding targetTable;

  void emitCode(CodeBuffer codebuf, int context) {
    // This node cannot be emitted; the call always reports an internal error.
    QueryError.internalError();
  }

  void evaluate(ExecContext ctx) {
    ctx.markTxStarted();
    ctx.model.apply(ctx, targetTable, alias, columns, extraNames, items, distinct, groupNames, orderNames, filterNames, fieldNames);
  }

  Expr bindTo(ResolveContext ctx, int context) {
    super.bindTo(ctx, context);
    bindAll(exprs, ctx, -6);
    materializeColumns();
    ctx.catalog.checkTarget(position, ctx.listPool, targetTable, false);
    resolveSource(ctx);
    lockRecord(ctx, targetTable.ownerName, targetTable.recordId);
    if (alias != null)
      lockIfNotOwner(ctx, alias.ownerName);
    ctx.catalog.bindNames(ctx, orderNames);
    return this;
  }

  void touch(ResolveContext ctx, IndexKey cursorName) {
    ctx.catalog.touchNames(cursorName, orderNames);
  }

  private final void resolveSource(ResolveContext ctx) {
    if (items != null) {
      ctx.enterBinding(targetTable, -7);
      TableObj table = ctx.catalog.lookup(ctx, position, targetTable).asTableObj();
      if (table == null)
        QueryError.tableNotFound(position, targetTable.memberName, targetTable.ownerName);
      ((ColumnBase) table).baseKeyDef = table.keyDef;
      targetTable.table = table;
      targetTable.bind(ctx, -7);
      for (int i = 0; i < items.length; i++) {
        ResultExpr item = items[i];
        // Each item's column name must resolve in the scope that enterBinding opened.
        ColumnBase col = ctx.columnScope.findColumn(item.columnName, null, null);
        if (col == null)
          QueryError.columnNotFound(item.position, item.columnName);
        ResultColumn rcol = col.toResultColumn();
        DataTypeExpr type = item.dataType;
        Column column = rcol.column;
        // An item without a data type borrows one made from the column's type, Java class and
        // scale for binding only; its original value, possibly null, is restored afterwards.
        if (type == null)
          item.dataType = new DataTypeExpr(0, column.getDataType(), column.getJavaClass(), 0, 0, column.getScale());
        item.bindTo(ctx, -6);
        item.dataType = type;
      }

      ctx.exitBinding(targetTable, -7);
      ctx.catalog.release(table);
      resolveItems(ctx);
    }
  }

  // Chains of renamed items are grouped and ordered; a cycle is broken through a temporary name.
  private final void resolveItems(ResolveContext ctx) {
    Hashtable itemMap = null;
    for (int i = 0; i < items.length; i++) {
      ResultExpr item = items[i];
      if (item.typeRef != null) {
        // A typeRef naming the item's own column is cleared. Only items that point at another name
        // go into the map, keyed by columnName, and a repeated name is a duplicate column error.
        if (item.typeRef.offset == item.columnName.offset)
          item.typeRef = null;
        else
        if (itemMap == null) {
          itemMap = ctx.newHashtable();
          Object stale = itemMap.put(item.columnName, item);
          if (stale != null)
            QueryError.duplicateColumn(item.position, item.columnName);
        } else {
          Object stale = itemMap.put(item.columnName, item);
          if (stale != null)
            QueryError.duplicateColumn(item.position, item.columnName);
        }
      }
    }

    if (itemMap == null)
      return;
    int numCycles = 0;
    int numExtra = 0;
    ExprList items2 = ctx.listPool.acquire();
    for (Enumeration e2 = itemMap.elements(); e2.hasMoreElements();) {
      ResultExpr item = (ResultExpr) e2.nextElement();
      // position4 holds the group number an item was put in; 0 means not yet visited.
      if (item.position4 != 0)
        continue;
      int groupStart = items2.count;
      item.position4 = ++numCycles;
      items2.add(item);
      // Follows typeRef links until a name has no mapped item or an item already has a group. For
      // a chain a→b→c, where c's typeRef names no mapped item, items2 gets a, b, c.
      do {
        ResultExpr peel = item;
        item = (ResultExpr) itemMap.get(peel.typeRef);
        if (item == null || item.position4 != 0)
          break;
        item.position4 = numCycles;
        items2.add(item);
      } while (true);
      if (item != null) {
        // The chain ran into an earlier group. This group moves just before the item it reached
        // and takes that group's number, and its own number is handed back.
        if (item.position4 != numCycles) {
          int start = 0;
          for (; start < groupStart && items2.items[start] != item; start++);
          int groupSize = items2.count - groupStart;
          items2.insertGap(start, groupSize);
          groupStart += groupSize;
          for (int ii = 0; ii < groupSize; ii++) {
            int j = groupStart + ii;
            ResultExpr item2 = items2.items[j].getSelectList();
            items2.items[start + ii] = item2;
            items2.items[j] = null;
            item2.position4 = item.position4;
          }

          items2.count -= groupSize;
          numCycles--;
        } else {
          // For a cycle a→b→c→a, a new item named $cYcLiC$ plus the group number takes c's typeRef
          // (a), and c is pointed at the new name. The new item goes first in the group, giving
          // new, a, b, c.
          IndexKey cycleItemName = IndexKey.fromString(new StringBuffer().append("$cYcLiC$").append(numCycles).toString());
          ResultExpr cycleItem = items2.items[items2.count - 1].getSelectList();
          ResultExpr cycleItem2 = new ResultExpr(cycleItem.position, cycleItemName, null, null, false, null, null, cycleItem.typeRef, -1);
          cycleItem2.position4 = numCycles;
          cycleItem.typeRef = cycleItemName;
          items2.insertAt(groupStart, cycleItem2);
          numExtra++;
        }
      }
    }

    ResultExpr items3[] = new ResultExpr[items.length + numExtra];
    int k = -1;
    for (int i = 0; i < items.length; i++)
      if (items[i].typeRef == null) {
        k++;
        items3[k] = items[i];
      }

    // items2 is copied back to front, so a, b, c becomes c, b, a, and the cycle group becomes c,
    // b, a, new.
    for (int i = items2.count - 1; i >= 0; i--) {
      k++;
      items3[k] = items2.items[i].getSelectList();
    }

    items = items3;
    ctx.listPool.release(items2);
  }

  private final void materializeColumns() {
    // Columns passed in are kept; otherwise one Column is derived per output expression.
    if (columns == null && exprs != null) {
      columns = new Column[exprs.length];
      for (int i = 0; i < exprs.length; i++)
        columns[i] = exprs[i].getSelectList().toColumn();
    }
  }

  SelectNode(int position, QueryNode targetTable, QueryNode alias, ExprList outputCols, Vector extraCols, ExprList inputCols, Boolean distinct, Vector groupByProps, Vector orderByProps, Vector whereProps, Vector havingProps) {
    super(position);
    this.targetTable = targetTable.toColumnBinding();
    this.alias = alias != null ? alias.toColumnBinding() : null;
    exprs = ExprList.toExprArray(outputCols);
    extraNames = extraCols;
    items = ExprList.toReArray(inputCols);
    this.distinct = distinct;
    groupNames = groupByProps;
    orderNames = orderByProps;
    filterNames = whereProps;
    fieldNames = havingProps;
  }
}
