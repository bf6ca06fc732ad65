package cn.gd.seismology.realtimestream;

import cn.gd.seismology.liss.io.MiniSeedInputStream;
import cn.gd.seismology.realtimestream.event.MiniSeedPortEvent;
import cn.gd.seismology.realtimestream.event.MiniSeedPortEventListener;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

/**
 * A LISS-1 port: connects to a LISS-1 server, which sends the miniseed records of one
 * station on a TCP connection, and hands each record to the registered listeners.
 * The port reads on its own thread from construction until close(); when the source
 * can't be reached or the connection breaks, it says so and connects again 10 s later.
 */
public class Liss1Port implements Runnable {

	private String host;
	private int port;
	private String stationCode;
	private Socket socket = null;
	/**
	 * Written by close() on the caller's thread and read by the reading thread at every loop, so
	 * it must stay volatile.
	 */
	private volatile boolean bClose = false;
	private Vector listeners = new Vector();
	private Thread thread;

	/**
	 * Opens the port and starts reading.
	 * @param host  the LISS-1 server
	 * @param port  its port
	 * @param stationCode  the station it serves
	 */
	public Liss1Port(String host, int port, String stationCode) {
		this.host = host;
		this.port = port;
		this.stationCode = stationCode;
		thread = new Thread(this, "Liss1Port-" + stationCode);
		// A daemon thread, so an open port never keeps the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	public void addMiniSeedPortEventListener(MiniSeedPortEventListener l) {
		listeners.add(l);
	}

	public void removeMiniSeedPortEventListener(MiniSeedPortEventListener l) {
		listeners.remove(l);
	}

	/**
	 * Stops reading and closes the connection.
	 */
	public void close() {
		bClose = true;
		// The interrupt cuts short the 10 s wait. Closing the socket makes a blocked read fail,
		// which ends the inner loop.
		thread.interrupt();
		closeSocket();
	}

	public void run() {
		while (!bClose) {
			try {
				socket = new Socket(host, port);
				System.out.println(new Date() + "\tLiss1 " + stationCode + " " + host + ":" + port + " connected.");
				MiniSeedInputStream msis = new MiniSeedInputStream(socket.getInputStream());
				GenericMiniSeedRecord gmsr;
				// A null record ends this connection. It is then closed and opened again after the
				// wait, just as after an error.
				while (!bClose && (gmsr = msis.readGenericMiniSeedRecord()) != null) {
					fireMiniSeedEvent(new MiniSeedPortEvent(this, gmsr));
				}
				System.out.println(new Date() + "\tLiss1 " + stationCode + " " + host + ":" + port + " closed.");
			}
			catch (IOException ioEx) {
				// After close() the IOException is the expected result of closing the socket, so
				// it is not printed.
				if (!bClose) {
					System.out.println(new Date() + "\tLiss1 " + stationCode + " " + host + ":" + port + " " + ioEx);
				}
			}
			closeSocket();
			// Once closed, leave at once instead of waiting 10 s.
			if (bClose) break;
			try {
				Thread.sleep(10000);
			}
			catch (InterruptedException iEx) {}
		}
	}

	private void fireMiniSeedEvent(MiniSeedPortEvent e) {
		// Fires on a copy, so a listener that adds or removes listeners while being called does
		// not disturb this loop.
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++) {
			((MiniSeedPortEventListener) ls[i]).miniSeedEvent(e);
		}
	}

	private void closeSocket() {
		try {
			if (socket != null) socket.close();
		}
		catch (IOException ioEx) {}
	}
}
