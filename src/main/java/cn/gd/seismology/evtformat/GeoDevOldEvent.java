/*
 * Reads a little-endian binary event file into the inherited station, flag and waveform fields,
 * then converts the result to time series. readEvtFile opens buffered streams and hands them to
 * getOldEvtData, which parses a network header, one fixed-size record per station, and then
 * interleaved data records until the stated record count or end of file. Every channel then gets
 * the same start time, record count and a fixed two-pole, two-zero response.
 */
package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import cn.gd.convert.CStringToJava;
import cn.gd.io.LittleEndianInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p>Title: cn.gd.seismology.evtformat</p>
 * <p>Description: package for local earthquake catalog and wave format.</p>
 */

public class GeoDevOldEvent extends GeoDevEvtData
{
    public static final String cvsid =
	"$Id: GeoDevOldEvent.java,v 1.2 2001/12/19 07:33:14 dev Exp $";
    /**
     * Holds the parsed network header and start-time fields, filled by getOldEvtData.
     */
    private EVT_HEAD evt_head = new EVT_HEAD();
    /**
     * Start time taken from the header, copied into one Date per channel once parsing ends.
     */
    private Date EventDate = null;

    public boolean readEvtFile(String fileName)
    {
        try
        {
            File file = new File(fileName);
            // A directory is never opened, yet the method still reaches convertToTimeSeries and
            // returns true.
            if (!file.isDirectory())
            {
		FileInputStream FileIn = new FileInputStream(fileName);
		BufferedInputStream BufferedIn = new BufferedInputStream(FileIn, 4096);
                LittleEndianInputStream DatIn = new LittleEndianInputStream( BufferedIn);
                getOldEvtData(DatIn);
                DatIn.close();
		BufferedIn.close();
		FileIn.close();
            }
        }catch (IOException ioex)
        {
            ioex.printStackTrace();
            return false;
        }
	convertToTimeSeries();
        return true;
    }

    /**
     * Writing and URL reading are not supported, and each of these always returns false.
     */
    public boolean writeEvtFile(String fileName) { return false; }
    public boolean readEvtFile(URL urlFile) { return false; }
    public boolean writeEvtFile(URL urlFile) { return false; }

    private void getOldEvtData(LittleEndianInputStream DatIn) throws EOFException
    {
        // Counts data records begun, so that on end of file one less gives the number read in
        // full.
        int zeroTRL = 0;
        try
        {
            byte[] bTemp = new byte[80];
            // The first 20 bytes are read into a scratch buffer and not used.
            DatIn.readFully(bTemp, 0, 20);
            DatIn.readFully(evt_head.netpar.NetName, 0, 80);
            CStringToJava.tailToZero(evt_head.netpar.NetName, 80);
            TSN = DatIn.readInt();
            evt_head.netpar.stn_sum = TSN;

            evt_head.netpar.centlat = DatIn.readFloat();
            evt_head.netpar.centlon = DatIn.readFloat();
            evt_head.netpar.centalt = DatIn.readFloat();

            evt_head.data_begin = DatIn.readInt();
            evt_head.data_start.year = DatIn.readShort();
            // get fullyear if acqusition
            // has only last two digits representation
            // of years.
            if (evt_head.data_start.year < 1900) evt_head.data_start.year += 1900;

            evt_head.data_start.mon = DatIn.readShort();
            evt_head.data_start.day = DatIn.readShort();
            evt_head.data_start.hour = DatIn.readShort();
            evt_head.data_start.min = DatIn.readShort();
            evt_head.data_start.sec = DatIn.readShort();
	    GregorianCalendar calendar = new GregorianCalendar();
	    calendar.set(evt_head.data_start.year,
		evt_head.data_start.mon,
		evt_head.data_start.day,
		evt_head.data_start.hour,
		evt_head.data_start.min,
		evt_head.data_start.sec);

	    EventDate = calendar.getTime();

            // The cast to long keeps the multiply from overflowing int: 2,000,000,000 seconds
            // becomes 2,000,000,000,000 ms. The epoch-based time set here replaces the calendar
            // result.
            long ms = ((long)evt_head.data_begin) * 1000;
	    EventDate.setTime(ms);

            evt_head.rec_length = DatIn.readInt();
            TRL = evt_head.rec_length;

            SI = new StationInfo[TSN];

	    int i;

            for (i = 0; i < TSN; i++)
            {
                SI[i] = new StationInfo();

                SI[i].stn_par.no = DatIn.readInt();

                DatIn.readFully(SI[i].stn_par.name, 0, 20);
                CStringToJava.tailToZero(SI[i].stn_par.name, 20);

                SI[i].stn_par.samp = DatIn.readInt();
                SI[i].stn_par.comp = DatIn.readInt();
                // Each station record is 492 bytes: 4+20+4+4 read, 432 skipped, 12 of floats, 2+2
                // of shorts and 12 skipped.
                DatIn.skipBytes(432);

                SI[i].stn_par.latitude = DatIn.readFloat();
                SI[i].stn_par.longitude = DatIn.readFloat();
                SI[i].stn_par.altitude = DatIn.readFloat();

                SI[i].stn_par.weight = DatIn.readShort();
                SI[i].stn_par.veloc = DatIn.readShort();
                SI[i].stn_par.oritype = 1;
                DatIn.skipBytes(12);
            }
            // A record count under 10 falls back to 600 records.
            if (TRL < 10) TRL = 600;
            TCN = getCN(TSN);

            Flag = new int[TSN][TRL];
            WDat = new double[TCN][];
            for (i = 0; i < TCN; i++)
            {
                // Each channel takes its station's samples per record times the record count,
                // found through toStn.
                double[] ArraryTemp = new double[SI[toStn(i)].stn_par.samp * TRL];
                WDat[i] = ArraryTemp;
            }

            for (int L = 0; L < TRL; L++)
            {
                zeroTRL++;
                for (int k = 0; k < TSN; k++)
                {
                    // Each record holds, for each station in turn, a flag followed by comp blocks
                    // of samp ints.
                    Flag[k][L] = DatIn.readInt();

                    for (int j = 0; j < SI[k].stn_par.comp; j++)
                    {
                        for (i = 0; i < SI[k].stn_par.samp; i++)
                        {
                            int dat = DatIn.readInt();
                            if (Flag[k][L] == 0)
                            {
                                // With samp 100, record L=3 and sample i=5, the value lands at
                                // index 305 of the station's channel getCN(k)+j.
                                WDat[getCN(k) + j][SI[k].stn_par.samp * L + i] = dat;
                            }
                            else
                            {
                                // A nonzero flag marks the record, and its samples are stored as
                                // zero even though they are still read.
                                WDat[getCN(k) + j][SI[k].stn_par.samp * L + i] =
				    0.0;
                            }
                        }
                    }
		}
            }
        }
        catch (EOFException eofE){
            // If end of file comes in the header or station records, zeroTRL is 0, so TRL becomes
            // -1 and the exception is thrown again.
            zeroTRL--;
            TRL = zeroTRL;
            // the head is cut short
            if (TRL < 0)
            {
                throw eofE;
            }
            for (int c = 0; c < TCN; c++)
            {
                // Shortens each channel to the complete records, dropping the half-read and unread
                // tail.
                WDat[c] = Arrays.copyOf(WDat[c], SI[toStn(c)].stn_par.samp * TRL);
            }
	} catch(IOException e) {
	    // Other I/O errors are rethrown as EOFException with the original as cause, which matches
	    // the throws clause.
	    EOFException readE = new EOFException(e.getMessage());
	    readE.initCause(e);
	    throw readE;
	}

	aEventDate = new Date[TCN];
	aTRL = new int[TCN];
	int i;//the order of the channels.
        for(i=0; i<TCN; i++) {
	    aTRL[i] = TRL;
	    aEventDate[i] = new Date(EventDate.getTime());
        }

	// instrument response simulating
	Complex[] pole = {
	    new Complex(-1.0,  0.5),
	    new Complex(-1.0, -0.5)
	};

	Complex[] zero = {
	    new Complex(0.0, 0.0),
	    new Complex(0.0, 0.0)
	};

	double calibFactor = 1000.0;
	double calper = 1.0;
	double scaleFactor = 1.0;

        // Every channel's Response shares the same pole and zero arrays, so changing one array
        // element changes it for all channels.
        Rspns = new Response[TCN];

        for(i=0; i<TCN; i++) {
	    Rspns[i]= new Response();
	    Rspns[i].tfGain= scaleFactor;
	    Rspns[i].f0= calper;
	    Rspns[i].Factor= calibFactor;
	    Rspns[i].zero= zero;
	    Rspns[i].nz= zero.length;
	    Rspns[i].pole= pole;
	    Rspns[i].np= pole.length;
        }
    }

    public static void main(String[] args)
    {
	GeoDevOldEvent geoDevOldEvent = new GeoDevOldEvent();
	geoDevOldEvent.readEvtFile("D:\\public\\EvtFormat\\9905150406.EVT");

	// Assigning to EvtData shows that this reader can be used through that type.
	EvtData evtdata= geoDevOldEvent;
    }
}
