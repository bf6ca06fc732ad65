package cn.gd.semaphore;

/**
 * The MultiReadOneWrite class implements a controller for the Multi-Read-One-
 * Write problem.  Basically it restricts multiple 'readers' + 1 'writer'.
 *
 * To use the MultiReadOneWrite controller,utilizing the reader locks.
 *
 */
public class MultiReadOneWrite {

	public static final String cvsid =
		"$Id: MultiReadOneWrite.java,v 1.2 2001/12/19 06:44:54 dev Exp $";

	/**
	 * Starts at 1, so the first reader and any writer exclude each other; readers after the first
	 * pass without touching it.
	 */
	private Semaphore db;
	private int readers;

	/**
	 * MultiReadOneWrite constructor for creating a controller address a
	 * readers/writers database.
	 */
	public MultiReadOneWrite() {
		db = new Semaphore();
		readers = 0;
	}

	/**
	 * 'Reader' enters the section that reads the database.
	 */
	public synchronized void enterRead() {
		// Only the first reader takes the semaphore and only the last one releases it, so a writer
		// waits until the reader count drops back to 0.
		if (++readers == 1) {
			db.down();
		}
	}

	/**
	 * 'Reader' leaves the section that reads the database.
	 */
	public synchronized void leaveRead() {
		if (--readers == 0) {
			db.up();
		}
	}

	/**
	 * 'Writer' enters the section that writes to the database.
	 */
	public void enterWrite() {
		db.down();
	}

	/**
	 * 'Writer' leaves the section that writes to the database.
	 */
	public void leaveWrite() {
		db.up();
	}
}
