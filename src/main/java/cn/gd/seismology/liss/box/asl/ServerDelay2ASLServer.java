/*
 * Pulls a real-time miniSEED stream for a set of stations from a LISS source and holds each record
 * back in a fixed-capacity queue. A record is handed to LissBufferManager only once more than the
 * configured number of records has piled up behind it, so downstream clients see the stream a
 * fixed number of records late. One ServerSocketThread per station listens on that station's port
 * and starts a SendMiniSeedStream for each client, registered as a listener on that station in the
 * buffer manager. A DelayServerControlHandler accepts text commands on a control port to query or
 * change the delay and to shut down, which writes the queue to delayBuffer.dat for reloading on
 * the next start. run must load the configuration first, because the buffer manager, the queue and
 * the listener threads are all sized from the station list it reads.
 */
package cn.gd.seismology.liss.box.asl;

import cn.gd.io.ConsoleLogger;
import cn.gd.io.FileConsoleLogger;
import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissException;
import cn.gd.seismology.liss.client.LissInputStream;
import cn.gd.seismology.liss.client.LissTransferType;
import cn.gd.seismology.liss.io.MiniSeedInputStream;
import cn.gd.seismology.liss.server.LissBufferManager;
import cn.gd.util.SynchronizedFixQueue;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

public class ServerDelay2ASLServer implements Runnable
{
    static public final String cvsid = "$Id: ServerDelay2ASLServer.java,v 1.7 2002/12/11 15:00:12 devuser Exp $";

    /**
     * Kept after loading so handle_delay can change one key and write the whole set back to the
     * same properties file.
     */
    Properties props = new java.util.Properties();

    private LoginProfile srcProfile = new LoginProfile();

    private LissClient lissClient = null;

    /**
     * Parallel to ports: entry i pairs a station code with the port its ServerSocketThread listens
     * on, both filled by loadCFG.
     */
    private String[] stationCode;

    private int[] ports;

    /**
     * Set by the control thread's shut command and read by the stream loop after each record it
     * receives.
     */
    private boolean bQuit = false;

    private String logFile;

    private ConsoleLogger LOG;

    /**
     * Records held back per station; the config key or the delay command overrides the default.
     */
    private int maxDelayLengthOfOneStation = 4096; // 连续数据种子记录块的长度

    /**
     * Total records held back across all stations, e.g. 3 stations at 4096 give 12288; run and
     * handle_delay recompute it whenever the per-station value changes.
     */
    private int maxDelayLength = 4096 * 10; // maxDelayLengthOfOneStation * stationCode.length

    /**
     * Holds the raw bytes of received records, oldest at the front.
     */
    private SynchronizedFixQueue fixQueue = null;

    private int controlPort = 5020;

    private DelayServerControlHandler handler;

    public void run()
    {
        try
        {
            loadCFG();
        }
        catch(IOException ioEx)
        {
            ioEx.printStackTrace();
        }

        // Built only when no logger exists yet, using the file name read by loadCFG.
        if(LOG == null)
        {
            LOG = new FileConsoleLogger(logFile);
        }

        LissBufferManager.init(stationCode, stationCode.length * 10);

        // Capacity is ten records per station above the delay length, e.g. 3 stations at 4096 give
        // 12288 plus 30, i.e. 12318, so an add can briefly push the size past maxDelayLength
        // before the release loop trims it.
        maxDelayLength = maxDelayLengthOfOneStation * stationCode.length;
        fixQueue = new SynchronizedFixQueue(
                maxDelayLength + stationCode.length * 10, "delayQueue");

        try
        {
            // Must follow queue creation because it fills the queue from the saved file.
            loadBuffer();
        }
        catch(IOException ioEx)
        {
            ioEx.printStackTrace();
        }

        try
        {
            handler = new DelayServerControlHandler(this);
            handler.start();
        }
        catch(IOException ioEx)
        {
            ioEx.printStackTrace();
        }

        // Listener threads start once, before the reconnect loop, so clients stay connected while
        // the source link is re-established.
        establishServerSocket();
        // A failed connection waits ten seconds and tries again; a stream error disconnects and
        // reconnects at once.
        while(true)
        {
            try
            {
                connectServer();
                System.err.println(new Date() + ":\tConnected NetSeis/IP Server.");
            }
            catch(Exception ex)
            {
                System.out.println(ex.getMessage());
                try
                {
                    Thread.sleep(10000);
                }
                catch(InterruptedException iEx)
                {}
                System.out.println(new Date() + ":\tTry Connect Server...");
                continue;
            }

            try
            {
                // One request covers every configured station.
                LissInputStream lissIn = lissClient.retrieveRealTimeStream(stationCode);
                MiniSeedInputStream msis = new MiniSeedInputStream(lissIn);
                GenericMiniSeedRecord gmsr = null;
                byte[] buf = null;
                while((gmsr = msis.readGenericMiniSeedRecord()) != null)
                {
                    fixQueue.addBack(gmsr.getBytes());
                    int size = fixQueue.getSize();
                    // release the records beyond the delay length to the buffer manager
                    while(maxDelayLength < size--)
                    {
                        buf = (byte[])(fixQueue.getFront());
                        fixQueue.popFront();
                        LissBufferManager.addMiniSeedRecord(GenericMiniSeedRecord
                                .buildMiniSeedRecord(buf));
                    }
                    // The flag is seen only after a record arrives; disconnecting before saving
                    // stops new records, and System.exit also ends the listener and control
                    // threads.
                    if(bQuit)
                    {
                        disconnectServer();
                        saveBuffer();
                        System.exit(0);
                    }
                }
            }
            catch(InterruptedIOException iioEx)
            {
                disconnectServer();
                System.out.println(iioEx.getMessage());
            }
            catch(IOException ioEx)
            {
                disconnectServer();
                System.out.println(ioEx.getMessage());
            }
            catch(LissException lissEx)
            {
                disconnectServer();
                System.out.println(lissEx.getMessage());
            }
        }
    }

    /**
     * Splits the file into 512-byte records and appends them in file order, e.g. a 1536-byte file
     * gives three records and any trailing part of a record is ignored. Loaded records wait in the
     * queue like new ones and are released only as fresh records push them past the delay length.
     */
    private void loadBuffer() throws IOException
    {
        File bufFile = new File("delayBuffer.dat");
        if( !bufFile.exists())
        {
            return;
        }
        FileInputStream fis = new FileInputStream("delayBuffer.dat");
        int size = (int)(bufFile.length() / 512);
        for(int i = 0; i < size; i++)
        {
            byte[] buf = new byte[512];
            fis.read(buf, 0, 512);
            fixQueue.addBack(buf);
        }
        fis.close();
    }

    /**
     * Drains the queue front to back into delayBuffer.dat, emptying it; loadBuffer reads the file
     * back in 512-byte pieces, so the round trip matches only when every record is 512 bytes.
     */
    private void saveBuffer() throws IOException
    {
        FileOutputStream fos = new FileOutputStream("delayBuffer.dat");
        int size = fixQueue.getSize();
        while(0 != size--)
        {
            byte[] buf = (byte[])(this.fixQueue.getFront());
            fixQueue.popFront();
            fos.write(buf);
        }
        fos.close();
    }

    public void quit()
    {
        bQuit = true;
    }

    /**
     * One listening thread per station, named after its station code.
     */
    private void establishServerSocket()
    {
        for(int i = 0; i < stationCode.length; i++)
        {
            Thread thread = new ServerSocketThread(this, i);
            thread.setName("ServerSocketThread-" + stationCode[i]);
            thread.start();
        }
    }

    /**
     * Builds a new client on every call; if login or setup throws, the half-open client is quit
     * and the exception reaches run's retry loop.
     */
    private void connectServer() throws IOException, LissException
    {
        lissClient = new LissClient(srcProfile.host, srcProfile.port);
        boolean ok = false;
        try
        {
            lissClient.login(srcProfile.user, srcProfile.password);
            lissClient.setType(LissTransferType.BINARY);
            lissClient.setRTServerPassiveMode(true);
            ok = true;
        }
        finally
        {
            if(!ok)
            {
                try
                {
                    lissClient.quit();
                }
                catch(Exception ex)
                {}
            }
        }
    }

    /**
     * Errors are printed and swallowed so run can go on reconnecting.
     */
    private void disconnectServer()
    {
        try
        {
            lissClient.abortRealTimeStreamTransport();
            lissClient.quit();
        }
        catch(Exception ex)
        {
            System.err.println(new Date() + "error in destroyConnection:");
            ex.printStackTrace();
        }
    }

    /**
     * Throws if the properties file cannot be read; a missing source port makes parseInt fail.
     */
    private void loadCFG() throws IOException
    {
        props.load(new java.io.FileInputStream("ServerDelay2ASLServer.properties"));
        srcProfile.host = props.getProperty("ServerDelay2ASLServer.source.host");

        srcProfile.port = Integer.parseInt(props.getProperty("ServerDelay2ASLServer.source.port"));

        srcProfile.user = props.getProperty("ServerDelay2ASLServer.source.user");

        srcProfile.password = props.getProperty("ServerDelay2ASLServer.source.password");

        // The station list is split on colons and spaces, e.g. "AAA:4000 BBB:4001" gives four
        // tokens, two stations, codes {AAA, BBB} and ports {4000, 4001}; with an odd token count
        // the last token is dropped by the integer division.
        StringTokenizer st = new StringTokenizer(props
                .getProperty("ServerDelay2ASLServer.cfg"), ": ");
        stationCode = new String[st.countTokens() / 2];

        maxDelayLengthOfOneStation = Integer.parseInt(props.getProperty(
                "ServerDelay2ASLServer.maxDelayLengthOfOneStation", "4096"));

        controlPort = Integer.parseInt(props.getProperty("ServerDelay2ASLServer.controlPort",
                "5020"));
        ports = new int[stationCode.length];
        for(int i = 0; i < stationCode.length; i++)
        {
            stationCode[i] = st.nextToken();
            ports[i] = Integer.parseInt(st.nextToken());
        }

        logFile = props.getProperty("ServerDelay2ASLServer.logFile");
    }

    class LoginProfile
    {
        public String host;

        public int port;

        public String user;

        public String password;
    }

    /**
     * Accepts clients for the station at index and gives each one its own sending thread.
     */
    static class ServerSocketThread extends Thread
    {
        private int index;

        private final ServerDelay2ASLServer server;

        public ServerSocketThread(ServerDelay2ASLServer server, int idx)
        {
            super();
            this.server = server;
            index = idx;
        }

        public void run()
        {
            ServerSocket serverSocket = null;
            // Counts accepted clients so each thread name is unique per station.
            int ths = 0;
            try
            {
                serverSocket = new ServerSocket(server.ports[index], 5); // connection backlog is 5
            }
            catch(IOException ioEx)
            {
                ioEx.printStackTrace();
            }
            while(true)
            {
                try
                {
                    Socket clientSocket = serverSocket.accept();
                    System.out.println(new Date() + "\t" + "Client UP:  "
                            + clientSocket.getInetAddress().getHostAddress() + ":"
                            + clientSocket.getPort() + "/"
                            + clientSocket.getLocalAddress().getHostAddress() + ":"
                            + clientSocket.getLocalPort());
                    SendMiniSeedStream smss = new SendMiniSeedStream(
                            server.stationCode[index], clientSocket);
                    Thread thread = new Thread(smss);
                    thread.setName("ClientThread-" + server.stationCode[index] + ":" + (++ths));

                    thread.start();

                    try
                    {
                        // The sender is registered as a listener on the station's buffer only
                        // after its thread has run for a second.
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException iEx)
                    {}
                    LissBufferManager.addQueueAddElementEventListener(server.stationCode[index],
                            smss);
                }
                catch(SocketException sEx)
                {
                    // Socket errors pause ten seconds before accepting again; other I/O errors
                    // retry at once.
                    System.err.println(new Date() + ":\tSUN(?)\t" + sEx.getMessage());
                    try
                    {
                        Thread.sleep(10000);
                    }
                    catch(InterruptedException iEx)
                    {}
                }
                catch(IOException ioEx)
                {
                    ioEx.printStackTrace();
                    System.out.println(new Date() + ":\tError in Server2ASLServer.run()");
                }
            }
        }
    }

    /**
     * @param args String[]
     */
    public static void main(String[] args)
    {
        // The server runs on its own thread.
        ServerDelay2ASLServer server = new ServerDelay2ASLServer();
        Thread thread = new Thread(server);
        thread.start();
    }

    /**
     * Looks up a class by name, turning ClassNotFoundException into NoClassDefFoundError; used
     * here to build the handler argument types.
     */
    static Class class$(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Serves one control client at a time: the accept backlog is 1 and each session runs to
     * completion on this thread. The constructor binds the control port, so if the port is taken
     * the IOException reaches run, which prints it and carries on without control.
     */
    static class DelayServerControlHandler extends Thread
    {
        private ServerSocket ss;

        private Socket clientSocket;

        private BufferedReader reader;

        private PrintWriter writer;

        private int timeout;

        private Class[] commandHandlerArgTypes;

        private final ServerDelay2ASLServer server;

        public DelayServerControlHandler(ServerDelay2ASLServer server) throws IOException
        {
            super();
            this.server = server;

            commandHandlerArgTypes = new Class[] {
                    ServerDelay2ASLServer.class$("java.lang.String"),
                    ServerDelay2ASLServer.class$("java.util.StringTokenizer") };
            timeout = 10;
            ss = new ServerSocket(server.controlPort, 1);
        }

        public void run()
        {
            // The outer loop returns to accepting after any exception escapes a session.
            do
            {
                try
                {
                    for(;;)
                    {
                        clientSocket = ss.accept();
                        reader = new BufferedReader(new InputStreamReader(clientSocket
                                .getInputStream()));
                        writer = new PrintWriter(new OutputStreamWriter(clientSocket
                                .getOutputStream()), true);
                        clientLoop();
                        reader.close();
                        writer.close();
                        clientSocket.close();
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }while(true);
        }

        /**
         * The first token, lower-cased, picks the public method handle_<token>(String,
         * StringTokenizer), e.g. "DELAY 2048" calls handle_delay with "2048" left in the
         * tokenizer. A result of 221 ends the session and run closes the connection; a blank line
         * or unknown command gets 500. A CommandException thrown by a handler arrives wrapped in
         * InvocationTargetException and is answered with its own code and text; any other handler
         * exception leaves this method and is printed by run.
         */
        private void clientLoop() throws Exception
        {
            Method commandHandler;
            String line = null;

            String command = null;
            while((line = reader.readLine()) != null)
            {
                int code;
                try
                {
                    StringTokenizer st = new StringTokenizer(line);
                    command = st.nextToken().toLowerCase();
                    Object[] args = {
                            line, st };
                    // commands are dispatched to the handle_<command> methods
                    commandHandler = getClass().getMethod("handle_" + command,
                            commandHandlerArgTypes);
                    code = ((Integer)commandHandler.invoke(this, args)).intValue();
                    // reply code 221 ends the session
                    if(code != 221)
                    {
                        continue;
                    }
                }
                catch(InvocationTargetException e)
                {
                    try
                    {
                        throw (Exception)e.getTargetException();
                    }
                    catch(CommandException ce)
                    {
                        reply(ce.getCode(), ce.getText());
                        continue;
                    }
                    catch(NoSuchElementException e1)
                    {
                        reply(500, "'" + line + "': command not understood.");
                        continue;
                    }
                }
                catch(NoSuchMethodException e)
                {
                    reply(500, "'" + line + "': command not understood.");
                    continue;
                }
                catch(NoSuchElementException e1)
                {
                    reply(500, "'" + line + "': command not understood.");
                    continue;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    continue;
                }
                break;
            }
        }

        /**
         * Ends only this control session; the server keeps running.
         */
        public int handle_quit(String line, StringTokenizer st) throws CommandException
        {
            return reply(221, "Goodbye.");
        }

        /**
         * With no argument it reports size and capacity, e.g. "200 DELAY info: 12000/12318". With
         * one it sets the per-station length and recomputes the totals, e.g. 1000 with 3 stations
         * gives a delay length of 3000 and a capacity of 3030, then saves the value to the
         * properties file for the next start. A failed save is only printed and the reply still
         * reports success.
         */
        public int handle_delay(String line, StringTokenizer st) throws CommandException
        {
            if(st.countTokens() == 0)
            {
                return reply(200, "DELAY info: " + server.fixQueue.getSize() + "/"
                        + server.fixQueue.getMaxQueueSize());
            }

            int length;
            try
            {
                length = Integer.parseInt(st.nextToken());
            }
            catch(NumberFormatException nfEx)
            {
                throw new CommandException(server, 500, "delay param must be Integer.");
            }

            server.maxDelayLengthOfOneStation = length; // 连续数据种子记录块的长度

            server.maxDelayLength = server.maxDelayLengthOfOneStation * server.stationCode.length;
            server.fixQueue.setMaxQueueSize(server.maxDelayLength + server.stationCode.length
                    * 10);

            server.props.put("ServerDelay2ASLServer.maxDelayLengthOfOneStation", ""
                    + server.maxDelayLengthOfOneStation);
            try
            {
                java.io.FileOutputStream fos = new java.io.FileOutputStream(
                        "ServerDelay2ASLServer.properties");
                server.props.store(fos, "Server to ASL liss DELAY Server Box");
                fos.close();

            }
            catch(IOException ioEx)
            {
                ioEx.printStackTrace();
            }

            return reply(200, "DELAY command successful.");
        }

        /**
         * Only raises the flag; saving the queue and exiting happen in run after the next record
         * arrives.
         */
        public int handle_shut(String line, StringTokenizer st) throws CommandException
        {
            server.quit();
            return reply(221, "Goodbye.");
        }

        /**
         * Writes "code text" with CRLF and returns the code, so a handler can return the reply
         * directly as its session-control value.
         */
        int reply(int code, String text)
        {
            writer.print(code + " " + text);
            writer.print("\r\n");
            writer.flush();
            return code;
        }

        /**
         * Frames text between "code-Begin" and "code End" lines; text must supply its own line
         * endings.
         */
        int multiLineReply(int code, String text)
        {
            writer.print(code + "-Begin\r\n");
            writer.print(text);
            writer.print(code + " End\r\n");
            writer.flush();
            return code;
        }
    }

    /**
     * Carries a reply code and text from a handler back to clientLoop, which sends them to the
     * client.
     */
    static class CommandException extends Exception
    {
        private int code;

        private String text;

        private final ServerDelay2ASLServer server;

        public CommandException(ServerDelay2ASLServer server, int code, String text)
        {
            super(code + " " + text);
            this.server = server;
            this.code = code;
            this.text = text;
        }

        public int getCode()
        {
            return code;
        }

        public String getText()
        {
            return text;
        }

        public String getMessage()
        {
            return code + " " + text;
        }
    }

}
