/*
 * Holds one phase reading picked at a station: its name, arrival time, amplitude, period, azimuth,
 * weight and typed attributes set through accessors. Instances sort by arrival time through
 * compareTo, count as equal when their names match, and print either azimuth or amplitude
 * depending on phaType. Cloning is shallow, so a copy shares its Date and strings with the
 * original.
 */
package cn.gd.seismology;

import cn.gd.convert.DateToString;
import cn.gd.convert.DoubleFormat;

import java.io.Serializable;
import java.util.Date;

/** 震相 *
  ***********************************************************/
public class Phase implements Cloneable, Serializable, Comparable
{
	public final static String cvsid = "$Id: Phase.java,v 1.6 2003/07/19 02:49:29 dev Exp $";
	/**
	 * A fixed serialVersionUID keeps serialized phases readable by this class as long as the value
	 * is left unchanged.
	 */
	static final long serialVersionUID = -462051968511949061L;

	// ---------------------------------------------------------------
	public int belongedStationID;
	public String belongedStationName = "";
	public String Name = "";	    // 震相名称
	public Date ArrivedT;	  	    // 到时
	public int Offset = 0;		    // 时差值
	public double Amp = 0.0;	    // 振幅
	public double Period = 0.0;	    // 周期（小数）
	public int iPeriod = 0;		    // 周期（整数）
	/**
	 * NaN marks an azimuth that was never set, since it cannot be mistaken for a real 0 degrees;
	 * toString prints it in the AT case.
	 */
	public double Azimuth = Double.NaN;  	    // 方位角
	private int weight = 1;	    // 权重
	// ---------------------------------------------------------------
	public static final int AT = 0;
	public static final int MA = 1;
    	public static final int FM = 2;
    	private int phaType = AT;
	private int belongedChannelID;
	private String belongedChannelName = "";
	/**
	 * Starts at Integer.MAX_VALUE, a value different from both sAmp and dAmp, until setAmpType is
	 * called.
	 */
	private int ampType = Integer.MAX_VALUE;
	private String articulation = "";
	private String firstMotionSign = "";
	private int oriType;
	public static final int sAmp = 0;
	public static final int dAmp = 1;
    public static final String ArtiNone = "";
	public static final String I = "I";
	public static final String E = "E";
	public static final String Bracket = "(";
    public static final String SignNone = "";
	public static final String C = "C";
	public static final String D = "D";
	public static final String U = "U";
	public static final String R = "R";
    // ---------------------------------------------------------------
	public double incident;                        // 入射角    
	public String instrumentName = "";
	public String cata_id = "";
	public String net = "";
	public int waveType = 1;
	
	// ---------------------------------------------------------------
    public int getOffset()
    {
	return Offset;
    }
    
	// ---------------------------------------------------------------
    public Object clone()
	{
		try
		{
			// Object.clone copies each field as is, so ArrivedT is the same Date object in both;
			// because the class implements Cloneable, the catch branch cannot be reached.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			return null;
		}
	 }

	// ---------------------------------------------------------------
	public boolean equals(Object obj)
	{
      // Compares names only: two phases with the same Name from different stations or arrival
      // times are equal, and null or a non-Phase argument gives false.
      if (obj instanceof Phase)
      {
	if (((Phase)obj).Name.equals(this.Name))
	  return true;
	else
	  return false;
      }
      else
        return false;
	}

	// ---------------------------------------------------------------
	public int getWeight()
	{
		return this.weight;
	}

	// ---------------------------------------------------------------
	public void setWeight(int newWeight)
	{
		this.weight = newWeight;
	}

	// ---------------------------------------------------------------
	public String toString()
	{
	  // With phaType AT the line shows Azimuth, formatted with argument 1; any other type shows
	  // Amp, formatted with argument 2; both end with the weight after "W =".
	  if (phaType == AT)
	    return belongedStationName + " --- " + Name + " : " +
          DateToString.getTime(ArrivedT) + "," + "  Azimuth = " +
	      DoubleFormat.toString(Azimuth, 1) + " / W = " + weight;	      
	  else
	    return belongedStationName + " --- " + Name + " : " +
		  DateToString.getTime(ArrivedT) + "," + "  amp = " +
		  DoubleFormat.toString(Amp, 2) + " / W = " + weight;
	}

	// ---------------------------------------------------------------
	public int getPhaType()
	{
	  return phaType;
	}

	// ---------------------------------------------------------------
	public void setPhaType(int newPhaType)
	{
		// Any int is accepted; only the value AT changes what toString prints.
		this.phaType = newPhaType;
	}

	// ---------------------------------------------------------------
	public int getBelongedChannelID()
	{
	  return belongedChannelID;
	}

	// ---------------------------------------------------------------
	public void setBelongedChannelID(int newBelongedChannelID)
	{
		this.belongedChannelID = newBelongedChannelID;
	}

	// ---------------------------------------------------------------
	public String getBelongedChannelName()
	{
	  return belongedChannelName;
	}

	// ---------------------------------------------------------------
	public void setBelongedChannelName(String newBelongedChannelName)
	{
		this.belongedChannelName = newBelongedChannelName;
	}
	
	// ---------------------------------------------------------------
	public int getAmpType()
	{
	  return ampType;
	}

	// ---------------------------------------------------------------
	public void setAmpType(int newAmpType)
	{
		this.ampType = newAmpType;
	}
	
	// ---------------------------------------------------------------
	public String getArticulation()
	{
	  return articulation;
	}

	// ---------------------------------------------------------------
	public void setArticulation(String newArticulation)
	{
		this.articulation = newArticulation;
	}
	
	// ---------------------------------------------------------------
	public String getFirstMotionSign()
	{
	  return firstMotionSign;
	}

	// ---------------------------------------------------------------
	public void setFirstMotionSign(String newFirstMotionSign)
	{
		this.firstMotionSign = newFirstMotionSign;
	}

    // ---------------------------------------------------------------
	public int getOriType()
	{
	  return oriType;
	}

	// ---------------------------------------------------------------
	public void setOriType(int newOriType)
	{
		this.oriType = newOriType;
	}
	/*************************
	*方法名：	compareTo
	*功  能：       实现了Comparable，按到时先后比较
	**********************************************************************/    
	 public int compareTo(Object o)
    {
	    // Orders phases by ArrivedT, earliest first, so sorting a list of phases puts them in
	    // arrival order; a non-Phase argument throws ClassCastException, and a null ArrivedT on
	    // either side throws NullPointerException.
	    Phase anPhase = (Phase)o;
	    return this.ArrivedT.compareTo(anPhase.ArrivedT);
    }

}	// end of class
