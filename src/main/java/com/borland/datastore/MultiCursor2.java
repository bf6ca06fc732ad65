/*
 * Advances the wrapped cursors in array order on each call and stops at the first that reports no
 * next row.
 */
package com.borland.datastore;

class MultiCursor2 extends SqlCrossProductCursor
{
	private Cursor cursors[];

	public boolean next()
	{
		for (int i = 0; i < cursors.length; ++i)
			if (!cursors[i].next())
				return false;
		return true;
	}

	MultiCursor2(Cursor cursors[])
	{
		super(cursors);
		this.cursors = cursors;
	}
}
