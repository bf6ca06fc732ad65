/*
 * Describes a result set statement over a single table. bindTo binds the select expressions,
 * builds the column array and resolves the order keys. evaluate hands the columns, grouping and
 * ordering keys and the distinct flag to tx.model.createResult. touch requires every referenced
 * column to come from one table qualifier. The first evaluation reuses the column array built at
 * bind time and then clears it, so later evaluations rebuild it from tx.rootContext.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

import java.util.Hashtable;
import java.util.Vector;

class ResultSetExpr
        extends ParsedStatement
{
    ColumnBinding table;

    Expr[] selectExprs;
    Column[] columns;
    Vector groupKeys;
    Vector orderKeys;
    boolean distinct;

    void writeCode(CodeBuffer buf, int priority) {
        QueryError.notSupported();
    }

    ResultSetExpr thisNode()
    {
        return this;
    }

    void evaluate(AccessContext tx)
    {
        tx.markTxStarted();

        buildColumns(tx.rootContext);

        tx.model.createResult(position, table, columns, groupKeys, orderKeys, distinct);

        // Clearing columns makes the next evaluate call rebuild them, because buildColumns does
        // nothing while the array exists.
        columns = null;
    }

    Expr bindTo(ResolveContext eval, int priority)
    {
        super.bindTo(eval, priority);

        bindAll(selectExprs, eval, -6);
        buildColumns(eval);
        lockIfNotOwner(eval, table.qualifier);

        eval.keyResolver.resolve(eval, orderKeys);

        return this;
    }

    // all columns must belong to the same table
    void touch(ResolveContext eval, IndexKey qualifier)
    {
        // Qualifiers are compared by offset, and the first qualifier seen is simply adopted.
        if (table.qualifier != null && qualifier.offset != table.qualifier.offset)
        {
            QueryError.tableMismatch(table.position, (Object) table.qualifier, (Object) qualifier);
        }
        table.qualifier = qualifier;
    }

    // collects the columns once and rejects duplicate column names
    private final void buildColumns(ResolveContext eval)
    {
        Hashtable names = eval.getNameTable();
        if (columns == null)
        {
            columns = new Column[selectExprs.length];
            for (int i = 0; i < selectExprs.length; ++i)
            {
                Column c = selectExprs[i].getSelectList().getColumn();

                String name = selectExprs[i].getSelectList().name.toString();
                // put returns the previous entry, so a second select item named X finds the first
                // one and raises duplicateColumn. Because the table comes from eval, names already
                // in it also count.
                if (names.put(name, name) != null)
                {
                    QueryError.duplicateColumn(selectExprs[i].getPosition(), name);
                }
                columns[i] = c;
            }
        }
    }

    ResultSetExpr(int position, ResetTarget table, ExprList columns, Vector groupby, Vector orderby, boolean distinct)
    {
        super(position);
        this.table = table.getBinding();
        this.selectExprs = ExprList.toExprArray(columns);
        this.groupKeys = groupby;
        this.orderKeys = orderby;
        this.distinct = distinct;
    }
}
