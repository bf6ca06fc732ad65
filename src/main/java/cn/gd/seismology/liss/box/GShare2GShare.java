/*
 * Forwards location results in both directions between two servers, and sounds an alarm when a
 * link is down. The outer object reads the shared profiles, network ID lists and alarm flags from
 * a properties file, then starts two RCVRThread workers, one for each direction, that share those
 * fields. Each worker logs in to its source and reads a result stream. It queues each result whose
 * network ID belongs to the source side only, then flushes the queue to the destination over a
 * fresh connection. Status messages go to the MONITOR channel of the server concerned. After a
 * read timeout, a worker sends a noop and flushes its queue; after a read failure, it reconnects.
 */
package cn.gd.seismology.liss.box;

import cn.gd.convert.DateToString;
import cn.gd.io.ConsoleLogger;
import cn.gd.io.FileConsoleLogger;
import cn.gd.seismology.config.XmlLocation;
import cn.gd.seismology.liss.client.LissClient;
import cn.gd.seismology.liss.client.LissException;
import cn.gd.seismology.liss.client.LissTransferType;
import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.message.SystemLog;
import cn.gd.util.FixQueue;
import cn.gd.util.PropsUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 在两台 GShare 服务器之间双向转发定位结果
 */
public class GShare2GShare implements java.lang.Runnable
{
    /**
     * Login details for one server; RCVRThread keeps references to the owner's two instances, so
     * when loadCFG rewrites their fields in place, the next connection uses the new values.
     */
    class S2SProfile
    {
        public String host;
        public String password;
        public int port;
        public String user;
    }

    /**
     * One direction of forwarding; run connects first and then calls sync repeatedly until
     * exitSync is called.
     */
    static class RCVRThread extends Thread
    {

        /**
         * sendLogInfo
         *
         * 系统日志信息
         *
         * @param profile S2SProfile
         * @param priority int
         * @param msg String
         */
        void sendLogInfo(S2SProfile profile, int priority, String msg)
        {
            // Each log message uses its own short-lived login, separate from the forwarding
            // connections, so it can be sent while those are down; any failure is printed and
            // swallowed.
            try
            {
                LissClient client = new LissClient(profile.host, profile.port);
                client.setTimeOut(100000); //设置超时时间为100秒
                client.login(profile.user, profile.password);
                client.setType(LissTransferType.BINARY);
                // 发系统日志
                byte[] logb = SystemLog.buildSystemLogInfo(msg +
                    " －发送者(" + profile.user + "@" +
                    client.getLocalHostAddress() + ")");
                // The sender ID is the first entry of the owner's local network list, so an empty
                // list throws here and the message is dropped by the catch below.
                Result res = Result.buildResult(true, priority,
                                                131328,
                                                (String) this.owner.localNetworkID.get(0),
                                                (String) this.owner.localNetworkID.get(0) + "IP", 0, new java.util.Date(), logb);
                Result[] ress = new Result[1];
                ress[0] = res;
                client.sendResult("MONITOR", ress);
                client.quit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        private final GShare2GShare owner;
        private Alarm alarm;

        private boolean bExit;

        private S2SProfile srcProfile; //源服务器信息
        private S2SProfile destProfile; //目的服务器信息
        private Vector srcNetworkID; //定位结果转发给其他目的服务器的网络标识号列表
        private Vector destNetworkID; //目的服务器的网络标识号列表
        private FixQueue queue; //临时队列
        private InputStream locResIn; //定位结果输入流
        private LissClient msgSrcClient; //源服务器链接util
        private LissClient msgDestClient; //目的服务器链接uitl

        /**
         * Copies both ID lists and removes from the source copy every ID also in the destination
         * list; for example, source "A,B" and destination "B" leave only "A" to forward. Later
         * loadCFG calls do not change these copies.
         */
        public RCVRThread(GShare2GShare owner, S2SProfile srcProfile, Vector srcIds, S2SProfile destProfile, Vector destIds)
        {
            this.owner = owner;
            bExit = false;
            this.srcProfile = owner.new S2SProfile();
            this.destProfile = owner.new S2SProfile();
            locResIn = null;
            alarm = null;
            // The profile objects created above are replaced by the caller's references, so host
            // and port changes made by loadCFG reach this thread.
            this.srcProfile = srcProfile;
            srcNetworkID = (Vector) srcIds.clone();
            this.destProfile = destProfile;
            destNetworkID = (Vector) destIds.clone();
            for (int i = 0; i < destNetworkID.size(); i++)
            {
                srcNetworkID.remove(destNetworkID.elementAt(i));
            }
            setName("RCVR_Thread-" + srcProfile.host + ":" + srcProfile.port
                    + "->" + destProfile.host + ":" + destProfile.port);
            // The thread name and queue label keep the host and port seen at construction, even if
            // the configuration changes later.
            queue = new FixQueue(32, srcProfile.host + "->" + destProfile.host);
        }

        /**
         * establishConnection
         *
         * 建立和服务器的连接
         *
         * @throws IOException
         * @throws LissException
         */
        private void establishConnection() throws IOException, LissException
        {
            // Reloads the configuration before every connection attempt, so edits to the
            // properties file, including the alarm flags, take effect on the next reconnect.
            this.owner.loadCFG();
            System.err.println("After loadCFG: "
                            + "alarm: " + this.owner.bAlarm
                        + "\t" + "bAutoEnableAlarm:" + this.owner.bAutoEnableAlarm);
            msgSrcClient = new LissClient(srcProfile.host,
                                          srcProfile.port);
            msgSrcClient.setTimeOut(100000); //设置超时时间为100秒
            msgSrcClient.login(srcProfile.user,
                               srcProfile.password);
            msgSrcClient.setType(LissTransferType.BINARY);
            // The retrieved stream is kept in locResIn, and sync reads one result from it per
            // call.
            msgSrcClient.setServerPassiveMode(true); //被动模式
            locResIn = msgSrcClient.retrieveResult("LOC"); // receive
            // With auto-enable on, a successful connection turns the link-down alarm back on and
            // writes that choice to the properties file.
            if (this.owner.bAutoEnableAlarm)
            {
                this.owner.bAlarm = true;
                this.owner.propsUtil.setBooleanProperty(
                    "GShare.linkDownAlarm", this.owner.bAlarm);
                this.owner.propsUtil.saveCurrentProperties(
                    this.owner.propsFile);
                System.err.println("After check bAutoEnableAlarm: "
                                   + "alarm: " + this.owner.bAlarm
                        + "\t" + "bAutoEnableAlarm:" + this.owner.bAutoEnableAlarm);
            }
            // A connection that succeeds while the alarm is playing stops it and clears it, so a
            // later failure can start a new one.
            if (this.owner.bAlarm && alarm != null)
            {
                alarm.stopAlarm();
                alarm = null;
            }
            sendLogInfo(destProfile, 5,
                        "从服务器 " + srcProfile.host + "读取定位信息...");
        }

        /**
         * Synchronized together with isExit, so the run loop sees the flag set by another thread;
         * the loop checks it only between sync calls, so a read that is blocked finishes first.
         */
        public synchronized void exitSync()
        {
            bExit = true;
        }

        public synchronized boolean isExit()
        {
            return bExit;
        }

        public void run()
        {
            // Retries the first connection every 30 seconds until it succeeds; a link failure here
            // reports to the destination server and may start the alarm.
            while (true)
            {
                try
                {
                    establishConnection();
                    System.err.println("After establishConnection in run: "
                            + "alarm: " + this.owner.bAlarm
                            + "\t" + "bAutoEnableAlarm:" + this.owner.bAutoEnableAlarm);
                    System.err.println(new java.util.Date() + ":\t" +
                                   "established: " + getName());
                }
                catch (Exception ex)
                {
                    sendLogInfo(destProfile, 4,
                                "不能与服务器 " + srcProfile.host + "建链");
                    ex.printStackTrace();
                    // Auto-enable forces the alarm flag on and saves it, so the check below starts
                    // the sound on the first failed attempt.
                    if (this.owner.bAutoEnableAlarm)
                    {
                        this.owner.bAlarm = true;
                        this.owner.propsUtil.setBooleanProperty(
                            "GShare.linkDownAlarm", this.owner.bAlarm);
                        this.owner.propsUtil.saveCurrentProperties(
                            this.owner.propsFile);
                        System.err.println("After check bAutoEnableAlarm: "
                                   + "alarm: " + this.owner.bAlarm
                                   + "\t" + "bAutoEnableAlarm:" + this.owner.bAutoEnableAlarm);
                    }

                    if (this.owner.bAlarm && alarm == null)
                    {
                        try
                        {
                            // If constructing the Alarm throws IllegalArgumentException, alarm
                            // stays null and the thread goes on without sound.
                            alarm = new Alarm(new File("audio/danger.au"));
                        }
                        catch (java.lang.IllegalArgumentException iaEx)
                        {
                            alarm = null;
                        }
                        if (alarm != null)
                             alarm.startAlarm();
                    }

                    // The alarm is stopped only when the flag is now off; with the flag on, it
                    // keeps playing across retries.
                    if (!this.owner.bAlarm && alarm != null)
                    {
                        alarm.stopAlarm();
                        alarm = null;
                    }

                    try
                    {
                        Thread.sleep(30 * 1000);
                    }
                    catch (InterruptedException iEx)
                    {}

                    System.out.println(new java.util.Date() + ":  Try Connect " +
                        destProfile.host + ":" + destProfile.port);
                    continue;
                }
                break;
            }
            System.err.println(new java.util.Date() + ":\tStart RCVRThread:" +
                               getName());

            // loop
            while (!isExit())
            {
                sync();
            }
            System.err.println(new java.util.Date() + ":\tEnd  RCVRThread:" +
                               getName());
        }

        /**
         * Opens a new destination connection for each non-empty flush and sends results oldest
         * first.
         */
        public void sendRes()
        {
            if (queue.isEmpty())
                return;

            try
            {
                {
                    msgDestClient = new LissClient(destProfile.host,
                        destProfile.port);
                    msgDestClient.setTimeOut(100000); //设置超时时间为100秒
                    msgDestClient.login(destProfile.user,
                                        destProfile.password);
                    msgDestClient.setType(LissTransferType.BINARY);
                    msgDestClient.setServerPassiveMode(true); //被动模式
                    while (!queue.isEmpty())
                    {
                        // The front entry is read but only removed after its send returns, so if
                        // sending fails it stays queued and is retried on a later sendRes call.
                        Result result = (Result) queue.getFront();
                        String reply = msgDestClient.sendResult("LOC",
                            result.getBytes()); //send
                        // The reply is searched for a fixed marker; its presence picks the
                        // "stored" log message over the "not stored" one.
                        int idx = reply.indexOf("dbsUcEss");
                        //log send success
                        if ( (result.getType() & 0x10020) ==
                            65568)
                        {
                            XmlLocation xl = new XmlLocation();
                            ByteArrayInputStream baIn =
                                new ByteArrayInputStream(result.getData());
                            if (xl.parseLocation(baIn))
                            {
                                // The catalogue ID in log messages is the network ID followed by
                                // the message time, as formatted by DateToString.getFullTime.
                                String cata_id = result.getNetworkID() +
                                    DateToString.getFullTime(result.
                                    getMsgTime());
                                if (idx != -1)
                                {
                                    sendLogInfo(srcProfile, 5,
                                        "向服务器 " + destProfile.host +
                                        "发送信息 " + cata_id +
                                        " 成功并已存储");
                                }
                                else
                                {
                                    sendLogInfo(srcProfile, 5,
                                        "向服务器 " + destProfile.host +
                                        "发送信息 " + cata_id +
                                        " 成功, 但服务器并没有存储，请联系管理员！");
                                }
                            }
                            else
                            {
                                sendLogInfo(srcProfile, 4,
                                    "向服务器 " + destProfile.host +
                                    "成功发送一个定位结果,但定位结果不合法！");
                            }
                        }
                        if (this.owner.bDebug)
                        {
                            System.err.println("Send one Msg:");
                            System.err.println(result);
                        }
                        queue.popFront();
                    }
                    msgDestClient.quit();
                }
            }
            catch (IOException ioEx)
            {
                sendLogInfo(srcProfile, 4, "与服务器 " + destProfile.host +
                            "的连接中断： " + ioEx.getMessage());
                System.err.println(new java.util.Date() + ":\t" +
                                   "Read IOException. RCVRThread.sync():\t" +
                                   ioEx.getMessage());
            }
            catch (LissException lEx)
            {
                sendLogInfo(srcProfile, 4, "与服务器 " + destProfile.host +
                            "的连接中断： " + lEx.getMessage());
                System.err.println(lEx);
            }
            catch (Exception ex)
            {
                sendLogInfo(srcProfile, 4, "与服务器 " + destProfile.host +
                            "的连接中断： " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        /**
         * Reads one result from the source stream, queues it if its network ID is in srcNetworkID,
         * and then always tries to flush the queue.
         */
        public void sync()
        {
            Result res = null;
            try
            {
                res = null;
                try
                {
                    res = Result.buildResult(locResIn);
                }
                catch (InterruptedIOException iioEx)
                {
                    res = null;
                    try
                    {
                        msgSrcClient.noop();
                    }
                    catch (Exception ex)
                    {
                        throw iioEx;
                    }
                    // 在没有消息情况下发送发送缓冲区信息
                    sendRes();
                    return;
                }

                // Only results tagged with one of this direction's source-only IDs are forwarded;
                // this stops results that came from the other side from being sent back to it.
                if (res != null && srcNetworkID.contains(res.getNetworkID()))
                {
                    queue.addBack(res);
                    if (this.owner.bDebug)
                    {
                        System.err.println("add one Msg to SendQueue:");
                        System.err.println(res);
                    }
                }
                else // log some info
                {
                    // Results that are rejected and have both type bits 0x10000 and 0x20 set are
                    // reported to the source server. Other rejected results are dropped without a
                    // message.
                    if ( (res.getType() & 0x10020) ==
                        65568)
                    {
                        XmlLocation xl = new XmlLocation();
                        ByteArrayInputStream baIn =
                            new ByteArrayInputStream(res.getData());
                        if (xl.parseLocation(baIn))
                        {
                            String cata_id = res.getNetworkID() +
                                DateToString.getFullTime(res.getMsgTime());
                            sendLogInfo(srcProfile, 5,
                                        "由于信息" + cata_id +
                                        "不属于" + srcNetworkID +
                                        ", 所以不能向 " + destProfile.host +
                                        "发送");
                        }
                        else
                        {
                            sendLogInfo(srcProfile, 5,
                                        "由于信息不属于" + srcNetworkID +
                                        ", 所以不能向 " + destProfile.host +
                                        "发送: " + res);
                        }
                        baIn.close();
                    }
                }
            }
            catch (IOException ioEx)
            {
                // A read failure is reported to the destination server, because the source link is
                // the one down. The alarm starts if it is enabled, and after 10 seconds one
                // reconnect is tried.
                sendLogInfo(destProfile, 4, "与服务器 " + srcProfile.host +
                            "的连接中断： " + ioEx.getMessage());
                System.err.println(new java.util.Date() + ":\t" +
                                   "Read IOException. RCVRThread.sync():\t" +
                                   ioEx.getMessage());
                if (this.owner.bAlarm && alarm == null)
                {
                    try
                    {
                        alarm = new Alarm(new File("audio/danger.au"));
                    }
                    catch (java.lang.IllegalArgumentException iaEx)
                    {
                        alarm = null;
                    }
                    if (alarm != null)
                        alarm.startAlarm();
                }
                try
                {
                    Thread.sleep(10 * 1000);
                }
                catch (InterruptedException iEx)
                {}
                System.out.println(new java.util.Date() + ":  Try Connect " +
                                   destProfile.host + ":" + destProfile.port);
                // If the reconnect fails, locResIn still holds the failed stream, so the next sync
                // call fails again and repeats this whole path, which gives a retry about every 10
                // seconds.
                try
                {
                    establishConnection();
                    System.err.println("After establishConnection in sync: "
                            + "alarm: " + this.owner.bAlarm
                            + "\t" + "bAutoEnableAlarm:" + this.owner.bAutoEnableAlarm);
                }
                catch (Exception ex)
                {
                    sendLogInfo(destProfile, 4, "不能与服务器 " + srcProfile.host + "建链");
                    ex.printStackTrace();
                    if (this.owner.bAutoEnableAlarm)
                    {
                        this.owner.bAlarm = true;
                        this.owner.propsUtil.setBooleanProperty("GShare.linkDownAlarm", this.owner.bAlarm);
                        this.owner.propsUtil.saveCurrentProperties(this.owner.propsFile);
                        System.err.println("After check bAutoEnableAlarm: "
                                   + "alarm: " + this.owner.bAlarm
                                   + "\t" + "bAutoEnableAlarm:" + this.owner.bAutoEnableAlarm);
                    }

                    if (this.owner.bAlarm && alarm == null)
                    {
                        try
                        {
                            alarm = new Alarm(new File("audio/danger.au"));
                        }
                        catch (java.lang.IllegalArgumentException iaEx)
                        {
                            alarm = null;
                        }
                        if (alarm != null)
                             alarm.startAlarm();
                    }

                    if (!this.owner.bAlarm && alarm != null)
                    {
                        alarm.stopAlarm();
                        alarm = null;
                    }

                }
            }
            // Also runs after a failed read, so results queued earlier are still forwarded while
            // the source link is down.
            sendRes();
        }
    } //end class

    /**
     * Holds IDs from GShare.remote.networkID with every local ID removed; loadCFG appends tokens
     * to it without clearing it first.
     */
    private Vector remoteNetworkID;
    /**
     * Holds IDs from GShare.local.networkID. Its first entry is used as the sender ID in every log
     * message.
     */
    private Vector localNetworkID;
    private String logFile;
    private ConsoleLogger LOG;
    private S2SProfile localProfile;
    private S2SProfile remoteProfile;
    private String propsFile = "GShare.properties";
    /**
     * Built from the default file name when the object is created; setProperties and loadCFG both
     * replace it.
     */
    private PropsUtil propsUtil = new PropsUtil(propsFile);
    private boolean bQuit;
    /**
     * Workers read and write these flags without synchronization; bAlarm is also saved back to
     * GShare.linkDownAlarm whenever auto-enable turns it on.
     */
    private boolean bAlarm; //是否用声音提醒
    private boolean bAutoEnableAlarm;
    private boolean bDebug;


    /**
     * Called once at startup and again by each worker before each connection attempt, so it
     * rewrites the shared profiles in place and may run on several threads. Integer.parseInt on a
     * missing port property throws, which fails the connection attempt.
     */
    private void loadCFG() throws IOException
    {
        propsUtil = new PropsUtil(propsFile);

        localProfile.host = propsUtil.getProperty("GShare.local.host");
        localProfile.port = Integer.parseInt(propsUtil.getProperty(
            "GShare.local.port"));
        localProfile.user = propsUtil.getProperty("GShare.local.user");
        localProfile.password = propsUtil.getProperty("GShare.local.password");

        remoteProfile.host = propsUtil.getProperty("GShare.remote.host");
        remoteProfile.port = Integer.parseInt(propsUtil.getProperty(
            "GShare.remote.port"));
        remoteProfile.user = propsUtil.getProperty("GShare.remote.user");
        remoteProfile.password = propsUtil.getProperty("GShare.remote.password");

        // Entries may be separated by spaces, commas or both, for example "A, B" gives the two
        // tokens A and B.
        StringTokenizer st = new StringTokenizer(propsUtil.getProperty(
            "GShare.local.networkID"), " ,");
        int scount = st.countTokens();
        for (int i = 0; i < scount; i++)
        {
            localNetworkID.add(st.nextToken());
        }

        st = new StringTokenizer(propsUtil.getProperty("GShare.remote.networkID"),
                                 " ,");
        int dcount = st.countTokens();
        for (int i = 0; i < dcount; i++)
        {
            remoteNetworkID.add(st.nextToken());
        }
        for (int i = 0; i < localNetworkID.size(); i++)
        {
            remoteNetworkID.remove(localNetworkID.elementAt(i));
        }

        bAlarm = propsUtil.getBooleanProperty("GShare.linkDownAlarm", true);
        bAutoEnableAlarm = propsUtil.getBooleanProperty("GShare.autoEnableAlarm", true);

        // Defaults are 10 archive files and a roll setting of 1024, and they are used when the
        // properties are missing or not numeric.
        int count = 10;
        int size = 1024;
        String strTmp = propsUtil.getProperty("GShare.archiveFileCount");
        if (strTmp != null)
        {
            try
            {
                count = Integer.parseInt(strTmp);
            }
            catch (NumberFormatException nEx)
            {
                System.err.println(
                    "GShare.archiveFileCount must be number\nUse default");
            }
        }
        // GShare.when is parsed only to check it; the raw string is still passed to setWhen, and
        // the value $W0 is accepted without a warning.
        strTmp = propsUtil.getProperty("GShare.when");
        if (strTmp != null)
        {
            try
            {
                size = Integer.parseInt(strTmp);
            }
            catch (NumberFormatException nEx)
            {
                if (!strTmp.equals("$W0"))
                    System.err.println("GShare.when must be number\nUse default");
            }
        }
        else
        {
            // With no GShare.when property, the default 1024 is passed as the string "1024".
            strTmp = "" + size;
        }
        boolean bLog = propsUtil.getBooleanProperty("GShare.log", false);
        bDebug = propsUtil.getBooleanProperty("GShare.logDebug", false);
        if (bLog)
        {
            logFile = propsUtil.getProperty("GShare.logFile");
            // The file logger is created once, on the first load with logging on; later reloads do
            // not change its file, archive count or roll setting.
            if (LOG == null)
            {
                FileConsoleLogger flog = new FileConsoleLogger(logFile);
                flog.setArchiveFileCount(count);
                flog.setWhen(strTmp);
                LOG = flog;
            }
        }

    }

    public GShare2GShare()
    {
        bQuit = false;
        localProfile = new S2SProfile();
        remoteProfile = new S2SProfile();
        localNetworkID = new Vector();
        remoteNetworkID = new Vector();
        // These defaults hold only until loadCFG runs, which sets all three flags from the
        // properties file.
        bAlarm = true;
        bAutoEnableAlarm = true;
        bDebug = true;
    }

    public static void main(String[] args)
    {

        try
        {
            // Waits 120 seconds before starting the forwarder; an interrupt ends the wait early.
            Thread.sleep(120000);
        }catch(InterruptedException iEx)
        {}

        GShare2GShare app = new GShare2GShare();
        new Thread(app).start();
    }

    /**
     * Sets only the flag; run checks it after each five-minute sleep, so the workers may take that
     * long to be told to stop.
     */
    public void quit()
    {
        bQuit = true;
    }

    public void run()
    {

        try
        {
            // Configuration must load before any worker is built, because the workers take the
            // profiles and ID lists from it; if loading fails, the process exits with status -1.
            loadCFG();
            System.err.println("After loadCFG: "
                               + "alarm: " + bAlarm
                       + "\t" + "bAutoEnableAlarm:" + bAutoEnableAlarm);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit( -1);
        }

        RCVRThread local2Remote = null;
        RCVRThread remote2Local = null;

        // The two workers swap source and destination. Each forwards only the IDs that belong to
        // its own source side.
        local2Remote = new RCVRThread(this, localProfile, localNetworkID,
                                      remoteProfile, remoteNetworkID);
        remote2Local = new RCVRThread(this, remoteProfile, remoteNetworkID,
                                      localProfile, localNetworkID);

        local2Remote.start();
        remote2Local.start();

        while (!bQuit)
        {
            try
            {
                Thread.sleep(5 * 60 * 1000);
            }
            catch (InterruptedException iEx)
            {}
        }
        // Both workers are signalled but not joined; each ends after its current sync call
        // returns.
        local2Remote.exitSync();
        remote2Local.exitSync();
    }

    /**
     * Must be called before run to take effect, since run reads the configuration through
     * propsFile and propsUtil.
     */
    public void setProperties(String propsFile)
    {
        this.propsFile = propsFile;
        propsUtil = new PropsUtil(propsFile);
    }

}
