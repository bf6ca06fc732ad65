/*
 * Growable list of ints kept as a chain of fragments of 50 entries each, linked through next, with
 * index arithmetic done by subtracting 50 per fragment. size, fill and fillSequence only follow
 * next from a full fragment. getValueAt returns 0 for an index holding nothing, so a missing entry
 * looks like a stored 0. append does not report the index it used.
 */
package com.borland.datastore;

class IntChunkList{

private static final int CAPACITY = 50; // number of entries in each fragment

int count;
int []values = new int[CAPACITY];
IntChunkList next;

IntChunkList(){
  super();
  count = 0;
}

void fillSequence(int startIndex){ // successive fill of everything with sequential numbers starting from specified number (exclusive -- first value becomes startIndex+1)
  // startIndex carries on across fragments: from 0 with counts 50 and 10, the values become 1..50
  // then 51..60.
  int i = 0;
  for (; i < count; i++){
    values[i] = ++startIndex;
  }
  if (count == CAPACITY && next != null) next.fillSequence(startIndex);
}//fillSequence

void fill(int fillValue){ // fill everything with specified value
  int i = 0;
  for (; i < count; i++) values[i] = fillValue;
  if (count == CAPACITY && next != null) next.fill(fillValue);
}//fill

void setSize(int ncount){
  // Example: 75 gives counts 50 and 25; shrinking zeroes later fragments' counts but keeps them
  // allocated.
  if (ncount <= CAPACITY){
    count = ncount;
    if (next != null) next.setSize(0);
  }else{
    count = CAPACITY;
    if (next == null) next = new IntChunkList();
    next.setSize(ncount - CAPACITY);
  }
}//setSize

int size(){
  if (count == CAPACITY && next != null) return CAPACITY + next.size();
  return count;
}//size

int indexOf(final int value){
  return indexOf(value, 0);
}//indexOf

int indexOf(final int value, int startIndex){
  int i = startIndex;
  // A startIndex of 50 or more skips this fragment: 60 searches next from 10.
  if (i < CAPACITY){
    for (; i < count; i++){
      if(values[i] == value) return i;
    }
    // A fragment that is not full is the last one that holds entries.
    if (count < CAPACITY) return -1; // last segment
    startIndex = CAPACITY;
  }
  int foundIndex = -1;
  if (next != null) foundIndex = next.indexOf(value, startIndex - CAPACITY);
  return foundIndex < 0 ? -1 : CAPACITY + foundIndex;
}//indexOf

void setValueAt(final int index, final int value){
  // An index at or past count goes to next after subtracting 50; with no next the write is
  // dropped.
  if (index < count){
    values[index] = value;
  }else{
    if (next != null) next.setValueAt((index - CAPACITY), value);
  }
}

int getValueAt(final int index){
  if (index < count) return values[index];
  if (next != null && index >= CAPACITY) return next.getValueAt(index - CAPACITY);
  return 0;
}

void append(final int value){
  if (count < CAPACITY){
    values[count++] = value;
  }else{
    if (next == null) next = new IntChunkList();
    next.append(value);
  }
}//append

void addIfAbsent(final int value){
  // Linear scan of the whole chain, so cost grows with size.
  int index = indexOf(value);
  if (index < 0){
    append(value);
  }
}//addIfAbsent

static IntChunkList ensureSize(IntChunkList list, int newSize){
  if (list == null) list = new IntChunkList();
  list.setSize(newSize);
  return list;
}//ensureSize

}//IntChunkList
