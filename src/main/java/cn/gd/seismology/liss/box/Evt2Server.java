/*
 * Forwards real-time mini-SEED frames from event ports to a LISS server. main loads shared
 * settings from a properties file into static fields, then starts one thread per configured event
 * entry, each with its own order index. Each thread logs in, selects binary transfer and passive
 * mode, and opens a real-time store stream for its port's station codes. It then copies every
 * frame read from that port to the stream, reconnecting after a write error. loadCFG has to finish
 * before any thread starts, because each thread reads the static settings.
 */
package cn.gd.seismology.liss.box;

import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissException;
import cn.gd.seismology.liss.client.LissOutputStream;
import cn.gd.seismology.liss.client.LissTransferType;
import cn.gd.seismology.realtimestream.EventPort;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 读地震台数字台网实时地震波形EVENT文件，通过传输得到的实时MINI-SEED
 * 码，通过LISS服务器转发其它。
 *
 * @see cn.gd.seismology.liss.client.LissClient
 * @see EVT2MiniSeed
 */
public class Evt2Server implements Runnable {

    public static final String cvsid = "$Id: Evt2Server.java,v 1.5 2002/12/11 14:56:05 devel Exp $";
    private LissClient lissClient = null;
    private BufferedOutputStream socketOutputStream = null;
    private static String host;
    private static int port;
    private static String user;
    private static String password;
    /**
     * Update period in milliseconds, 990 unless EvtBox.updatePeriod is set; passed to every
     * EventPort.
     */
    private static int updateMs = 990;
    /**
     * Shared by all instances; each thread uses only the entry at its order index.
     */
    private static EventPort[] evtPort = null;
    private byte[] miniSeedFrame = null;
    private int order = 0;
    private static int nEvt;

    public Evt2Server() {
    }

    private void loadCFG() throws java.io.IOException {
        //读入配置数据
        Properties props = new Properties();
        // A relative file name, resolved against the working directory; a missing file throws out
        // of main before any thread starts.
        props.load(new FileInputStream("Evt2Server.properties"));
        host = props.getProperty("EvtBox.host");
        // A missing or non-numeric port makes parseInt throw NumberFormatException.
        port = Integer.parseInt(props.getProperty("EvtBox.port"));
        user = props.getProperty("EvtBox.user");
        password = props.getProperty("EvtBox.password");
        String strMs = props.getProperty("EvtBox.updatePeriod");
        if (strMs == null) {
            updateMs = 990;
        } else {
            updateMs = Integer.parseInt(strMs);
        }
        String events = props.getProperty("EvtBox.event");
        // Entries are split on ";", e.g. "a;b" gives nEvt 2, two EventPorts and two threads.
        StringTokenizer st = new StringTokenizer(events, ";");
        nEvt = st.countTokens();
        evtPort = new EventPort[nEvt];
        for (int j = 0; j < nEvt; j++) {
            evtPort[j] = new EventPort(st.nextToken());
            evtPort[j].setUpdatePeriod(updateMs);
        }
    }

    void setOrder(int ord) {
        order = ord;
    }

    /**
     * Connect the server.
     */
    public void connectServer(String host, int port, String user, String password) throws IOException, LissException {
        LissClient lissClient = new LissClient(host, port);
        lissClient.login(user, password);
        System.out.println("Logged in");
        lissClient.setType(LissTransferType.BINARY);
        System.out.println("Set transfer type");
        //activate passive mode on real time server
        lissClient.setRTServerPassiveMode(true);
        //send real time data to server
        String[] stnCodes = evtPort[order].getAllStationCode();
        LissOutputStream lissOutputStream = lissClient.storeRealTimeStream(stnCodes);
        // Replaces socketOutputStream, so after a reconnect run writes to the new stream.
        socketOutputStream = new BufferedOutputStream(lissOutputStream);
    }

    public void run() {
        try {
            // A failure on the first connection exits the whole JVM, stopping the other threads
            // too.
            connectServer(host, port, user, password);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
        }

        while (true) {
            // A null frame is skipped; the loop has no pause of its own.
            miniSeedFrame = evtPort[order].readMiniSeedFrame();
            try {
                if (miniSeedFrame != null) {
                    socketOutputStream.write(miniSeedFrame);
                    socketOutputStream.flush();
                }
            } catch (IOException ioEx) {
                // A write error is printed, the broken stream is closed and the server is
                // connected again.
                ioEx.printStackTrace();
                try {
                    socketOutputStream.close();
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                try {
                    // If reconnecting fails, the error is only printed and the loop goes on.
                    connectServer(host, port, user, password);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }//while
    }

    public static void main(String[] args) throws java.io.IOException {
        Evt2Server evt2Server1 = new Evt2Server();
        evt2Server1.loadCFG();
        evt2Server1.setOrder(0);
        Thread thread = new Thread(evt2Server1);
        thread.setName("Evt to Server0");
        thread.start();
        // Starts one more thread for each remaining entry, e.g. nEvt 3 gives threads named "Evt to
        // Server0" to "Evt to Server2".
        for (int i = 1; i < nEvt; i++) {
            Evt2Server evt2Server = new Evt2Server();
            evt2Server.setOrder(i);
            thread = new Thread(evt2Server);
            thread.setName("Evt to Server" + i);
            thread.start();
        }
    }
}
