/*
 * Forwards Result messages from MsgManager to one client's socket, keeping only types that share a
 * bit with msgAccessMask. Messages arrive through the listener into a 512-entry fixQueue, and run
 * wakes on notify or every 100 ms, first pulls any messages held for this user in
 * Server.sendMsgHistory and then writes the queued ones. Location results, when sharing is on, are
 * also parsed as XML so that only well-formed ones are logged as delivered. On exit, messages
 * still queued are moved into a 150-entry history queue under the user's short name. The
 * constructor discards any history already held for that name.
 */
package cn.gd.seismology.liss.server;

import cn.gd.convert.DateToString;
import cn.gd.seismology.config.XmlLocation;
import cn.gd.seismology.liss.message.Result;
import cn.gd.util.QueueAddElementEvent;
import cn.gd.util.QueueAddElementEventListener;
import cn.gd.util.SynchronizedFixQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

/** Send message stream */
public class SendMsgStream implements Runnable, QueueAddElementEventListener {

  public static final String cvsid =
      "$Id: SendMsgStream.java,v 1.9.2.3 2005/04/19 05:06:01 devuser Exp $";

  private ServerPI pi;

  Socket dataSocket = null;
  /**
   * Set only by stop, so that run ends without calling pi.quit.
   */
  private boolean bAbortInSendMsgStream = false;
  private boolean bFinish = false;
  private SynchronizedFixQueue fixQueue = new SynchronizedFixQueue(512, "sendMsg");

  private Object lock = new Object();
  /**
   * ANDed with each Result type; a mask of zero lets nothing through.
   */
  private int msgAccessMask = 0;

  /** Constructor */
  public SendMsgStream(ServerPI pclient, Socket dSocket, int mask) {
    pi = pclient;
    dataSocket = dSocket;
    msgAccessMask = mask;

    String shortUserName = pi.getLissUser().getShortUserName();
    SynchronizedFixQueue queue =
      (SynchronizedFixQueue)Server.sendMsgHistory.get(shortUserName);
    if(queue!=null){
      // Locks the history queue, as checkHistory does, so draining it cannot interleave with
      // another stream moving entries.
      synchronized (queue){
        int size = queue.getSize();
        for(int i=0; i<size; i++)
          queue.popFront();
      }
      Server.sendMsgHistory.remove(shortUserName);
    }
  }


  public void run() {
    System.err.println(pi.getLoggerHeader() + ":\tSendMsgPortClient-" +
                       dataSocket.getInetAddress().getHostAddress() + ":" +
                       dataSocket.getPort() + " start");

    MsgManager.sendLogInfo(5,"用户 " + pi.getPILoggerHeader() + " 开始接收信息");
    MsgManager.addMonitorUser(pi.getLoginUserName(),pi.getRemoteHostAddress(),
                              pi.getRemoteHostPort()+"");

    // Registers before the loop so messages published from now on are queued.
    addAccess();
    while (!bFinish) {
      try {
        synchronized (lock) {
          lock.wait(100);
        }
        // Held history goes ahead of the messages already in fixQueue.
        checkHistory();
        int size = fixQueue.getSize();
        while (size-- != 0) {
          Result result = (Result)fixQueue.getFront();
          // Popped before writing, so a message whose write throws is gone and is not moved into
          // history.
          fixQueue.popFront();
          if(fixQueue.getMaxQueueSize() < size+2) {
            System.err.println(pi.getLoggerHeader() +
                ":\tWARNING: The Send Message Buffer(" +
                fixQueue.getSize() + "/" + fixQueue.getMaxQueueSize() +
                ") for " +
                dataSocket.getInetAddress().getHostAddress() + ":" +
                dataSocket.getPort() +
                " is overflow, the old data will lost.");
               MsgManager.sendLogInfo(4,"用户 " + pi.getPILoggerHeader()
                                          + " 的发送队列快满，" + "旧数据将被抛弃");
          }
          // For example, type 0x10020 with mask 0x20 passes, while with mask 0x1 it is skipped.
          if( (result.getType()&msgAccessMask) != 0){
            dataSocket.getOutputStream().write(result.getBytes());
            dataSocket.getOutputStream().flush();

            // Needs both the 0x10000 and 0x20 bits plus Server.bGShare; any parse exception counts
            // as failure.
            if(((result.getType()&0x10020) == 0x10020 )
              &&Server.bGShare){
              // 定位结果信息：检查xml结构后记录发送结果
              XmlLocation location = new XmlLocation();
              ByteArrayInputStream bais = new ByteArrayInputStream(result.getData());
              boolean parse_xml_ok= false;
              try{//符合xml规范结构
                parse_xml_ok = location.parseLocation(bais);
              } catch (Exception e){}
              if(parse_xml_ok){// 当且仅当xml结构完整，记录发送成功
                // The log key is the network ID followed by the full message time.
                String str = result.getNetworkID() + DateToString.getFullTime(result.getMsgTime());
                MsgManager.sendLogInfo(5, "服务成功发送信息 " + str + "给用户： " + pi.getPILoggerHeader());
                System.err.println("--------send "+str+" is OK--------");
              }
              else{
                System.err.println(new java.util.Date() +
                         ":\tWARNING FAILT to PARSE xml file");
                MsgManager.sendLogInfo(4,"用户 " + pi.getPILoggerHeader()
                +"接收的定位结果不合法，具体错误可在log/server.log中找到");
              }
            }
            else if (result.getType() != 131328) // not for a log: its own log would follow it
              MsgManager.sendLogInfo(5, "服务成功发送信息"+ result + "给用户 " +
                                 pi.getPILoggerHeader());
          }
        }
      }
      catch (InterruptedException iEx) {}
      catch (SocketException sEx) {
        MsgManager.sendLogInfo(5,"服务器给用户 " + pi.getPILoggerHeader() +
                               "的发送连接中断： " + sEx.getMessage() );
        System.err.println(pi.getLoggerHeader() + ":\tSocketException in SendMsgStream");
        System.err.println("\tSendMsgPortClient-" +
                           dataSocket.getInetAddress().getHostAddress() + ":" +
                           dataSocket.getPort() + " connection Broken.");
        bFinish = true;
      }
      catch (InterruptedIOException iioEx) {
        MsgManager.sendLogInfo(5,"服务器给用户 " + pi.getPILoggerHeader() +
                               "的发送连接超时中断");
        System.err.println(pi.getLoggerHeader() + ":\tInterruptedIOException in SendMsgStream");
        bFinish = true;
        try {
          // Waits five seconds before the loop ends on a timeout.
          Thread.sleep(5000);
        }
        catch (InterruptedException iEx) {}
      }
      catch (IOException ioEx) {
        MsgManager.sendLogInfo(5,"服务器给用户 " + pi.getPILoggerHeader() +
                               "的发送连接IO错误中断： " + ioEx.getMessage() );
        System.err.println(pi.getLoggerHeader() + ":\tIOException in SendMsgStream");
        System.err.println("\tSendMsgPortClient-" +
                           dataSocket.getInetAddress().getHostAddress() + ":" +
                           dataSocket.getPort() + " connection Broken.");
        ioEx.printStackTrace();
        try {
          if (dataSocket != null) dataSocket.close();
        }
        catch (IOException e) {}
        bFinish = true;
      }
    }

    try {
      if (dataSocket != null) dataSocket.close();
    }
    catch (IOException e) {}

    MsgManager.removeMonitorUser(pi.getLoginUserName(),
                                 pi.getRemoteHostAddress(),
                                 pi.getRemoteHostPort()+"");

    removeAccess();


    // Size is taken once so exactly the messages left now move to history, in queue order.
    int size = fixQueue.getSize();
    String shortUserName = pi.getLissUser().getShortUserName();
    // Creates the per-user history queue of 150 entries on first use.
    if (null == (SynchronizedFixQueue)Server.sendMsgHistory.
        get(shortUserName))
      Server.sendMsgHistory.put(shortUserName,
                                new SynchronizedFixQueue(150, "sendMsg-"+shortUserName));
    SynchronizedFixQueue queue =
      (SynchronizedFixQueue) Server.sendMsgHistory.get(shortUserName);
    for(int i=0; i<size; i++) {
      queue.addBack(fixQueue.getFront());
      fixQueue.popFront();
    }
    System.err.println(pi.getLoggerHeader() + ":\tSendMsgPortClient-" +
                       dataSocket.getInetAddress().getHostAddress() + ":" +
                       dataSocket.getPort() + " stop");
    // Only a connection that ended on its own quits the client session.
    if (!bAbortInSendMsgStream) pi.quit();
  }

  /**
   * Moves every held message for this user into fixQueue under the history queue's lock, leaving
   * the history empty.
   */
  private void checkHistory(){
    String shortUserName = pi.getLissUser().getShortUserName();
    SynchronizedFixQueue queue =
      (SynchronizedFixQueue) Server.sendMsgHistory.get(shortUserName);
    if(queue!=null)
      synchronized (queue){
        int size = queue.getSize();
        for(int i=0; i<size; i++){
          fixQueue.addBack(queue.getFront());
          queue.popFront();
        }
    }
    return;
  }

  public void QueueAddElementHandler(QueueAddElementEvent event) {
    // Every published value is cast to Result, and notify wakes run before its 100 ms timeout.
    Result result = (Result) event.getValue();
    fixQueue.addBack(result);
    synchronized (lock) {
      lock.notify();
    }
  }

  /** Add a new access to download. */
  public synchronized void addAccess() {
    MsgManager.addQueueAddElementEventListener(this);
  }

  /** Remove this stream from the message listeners. */
  public synchronized void removeAccess() {
    MsgManager.removeQueueAddElementEventListener(this);
  }


  /**
   * run sees bFinish within one 100 ms wait and then saves unsent messages to history.
   */
  public void stop() {
    bAbortInSendMsgStream = true;
    bFinish = true;
  }
}
