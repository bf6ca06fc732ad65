/*
 * Singly linked list of RecordNode entries chained through chain, with new nodes pushed at head.
 * Nodes are looked up by ordinal and depth, and lastHit caches the most recent find result. unlink
 * and removeByKey clear lastHit when it matches the removed key, so the cache never returns a node
 * taken out of the list.
 */
package com.borland.datastore;

class DbEntryIndex{

RecordNode head;
RecordNode lastHit;

final void addFirst(RecordNode node){
  // Before pushing, the first node with the same ordinal and modified 0 is removed by its ordinal
  // and depth; at most one removal happens per add.
  for (RecordNode rptr = head; rptr != null; rptr = rptr.chain){
    if (rptr.ordinal == node.ordinal && rptr.modified == 0){
      // removeByKey will reset lastHit:
      removeByKey(rptr.ordinal, rptr.depth);
      break;
    }
  }
  node.chain = head;
  head = node;
}//addFirst

final RecordNode findDuplicate(RecordNode node){
  byte[] key = node.data;
  // Compares data byte by byte; the node itself and nodes with null data are skipped, and the
  // first equal array found wins.
  for (RecordNode rptr = head; rptr != null; rptr = rptr.chain){
    if (rptr != node && rptr.data != null && rptr.data.length == key.length){
      byte[] kp = rptr.data;
      byte[] tp = key;
      int limit = kp.length;
      int i;
      for (i = 0; i < limit && kp[i] == tp[i]; i++){}
      if (i == limit){ // all bytes equal; must be match
        return rptr;
      }
    }
  }
  return null;
}//findDuplicate

final RecordNode find(int ordinal, int depth){
  // Checking lastHit first avoids walking the chain for repeated lookups of the same key.
  if (lastHit != null && lastHit.ordinal == ordinal && lastHit.depth == depth) return lastHit;

  for (RecordNode rptr = head; rptr != null; rptr = rptr.chain){
    if (rptr.ordinal == ordinal && rptr.depth == depth){
      lastHit = rptr;
      return rptr;
    }
  }
  return null;
}

final void unlink(RecordNode node){
  if (lastHit != null && lastHit.ordinal == node.ordinal && lastHit.depth == node.depth) lastHit = null;

  // test and parent both start at head and stay equal only when the target is the head; a node not
  // in the list leaves test null and nothing changes.
  RecordNode test = head, parent = head;
  while (test != null && test != node){
    parent = test;
    test = test.chain;
  }
  if (test == parent){
    head = test.chain; // target is head
  }else{
    if (test != null) parent.chain = test.chain;
  }
}//unlink

/**
 * Removes only the first node with this ordinal and depth, using the same head handling as unlink.
 */
final void removeByKey(int keyOrdinal, int keyValuesId){
  if (lastHit != null && lastHit.ordinal == keyOrdinal && lastHit.depth == keyValuesId) lastHit = null;

  RecordNode test = head, parent = head;
  while (test != null && (test.ordinal != keyOrdinal || test.depth != keyValuesId)){
    parent = test;
    test = test.chain;
  }
  if (test == parent){
    head = test.chain; // target is head
  }else{
    if (test != null) parent.chain = test.chain;
  }
}//removeByKey

}//DbEntryIndex
