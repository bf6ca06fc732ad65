package cn.gd.util;

import cn.gd.semaphore.MultiReadOneWrite;

/**
 * A synchronized FixHashQueue supporting multiple readers and
 * one writer.
 *
 */
public class SynchronizedFixHashQueue extends FixHashQueue {
	public static final String cvsid =
		"$Id: SynchronizedFixHashQueue.java,v 1.4 2002/12/16 06:49:24 dev Exp $";

	/**
	 * One controller per queue: writers get exclusive access, and several readers may hold it at
	 * once.
	 */
	private MultiReadOneWrite controler = new MultiReadOneWrite();
	
	/**
	 * Construct a queue.
	 * @param newMaxQueueSize
	 * @param queueID
	 */
	public SynchronizedFixHashQueue(int newMaxQueueSize,String queueID) {
		super(newMaxQueueSize,queueID);
	}

	/**
	 * Remove an element from the queue with given key.
	 * 
	 * @see cn.gd.util.FixHashQueue#remove(java.lang.Object)
	 */
	public void remove(Object key) {
		// The controller is released without try/finally, so an exception from the super call
		// leaves it held and blocks all later readers and writers.
		controler.enterWrite();
		super.remove(key);
		controler.leaveWrite();
	}

	/**
	 * Insert an element into the queue.
	 * @see cn.gd.util.FixHashQueue#insert(java.lang.Object, java.lang.Object)
	 */
	public void insert(Object key, Object value) {
		controler.enterWrite();
		super.insert(key, value);
		controler.leaveWrite();
	}

	/**
	 * Add an element with give key and value to the back of the queue.
	 *
	 * @see cn.gd.util.FixHashQueue#addBack(java.lang.Object, java.lang.Object)
	 */
	public void addBack(Object key, Object value) {
		controler.enterWrite();
		// Adds without notifying so the listeners run after the write lock is released; a listener
		// that reads the queue would otherwise deadlock.
		super.addBackNoNotify(key, value);
		controler.leaveWrite();
		// Fired outside the lock, so the queue may already have changed by the time listeners run.
		fireQueueAddElementEventListener(new QueueAddElementEvent(this,queueID, value));
	}

	/**
	 * Return the front element of the queue.
	 * @see cn.gd.util.FixHashQueue#getFront()
	 */
	public Object getFront() {
		controler.enterRead();
		Object obj = super.getFront();
		controler.leaveRead();
		return obj;
	}

	/**
	 * Return the last element of the queue.
	 * @see cn.gd.util.FixHashQueue#getBack()
	 */
	public Object getBack() {
		controler.enterRead();
		Object obj = super.getBack();
		controler.leaveRead();
		return obj;
	}

	/**
	 * Return true if the queue is empty.
	 * @see cn.gd.util.FixHashQueue#isEmpty()
	 */
	public boolean isEmpty() {
		controler.enterRead();
		boolean bEmpty = super.isEmpty();
		controler.leaveRead();
		return bEmpty;
	}

	/**
	 * Pop up the front element of the queue.
	 * @see cn.gd.util.FixHashQueue#popFront()
	 */
	public void popFront() {
		controler.enterWrite();
		super.popFront();
		controler.leaveWrite();
	}

	/**
	 * Return the element of the given index.
	 * @see cn.gd.util.FixHashQueue#at(int)
	 */
	public Object at(int index) {
		controler.enterRead();
		Object obj = super.at(index);
		controler.leaveRead();
		return obj;
	}

	/**
	 * Return the element of the given key.
	 * @see cn.gd.util.FixHashQueue#at(java.lang.Object)
	 */
	public Object at(Object key) {
		controler.enterRead();
		Object obj = super.at(key);
		controler.leaveRead();
		return obj;
	}

	/**
	 * Return the current size of the queue.
	 * @see cn.gd.util.FixHashQueue#getSize()
	 */
	public int getSize() {
		controler.enterRead();
		int size = super.getSize();
		controler.leaveRead();
		return size;
	}
}
