package cn.gd.util;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.event.EventListenerList;

/**
 * A queue that has a fix size for holding Object. It
 * automatically replaces the elements from the front of the 
 * queue with new insert elements if the size of the queue is up to
 * the fix size. It provides hash table access to the queue and 
 * insert sort for better search.  
 * 
 *<p>
 * The elements placed to the queue first in or out first .
 * 
 */


public class FixHashQueue {
	public static final String cvsid =
		"$Id: FixHashQueue.java,v 1.5 2003/08/11 02:47:06 dev Exp $";
	protected EventListenerList listenerList = new EventListenerList();
	private LinkedList list;
	/**
	 * Maps each key to its value for lookup by key; the list holds the same entries in queue
	 * order. Both must change together.
	 */
	private Hashtable hashtable = new Hashtable();
	private int maxQueueSize;
	protected String queueID = "";
	
	/**
	 * Construct a queue with new maximum size.
	 * @param newMaxQueueSize the new maximum size of the queue.
	 * @param queueID the id of the queue.
	 */
	public FixHashQueue(int newMaxQueueSize,String queueID) {
		maxQueueSize = newMaxQueueSize;
		list = new LinkedList();
		this.queueID = queueID;
	}
	/**
	 * Return the number of listeners on this event.
	 * @return  int
	 */
	public synchronized int getListenerCount() {
		return listenerList.getListenerCount(); 
	}

	/**
	 * Adds the QueueAddElementHandler to the queue.
	 * @param l
	 */
	public synchronized void addQueueAddElementEventListener(QueueAddElementEventListener l) { 
		// The listener Class is looked up once and cached in the static field; later calls reuse
		// it.
		listenerList.add(QueueAddElementEventListener.class, l);
	}

	/**
	 * Removes the QueueAddElementEventListener from the queue.
	 * @param l
	 */
	public synchronized void removeQueueAddElementEventListener(QueueAddElementEventListener l) {  
		 listenerList.remove(QueueAddElementEventListener.class, l);
	}
	
	/**
	 * Fire the QueueAddElementEventListener.
	 * @param e
	 */
	protected void fireQueueAddElementEventListener(QueueAddElementEvent e) {
		 // Guaranteed to return a non-null array
		  Object[] listeners = listenerList.getListenerList();
		  // Process the listeners last to first, notifying
		  // those that are interested in this event
		  for (int i = listeners.length-2; i>=0; i-=2) {
			  
				   if (listeners[i]==QueueAddElementEventListener.class)
				  ((QueueAddElementEventListener)listeners[i+1]).QueueAddElementHandler(e);
			  }
		  } 

	
	/**
	 * Return the current insert place for  new elements that should be 
	 * in the queue.
	 * @param obj
	 * @return the insert index, or -1 if an equal element is already queued
	 */
	private int getIndex(Object obj) {
		// Values passed to insert must be mutually Comparable; otherwise this cast throws, and
		// insert prints the trace and drops the value.
		Comparable gmsr = (Comparable) obj;

		int index = list.size();
		// Checks the back first, then the front, so values that arrive in ascending order are
		// placed without scanning.
		if (index == 0) //if it is an empty queue
			return 0;
		Comparable msr = null;
		msr = (Comparable) at0(index - 1);
		int r = gmsr.compareTo(msr);
		if (r > 0 )
			//r>0 means gmsr is larger,
			return index;
		if (r == 0) {
			System.err.println("shit 1");
			return -1;
		}
		msr = (Comparable) at0(0);
		r = (gmsr).compareTo(msr);
		if (r < 0)
			//r<0 means gmsr is smaller,
			return 0;
		if (r == 0) {
			return -1;
		}
		// Scans from the back toward the front for the first smaller element. Example: list 1,3,5
		// and value 4 stops at 3, index 1, and returns 2.
		while (--index > -1) {
			msr = (Comparable) at0(index);
			r = gmsr.compareTo(msr);
			if (r > 0)
				return index + 1;
			else if (r == 0)
				{
				return -1;
			}
		}
		System.err.println("shit");
		return index;
	}

	/**
	 * Insert an element at its sorted place in the queue; an element equal
	 * to a queued one is ignored. The front element is dropped if the queue
	 * grows beyond the max size.
	 * @param key  the key of the element
	 * @param value  the element to be inserted
	 */
	public void insert(Object key, Object value) {
		int index = -1;
		try {
			// On any exception index stays -1 and the value is silently not inserted.
			index = getIndex(value);
		} catch (Exception ex) { //for debug
			ex.printStackTrace();
		}
		if (index < 0)
			return;
		// The key goes into the table before the size check, so when a new smallest value lands at
		// the front and the queue is over size, popFront0 removes that same new entry.
		hashtable.put(key, value);
		list.add(index, new Entry(key, value));
		if (list.size() > maxQueueSize)
			popFront0();
	}

	/**
	 * Remove an element from the hash table and the queue.
	 * @param key the key of the element.
	 */
	public void remove(Object key) {
		Object value = hashtable.get(key);
		hashtable.remove(key);
		// Relies on Entry equality to find the list node; if the key is absent, value is null.
		list.remove(new Entry(key, value));
	}

	/**
	 * Add an element to the back of the queue.
	 * @param key  the key of the element
	 * @param value  the value of the element
	 */
	public void addBack(Object key, Object value) {
		hashtable.put(key, value);
		list.addLast(new Entry(key, value));

		// Only one element is dropped per add, so the size stays at most maxQueueSize only if it
		// never went over before.
		if (list.size() > maxQueueSize)
			popFront0();
		fireQueueAddElementEventListener(new QueueAddElementEvent(this,queueID, value));
	}

	/**
	 * Add an element to the back of the queue without notifying listeners.
	 * @param key  the key of the element
	 * @param value  the value of the element
	 */
	protected void addBackNoNotify(Object key, Object value) {
		hashtable.put(key, value);
		list.addLast(new Entry(key, value));

		if (list.size() > maxQueueSize)
			popFront0();
	}
	
	/**
	 * Return the element from the front of the queue
	 * @return the front element
	 */
	public Object getFront() {
		Entry entry = (Entry) list.getFirst();
		return entry.value;
	}

	/**
	 * Return the last element from the back of the queue.
	 * @return the back element
	 */
	public Object getBack() {
		Entry entry = (Entry) list.getLast();
		return entry.value;
	}

	/**
	 * Return true if the queue is empty.
	 * @return true if the queue is empty
	 */
	public boolean isEmpty() {
		return list.isEmpty();
	}

	/**
	 * Pop up the element from the front of the queue.
	 *
	 */
	public void popFront() {
		popFront0();
	}

	private void popFront0() {
		// Throws NoSuchElementException on an empty queue, as getFront and getBack do.
		Entry entry = (Entry) list.getFirst();
		hashtable.remove(entry.key);
		list.removeFirst();
	}

	/**
	 * Return the element at the current index of the queue.
	 * @param index  the index of the queue.
	 * @return  the element at the current index.
	 */
	public Object at(int index) {
		if (index >= 0 && index < list.size()) {
			Entry entry = (Entry) list.get(index);
			return entry.getValue();
		} else {
			return null;
		}
	}

	private Object at0(int index) {
		if (index >= 0 && index < list.size()) {
			Entry entry = (Entry) list.get(index);
			return entry.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Return an object in the queue with the given key.
	 * @param key  the key of the object
	 * @return the object
	 */
	public Object at(Object key) {
		return hashtable.get(key);
	}

	/**
	 * Return the current size of the queue.
	 * @return the current size
	 */
	public int getSize() {
		return list.size();
	}

	/**
	 * Return the maximum size of the queue.
	 * @return the maximum size
	 */
	public int getMaxQueueSize() {
		return maxQueueSize;
	}
}
