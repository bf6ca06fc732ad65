/*
 * A package-private checked exception, built with or without a detail message.
 */
package cn.gd.util;

class FixQueueException extends Exception {

	public FixQueueException() {
		super();
	}
	public FixQueueException(String message) {
		super(message);
	}
}
