package cn.gd.util;

import java.util.LinkedList;

import javax.swing.event.EventListenerList;

/**
 * A queue that has a fix size for holding Object. It
 * automatically drops the elements from the front of the
 * queue when new elements added to the back bring its size over
 * the fix size.
 *
 *<p>
 * The elements placed to the queue first in or out first.
 * Every element added to the back is told to the
 * QueueAddElementEventListeners of the queue.
 *
 */
public class FixQueue {
	/**
	 * Holds pairs of listener class and listener; fireQueueAddElementEventListener walks them two
	 * at a time.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	/**
	 * Not synchronized; SynchronizedFixQueue adds the locking for use from several threads.
	 */
	private LinkedList list = new LinkedList();
	private int maxQueueSize;
	protected String queueID = "";

	/**
	 * Construct a queue with new maximum size.
	 * @param newMaxQueueSize the new maximum size of the queue.
	 * @param queueID the id of the queue, given to the listeners with each event.
	 */
	public FixQueue(int newMaxQueueSize, String queueID) {
		maxQueueSize = newMaxQueueSize;
		this.queueID = queueID;
	}

	/**
	 * Adds the QueueAddElementEventListener to the queue.
	 * @param l
	 */
	public synchronized void addQueueAddElementEventListener(QueueAddElementEventListener l) {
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
		// Process the listeners last to first
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// Index i holds the class and i + 1 the listener, hence the step of 2.
			if (listeners[i] == QueueAddElementEventListener.class)
				((QueueAddElementEventListener) listeners[i + 1]).QueueAddElementHandler(e);
		}
	}

	/**
	 * Add an element to the back of the queue and tell the listeners.
	 * @param value  the element
	 */
	public void addBack(Object value) {
		addBackNoNotify(value);
		// Listeners are told even when the new element was dropped at once, as with a maximum size
		// of 0.
		fireQueueAddElementEventListener(new QueueAddElementEvent(this, queueID, value));
	}

	/**
	 * Add an element to the back of the queue without notifying listeners;
	 * the front elements beyond the max size are dropped.
	 * @param value  the element
	 */
	protected void addBackNoNotify(Object value) {
		list.addLast(value);
		// A while rather than an if: after the maximum shrinks, one add drops every surplus
		// element. For example, 10 held, maximum set to 4, the next add leaves 4 and drops 7.
		while (list.size() > maxQueueSize)
			list.removeFirst();
	}

	/**
	 * Return the element from the front of the queue.
	 * @return the front element
	 * @throws java.util.NoSuchElementException if the queue is empty
	 */
	public Object getFront() {
		return list.getFirst();
	}

	/**
	 * Pop up the element from the front of the queue.
	 * @throws java.util.NoSuchElementException if the queue is empty
	 */
	public void popFront() {
		list.removeFirst();
	}

	/**
	 * Return the element at the current index of the queue, the front being 0.
	 * @param index  the index of the queue.
	 * @return  the element at the index, or null if there is none.
	 */
	public Object at(int index) {
		// A stored null and an index out of range both give null, so null alone does not tell them
		// apart.
		if (index >= 0 && index < list.size())
			return list.get(index);
		return null;
	}

	/**
	 * Return true if the queue is empty.
	 * @return true if the queue is empty
	 */
	public boolean isEmpty() {
		return list.isEmpty();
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

	/**
	 * Set the maximum size of the queue; it takes effect with the
	 * next element added.
	 * @param newMaxQueueSize the new maximum size
	 */
	public void setMaxQueueSize(int newMaxQueueSize) {
		// Nothing is dropped now; the queue keeps its size until the next addBack.
		maxQueueSize = newMaxQueueSize;
	}
}
