/*
 * Formats a message naming two transaction operations, stored as copies made at construction,
 * optionally preceded by the pair from a parent description.
 */
package com.borland.datastore;

class ChainedDescription
{
	ChainedDescription parent;

	private TxOperation first;
	private TxOperation second;

	//////////////////////////////////////////////////////////////////////////
	// error message support
	private final String describePair()
	{
		return Res.bundle.format(174, new String[]
				{
				first.toString(), second.toString()});
	}

	private final String describeChain()
	{
		// Only one parent level is shown: the parent's own pair precedes this pair, but the
		// parent's own parent is not included.
		if (parent == null)
			return describePair();
		else
			return parent.describePair() + "\n" + describePair(); //$NON-NLS-1$
	}

	public String toString()
	{
		return Res.bundle.getString(29) + describeChain();
	}

	/////////////////////////////////////////////////////////
	// constructors

	ChainedDescription(TxOperation a, TxOperation b, ChainedDescription root)
	{
		this(a, b);
		parent = root;
	}

	ChainedDescription(TxOperation a, TxOperation b)
	{
		first = a.copy();
		second = b.copy();
	}
}
