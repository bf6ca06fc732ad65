/*
 * Forwards records from one station's buffer to one client socket. LissBufferManager calls
 * QueueAddElementHandler for each new record, which queues it under lock and notifies. run waits
 * on the same lock, then writes the bytes of every queued record to the socket. The loop ends
 * after a long quiet spell, on a socket error or after stop, and closeSocket then unregisters the
 * listener and closes the socket.
 */
package cn.gd.seismology.liss.box.asl;

import cn.gd.seismology.liss.server.LissBufferManager;
import cn.gd.util.QueueAddElementEvent;
import cn.gd.util.QueueAddElementEventListener;
import cn.gd.util.SynchronizedFixQueue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

/**
 * Forwards the queued mini-SEED records of one station to a connected client.
 */
public class SendMiniSeedStream implements Runnable, QueueAddElementEventListener {

    public static final String cvsid="$Id: SendMiniSeedStream.java,v 1.4 2002/12/11 15:00:12 devuser Exp $";

    private String stationCode;
    private Socket dataSocket=null;
    /**
     * Checked only at the top of the loop in run, so stop takes effect after the current wait
     * ends.
     */
    private boolean bFinish=false;
    private SynchronizedFixQueue fixQueue=new SynchronizedFixQueue(5,"sendMiniSeed");
    private Object lock = new Object();

    public SendMiniSeedStream(String stationCode,Socket dataSocket) {
        this.stationCode=stationCode;
        this.dataSocket=dataSocket;
    }

    public void stop() {
        bFinish=true;
    }

    public void QueueAddElementHandler(QueueAddElementEvent e) {
        e.getQueueID();
        Object miniSeedRecord = e.getValue();
        synchronized (lock){
            fixQueue.addBack(miniSeedRecord);
            lock.notify();
	}
    }

    public void run() {
        while(bFinish==false){
            try{
                long ctm=System.currentTimeMillis();
                synchronized (lock){
                    lock.wait(120000);
                }
                // A wake within 100 s, such as a record after 30000 ms, leads to a drain; the
                // 120000 ms timeout exceeds 100000 and ends this client.
                ctm=System.currentTimeMillis()-ctm;
                // no record arrived for too long: stop serving this client
                if(ctm>100000){
                    bFinish=true;
                    continue;
                }
                // The count is read once, so records added during the drain are sent after a later
                // wake; each record is popped only after its write and flush succeed.
                for(int i = fixQueue.getSize();i != 0;i--){
                    byte[] bytes=((LissBufferManager.Element)fixQueue.getFront()).getBytes();
                    dataSocket.getOutputStream().write(bytes);
                    dataSocket.getOutputStream().flush();
                    fixQueue.popFront();
		}
            }
            catch (InterruptedException iEx) {
                closeSocket();
                System.err.println(new Date()+"InterruptedException in SendMiniSeedStream");
                bFinish=true;
            }
            catch (SocketException sEx) {
                closeSocket();
                System.err.println(new Date()+"SocketException in SendMiniSeedStream");
                bFinish=true;
            }
            catch (InterruptedIOException iioEx) {
                closeSocket();
                System.err.println(new Date()+"InterruptedIOException in SendMiniSeedStream");
                bFinish=true;
                // This path sleeps another 20 s on top of the pause in closeSocket before the loop
                // ends.
                try{
                    java.lang.Thread.sleep(20000);
                }
                catch (InterruptedException iEx) {
                }
            }
            catch (IOException ioEx) {
                System.err.println(new java.util.Date()+dataSocket.getInetAddress().getHostAddress()+":"+dataSocket.getPort()+"/"+
                                   dataSocket.getLocalAddress().getHostAddress()+":"+dataSocket.getLocalPort()+
                                   " --IOException in SendMiniSeedStream");
                closeSocket();
                ioEx.printStackTrace();
                bFinish=true;
            }
        }
        closeSocket();
    }
    /**
     * Unregisters first so no more records are queued, then waits 20 s before closing. It can run
     * twice, and the second call finds dataSocket null and skips the close; errors are ignored.
     */
    private void closeSocket(){
        LissBufferManager.removeQueueAddElementEventListener(stationCode,this);
        try{
            java.lang.Thread.sleep(20000);
            if(dataSocket!=null){
                System.out.println(new Date()+"\t"+"Client Down:  "+
                                   dataSocket.getInetAddress().getHostAddress()+":"+dataSocket.getPort()+"/"+
                                   dataSocket.getLocalAddress().getHostAddress()+":"+dataSocket.getLocalPort());
                dataSocket.close();
            }
            dataSocket = null;
        }
        catch (Exception ioEx) {
        }
    }
}
