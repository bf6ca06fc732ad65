/*
 * Reads miniSEED frames from serial ports and forwards them to a Liss2 server. run loads
 * Serial2Server.properties, makes one connection attempt through reConnection, then startSend
 * opens a SerialConnection for each configured port with this object as its listener. Each
 * DATA_AVAILABLE event goes to serialEvent, which finds the port's PortConnectStation in pcsTable
 * by port name, stamps sequence numbers into the frame and writes it to the shared stream. A
 * socket or I/O error there calls reConnection from the event handler itself. After a 15-second
 * wait, main also starts an event download thread and a command server that share pcsTable, each
 * only when it is enabled.
 */
package cn.gd.seismology.liss.box;

import cn.gd.io.ConsoleLogger;
import cn.gd.io.FileConsoleLogger;
import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissException;
import cn.gd.seismology.liss.client.LissOutputStream;
import cn.gd.seismology.liss.client.LissTransferType;
import cn.gd.seismology.realtimestream.SerialConnection;
import cn.gd.seismology.realtimestream.SerialConnectionException;
import cn.gd.seismology.realtimestream.SerialParameters;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.comm.CommPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class Serial2Server implements Runnable, SerialPortEventListener {
  public final static String cvsid =
    "$Id: Serial2Server.java,v 1.20 2004/05/26 09:12:04 jdoe Exp $";

  /**
   * Maps a serial port name to its PortConnectStation. serialEvent uses it to find the source of
   * an event, and main passes it to the download thread and the command handler.
   */
  private Hashtable pcsTable = new Hashtable();
  private PortConnectStation[] pcs = null;
  /**
   * Zero-padded to six digits, so 42 becomes '000042'; serialEvent locks on it while formatting.
   */
  private static DecimalFormat fmt = new DecimalFormat("000000");
  /**
   * Quit Sending Data if true.
   */
  private boolean bQuit = false;

  /**
   * Replaced by each connectServer call.
   */
  private LissClient lissClient = null;
  /**
   * Stays null until a connection succeeds; serialEvent treats a null stream as an I/O error.
   */
  private BufferedOutputStream sockeOutputStream = null;
  private String host;
  private int port;
  private String user;
  private String password;
  /**
   * Applied to each connection after it opens in startSend.
   */
  private int maxCompressSamples = 1024;
  private boolean bLogLost = false;

  private ConsoleLogger LOG;
  private String logFile;

  /**
   * These flags and the port are read by main after its 15-second wait.
   */
  boolean bSerialPortSrv = false;
  boolean bDownloadEvent = false;

  int SerialSrvport = 5010;

  /**
   * 加载配置文件
   * @throws IOException
   */
  private void loadCFG() throws IOException {
    // Throws if the file is missing, if the target port or SerialBox.cfg is absent, or if an entry
    // is malformed; run only prints the exception and continues.
    Properties props = new Properties();

    // Get configuration from a file.
    props.load(new FileInputStream("Serial2Server.properties"));

    // 设定Liss2服务器的IP地址
    host = props.getProperty("SerialBox.target.host");

    // 设定Liss2服务器的共享数据端口，用于接收共享数据
    port = Integer.parseInt(props.getProperty("SerialBox.target.port"));

    // Liss2服务器中的上传用户
    user = props.getProperty("SerialBox.target.user");

    // 设定LISS服务器中的上传用户的密码
    password = props.getProperty("SerialBox.target.password");

    //获取是否压缩数据 压缩最大采样点.
    try {
      String strMax = props.getProperty("SerialBox.maxCompressSamples",
                                        "1024");
      if (strMax == null) {
        System.err.println(
          "WARING: SerialBox.maxCompressSamples not found .");
        System.err.println("  set default 1024");
      }
      // A non-numeric value prints a warning and keeps the previous value, 1024 on the first load.
      maxCompressSamples = Integer.parseInt(strMax);
    }
    catch (NumberFormatException nfEx) {
      System.err.println(
        "WARING: SerialBox.maxCompressSamples should set Integer.");
      System.err.println("  set default 1024");
    }

    // 获取配置中 串口对应站码的配置
    StringTokenizer portEntries = new StringTokenizer(props.getProperty(
      "SerialBox.cfg"), "+");
    // Each '+'-separated entry has five whitespace-separated fields: port name, data type, serial
    // settings, station code and channel list, for example 'COM1 EDAS 9600:N:8:1 TST
    // GD/TST/00/BHZ'. A missing field throws NoSuchElementException.
    pcs = new PortConnectStation[portEntries.countTokens()];
    StringTokenizer fields = null;
    StringTokenizer channels = null;

    // 解析配置中 串口对应站码的配置
    for (int i = 0; i < pcs.length; i++) {
      fields = new StringTokenizer(portEntries.nextToken());
      // A repeated port name keeps both entries in pcs, but only the later one stays in pcsTable,
      // which serialEvent and the helper threads use.
      pcs[i] = new PortConnectStation();
      // 设置端口名称
      pcs[i].comPort = fields.nextToken();

      // The type name is matched case-insensitively, so 'edas_req' selects DATA_TYPE_EDAS_REQ.
      String data_type = fields.nextToken();
      // An unrecognised type name leaves the default, DATA_TYPE_EDAS.
      if (data_type.equalsIgnoreCase("EDAS")) {
        pcs[i].data_type = SerialConnection.DATA_TYPE_EDAS;
        System.err.println(pcs[i].comPort + " data type is: EDAS");
      }
      else if (data_type.equalsIgnoreCase("EDAS_REQ")) {
        pcs[i].data_type = SerialConnection.DATA_TYPE_EDAS_REQ;
        System.err.println(pcs[i].comPort + " data type is: EDAS_REQ");
      }
      else if (data_type.equalsIgnoreCase("ALTUS")) {
        pcs[i].data_type = SerialConnection.DATA_TYPE_ALTUS;
        System.err.println(pcs[i].comPort + " data type is: ALTUS");
      }
      else if (data_type.equalsIgnoreCase("DR24")) {
        pcs[i].data_type = SerialConnection.DATA_TYPE_DR24;
        System.err.println(pcs[i].comPort + " data type is: DR24");
      }

      // 设置端口参数
      String spStr = fields.nextToken();
      // Only these exact strings are recognised, and only the baud rate is set from them; any
      // other text, such as '9600:E:7:1', gives 9600.
      SerialParameters sp = new SerialParameters();
      if (spStr.equals("4800:N:8:1")) {
        sp.setBaudRate(4800);
      }
      else if (spStr.equals("9600:N:8:1")) {
        sp.setBaudRate(9600);
      }
      else if (spStr.equals("19200:N:8:1")) {
        sp.setBaudRate(19200);
      }
      else if (spStr.equals("38400:N:8:1")) {
        sp.setBaudRate(38400);
      }
      else if (spStr.equals("57600:N:8:1")) {
        sp.setBaudRate(57600);
      }
      else if (spStr.equals("115200:N:8:1")) {
        sp.setBaudRate(115200);
      }
      else {                  // default 9600 N 8 1
        sp.setBaudRate(9600);
      }

      // 取得串口 站码 方向1 方向2 ..
      pcs[i].stationCode = fields.nextToken();
      pcs[i].sp = sp;
      // Channel descriptions are "|"-separated, for example "GD/TST/00/BHZ:BHE:BHN|GD/TST/01/LHZ".
      channels = new StringTokenizer(fields.nextToken(), "|");
      pcs[i].chanDis = new String[channels.countTokens()];
      for (int j = 0; j < pcs[i].chanDis.length; j++) {
        pcs[i].chanDis[j] = channels.nextToken();
      }

      // 设置对应端口
      // 此表用于判断哪一个端口发生事件
      pcsTable.put(pcs[i].comPort, pcs[i]);
    }

    // Defaults used by the file logger: 10 archive files and a 'when' value of 1024.
    int count = 10;
    int size = 1024;
    String strTmp = props.getProperty("SerialBox.archiveFileCount");
    if (strTmp != null) {
      try {
        count = Integer.parseInt(strTmp);
      } catch (NumberFormatException nEx) {
        System.err.println(
          "SerialBox.archiveFileCount must be number\nUse default");
      }
    }

    // The logger receives SerialBox.when as raw text; the parse only checks that it is numeric and
    // warns otherwise, except for the literal '$W0'.
    strTmp = props.getProperty("SerialBox.when");
    if (strTmp != null) {
      try {
        size = Integer.parseInt(strTmp);
      } catch (NumberFormatException nEx) {
        if (!strTmp.equals("$W0")) {
          System.err.println("SerialBox.when must be number\nUse default");
        }
      }
    }
    else {
      strTmp = "" + size;
    }

    boolean bLog = getBooleanProperty(props, "SerialBox.log", false);

    if (bLog) {
      logFile = props.getProperty("SerialBox.logFile");
      // Created once; a later load keeps the existing logger.
      if (LOG == null) {
        FileConsoleLogger flog = new FileConsoleLogger(logFile);
        flog.setArchiveFileCount(count);
        flog.setWhen(strTmp);
        LOG = flog;
      }
    }

    bSerialPortSrv = getBooleanProperty(props,
                                        "SerialBox.startControlSerialPortSrv",
                                        false);
    // A non-numeric port throws, and the remaining flags are then not read.
    SerialSrvport = Integer.parseInt(props.getProperty(
      "SerialBox.startControlSerialPortSrv.port", "5010"));

    bDownloadEvent = getBooleanProperty(props,
                                        "SerialBox.startDownloadEventThread",
                                        false);
    bLogLost=getBooleanProperty(props,"SerialBox.logLost",false);

  }

  /**
   * 连接Liss2转发服务器
   * @throws IOException
   * @throws LissException
   */
  public void connectServer(String host, int port, String user, String password) throws
    IOException, LissException {

    // Uses the parameters, not the fields. The order is login, binary type, passive mode, then
    // storeRealTimeStream with every configured station code; the old client and stream are simply
    // replaced.
    lissClient = new LissClient(host, port);
    lissClient.login(user, password);
    System.out.println(new java.util.Date() + ":\t" + "Logged in");
    lissClient.setType(LissTransferType.BINARY);
    System.out.println("Set transfer type");
    lissClient.setRTServerPassiveMode(true);

    String[] stnCodes = new String[pcs.length];
    for (int i = 0; i < stnCodes.length; i++) {
      stnCodes[i] = pcs[i].stationCode;
    }

    // 取得共享数据接收器
    LissOutputStream lissOutputStream = lissClient.storeRealTimeStream(stnCodes);
    sockeOutputStream = new BufferedOutputStream(lissOutputStream);
  }

  public void serialEvent(SerialPortEvent e) {

    try {
      // Only DATA_AVAILABLE does any work; all other serial event types are ignored.
      switch (e.getEventType()) {
        case SerialPortEvent.DATA_AVAILABLE:

          // The port name is the key under which loadCFG stored this port's PortConnectStation.
          CommPort commPort = (CommPort) ( (EventObject) e).getSource();
          String key = commPort.getName();
          PortConnectStation portcs = (PortConnectStation) pcsTable.get(key);

          // The frame is held on portcs until it is sent and is cleared afterwards.
          portcs.miniSeedFrame = portcs.sCon.readMiniSeedFrame();
          if (portcs.miniSeedFrame == null) {
            System.err.println(new java.util.Date() + "\t" + portcs.stationCode +
                               "/" + portcs.comPort + "\t" +
                               "Could not read MiniSeedFrame, Ignore!");
            break;
          }

          if ( (portcs.miniSeedFrame == null) || (portcs.miniSeedFrame.length <= 0)) {
            break;
          }

          // 每512字节记录写入6位序号
          for (int indx = 0; indx < portcs.miniSeedFrame.length; indx += 512) {
            try {
              String seqStr;
              // Events from different ports can format at the same time, and DecimalFormat keeps
              // internal state, so access is serialized.
              synchronized (fmt) {
                seqStr = fmt.format(portcs.seq);
              }
              System.arraycopy(seqStr.getBytes(), 0,
                               portcs.miniSeedFrame, 0 + indx, 6);
              portcs.incSEQ();
            } catch (NullPointerException npEx) {
              // Prints the counter and dumps the frame to errorInSerialEvent.bin in the working
              // directory, replacing any earlier dump; the loop then goes on to the next block.
              System.err.println(fmt.format(portcs.seq));
              try {
                FileOutputStream fos = new FileOutputStream(
                  "errorInSerialEvent.bin");
                fos.write(portcs.miniSeedFrame);
                fos.flush();
                fos.close();
              }
              catch (IOException ioEx) {
                ioEx.printStackTrace();
              }
            }
          }
          // Locking this keeps frames from different ports whole on the shared stream. A null
          // stream, meaning no connection has succeeded yet, becomes an IOException, which leads
          // to a reconnect attempt.
          synchronized (this) {
            if (sockeOutputStream == null) {
              throw new IOException("Not connected to " + host);
            }
            sockeOutputStream.write(portcs.miniSeedFrame);
            sockeOutputStream.flush();
          }

          commPort = null;
          portcs.miniSeedFrame = null;
          portcs = null;
          break;
        default:
          break;
      }
    } catch (SocketException sEx) {
      System.out.println(new java.util.Date() + sEx.getMessage());
      sEx.printStackTrace();
      reConnection();
    } catch (IOException ioEx) {
      System.out.println(new java.util.Date() +  ioEx.getMessage());
      ioEx.printStackTrace();
      reConnection();
    }
  }

  /**
   * 打开串口，将串口读取的miniseed记录交由serialEvent函数转发到Liss2服务器。
   */
  public void startSend() {

    // Each connection gets its port name, data type, loss logging and channel list before it
    // opens.
    for (int i = 0; i < pcs.length; i++) {
      pcs[i].sp.setPortName(pcs[i].comPort);
      pcs[i].sCon = new SerialConnection(pcs[i].sp);
      pcs[i].sCon.setDataType(pcs[i].data_type);
      pcs[i].sCon.setLogLost(bLogLost);
      pcs[i].sCon.setChannelDiscription(pcs[i].chanDis);
      try {
        pcs[i].sCon.openConnection();
        pcs[i].sCon.setMaxCompressSamples(maxCompressSamples);
      } catch (SerialConnectionException ex) {
        System.err.println(new java.util.Date() +  ":  ");
        ex.printStackTrace();
      }
    }
    // Listeners are added only after every port has been opened; a failure is printed for that
    // port alone.
    for (int i = 0; i < pcs.length; i++) {
      try {
        pcs[i].sCon.addEventListener(this);
      } catch (SerialConnectionException ex) {
        System.err.println(new java.util.Date() +  ":  ");
        ex.printStackTrace();
      }
    }
  }

  /**
   * 断开连接
   */
  public void stopSend() {

    // For each port the listener is removed before the connection is closed.
    for (int i = 0; i < pcs.length; i++) {
      pcs[i].sCon.removeEventListener();
      pcs[i].sCon.close();
    }
  }

  /**
   * 退出连接
   */
  public void quit() {
    // Closes the serial ports first, then sets the flag polled by run.
    stopSend();
    bQuit = true;
  }

  /**
   * Makes a single attempt. On success sockeOutputStream and the client it came from are
   * replaced.
   */
  void reConnection() {
    // 重新连接Liss2服务器，失败时等待5分钟
    try {
      System.out.println(new java.util.Date() +  ":  Connecting " + host);
      connectServer(host, port, user, password);
    }
    catch (Exception ex) {
      ex.printStackTrace();

      try {
        // The sleep runs on the calling thread, which may be serialEvent's thread, and the method
        // then returns without a connection.
        Thread.sleep(300000);
      }
      catch (InterruptedException iEx) {}
      System.out.println(new java.util.Date() +  ":  Try connect Host...");
    }
  }

  /**
   * 主线程类，负责串口数据的接收转发。
   */
  public void run() {

      // Configuration errors are only printed; connection and port opening still proceed with
      // whatever loadCFG managed to set.
      try {
        System.out.println(new java.util.Date() + ":  load Configuration ");
        loadCFG();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }

      // If this single attempt fails, the ports still open; later data events then meet the null
      // stream and trigger further attempts.
      reConnection();
      System.out.println(new java.util.Date() + ": Open Serial port. ");
      startSend();

      // Checks bQuit every 10 seconds and requests garbage collection on each pass.
      while (true) {
        if (bQuit) {
          quit();
          System.exit(0);
        }
        try {
          Thread.sleep(10000);
          System.gc();
        }
        catch (InterruptedException ex) {}
      }
  }

  private final static boolean getBooleanProperty(Properties props, String name,
    boolean def) {
    // Matching is exact and case-sensitive, so 'ON' falls back to def.
    String value = props.getProperty(name);
    if (value == null)
      return def;
    if (  value.equals("true") || value.equals("yes") || value.equals("on"))
      return true;
    if (  value.equals("false") || value.equals("no") || value.equals("off"))
      return false;
    else
      return def;
  }

  public static void main(String[] args) throws Exception {
    // main reads bDownloadEvent, bSerialPortSrv and SerialSrvport only after the 15-second sleep,
    // which gives run time to load the configuration.
    Serial2Server s2Server = new Serial2Server();
    (new Thread(s2Server)).start();

   try {
    Thread.sleep(15000);
   } catch (InterruptedException ex) {
   }

   if(s2Server.bDownloadEvent ) {
     DownloadStrongDataThread ddt = new DownloadStrongDataThread(s2Server.pcsTable);
     ddt.start();
   }

   if(s2Server.bSerialPortSrv ) {
     ServerSocket ss = null;
     try {
       // A backlog of 1 lets only one pending connection wait for the command handler.
       ss = new ServerSocket(s2Server.SerialSrvport, 1);
       SerialCmdHandler cmdHandler = new SerialCmdHandler(ss, s2Server.pcsTable);
       cmdHandler.start();
     }
     catch (Exception ex) {
       // If the socket cannot be bound, the error is printed and forwarding continues without the
       // command server.
       ex.printStackTrace();
     }
   }
  }
}
