package cn.gd.semaphore;

/**
 * A basic Semaphore class.  This class is NOT associated with a specific thread.
 */
public class Semaphore {
	
	public static final String cvsid = "$Id: Semaphore.java,v 1.2 2001/12/19 06:44:54 dev Exp $";

	private int value;

	/** The default constructor. */
	public Semaphore() {
		this(1);
	}

	/**
	 * Constructor with initial value.
	 *
	 * @param initial the initial value
	 */
	public Semaphore(int initial) {
		value = initial;
	}

	/** Blocks and decrements the semaphore. */
	public void down() {
		down(1);
	}

	/**
	 * Blocks and decrements the semaphore by <code>count</code>.
	 *
	 * @param count the decrement.
	 */
	public synchronized void down(int count) {
		// A loop rather than an if, because notify can wake a thread while value is still below
		// its count, and the condition must be checked again.
		while (value < count) {
			try {
				// Interrupts are swallowed, so down never returns early; the caller keeps waiting
				// until enough units are free.
				wait();
			} catch (InterruptedException e) {
				/* Ignore, continue */
			}
		}
		value -= count;
	}

	/** Increments the semaphore. */
	public void up() {
		up(1);
	}

	/**
	 * Increments the semaphore by <code>count</code>.
	 *
	 * @param count the increment.
	 */
	public synchronized void up(int count) {
		value += count;
		// Wakes a single waiter; with down(count) callers needing different counts, the woken
		// thread may still be short and go back to waiting.
		notify();
	}
}
