package cn.gd.util;

/**
 * A thread-safe FixQueue. Each call holds the queue's own lock, so a caller
 * that synchronizes on the queue can read its size and elements as one.
 * The listeners are told of a new element after the lock is released.
 *
 */
public class SynchronizedFixQueue extends FixQueue {

	/**
	 * Construct a queue.
	 * @param newMaxQueueSize
	 * @param queueID
	 */
	public SynchronizedFixQueue(int newMaxQueueSize, String queueID) {
		super(newMaxQueueSize, queueID);
	}

	/**
	 * Add an element to the back of the queue.
	 * @see cn.gd.util.FixQueue#addBack(java.lang.Object)
	 */
	public void addBack(Object value) {
		// addBack is overridden because the whole add-and-trim must hold the lock.
		synchronized (this) {
			super.addBackNoNotify(value);
		}
		// Fired outside the lock, so a listener that reads this queue cannot deadlock.
		fireQueueAddElementEventListener(new QueueAddElementEvent(this, queueID, value));
	}

	/**
	 * getFront and popFront still throw NoSuchElementException when the queue is empty. Check and
	 * take under one synchronized (queue) block.
	 */
	public synchronized Object getFront() {
		return super.getFront();
	}

	public synchronized void popFront() {
		super.popFront();
	}

	public synchronized Object at(int index) {
		return super.at(index);
	}

	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}

	public synchronized int getSize() {
		return super.getSize();
	}

	public synchronized int getMaxQueueSize() {
		return super.getMaxQueueSize();
	}

	public synchronized void setMaxQueueSize(int newMaxQueueSize) {
		super.setMaxQueueSize(newMaxQueueSize);
	}
}
