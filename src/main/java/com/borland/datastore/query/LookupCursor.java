package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

/**
 * Returns rows in two passes. The first pass is the regular join through the superclass. If there
 * is a condition, a second pass rescans the main cursor for rows with no matching lookup row.
 */
class LookupCursor
        extends OuterJoinCursor
{

    // not used
    private boolean reserved;

    // true while the rows of the regular join are returned:
    private boolean firstPass;

    @Override
    public Variant getValue(int handle)
    {
        // In the second pass the lookup table columns are null for rows without a match.
        if(matched || firstPass || handle >= lookupColumnCount)
        {
            // Handles from lookupColumnCount up are read normally in both passes.
            return super.getValue(handle);
        }
        else
        {
            return Variant.nullVariant;
        }
    }

    // Returns true if a row of the lookup cursor satisfies the join condition.
    private boolean advanceToMatch()
    {
        if (!lookupCursor.first())
        {
            return false;
        }
        while (!compute())
        {
            if (!lookupCursor.next())
            {
                return false;
            }
        }
        return true;
    }

    public boolean next()
    {
        if (firstPass)
        {
            if(super.next())
            {
                return true;
            }
            if (condition == null)
            {
                return false;
            }
            else if (!mainCursor.first())
            {
                return false;
            }
            // second pass: main rows without a matching lookup row
            firstPass = false;
            SqlHelp.setNullValues(lookupCursor, true);
            nullRowMode = true;
            // The first main row is returned at once when no lookup row matches it.
            if (!advanceToMatch())
            {
                return true;
            }
        }
        do
        {
            if (!mainCursor.next())
            {
                // Null value mode is switched off again once the main cursor is exhausted.
                SqlHelp.setNullValues(lookupCursor, false);
                return false;
            }
        }
        while (advanceToMatch());
        return true;
    }

    public boolean first()
    {
        remap(false);
        // Every rescan starts again with the first pass.
        firstPass = true;
        return super.first();
    }

    LookupCursor(AccessContext tx, Cursor t, Cursor c, Expr condition)
    {
        super(tx, t, c, false, condition);
    }
}
