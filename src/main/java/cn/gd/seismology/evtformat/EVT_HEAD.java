package cn.gd.seismology.evtformat;

import java.io.Serializable;

/**
 *
 * <p>Title: </p>
 * <p>Description: event headline record</p>
 *
 */
class EVT_HEAD implements Serializable {
    public static final String cvsid = "$Id: EVT_HEAD.java,v 1.3 2002/01/14 08:20:21 dev Exp $";
    static final long serialVersionUID=3001559426709712518L;
    /**
     * Sixteen bytes, the same length getEvtFormat reads from the start of a file as the format
     * flag.
     */
    public byte[] EvtFlag = new byte[16];	//:EVENT FILE FLAG
    public byte[] hostype = new byte[16];  //: "PC"
    public int rectype;	//:1---HEAD(NORMAL)
    public int process;	//:PROCESS TYPE
    public NETPAR netpar = new NETPAR();	//:NET Parameters
    public int data_begin;	//:Beginning of data
    public WD_TIME data_start = new WD_TIME();	//:START TIME OF DATA
    public int rec_length;	//:RECORD LENGTH IN SECOND
    public EVT_HEAD(){}
}
