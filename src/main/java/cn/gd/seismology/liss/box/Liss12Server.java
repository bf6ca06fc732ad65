/*
 * Forwards miniSEED records from several Liss1 ports to one Liss2 server. run loads
 * Liss12Server.properties through loadCFG and logs in through connectServer. startSend then opens
 * a Liss1Port for each configured station and registers this object, so every record reaches
 * miniSeedEvent and is written to one shared buffered stream. A write failure sets bReConnect, and
 * the run loop polls it every 10 seconds, calls stopSend and repeats the whole load, connect and
 * start cycle. quit sets bQuit, which makes the loop close the ports and end the JVM.
 */
package cn.gd.seismology.liss.box;

import cn.gd.io.ConsoleLogger;
import cn.gd.io.FileConsoleLogger;
import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissException;
import cn.gd.seismology.liss.client.LissTransferType;
import cn.gd.seismology.realtimestream.Liss1Port;
import cn.gd.seismology.realtimestream.event.MiniSeedPortEvent;
import cn.gd.seismology.realtimestream.event.MiniSeedPortEventListener;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 将Liss1端口接收的miniseed记录转发到Liss2服务器的终端类，负责参数和配置文件的处理。
 *
 */

public class Liss12Server implements Runnable, MiniSeedPortEventListener {
  public final static String cvsid =
    "$Id: Liss12Server.java,v 1.7 2002/12/11 14:56:05 jdoe Exp $";

  private String host;
  private int port;
  private String user;
  private String password;
  /**
   * Set only by quit and polled by the inner run loop; nothing clears it.
   */
  private boolean bQuit = false;
  /**
   * Set by miniSeedEvent when a write fails, read by the inner run loop, and cleared at the end of
   * stopSend.
   */
  private boolean bReConnect = false;
  /**
   * Wraps the stream from storeRealTimeStream; each connectServer call replaces it, and all ports
   * write through it.
   */
  private BufferedOutputStream socketOutputStream;
  /**
   * Rebuilt on every loadCFG call, one entry per '+'-separated profile in LissBox.cfg.
   */
  private Liss1Profile[] liss1Profile = null;
  /**
   * Created on the first load that has logging enabled; later reloads keep the same logger.
   */
  private ConsoleLogger LOG;
  private String logFile;
  private boolean bDebug = false;

  /**
   * 加载配置文件
   * @throws IOException
   */
  private void loadCFG() throws IOException {
    // Throws if the file is missing, if the target port or LissBox.cfg is absent, or if the port
    // is not a number; run counts any of these as a failed attempt and retries after 10 seconds.
    Properties props = new Properties();

    // Get configuration from a file.
    props.load(new FileInputStream("Liss12Server.properties"));

    // 设定Liss2服务器的IP地址
    host = props.getProperty("LissBox.target.host");

    // 设定Liss2服务器的共享数据端口，用于接收共享数据
    port = Integer.parseInt(props.getProperty("LissBox.target.port"));

    // Liss2服务器中的上传用户
    user = props.getProperty("LissBox.target.user");

    // 设定LISS服务器中的上传用户的密码
    password = props.getProperty("LissBox.target.password");

    // 获取配置中 Liss1端口对应站码的配置
    StringTokenizer profiles = new StringTokenizer(props.getProperty("LissBox.cfg"),
                                                   "+");
    // Each '+'-separated entry holds station code, host and port separated by whitespace; 'TST
    // hostA 4000' gives stationCode TST, host hostA, port 4000. A missing field throws
    // NoSuchElementException.
    liss1Profile = new Liss1Profile[profiles.countTokens()];
    StringTokenizer fields = null;

    // 解析配置中 Liss1端口对应站码的配置
    for (int i = 0; i < liss1Profile.length; i++) {
      fields = new StringTokenizer(profiles.nextToken());
      liss1Profile[i] = new Liss1Profile();

      // 站码 主机 端口
      liss1Profile[i].stationCode = fields.nextToken();
      liss1Profile[i].host = fields.nextToken();
      // The port is always parsed here, so the profile's default of 4000 is always overwritten.
      liss1Profile[i].port = Integer.parseInt(fields.nextToken());
    }

    // Defaults used by the file logger: 10 archive files and a 'when' value of 1024.
    int count = 10;
    int size = 1024;
    String strTmp = props.getProperty("LissBox.archiveFileCount");
    if (strTmp != null) {
      try {
        count = Integer.parseInt(strTmp);
      } catch (NumberFormatException nEx) {
        System.err.println(
          "LissBox.archiveFileCount must be number\nUse default");
      }
    }

    // The logger receives LissBox.when as raw text; the parse only checks that it is numeric and
    // warns otherwise, except for the literal '$W0', which passes without a warning.
    strTmp = props.getProperty("LissBox.when");
    if (strTmp != null) {
      try {
        size = Integer.parseInt(strTmp);
      } catch (NumberFormatException nEx) {
        if (!strTmp.equals("$W0")) {
          System.err.println("LissBox.when must be number\nUse default");
        }
      }
    }
    else {
      // With no LissBox.when set, the logger gets the text '1024'.
      strTmp = "" + size;
    }

    boolean bLog = getBooleanProperty(props, "LissBox.log", false);
    bDebug = getBooleanProperty(props, "LissBox.logDebug", false);

    if (bLog) {
      logFile = props.getProperty("LissBox.logFile");
      // Guarded so that reconnect cycles reuse the first logger instead of opening the log file
      // again.
      if (LOG == null) {
        FileConsoleLogger flog = new FileConsoleLogger(logFile);
        flog.setArchiveFileCount(count);
        flog.setWhen(strTmp);
        LOG = flog;
      }
    }

  }

  /**
   * 连接Liss2转发服务器
   * @throws IOException
   * @throws LissException
   */
  private void connectServer() throws IOException, LissException {

    // The steps run in this order: login, binary transfer, passive mode, then storeRealTimeStream
    // with every configured station code. Any failure is thrown to run, which waits and retries.
    LissClient lissClient = new LissClient(host, port);
    lissClient.login(user, password);
    lissClient.setType(LissTransferType.BINARY);
    lissClient.setRTServerPassiveMode(true);

    String[] stnCodes = new String[liss1Profile.length];
    for (int i = 0; i < stnCodes.length; i++) {
      stnCodes[i] = liss1Profile[i].stationCode;
    }

    /**
     * 取得共享数据接收器
     */
    socketOutputStream = new BufferedOutputStream(lissClient.storeRealTimeStream
      (stnCodes));
  }

  /**
   * 实现接收miniseedport上传的miniseed记录转发到Liss2服务器。
   *
   * @param miniSeedPortEvent a <code>MiniSeedPortEvent</code> value
   */
  public synchronized void miniSeedEvent(MiniSeedPortEvent
                                         miniSeedPortEvent) {

    // Synchronized so that records from different Liss1 ports are written and flushed one at a
    // time on the shared stream.
    GenericMiniSeedRecord gmsRec = miniSeedPortEvent.
      getGenericMiniSeedRecord();

    if (gmsRec == null) {
      return;
    }

    // End time of the record: start plus whole seconds of samples. 1000 samples at 100 Hz add
    // 10000 ms; the cast truncates before multiplying, so 150 samples at 100 Hz add 1000 ms.
    long ms = gmsRec.getStartTime().getTime() +
      (long) (gmsRec.getNumSamples() / gmsRec.getSampleRate()) * 1000;
    // The difference from now; it is positive when the record ends in the future.
    ms = ms - (new Date()).getTime();

    try {
      // Flushing after each record sends it at once rather than waiting for the buffer to fill.
      socketOutputStream.write(gmsRec.getBytes());
      socketOutputStream.flush();
    }
    catch (IOException ioEx) {
      // This only raises the flag; the run loop notices it within about 10 seconds, and records
      // that arrive before then are still written to this stream.
      bReConnect = true;
      System.out.println(new Date() + "\t" +
                         "IOException");
      ioEx.printStackTrace();
    }
    catch (Exception ex) {
      // Any other failure while writing also forces a reconnect cycle.
      bReConnect = true;
      System.err.println(new Date() + "\t" +
                         "Exception in MiniSeedPort");
    }
  }

  /**
   * Liss2 连接器主线程类
   */
  public void run() {

    // Each outer pass reloads the properties, so edits to the file take effect at the next
    // reconnect.
    while (true) {
      try {
        loadCFG();
        System.out.println(new Date() + "\t" +
                           "connecting Liss2 Server...");
        connectServer();
        System.out.println(new Date() + "\t" +
                           "connected Liss2 Server.");
      }
      catch (Exception ex) {
        // On any setup failure, wait 10 seconds and start again from loadCFG.
        System.out.println(new Date() + "\t" + ex.getMessage());
        try {
          Thread.sleep(10000);
        }
        catch (InterruptedException iEx) {}
        System.out.println(new Date() + "\t" +
                           "Try connect CLISS2 Server...");
        continue;
      }
      System.out.println("Start Send...");
      startSend();

      // Polls both flags every 10 seconds; a reconnect request breaks to the outer loop, and a
      // quit closes the ports and exits.
      while (true) {
        if (bReConnect) {
          stopSend();
          break;
        }
        if (bQuit) {
          stopSend();
          System.exit(0);
        }
        try {
          Thread.sleep(10000);
        }
        catch (InterruptedException ex) {}
      }
    }
  }

  /**
   * 开启miniseedport，连接Liss1数据源。将miniseedport收到的miniseed记录交由miniSeedEvent函数转发到Liss2服务器。
   */
  public void startSend() {

    // One Liss1Port per profile, stored in that profile so that stopSend can close it.
    for (int i = 0; i < liss1Profile.length; i++) {
      liss1Profile[i].liss1Port = new Liss1Port(liss1Profile[i].host,
                                                liss1Profile[i].port,
                                                liss1Profile[i].stationCode);
    }

    /**
     * 注册本对象为miniseedport的记录监听器
     */
    for (int i = 0; i < liss1Profile.length; i++) {
      // Listeners are added only after every port exists; from this point records reach
      // miniSeedEvent.
      liss1Profile[i].liss1Port.addMiniSeedPortEventListener(this);
    }
  }

  /**
   * 断开连接
   */
  public void stopSend() {

    // For each port the listener is removed before the port is closed.
    for (int i = 0; i < liss1Profile.length; i++) {
      liss1Profile[i].liss1Port.removeMiniSeedPortEventListener(this);
      liss1Profile[i].liss1Port.close();
    }
    // Cleared last so that the next outer pass starts with no pending reconnect.
    bReConnect = false;
  }

  /**
   * 退出连接
   */
  public void quit() {
    // Takes effect only at the next poll of the run loop, up to about 10 seconds later.
    bQuit = true;
  }

  /**
   * Gets the boolean property specified.
   *
   * @param props a <code>Properties</code> file
   * @param name a <code>String</code> specifying the value
   * @param def a <code>boolean</code> default value
   * @return a <code>boolean</code> value
   */
  private final static boolean getBooleanProperty(Properties props,
                                                  String name, boolean def) {

    // Matching is exact and case-sensitive, so 'Yes' with def false gives false.
    String value = props.getProperty(name);
    if (value == null) {
      return def;
    }

    if (value.equals("true") || value.equals("yes") || value.equals("on")) {
      return true;
    }
    if (value.equals("false") || value.equals("no") || value.equals("off")) {
      return false;
    }
    else {
      return def;
    }
  }

  /**
   * 主函数
   *
   * @param args String[]
   */
  public static void main(String[] args) {
    // The server runs on a new thread; main returns, and that non-daemon thread keeps the JVM
    // running.
    Liss12Server liss12Server = new Liss12Server();
    (new Thread(liss12Server)).start();
  }
}
