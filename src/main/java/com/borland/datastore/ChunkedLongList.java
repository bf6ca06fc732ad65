/*
 * Growable list of longs kept as a chain of fragments of 50 entries each, linked through next.
 * Indexes past the first fragment are forwarded to next with 50 subtracted, and every result
 * coming back is shifted up by 50. size, fill and removeLast only follow next from a full
 * fragment. getValueAt returns -1 for an index that holds nothing.
 */
package com.borland.datastore;

class ChunkedLongList{

private static final int CAPACITY = 50; // number of entries in each fragment

int count;
long []values = new long[CAPACITY];
ChunkedLongList next;

ChunkedLongList(){
  super();
  count = 0;
}

void setSize(int ncount){
  // Example: 120 gives counts 50, 50 and 20; shrinking sets later fragments to count 0 but keeps
  // them allocated.
  if (ncount <= CAPACITY){
    count = ncount;
    if (next != null) next.setSize(0);
  }else{
    count = CAPACITY;
    if (next == null) next = new ChunkedLongList();
    next.setSize(ncount - CAPACITY);
  }
}//setSize

int size(){
  if (count == CAPACITY && next != null) return CAPACITY + next.size();
  return count;
}//size

void setValueAt(final int index, final long value){
  // An index at or past count goes to next after subtracting 50; with no next the write is
  // dropped.
  if (index < count){
    values[index] = value;
  }else{
    if (next != null) next.setValueAt((index - CAPACITY), value);
  }
}

long getValueAt(final int index){
  if (index < count) return values[index];
  if (next != null && index >= CAPACITY) return next.getValueAt(index - CAPACITY);
  return -1L;
}

int indexOf(final long value){
  return indexOf(value, 0, Integer.MAX_VALUE);
}

int indexOf(final long value, final int lowIndex){
  return indexOf(value, lowIndex, Integer.MAX_VALUE);
}

/**
 * highIndexEx is exclusive. Example: lowIndex 10, highIndexEx 70 with a full first fragment
 * searches 10..49 here, then 0..19 in next, returning a hit there plus 50.
 */
int indexOf(final long value, int lowIndex, int highIndexEx){
  int foundIndex;
  if (lowIndex < CAPACITY){ // start and / or end is within first segment
    int ceiling = (highIndexEx < count) ? highIndexEx : count; // don't look beyond end of this segment
    int i = lowIndex;
    for (; i < ceiling; i++){
      if(values[i] == value) return i;
    }
    // The search ends here when the range ends inside this fragment or this fragment is not full.
    if (highIndexEx <= count || count < CAPACITY) return -1; // next's don't count
    lowIndex = CAPACITY;
  }
  foundIndex = -1;
  if (next != null){
    foundIndex = next.indexOf(value, lowIndex - CAPACITY, highIndexEx - CAPACITY);
  }
  return foundIndex < 0 ? -1 : CAPACITY + foundIndex;
}

long removeLast(){
  // Takes the last entry of the deepest non-empty fragment; an empty list gives -1.
  if (count == CAPACITY && next != null && next.count > 0) return next.removeLast();
  if (count > 0) return values[--count];
  return -1L;
}

/**
 * Returns the index the value landed at across the whole chain.
 */
int add(final long value){
  if (count < CAPACITY){
    int index = count;
    values[count++] = value;
    return index;
  }else{
    if (next == null) next = new ChunkedLongList();
    return CAPACITY + next.add(value);
  }
}//add

void fill(long fillValue){ // fill everything with specified value
  for (int i = 0; i < count; i++) values[i] = fillValue;
  if (count == CAPACITY && next != null) next.fill(fillValue);
}//fill

int indexOfOrAdd(final long value){
  // Returns the first matching index, or appends and returns the new index.
  int index = indexOf(value);
  if (index < 0){
    index = add(value);
  }
  return index;
}

static ChunkedLongList ensureSize(ChunkedLongList list, int newSize){
  // A null list is created before sizing, so callers can pass null on first use.
  if (list == null) list = new ChunkedLongList();
  list.setSize(newSize);
  return list;
}//ensureSize

}//ChunkedLongList
