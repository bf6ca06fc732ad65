/*
 * Singly linked list cell holding one ExprBinding and the next cell, null at the end.
 */
package com.borland.datastore.query;

class ChainNode {

  ChainNode next;

  ExprBinding value;
}
