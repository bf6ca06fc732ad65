/*
 * Relays one upstream real-time mini-SEED stream to local clients, with one listening port per
 * station. run reads the settings, prepares LissBufferManager for the configured stations and
 * starts one ServerSocketThread per station. It then loops forever: connect and log in, request
 * the stream for all stations, and pass each record to LissBufferManager, which raises events for
 * the SendMiniSeedStream listeners registered per station. A stream error disconnects and
 * reconnects at once, while a failed connection waits 10 s before retrying. stationCode and ports
 * are parallel arrays filled by loadCFG and read by the socket threads.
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

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Relays the real-time mini-SEED stream of a LISS server to clients on one port per station.
 */
public class Server2ASLServer implements Runnable{
    public static final String cvsid="$Id: Server2ASLServer.java,v 1.5 2002/12/11 15:00:12 devuser Exp $";

    /**
     * Connection settings for the upstream server, filled from the properties in loadCFG.
     */
    class LoginProfile{
        public String host;
        public int port;
        public String user;
        public String password;
    }
    private LoginProfile srcProfile = new LoginProfile();                                 //用来接连LISSServer的帐号信息
    private LissClient lissClient = null;                                    //和LISSServer连接的客户端

    private String[] stationCode;                                            //连接到LISSServer的台站和借口信息
    /**
     * ports[i] is the listening port for stationCode[i].
     */
    private int[] ports;
    private boolean bQuit = false;                                           //用来切断LISSClient的连接

    private String logFile;
    private ConsoleLogger LOG;

    public void run(){
        try {
            loadCFG();
        }catch(IOException ioEx) {
            ioEx.printStackTrace();
        }
        if (LOG == null){
            LOG = new FileConsoleLogger(logFile);
        }
        // Called before any socket thread starts and before any record arrives.
        LissBufferManager.init(stationCode);
        establishServerSocket();
        while(true){
            try{
                connectServer();                                                 //和LISSServer建立连接
            }catch(Exception ex){
                System.out.println(ex.getMessage());
                try{
                    Thread.sleep(10000);
                }
                catch (InterruptedException iEx) {
                }
                System.out.println("Try Connect Server...");
                continue;
            }
            try{
                LissInputStream lissIn = lissClient.retrieveRealTimeStream(stationCode);         //获取台站的mini_seed数据
                MiniSeedInputStream msis = new MiniSeedInputStream(lissIn);        //用MiniSeed数据处理类来处理读取的数据
                GenericMiniSeedRecord gmsr = null;
                while ((gmsr = msis.readGenericMiniSeedRecord()) != null) {
                    LissBufferManager.addMiniSeedRecord(gmsr);         //将获取的数据记录到事件队列中
                    // quit is noticed only after the next record arrives, and the process then
                    // disconnects and exits.
                    if (bQuit) {
                        disconnectServer();
                        System.exit(0);
                    }
                }
            }catch(InterruptedIOException iioEx){                    //获取数据的过程中连接超时异常
                disconnectServer();
                System.out.println(iioEx.getMessage());
            }catch(IOException ioEx){                                //获取数据出现异常
                disconnectServer();
                System.out.println(ioEx.getMessage());
            }catch(LissException lissEx){                            //也是出现连接异常
                disconnectServer();
                System.out.println(lissEx.getMessage());
            }
        }
    }

    public void quit(){
        bQuit = true;
    }

    //为每个台站启动一个ServerSocketThread
    private void establishServerSocket(){
        Thread thread;
        for(int i = 0;i < stationCode.length;i ++){
            thread = new ServerSocketThread(this,i);
            thread.setName("ServerSocketThread-" + stationCode[i]);
            thread.start();
        }
    }

    /**
     * Creates a fresh client on every attempt. ok becomes true only after login, binary type and
     * passive mode all succeed, so the finally block quits the half-open client only on failure,
     * and the exception still reaches run.
     */
    private void connectServer() throws IOException,LissException{
        lissClient = new LissClient(srcProfile.host, srcProfile.port);
        boolean ok = false;
        try{
            lissClient.login(srcProfile.user, srcProfile.password);
            lissClient.setType(LissTransferType.BINARY);
            lissClient.setRTServerPassiveMode(true);
            ok = true;
        }finally{
            if(!ok){
                try{
                    lissClient.quit();
                }catch(Exception ex){
                }
            }
        }
    }

    /**
     * Aborts the stream before quitting; errors are only printed, so the reconnect loop in run
     * keeps going.
     */
    private void disconnectServer(){
        try{
            lissClient.abortRealTimeStreamTransport();
            lissClient.quit();
        }catch(Exception ex){
            System.err.println(new Date() + "error in destroyConnection:");
            ex.printStackTrace();
        }
    }


    //用来加载参数，使用的配置文件是Server2ASLServer.properties
    private void loadCFG() throws IOException{
        Properties props = new Properties();
        props.load(new FileInputStream("Server2ASLServer.properties"));
        srcProfile.host=props.getProperty("Server2ASLServer.source.host");
        srcProfile.port=Integer.parseInt(props.getProperty("Server2ASLServer.source.port"));
        srcProfile.user=props.getProperty("Server2ASLServer.source.user");
        srcProfile.password=props.getProperty("Server2ASLServer.source.password");
        StringTokenizer st=new StringTokenizer(props.getProperty("Server2ASLServer.cfg"),": ");
        stationCode=new String[st.countTokens()/2];
        ports=new int[stationCode.length];
        for(int i=0;i<stationCode.length;i++){
            stationCode[i]=st.nextToken();
            ports[i]=Integer.parseInt(st.nextToken());
        }
        logFile=props.getProperty("Server2ASLServer.logFile");
    }

    //在台站端口上接受客户端连接，每个客户端由一个SendMiniSeedStream线程服务
    static class ServerSocketThread extends Thread{
        private int index;
				private final Server2ASLServer server;

        public ServerSocketThread(Server2ASLServer server, int idx){
            this.server = server;
            index = idx;
        }

        public void run(){
            int ths = 0;
            java.net.ServerSocket serverSocket=null;
            try{
                // Binds this station's port with a backlog of 5 pending connections.
                serverSocket=new ServerSocket(server.ports[index],5);
            }catch(IOException ioEx){
                ioEx.printStackTrace();
            }
            while(true){
                try{
                    Socket clientSocket=serverSocket.accept();
                    System.out.println(new Date()+"\t"+"Client UP:  "+
                                         clientSocket.getInetAddress().getHostAddress()+":"+clientSocket.getPort()+"/"+
                                         clientSocket.getLocalAddress().getHostAddress()+":"+clientSocket.getLocalPort());
                    // Each client gets its own sender thread; ths only numbers the thread names.
                    SendMiniSeedStream smss = new SendMiniSeedStream(server.stationCode[index],clientSocket);
                    Thread thread = new Thread(smss);
                    ths ++;
                    thread.setName("ClinetThread-"+server.stationCode[index]+":"+ths);
                    thread.start();
                    // The sender thread is started first and registered as a listener for its
                    // station one second later.
                    try{
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException iEx) {
                    }
                    LissBufferManager.addQueueAddElementEventListener(server.stationCode[index],smss);
                }catch(SocketException sEx){
                    System.err.println(new Date()+":\tSUN(?)\t"+ sEx.getMessage());
                    try{
                        Thread.sleep(10000);
                    }
                    catch (InterruptedException iEx) {
                    }
                }catch(IOException ioEx){
                    System.out.println(new Date()+":\tError in Server2ASLServer.run()");
                }
            }
        }
    }

    /**
     * Starts the relay on its own thread, and main returns immediately.
     */
    public static void main(String[] args) {
        Server2ASLServer server2ASLServer = new Server2ASLServer();
        new Thread(server2ASLServer).start();
    }
}
