/*
 * Runs the seismic data server. start() loads Server.properties and, if enabled, the GShare
 * settings, and it requires a NetworkID. It then initialises the buffers, login users and
 * database, and launches the database write thread and the monitor proxy before opening the
 * listening socket. Each accepted connection gets a ServerPI on its own thread in the ClientPI
 * group, and accepting continues until bQuit is set. Shared state sits in static fields that other
 * classes reach through the static getters, so the write-thread and proxy getters return null
 * until start() assigns them.
 */
package cn.gd.seismology.liss.server;

import cn.gd.io.ConsoleLogger;
import cn.gd.io.FileConsoleLogger;
import cn.gd.io.Logger;
import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.server.db.DBScavenger;
import cn.gd.seismology.liss.server.db.GShareDataModule;
import cn.gd.seismology.liss.server.db.LissDataModule;
import cn.gd.util.PropsUtil;

import java.io.File;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Hashtable;

public class Server
{
    public static final String cvsid="$Id: Server.java,v 1.37.2.1 2005/04/08 09:27:33 builder Exp $";

    /**
     * Every constructor call overwrites this, so getServer returns the most recently constructed
     * Server.
     */
    private static Server thisServer=null;
    /**
     * start() places dbWriteThread in the DB group and each client handler in the ClientPI group;
     * the DTP and Misc groups are only handed out through getters here.
     */
    private static ThreadGroup groupPI=new ThreadGroup("ClientPI Group");
    private static ThreadGroup groupDTP=new ThreadGroup("DTP Group");
    private static ThreadGroup groupMisc=new ThreadGroup("Misc Group");
    private static ThreadGroup dbMisc=new ThreadGroup("DB Group");

    /**
     * Read at the top of each accept-loop pass; accept returns at least every 30 seconds, so the
     * flag is rechecked regularly even with no clients.
     */
    private boolean bQuit=false;

    /**
     * Created at class load, so it exists before start(), which later fills in its station list.
     */
    private static MultiStationWaveFormStatusMonitor wfMonitor=
        new MultiStationWaveFormStatusMonitor();

    /**
     * Null until start() creates it; StreamTransmissionHandler calls add on it for each new
     * record, which would throw NullPointerException before that point.
     */
    private static AddDataToJDataStore addWFThread=null;
    private static MonitorProxy monitorProxy=null;

    public final static String VERSION = "Version 1.4R-p040609";

    public static Hashtable sendStreamHistory = new Hashtable();
    public static Hashtable sendMsgHistory = new Hashtable();

    /**
     * Fallback port when System.control.port is not a number; the property default is the same
     * value as a string.
     */
    public final static int SERVER_PORT = 5000;

    /**
     * Assigned only by configure(), and only when Log.output is not "off"; otherwise it stays
     * null.
     */
    static ConsoleLogger LOG=null;
    static String networkID="";
    static boolean bGShare=false;

    static PropsUtil gshareProperties=null;

    public Server() { thisServer=this; }

    /**
     * Creates a Server only if none has been constructed yet; the new instance is not started.
     */
    static Server getServer()
    {
        if(thisServer==null) thisServer=new Server();
        return thisServer;
    }

    static MonitorProxy getMonitorProxy() { return monitorProxy; }

    static ThreadGroup getPIGroup() { return groupPI; }
    static ThreadGroup getDTPGroup() { return groupDTP; }
    public static ThreadGroup getMiscGroup() { return groupMisc; }
    public static ThreadGroup getDBGroup() { return dbMisc; }

    static MultiStationWaveFormStatusMonitor
        getWaveFormStatusMonitor() { return wfMonitor; }

    static AddDataToJDataStore getAddWFThread() { return addWFThread; }

    /**
     * Service main function. Listen NetSeis port, login user, 
     * and do some works.
     *
     * @exception Exception  on configuration or network port problems
     */
    private void start() throws Exception
    {
        // Every later property lookup in this method reads LissServerProperties, so loading must
        // come first.
        LissServerProperties.init("Server.properties");
        MsgManager.init();

		//is gshare support?
		bGShare = LissServerProperties.getBooleanProperty("Server.gshare.enable",false);
       	
		// Server.gshare.enable defaults to false, in which case the GShare properties and database
		// are never loaded and gshareProperties stays null.
		if(bGShare)
		{ //init gshare properties
			gshareProperties	= new PropsUtil("GShare.properties");
		
			//init gshare relation db 
			GShareDataModule.getDataModule("GShare.properties");
		}
        
    	//get networkID
		networkID = LissServerProperties.getProperty("NetworkID");

		// A missing NetworkID ends the process with status -1 before any buffers, threads or
		// sockets exist.
		if (networkID == null)
		{
			System.err.println("In Server.properties, you need to set \"NetworkID\" properties!");
			System.exit(-1);
		}

        // The buffer manager must be initialised first, because both the waveform monitor and the
        // write-thread argument come from getAllStationCode.
        LissBufferManager.init();

        wfMonitor.setMonitorStations( LissBufferManager.getAllStationCode() );

		new LoginUserManager();
		LoginUserManager.load();
        System.err.println(new Date()+"\tChecking JDatastore....");

        //init/reuse db
        LissDataModule.getDataModule();
        System.err.println(new Date()+"\tFinish Check JDatastore.");

        new DBScavenger();

        // The argument is sixty per station, e.g. 12 stations give 12*60 = 720.
        addWFThread=new AddDataToJDataStore(
            LissBufferManager.getAllStationCode().length*60);

        new Thread(dbMisc,addWFThread,"dbWriteThread").start();

        monitorProxy=new MonitorProxy();
        new Thread(monitorProxy,"MonitorProxyThread").start();


        int port=SERVER_PORT;

        // Logging is configured before the socket opens; a ParseException here aborts start().
        configure();

		// An absent port uses the "5000" default string, and a non-numeric one falls back to
		// SERVER_PORT.
		try
		{   port =  Integer.parseInt(LissServerProperties.getProperty("System.control.port", "5000"));}
		catch(NumberFormatException nfEx)
		{   port = SERVER_PORT;        }

        ServerSocket serverSocket = new ServerSocket(port);
        // The timeout makes accept throw SocketTimeoutException, an InterruptedIOException, which
        // the loop ignores so it can recheck bQuit.
        serverSocket.setSoTimeout(30000);

        System.err.println(new Date()+": Start NetSeis/IP Service, ready to accept Client.");
		// Sends a level-5 log message that includes VERSION once the socket is listening.
		MsgManager.sendLogInfo(5, "\u670d\u52a1\u5668(\u7248\u672c\uff1a"+VERSION+")\u5df2\u542f\u52a8\uff0c\u7b49\u5f85\u7528\u6237\u8fde\u63a5");

        /**
         * at second, listen at port to accepting client.
         */
        Socket clientSocket=null;
        while(!bQuit)
        {
            try
            {
                clientSocket = serverSocket.accept();

                // The ServerPI is built on the accept thread, then run on a new thread named
                // ClientPI-<host>:<port> from the client's address.
                ServerPI pi = new ServerPI(clientSocket);

                String rHostName=clientSocket.getInetAddress().getHostAddress();
                int rHostPort=clientSocket.getPort();

                String thrdName= "ClientPI-"+rHostName+":"+rHostPort;

                new Thread(groupPI, pi, thrdName).start();
            }
            catch(InterruptedIOException iioEx) { /* do nothing */ }
            catch(SocketException sEx)
            {
                // Other socket errors are printed and followed by a 10-second pause so that a
                // repeating failure does not spin the loop.
                System.err.println(new Date()+":\tSUN(?)\t"+
                    sEx.getMessage());
                try
                {
                    Thread.sleep(10000);
                }
                catch(InterruptedException iEx) { }
            }
            catch(OutOfMemoryError oom)
            {
                // Out-of-memory is reported as a Result queued through MsgManager, then
                // clientSocket is closed and a collection requested before accepting resumes.
                System.err.println("WARNING: \t"+oom.getMessage());
                String sms=oom.getMessage()+"\r\n"+"shoud be OK, this is OS problem, especialy LINUX";

                // The message text becomes the Result's byte payload via getBytes, which uses the
                // platform default charset.
                Result res=Result.buildResult(true,3,131078,
					networkID,networkID+"IP",0,new Date(),sms.getBytes());
                          
                MsgManager.addResult(res);
          
                clientSocket.close();
                System.gc();
            }
        }
        // Reached only once bQuit is set; closing the listener stops new logins, while client
        // threads already started are not touched here.
        serverSocket.close();  //close this socket, and no more client to login. 
        System.err.println(new Date()+"\t: Stop NetSeis/IP to accept more client login.");
        MsgManager.sendLogInfo(5, "\u670d\u52a1\u5668\u5df2\u505c\u6b62\u7528\u6237\u8fde\u63a5");
    }

    /**
     * stop this server: no more clients are accepted and the monitor proxy stops.
     */
    void stopServer() { bQuit=true; monitorProxy.stopMonitorProxy(); }

    /**
     * Handles one connection synchronously on the caller's thread; start() is not run, so static
     * state it sets up, such as the write thread, may still be null.
     */
    public void service(Socket socket) throws Exception
    {
        ServerPI pi = new ServerPI(socket);
        pi.run();
    }


    /** 
     *	configure LOG output etc. stuff properties
     */
    private void configure() throws ParseException
    {
        // Default main log is log/server.log; "off" in any letter case disables the main logger.
        String logOutput=LissServerProperties.getProperty(
		    "Log.output","log/server.log");   //default in log subdirectory

        int count=10;
        int size=1024;

        String strTmp=LissServerProperties.getProperty("Log.archiveFileCount"); 
        if(strTmp!=null)
        {
            try { count=Integer.parseInt(strTmp); }
            catch(NumberFormatException nEx)
            { System.err.println("Log.archiveFileCount must be number\nUse default"); }
        }

        strTmp=LissServerProperties.getProperty("Log.when");

        if(strTmp!=null)
        {
            try { size=Integer.parseInt(strTmp); }
            catch(NumberFormatException nEx)
            {
                // "$W0" is accepted without a warning and any other non-number prints one, but in
                // both cases the raw string is still passed to setWhen.
                if(strTmp.equals("$W0")) /* use default */
                {}
                else
                {
                    System.err.println(
                        "Log.when must be number\nUse default");
                }
            }
        }
        else
        {
            // With Log.when absent, the default 1024 is passed as the string "1024".
            strTmp=""+size;
        }

        if(!logOutput.equalsIgnoreCase("off"))
        {
            FileConsoleLogger flog=new FileConsoleLogger(logOutput);

            flog.setArchiveFileCount(count);
            flog.setWhen(strTmp);
            LOG=flog;
            // this is main logfile
        }
        
        /**
        *   setup private log file for PI
        */
        String output=LissServerProperties.getProperty("Log.pi.logFile", "log/pi.log");
        // "off" skips all PI logging setup, including the priority.
        if(output.equalsIgnoreCase("off"))
            return;

        String priorityStr=LissServerProperties.getProperty("Log.pi.priority", "INFO");
        if(priorityStr==null)
            throw new ParseException(0, "Log.pi.priority", null);

        // translate priority to number
        String [] priorityNames=Logger.priorityNames;
        // An unmatched priority name leaves priority at LOG_OFF, which is passed to Logger.setPriority
        // unchanged; names must match exactly, with case.
        int priority=Logger.LOG_OFF;
  	    for(int i=0; i<priorityNames.length; i++)
	    {
  	        if(priorityNames[i].equals(priorityStr))
            {
  	            priority=i;
                break;
            }
        }
  	    Logger.setPriority(priority);

        
 	    OutputStream outputStream=null; //output stream for this Logger

        // "stderr" sends PI logs to System.err through a PrintWriter with auto-flush.
        if(output==null || output.equals("stderr"))
        {
          outputStream=System.err;
          Logger.setWriter(new PrintWriter(new OutputStreamWriter(outputStream), true));
        }
        else
        {
            // PI log rotation repeats the main-log parsing with Log.pi.* keys and the same
            // defaults; the file is set last.
            count=10;
            size=1024;
            strTmp=LissServerProperties.getProperty("Log.pi.archiveFileCount"); 
            if(strTmp!=null)
            {
                try { count=Integer.parseInt(strTmp); }
                catch(NumberFormatException nEx)
                { System.err.println("Log.pi.archiveFileCount must be number\nUse default"); }
            }

            strTmp=LissServerProperties.getProperty("Log.pi.when");

            if(strTmp!=null)
            {
                try { size=Integer.parseInt(strTmp); }
                catch(NumberFormatException nEx)
                {
                    if(strTmp.equals("$W0")) /* use default */
                    {}
                    else
                    {
                        System.err.println(
                            "Log.when must be number\nUse default");
                    }
                }
            }
            else
            {
                strTmp=""+size;
            }
            Logger.setArchiveFileCount(count);
            Logger.setWhen(strTmp);
            Logger.setFile(new File(output));
        }
    }

    public void service() throws Exception
    {
        // Blocks for the life of the accept loop.
        start();        // throw out one throwable exception.
    }

    public static void main(String[] args)
    {
        try
        {
            // Any exception from start, such as bad configuration or a port already in use, is
            // printed and main returns.
            Server server=new Server();
            server.start();
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }
}
