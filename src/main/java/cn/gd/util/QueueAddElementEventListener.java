package cn.gd.util;

import java.util.EventListener;

/**
 * The listener interface for receiving the elements added to a queue.
 * A queue calls QueueAddElementHandler once for each element added
 * to its back.
 *
 */
public interface QueueAddElementEventListener extends EventListener {

	/**
	 * Invoked when an element has been added to the queue.
	 * @param e  the event, holding the queue id and the added element
	 */
	public void QueueAddElementHandler(QueueAddElementEvent e);
}
