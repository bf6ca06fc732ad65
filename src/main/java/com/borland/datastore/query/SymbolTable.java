package com.borland.datastore.query;

/**
 * Symbol table for result columns
 *
 */
class SymbolTable {
    int count;
    QueryNode tableExpr;
    ColumnBase[] buckets;
    ColumnBase lastEntry, firstEntry;
    SymbolTable parent;
    private int hashMask;
    private int hashSize;

    /**
     * Look up a symbol
     * @return ColumnBase
     * @param name Identifier column name
     * @param tableRef Identifier table correlation name
     * @param schema Identifier schema or tablename reference
     * @param callback TableExprAware
     */
    final ColumnBase lookup(Identifier name, Identifier tableRef, Identifier
                            schema, TableExprAware callback) {
      // hashMask is applied to the id to pick a bucket, so hashSize must be hashMask + 1 with a
      // power-of-two size for every bucket to be reachable.
      ColumnBase obj = buckets[name.id & hashMask];

      if (obj != null) {
        while (obj != null && obj.name.id != name.id) {
          obj = obj.nextInBucket;
        }
        // Among entries with the same name, walk the duplicate chain for one whose correlation
        // matches schema and, if given, whose qualifier matches tableRef.
        if (obj != null && schema != null) {
          while (obj != null && ((schema != null && (obj.correlatedName == null ||
              obj.correlatedName.id != schema.id)) ||
                 (tableRef != null && (obj.qualifier == null ||
                                       obj.qualifier.id != tableRef.id)))) {
            obj = obj.nextDuplicate;
          }
        }
        if (obj != null) {
          if (callback != null)
            callback.setCorrespondingTableExpr(this.tableExpr);
          return obj;
        }
      }
      // If no match is found, the search moves out to the parent scope; the callback's level is
      // raised once per step outward.
      if (parent == null)
        return null;
      else {
        if (callback != null) {
          callback.incrementLevel();
        }
        return parent.lookup(name, tableRef, schema, callback);
      }
    }
    /**
     * look up a symbol
     * @return ColumnBase
     * @param fromRef Identifier
     * @param qualifier Identifier
     * @param name Identifier
     */
    final ColumnBase lookup(Identifier fromRef, Identifier qualifier,
                                Identifier name) {
      return lookup(fromRef, qualifier, name, null);
    }
    /**
     * Move all entries of the given table into this table
     * @param target SymbolTable
     * @param replace boolean
     */
    final void moveAllTo(SymbolTable target, boolean replace) {
      ColumnBase next;
      ColumnBase obj = target.firstEntry;
      while (obj != null) {
        next = obj.nextEntry;
        // The source bucket is cleared before the entry is added here, so the source table is left
        // empty; entries keep their old chain links until add resets them.
        target.buckets[obj.name.id & target.hashMask] = null;
        add(obj, replace);
        obj = next;
      }
      target.firstEntry = null;
      target.lastEntry = null;
    }

    /**
     * Replace an entry
     * @param orig ColumnBase
     * @param repl ColumnBase
     */
    final void replaceEntry(ColumnBase orig, ColumnBase repl) {
      ColumnBase pred;
      int bucket = orig.name.id & hashMask;
      ColumnBase cur = buckets[bucket];
      if (cur == orig) {
        buckets[bucket] = repl;
        repl.nextInBucket = orig.nextInBucket;
        orig.nextInBucket = null;
      } else {
        pred = cur;
        // This walk stops at the first entry in the bucket with the same name id, which is where
        // the duplicate chain for orig begins.
        while (cur.name.id != orig.name.id) { // can't be null
          pred = cur;
          cur = cur.nextInBucket;
        }
        if (cur == orig) {
          pred.nextInBucket = repl;
          repl.nextInBucket = orig.nextInBucket;
          orig.nextInBucket = null;
        } else {
          // Find original in replace chain
          while (cur.nextDuplicate != orig)
            cur = cur.nextDuplicate;
          cur.nextDuplicate = repl;
        }
      }
      // The duplicate chain is taken to be circular through repl, so this loop ends once it comes
      // back to repl.
      ColumnBase tmp = repl.nextDuplicate;
      repl.nextDuplicate = orig.nextDuplicate;
      pred = repl;
      while (pred.nextDuplicate != repl)
        pred = pred.nextDuplicate;
      pred.nextDuplicate = orig;
      orig.nextDuplicate = tmp;

      cur = firstEntry;
      if (firstEntry == orig)
        firstEntry = repl;
      else {
        while (cur.nextEntry != orig) //can't be null
          cur = cur.nextEntry;
        cur.nextEntry = repl;
      }
      tmp = repl.nextEntry;
      repl.nextEntry = orig.nextEntry;
      pred = repl;
      // The entry list of repl is also taken to loop back to repl; after the splice, orig takes
      // repl's old place.
      while (pred.nextEntry != repl)
        pred = pred.nextEntry;
      pred.nextEntry = orig;
      orig.nextEntry = tmp;

      // lastEntry is found again by walking to the end, since the splice may have moved the tail.
      while (pred.nextEntry != null)
        pred = pred.nextEntry;
      lastEntry = pred;
    }

    /**
     * add a symbol. This takes care of all doublelinking
     * @return boolean
     * @param obj ColumnBase the object to add
     * @param replace boolean if a duplicate exists, thread it
     */
    final boolean add(ColumnBase obj, boolean replace) {
      // Chain links are cleared first, so an entry moved from another table brings no stale links.
      obj.nextDuplicate = null;
      obj.nextInBucket = null;
      int bucket = obj.name.id & hashMask;
      boolean result = true;

      // Walk the bucket to make sure it is unique.
      ColumnBase cur = buckets[bucket];
      if (cur != null) {
        // Walk the bucket until the same name id is found, or add obj at the end of the bucket if
        // none matches.
        while (obj.name.id != cur.name.id) {
          if (cur.nextInBucket == null) {
            cur.nextInBucket = obj;
            break;
          } else {
            cur = cur.nextInBucket;
          }
        }
        if (obj.name.id == cur.name.id) {
          // A name already present returns false; obj is only threaded into the duplicate chain
          // when replace is set, but it is always added to the entry list.
          result = false;
          if (replace) {
            obj.nextDuplicate = cur.nextDuplicate; //put dup in the dup chain
            cur.nextDuplicate = obj;
          }
        }
      } else
        buckets[bucket] = obj;

      obj.symbolTable = this;
      if (firstEntry == null)
        firstEntry = lastEntry = obj;
      else
        lastEntry = lastEntry.nextEntry = obj;
      obj.nextEntry = null;
      return result;
    }

    /**
     * add entries for all ColumnBase objects in array. Null entries
     * are skipped
     * @param array ColumnBase[]
     * @param replace boolean
     */
    final void addAll(ColumnBase[] array, boolean replace) {
      for (int i = 0; i < array.length; i++) {
        final ColumnBase obj = array[i];
        if (obj != null)
          add(obj, replace);
      }
    }

    /**
     * Reset for a query block. keep parent if possible
     * @param expr the QueryNode that defined the current table expression
     * @param keepParent true to preserve  old parent or initial creation
     */
    final void reset(QueryNode expr, boolean keepParent) {
      tableExpr = expr;
      if (!keepParent) {
        this.parent = null;
      }
      count = 0;

      ColumnBase obj = firstEntry;
      while (obj != null) {
        // Only the buckets that hold entries are cleared, which costs time in proportion to the
        // entries, not to hashSize.
        buckets[obj.name.id & hashMask] = null;
        obj.nextInBucket = null;
        obj = obj.nextEntry;
      }
      for (int i = 0; i < hashSize; i++) {
      }
      firstEntry = lastEntry = null;
    }

    /**
     * Create a new Symbol Table
     * @param hashSize int
     * @param hashMask int
     */
    SymbolTable(int hashSize, int hashMask) {
      this.hashSize = hashSize;
      this.hashMask = hashMask;
      this.buckets = new ColumnBase[hashSize];
    }
}
