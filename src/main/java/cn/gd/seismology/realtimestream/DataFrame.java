/*
 * Extends the inherited EDAS3 frame with a ChannelLocator and station and channel order numbers.
 * copy() builds a separate frame: the sample array is copied element by element and the locator
 * through its own copy(), while siteID, time, flag and sampRate are assigned directly.
 */
package cn.gd.seismology.realtimestream;

import cn.gd.seismology.ChannelLocator;

public class DataFrame extends EDAS3DataFrame {
    public final static String cvsid = "$Id: DataFrame.java,v 1.4 2003/06/30 13:57:39 devuser Exp $";

    private ChannelLocator channelLocator = new ChannelLocator();

    public int chanOrder;
    public int stnOrder;
    /**
     * 返回本对象的一个拷贝，深度拷贝。
     * @return DataFrame
     */
    public DataFrame copy() {
        DataFrame df = new DataFrame();
        df.siteID = this.siteID;
        df.time = this.time;
        df.flag = this.flag;
        // A null data array throws NullPointerException here.
        df.data = new int[this.data.length];
        System.arraycopy(this.data, 0, df.data, 0, this.data.length);
        df.sampRate = this.sampRate;
        df.channelLocator = this.channelLocator.copy();
        df.chanOrder = this.chanOrder;
        df.stnOrder = this.stnOrder;
        return df;
    }

    public ChannelLocator getChannelLocator() {
        return channelLocator;
    }

    public void setChannelLocator(ChannelLocator chanLocator) {
        // Passing null here makes later calls to toString() and copy() throw NullPointerException.
        this.channelLocator = chanLocator;
    }

    /**
         Return the string representation of the object
     @return     string representation of the object
     */

    public String toString(){
        return super.toString() + "; " + this.channelLocator.toString();
    }

}
