/*
 * Keeps two bounded queues of Result messages, one for log entries and one for everything else,
 * plus a table of live monitor connections. addResult routes each result into one queue by its
 * type bits and also passes it to the server's waveform-add thread; sendLogInfo builds a log
 * Result and feeds it through the same path. init has to run first: it replaces the default
 * 120-slot queues with ones sized from the properties. Because the queue objects are replaced, any
 * listener or message added before init stays with the discarded queues.
 */
package cn.gd.seismology.liss.server;

import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.message.SystemLog;
import cn.gd.util.QueueAddElementEventListener;
import cn.gd.util.SynchronizedFixQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class MsgManager {
	public static final String cvsid = "$Id: MsgManager.java,v 1.7.2.2 2005/04/15 00:12:49 hwh Exp $";

	private MsgManager() {
	}
	
	/**
	 * Reads the queue size from the property, defaulting to "600", and falls back to 600 if the
	 * value is not an integer. It then builds fresh queues, so anything already queued is dropped.
	 */
	public static void init() {
		try {
			maxMsgQueueLength = Integer.parseInt(
					LissServerProperties.getProperty("System.maxNetSeisMsgQueue", "600"));
		} catch (NumberFormatException e) {
			System.err.println("Error: System.maxNetSeisMsgQueue should set Integer");
			System.err.println("  Use default: 600");
			maxMsgQueueLength = 600;
		}
		msgQueue = new SynchronizedFixQueue(maxMsgQueueLength, "NetSeisMsgQueue");
		logQueue = new SynchronizedFixQueue(maxMsgQueueLength, "NetSeisLogQueue");
	}
	
	/**
	 * The listener is attached to both queues, so it is notified for every result that addResult
	 * stores, log or not.
	 */
	public static void addQueueAddElementEventListener(
			QueueAddElementEventListener l) {
		msgQueue.addQueueAddElementEventListener(l);
		logQueue.addQueueAddElementEventListener(l);
	}
	
	public static void removeQueueAddElementEventListener(
			QueueAddElementEventListener l) {
		msgQueue.removeQueueAddElementEventListener(l);
		logQueue.removeQueueAddElementEventListener(l);
	}

	/**
	 * Wraps the text as a system-log payload with type 131328 and this network's ID as the source.
	 * That type passes the mask test in addResult, so the entry lands in logQueue.
	 */
	public static void sendLogInfo(int subType, String msg) {
		byte[] data = SystemLog.buildSystemLogInfo(msg);
		Result rst = Result.buildResult(true, subType, 131328, Server.networkID, 
				Server.networkID + "IP", 0, new Date(), data);
		addResult(rst);
	}

	/**
	 * Walks logQueue from the last index down to 0, newest first, matching getNewest's use of the
	 * last slot. It outputs only entries whose type is exactly 131328, one "time<TAB>text" line
	 * per entry.
	 */
	public static String printLogInfo() {
		StringBuffer ret = new StringBuffer(2048);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		int size = logQueue.getSize();
		
		byte[] data = null;
		Result rst = null;
		for (int i = size - 1; i >= 0; i--) {
			rst = (Result) logQueue.at(i);
			if (rst.getType() == 131328) {
				ret.append(sf.format(rst.getMsgTime()) + "\t");
				ret.append(new String(rst.getData()) + "\r\n");
			}
		}
		return ret.substring(0);
	}

	/**
	 * Lists each type in hex with its time, taken from this user's history queue in
	 * Server.sendMsgHistory. The queue stays locked while it is read, and an unknown user yields
	 * an empty string.
	 */
	public static String printBufferMsg(String username) {
		StringBuffer ret = new StringBuffer(2048);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		
		byte[] data = null;
		Result rst = null;
		SynchronizedFixQueue sfq = (SynchronizedFixQueue) 
				Server.sendMsgHistory.get(username);
		int size = 0;
		if (sfq != null) {
			synchronized(sfq) {
				size = sfq.getSize();
				for (int i = 0; i < size; i++) {
					rst = (Result) sfq.at(i);
					ret.append(sf.format(rst.getMsgTime()) + "\t");
					ret.append(Integer.toHexString(rst.getType()) + "\r\n");
				}
			}
		}
		return ret.substring(0);
	}

	public static void addResult(Result rst) {
		if (rst == null) return;
		
		// all log messages should put into logQueue
		if ((rst.getType() & 0x20100) == 131328) {
			// 0x20100 equals 131328, so a result counts as a log entry whenever both of those bits
			// are set in its type, even if other bits are set too; for example, 0x2F1FF & 0x20100
			// = 0x20100.
			logQueue.addBack(rst);
		} else {
			msgQueue.addBack(rst);
		}
		// Every non-null result is forwarded here, whichever queue it went to.
		Server.getAddWFThread().add(rst);
	}

	/**
	 * Only the presence of the key matters; the stored Boolean is just a marker. This method and
	 * the add and remove methods share the class lock.
	 */
	public synchronized static boolean isMonitorSendStreamAlive(
			String user, String host, String clientId) {
		boolean ret = false;
		String key = user + "@" + host + ":" + clientId;
		Boolean alive = (Boolean) monitorUserTbl.get(key);
		ret = (alive != null);
		return ret;
	}
	
	public synchronized static void addMonitorUser(
			String user, String host, String clientId) {
		String key = user + "@" + host + ":" + clientId;
		monitorUserTbl.put(key, new Boolean(true));
	}

	public synchronized static void removeMonitorUser(
			String user, String host, String clientId) {
		String key = user + "@" + host + ":" + clientId;
		monitorUserTbl.remove(key);
	}

	public static int getSize() {
		return msgQueue.getSize();
	}
	/**
	 * Reads only msgQueue; log entries are never returned here.
	 */
	public static Result getNewest() {
		return (Result) msgQueue.at(getSize() - 1);
	}
	public static Result getOldest() {
		return (Result) msgQueue.at(0);
	}
	
	/**
	 * This default size applies only until init replaces the queue.
	 */
	private static SynchronizedFixQueue msgQueue = 
			new SynchronizedFixQueue(120, "NetSeisMsgQueue");
	
	private static SynchronizedFixQueue logQueue = 
		new SynchronizedFixQueue(120, "NetSeisLogQueue");

	private static int maxMsgQueueLength = 120; 

	
	/**
	 * Keys have the form user@host:clientId and are built the same way in all three monitor
	 * methods.
	 */
	private static Hashtable monitorUserTbl = new Hashtable(10);
}
