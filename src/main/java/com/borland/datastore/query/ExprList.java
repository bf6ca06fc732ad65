/*
 * A growable array of expressions with a count, also reused to carry statements, query nodes and
 * join filters. Lists come from obtain() or the constructors, are filled with add, insertAt or
 * addAll, and then are either folded into one expression with makeAnd or makeOr or converted to a
 * typed array. Conversion usually recycles the list into a static free list of POOL_SIZE-capacity
 * lists, guarded by poolLock and linked through next. After recycling, the caller must not touch
 * the list again.
 */
package com.borland.datastore.query;

class ExprList {
	int count;
	Expr[] items;
	ExprList next;

	/**
	 * Doubling needs a nonzero capacity, which every constructor keeps.
	 */
	final void add(Expr result) {
		if (count == items.length) {
			Expr[] newItems = new Expr[count * 2];
			System.arraycopy(items, 0, newItems, 0, count);
			items = newItems;
		}
		items[count++] = result;
	}

	final void propagateLevel(int level) {
		for (int i = 0; i < count; i++) {
			items[i].propagateLevel(level);
		}
	}

	/**
	 * Combines all items, skipping null ones after the first.
	 * */
	Expr combineNonNull(ExprBuilder builder) {
		Expr result = null;
		for (int i = 0; i < count; i++) {
			Expr item = items[i];
			// Leading nulls are skipped as well, because result stays null until a non-null item
			// arrives; the fold is left-deep, so a, b, c gives and(and(a,b),c).
			if (result == null) {
				result = item;
			} else if (item != null) {
				result = builder.makeAnd(0, result, item);
			}
		}
		return result;
	}

	/**
	 * Returns null for an empty list; null items are passed to makeAnd unchanged.
	 */
	Expr combineChain(ExprBuilder builder) {
		Expr result = null;
		if (count > 0) {
			result = items[0];
		}
		for (int i = 1; i < count; i++) {
			result = builder.makeAnd(0, result, items[i]);
		}
		return result;
	}

	Expr combineWith(ExprBuilder builder, Expr c1) {
		Expr contructed = combineChain(builder);
		if (c1 != null) {
			// c1 always goes on the left of the folded chain.
			contructed = contructed == null ? c1 : builder.makeAnd(0, c1, contructed);
		}
		return contructed;
	}

	Expr combineReversed(ExprBuilder builder) {
		// Folds left with makeOr and reads items[0] without checking count.
		Expr result = items[0];
		for (int i = 1; i < count; i++) {
			result = builder.makeOr(0, result, items[i]);
		}
		return result;
	}
	
	/**
	 * Clears the list and, if it has the default capacity, returns it to the shared pool.
	 * */
	final void recycle() {
		for (int i = 0; i < count; i++) {
			items[i] = null;
		}
		count = 0;
		// Lists that grew or were built from an array of another size are not pooled.
		if (items.length == POOL_SIZE) {
			synchronized (poolLock) {
				next = freeList;
				freeList = this;
			}
		}
	}

	/**
	 * Copies the first count items into a typed array, so every item must be of that type, then
	 * recycles the list.
	 */
	final ResultExpr[] toResultArray() {
		if (items.length == 0) {
			return null;
		}
		
		ResultExpr[] result = new ResultExpr[count];
		System.arraycopy(items, 0, result, 0, count);
		recycle();
		return result;
	}
	
	final ParsedStatement[] toNodeArray() {
		if (items.length == 0) {
			return null;
		}
		
		ParsedStatement[] result = new ParsedStatement[count];
		System.arraycopy(items, 0, result, 0, count);
		recycle();
		return result;
	}

	final JoinFilter[] toJoinFilterArray() {
		if (items.length == 0) {
			return null;
		}

		JoinFilter[] result = new JoinFilter[count];
		System.arraycopy(items, 0, result, 0, count);
		recycle();
		return result;
	}
	
	final QueryNode[] toQueryNodeArray() {
		if (items.length == 0) {
			return null;
		}
		
		QueryNode[] result = new QueryNode[count];
		System.arraycopy(items, 0, result, 0, count);
		recycle();
		return result;
	}

	final Expr[] toExprArray() {
		if (items.length == 0) {
			return null;
		}
		
		// A full backing array is handed out as is and the list is not recycled, so caller and
		// list then share that array.
		if (items.length == count) {
			return items;
		}
		Expr[] result = new Expr[count];
		System.arraycopy(items, 0, result, 0, count);
		recycle();
		return result;
	}
	
	final void clear0() {
		for (int i = 0; i < count; i++) {
			items[i] = null;
		}
		count = 0;
	}
	
	/**
	 * Compacts out null items in order, for example [a, null, b] becomes [a, b] with count 2.
	 */
	final void clear() {
		int dc = 0;
		for (int i = 0; i < count; i++) {
			if (items[i] == null) dc++; else items[i - dc] = items[i];
		}
		for (int i = count - dc; i < count; i++) {
			items[i] = null;
		}
		count -= dc;
	}
	
	/**
	 * The index must lie in [0, count); later items shift left by one.
	 */
	final void removeAt(int index) {
		count--;
		if (index < count) {
			System.arraycopy(items, index + 1, items, index, count - index);
		}
		items[count] = null;
	}

	final void remove(Expr e) {
		if (e == null) return;
		for (int i = 0; i < count; i++) {
			if (items[i] == e) {
				count--;
				if (i < count) {
					System.arraycopy(items, i + 1, items, i, count - i);
				}
				items[count] = null;
			}
		}
	}
	
	/**
	 * Indices must be distinct and below count. Example: [a,b,c,d] with {1} nulls b; the loop then
	 * pulls c and d down, i is held on null slots, and the result is [a,c,d].
	 */
	final void removeIndices(int[] markedForRemoval) {
		int len = markedForRemoval.length;
		for (int i = 0; i < len; i++) {
			items[markedForRemoval[i]] = null;
		}
		count -= len;
		int moveDistance = 0;
		for (int i = 0; i < count; i++) {
			items[i] = items[i + moveDistance];
			if (items[i] == null) {
				moveDistance++;
				i--;
			}
		}
		for (int i = 0; i < len; i++) {
			items[count + i] = null;
		}
	}

	final void insertGap(int index, int howBig) {
		Expr[] newItems;
		// When growing, the new capacity is count*2+howBig and only the part before index is
		// copied here; the tail is moved by the copy below.
		if (count + howBig <= items.length) {
			newItems = items;
		} else {
			newItems = new Expr[count * 2 + howBig];
			if (index > 0) System.arraycopy(items, 0, newItems, 0, index);
		}
		
		int lenToMove = count - index;
		if (howBig < 0) lenToMove--;
		if (howBig != 0 && lenToMove > 0) {
			System.arraycopy(items, index, newItems, index + howBig, lenToMove);
		}
		count += howBig;
		if (items != newItems) items = newItems;
	}
	
	final void insertAt(int index, Expr exp) {
		insertGap(index, 1);
		items[index] = exp;
	}
	
	final void addAll(Expr[] array) {
		int len = count;
		// Opens the gap at the end, then fills it from the saved old count.
		insertGap(count, array.length);
		for (int i = 0; i < array.length; i++) {
			items[len + i] = array[i];
		}
	}
	
	final void addAllFrom(ExprList list) {
		int len = count;
		insertGap(count, list.count);
		for (int i = 0; i < list.count; i++) {
			items[len + i] = list.items[i];
		}
	}

	/**
	 * @param array to build expression list from
	 * */
	ExprList(Expr[] array) {
		if (array.length == 0) {
			items = new Expr[1]; // must not be 0, add() doubles the length
		} else {
			items = array;
		}
		count = array.length;
	}
	
	ExprList(Expr e1, Expr e2, Expr e3) {
		items = new Expr[3];
		items[0] = e1;
		items[1] = e2;
		items[2] = e3;
		count = 3;
	}

	ExprList(Expr e1, Expr e2) {
		items = new Expr[2];
		items[0] = e1;
		items[1] = e2;
		count = 2;
	}

	ExprList(Expr e1) {
		items = new Expr[1];
		items[0] = e1;
		count = 1;
	}
	
	ExprList() {
		items = new Expr[POOL_SIZE];
		count = 0;
	}
	
	static final ResultExpr[] resultArrayOf(ExprList l) {
		return l != null ? l.toResultArray() : null;
	}

	static final ParsedStatement[] nodeArrayOf(ExprList l) {
		return l != null ? l.toNodeArray() : null;
	}	
	
	static final QueryNode[] queryNodeArrayOf(ExprList l) {
		return l != null ? l.toQueryNodeArray() : null;
	}
	
	
	static final JoinFilter[] joinFilterArrayOf(ExprList l) {
		return l != null ? l.toJoinFilterArray() : null;
	}
	
	static final Expr[] exprArrayOf(ExprList l) {
		return l != null ? l.toExprArray() : null;
	}

	static final ExprList copyOf(ExprList other) {
		ExprList result = obtain();
		result.addAllFrom(other);
		return result;
	}

	static final ExprList fromArray(Expr[] array) {
		ExprList result = obtain();
		result.addAll(array);
		return result;
	}	
	
	/**
	 * Guards every pop and push of freeList.
	 */
	final static private Object poolLock = new Object();
	private static ExprList freeList = null;
	final static int POOL_SIZE = 10;
	
	static final ExprList obtain() {
		
		ExprList result = freeList;
		// The unlocked read only skips locking when the pool looks empty; the pop itself is
		// rechecked under the lock.
		if (result != null) { // unlocked check first
			synchronized (poolLock) {
				// check again under the lock
				result = freeList;
				if (result != null) {
					freeList = freeList.next;
					result.next = null;
				}
			}
		}
		
		if (result == null) { // pool was empty
			result = new ExprList();
		}
		return result;
	}
}
