/*
 * Integer codes shared by the event-format classes: component indices, link kinds, processing-step
 * flags, clock sources and data-quality flags; an implementing class can use them unqualified.
 */
package cn.gd.seismology.evtformat;

/**
 *
 * <p>Title: </p>
 * <p>Description: </p>
 *
 */
public interface GeoDevConstant {
    public static final String cvsid = "$Id: GeoDevConstant.java,v 1.3 2002/01/14 08:20:22 dev Exp $";

    public static final int UD = 0;
    public static final int EW = 1;
    public static final int NS = 2;

    public static final int RADIO = 0;  //无线
    public static final int LINE = 1;   //有线
    public static final int RAL = 2;    //转发

    public static final int DIAL = 10;
    public static final int MAIL = 11;

//EvtCha_Par.factor 标志位 factor > 0 已经离散化，factor <= 0 没有离散化
//正值表示标准化后乘以加速度值的因子,负值转换为微米符号为混合标志值对应下面的四个字领
    public static final int INTEG = 1;	//单积分
    public static final int DERIV = 2;	//差分
    public static final int RESCO = 4;	//仪器反演
    public static final int ROTAT = 8;  //方位角旋转
    public static final int FILTR = 16;	//BUTTWORTH滤波
   public static final int BIASC = 32;	//校零
   public static final int LINER = 64;	//去线性趋势

   public static final int GPS = 0;
   public static final int BPM = 1;

   /**
    * flagNormal is zero; the others are separate bits.
    */
   public static final int flagNormal = 0;
   public static final int flagBad = 1;
   public static final int flagPluse = 2;
   public static final int flagSine = 4;

   public static final int locTRL = 0x110;
   public static final int locSI = 0x114;
}
