/*
 * Relays seismic data between two LISS servers by acting as the controller of both. It reads a
 * properties file and opens control connections to a source and a target. It makes one side open a
 * passive data port and tells the other to connect to it, then sends RETR and STOR so the
 * real-time stream flows directly between them. After each connect it restarts helper threads that
 * backfill missing records and forward LOC results. All use of the shared clients is serialized on
 * lock, and the run loop polls the links every five minutes, rebuilding everything when a noop
 * fails.
 */
package cn.gd.seismology.liss.box;

import cn.gd.io.ConsoleLogger;
import cn.gd.io.FileConsoleLogger;
import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissException;
import cn.gd.seismology.liss.client.LissTransferType;
import cn.gd.seismology.liss.message.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Server2Server ,connect to NetSeis/IP Server to get data and transport to NetSeis/IP Server.
 */

public class Server2Server implements Runnable {

	/**
	 * CVS 版本标记
	 */
	public static final String cvsid = "$Id: Server2Server.java,v 1.31 2004/03/30 15:31:02 devuser Exp $";

	/**
	 * source Echo-Message port connection
	 */
	private LissClient msgSrcClient;

	/**
	 * Stream of LOC results opened on msgSrcClient by establishConnection when SRT is enabled;
	 * SynchronizeResultThread parses Result objects from it.
	 */
	private InputStream locResIn = null;

	/**
	 * server profile connect to
	 */
	private S2SProfile srcProfile = new S2SProfile();

	/**
	 * Connection settings for the target server; its host is replaced at connect time when the
	 * source is configured as DHCP is false and the target is DHCP.
	 */
	private S2SProfile destProfile = new S2SProfile();

	/**
	 * lissclient used transport data from src to dest data
	 */
	private LissClient srcClient;

	/**
	 * Client on the target server; every use in the shown methods, including those of the helper
	 * threads, happens while holding lock.
	 */
	private LissClient destClient;

	/**
	 * the properties file storing the src.station code and dest.stations code
	 */
	private String propsFile = "Server2Server.properties";

	/**
	 * SRC stations profile will be transported to DEST.
	 */
	private String[] stationCode;

	/**
	 * Set when the source host is given as DHCP; establishConnection then connects the target
	 * first and takes the source host from that connection.
	 */
	private boolean srcDHCP = false; // PASV work and transport to this machine

	/**
	 * Set when the target host is given as DHCP; establishConnection then connects the source
	 * first and takes the target host from that connection.
	 */
	private boolean dstDHCP = false; // PASV work and transport to this machine

	/**
	 * whoInPASV value meaning the source opens the passive data port and the target is told to
	 * connect to it.
	 */
	private final static boolean SRC_PASV = true;

	/**
	 * Default whoInPASV value: the target opens the passive port and the source connects to it.
	 */
	private final static boolean DEST_PASV = false;

	/**
	 * Chosen by Server2Server.whoInPASV in loadCFG; it also decides whether RETR goes to the
	 * source before or after STOR goes to the target.
	 */
	private boolean whoInPASV = false; // whether source is in PASV?default dest.

	/**
	 * From Server2Server.bResend; when true, run starts a ReSendThread after each successful
	 * connect.
	 */
	private boolean bResend = false; // resend Thread

	/**
	 * From Server2Server.NRT; when true, run starts an NRT_updateThread after each successful
	 * connect.
	 */
	private boolean bNRT = true; // NRT thread

	/**
	 * From Server2Server.SRT; also decides whether establishConnection opens the third connection
	 * that carries LOC results.
	 */
	private boolean bSRT = true; // SRT Thread

	/**
	 * first time running NRT
	 */
	private boolean bNRT_FIRST = true;

	/**
	 * use to choose which network to receive
	 */
	private Vector srcNetworkID = new Vector();

	/**
	 * Target network IDs; loadCFG removes each from srcNetworkID, so only results whose network is
	 * listed for the source and not for the target are forwarded.
	 */
	private Vector dstNetworkID = new Vector();

	/**
	 * when set true, application will terminate.
	 */
	private boolean bQuit = false;

	/**
	 * unit is second
	 */
	private int updateSec = 60;

	/**
	 * max number of records to update
	 */
	private int updateSize = 50;

	/**
	 * Created when a connect, a stream start or a link check fails while bAlarm is set. run resets
	 * it to null once a stream starts again, so the next outage makes a new one.
	 */
	private Alarm alarm = null;

	/**
	 * whether to sound an alarm when the link is down
	 */
	private boolean bAlarm = false;

	/**
	 * Object used to operate on dest's LISS Client with sync
	 */
	private Object lock = new Object();

	/**
	 * log file
	 */
	private ConsoleLogger LOG;

	/**
	 * Path from Server2Server.logFile, read only when Server2Server.log is true.
	 */
	private String logFile;

	/**
	 * From Server2Server.logDebug; when true, failures are printed to standard error with stack
	 * traces and connection headers, otherwise most are ignored without output.
	 */
	private boolean bDebug = false;

	/**
	 * @param propsFile properties file path
	 */
	public void setProperties(String propsFile) {
		// loadCFG rereads this path at the start of every connection attempt in run.
		this.propsFile = propsFile;
	}

	/**
	 * Supervising loop that only ends through System.exit. Each pass reloads the configuration,
	 * connects both servers, restarts the helper threads, starts the real-time stream, then polls
	 * the links until one fails. A failed connect or stream start waits 300000 ms (five minutes)
	 * before retrying; a failed link check waits 20000 ms.
	 */
	public void run() {
		ReSendThread reSendThread = null;
		NRT_updateThread nrtUpdateThread = null;
		SynchronizeResultThread syncResultThread = null;
		// Incremented only after a successful connect, so starting at -1 gives the first set of
		// threads the suffix 0.
		int count = -1;
		while (true) {

			try {
				// Reread on every attempt, so edits to the properties file take effect at the next
				// reconnect.
				loadCFG();
				// Held so helper threads from a previous pass cannot use the clients while they
				// are being replaced.
				synchronized (lock) {
					establishConnection();
				}
				count++;

				// The old thread is only flagged to stop; it finishes its current update and sleep
				// first, so old and new threads can overlap for a while.
				if (nrtUpdateThread != null && nrtUpdateThread.isAlive()) {
					nrtUpdateThread.exitUpdate();
				}

				if (bNRT) {
					nrtUpdateThread = new NRT_updateThread(this);
					nrtUpdateThread.setPriority(Thread.MIN_PRIORITY);// == one

					nrtUpdateThread.setName("nrtUpdateThread-" + count);
					nrtUpdateThread.start();
				}

				if (reSendThread != null && reSendThread.isAlive()) {
					reSendThread.exitUpdate();
				}

				if (bResend) {
					reSendThread = new ReSendThread(this);
					reSendThread.setPriority(Thread.MIN_PRIORITY);// == one

					reSendThread.setName("ReSendThread-" + count);
					reSendThread.start();
				}

				if (syncResultThread != null && syncResultThread.isAlive()) {
					syncResultThread.exitSync();
				}

				// Started only when bSRT is set, which also means establishConnection opened
				// msgSrcClient and the locResIn stream this thread reads.
				if (bSRT) {
					syncResultThread = new SynchronizeResultThread(this);
					syncResultThread.setName("SyncResultThread-" + count);
					syncResultThread.start();
				}

			} catch (Exception ex) {
				// Created at most once per outage, because alarm stays non-null until a stream
				// starts. An IllegalArgumentException from Alarm leaves it null, so no sound
				// plays.
				if (bAlarm && alarm == null) {
					try {
						alarm = new Alarm(new File("audio/danger.au"));
					} catch (IllegalArgumentException iaEx) {
						alarm = null;
					}

					if (alarm != null) {
						alarm.startAlarm();
					}
				}

				// Called even when establishConnection failed part way; each close step catches
				// any exception, including one from a client that was never created.
				destroyConnection();

				ex.printStackTrace();

				try {
					// Five minutes before the next attempt, which reloads the configuration again.
					Thread.sleep(300000);
				} catch (InterruptedException iEx) {
				}

				System.out.println(new Date()
						+ ":  Try establish two NetSeis/IP Server...");
				continue;
			}

			// Stream commands must not interleave with the helper threads, which are started
			// before this block and may already be waiting on lock.
			synchronized (lock) {
				// begin to Transmit Stream
				try {
					transmitRealTimeStream();
				} catch (Exception ex) {
					if (bAlarm && alarm == null) {
						try {
							alarm = new Alarm(new File("audio/danger.au"));
						} catch (IllegalArgumentException iaEx) {
							alarm = null;
						}

						if (alarm != null) {
							alarm.startAlarm();
						}
					}

					ex.printStackTrace();
					System.out.println(new Date()
							+ ":  error in transmitRealTimeStream");

					destroyConnection();

					try {
						Thread.sleep(300000);
					} catch (InterruptedException iEx) {
					}

					continue;
				}

			}// end lock

			// A successful stream start ends the alarm for this outage.
			if (bAlarm && alarm != null) {
				alarm.stopAlarm();
				alarm = null;
			}

			System.err.println(new Date()
					+ ":  Established two NetSeis/IP Server.");

			// to monitoring link status
			boolean bReconnect = false;
			// Monitoring loop: a failed noop on any connection leaves it and restarts the outer
			// loop after a 20-second pause.
			for (;;) {
				// verify whether link is down
				bReconnect = !isLive();

				if (bReconnect) {

					if (bAlarm && alarm == null) {
						try {
							alarm = new Alarm(new File("audio/danger.au"));
						} catch (IllegalArgumentException iaEx) {
							alarm = null;
						}

						if (alarm != null) {
							alarm.startAlarm();
						}

					}

					destroyConnection();
					try {
						Thread.sleep(20000);
					} catch (InterruptedException iEx) {
					}
					break;
				}

				// bQuit is checked only here, after each five-minute sleep, so quit can take up to
				// one poll interval to act.
				if (bQuit) // whether to terminate application
				{
					destroyConnection();
					System.exit(0);
				}

				try {
					Thread.sleep(300000);
				} catch (InterruptedException ex) {
				}
			}

		}// end while
	}

	/**
	 * <pre>
	 * version						srcID							   destID
	 * -------				-------------------------	------------------------------
	 *  low					stations list					 STOR station list
	 *  high					bufferid		            STOR station list
	 * </pre>
	 * 
	 * @throws IOException
	 * @throws LissException
	 */
	public void transmitRealTimeStream() throws IOException, LissException {
		// By default each station ID is the station code with a trailing colon, for example STN1
		// becomes STN1:.
		String[] ids = new String[stationCode.length];
		for (int i = 0; i < ids.length; ++i)
			ids[i] = stationCode[i] + ":";

		// A target above protocol version 1.2 supplies buffer IDs per station instead; ids must
		// keep stationCode's order and length because both are read by the same index below.
		if (destClient.getVersion() > 1.2F) {
			ids = destClient.getBufferInfo(stationCode, true);
		}

		// Sets up the data connection, one side PASV and the other PORT, before either side
		// receives RETR or STOR.
		prepareTransmitStream("RT");

		// Every entry is preceded by a space; for example codes A and B give " A B" and, with
		// default ids, " A: B:".
		StringBuffer stns = new StringBuffer();
		StringBuffer stns_id = new StringBuffer();
		for (int i = 0; i < stationCode.length; ++i) {
			stns.append(' ');
			stns.append(stationCode[i]);

			stns_id.append(' ');
			stns_id.append(ids[i]);
		}

		// Target in passive mode: the source gets RETR first, then the target gets STOR.
		if (!whoInPASV) {
			// Only a source above version 1.2 is sent the ID list; an older source gets plain
			// station codes.
			if (srcClient.getVersion() > 1.2F) {
				srcClient.sendRETR(stns_id);
			} else {
				srcClient.sendRETR(stns);
			}

			destClient.sendSTOR(stns);
		}

		if (whoInPASV) {
			// send(whether retr or stor, is to give server a list.So can create
			// buffer.)
			destClient.sendSTOR(stns);

			if (srcClient.getVersion() > 1.2F) {
				srcClient.sendRETR(stns_id);
			} else {
				srcClient.sendRETR(stns);
			}
		}
	}

	/**
	 * Only sets a flag; run sees it in the monitoring loop, closes all connections and calls
	 * System.exit(0).
	 */
	public void quit() {
		bQuit = true;
	}

	/**
	 * Read configuration file
	 */
	private void loadCFG() throws IOException {
		Properties props = new Properties();
		// Read from the path set by setProperties, or Server2Server.properties in the working
		// directory by default.
		props.load(new FileInputStream(propsFile));

		srcProfile.host = props.getProperty("Server2Server.source.host");
		if (srcProfile.host.equals("DHCP"))
			srcDHCP = true;
		// Integer.parseInt throws NumberFormatException for a missing or non-numeric port; run
		// treats that as a failed attempt and retries later.
		srcProfile.port = Integer.parseInt(props
				.getProperty("Server2Server.source.port"));
		srcProfile.user = props.getProperty("Server2Server.source.user");
		srcProfile.password = props.getProperty("Server2Server.source.password");

		destProfile.host = props.getProperty("Server2Server.target.host");

		if (destProfile.host.equals("DHCP"))
			dstDHCP = true;
		destProfile.port = Integer.parseInt(props
				.getProperty("Server2Server.target.port"));
		destProfile.user = props.getProperty("Server2Server.target.user");
		destProfile.password = props.getProperty("Server2Server.target.password");

		// Only the exact values target and source are recognized; any other value, including the
		// default DEST, selects target passive mode.
		if (props.getProperty("Server2Server.whoInPASV", "DEST").equals(
				"target")) {
			whoInPASV = DEST_PASV;
		} else if (props.getProperty("Server2Server.whoInPASV", "DEST").equals(
				"source")) {
			whoInPASV = SRC_PASV;
		} else
			whoInPASV = DEST_PASV;

		if (whoInPASV == DEST_PASV)
			System.err.println("DEST in PASV");
		else
			System.err.println("SRC in PASV");

		// Station codes are separated by whitespace; their order fixes the order of every station
		// list sent to the servers.
		StringTokenizer st = new StringTokenizer(props
				.getProperty("Server2Server.cfg"));
		stationCode = new String[st.countTokens()];
		for (int i = 0; i < stationCode.length; ++i) {
			stationCode[i] = st.nextToken();
		}

		bAlarm = getBooleanProperty(props,
				"Server2Server.linkDownAlarm", false);

		bResend = getBooleanProperty(props,
				"Server2Server.bResend", false);

		bNRT = getBooleanProperty(props,
				"Server2Server.NRT", true);

		bSRT = getBooleanProperty(props,
				"Server2Server.SRT", true);

		// Network IDs are separated by whitespace and appended to the existing lists.
		st = new StringTokenizer(props.getProperty("Server2Server.source.networkID"));
		int scount = st.countTokens();
		for (int i = 0; i < scount; ++i) {
			srcNetworkID.add(st.nextToken());
		}

		st = new StringTokenizer(props.getProperty("Server2Server.target.networkID"));
		int dcount = st.countTokens();
		for (int i = 0; i < dcount; ++i) {
			dstNetworkID.add(st.nextToken());
		}

		// Vector.remove(Object) removes the first equal element; for example source A B C and
		// target B leave [A, C].
		for (int i = 0; i < dstNetworkID.size(); ++i) {
			srcNetworkID.remove(dstNetworkID.elementAt(i));
		}

		// Defaults used when the log settings below are absent: 10 archived files, and 1024 for
		// the when setting.
		int count = 10;
		int size = 1024;
		String strTmp = props
				.getProperty("Server2Server.archiveFileCount");
		if (strTmp != null) {
			try {
				count = Integer.parseInt(strTmp);
			} catch (NumberFormatException nEx) {
				System.err
						.println("Server2Server.archiveFileCount must be number\nUse default");
			}
		}

		// A non-numeric value is still passed on as text to the logger; only the warning is
		// skipped when it equals the literal shown. When absent, the default 1024 is passed as
		// text.
		strTmp = props.getProperty("Server2Server.when");
		if (strTmp != null) {
			try {
				size = Integer.parseInt(strTmp);
			} catch (NumberFormatException nEx) {
				if(!strTmp.equals("$W0"))
					System.err.println("Server2Server.when must be number\nUse default");
			}
		}else{
			strTmp = size+"";
		}

		boolean bLog = getBooleanProperty(props,
				"Server2Server.log", false);

		bDebug = getBooleanProperty(props,
				"Server2Server.logDebug", false);

		if (bLog) {
			logFile = props.getProperty("Server2Server.logFile");

			// The logger is created once per process; later reloads keep it even if the log
			// settings change.
			if (LOG == null) {
				FileConsoleLogger flog = new FileConsoleLogger(logFile);
				flog.setArchiveFileCount(count);
				flog.setWhen(strTmp);
				LOG = flog;
			}
		}
	}

	/**
	 * Sends a noop on each open connection under lock; any exception reports the link as down.
	 * msgSrcClient is checked only when bSRT is set, because only then is it opened.
	 */
	private boolean isLive() {
		boolean bOK = true;

		synchronized (lock) {

			try {
				// if delay very long when recv
				if (bSRT)
					msgSrcClient.noop();
				srcClient.noop();
				destClient.noop();
			} catch (IOException ioEx) {
				if (bDebug) {
					if (bSRT)
						System.err.println(new Date()
								+ msgSrcClient.getDetailHeader());
					System.err.println(new Date() + srcClient.getDetailHeader());
					System
							.err
							.println(new Date() + destClient.getDetailHeader());
					ioEx.printStackTrace();
				}
				bOK = false;
			} catch (LissException lissEx) {
				if (bDebug) {
					if (bSRT)
						System.err.println(new Date()
								+ msgSrcClient.getDetailHeader());
					System.err.println(new Date() + srcClient.getDetailHeader());
					System
							.err
							.println(new Date() + destClient.getDetailHeader());
					lissEx.printStackTrace();
				}
				bOK = false;
			} catch (Exception ex) {
				if (bDebug) {
					if (bSRT)
						System.err.println(new Date()
								+ msgSrcClient.getDetailHeader());
					System.err.println(new Date() + srcClient.getDetailHeader());
					System
							.err
							.println(new Date() + destClient.getDetailHeader());
					ex.printStackTrace();
				}
				bOK = false;
			}
		}// end lock

		return bOK;
	}

	/**
	 * Connect to Source and Destination Server.
	 * 
	 * @throws IOException
	 * @throws LissException
	 */
	private void establishConnection() throws IOException, LissException {

		// The target must be connected first, because the source host is taken from that
		// connection.
		if (srcDHCP) {
			destClient = new LissClient(destProfile.host, destProfile.port);
			destClient.setServerPassiveMode(true);

			srcProfile.host = destClient.getLocalHostAddress();
			System.err.println(new Date() + ":\tsrc: " + srcProfile.host);

			srcClient = new LissClient(srcProfile.host, srcProfile.port);
			srcClient.setServerPassiveMode(true);
		} else if (dstDHCP) {
			srcClient = new LissClient(srcProfile.host, srcProfile.port);
			srcClient.setServerPassiveMode(true);

			destProfile.host = srcClient.getLocalHostAddress();
			System.err.println(new Date() + ":\tdest: " + destProfile.host);

			destClient = new LissClient(destProfile.host, destProfile.port);
			destClient.setServerPassiveMode(true);
		} else {
			srcClient = new LissClient(srcProfile.host, srcProfile.port);
			srcClient.setServerPassiveMode(true);

			destClient = new LissClient(destProfile.host, destProfile.port);
			destClient.setServerPassiveMode(true);
		}
		// The source control connection gets a 100-second timeout; no timeout is set here for the
		// target.
		srcClient.setTimeOut(100 * 1000);
		srcClient.login(srcProfile.user, srcProfile.password);
		srcClient.setType(LissTransferType.BINARY);

		destClient.login(destProfile.user, destProfile.password);
		destClient.setType(LissTransferType.BINARY);

		// A third connection to the source carries LOC results for SynchronizeResultThread, with
		// the same timeout, login and binary type.
		if (bSRT) {
			msgSrcClient = new LissClient(srcProfile.host, srcProfile.port);
			msgSrcClient.setServerPassiveMode(true);
			msgSrcClient.setTimeOut(100 * 1000);
			msgSrcClient.login(srcProfile.user, srcProfile.password);
			msgSrcClient.setType(LissTransferType.BINARY);

			locResIn = msgSrcClient.retrieveResult("LOC");
		}
	}

	/**
	 * Tears down all connections under lock. Each step has its own try, so one failure does not
	 * skip the rest, and errors are printed only in debug mode.
	 */
	private void destroyConnection() {
		synchronized (lock) {
			try {
				// if in pasv
				srcClient.abortRealTimeStreamTransport();
				destClient.abortRealTimeStreamTransport();
			} catch (Exception ex) {
				if (bDebug)
					System.err
							.println(new Date()
									+ ":  AbortRealTimeStreamTransport error in destroyConnection, but is OK.");
			}

			try {
				if (bSRT)
					msgSrcClient.quit();
			} catch (Exception ex) {
				if (bDebug)
					System.err.println(new Date()
							+ ":  SrcMsgPort Quit Error in destroyConnection");
			}

			try {
				srcClient.quit();
			} catch (Exception ex) {
				if (bDebug)
					System.err.println(new Date()
							+ ":  SrcDataPort Quit Error in destroyConnection");
			}

			try {
				destClient.quit();
			} catch (Exception ex) {
				if (bDebug)
					System.err.println(new Date()
							+ ":  DstDataPort Quit Error in destroyConnection");
			}

		}
	}

	/**
	 * Asks the passive side for a data address and passes it to the other side with PORT, so the
	 * two servers exchange stream data directly.
	 */
	private void prepareTransmitStream(String dataType) throws IOException, LissException {

		if (whoInPASV == DEST_PASV) {
			String host_port = destClient.pasv(dataType);
			System.err.println("DEST Host " + destClient.getDetailHeader()
					+ " in PASV");

			StringTokenizer st = new StringTokenizer(host_port, ",");
			int count = st.countTokens();
			if (count != 6) {
				throw new LissException(destProfile.host
						+ ": pasv cmd illege return!");
			}
			int[] ipPart = new int[count];
			try {
				for (int i = 0; i < count; i++) {
					ipPart[i] = Integer.parseInt(st.nextToken());
				}
			} catch (NumberFormatException ex) {
				throw new LissException("Malformed PASV reply: " + host_port);
			}

			String ipAddress = ipPart[0] + "." + ipPart[1] + "." + ipPart[2]
					+ "." + ipPart[3];
			int port = (ipPart[4] << 8) + ipPart[5];

			srcClient.port(dataType, ipAddress, port);
			System.err.println("SRC Host " + srcClient.getDetailHeader()
					+ " in PORT");
		} else {
			String host_port = srcClient.pasv(dataType);
			System.err.println("SRC Host " + srcClient.getDetailHeader()
					+ " in PASV");

			// Same parsing with the roles swapped: the source listens and the target is told to
			// connect.
			StringTokenizer st = new StringTokenizer(host_port, ",");
			int count = st.countTokens();
			if (count != 6) {
				throw new LissException(srcProfile.host
						+ ": pasv cmd illege return!");
			}
			int[] ipPart = new int[count];
			try {
				for (int i = 0; i < count; i++) {
					ipPart[i] = Integer.parseInt(st.nextToken());
				}
			} catch (NumberFormatException ex) {
				throw new LissException("Malformed PASV reply: " + host_port);
			}

			String ipAddress = ipPart[0] + "." + ipPart[1] + "." + ipPart[2]
					+ "." + ipPart[3];
			int port = (ipPart[4] << 8) + ipPart[5];

			destClient.port(dataType, ipAddress, port);
			System.err.println("DEST Host " + destClient.getDetailHeader()
					+ " in PORT");
		}
	}

	/**
	 * Accepts only lowercase true/yes/on and false/no/off; any other text, such as TRUE or 1,
	 * falls back to def, as does a missing key.
	 */
	private final static boolean getBooleanProperty(Properties props,
			String name, boolean def) {
		String value = props.getProperty(name);
		if (value == null)
			return def;
		if (value.equals("true") || value.equals("yes") || value.equals("on"))
			return true;
		else if (value.equals("false") || value.equals("no")
				|| value.equals("off"))
			return false;
		else
			return def;
	}

	/**
	 * Accepts either -h alone or -p with a path; any other arguments are ignored and the default
	 * properties file is used. The work runs on a separate thread, so main returns at once.
	 */
	public static void main(String[] args) {
		Server2Server server = new Server2Server();
		if (args.length == 1 && args[0].equalsIgnoreCase("-h")) {
			System.err
					.println("Usage: Server2Server.sh -p profile.properties  -- Specify properties file.");
			System.err
					.println("       Server2Server.sh  -- Use default properties Server2Server.properties");
			System.err
					.println("       Server2Server.sh -h  -- This help message.");
			System.exit(-1);
		} else if (args.length == 2 && args[0].equalsIgnoreCase("-p")) {
			server.setProperties(args[1]);
		}

		Thread s2sThread = new Thread(server);
		s2sThread.setName("Server2Server-Thread");
		s2sThread.start();
	}

	/**
	 * Forwards LOC results from the source's message connection to the target, polling every two
	 * seconds until exitSync is called.
	 */
	static class SynchronizeResultThread extends Thread {
		private boolean bExit;

		final private Server2Server owner;

		public SynchronizeResultThread(Server2Server server) {
			owner = server;
			bExit = false;
			setName("SynchronizeResult_Thread-" + server.srcProfile.host + ":"
					+ server.srcProfile.port + "->" + server.destProfile.host
					+ ":" + server.destProfile.port);
		}

		/**
		 * Reads one Result, then sends it to the target only if its network ID is in srcNetworkID.
		 * A read timeout is tolerated when a noop on msgSrcClient still succeeds; otherwise the
		 * timeout is rethrown and printed as a read error.
		 */
		public void sync() {
			Result res = null;

			try {
				res = null;
				try {
					// Done outside lock, so a slow read does not block the other threads' use of
					// the clients.
					res = Result.buildResult(owner.locResIn);
				} catch (InterruptedIOException iioEx) {
					res = null;

					try {
						owner.msgSrcClient.noop();
					} catch (Exception ex) {
						// read time out
						throw iioEx;
					}
				}

				if (res != null && owner.bDebug) {
					System.err.println(res);
				}
			} catch (IOException ioEx) {
				if (owner.bDebug)
					System.err.println(new Date() + ":\t"
							+ "Read IOException. SynchronizeResultThread.sync():\t"
							+ ioEx.getMessage());
			}

			// destClient is shared with the other threads, so the write takes lock.
			synchronized (owner.lock) {
				try {
					if (res != null
							&& owner.srcNetworkID.contains(res.getNetworkID()))
						owner.destClient.sendResult("LOC",
								res.getBytes());
				} catch (LissException lEx) {
					if (owner.bDebug)
						System.err.println(lEx);
				} catch (InterruptedIOException iioEx) {
				} catch (IOException ioEx) {
					if (owner.bDebug)
						System.err.println(new Date()
								+ ":\t"
								+ "Write IOException. SynchronizeResultThread.sync():\t"
								+ ioEx.getMessage());
				}
			}
		}

		public void exitSync() {
			bExit = true;
		}

		public void run() {
			System.err.println(new Date() + ":\tStart Synchronized Result Thread:"+this.getName());
			while (!bExit) {
				sync();

				try {
					Thread.sleep(2000);
				} catch (InterruptedException iEx) {
				}
			}

			System.err.println(new Date()
					+ ":\tEnd Synchronized Result Thread:"+this.getName());
		}
	}

	/**
	 * Backfills records. The first pass copies every sequence number the source buffer holds;
	 * later passes copy only the IDs the target reports as lost.
	 */
	static class NRT_updateThread extends Thread {
		private int debug;

		private boolean bExit;

		final private Server2Server owner;

		public NRT_updateThread(Server2Server server) {
			owner = server;
			debug = 0;

			bExit = false;
			setName("NRT_UPDATE_Thread-" + server.srcProfile.host + ":"
					+ server.srcProfile.port + "->" + server.destProfile.host
					+ ":" + server.destProfile.port);
		}

		/**
		 * For each station, gets a list of record IDs under lock, then under lock again fetches
		 * records from the source and stores them on the target. Any error ends the whole pass
		 * through break, leaving the rest for the next pass.
		 */
		public void update() {
			String[] updateID = null;
			byte[] buf = null;
			for (int i = 0; i < owner.stationCode.length; ++i) {

				synchronized (owner.lock) {
					try {
						// First pass: the source's full sequence list, with 5 station entries per
						// request and a 1-second pause between passes.
						if (owner.bNRT_FIRST) {
							updateID = owner.srcClient.getBufferInfo(
									owner.stationCode[i]).getAllSeqNumber();

							// speed
							owner.updateSize = 5;
							owner.updateSec = 1;
						} else {
							// Later passes: the IDs the target lacks, with 50 station entries per
							// request every 30 seconds.
							updateID = owner.destClient
									.getLostIDInfo(owner.stationCode[i]);

							// update every 30 seconds
							owner.updateSize = 50;
							owner.updateSec = 30;
						}
					} catch (IOException ioEx) {
						if (owner.bDebug) {
							System.err.println(new Date() + ":  ");
							ioEx.printStackTrace();
						}
						break;
					} catch (LissException lissEx) {
						if (owner.bDebug) {
							System.err.println(new Date() + ":  ");
							lissEx.printStackTrace();
						}
						break;
					} catch (Exception ex) {
						if (owner.bDebug) {
							System.err.println(new Date() + ":  ");
							ex.printStackTrace();
						}
						break;
					}
				}// end lock

				// count caps the station list at updateSize entries; for example 120 IDs with
				// updateSize 50 give 50 copies of the code, sent with the full updateID array.
				int count = Math.min(updateID.length, owner.updateSize);

				if (count != 0) {

					String[] stns = new String[count];
					for (int j = 0; j < count; ++j) {
						stns[j] = owner.stationCode[i];
					}

					synchronized (owner.lock) {
						try {
							// get
							buf = null;
							buf = owner.srcClient.getOneMiniSeedRecord(stns,
									updateID);
							// A null buffer means nothing is stored on the target.
							if (buf != null)
								owner.destClient.setOneMiniSeedRecord(buf);
						} catch (IOException ioEx) {
							if (owner.bDebug) {
								System.err.println(new Date() + ":  ");
								ioEx.printStackTrace();
							}
							break;
						} catch (LissException lissEx) {
							if (owner.bDebug) {
								System.err.println(new Date() + ":  ");
								lissEx.printStackTrace();
							}
							break;
						} catch (Exception ex) {
							if (owner.bDebug) {
								System.err.println(new Date() + ":  ");
								ex.printStackTrace();
							}
							break;
						} finally {
							//GC;
							buf = null;
						}
					}// end lock

					try {
						// One-second pause after each station that had work.
						Thread.sleep(1000);
					} catch (InterruptedException iEx) {
					}
				}
			}

			// The flag lives on the owner and is shared with ReSendThread, so whichever thread
			// ends its first pass first switches both to lost-ID mode, even if that pass stopped
			// early on an error.
			if (owner.bNRT_FIRST)
				owner.bNRT_FIRST = false;
		}

		public void exitUpdate() {
			bExit = true;
		}

		/**
		 * The sleep length comes from owner.updateSec, which update has just set: 1 second after
		 * the first pass and 30 after later ones.
		 */
		public void run() {
			System.err.println(new Date() + ":\tStart NRT update Thread:"+this.getName());
			while (!bExit) {
				update();

				try {
					Thread.sleep(owner.updateSec * 1000);
				} catch (InterruptedException iEx) {
				}
			}

			System.err.println(new Date()
					+ ":\tEnd NRT update Thread:"+this.getName());
		}
	}

	/**
	 * Runs the same fetch-and-store passes as NRT_updateThread against the same owner fields; run
	 * starts it only when bResend is set.
	 */
	static class ReSendThread extends Thread {
		private int debug;

		private boolean bExit;

		final private Server2Server owner;

		public ReSendThread(Server2Server server) {
			owner = server;
			debug = 0;

			bExit = false;
			setName("ReSendThread-" + server.srcProfile.host + ":"
					+ server.srcProfile.port + "->" + server.destProfile.host
					+ ":" + server.destProfile.port);
		}

		public void update() {
			String[] updateID = null;
			byte[] buf = null;
			for (int i = 0; i < owner.stationCode.length; ++i) {

				synchronized (owner.lock) {
					try {
						// Shares bNRT_FIRST, updateSize and updateSec with NRT_updateThread, so
						// either thread's lookup resets the batch size and sleep the other reads.
						if (owner.bNRT_FIRST) {
							updateID = owner.srcClient.getBufferInfo(
									owner.stationCode[i]).getAllSeqNumber();

							// speed
							owner.updateSize = 5;
							owner.updateSec = 1;
						} else {
							updateID = owner.destClient
									.getLostIDInfo(owner.stationCode[i]);

							// update every 30 seconds
							owner.updateSize = 50;
							owner.updateSec = 30;
						}
					} catch (IOException ioEx) {
						if (owner.bDebug) {
							System.err.println(new Date() + ":  ");
							ioEx.printStackTrace();
						}
						break;
					} catch (LissException lissEx) {
						if (owner.bDebug) {
							System.err.println(new Date() + ":  ");
							lissEx.printStackTrace();
						}
						break;
					} catch (Exception ex) {
						if (owner.bDebug) {
							System.err.println(new Date() + ":  ");
							ex.printStackTrace();
						}
						break;
					}
				}// end lock

				int count = Math.min(updateID.length, owner.updateSize);

				if (count != 0) {

					String[] stns = new String[count];
					for (int j = 0; j < count; ++j) {
						stns[j] = owner.stationCode[i];
					}

					synchronized (owner.lock) {
						try {
							// get
							buf = null;
							buf = owner.srcClient.getOneMiniSeedRecord(stns,
									updateID);
							if (buf != null)
								owner.destClient.setOneMiniSeedRecord(buf);
						} catch (IOException ioEx) {
							if (owner.bDebug) {
								System.err.println(new Date() + ":  ");
								ioEx.printStackTrace();
							}
							break;
						} catch (LissException lissEx) {
							if (owner.bDebug) {
								System.err.println(new Date() + ":  ");
								lissEx.printStackTrace();
							}
							break;
						} catch (Exception ex) {
							if (owner.bDebug) {
								System.err.println(new Date() + ":  ");
								ex.printStackTrace();
							}
							break;
						} finally {
							//GC
							buf = null;
						}
					}// end lock

					try {
						Thread.sleep(1000);
					} catch (InterruptedException iEx) {
					}
				}
			}

			// Clearing the shared flag here also ends the full-copy mode for NRT_updateThread.
			if (owner.bNRT_FIRST)
				owner.bNRT_FIRST = false;
		}

		public void exitUpdate() {
			bExit = true;
		}

		public void run() {
			// Prints the same start and end text as NRT_updateThread; the thread name set in the
			// constructor and in run tells them apart.
			System.err.println(new Date() + ":\tStart NRT update Thread:"+this.getName());
			while (!bExit) {
				update();

				try {
					Thread.sleep(owner.updateSec * 1000);
				} catch (InterruptedException iEx) {
				}
			}

			System.err.println(new Date()
					+ ":\tEnd NRT update Thread:"+this.getName());
		}
	}

	/**
	 * Data object of server profile. local use.
	 */
	class S2SProfile {

		/**
		 * FTP server name or IP Address
		 */
		public String host;

		/**
		 * FTP port
		 */
		public int port;

		/**
		 * FTP User
		 */
		public String user;

		/**
		 * FTP password
		 */
		public String password;
	}

}
