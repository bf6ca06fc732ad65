package cn.gd.seismology.realtimestream;

import java.io.IOException;

/**
 * <p>The DataFrameInput interface defines an input which reads realtime stream
 * dataframes which have data already separated into channels.</p>
 * @see DataFrame
 */

public interface DataFrameInput {
    public String cvsid = "$Id: DataFrameInput.java,v 1.5 2003/06/30 10:23:21 devuser Exp $";
    /**
     * Returns the frames that were read; in one call, each frame holds one channel's data.
     */
    public DataFrame[] readDataFrame() throws IOException;

    public int get_origenal_site_id();

    public void close();

    /**
     * Sets whether lost frame information is logged.
     * @param lostfrm boolean
     */
    public void setLogLost(boolean lostfrm);



}
