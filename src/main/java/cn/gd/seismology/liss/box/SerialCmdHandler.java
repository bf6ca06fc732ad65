/*
 * Serves a line-based text command protocol to one client at a time, turning commands into frames
 * for the station behind a PortConnectStation. clientLoop dispatches each line by reflection to a
 * public handle_<command> method, whose reply or multiLineReply writes the answer and returns its
 * code. handle_use must succeed first, because retr and list look up their station with the
 * comPort it sets. handle_list writes a request and blocks in receivedCmd until
 * QueueAddElementHandler, called on another thread, stores the response in cmdFrame and notifies
 * cmdLock.
 */
package cn.gd.seismology.liss.box;

import cn.gd.util.QueueAddElementEvent;
import cn.gd.util.QueueAddElementEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class SerialCmdHandler extends Thread implements QueueAddElementEventListener {

	public static final String cvsid = "$Id: SerialCmdHandler.java,v 1.11 2003/07/10 10:55:40 devuser Exp $";
	private ServerSocket ss;
	private Socket clientSocket;
	private BufferedReader reader;
	private PrintWriter writer;
	private Class[] commandHandlerArgTypes = {String.class, StringTokenizer.class};
	/**
	 * Set by handle_use and empty until then; it is the pcsTable key for retr and list, and the
	 * filter for incoming responses.
	 */
	private String comPort = "";
	private Object cmdLock = new Object();
	private int ntry = 5;
	private int timeout = 10; //10 seconds return timeout 
	private cn.gd.seismology.realtimestream.edasframe.GenericFrame cmdFrame;

	/**
	 * pcsTable holds the PortConnectStation of each port
	 */
	Hashtable pcsTable;

	public SerialCmdHandler(ServerSocket ss, Hashtable pcsTable) throws IOException {
		this.ss = ss;
		this.pcsTable = pcsTable;
		cn.gd.seismology.realtimestream.CmdResponseManager.addQueueAddElementEventListener(this);
	}

	/**
	 * The next accept runs only after clientLoop returns, at end of stream or after a 221 reply;
	 * exceptions are printed and accepting resumes.
	 */
	public void run() {
		while (true) {
			try {
				clientSocket = ss.accept();
				reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				writer = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream()), true);
				clientLoop();
				reader.close();
				writer.close();
				clientSocket.close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The first token, lowercased, selects handle_<token>, which gets the whole line and the
	 * tokenizer positioned past the command, so "USE st1" calls handle_use with a tokenizer
	 * holding "st1". A blank line or an unknown command gets 500 not understood.
	 */
	private void clientLoop() throws Exception {
		String line = null;
		String command = null;
		int code;
		while ((line = reader.readLine()) != null) {
			try {
				StringTokenizer st = new StringTokenizer(line);
				command = st.nextToken().toLowerCase();
				Object[] args = new Object[]{line, st};
				Method commandHandler = getClass().getMethod("handle_" + command, commandHandlerArgTypes);
				code = ((Integer) commandHandler.invoke(this, args)).intValue();
				if (code == 221) break;
			}
			catch (InvocationTargetException e) {
				try {
					// The handler's own exception picks the reply: a CommandException supplies
					// code and text, a NoSuchElementException (a missing argument) means not
					// understood, and anything else means failed.
					throw (Exception) e.getTargetException();
				}
				catch (CommandException ce) {
					reply(ce.getCode(), ce.getText());
				}
				catch (NoSuchElementException e1) {
					reply(500, "'" + line + "': command not understood.");
				}
				catch (Exception e2) {
					e2.printStackTrace();
					reply(500, "'" + line + "': command failed.");
				}
			}
			catch (NoSuchMethodException e) {
				reply(500, "'" + line + "': command not understood.");
			}
			catch (NoSuchElementException e) {
				reply(500, "'" + line + "': command not understood.");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public int handle_quit(String line, StringTokenizer st)
			throws CommandException {
		return reply(221, "Goodbye.");
	}

	/**
	 * handle the "use" command
	 * @param line String
	 * @param st StringTokenizer
	 * @throws CommandException
	 * @return int
	 */
	public int handle_use(String line, StringTokenizer st)
			throws CommandException {
		PortConnectStation pcs;
		Iterator itr = pcsTable.keySet().iterator();
		// Without an argument, lists each entry as key, station code and chanDis length, one
		// CRLF-terminated line each.
		if (st.countTokens() == 0) {
			StringBuffer strBuf = new StringBuffer(1024);
			while (itr.hasNext()) {
				Object obj = itr.next();
				pcs = (PortConnectStation) pcsTable.get(obj);
				strBuf.append(obj + "\t" + pcs.stationCode + "/" + pcs.chanDis.length + "\r\n");
			}
			return multiLineReply(200, strBuf.substring(0));
		}
		else {
			// Matches case-insensitively and stops at the first match; an unknown code leaves
			// comPort unchanged.
			String stn = st.nextToken();
			boolean found = false;
			while (itr.hasNext()) {
				pcs = (PortConnectStation) pcsTable.get(itr.next());
				if (pcs.stationCode.equalsIgnoreCase(stn)) {
					comPort = pcs.comPort;
					found = true;
					break;
				}
			}
			if (!found) {
				return reply(500, "'" + line + "': unknown station.");
			}
			return reply(200, "USE command successful: " + "use " + comPort);
		}
	}

	/**
	 * Queues the frame from build_2018_Frame in CmdResponseManager under comPort rather than
	 * writing it here, and replies without waiting; an IOException still answers with code 200.
	 */
	public int handle_retr(String line, StringTokenizer st)
			throws CommandException {
		try {
			int ch = 0;
			String chan = st.nextToken();
			// A adds 0 and B adds 1 to get_origenal_site_id(); any other token also adds 0, so
			// site id 8 with B gives 9.
			if (chan.equalsIgnoreCase("A")) {
				ch = 0;
			}
			else if (chan.equalsIgnoreCase("B")) {
				ch = 1;
			}
			PortConnectStation portcs = (PortConnectStation) pcsTable.get(comPort);
			ch += portcs.sCon.get_origenal_site_id();
			System.err.println("original_site_id: " + ch);
			byte[] buffer = cn.gd.seismology.realtimestream.edasframe.GenericFrame.build_2018_Frame(ch);
			cn.gd.seismology.realtimestream.edasframe.GenericFrame gFrame =
					cn.gd.seismology.realtimestream.edasframe.GenericFrame.buildGenericFrame(buffer, 4);
			cn.gd.seismology.realtimestream.CmdResponseManager.addCmdResponse(comPort, gFrame);
			return reply(200, "RETR command successed.");
		}
		catch (IOException ioEx) {
			return reply(200, "RETR command Abort because IOException.");
		}
	}

	/**
	 * handle the "list" command
	 * @param line String
	 * @param st StringTokenizer
	 * @throws CommandException
	 * @return int
	 */
	public int handle_list(String line, StringTokenizer st)
			throws CommandException {
		try {
			byte[] buf;
			int ch = 0;
			String chan = st.nextToken();
			if (chan.equalsIgnoreCase("A")) {
				ch = 0;
			}
			else if (chan.equalsIgnoreCase("B")) {
				ch = 1;
			}

			PortConnectStation portcs = (PortConnectStation) pcsTable.get(comPort);
			ch += portcs.sCon.get_origenal_site_id();
			System.err.println("original_site_id: " + ch);
			buf = cn.gd.seismology.realtimestream.edasframe.GenericFrame.build_1015_Frame(ch);

			boolean gotCmd;
			// The request is written while holding cmdLock, and receivedCmd re-enters that lock
			// before waiting. The listener needs the lock to notify, so a response cannot be
			// signalled before the wait starts, and wait releases the lock to let the listener in.
			synchronized (cmdLock) {
				portcs.sCon.getOutputStream().write(buf);
				portcs.sCon.getOutputStream().flush();
				gotCmd = receivedCmd();
			}
			StringBuffer strBuf = new StringBuffer();
			if (gotCmd) {
				// Holding cmdLock while parsing stops the listener from replacing cmdFrame midway.
				synchronized (cmdLock) {
					cn.gd.seismology.realtimestream.edasframe.Rsp_2015_Frame gdf = new cn.gd.seismology.realtimestream.edasframe.
							Rsp_2015_Frame(this.cmdFrame);
					int num = gdf.getNum();
					int[] tm_secs = gdf.getTm_sec();
					int[] lens = gdf.getLen_sec();
					int[] lenkb = gdf.getLen_kb();
					strBuf.append(" Total mem:\t" + gdf.getTotal_kb() + "KB\r\n");
					strBuf.append(" Free mem:\t" + gdf.getFree_kb() + "KB\r\n");
					strBuf.append(" Event Num:\t" + num + "\r\n");
					strBuf.append("  Start Time\t\t\t\tLen(Sec)\tLen(KB)\r\n");
					for (int i = 0; i < num; i++) {
						// tm_secs is in seconds, and 1000L makes the product long so it cannot
						// overflow int: 1000 becomes Date(1000000L), 1000 s after the epoch.
						strBuf.append("  " + new java.util.Date(tm_secs[i] * 1000L) +
													"\t\t\t" +
													lens[i] +
													"\t" +
													lenkb[i] + "\r\n");
					}
				}
				return multiLineReply(200, strBuf.toString());
			}
			else {
				return reply(200, "LIST command NOT successed.");
			}
		}
		catch (cn.gd.seismology.realtimestream.edasframe.FrameParseException fpe) {
			return reply(200, "LIST command Abort because FrameParseException.");
		}
		catch (IOException ioEx) {
			return reply(200, "LIST command Abort because IOException.");
		}
	}

	/**
	 * Returns the code so each handler can pass reply(...) straight back to clientLoop.
	 */
	int reply(int code, String text) {
		writer.print(code + " " + text);
		writer.print("\r\n");
		writer.flush();
		return code;
	}

	/**
	 * Wraps the text between "code-Begin" and "code End" lines; the text is written as given, so
	 * each caller ends its lines with CRLF.
	 */
	int multiLineReply(int code, String text) {
		writer.print(code + "-" + "Begin\r\n");
		writer.print(text);
		writer.print(code + " " + "End\r\n");
		writer.flush();
		return code;
	}

	/**
	 * Success is judged by elapsed time, not by a flag: a wake before timeout*1000-1000 ms counts.
	 * With timeout 10, a notify at 3000 ms gives true, while the 10000 ms timeout or a wake at
	 * 9500 ms gives false; an interrupt counts as a wake.
	 */
	boolean receivedCmd() {
		Date pre = new Date();
		synchronized (cmdLock) {
			try {
				cmdLock.wait(timeout * 1000);
			}
			catch (InterruptedException iEx) {
			}
			if ( (new Date()).getTime() - pre.getTime() <
					timeout * 1000 - 1000) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Called for every response from CmdResponseManager; the newest non-skipped frame whose port
	 * equals comPort overwrites cmdFrame and wakes one waiter.
	 */
	public void QueueAddElementHandler(QueueAddElementEvent e) {
		cn.gd.seismology.realtimestream.CmdResponseManager.Node node = (cn.gd.
				seismology.realtimestream.CmdResponseManager.Node) e.getValue();
		// frames 0x2018, 0x2016 and 0x55CC are skipped; any other frame on the current port wakes the waiting command
		if (node.gframe.getCmd() != cn.gd.seismology.realtimestream.edasframe.GenericFrame.CMD_RECORD_NOTIFY_RSP &&
				node.gframe.getCmd() != cn.gd.seismology.realtimestream.edasframe.GenericFrame.CMD_RECORD_FIN_RSP &&
				node.gframe.getCmd() != cn.gd.seismology.realtimestream.edasframe.GenericFrame.CMD_DATA_FLAG_24_COMPRESS) {
			if (node.comPort.equals(comPort)) {
				synchronized (cmdLock) {
					cmdFrame = node.gframe;
					cmdLock.notify();
				}
			}
		}
	}

	public static void main(String arg[]) {
	}

}
