/*
 * Streams MiniSeed records for the requested stations to one client's data socket. The constructor
 * first queues records the client missed, walking sequence numbers from the last one sent (given
 * in ids or remembered in stn2id) up to the newest in LissBufferManager. It then queues the newest
 * record for each station and registers as a listener for that station. Listener callbacks and
 * addOneMiniSeedRecord append to fixQueue and notify lock, and run drains the queue, writing each
 * record whose channels pass both masks and recording its sequence number in stn2id. When run ends
 * it closes the socket and unregisters every station, and it calls pi.quit unless stop was called.
 */
package cn.gd.seismology.liss.server;

import cn.gd.util.QueueAddElementEvent;
import cn.gd.util.QueueAddElementEventListener;
import cn.gd.util.SynchronizedFixQueue;

import edu.iris.miniseedutils.steim.ChannelMask;
import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/** send MiniSeed data for each user */

class SendMiniSeedStream implements Runnable, QueueAddElementEventListener {

  /**
   * Formats sequence numbers as six zero-padded digits, matching the modulo 1000000 wrap (e.g.
   * 999999 + 1 becomes "000000").
   */
  private static DecimalFormat fmt = new DecimalFormat("000000");

  /**
   * Station code to the sequence number of the last record run handled, kept as a String; the
   * caller supplies this table and run updates it for every record it takes off the queue.
   */
  Hashtable stn2id;

  private ServerPI pi;

  Socket dataSocket = null;

  /**
   * Set only by stop; when true, run ends without calling pi.quit.
   */
  private boolean bAbort = false;

  /**
   * Station code to the ChannelMask clone requested for it; run drops records for stations not in
   * this table.
   */
  Hashtable scTbl = null;

  /**
   * Loop flag for run, set by stop or by any socket error.
   */
  boolean bFinish = false;

  private SynchronizedFixQueue fixQueue = null;

  /**
   * run waits on this for at most 100 ms per pass, so producers' notify wakes it early and the
   * timeout makes it poll otherwise.
   */
  private Object lock = new Object();

  /** Constructor */
  public SendMiniSeedStream(ServerPI pclient, Socket dSocket,
      String[] stationCode, String[] ids, ChannelMask cm,
      Hashtable stn2id) {
    pi = pclient;
    dataSocket = dSocket;
    this.stn2id = stn2id;
    scTbl = new Hashtable();
    // Capacity is one full station buffer per requested station, so a complete backlog for every
    // station can fit.
    fixQueue = new SynchronizedFixQueue( stationCode.length *
        LissBufferManager.getMaxBufferLength(), "sendMiniSeed");
    System.err.println("History NOT send data:");
    System.err.println("\tstn\told_id\told_time\t\tnew_id\tnew_time");
    for (int i = 0; i < stationCode.length; i++) {
      // An empty id means resume from the sequence number remembered in stn2id for this station.
      boolean bLocal = ids[i].equals("");
      String id ;
      if(bLocal) id = (String)stn2id.get(stationCode[i]);
      else id = ids[i];
      // Stations with no known last id, or with an empty buffer, get no backfill.
      if (id != null) {
        if( LissBufferManager.getSize(stationCode[i]) > 0) {
          int nid = Integer.parseInt(id);
          GenericMiniSeedRecord old_gmsr =
              LissBufferManager.getMiniSeedRecord(stationCode[i], id);
          GenericMiniSeedRecord new_gmsr =
              LissBufferManager.getNewest(stationCode[i]);
          String newestID =
              (new_gmsr==null)?"null":new_gmsr.getSequenceNumber();
              if (Integer.parseInt(newestID) != nid) {
                System.err.println("\t" + stationCode[i] + ",\t" +
                    ids[i] + "(" +
                    (stn2id.get(stationCode[i])==null?"null":stn2id.get(stationCode[i]))
                    + ")" + ",\t" +
                    ((old_gmsr==null)?"null":old_gmsr.getStartTime().getDateTime()) + "\t" +
                    newestID + ",\t" +
                    ((new_gmsr==null)?"null":new_gmsr.getStartTime().getDateTime()));

                // Starts from the record after the last one sent.
                if(bLocal)
                  nid = (nid + 1) % 1000000;
                else
                  nid = (nid + 1) % 1000000;

                GenericMiniSeedRecord lost_gmsr = null;
                int n=0;
                int maxLen= LissBufferManager.getMaxBufferLength();
                // For example, last sent 000010 and newest 000013 queues 000011 and 000012, then
                // stops at 13; records no longer in the buffer are skipped, and the newest is
                // queued by the second loop.
                while (Integer.parseInt(newestID) != nid) {
                  lost_gmsr = LissBufferManager.getMiniSeedRecord(stationCode[i],
                      fmt.format(nid));
                  if(lost_gmsr != null){
                    LissBufferManager.Element element = new LissBufferManager.Element(lost_gmsr.getBytes());
                    fixQueue.addBack(element);
                  }
                  // The newest is re-read each step because the buffer can grow while the walk
                  // runs.
                  new_gmsr = LissBufferManager.getNewest(stationCode[i]);
                  newestID = (new_gmsr == null) ?"-1":new_gmsr.getSequenceNumber();
                  nid = (nid + 1) % 1000000;
                  n++;
                  // Caps the walk at twice the buffer length so it ends even if nid never meets
                  // the newest id, e.g. when newest reads as -1.
                  if(n>maxLen*2) {
                    System.err.println("WARNING: looped a cycle. break! ");
                    break;
                  }
                }
                System.err.println(new java.util.Date() + ":\tFinised finding(" +
                    n + ") lost data for " + stationCode[i]);
              }
        }
      }
    }

    for(int i=0; i< stationCode.length; i++) {
      addDownloadStation(stationCode[i], (ChannelMask)cm.clone() );
      GenericMiniSeedRecord new_gmsr =
          LissBufferManager.getNewest(stationCode[i]);
      // Gives the client the current record at once, so this runs after the backfill records
      // already queued.
      if (new_gmsr != null) {
        LissBufferManager.Element element = new LissBufferManager.Element(new_gmsr.getBytes());
        fixQueue.addBack(element);
      }
    }
    bAbort = false;
  }

  /** Add a new station to download. */
  public synchronized void addDownloadStation(String stnCode, ChannelMask cm) {
    LissBufferManager.addQueueAddElementEventListener(stnCode, this);
    scTbl.put(stnCode, cm.clone());
  }

  /** Remove a station from download list. */
  public synchronized void removeDownloadStation(String stnCode) {
    LissBufferManager.removeQueueAddElementEventListener(stnCode, this);
    scTbl.remove(stnCode);
  }

  /**
   * run notices bFinish within one 100 ms wait; bAbort keeps it from calling pi.quit.
   */
  public void stop() {
    bAbort = true;
    bFinish = true;
  }

  /** A new miniseed record is putted into manager.*/
  public void QueueAddElementHandler(QueueAddElementEvent e) {
    e.getQueueID();
    Object value = e.getValue();
    if(value==null) {
      System.err.println(new java.util.Date() + " Size: " + fixQueue.getSize());
    }
    fixQueue.addBack(value);
    synchronized (lock) {
      lock.notify();
    }
    return;
  }

  /** To download history miniseed record. */
  public void addOneMiniSeedRecord(GenericMiniSeedRecord gmsr) {
    // Wrapped as an Element so run handles history records exactly like live ones.
    LissBufferManager.Element element = new LissBufferManager.Element(gmsr.getBytes());
    fixQueue.addBack(element);

    synchronized (lock) {
      lock.notify();
    }
  }

  public void run() {
    System.err.println(pi.getLoggerHeader() + ":\tSendDataPortClient-" +
                       dataSocket.getInetAddress().getHostAddress() + ":" +
                       dataSocket.getPort() + " start");
    int prio = pi.getLissUser().getPriority();
    // Users with priority below 5 get level 5 notices, others level 6.
    pi.sendSMS((prio<5)?(5):(6),pi.getLoggerHeader() +
                       ":\tSendDataPortClient-" +
                       dataSocket.getInetAddress().getHostAddress() + ":" +
                       dataSocket.getPort() + " start");
    pi.setRTDataPortStatus(true);
    while (!bFinish) {
      try {
        GenericMiniSeedRecord gmsr;
        // Only the records present at the start of the pass are handled; later ones wait for the
        // next pass.
        int size = fixQueue.getSize();
        while (size-- != 0) {
          LissBufferManager.Element elmnt = (LissBufferManager.Element)fixQueue.getFront();
          gmsr = GenericMiniSeedRecord.buildMiniSeedRecord(elmnt.getBytes());
          if(fixQueue.getMaxQueueSize() < size+2) {
            System.err.println(pi.getLoggerHeader() +
                ":\tWARNING: The Send MiniSeed Buffer for " +
                dataSocket.getInetAddress().getHostAddress() + ":" + dataSocket.getPort() +
                " is overflow, the old data will lost.");
          }
          // Records that fail to build are dropped and logged with the queue size.
          if(gmsr==null) {
            System.err.println(new java.util.Date() + " Size: " + fixQueue.getSize());
            fixQueue.popFront();
            continue;
          }
          String stnCode = gmsr.getStation();
          String id = gmsr.getSequenceNumber();
          ChannelMask cm = (ChannelMask)scTbl.get(stnCode);
          ChannelMask urcm = pi.getLissUser().getChannelMask(stnCode);

          // A record is written only if both the requested mask and the user's own mask contain
          // its channels; otherwise it is dropped silently.
          if (cm != null && cm.contain(gmsr.getChannelMask())
              && urcm != null && urcm.contain(gmsr.getChannelMask())) {
            byte[] Bytes = gmsr.getBytes();
            dataSocket.getOutputStream().write(Bytes);
            dataSocket.getOutputStream().flush();
          }
          // Removed only after the write succeeds; stn2id is updated even for filtered records, so
          // a later empty id resumes after them.
          fixQueue.popFront();
          stn2id.remove(stnCode);
          stn2id.put(stnCode, id);
        }
        synchronized (lock) {
          lock.wait(100);
        }
      }
      catch (InterruptedException iEx) {}
      catch (SocketException sEx) {
        System.err.println(pi.getLoggerHeader() + ":\tSocketException in SendMiniSeedStream");
        System.err.println("\tSendDataPortClient-" +
                           dataSocket.getInetAddress().getHostAddress() + ":" +
                           dataSocket.getPort() + " connection Broken.");
        bFinish = true;
      }
      catch (InterruptedIOException iioEx) {
        System.err.println(pi.getLoggerHeader() + ":\tInterruptedIOException in SendMiniSeedStream");
        bFinish = true;
        try {
          // Waits five seconds before the loop ends on a timeout.
          Thread.sleep(5000);
        }
        catch (InterruptedException iEx) {}
      }
      catch (IOException ioEx) {
        System.err.println(pi.getLoggerHeader() + ":\tIOException in SendMiniSeedStream");
        System.err.println("\tSendDataPortClient-" +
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
      dataSocket.close();
    }
    catch (IOException ioEx) {}

    // Unregisters every station so LissBufferManager stops delivering to this finished stream.
    Enumeration enu = scTbl.keys();
    while (enu.hasMoreElements()) {
      this.removeDownloadStation( (String) enu.nextElement());
    }
    System.err.println(pi.getLoggerHeader() + ":\tSendDataPortClient-" +
                       dataSocket.getInetAddress().getHostAddress() + ":" +
                       dataSocket.getPort() + " stop");
    prio = pi.getLissUser().getPriority();
    pi.sendSMS((prio<5)?(5):(6), pi.getLoggerHeader() +
                       ":\tSendDataPortClient-" +
                       dataSocket.getInetAddress().getHostAddress() + ":" +
                       dataSocket.getPort() + " Stop");
    pi.setRTDataPortStatus(false);
    pi.setRTDataPortBrokenTime(new java.util.Date());
    // A connection that broke on its own ends the client session; after stop it does not.
    if (!bAbort) pi.quit();
  }
}
