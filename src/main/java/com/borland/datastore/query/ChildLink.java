package com.borland.datastore.query;

/**
 * Bit set that also counts hits, set entries and the span they cover.
 */
class ChildLink extends IntBitSet
{
  int setCount;
  int hits;
  int span;
  int slot;

  ChildLink next;

  /**
   * Rejects next outside 1 to count-1; with count 10 and span 7, next 3 is refused because the
   * span would reach 10.
   */
  void addRange(int first, int next, int count)
  {
    // count a hit for a known entry, else add it while the span stays below count
    if (get(first))
      hits++;
    else if (next > 0 && next < count && span + next < count)
    {
      set(first);
      hits++;
      setCount++;
      span += next;
    }
  }

  void clearAndResize(int size)
  {
    // Counters are cleared with the bits so they keep matching the empty set.
    super.clearAndResize(size);
    hits = 0;
    setCount = 0;
    span = 0;
  }

  void setSlot(int slot)
  {
    this.slot = slot;
  }
}
