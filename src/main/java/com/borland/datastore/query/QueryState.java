/*
 * Holds per-query free lists of reusable ChildLink, RefList, ExprList, CursorScope and IndexSpec
 * objects, each kept as a singly linked chain through the objects' next fields. Every obtain
 * method pops from its chain, falling back to a new object, and the release methods push back. It
 * also keeps the parameter values and two ExprTables that swapTables exchanges. No locking is used
 * here.
 */
package com.borland.datastore.query;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

class QueryState {
	RefList freeRefLists;
	IndexSpec freeIndexSpecs;
	ChildLink freeLinks;
	ExprTable spareTable = new ExprTable();
	
	/**
	 * Parameter values of the query.
	 * */
	Variant[] parameters;
	
	CursorScope freeScopes;
	
	SqlHelp sqlHelp;
	
	ExprList freeExprLists;
	ExprTable currentTable;
	
	final void releaseLinks(ChildLink[] links) {
		for (int i = 0; i < links.length; i++) {
			links[i].next = freeLinks;
			freeLinks = links[i];
		}
	}

	final ChildLink[] obtainLinks(int length) {
		ChildLink[] result = new ChildLink[length];
		// Filled from the end: free links go in first, then new ChildLinks fill the remaining low
		// slots.
		while (freeLinks != null) {
			if (--length >= 0) {
				result[length] = freeLinks;
				freeLinks = freeLinks.next;
				result[length].next = null;
			} else {
				break;
			}
		}
		while (--length >= 0) {
			result[length] = new ChildLink();
		}
		return result;
	}

	final RefList releaseRefList(RefList list) {
		// Only lists of capacity 10 are kept; it always returns null so callers can clear their
		// reference in one assignment.
		if (list != null && list.items.length == 10) {
			list.clear();
			list.next = freeRefLists;
			freeRefLists = list;
		}
		return null;
	}

	final RefList obtainRefList() {
		if (freeRefLists == null) {
			return new RefList(10);
		}
		RefList result = freeRefLists;
		freeRefLists = freeRefLists.next;
		result.next = null;
		return result;
	}

	final void releaseExprList(ExprList list) {
		if (list != null) {
			// Unlike recycle, any capacity is accepted and items are only nulled.
			list.clear0();
			list.next = freeExprLists;
			freeExprLists = list;
		}
	}

	final ExprList obtainExprList() {
		if (freeExprLists == null) {
			return new ExprList();
		}
		ExprList result = freeExprLists;
		freeExprLists = freeExprLists.next;
		result.next = null;
		return result;
	}

	/**
	 * Recycle used cursor scope
	 * */
	final void releaseScope(CursorScope scope) {
		if (scope.isReusable()) {
			scope.reset();
			scope.next = freeScopes;
			freeScopes = scope;
		} else {
			scope.close();
		}
	}
	
	final CursorScope obtainScope(int tableSlot, boolean joining) {
		// A free scope is reused only for table slots up to 5, with slot and joining overwritten;
		// otherwise createScope is asked.
		if (freeScopes != null && tableSlot <= 5) {
			CursorScope cs = freeScopes;
			freeScopes = freeScopes.next;
			cs.next = null;
			cs.slot = tableSlot;
			cs.joining = joining;
			return cs;
		}
		return createScope(tableSlot, joining);
	}

	CursorScope createScope(int tableSlot, boolean joining) {
		return null;
	}

	final void releaseIndexSpec(IndexSpec spec) {
		if (spec != null) {
			// The whole chain passed in is spliced onto the front of the free list.
			IndexSpec last = spec;
			while (last.next != null) {
				last = last.next;
			}
			last.next = freeIndexSpecs;
			freeIndexSpecs = spec;
		}
	}

	final IndexSpec obtainIndexSpec() {
		if (freeIndexSpecs == null) {
			return new IndexSpec();
		}
		IndexSpec result = freeIndexSpecs;
		freeIndexSpecs = freeIndexSpecs.next;
		result.next = null;
		result.reset();
		return result;
	}

	final void setParameter(int index, Variant var) {
		// Values are copied into a Variant owned here, created on first use.
		if (parameters[index] == null) {
			parameters[index] = new Variant();
		}
		parameters[index].setVariant(var);
	}

	final void ensureParameterCapacity(int newLength) {
		// Capacity is at least 5 and doubled, for example 12 gives an array of 24; a replaced
		// array starts empty.
		if (newLength < 5) {
			newLength = 5;
		}
		if (parameters == null || newLength > parameters.length) {
			parameters = new Variant[newLength * 2];
		}
	}
	
	/**
	 * Swaps the current and the spare table.
	 * */
	final void swapTables() {
		ExprTable old = currentTable;
		currentTable = spareTable;
		spareTable = old;
	}
	
	QueryState(DataStoreConnection adapter) {
		currentTable = new ExprTable();
	}
}
