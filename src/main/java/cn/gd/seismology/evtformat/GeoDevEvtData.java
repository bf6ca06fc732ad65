/*
 * Abstract container for one multi-station seismic event. It holds per-station info, dates and
 * acquisition flags, plus per-channel responses and waveform samples. Channels are numbered
 * consecutively station by station, and each station contributes stn_par.comp channels; getCN and
 * toStn convert between a station index and an overall channel index. convertToTimeSeries uses
 * that mapping to build the RT channel objects passed to setTimeSeries, and clipEvtData trims the
 * arrays in place. The head-file methods store and restore only TSN, TCN, SI and Rspns as one
 * serialized "Head" entry in a zip archive.
 */
package cn.gd.seismology.evtformat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 *
 * <p>Title: cn.gd.seismology.evtformat</p>
 * <p>Description: package for local earthquake catalog and wave format.</p>
 */

public abstract class GeoDevEvtData extends EvtData implements GeoDevConstant, Serializable
{
    public static final String cvsid =
	"$Id: GeoDevEvtData.java,v 1.3 2002/04/01 02:19:04 dev Exp $";
    /** Static variable serialVersionUID(every classes with serializable need this static variable). */
    static final long serialVersionUID = 9003863699413221824L;

    /**
     * Set to cutLength by clipEvtData, so it shares the clip window's units.
     */
    protected int TRL;
    /** Array of date */
    protected Date[] aEventDate;
    /**
     * Per-station counterpart of TRL, indexed by station like aEventDate.
     */
    protected int[] aTRL;
    /**
     * Indexed by station, 0 to TSN-1.
     */
    protected StationInfo[] SI;
    /**
     * Indexed by overall channel, 0 to TCN-1, not by station.
     */
    protected Response[] Rspns;
    /**数据采集信息*/
    protected int[][] Flag;

    /** 波形数据 with  TCN and sampling rate */
    protected double[][] WDat;


    /**
     * Builds one channel object per overall channel. It walks stations in order and places
     * component comp of station stn at getCN(stn)+comp, which fills all TCN slots when the comp
     * counts sum to TCN.
     */
    protected void convertToTimeSeries()
    {
        RTOneChannelData[] chanData = new RTOneChannelData[TCN];
        RTStationInfo[] rtSI = new RTStationInfo[TCN];
        RTResponse[] rtRsp = new RTResponse[TCN];
        for (int i = 0; i < TCN; i++)
        {
            chanData[i] = new RTOneChannelData();
            rtSI[i] = new RTStationInfo();
            rtRsp[i] = new RTResponse();
        }
        int chanOrder = 0;
        for (int stn = 0; stn < TSN; stn++)
        {
            for (int comp = 0; comp < SI[stn].stn_par.comp; comp++)
            {
		// Example: with stations of 3 and 1 components, station 1's only component lands at
		// channel 3.
		chanOrder = getCN(stn) + comp;

                rtSI[chanOrder].setNetworkCode("GD");

		rtSI[chanOrder].setStationCode(new String(SI[stn].stn_par.name).trim());
                rtSI[chanOrder].setAuxId("00");
                rtSI[chanOrder].setChannelComp(SI[stn].stn_par.comp);
                // A three-component station gets station type "3C".
                rtSI[chanOrder].setStationType("" + rtSI[chanOrder].getChannelComp() + "C");
		rtSI[chanOrder].setInstrumentType(
		    new String(SI[stn].stn_par.seismometer).trim()
		);
                rtSI[chanOrder].setSampleRate(SI[stn].stn_par.samp);
                rtSI[chanOrder].setCoordSys("WGS-84");
                rtSI[chanOrder].setStationLocation(new Location(SI[stn].stn_par.latitude, SI[stn].stn_par.longitude));

                // Component 0 is vertical, component 1 east, and any higher component north;
                // SMMode 0 chooses the SH channel prefix, any other value BH.
                if (comp == 0)
                {
                    if (SI[stn].stn_par.SMMode == 0)
                    {
                        rtSI[chanOrder].setChannelCode("SHZ");
                    }
                    else
                    {
                        rtSI[chanOrder].setChannelCode("BHZ");
                    }
                    rtSI[chanOrder].setHAng(-1.0);
                    rtSI[chanOrder].setVAng(0.0);
                }
                else if (comp == 1)
                {
                    if (SI[stn].stn_par.SMMode == 0)
                    {
                        rtSI[chanOrder].setChannelCode("SHE");
                    }
                    else
                    {
                        rtSI[chanOrder].setChannelCode("BHE");
                    }
                    rtSI[chanOrder].setHAng(90.0);
                    rtSI[chanOrder].setVAng(90.0);
                }
                else
                {
                    if (SI[stn].stn_par.SMMode == 0)
                    {
                        rtSI[chanOrder].setChannelCode("SHN");
                    }
                    else
                    {
                        rtSI[chanOrder].setChannelCode("BHN");
                    }
                    rtSI[chanOrder].setHAng(0.0);
                    rtSI[chanOrder].setVAng(90.0);
                
                }
		
                // Response data comes from Rspns by channel index, while station data comes from
                // SI by station index.
                rtRsp[chanOrder].setCalibFactor(Rspns[chanOrder].getFactor());
                rtRsp[chanOrder].setCalper(Rspns[chanOrder].getF0());
                rtRsp[chanOrder].setScaleFactor(Rspns[chanOrder].getTfGain());
                rtRsp[chanOrder].setZero(Rspns[chanOrder].getZero());
                rtRsp[chanOrder].setPole(Rspns[chanOrder].getPole());
                rtRsp[chanOrder].setOriginalType(SI[stn].stn_par.oritype);

		// After only the head file is read, WDat can be null; the channel then gets station and
		// response data but no samples.
		if( WDat == null ) {
		    // Each channel gets its own clone of the station date, so channels of one station do
		    // not share a Date instance.
		    chanData[chanOrder].setData(rtSI[chanOrder],
						rtRsp[chanOrder],
						(Date)aEventDate[stn].clone(),
						null
		    );

		} else {
		    chanData[chanOrder].setData(rtSI[chanOrder],
						rtRsp[chanOrder],
						(Date)aEventDate[stn].clone(),
						WDat[chanOrder]
		    );
		}
	    }//of each station
	}//of number of stations

        /**设置地震波形*/
        setTimeSeries(chanData);
    }


    /**
     * 复制地震事件参数
     *
     * @param evtData 已经包含地震波数据的地震事件.
     * @see EvtData
     */
    public void setEvtData(GeoDevEvtData evtData)
    {
        // References are shared, not copied: later edits to these arrays through either object are
        // seen by both.
        TCN = evtData.TCN;
        TSN = evtData.TSN;
        TRL = evtData.TRL;
        aEventDate = evtData.aEventDate;
        aTRL = evtData.aTRL;
        SI = evtData.SI;
        Rspns = evtData.Rspns;
        Flag = evtData.Flag;
        WDat = evtData.WDat;
    }


    /**
     * Return station information by station number.
     * @param stnCode station number.
     * @return <code>StationInfo</code>.
     */
    public StationInfo getStationInfo(int stnCode)
    {
        int i;//the order of information.
        // Linear search on stn_par.no; a clone is returned, so callers cannot alter the stored
        // entry.
        for(i=0; i < TSN && SI[i].stn_par.no != stnCode; i++) ;
        if( i >= TSN ) return null;
        else return (StationInfo) SI[i].clone();
    }


    /**
     * 通过检索台站名获取台站信息.
     *
     * @param stnName 台站名
     *
     * @return 地震台站信息
     */
    public StationInfo getStationInfo(String stnName)
    {
        int i;//the order of information.
        // Matching ignores case and trailing or leading blanks in the stored name.
        for(i=0; i < TSN && !stnName.equalsIgnoreCase(new String(SI[i].stn_par.name).trim()); i++) ;
        if( i >= TSN ) return null;
        else return (StationInfo) SI[i].clone();
    }


    /**
     * converts to station from station name.
     * @param stnName String - station name
     * @return int - station number.
     */
    private int toStn(String stnName)
    {
        // Stays -1 when no stored name starts with stnName; the stored name is not trimmed before
        // the prefix test.
        int stnNum = -1;
        for (int i = 0; i < TSN; i++)
        {
            String Name = new String(SI[i].stn_par.name);
            if (Name.startsWith(stnName))
            {
                stnNum = i;
                break;
            }
        }

        return stnNum;
    }


    /**
     * converts to station from overall channel tag.
     *
     * @param Chn int - overall channel tag.
     * @return int - station number.
     */
    protected int toStn(int Chn)
    {
        // Shifts to a 1-based count, then subtracts each station's comp until the count reaches
        // zero or below. Example: comps 3,1,3 and Chn 3 give 4, then 1, then 0, so station 1.
        Chn ++;
        int ret = 0;
        for (int i = 0; i < TSN; i++)
        {
            Chn -= SI[i].stn_par.comp;
            if (Chn <= 0)
            {
                ret = i;
                break;
            }
        }
        // A channel beyond the total count ends the whole process rather than throwing.
        if (Chn > 0)
        {
            System.out.println("Error in toStn: the param Chn is too BIG!");
            System.exit(-1);
        }
        return ret;
    }


    /**
     * Returns the component name of the given channel.
     *
     * @param Chn int The channel number.
     * @return String The component name.
     */
    protected String toCompString(int Chn)
    {
        String comp = "";
        try
        {
            // Results 1 to 3 from toComp pick cha_par entries 0 to 2; any other result leaves the
            // empty string.
            switch (toComp(Chn))
            {
            case 1:
                comp = new String(SI[toStn(Chn)].cha_par[0].name).trim();
                break;
            case 2:
                comp = new String(SI[toStn(Chn)].cha_par[1].name).trim();
                break;
            case 3:
                comp = new String(SI[toStn(Chn)].cha_par[2].name).trim();
                break;
            }
        }
        catch (java.lang.NullPointerException ex)
        {
            // If reading the stored channel name throws NullPointerException, fixed axis labels
            // are used instead.
            switch (toComp(Chn))
            {
            case 1:
                comp = "U-D";
                break;
            case 2:
                comp = "E-W";
                break;
            case 3:
                comp = "N-S";
                break;
            }
        }
        return comp;
    }


    /**
     * 通过台站序号检索通道编号(通道起始序号).
     *
     * @param Stn int - 台站序号
     *
     * @return int - 通道编号(通道起始序号).
     *
     */
    protected int getCN(int Stn)
    {
        // Stn equal to TSN is allowed and yields the total channel count.
        if (Stn > TSN)
        {
            System.out.println("Error in getCN: the param Stn is too BIG!");
            System.exit( -1);
        }

        int sum = 0;
        for (int i = 0; i < Stn; i++)
        {
            sum += SI[i].stn_par.comp;
        }
        return sum;
    }


    /**
     * Get the instrument response value with given frequency on
     * given channel.
     * @param chn int the channel number.
     * @param freq double the frequency of interest
     * @return double The instrument response value.
     */
    public double getResponse(int chn, double freq)
    {
        // Binary search over the ascending Freq table of ntrip points, then linear interpolation
        // of Amp, scaled by Factor.
        int min = 0;
        int max = Rspns[chn].ntrip;
        // Frequencies outside the table are clamped to the first or last amplitude.
        if (freq <= Rspns[chn].Freq[0])
        {
         return Rspns[chn].Amp[0] * Rspns[chn].Factor;
        }
        else if (freq >= Rspns[chn].Freq[max - 1])
        {
            return Rspns[chn].Amp[max - 1] * Rspns[chn].Factor;
        }
        for (;;)
        {
            if (freq < Rspns[chn].Freq[min + (max - min) / 2])
            {
                max = min + (max - min) / 2;
            }
            else
            {
                min += (max - min) / 2;
            }
            // Stops when min and max are adjacent, bracketing freq. Example: Freq {1,2,4,8} and
            // freq 3 narrow max to 2, then min to 1.
            if (min + 1 >= max)
            {
                break;
            }
        }
        // For that example, rate is |2-3|/|4-2| = 0.5, giving the midpoint of Amp[1] and Amp[2].
        double rate = Math.abs(Rspns[chn].Freq[min] - freq) / Math.abs(Rspns[chn].Freq[max] - Rspns[chn].Freq[min]);
        return (Rspns[chn].Amp[min] + rate * (Rspns[chn].Amp[max] - Rspns[chn].Amp[min])) * Rspns[chn].Factor;
    }


    /**
     * Returns the instrument responses of all channels.
     * @return Response[] The instrument responses of all channels.
     */
    public Response[] getResponse()
    {
        // The internal array itself is returned, so changes by callers alter this event.
        return Rspns;
    }


    /**
     * Cuts the event data to the given time window (in seconds).
     */
    public void clipEvtData(int begCutTime, int cutLength)
    {

        // Moves each start date forward by begCutTime seconds; Flag holds one entry per second, so
        // it shifts by begCutTime entries.
        for (int i = 0; i < TSN; i++)
        {
            aEventDate[i] = new Date(aEventDate[i].getTime() + begCutTime * 1000);
            aTRL[i] = cutLength;
            TRL = cutLength;
            for (int k = 0; k < cutLength; k++)
            {
                Flag[i][k] = Flag[i][begCutTime + k];
            }
        }

        for (int i = 0; i < TCN; i++)
        {
            // Sample offsets scale the seconds by the station's sampling rate. Example: rate 100,
            // begCutTime 5 and cutLength 10 copy samples 500 to 1499 onto 0 to 999.
            int counts = cutLength * SI[toStn(i)].stn_par.samp;
            int beg = begCutTime * SI[toStn(i)].stn_par.samp;
            // Copying forward within the same array is correct because the source index is never
            // behind the destination; array lengths stay the same and the tail keeps its old
            // samples.
            for (int k = 0; k < counts; k++)
            {
                WDat[i][k] = WDat[i][beg + k];
            }
        }
    }


    /**
     * 写地震事件头参数文件(压缩文件).
     *
     * @param fname 文件名
     *
     * @return 操作状态
     */
    public boolean writeEventHeadInfoConfigurationFile(String fname)
    {
        try
        {
            ZipOutputStream zipOut = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream(
                fname), 4096));
            // Compression level 1 favours speed over size.
            zipOut.setLevel(1);
            ZipEntry head = new ZipEntry("Head");
            zipOut.putNextEntry(head);
            ObjectOutputStream oos = new ObjectOutputStream(zipOut);
            oos.writeInt(TSN);
            oos.writeInt(TCN);
            oos.writeObject(SI);
            oos.writeObject(Rspns);
            // The flush pushes buffered object data into the entry before it is closed.
            oos.flush();
            zipOut.closeEntry();
            zipOut.close();
        }
        catch (IOException ioEx)
        {
            ioEx.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * 读地震事件头参数文件(压缩文件).
     *
     * @param fname 文件名
     *
     * @return 操作状态.
     */
    public boolean readEventHeadInfoConfigurationFile(String fname)
    {
        try
        {
            // read Head information.
            ZipFile zf = new ZipFile(fname);

            ZipEntry head = zf.getEntry("Head");
            // The head entry must hold two ints then two arrays in the same order that
            // writeEventHeadInfoConfigurationFile writes them.
            ObjectInputStream ois = new ObjectInputStream( zf.getInputStream(head));
            // The filter is set before any object is read, so it applies to both arrays.
            ois.setObjectInputFilter(JZipEvent.EVT_CLASS_FILTER);
            TSN = ois.readInt();
            TCN = ois.readInt();
            SI = (StationInfo[]) ois.readObject();
            Rspns = (Response[]) ois.readObject();
            ois.close();
            zf.close();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }
}
