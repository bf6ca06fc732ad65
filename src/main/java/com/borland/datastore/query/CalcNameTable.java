package com.borland.datastore.query;

/**
 * Generates unique generic field names for calculated/aggregate columns
 * that do not already have a name.
 */
class CalcNameTable
{
  ChainNode[] buckets;
  int size;
  int mask;

  Object prefix;
  int prefixSeq;
  int calcSeq;

  /**
   * Generates a new unique generic name for a calculated field.
   *
   * @return IndexKey
   */
  final IndexKey nextName()
  {
    // Without a prefix names run CALC_1, CALC_2 across the whole table; with a prefix "X" they run
    // X1, X2, restarting per register call.
    return (prefix == null)
        ? IndexKey.fromString("CALC_".concat(String.valueOf(++calcSeq)))
        : IndexKey.fromString(prefix.toString().concat(String.valueOf(++prefixSeq)));
  }

  /**
   * Adds the name of a calculated expression binding to the hash list.
   * If the bucket already holds a binding of the same query, a new unique
   * name for the calculated expression is generated.
   *
   * @param eb the binding to register
   */
  final void register(ExprBinding eb)
  {
    ChainNode cn, cnNew;
    int i;

    // start a new calculated expression sequence
    prefixSeq = 0;
    // The binding's own name becomes the prefix, so a clash renames it by appending 1, 2 and so
    // on.
    prefix = eb.getName();
    if (prefix == null) eb.setName(nextName());

    cnNew = new ChainNode();
    cnNew.value = eb;

    // test for uniqueness
    do
    {
      // Masking works because the table length is a power of two.
      i = eb.getName().hashCode() & mask;
      if ((cn = buckets[i]) != null)
      {
        while (cn != null && cn.value.query.id != eb.query.id) cn = cn.next;
        if (cn == null)
        {
          // put node into list, duplicate names are ok in different queries
          cnNew.next = buckets[i];
          // i keeps the bucket index, so the new node is placed at the head of this chain.
          break;
        }

        // generate new name, restart hash process
        eb.setName(nextName());
        // -1 repeats the loop with the hash of the newly generated name.
        i = -1;
      }
    } while (i < 0);

    // Store key hash into chain list
    buckets[i] = cnNew;
  }

  /**
   * Creates and initializes a calculated field name hash list.
   *
   * @param capacity int maximum number of calculated field bindings in the query
   */
  CalcNameTable(int capacity)
  {
    int chainLen = 1;
    int tableLen = 1;

    // Table length is two to the power of capacity's bit length plus one: capacity 5 gives 16,
    // capacity 0 gives 2, always more than twice capacity.
    while (capacity != 0)
    {
      capacity >>= 1;
      chainLen++;
    }

    while (chainLen-- != 0) tableLen <<= 1;

    size = tableLen;
    mask = tableLen - 1;
    buckets = new ChainNode[tableLen];
  }
}
