/*
 * Background thread that downloads recorded strong-motion events from stations over their command
 * ports. Each frame passed to QueueAddElementHandler is sorted by command code. Record
 * notifications go into eventQueue, data frames go to dataFrame under dataLock, and other command
 * frames go to cmdFrame under cmdLock, each waking the waiting thread. Every 10 seconds run drains
 * eventQueue, finds each node's port in pcsTable and calls receiveStrongData. That method asks for
 * the record list, then for each record requests it second by second, acknowledging every second
 * before the closing commands. The two frame fields and their locks are the only state shared
 * between the listener side and the download side.
 */
package cn.gd.seismology.liss.box;

import cn.gd.seismology.realtimestream.CmdResponseManager;
import cn.gd.seismology.realtimestream.edasframe.FrameParseException;
import cn.gd.seismology.realtimestream.edasframe.GenericDataFrame;
import cn.gd.seismology.realtimestream.edasframe.GenericFrame;
import cn.gd.seismology.realtimestream.edasframe.Rsp_2015_Frame;
import cn.gd.seismology.realtimestream.edasframe.Rsp_2017_Frame;
import cn.gd.util.QueueAddElementEvent;
import cn.gd.util.QueueAddElementEventListener;
import cn.gd.util.SynchronizedFixQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;

public class DownloadStrongDataThread extends Thread implements QueueAddElementEventListener {

    public static final String cvsid = "$Id: DownloadStrongDataThread.java,v 1.9 2003/07/10 10:55:40 devel Exp $";

    /**
     * Capacity 256; filled by QueueAddElementHandler and emptied by run.
     */
    SynchronizedFixQueue eventQueue = new SynchronizedFixQueue(256, "triggerQueue");
    /**
     * Each lock guards one frame field and is the monitor the handler notifies when that field is
     * replaced.
     */
    private Object dataLock = new Object(), cmdLock = new Object();// wait for return message
    /**
     * Attempts allowed per second of data; once they run out, the whole download returns false.
     */
    private int ntry = 5;// retry each case time
    /**
     * Wait limit in seconds for receivedData and receivedCmd.
     */
    private int timeout = 10;// in second

    private GenericFrame dataFrame, cmdFrame;
    Hashtable pcsTable;

    public DownloadStrongDataThread(Hashtable pcsTable) {
        this.pcsTable = pcsTable;
        // Registering here means frames can arrive before start is called.
        CmdResponseManager.addQueueAddElementEventListener(this);
    }

    public void run() {
        int size, i;
        while (true) {
            // send data request command
            size = eventQueue.getSize();
            CmdResponseManager.Node node;
            // The size is read once, so nodes added during this pass wait for the next one; i
            // counts down from size to zero.
            for (i = size; i-- != 0;) {
                node = (CmdResponseManager.Node) eventQueue.getFront();
                PortConnectStation portcs = (PortConnectStation) pcsTable.get(node.comPort);
                try {
                    // continue jumps past popFront, so a node whose port is not in pcsTable is
                    // removed here before it.
                    if (portcs == null) {
                        eventQueue.popFront();//throw it
                        continue;
                    }
                    OutputStream cmdOS = portcs.sCon.getOutputStream();
                    int siteID = node.gframe.getSiteID();
                    // A false result means no record list came back or some second failed; the
                    // node is still popped below, as after a success.
                    if (!receiveStrongData(cmdOS, siteID)) {
                        String portName = node.comPort;
                        String[] chanDis = portcs.sCon.getChannelDiscription();
                        System.err.println("Error in download Event:\t"
                                + chanDis[0] + " --- " + portName + ": download later.");
                    }
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                } catch (FrameParseException fpEx) {
                    fpEx.printStackTrace();
                }
                // Popping after success, failure or a caught exception keeps one bad node from
                // blocking the queue.
                eventQueue.popFront();//throw it
            }

            // invoked each 10 second
            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException iEx) {
            }
        }
    }

    /**
     * Returns false if no command response arrives within the timeout, or if any second is still
     * missing after ntry attempts; returns true once every listed record has been fetched and
     * closed.
     */
    boolean receiveStrongData(OutputStream cmdOS, int siteID) throws IOException, FrameParseException {
        GenericDataFrame gdf;
        boolean gotCmd;
        // The lock is held from the write through the wait, because wait releases it. A response
        // arriving right after the write cannot be notified before the wait starts. The nested
        // synchronized in receivedCmd re-enters the same monitor.
        synchronized (cmdLock) {
            cmdOS.write(GenericFrame.build_1015_Frame(siteID));
            cmdOS.flush();
            // Any other command frame also sets cmdFrame and wakes this wait, so the frame parsed
            // below may not be the one requested; Rsp_2015_Frame can then throw
            // FrameParseException.
            gotCmd = receivedCmd();
        }
        int num, startSec, i, j;
        int tm_secs[], lens[];
        if (gotCmd) {
            // The record count, start seconds and lengths are read under the lock, so a new
            // cmdFrame cannot replace the frame while they are read.
            synchronized (cmdLock) {
                Rsp_2015_Frame gdf2 = new Rsp_2015_Frame(cmdFrame);
                num = gdf2.getNum();
                tm_secs = gdf2.getTm_sec();
                lens = gdf2.getLen_sec();
            }
            System.err.println("num: " + num);
            for (int k = 0; k < num; k++) {
                // tm_secs[k] becomes the current second and is incremented per frame, while
                // startSec keeps the first second for the closing commands.
                tm_secs[k] = Math.abs(tm_secs[k]);
                startSec = tm_secs[k];
                cmdOS.write(GenericFrame.build_1016_Frame(siteID, 1, tm_secs[k]));//start
                cmdOS.flush();
                // Fetches lens[k]+1 consecutive seconds; e.g. start 1000 and length 3 ask for
                // seconds 1000, 1001, 1002 and 1003.
                for (i = 0; i < lens[k] + 1; i++) {
                    // Leaving with break keeps j below ntry; each wrong second or timeout re-sends
                    // a 1012 request for the same second and uses up one attempt.
                    for (j = 0; j < ntry; j++) {
                        if (receivedData()) {
                            synchronized (dataLock) {
                                gdf = new GenericDataFrame(dataFrame);
                                if (gdf.getSecond() == tm_secs[k]) {
                                    break;//receive expected second, continue
                                } else {
                                    cmdOS.write(GenericFrame.build_1012_Frame(siteID, tm_secs[k], 1));//res-request
                                    System.err.println("Warning, Not expected second, re-send :\t" + new Date(tm_secs[k] * 1000L));
                                    cmdOS.flush();
                                }
                            }
                        } else {
                            cmdOS.write(GenericFrame.build_1012_Frame(siteID, tm_secs[k], 1));//res-request
                            System.err.println("Warning, Not received, re-send :\t" + new Date(tm_secs[k] * 1000L));
                            cmdOS.flush();
                        }
                    }
                    // all retries used up without the expected second
                    if (j >= ntry) {
                        return false;
                    }
                    // Acknowledges the second with flag 0 before moving on to the next one.
                    cmdOS.write(GenericFrame.build_101F_Frame(siteID, 0, tm_secs[k]));//ack
                    cmdOS.flush();
                    tm_secs[k]++;
                }
                //stop
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException iEx) {
                }
                // After the last second, sends 101F with flag 2 for the record's first second,
                // then 1017 for it, with pauses of 5, 5 and 10 seconds between steps.
                cmdOS.write(GenericFrame.build_101F_Frame(siteID, 2, startSec));
                cmdOS.flush();
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException iEx) {
                }
                cmdOS.write(GenericFrame.build_1017_Frame(siteID, 0, startSec));
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException iEx) {
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Waits up to timeout seconds, then decides by elapsed time, since wait does not report
     * whether it was notified. With timeout 10 the limit is 9000 ms: waking after 2000 ms gives
     * true, and waking after 9500 ms gives false even if a frame came. An interrupt that ends the
     * wait early also gives true.
     */
    boolean receivedData() {
        Date pre = new Date();
        synchronized (dataLock) {
            try {
                dataLock.wait(timeout * 1000);
            } catch (InterruptedException iEx) {
            }
            if (new Date().getTime() - pre.getTime() < timeout * 1000 - 1000) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same elapsed-time test as receivedData, on cmdLock; receiveStrongData calls it while already
     * holding cmdLock.
     */
    boolean receivedCmd() {
        Date pre = new Date();
        synchronized (cmdLock) {
            try {
                cmdLock.wait(timeout * 1000);
            } catch (InterruptedException iEx) {
            }
            if (new Date().getTime() - pre.getTime() < timeout * 1000 - 1000) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void QueueAddElementHandler(QueueAddElementEvent e) {
        CmdResponseManager.Node node = (CmdResponseManager.Node) e.getValue();
        PortConnectStation portcs = (PortConnectStation) pcsTable.get(node.comPort);
        // Record notifications only queue a download here; portcs is looked up just for the log
        // line.
        if (node.gframe.getCmd() == GenericFrame.CMD_RECORD_NOTIFY_RSP) {//EVENT DETECTED
            eventQueue.addBack(node);
            String portName = node.comPort;
            // portcs is checked for null here, as in run.
            if (portcs != null) {
                String[] chanDis = portcs.sCon.getChannelDiscription();
                System.err.println("-------" + chanDis[0] + " --- " + portName + ": New Event detected -------");
            }
            System.err.println("  at: " + new Date());
        } else if (node.gframe.getCmd() == GenericFrame.CMD_DATA_FLAG_24_COMPRESS) {// receiving data frame
            synchronized (dataLock) {
                dataFrame = node.gframe;
                // Wakes one waiter in receivedData; if none is waiting, the frame stays in
                // dataFrame but the notify is lost.
                dataLock.notify();
            }
        } else if (node.gframe.getCmd() == GenericFrame.CMD_RECORD_FIN_RSP) {//request event data
        } else if (node.gframe.getCmd() == GenericFrame.CMD_RECORD_DELETE_RSP) {//delete event data
            try {
                Rsp_2017_Frame deleteFrame = new Rsp_2017_Frame(node.gframe);
                System.err.println("-----Event delete command return message----- ");
                System.err.println("  at: " + new Date());
                System.err.println(deleteFrame.toString());
                // Status 0x64 is printed as success and any other value as FAILED.
                System.err.println("  Status: " + (deleteFrame.getStatus() == 0x64 ? deleteFrame.getStatus() + "/success" : deleteFrame.getStatus() + "/FAILED"));
            } catch (FrameParseException fpEx) {
                fpEx.printStackTrace();
            }
        } else {//receiving normal command frame
            // Every code not matched above, except the ignored CMD_RECORD_FIN_RSP, lands here and
            // wakes receivedCmd.
            synchronized (cmdLock) {
                cmdFrame = node.gframe;
                cmdLock.notify();
            }
        }
    }

    void checkNewEvent() {
    }
}
