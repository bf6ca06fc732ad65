/*
 * Constant-only interface: integer codes for event data formats, string identifiers for three
 * stream formats, an error station count, and codes for displacement, velocity and acceleration
 * that classes implementing it can use unqualified.
 */
package cn.gd.seismology.evtformat;

/**
 * 该接口定义数据类型和波形类型等信息。 <br>
 *
 */
public interface WaveFormType {

    public static final String cvsid = "$Id: WaveFormType.java,v 1.4 2002/01/14 08:20:25 devel Exp $";

    /**
     * Negative, so it falls outside the 0 to 6 range of known format codes.
     */
    public static final int FORMAT_UNKNOWN = -1;

    public static final int FORMAT_EDAS_NEW = 0; //包括EDAS静态事件，Earthworm模块产生的事件

    public static final int FORMAT_EDAS_OLD = 1;

    public static final int FORMAT_JZIP_EVENT = 2;

    public static final int FORMAT_MULTI_EDAS = 3;

    public static final int FORMAT_TDE = 4;

    public static final int FORMAT_RTEVTDATA = 5;
    public static final int FORMAT_RT_MINI_SEED_DATA = 6;

    public static final String JZipEvtID = "JZipEvt";
    public static final String RTEvtData_ID = "FORMAT_RTStreamData";
    public static final String RT_MINI_SEED_DATA_ID = "FORMAT_RTMiniSeedData";
    /**
     * Negative marker used in place of a station count.
     */
    public static final int ErrorStnNum = -1;

    public static final int DISPLACEMENT = 0;
    public static final int VELOCITY = 1;
    public static final int ACCELERATION = 2;

}
