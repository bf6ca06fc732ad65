/*
 * One lazily created instance accumulates byte totals. The start time is set by the first add or
 * rate call. Rates divide the total bytes by 1024 and then by the whole seconds elapsed, and
 * elapsed time under one second counts as one second.
 */
package cn.gd.seismology.liss.server;

import java.util.Date;

/**
* Counts bytes received and sent and reports average rates since the first count.
*/
public class NetworkTrafficManager {

  public static final String cvsid = "$Id: NetworkTrafficManager.java,v 1.6 2003/07/10 12:00:13 hwh Exp $";
  private static NetworkTrafficManager myNetworkTrafficManager = null;
  private long receiveBytes = 0;	// from seismic device
  private long sendBytes = 0;		// send to client
  private java.util.Date sdate = null;
  
  private NetworkTrafficManager() {
  }

  /**
   * Creates the instance on the first call and returns the same one afterwards.
   */
  public static NetworkTrafficManager getNetworkTrafficManager(){
    if (myNetworkTrafficManager == null){
      myNetworkTrafficManager = new NetworkTrafficManager();
    }
    return myNetworkTrafficManager;
  }
  
  public synchronized void addSendBytes(int nbytes) {
  	if (sdate == null) sdate = new java.util.Date();
  	sendBytes += nbytes;
  }
  public synchronized void addReceiveBytes(int nbytes) {
  	if (sdate == null) sdate = new java.util.Date();
  	receiveBytes += nbytes;
  }

  /**
   * Example: 2,097,152 bytes received over 4 seconds gives 2048 K / 4 = 512.
   */
  public synchronized int getReceiveRateInKperSec() {
    if (sdate == null) sdate = new java.util.Date();
  	java.util.Date now = new java.util.Date();
  	long sec = (now.getTime() - sdate.getTime()) / 1000;
  	if (sec == 0) sec = 1;
  	return (int) (receiveBytes/1024/sec);
  }
  
  public synchronized int getSendRateInKperSec() {
    if (sdate == null) sdate = new java.util.Date();
  	java.util.Date now = new java.util.Date();
  	long sec = (now.getTime() - sdate.getTime()) / 1000;
  	if (sec == 0) sec = 1;
  	return (int) (sendBytes/1024/sec);
  }
  
}
