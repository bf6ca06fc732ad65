/*
 * Runs as a background loop that, once a cycle, gathers four kinds of server status and queues
 * each as a Result through MsgManager. The four are waveform-stream presence per buffered station,
 * network receive and send rates, a snapshot of active logins, and JVM memory in megabytes. Each
 * message is stamped with the configured network ID and the current time, and the loop pauses one
 * second after each, so a full cycle takes at least four seconds. stopMonitorProxy ends the loop
 * after the current cycle completes.
 */
package cn.gd.seismology.liss.server;

import cn.gd.seismology.liss.message.Result;
import cn.gd.seismology.liss.message.WaveformStreamStatus;

import java.util.Date;

public class MonitorProxy implements Runnable
{
public static final String cvsid="$Id: MonitorProxy.java,v 1.5 2003/07/10 12:00:13 dev Exp $";
    private boolean bStop=false;
    /**
     * Taken from the "NetworkID" property. When it is absent, only a warning is printed, and the
     * message fields are built by concatenation from whatever value is held.
     */
    String networkID="";

    public MonitorProxy()
    {
        networkID=LissServerProperties.getProperty("NetworkID");
        if( networkID==null )
            System.err.println("In Server.properties, you need to set \"NetworkID\" properties!");
    }

    public void run()
    {
        // The loop stops only through bStop. Interrupts are swallowed by sleep and do not end it.
        while( !bStop )
        {
            collectPeriodMonitorInfo();
        }
    }

    public void stopMonitorProxy(){
        bStop=true;
    }

    void collectPeriodMonitorInfo()
    {
        Result res;
        // WaveFormStatus
        String[] stns=LissBufferManager.getAllStationCode();
        // Returns one flag per station, in the same order as stns, and both are packed together
        // below.
        boolean[] bStatus=Server.getWaveFormStatusMonitor().hasData(stns,30000);
        byte[] wdata=WaveformStreamStatus.buildWaveformStreamStatusData(stns.length, stns, bStatus);
        res=Result.buildResult(true, 5, 131074,
                                                 networkID,networkID+"IP",0, new Date(), wdata);
        MsgManager.addResult(res);

        sleep(1000);

        // Network Traffic
        int receiveRate=cn.gd.seismology.liss.server.NetworkTrafficManager.
            getNetworkTrafficManager().getReceiveRateInKperSec();
        int sendRate=cn.gd.seismology.liss.server.NetworkTrafficManager.
            getNetworkTrafficManager().getSendRateInKperSec();
        byte[] ndata=cn.gd.seismology.liss.message.NetWorkStatus.buildNetworkStatusData(receiveRate,sendRate);
        res=Result.buildResult(true, 5, 131076,
                               networkID,networkID+"IP", 0, new Date(), ndata);
        MsgManager.addResult(res);

        sleep(1000);

        // Connection
        java.util.Vector vecConn=cn.gd.seismology.liss.server.LoginUserManager.getActiveUserInfo();
        byte[] connb=cn.gd.seismology.liss.message.ConnectionStatus.buildConnectionStatus(vecConn);
        res=Result.buildResult(true, 5, 131077,
                               networkID,networkID+"IP", 0, new Date(), connb);
        MsgManager.addResult(res);

        sleep(1000);

        // MemoryStatus
        int totalInM=(int)(Runtime.getRuntime().totalMemory()/1024/1024);
        int freeInM=(int)(Runtime.getRuntime().freeMemory()/1024/1024);
        byte[] memb=cn.gd.seismology.liss.message.MemoryStatus.buildMemoryStatusData(totalInM, freeInM);
        res=Result.buildResult(true, 5, 131075,
                               networkID,networkID+"IP", 0, new Date(), memb);
        MsgManager.addResult(res);

        sleep(1000);
    }

    /**
     * An interrupt cuts the pause short and is otherwise ignored.
     */
    void sleep(long ms)
    {
        try{
            Thread.sleep(ms);
        }
        catch(InterruptedException ex){
        }
    }
}
