package cn.gd.util;

import java.util.EventObject;

/**
 * QueueAddElementEvent is an event indicating an object has
 * been added to the queue with certain id.
 *
 */
public class QueueAddElementEvent extends EventObject{
	public static final String cvsid =
		"$Id: QueueAddElementEvent.java,v 1.2 2001/12/19 06:44:48 dev Exp $";

	/**
	 * Identifies which queue fired the event, so one listener can serve several queues.
	 */
	private String queueID;
	private Object value;
	/**
	 * Constructor
	 * @param source  if a sorce has fired this event.
	 * @param queueID  the id of the queue
	 * @param value  the object added to the queue.
	 */
	public QueueAddElementEvent(Object source, String queueID
			, Object value) {
			super(source);
			this.queueID = queueID;
			// The value added, kept by reference and never copied.
			this.value = value;
		}

	/**
	 * Return the queue id.
	 * @return  the id
	 */
	public String getQueueID() {
		return queueID;
	}
	
	/**
	 * Return the value added to the queue.
	 * @return  the value
	 */
	public Object getValue() {
		return value;
	}

}
