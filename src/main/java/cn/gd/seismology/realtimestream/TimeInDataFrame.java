/*
 * Keeps one shared Date behind a lazily created instance; the date field is static, so every
 * instance reads and writes the same value.
 */
package cn.gd.seismology.realtimestream;

import java.util.Date;

public class TimeInDataFrame {
    public static final String cvsid="$Id: TimeInDataFrame.java,v 1.1 2002/04/01 02:22:04 dev Exp $";
    private static TimeInDataFrame myTime;
    /**
     * Begins as the time the class was loaded.
     */
    private static java.util.Date date=new java.util.Date();
    public static TimeInDataFrame getTimeInDataFrame()
    {
        if(myTime==null)
            myTime = new TimeInDataFrame();
        return myTime;
    }
        
    synchronized public Date getDate()
    {
        return date;
    }
    
    synchronized public void setDate(Date newDate)
    {
        // Keeps the caller's reference, not a copy.
        date=newDate;
    }
    
	/**
	 * Constructor for <code>TimeInDataFrame</code>.
	 */
	public TimeInDataFrame() {
	}	
	public static void main(String[] args) {
		
		TimeInDataFrame tidf = new TimeInDataFrame();

	}
}
