/*
 * Holds the source parameters of one located earthquake: epicenter and depth, origin time, several
 * magnitude types with their errors, catalog and event identifiers, quality codes and location
 * statistics. Numeric values that may be undetermined default to NaN and Residual to -1.0, and
 * cloning is a shallow field copy.
 */
package cn.gd.seismology;

import java.io.Serializable;
import java.util.Date;

/** 源参数
  ***********************************************************/
public class SourceParam implements Cloneable, Serializable
{
  public final static String cvsid = "$Id: SourceParam.java,v 1.9 2004/02/20 01:40:26 dev Exp $";
  static final long serialVersionUID = -6435193223047032773L;

	// ----------------------------------
	public double Lat,Lon,Depth;    //纬度、经度、深度
	/**
	 * Origin time defaults to the epoch, while save_time below takes the moment the object is
	 * built.
	 */
	public Date OTime = new Date(0);  // 发震时刻
	/**
	 * NaN stands for a magnitude not computed; since NaN never equals itself, tests must use
	 * Double.isNaN rather than ==.
	 */
	public double Ml = Double.NaN;	  	// 里氏震级
	public double Ms = Double.NaN;	  	// 面波震级
	public double Md = Double.NaN;	  	// 地方震级
	public double Mb = Double.NaN;	  	// 体波震级
	public double MB = Double.NaN;	  	// 大地震震体波震级
    public double Mw = Double.NaN;                  // 与大地震应力降有关的、与地震破坏事实无直接关系的震级
	public double M = Double.NaN;	  	// 震级
	/**
	 * A root-mean-square residual is never negative, so -1.0 can only mean no residual has been
	 * set.
	 */
	public double Residual = -1.0;    // 均方根残差
	public double cenLat, cenLon;                   //震中经纬度
    public double delta;                            //震中距
    public double azimuth;                          //震中方位角
    public double incident;                         //震源位置的入射角
    public String cata_id = "";                     //地震目录ID
	public String event_id = "";                    //地震事件ID
	public String operator = "";                    //操作者
	public String program = "";                     //软件名称
	public Date save_time = new Date();             //信息更新时间
	public String type = "L";                       //地震目录类型,默认为本地目录
	public String bExplosion = "天然地震";          //定位类型,默认为天然地震
	public String epic_id = "";                     //震源信息ID
	public String orgin_id = "";                    //原始地震ID
	public String location = "";                    //参考点名称
	public String comment = "";                     //备注
	public double mmB = Double.NaN;                 //短周期体波震级,计算公式,mb=b+clgA/T
    public double Mm = Double.NaN;                  //中周期体波震级,计算公式,mB=MB+eA/T
    public double accuracy = Double.NaN;            //震级测定误差
    public int used_stn;                              //定位时的台站数
    public int used_pha;                              //定位时的震相数
	public double dep_accuracy = Double.NaN;        //震源深度计算误差, 单位：km;
	public double dis_accuracy = Double.NaN;        //震中距计算误差, 单位：km;
	public double dmin = Double.NaN;                //台站到震中的最小震中距离, 单位：km;
    public double gap_azi = Double.NaN;             //方位角间隙, 单位：度;
	public String Qloc = "1";                       //震源参数质量
	public String Qnet = "2";                       //震源参数质量
	public String Qcom = "2";                       //震源参数质量
	// ----------------------------------
	public boolean bReport = true;	  	// 报告

	// ----------------------------------
	public Object clone()
	{
		try
		{
			// The copy shares OTime and save_time with the original, so changing either Date
			// through one object changes it in both.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			return null;
		}
	 }
}
