/*
 * Runs a minimum-priority background thread, started by its own constructor, that after each
 * period of seconds asks the shared LissDataModule to delete old waveform rows and then old
 * monitor messages, until stopDBScavenger sets the stop flag.
 */
package cn.gd.seismology.liss.server.db;

import cn.gd.seismology.liss.server.Server;

/**
 *  定时清理数据库中的过期数据.
 */
public class DBScavenger extends Thread {
  public static final String cvsid =
      "$Id: DBScavenger.java,v 1.8 2004/01/26 07:57:46 devuser Exp $";

  private static DBScavenger thisDBScavenger;
  private int period = 3600;
  private boolean bStop = false;

  public DBScavenger(int period) {
    super(Server.getDBGroup(), "DBSsavenger");
    this.setPriority(Thread.MIN_PRIORITY);
    thisDBScavenger = this;
    this.period = period;
    initParam();
    this.start();
  }

  public DBScavenger() {
    this(3600);
  }

  public static DBScavenger getDBScavenger() {
    if (thisDBScavenger == null) {
      thisDBScavenger = new DBScavenger();
    }
    return thisDBScavenger;
  }

  private void initParam() {
  }

  public void run() {
    while(!bStop) {
      // The period is slept in 1200-second slices so that a stop is noticed between slices: 3600
      // gives 3 slices, and a period under 1200 gives none.
      int slice = 1200, slices = (int)(period/slice);
      while(!bStop && 0 != slices--) {
        try {
          Thread.sleep(slice*1000);
        }
        catch (InterruptedException iEx) {}
      }
      if(true != bStop) {
        LissDataModule.getDataModule().removeOlderWaveformRecored();
        LissDataModule.getDataModule().removeResultMsg();
      }
    }
  }

  public void stopDBScavenger() {
    bStop = true;
  }
}
