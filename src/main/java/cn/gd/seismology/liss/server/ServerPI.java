/*
 * Runs the control side of one client connection. run admits or refuses the client using the login
 * counters in LoginUserManager, then calls clientLoop over and over. clientLoop reads one text
 * line at a time, lowercases its first token and reflectively invokes the public method named
 * handle_ plus that token. Each handler checks login and privileges through the check helpers,
 * answers with reply or multiLineReply, and hands bulk transfers to the ServerDTP built in the
 * constructor. USER must come before PASS, and every handler except USER, PASS, QUIT and HELP
 * needs the password field to be set. Per-session status such as data-port health, last command
 * and forced logout is kept in LoginUserManager, keyed by username, remote address and remote
 * port.
 */
package cn.gd.seismology.liss.server;

import cn.gd.io.Logger;
import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.message.SystemSMS;
import cn.gd.seismology.liss.server.db.DBScavenger;
import cn.gd.seismology.liss.server.db.GShareDataModule;
import cn.gd.seismology.liss.server.db.LissDataModule;

import edu.iris.miniseedutils.steim.ChannelMask;
import edu.iris.timeutils.TimeStamp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * NSIP 命令解释器：每个客户端控制连接一个实例。
 * 逐行读取客户端命令，并调用对应的 handle_&lt;命令&gt; 方法处理。
 */
public class ServerPI implements Runnable{
	public static final String cvsid = "$Id: ServerPI.java,v 1.18 2004/02/29 10:11:58 builder Exp $";
    private Socket clientSocket;

    /**
     * Wraps the socket input; readLine blocks until a line arrives or the socket read timeout set
     * in run expires.
     */
    private BufferedReader reader;
    /**
     * Autoflush applies only to println, so reply and multiLineReply call flush themselves after
     * print.
     */
    private PrintWriter writer;
    /**
     * Owns the data and message transports; it is built with a back-reference to this interpreter.
     */
    private ServerDTP serverDTP;
    /**
     * A null or -1 in these four fields means the value has not been read from the socket yet; the
     * getters fill them on first use.
     */
    private String remoteHostAddress = null;
    private int remotePort = -1;
    private String localHostAddress = null;
    private int localPort = -1;
    /**
     * Parameter signature every handler must declare, in this order: the raw command line, then a
     * tokenizer already past the command word. getMethod finds only public methods with exactly
     * these types.
     */
    private Class classes[] = {
        String.class,
        StringTokenizer.class
    };
    /**
     * Set by USER and replaceable by another USER until PASS succeeds; it is also part of the key
     * for this session's LoginUserManager entries.
     */
    private String username;
    /**
     * Non-null means logged in: checkLogin tests only this field, and handle_pass assigns it only
     * after authentication succeeds.
     */
    private String password;

    /**
     * Stays null until a successful PASS; the privilege checks read permission, priority and
     * per-station rights from it.
     */
    private LissUser lissUser;

    /**
     * Seconds. Used as the socket read timeout, as the grace period for a broken real-time data
     * port in run, and in the waits of shutdownServer and the SHUT/REBT replies.
     */
    private int timeout = 120;
    /**
     * Set by QUIT, SHUT, REBT, a low-priority PASS that is refused, quit(), and by clientLoop at
     * end of stream; both loops stop once it is true.
     */
    private boolean bQuit = false;
    /**
     * The JVM working directory; createPath prefixes it to every client path and
     * checkPathInBaseDir rejects anything that resolves outside it.
     */
    private String baseDir = System.getProperties().getProperty("user.dir");
    /**
     * Relative client paths are resolved under this directory inside baseDir.
     */
    private String currentDir = "/";

    /**
     * Opens the line reader and writer on the socket streams and creates the ServerDTP; stream
     * errors reach the caller as IOException before any command is read.
     */
    public ServerPI(Socket client) throws IOException {
        clientSocket = client;
        reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
        writer = new PrintWriter(new OutputStreamWriter(client.getOutputStream()),
                                 true);
        serverDTP = new ServerDTP(this);
    }

    /**
     * Session thread body. Admission uses two thresholds. At or above getMaxLoginUser the client
     * gets 221 and is closed. Below getAlmostMaxLoginUser it gets a normal 220 greeting. In
     * between it is still served, but low-priority sessions are first told to quit. Example with a
     * maximum of 50 and an almost-maximum of 45: 30 users gives a normal greeting, 47 gives a
     * greeting plus eviction, and 50 refuses the client.
     */
    public void run() {
        // Log when a new connection is established.

        System.err.println(getLoggerHeader() + " Connected NetSeisIP Server.");
        // Queues the connection event as a system message result at priority 6 through sendSMS.
        sendSMS(6,getLoggerHeader() + " Connected NetSeisIP Server.");
        if (LoginUserManager.getLoginUserTotalNumber()   <   LoginUserManager.getMaxLoginUser()  )
        {
            try {
                // Set an inactivity timeout on the socket so if no data is received
                // from the peer for 120 secs we give up.
                clientSocket.setSoTimeout(timeout * 1000);

                // The setKeepAlive() method is new for JDK1.3, so check the JDK
                // version first.
                if(canInvocationSetKeepAlive()) {
                    // Reached only when canInvocationSetKeepAlive accepts the running Java
                    // version.
                    clientSocket.setKeepAlive(true);
                }
               if(LoginUserManager.getLoginUserTotalNumber()   <   LoginUserManager.getAlmostMaxLoginUser() ){
                    // Greet the client.
                    reply(220,
                          getLocalHostAddress() +
                          " NetSeis IP Server (" + Server.VERSION +
                          ") ready.");
                }
               else{
                    // Marks low-priority sessions for logout, then interrupts the PI thread group.
                    // This makes pending Thread.sleep calls in those threads throw
                    // InterruptedException, where clientLoop and run check isForceToQuit.
                    LoginUserManager.forceLowPriorityToQuit();
                    Server.getPIGroup().interrupt();
                    reply(220,
                        getLocalHostAddress() +
                        " NetSeis IP Server almost login User reach Max. Low Priority client will be force to logout."
                        );
                    System.err.println( getLoggerHeader()+
                    					":\tServer login User reach Max. Low Priority client will be force to logout.");
                    sendSMS(4,getLoggerHeader()+
                    			":\tServer login User reach Max. Low Priority client will be force to logout.");
                    //强行登出，发送日志信息
					MsgManager.sendLogInfo(4,
							"服务器已快超过最大并发数"  + LoginUserManager.getAlmostMaxLoginUser() + "优先级低的用户将被强迫登出");

               }

                // Read commands from the client and perform them.
                while(!bQuit){
                	// clientLoop returns normally at end of stream, where it sets bQuit, or after
                	// a 221 or 431 reply; the handlers here that return those codes also set
                	// bQuit, so the outer loop ends.
                	try{
                		clientLoop();
                	}
                	catch(InterruptedIOException iioEx){
                		try
                		{
                			// A short pause that also serves as an interruption point. When
                			// interrupted, the loop ends only if this session was flagged for
                			// forced logout.
                			Thread.sleep(10);
                		} catch (InterruptedException iEx)
                		{
                			//判断是否要退出
                			if(isForceToQuit())
                			{
                				System.err.println( getLoggerHeader()+
                						" will be force to logout.");
                				//强行登出，发送日志信息
        					MsgManager.sendLogInfo(4,
        							"用户 " + getPILoggerHeader()
        							+ "将被强迫登出");
                				break;
                			}
                		}

                		//判断是否要退出
                		checkIfExceedMaxLoginUser();
                		//数据端口和消息端口都不工作，且数据端口断开已超时，则退出
                		if(!isRTDataPortWorking() && !isMsgPortWorking()
                		   && (getRTDataPortBrokenTime() == null
                		       || new Date().getTime() - getRTDataPortBrokenTime().getTime() > timeout * 1000))
                		{
                			// After a read timeout the session ends only if both the real-time
                			// data port and the message port are down, and the data port either
                			// has no recorded break time or broke more than timeout seconds ago.
                			// Example: a break 90 s ago keeps reading; a break 130 s ago ends the
                			// session. A working message port alone keeps an idle control
                			// connection open.
                			break;
                		}
                	}
                 }

            }
            catch (SocketException sEx) {
			// A socket failure such as a reset ends the session; it is logged at LOG_ERR and
			// reported to the log channel.
			Logger.log(
					Logger.LOG_ERR,
					getPILoggerHeader() + "unexpected Stop: "
							+ sEx.getMessage());
			MsgManager.sendLogInfo(4,
					"用户 " + getPILoggerHeader() + "意外退出: "
							+ sEx.getMessage());
			System.err.println(getLoggerHeader());
			sEx.printStackTrace();
            }
            catch (Exception e) {
                System.err.println(getLoggerHeader());
                // Any other exception escaping clientLoop also ends the session, logged at
                // LOG_EMERG.
                Logger.log(Logger.LOG_EMERG,getPILoggerHeader() + "clientLoop failed: " +  e);
                e.printStackTrace();
            }
            finally {
                System.err.println(getLoggerHeader() + " logout");
                sendSMS(6,getLoggerHeader() + " logout");
                // Runs for every admitted session, including ones that never logged in. It removes
                // the entry registered by handle_pass using the same name, address and port key.
                LoginUserManager.remove(username,getRemoteHostAddress(),getRemoteHostPort() + "");
                try {
                    // Closing the control socket comes first; the data and message transports of
                    // ServerDTP are stopped after it.
                    clientSocket.close();
                    serverDTP.abortDataTransport();
                    serverDTP.abortMsgTransport();
                }
                catch (Exception e) {
                    System.err.println(getLoggerHeader());
                    e.printStackTrace();
                }
            }

            //在线程死前调用显示的垃圾回收
            System.gc();
        }
        else{
            // Refusal branch: the client has not been greeted, so only the 221 line below is sent
            // before the socket closes.
            System.err.println(getLoggerHeader() + "The server login User reach Max. Please login later");
            sendSMS(2,getLoggerHeader() +
                    " The server login User reach Max. Please login later");
			MsgManager.sendLogInfo(2,
					"服务器已的最大并发用户为" + LoginUserManager.getMaxLoginUser() +",用户"
							+ getPILoggerHeader() + " 请稍后再登入");

            reply(221,
                  "The server login User reach Max. Please login later");
            try {
                clientSocket.close();
            }
            catch (Exception ex) {
                System.err.println(getLoggerHeader());
                ex.printStackTrace();
            }
        }

    }

    /**
     * Returns null until PASS succeeds.
     */
    LissUser getLissUser(){
        return lissUser;
    }
    /**
     * the host address of this server
     * @return String
     */
    String getLocalHostAddress(){
        // Lazily cached; the local address of an accepted socket does not change during the
        // session.
        if(localHostAddress == null){
            localHostAddress = clientSocket.getLocalAddress().getHostAddress();
        }
        return localHostAddress;
    }
    /**
     * the port that server listened
     * @return int
     */
    int getLocalHostPort(){
        if(localPort == -1){
            localPort = clientSocket.getLocalPort();
        }
        return localPort;
    }
    /**
     * the host address of peer of this connection
     * @return String
     */
    String getRemoteHostAddress(){
        if(remoteHostAddress == null){
            // Cached on first use; the session key used by the LoginUserManager calls is built
            // from this value.
            remoteHostAddress = clientSocket.getInetAddress().getHostAddress();
        }
        return remoteHostAddress;
    }
    /**
     * the host address of peer of this connection, not cached
     * @return String
     */
    String getRemoteHostName(){
        // Returns the numeric address text, not a resolved host name, read from the socket on
        // every call.
        return clientSocket.getInetAddress().getHostAddress();
    }
    /**
     * the port of peer of this connection
     * @return int
     */
    int getRemoteHostPort(){
        if(remotePort == -1){
           // Cached using -1 as the not-yet-read marker.
           remotePort = clientSocket.getPort();
        }

        return remotePort;
    }

    /**
     * Dispatches commands until end of stream, a quit code or a forced logout. Handler failures
     * become replies and the loop goes on. Read timeouts are not caught here; they propagate to
     * run, which decides whether to call this method again.
     */
    private void clientLoop() throws Exception {
        String line = null;
        String command = null;

        // A null line means the client closed its side, so the loop ends and bQuit is set below.
        while((line = reader.readLine()) != null) {
            try {
                StringTokenizer st = new StringTokenizer(line);
                // An empty or blank line has no token, so nextToken throws NoSuchElementException,
                // which is answered below with 500.
                command = st.nextToken().toLowerCase();
                // The PASS argument is masked in the log; every other line is logged verbatim.
                if( command.equals("pass")){
                    Logger.log(Logger.LOG_INFO,
                               getPILoggerHeader() +
                               "pass " + "*******");
                }
                else{
                    Logger.log(Logger.LOG_INFO,
                               getPILoggerHeader() + line);
                }

                // Argument order must match the classes array, or invoke fails with
                // IllegalArgumentException.
                Object args[] = new Object[] {line, st};
                // Example: the line "Retr APPEND S1" looks up handle_retr. A word with no matching
                // public handler raises NoSuchMethodException and gets 500.
                Method handlerMethod = getClass().getMethod("handle_" + command,
                    classes);
                // Recorded before the handler runs, so a command that later fails still becomes
                // the session's last command.
                setLastCommand(line);
                // Each handler returns the reply code it sent, usually by returning reply(...).
                int code = ( (Integer) handlerMethod.invoke(this, args)).intValue();

                // 221 comes from QUIT, SHUT and REBT, and 431 from a refused low-priority PASS.
                // Returning here skips the load check and the pause below.
                if(code == 221 || code == 431) {return;} // we asked to quit.
                // Run after every command, so a busy server keeps evicting low-priority sessions
                // while this one is active.
                checkIfExceedMaxLoginUser();
                // Check 用户是否要退出
                if(bQuit)
                	break;
                // Gives the thread an interruption point: after a group interrupt,
                // InterruptedException is raised here and handled by the catch below.
                Thread.sleep(1);
            }

            catch(InvocationTargetException e) {
                // Handler exceptions arrive wrapped. A CommandException supplies its own code and
                // text, a missing argument (NoSuchElementException) becomes 500, and anything else
                // is logged and answered with 451.
                try {
                    throw((Exception) e.getTargetException());
                }
                catch(CommandException ce) {
                    reply(ce.getCode(), ce.getText());
                }
                catch(NoSuchElementException e1) {
                    reply(500, "'" + line + "': command not understood.");
                }
                catch(Exception e2) {
                    Logger.log(Logger.LOG_ERR,getPILoggerHeader() +
                            "Exception invoking " + command + " command handler: " + e2);
                    reply(451, "Requested action aborted: local error in processing.");
                }
            }
            catch(NoSuchMethodException e) {
                reply(500, "'" + line + "': command not understood.");
            }
            catch(NoSuchElementException e1) {
                reply(500, "'" + line + "': command not understood.");
            }
	        catch (InterruptedException iEx)
	        {
	            //判断是否要退出
	            if (isForceToQuit())
	            {
	                // Only a session flagged by LoginUserManager leaves on interruption; other
	                // sessions keep reading.
	                System.err.println(getLoggerHeader() +
	                                   " will be force to logout.");
	                //强行登出，发送日志信息
	                MsgManager.sendLogInfo(4,
	                                       "用户 " + getPILoggerHeader() +
	                                       "将被强迫登出");
	                break;
	            }
	        }
            catch(Exception e) {
            	// Unexpected dispatch errors are logged and the loop continues with the next line,
            	// without sending a reply.
            	Logger.log(Logger.LOG_ERR,getPILoggerHeader() +
                        "Exception invoking " + command + " command handler: " + e);
            	System.err.println(getLoggerHeader());
                e.printStackTrace();
            }

        }
        bQuit = true;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Command Handlers
    //////////////////////////////////////////////////////////////////////////////

    public int handle_user(String cmd, StringTokenizer st) throws
        CommandException {
        // Once logged in, USER is refused with 532. Before that, each USER replaces the name, and
        // a missing argument ends in 500.
        if(password != null)
            throw new CommandException(532, "Already logged in.");
        username = st.nextToken();
        return reply(331, "Password required for " + username + ".");
    }

    /**
     * Authenticates the name joined to the remote address with '@' against the password file named
     * by the System.password property. A refused low-priority user is rejected next, and the
     * session is then registered with LoginUserManager.
     */
    public int handle_pass(String cmd, StringTokenizer st) throws
        CommandException {
        String userNetName = null;

        // PASS without a prior USER fails with 503.
        if(username == null)
            throw new CommandException(503, "Login with USER first.");

        if(password != null)
            throw new CommandException(532, "Already logged in.");



        // This local shadows the field; the field is assigned only after checkLogin accepts the
        // credentials.
        String password = st.nextToken();
        try{
            LissUserManager lissUM =
                new LissUserManager(
                    LissServerProperties.getProperty(
                        "System.password","etc/passwd"));
            userNetName = username + "@" + clientSocket.getInetAddress().getHostAddress();
            lissUM.checkLogin(userNetName,password);
            lissUser = lissUM.getLissUser(userNetName);
        }
        catch(LissAuthenticationException laEx){
            MsgManager.sendLogInfo(5,
                                   "用户 " + getPILoggerHeader() +
                                   "密码验证错误");

            // The client sees only 530; the failed attempt is also sent to the log channel at
            // level 5.
            throw new CommandException(530, userNetName + " Login incorrect.");
        }
        this.password = password;
        //登录优先级低的判断
        int loginUserNum = LoginUserManager.getLoginUserTotalNumber();
        int almostMaxLoginUser = LoginUserManager.getAlmostMaxLoginUser();
        // Strict comparisons. Example: with an almost-maximum of 45 and 46 users online, a user
        // with permission 2 and priority 5 gets 431. A user with permission 1 or priority 4 or
        // below is admitted.
        if(loginUserNum   >   almostMaxLoginUser
           && lissUser.getPermission() > 1&& lissUser.getPriority() > 4){
            bQuit = true;
            return reply(431,"The server login User almost reach Max. you priority is low, Please login later");
        }
        // The key is username, remote address and remote port as text; the later status calls use
        // the same three values.
        LoginUserManager.add(username,
                             clientSocket.getInetAddress().getHostAddress(),
                             clientSocket.getPort() + "",
                             lissUser.getPermission(),
                             lissUser.getPriority());
        System.err.println(getLoggerHeader() + " login");
        sendSMS(6,getLoggerHeader() + " login");
        return reply(230, "User " + userNetName + " logged in.");
    }

    /**
     * With no argument newPass stays null and is passed on as is. The user is looked up under the
     * network name, the password is changed under the stored user name, and the file is rewritten.
     * Any exception becomes 550 with its message.
     */
    public int handle_cpas(String cmd, StringTokenizer st) throws
                    CommandException {
        checkLogin();
        String newPass = null;
        if (st.hasMoreTokens()) {
            newPass = st.nextToken();
        }
        String passwdFile = LissServerProperties.getProperty(
                                            "System.password", "etc/passwd");
        try {
            LissUserManager LUM = new LissUserManager(passwdFile);
            String netUser = username + "@" +
                             clientSocket.getInetAddress().getHostAddress();
            LUM.changePasswod(LUM.getLissUser(netUser).getUserName(), newPass);
            LUM.writePasswordFile(passwdFile);
        }
        catch (Exception ex) {
            return reply(550, ex.getMessage());
        }
        return reply(200, "CPAS command successful.");

    }

    /**
     * Expects a data type token, RT or NRT, then six comma-separated numbers: four host octets and
     * a port split into high and low bytes.
     */
    public int handle_port(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();

        String dataType = st.nextToken();
        String portStr = st.nextToken();
        // The tokenizer is replaced to split the address token on commas; too few fields raise
        // NoSuchElementException and give 500.
        st = new StringTokenizer(portStr, ",");
        String h1 = st.nextToken();
        String h2 = st.nextToken();
        String h3 = st.nextToken();
        String h4 = st.nextToken();
        int p1;
        int p2;
        try {
            p1 = Integer.parseInt(st.nextToken());
            p2 = Integer.parseInt(st.nextToken());
        }
        catch(NumberFormatException nfEx) {
            throw new CommandException(501, "Syntax error in pamaters or argument");
        }
        String dataHost = h1 + "." + h2 + "." + h3 + "." + h4;
        int dataPort = (p1 << 8) | p2;
        //客户端已标识出，该端口是用户的主动传送
        if(dataType.compareToIgnoreCase("RT") == 0) {
            serverDTP.setRTDataPort(dataHost, dataPort);
        }
        else if(dataType.compareToIgnoreCase("NRT") == 0) {
            serverDTP.setDataPort(dataHost, dataPort);
        }
        else {
            throw new CommandException(501,
                                       "Syntax error in pamaters or argument");
        }

        return reply(200, "PORT command successful.");
    }

    /**
     * Takes the path from the raw line rather than the tokenizer, so spaces in it are kept.
     * Example: "STOR1 dir/a b.dat" gives "dir/a b.dat".
     */
    public int handle_stor1(String cmd, StringTokenizer st) throws
        CommandException {
        checkLogin();
        String path = null;
       try{
           // Skips the six characters of the command word and its space; a shorter line throws
           // here.
           path = cmd.substring(6);
       }
       catch(Exception e){
           // Rethrown as NoSuchElementException so clientLoop answers 500 like other
           // missing-argument cases.
           throw new NoSuchElementException(e.getMessage());
       }
        path = createPath(path);
        // The resolved path must stay inside baseDir before any transfer starts.
        checkPathInBaseDir(path);
        return serverDTP.receiveFile(path);
    }

    /**
     * Takes exactly one result type; zero or several arguments give 501. The type name is mapped
     * to its numeric code, the user's right to that code is checked, and the result is sent.
     */
    public int handle_rcvr(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();

        int count = st.countTokens();
        if(count != 1)
            throw new CommandException(501,
                                       "RCVR command have too many arguemts.use RCVR<SP>{ LOC | KINETICS | INTENSITY | MONITOR}");
        String strType = st.nextToken();
        int rtype = -1;
        // The codes used here must match the cases in checkCanAccessResult, or the privilege check
        // is silently skipped.
        if(strType.equalsIgnoreCase("LOC"))
            rtype = 65536;
        else if(strType.equalsIgnoreCase("KINETICS"))
            rtype = 262144;
        else if(strType.equalsIgnoreCase("INTENSITY"))
            rtype = 524288;
        else if(strType.equalsIgnoreCase("MONITOR"))
            rtype = 131072;
        else
            throw new CommandException(501,
                                       "RCVR command have too many arguemts.use RCVR<SP>{ LOC | KINETICS | INTENSITY | MONITOR}");

        //check if can access this resuglt
        checkCanAccessResult(rtype);

        return serverDTP.sendResult(rtype);
    }

/**
 * Same argument rules and type mapping as RCVR, but the result is received from the client instead
 * of sent.
 */
public int handle_sndr(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();

        int count = st.countTokens();
        if(count != 1)
            throw new CommandException(501,
                                       "SNDR command have too many arguemts.use SNDR<SP>{ LOC | KINETICS | INTENSITY | MONITOR}");
        String strType = st.nextToken();
        int rtype = -1;
        if(strType.equalsIgnoreCase("LOC"))
            rtype = 65536;
        else if(strType.equalsIgnoreCase("KINETICS"))
            rtype = 262144;
        else if(strType.equalsIgnoreCase("INTENSITY"))
            rtype = 524288;
        else if(strType.equalsIgnoreCase("MONITOR"))
            rtype = 131072;
        else
            throw new CommandException(501,
                                       "SNDR command have too many arguemts.use SNDR<SP>{ LOC | KINETICS | INTENSITY | MONITOR}");

        //check if can access this resuglt
        checkCanAccessResult(rtype);

        return serverDTP.receiveResult(rtype);
    }

 /**
  * Download counterpart of STOR1, with the same raw-line path extraction and baseDir check.
  */
 public int handle_retr1(String cmd, StringTokenizer st) throws CommandException {
    checkLogin();
    String path = null;
    try{
        path = cmd.substring(6);
    }
    catch(Exception e){
        throw new NoSuchElementException(e.getMessage());
    }
    path = createPath(path);
    checkPathInBaseDir(path);
    Logger.log(Logger.LOG_DEBUG,getPILoggerHeader() +
               "handle_retr1: " + path);
    return serverDTP.sendFile(path);
    }


    /**
     * Works without login, so a client can always end the session.
     */
    public int handle_quit(String cmd, StringTokenizer st) throws CommandException {
        bQuit = true;
        return reply(221, "Goodbye.");
    }

    public int handle_type(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();
        String arg = st.nextToken().toUpperCase();
        try {
            // The throws inside this try are caught by the catch below, so every invalid value
            // shares one error reply.
            if(arg.length() != 1) throw new Exception();
            char type = arg.charAt(0);
            switch(type) {
            case 'A':
            case 'I':
                serverDTP.setType(type);
                break;
            default:
                throw new Exception();
            }
        }
        catch(Exception e) {
            throw new CommandException(500, "TYPE: invalid argument '" + arg +
                                       "'");
        }
        return reply(200, "Type set to " + arg);
    }

    /**
     * Only S is accepted; any other value gives 500.
     */
    public int handle_mode(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();
        String arg = st.nextToken().toUpperCase();
        try {
            if(arg.length() != 1) throw new Exception();
            switch(arg.charAt(0)) {
            case 'S':
                serverDTP.setMode('S');
                break;
            default:
                throw new Exception();
            }
        }
        catch(Exception e) {
            throw new CommandException(500, "MODE: invalid argument '" + arg +
                                       "'");
        }
        return reply(200, "MODE " + arg + " ok.");
    }


    /**
     * Without an argument it lists currentDir; the path is confined to baseDir before the listing
     * is sent.
     */
    public int handle_nlst(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();

        String path;
        if(st.hasMoreTokens()) path = st.nextToken();
        else path = currentDir;
        path = createPath(path);
        checkPathInBaseDir(path);
        return serverDTP.sendNameList(path);
    }

    /**
     * Same path handling as NLST, but the long listing is sent.
     */
    public int handle_list(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();

        String path;
        if(st.hasMoreTokens()) path = st.nextToken();
        else path = currentDir;
        path = createPath(path);
        checkPathInBaseDir(path);
        return serverDTP.sendList(path);
    }

    public int handle_syst(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();
        return reply(215, "Java NetSeis IP Server");
    }

    public int handle_noop(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();
        return reply(200, "NOOP command successful.");
    }

    /*
     * 被动模式连接
     * 连接端将连接服务端，服务端接受连接
     * 客户端可传送是以下参数（加多一个：表示传送数据类型）：RT NRT
     */

    public int handle_pasv(String cmd, StringTokenizer st) throws CommandException {
        // RT replies 227 and NRT replies 228; the host and port text comes from ServerDTP.
        checkLogin();
        int reply = 0;
        String type = st.nextToken();
        if(type.compareToIgnoreCase("RT") == 0) {
            String host_port = serverDTP.enterRTPassiveMode();
            reply = reply(227,
                          "Real Time Data Port Entering Passive Mode("
                          + host_port + ")");
        }
        else if(type.compareToIgnoreCase("NRT") == 0) {
            String host_port = serverDTP.enterPassiveMode();
            reply = reply(228, "Data Port Entering Passive Mode(" + host_port + ")");
        }
        else {
            throw new CommandException(501, "Syntax error in pamaters or arguments");
        }
        return reply;
    }

    /**
     * NSIP 关闭服务器
     * SHUT <CRLF>
     * 命令参数为空
     */
    public int handle_shut(String cmd, StringTokenizer st) throws CommandException {
        // Needs SUPER permission.
        checkLogin();
        checkCanManagerServer();
        // The shutdown runs on its own thread in the misc group, so this reply is sent and the
        // session ends while the server winds down.
        Thread shutThread = new Thread(Server.getMiscGroup(),
                                       "ShutdownThread") {
            public void run() {
                shutdownServer(0);

            }
        };
        shutThread.start();
        bQuit = true;
        // timeout + 60 = 180 s, which matches the waits in shutdownServer: 40 s, plus 140 s, plus
        // 2 s.
        return reply(221,
                     "Shutdown accepted, the Server will be shutdown about " +
                     (timeout + 60) + " sec later.");
    }

    /**
     * NSIP 关闭服务器，退出码为1
     * REBT <CRLF>
     * 命令参数为空
     */
    public int handle_rebt(String cmd, StringTokenizer st) throws CommandException {
        // Same as SHUT except that the process exits with code 1 instead of 0.
        checkLogin();

        checkCanManagerServer();
        Thread shutThread = new Thread(Server.getMiscGroup(),
                                       "RebootThread") {
            public void run() {
                shutdownServer(1);
            }
        };

        shutThread.start();
        bQuit = true;
        return reply(221,
                     "Reboot accepted, the Server will be reboot about " +
                     (timeout + 60) + " sec later.");
    }

    /**
     * NSIP ADD Buffer
     * ADDB  STA <CRLF>
     * 返回 buffer 添加成功
     */
    public int handle_addb(String cmd, StringTokenizer st) throws CommandException {
        // Needs only login. An existing buffer gives 552; a new one is created and its station is
        // added to the waveform monitor.
        checkLogin();

        int count = st.countTokens();
        if(count != 1)
            throw new CommandException(501,
                                       "Syntax in parameters or arguemts");
        String stn = st.nextToken();
        if(LissBufferManager.isExist(stn))
            throw new CommandException(552,
                                       "Buffer for " + stn + " already ADD");
        LissBufferManager.addLissBuffer(stn);
        Server.getWaveFormStatusMonitor().setMonitorStations(new String[] {stn});
        return reply(257,
                     "Buffer for " + stn + " created");
    }

    /**
     * NSIP DEL Buffer
     * DELB STA <CRLF>
     * 返回 buffer 删除成功
     */
    public int handle_delb(String cmd, StringTokenizer st) throws CommandException {
        // Needs SUPER permission; an unknown station gives 550.
        checkLogin();
        checkCanManagerServer();

        int count = st.countTokens();
        if(count != 1)
            throw new CommandException(501, "Syntax in parameters or arguemts");
        String stn = st.nextToken();
        if(!LissBufferManager.isExist(stn))
            throw new CommandException(550, "Buffer for " + stn + " not Found");
        LissBufferManager.remove(stn);
        return reply(200,
                     "Command Okay");
    }

    /**
     * NSIP GETS Station Mata Data
     * GETS STA <CRLF>
     * STA 为 * 时发送 network.xml
     */
    public int handle_gets(String cmd, StringTokenizer st) throws CommandException {
        // "*" stands for all stations: every buffered station code is checked and network.xml is
        // sent instead of a per-station file.
        String xmlFile = null;
        checkLogin();
        String stn[] = new String[1];
        try{
            stn[0] = st.nextToken();
            xmlFile = stn[0] + ".xml";
        }
        catch(Exception e){
            throw new NoSuchElementException(e.getMessage());
        }
        // * 表示全部台站
        if (stn[0].equals("*"))
        {

            stn = LissBufferManager.getAllStationCode();
            xmlFile = "network.xml";
        }

        checkCanDownload(stn);
        String path = LissServerProperties.getProperty("Path.stninfo", "stninfo");
        path = path + File.separator + xmlFile;
        File fPath = new File(path);
        // A missing path or a directory gives 550.
        if(!fPath.isFile() || !fPath.exists())
            throw new CommandException(550, "Station not found");

        // An unreadable file is reported as busy with 450.
        if(!fPath.canRead())
            throw new CommandException(450, "Station too busy");

        Logger.log(Logger.LOG_DEBUG,
                   getPILoggerHeader() +
                   "handle_gets: " + stn[0]);
        return serverDTP.sendFile(path);
    }

    /**
     * NSIP SETS Station Mata Data
     * SETS STA <CRLF>
     * 接收 STA.xml
     */
    public int handle_sets(String cmd, StringTokenizer st) throws CommandException {
        // Receives STA.xml into the stninfo directory. The download permission is checked, not the
        // upload one.
        checkLogin();
        String stn[] = new String[1];
        try{
            stn[0] = st.nextToken();
        }
        catch(Exception e){
            throw new NoSuchElementException(e.getMessage());
        }

        //check if the user can access this station
        checkCanDownload(stn);

        String path = LissServerProperties.getProperty("Path.stninfo", "stninfo");
        path = path + File.separator + stn[0]+".xml";
        File fPath = new File(path);
        System.out.println(path);
        // A directory at the target gives 451; a missing file is allowed, since the client is
        // sending it.
        if(fPath.isDirectory())
            throw new CommandException(451, "Unexpected Error in Server Side: " + path + " should be file, but it is Dir.");

        Logger.log(Logger.LOG_DEBUG,
                   getPILoggerHeader() +
                   "handle_sets: " + stn[0]);
        return serverDTP.receiveFile(path);
    }

    /**
     * NSIP STOR MiniSeed From Station
     * STOR [APPEND] STA <CRLF>
     * 以下为表示命令失败
     * 参数过少 501
     * Station not found 550
     * 没权限 532
     * 台站正被人使用 450
     */
    public int handle_stor(String cmd, StringTokenizer st) throws
        CommandException {
        // Accepts "*" alone for all stations, "APPEND" followed by stations to add to a running
        // stream, or a plain list of stations to open a new real-time upload stream.
        checkLogin();

        int n = st.countTokens();
        String params[];
        String stnCodes[] = null;
        if(n == 0)
            throw new CommandException(501, "STOR: too few parameters");
        params = new String[n];
        int i = 0;
        while(st.hasMoreTokens()) {
            params[i++] = st.nextToken();
        }
        ChannelMask chanMask = ChannelMask.getFullChannelMask();
        //全部台站
        if(n == 1 && params[0].equals("*")){
            stnCodes = LissBufferManager.getAllStationCode();
        }
        //具体台站
        else{
            //STOR APPEND STA...
            if(params[0].equalsIgnoreCase("APPEND")) {
                if(n == 1) {
                    throw new CommandException(501, "STOR: too few parameters");
                }
                else {
                    stnCodes = new String[n - 1];
                    for(i = 0; i < stnCodes.length; i++) {
                        stnCodes[i] = params[i + 1];
                    }
                }
                // Append only extends the existing transport with a full channel mask and replies
                // 200; no new stream is opened here.
                checkCanUpload(stnCodes);
             serverDTP.addDataTransport(stnCodes, chanMask);
                return reply(200,
                                "Append you selected station rt data tranmit successful.");
            }


            else {
                stnCodes = params;
            }
        }

        // All stations are checked before anything is received. One failing station (missing
        // buffer 550, no right 532, already uploaded elsewhere 450) rejects the whole command.
        checkCanUpload(stnCodes);
            return serverDTP.receiveRealTimeMiniSeedStream(stnCodes);

    }

    /**
     * NSIP Retr miniseed data From station
     * RETR [APPEND] [CHANNEL_MASK] [（STA：UUID）...  ] <CRLF>
     * 以下为表示命令失败
     * 参数过少 501
     * Station not found 550
     * 没权限 533
     */
    public int handle_retr(String cmd, StringTokenizer st) throws
        CommandException {
        // The syntax is optional APPEND, an optional channel mask, then station tokens or "*". A
        // station token may carry ":id", which is split off and passed to the stream as an id.
        // APPEND adds to the current transport instead of starting a new stream.
        checkLogin();

        int n = st.countTokens();
        String params[];
        String stnCodes[] = null;
        if(n == 0)
            throw new CommandException(501, "RETR: too few parameters");
        params = new String[n];
        int i = 0;
        while(st.hasMoreTokens()) {
            params[i++] = st.nextToken();
        }
        ChannelMask chanMask = ChannelMask.getFullChannelMask();
        boolean bAppend = false;
        // These three checks reject argument lists that contain only APPEND and/or a mask and no
        // station.
        if(n == 1 && params[0].equalsIgnoreCase("APPEND")) {
            throw new CommandException(501,
                                       "RETR: too few parameters, need station code.");
        }
        if(n == 1 && ChannelMask.get(params[0]) != null) {
            throw new CommandException(501,
                                       "RETR:  too few parameters, need station code.");
        }
        if(n == 2 && params[0].equalsIgnoreCase("APPEND") &&
           ChannelMask.get(params[1]) != null) {
            throw new CommandException(501,
                                       "RETR:   too few parameters, need station code.");
        }

        int idx = 0;
        // Scans at most three leading tokens. APPEND sets the flag and continues. "*" selects all
        // stations. The first other token ends the scan, and is consumed only if ChannelMask.get
        // recognises it.
        for( ; idx < Math.min(3, params.length); idx++) {
            // 全部台站
            if(params[idx].equals("*")) {
                stnCodes = LissBufferManager.getAllStationCode();
                break;
            }
            // APPEND
            else if(params[idx].equalsIgnoreCase("APPEND")) {
                bAppend = true;
                continue;
            }
            //具体台站
            else {
                // Example: "RETR APPEND M S1 S2:u1", where M is a recognised mask. idx ends at 2
                // and the stations are S1 and S2:u1.
                if( (chanMask = ChannelMask.get(params[idx])) != null) {
                    idx++;
                    break;
                } else {
                    chanMask = ChannelMask.getFullChannelMask();
                    break;
                }
            }
        }
        //指定台站
        if(stnCodes == null) {
            // Everything from idx to the end is taken as station tokens.
            stnCodes = new String[n - idx];
            for(i = 0; i < stnCodes.length; i++) {
                stnCodes[i] = params[i + idx];
            }
        }
        // Covers "*" appearing after a mask, which the scan above does not reach.
        if(stnCodes[0].equals("*")) {
           stnCodes = LissBufferManager.getAllStationCode();
        }

        //做一下检查，如果有重复则进行去重处理
        Vector vec =new Vector();
        for(int j = 0; j < stnCodes.length; j++) {
            if(!vec.contains(stnCodes[j])) {
                vec.add(stnCodes[j]);
            }else{
                System.err.println(getLoggerHeader()+
                    " WARNING: " + stnCodes[j]+
                    " occur more one times on RETR COMMAND. Force to use one times.");

            }


         }
        String str[] = new String[vec.size()];
        vec.copyInto(str);
        stnCodes = str;
        String stnCodes1[] = new String[stnCodes.length];
        String ids[] = new String[stnCodes.length];
        // Example: S1 and S2:u1 give the codes S1 and S2 with the ids "" and u1. Only the first
        // field after ':' is kept.
        for(int j = 0; j < stnCodes1.length; j++) {
            StringTokenizer st1 = new StringTokenizer(stnCodes[j], ":");
            if(st1.countTokens() == 1) {
                stnCodes1[j] = st1.nextToken();
                ids[j] = "";
            }
            else {
                stnCodes1[j] = st1.nextToken();
                ids[j] = st1.nextToken();
            }
        }
        stnCodes = stnCodes1;

         // Download rights are checked per station after the ids are stripped; any failure rejects
         // the whole command.
         checkCanDownload(stnCodes);
        if(bAppend) {
            serverDTP.addDataTransport(stnCodes, chanMask);
            return reply(200,
                         "Append you selected station rt data tranmit successful.");
        }
        else {
            return serverDTP.sendRealTimeMiniSeedStream(stnCodes,ids,chanMask);
        }

    }

    /**
     * 这个命令要处理两个功能，
     * 1.当没有站点时，关闭数据传送
     * ABOR <CRLF>
     * 2.当有站点时，要取消台站数据传送
     * ABOR [STA...]<CRLF>
     */
    public int handle_abor(String cmd, StringTokenizer st) throws CommandException {
        // With station arguments only those stations are removed from the transport (reply 200).
        // With none, the whole data transport is stopped (reply 226).
        checkLogin();
        int reply = 0;
        int count = st.countTokens();
        String[] stnCodes = new String[count];
        int i = 0;
        while(st.hasMoreTokens()) {
            stnCodes[i++] = st.nextToken();
        }
        if(count > 0) {
            serverDTP.abortDataTransport(stnCodes);
            reply = reply(200,
                          "Abor you selected station rt data tranmit successful.");
        }

        else {
            serverDTP.abortDataTransport();
            reply = reply(226, "Closing data connection");
        }

        return reply;
    }

    /**
     * NSIP STOR MiniSeed Record
     * SETM <CRLF>
     */
    public int handle_setm(String cmd, StringTokenizer st) throws CommandException {
        // No arguments are read; the whole transfer is left to ServerDTP.
        checkLogin();

        return serverDTP.receiveMiniSeedRecord();
    }

    /**
     * NSIP GET MiniSeed Record
     * GETM STA BUFFERID [STA BUFFERID ...] <CRLF>
     * BUFFERID 为6位数字
     */
    public int handle_getm(String cmd, StringTokenizer st) throws CommandException {
        // Arguments come in station and buffer-id pairs; with an odd count the last token is
        // ignored.
        checkLogin();
        int count = st.countTokens();
        String stn[] = new String[count/2];
        String bufferID[] = new String[count/2];
        int i = 0;
        while(i < count/2) {
            stn[i] = st.nextToken();
            bufferID[i] = st.nextToken();
            // Each id must be exactly six characters and parse as an int; otherwise 501.
            if(bufferID[i].length() != 6)
                throw new CommandException(501,
                                           "Syntax in parameters or arguments");
            else {
                try {
                    Integer.parseInt(bufferID[i]);
                    i++;
                }
                catch(NumberFormatException nfEx) {
                    throw new CommandException(501,
                        "Syntax error in pamaters or argument");
                }
            }
        }



         checkCanDownload(stn);
        return serverDTP.sendOneMiniSeedRecord(stn, bufferID);
    }

    /**
     * NSIP Retr miniseed data From station buffer
     * GETB <STA><SP>...<STA><SP><yyyy-MM-dd><SP><HH:mm:ss.s><SP><+N>[<SP>RT|NRT]<CRLF>
     * 以下为表示命令失败
     * 参数错误 501
     * Station not found 550
     * 没权限 533
     */
    public int handle_getb(String cmd, StringTokenizer st) throws CommandException{
        // At least four tokens are needed: one or more stations, a date, a time and a second
        // count, plus an optional RT or NRT at the end.
        checkLogin();
        int count = st.countTokens();
        if(count < 4){
            throw new CommandException(501,
                "Syntax in parameters or arguments: too few parameters-- GETB<SP>stn1<SP>stn2<SP>...<SP>stnn<SP>yyyy-MM-dd<SP>HH:mm:ss.s<SP>seconds");
        }

        boolean bRTsend = true;
        // Example: "GETB S1 S2 D T 60 NRT" has 6 tokens, giving 3 station slots; the trailing NRT
        // reduces that to 2.
        int stnCount = count - 3;
        // The leading space keeps NRT from matching the RT test. Without either suffix the mode
        // stays RT.
        if(cmd.endsWith(" RT")){
            bRTsend = true;
            stnCount--;
        }
        else if(cmd.endsWith("NRT")){
            bRTsend = false;
            stnCount--;
        }

        String[] stn = new String[stnCount];
        for(int i = 0;i < stn.length;i++){
            stn[i] = st.nextToken();
        }
         checkCanDownload(stn);
        // Date and time are joined with one space and parsed by TimeStamp.buildTimestamp; a null
        // result gives 501.
        String dateTimeStr = st.nextToken() + " " + st.nextToken();
        TimeStamp tStamp = TimeStamp.buildTimestamp(dateTimeStr);
        if(tStamp == null)
            throw new CommandException(501,
                "Syntax in parameters or arguments: " + dateTimeStr + " format is wrong.");
        int secs = 0;
        String secStr = st.nextToken();
        try{
            // The length is whole seconds; anything non-numeric gives 501.
            secs = Integer.parseInt(secStr);
        }
        catch(NumberFormatException nfEx){
            throw new CommandException(501,
                "Syntax in parameters or arguments: " + secStr + " must be number.");
        }

        return serverDTP.sendBuffer(stn,tStamp,secs,bRTsend);
    }

    /**
     * NSIP GET Buffer Info
     * GETI  STA <CRLF>
     */
    public int handle_geti(String cmd, StringTokenizer st) throws CommandException {
        // Exactly one station code; other counts give 501.
        checkLogin();
        int count = st.countTokens();
        if(count != 1)
            throw new CommandException(501, "Syntax in parameters or arguemts");
        String stn = st.nextToken();
        return serverDTP.sendBufferInfo(stn);
    }

    /**
     * NSIP GET Lost Buffer Info
     * GETL STA <CRLF>
     */
    public int handle_getl(String cmd, StringTokenizer st) throws CommandException {
        // Exactly one station code, as in GETI, but lost-buffer information is sent.
        checkLogin();
        int count = st.countTokens();
        if(count != 1)
            throw new CommandException(501, "Syntax in parameters or arguemts");
        String stn = st.nextToken();
        return serverDTP.sendLostBufferInfo(stn);
    }
    /**
     * NSIP GET Normal MiniSeed Buffer Info
     * GETN [STA...] <CRLF>
     */
    public int handle_getn(String cmd, StringTokenizer st) throws CommandException {
        // Any number of stations, including none, which sends an empty array; true selects the
        // normal buffer information.
        checkLogin();
        int count = st.countTokens();
        String[] stns = new String[count];
        for(int i = 0; i < count; i++) {
            stns[i] = st.nextToken();
        }
        return serverDTP.sendBufferInfo(stns, true);

    }

    /**
     * NSIP GET out of order MiniSeed Buffer Info
     * GETO [STA...] <CRLF>
     */
    public int handle_geto(String cmd, StringTokenizer st) throws CommandException {
        // Same as GETN, but false selects the out-of-order buffer information.
        checkLogin();
        int count = st.countTokens();
        String[] stns = new String[count];
        for(int i = 0; i < count; i++) {
            stns[i] = st.nextToken();
        }

        return serverDTP.sendBufferInfo(stns, false);
    }

    /**
     * NSIP Station Code List
     * SLST <CRLF>
     */
    public int handle_slst(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();
        return serverDTP.sendStationCodeList();
    }

    /**
     * GETR: not implemented, always answers 502.
     */
    public int handle_getr(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();

        throw new CommandException(502, "getr command not implemented");

    }

    /**
     * SETR: not implemented, always answers 502.
     */
    public int handle_setr(String cmd, StringTokenizer st) throws CommandException {
        checkLogin();
        throw new CommandException(502, "SETR command not implemented");


    }

    /**
     * NSIP Server Status
     * STAT [ACTIVE | LOG | BUFFERMSG STA | UPLOAD | LASTCOMMAND | THREAD | ALLTHREAD | POOL | MONITOR | WAVEFORM STA | LOST STA] <CRLF>
     */
    public int handle_stat(String cmd, StringTokenizer st) throws
        CommandException {
        // No argument lists all logged-in users. More than two arguments give 501. BUFFERMSG,
        // WAVEFORM and LOST need a station as their second token, and without it
        // NoSuchElementException gives 500.
        checkLogin();

        int count = st.countTokens();

        if(count > 2)
            throw new CommandException(501,
                                       "STAT command have too many arguemts.");

        String strRePly = null;
        if(count == 0) {
            strRePly = LoginUserManager.toAllUserString();
            return multiLineReply(211, strRePly);
        }
        else {
            String param = st.nextToken();
            if(param.equalsIgnoreCase("ACTIVE"))
                strRePly = LoginUserManager.toActiveUserString();
            else if(param.equalsIgnoreCase("LOG")) {
                strRePly = MsgManager.printLogInfo();
            }
            else if(param.equalsIgnoreCase("BUFFERMSG")) {
                strRePly = MsgManager.printBufferMsg(st.nextToken());
            }
            else if (param.equalsIgnoreCase("UPLOAD"))
            {
                strRePly = LoginUserManager.printAllUploadStation();
            }
            else if (param.equalsIgnoreCase("LASTCOMMAND"))
            {
                strRePly = LoginUserManager.getUserLastCommand();
            }else if (param.equalsIgnoreCase("THREAD"))
            {
              strRePly = LoginUserManager.printTheadInfo(false);
            }
            else if (param.equalsIgnoreCase("AllTHREAD"))
            {
              strRePly = LoginUserManager.printTheadInfo(true);
            }
            else if (param.equalsIgnoreCase("POOL"))
            {
              strRePly = LissDataModule.getDataModule().printPoolStatus();
            }
            else if (param.equalsIgnoreCase("MONITOR"))
            {
              strRePly = getWfStatus();
            }
            else if (param.equalsIgnoreCase("WAVEFORM"))
            {
              strRePly = LissBufferManager.printWaveFormInfo(st.nextToken());
            }
            else if (param.equalsIgnoreCase("LOST"))
            {
                strRePly = LissBufferManager.getLostInfo(st.nextToken());
            }

            else
                throw new CommandException(501,
                    "STAT<SP>{ACTIVE | LOG | BUFFERMSG | " +
                    "GETL<SP>stnCode| UPLOAD | LASTCOMMAND | " +
                                           "MONITOR | THREAD | ALLTHREAD | POOL"
                                           + " | WAVEFORM | LOST }<CRLF>.");

            // Every branch replies through multiLineReply with code 211.
            return multiLineReply(211, strRePly);
        }
    }

    /**
     * HELP [cmd...] <CRLF>
     */
    public int handle_help(String cmd, StringTokenizer st) throws
        CommandException {
        // Needs no login. With no arguments the full help is returned; otherwise help for the
        // named commands only.
        HelpCommand hc = new HelpCommand();
        int count = st.countTokens();

        if(count == 0){
            return multiLineReply(214,hc.help());
        }
        else{
            String cmds[] = new String[count];
            for(int i = 0; i < count; i++) {
                cmds[i] = st.nextToken();
            }
            return multiLineReply(214,hc.getHelp(cmds));
        }
    }



    //////////////////////////////////////////////////////////////////////////////
    // Utility methods
    //////////////////////////////////////////////////////////////////////////////

    public void quit() {bQuit = true;}

    /**
     * Sends one line "code text" ending in CRLF and returns the code, so handlers can end with
     * return reply(...).
     */
    int reply(int code, String text) {
        writer.print(code + " " + text);
        writer.print("\r\n");
        writer.flush();
        return code;
    }

    /**
     * Example: code 211 with text "a\r\nb\r\n" sends "211-Begin", a, b, "211 End". The text is
     * written as is, so it must end with its own line break or the End marker joins its last line.
     */
    int multiLineReply(int code, String text) {
        writer.print(code + "-Begin\r\n");
        writer.print(text);
        writer.print(code + " End\r\n");
        writer.flush();
        return code;
    }

    /**
     * Absolute client paths are joined directly to baseDir. Relative ones go under currentDir.
     * Example with currentDir "/": "/x" gives baseDir + "/x" and "x" gives baseDir + "//x". An
     * empty argument makes charAt throw.
     */
    String createPath(String LissPath) {
        String path = null;
        if(LissPath.charAt(0) == '/') {
            path = baseDir + LissPath;
        }
        else {
            path = baseDir + currentDir + "/" + LissPath;
        }
        Logger.log(Logger.LOG_DEBUG,
                   getPILoggerHeader() +
                   "createPath(" + LissPath + ") = " + path);
        return path;
    }

    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before the
     * check. Canonicalisation errors are reported as denied.
     */
    private void checkPathInBaseDir(String path) throws CommandException {
        String base;
        String target;
        try {
            base = new File(baseDir).getCanonicalPath();
            target = new File(path).getCanonicalPath();
        }
        catch (IOException ioEx) {
            throw new CommandException(550, "Permission denied.");
        }
        // The trailing separator stops a sibling such as "/srv/base2" from passing as inside
        // "/srv/base"; base itself is accepted by the equality test.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix))
            throw new CommandException(550, "Permission denied.");
    }

    //检查是否已有登入
    void checkLogin() throws CommandException {
        if(password == null)
            throw new CommandException(530, "Please login with USER and PASS.");

    }
    /**
     * Type codes not listed pass without a check. LOC needs location access, KINETICS and
     * INTENSITY both need dynamics access, and MONITOR needs monitor access.
     */
    void checkCanAccessResult(int type) throws CommandException {
        if(lissUser == null)
            throw new CommandException(500, "Please login with USER and PASS.");
        switch(type) {
        case 65536:
            if(!lissUser.isAllowAccessLocation()) {
                throw new CommandException(535,
                                           "Not enough privilege to access location info");
            }
            break;
        case 524288:
            if(!lissUser.isAllowAccessDynamics()) {
                throw new CommandException(535,
                                           "Not enough privilege to access INTENSITY info");
            }
            break;
        case 262144:
            if(!lissUser.isAllowAccessDynamics()) {
                throw new CommandException(535,
                                           "Not enough privilege to access dynamics info");
            }
            break;
        case 131072:
            if(!lissUser.isAllowAccessMonitor()) {
                throw new CommandException(535,
                                           "Not enough privilege to access monitor info");
            }
            break;
        }
    }
    //check if the user is a manger
    void checkCanManagerServer() throws CommandException {
        // Only LissUser.SUPER passes; any other permission gives 535.
        if(lissUser == null)
            throw new CommandException(500, "Please login with USER and PASS.");
        if(lissUser.getPermission() != LissUser.SUPER)
            throw new CommandException(535,
                                       "Not enough privilege to manage this server");
    }
    //check if the user can upload this station code;
    void checkCanUpload(String [] stationCodes) throws CommandException {
        // Stations are checked in order, and the first failure stops the check: a missing buffer
        // gives 550, a user without upload right gives 532, and a station already uploaded by any
        // session gives 450. lissUser is non-null here because checkLogin has passed.
        for(int i = 0; i < stationCodes.length; i++) {
            if(!LissBufferManager.isExist(stationCodes[i]))
                throw new CommandException(550,
                                           "Buffer for " + stationCodes[i] + " not Found");
            if(!lissUser.isAllowUpload(stationCodes[i]))
                throw new CommandException(532,
                                           "Not enough privillage to store RTS from Station " +
                                           stationCodes[i] + " for " +
                                           username);
            if(LoginUserManager.isUploaded(stationCodes[i])) {
                throw new CommandException(450,
                                           stationCodes[i] +
                                           " is uploaded by another user");
            }
        }
    }

    /**
     * Same loop as checkCanUpload without the single-uploader rule; a missing right gives 533.
     */
    void checkCanDownload(String [] stationCodes) throws CommandException {
        for(int i = 0; i < stationCodes.length; i++) {
            if(!LissBufferManager.isExist(stationCodes[i]))
                throw new CommandException(550,
                                           "Buffer for " + stationCodes[i] +
                                           " not Found");
            if(!lissUser.isAllowDownLoad(stationCodes[i]))
                throw new CommandException(533,
                    "Not enough privillage to retrieve RTS from Station " +
                                           stationCodes[i]);
        }
    }
    void checkCanDownloadNetworkResult(String netid) throws
        CommandException {
        if(!lissUser.isAllowDownLoadNetwork(netid)) {
            throw new CommandException(533,
                                       "Not enough privillage to retrieve " +
                                       netid + " Result from Server");
        }
    }

    /**
     * A refusal is written to stderr and the log channel before the 533 is thrown.
     */
    void checkCanUploadNetworkResult(String netid) throws CommandException {
        if(!lissUser.isAllowUpLoadNetwork(netid)) {
            System.err.println("user " + getPILoggerHeader() +
                               "could not allow to upload data that Network ID is " +
                               netid);
            MsgManager.sendLogInfo(4,
                                   "用户 " + getPILoggerHeader() +
                                   "不允许上传Network ID为： " + netid + " 的数据");
            throw new CommandException(533,
                "Not enough privillage to store " + netid +
                " Result from Server");
        }
    }

    /**
     * Returns true exactly when the user may not upload results for that network.
     */
    boolean isNeedToSendNetworkResult(String netid) {
        if(lissUser.isAllowUpLoadNetwork(netid))
            return false;
        return true;
    }

     /**
      * Wraps the message in a system message result at the given priority, tagged with
      * Server.networkID, and queues it on MsgManager.
      */
     void sendSMS(int priority, String msg)
     {
         byte smsb[] = SystemSMS.buildSystemSMSData(msg);
         Result res = Result.buildResult(true, priority, 131078,
                                         Server.networkID,
                                         Server.networkID + "IP", 0,
                                         new Date(), smsb);
         MsgManager.addResult(res);

     }

    /**
     * Lists stations that have data first as "code 1" lines, then the rest as "code 0" lines.
     * Example: A, B and C with statuses false, true, false give "B 1", "A 0", "C 0", each ending
     * in CRLF, which suits multiLineReply.
     */
    String getWfStatus(String []stnCode,int timeout){
        int n = stnCode.length;
        boolean status[] = Server.getWaveFormStatusMonitor().hasData(stnCode,timeout);
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < n; i++)
           {
               if (status[i])
               {
                                 //boolean status  char(1)    1-Station has Waveform,0-没有波形
                   sbuf.append(stnCode[i]);
                   sbuf.append(' ');
                   sbuf.append("1\r\n");

               }
           }
           for (int i = 0; i < n; i++)
           {
               if (!status[i])
               {
                   sbuf.append(stnCode[i]);
                   sbuf.append(' ');
                   sbuf.append("0\r\n");
               }
           }
           return sbuf.substring(0);


    }

    /**
     * Uses the fixed value 30000 as the timeout argument of hasData, over every buffered station.
     */
    String getWfStatus(){
    		int timeout = 30000;
    		String allStn[] =LissBufferManager.getAllStationCode();
    		return getWfStatus(allStn,timeout);

    }

    /**
     * Shutdown order: stop accepting, wait 40 s, force every session out and interrupt the PI and
     * DB groups, save login data, stop the scavenger, wait for clients, close the databases, stop
     * logging, then exit with retCode. Interrupted waits are ignored.
     */
    final void shutdownServer(int retCode){
        Server.getServer().stopServer();
        try{
            Thread.sleep(40 * 1000);
            }
            catch(InterruptedException iEx){
            // do nothing
            }
        LoginUserManager.forceAllToQuit();
        Server.getPIGroup().interrupt();
        Server.getDBGroup().interrupt();
        LoginUserManager.save();
        DBScavenger.getDBScavenger().stopDBScavenger();
        // timeout * 1000 + 20000 = 140000 ms with the default timeout of 120.
        try{
            // wait a so long for Client QUIT mantual
            Thread.sleep(timeout * 1000 + 20000);
        }
        catch(InterruptedException iEx){
            // do nothing
        }
        // With the GShare option set, the GShare database is closed as well.
        if(Server.bGShare){
            //关闭所有共享内存资源
            GShareDataModule.getDataModule().shutDownDatabase();
            LissDataModule.getDataModule().shutDownDatabase();
            System.err.println(new Date() + ":\tClosed GShare database.");

        }
        LissDataModule.getDataModule().shutDownDatabase();
        //关闭JDataBase
        System.err.println(new Date() + ":\tClosed JDataBase.");
        System.err.println(new Date() + ":\tNetSeis/IP Server stoped completely.");
        try
           {
               Thread.sleep(2000);
           }catch (InterruptedException iEx)
           {
               // do nothing
           }

        Server.LOG.stop();
        Logger.stop();
        System.exit(retCode);
    }
    /*
    * 检查当前Java版本是否支持Socket的setKeepAlive()方法
    */
   private boolean canInvocationSetKeepAlive() {
       // Parses up to the first three characters as a float. "1.8.0" gives 1.8 and "11.0.2" gives
       // "11." = 11.0, both accepted; "1.2.2" gives 1.2, rejected. Unparsable text counts as
       // supported.
       String jversion = System.getProperty("java.version");
       try {
           float version = (new Float(jversion.substring(0, Math.min(3, jversion.length())))).floatValue();
           if (version > 1.2999) {
               return true;
           }
       }
       catch (NumberFormatException nfEx) {
       		//可能出现意外
       		return true;
       }
       return false;
   }

    String getLoginUserName(){
        return username;
    }
    /**
     * All of these port and status methods use the same key triple as LoginUserManager.add in
     * handle_pass.
     */
    void setRTDataPortStatus(boolean bWorking){
        LoginUserManager.setRTDataPortStatus(username,
                getRemoteHostAddress(),getRemoteHostPort() + "",bWorking);
    }

    boolean isRTDataPortWorking(){
        return LoginUserManager.isRTDataPortWorking(
                    username,getRemoteHostAddress()
                    ,getRemoteHostPort() + "");
    }

    /**
     * 判断 消息端口是否正常
     * @return boolean
     */
    boolean isMsgPortWorking(){
        // Reports whether MsgManager's monitor send stream for this session is alive.
        return MsgManager.isMonitorSendStreamAlive(
                    username,getRemoteHostAddress()
                    ,getRemoteHostPort() + "");
    }

    Date getRTDataPortBrokenTime(){
        // May return null; run reads null as "no break recorded" when deciding to end an idle
        // session.
        return LoginUserManager.getRTDataPortBrokenTime(
                    username,getRemoteHostAddress()
                    ,getRemoteHostPort() + "");
    }

    void setRTDataPortBrokenTime(Date brokenTime){
        LoginUserManager.setRTDataPortBrokenTime(
                    username,getRemoteHostAddress()
                    ,getRemoteHostPort() + "",brokenTime);
    }

    void setLastCommand(String cmd){
        LoginUserManager.setLastCommand(username,getRemoteHostAddress(),
                                        getRemoteHostPort() + "",cmd);
    }

     boolean isForceToQuit(){
        return LoginUserManager.isForceToQuit(
                    username,getRemoteHostAddress()
                    ,getRemoteHostPort() + "");
    }
     /**
     * 当连接数已接近服务器上限时，强迫优先级低的用户退出
     */
    void checkIfExceedMaxLoginUser(){
        // Uses >= with the same threshold that run compares with < when greeting, so both agree on
        // where eviction starts. It interrupts the whole PI group, so every session's next sleep
        // rechecks isForceToQuit.
        if(LoginUserManager.getLoginUserTotalNumber() >=
           LoginUserManager.getAlmostMaxLoginUser())
        {
            LoginUserManager.forceLowPriorityToQuit();
            Server.getPIGroup().interrupt();

            System.err.println(getLoggerHeader() +
                               ":\tServer login User reach Max. Low Priority client will be force to logout.");
        }

    }

    /**
     * After login the password is shown only as ":XXX"; before USER there is no user part at all.
     */
    String getLoggerHeader(){
        String strUsr = "";
        if(username != null)
            strUsr = username + "@";
        if (username != null && password != null)
            strUsr = username + ":XXX@";
        return "" + new Date() + ":\t" +
            "ClientPI-" + strUsr + getRemoteHostName() +
            ":" + getRemoteHostPort() + "\t";
    }
    /**
     * Same user part as getLoggerHeader, without the timestamp and the ClientPI prefix.
     */
    String getPILoggerHeader(){
        String strUsr = "";
        if(username != null)
            strUsr = username + "@";
        if (username != null && password != null)
            strUsr = username + ":XXX@";
        return strUsr + getRemoteHostName() +
               ":" + getRemoteHostPort() + "\t";
    }

    /**
     * Combines the local endpoint with the masked user and remote endpoint in one string.
     */
    String getDetailHeader(){
        String strUsr = "";
        if(username != null)
            strUsr = username + "@";
        if (username != null && password != null)
            strUsr = username + ":XXX@";
        return getLocalHostAddress() + ":" + getLocalHostPort() + "/" +
                strUsr + getRemoteHostName() + ":" + getRemoteHostPort();
    }

}
