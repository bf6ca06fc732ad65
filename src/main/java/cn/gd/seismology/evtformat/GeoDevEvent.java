/*
 * Reads and writes a little-endian binary seismic event file made of a header and then one frame
 * per second. The header holds network fields, per-station parameters and per-channel response
 * blocks; each frame holds, for each station, a status int followed by that second's samples for
 * every component. On reading, getEvtHeadInfo fills the header and station tables, getEvtData
 * sizes and fills Flag and WDat, and fillResponse parses the response blocks and pole-zero files
 * into Rspns; readEvtFile runs these steps and then calls convertToTimeSeries. Writing goes the
 * other way: writeEvtHeadInfo rebuilds the header from the same fields, and writeOneSecondData
 * emits the frames. The EvtData constructor builds all of these fields from another event object
 * so that it can be written in this format.
 */
package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import cn.gd.convert.CStringToJava;
import cn.gd.io.LittleEndianInputStream;
import cn.gd.io.LittleEndianOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * EDAS Event file, 读取地震事件文件,写入事件文件等功能 Reading and writing EDAS event file.
 * 
 * @see EvtData
 */
public class GeoDevEvent extends GeoDevEvtData implements Cloneable {
	public static final String cvsid = "$Id: GeoDevEvent.java,v 1.9 2004/08/25 03:18:28 builder Exp $";

	/**
	 * Holds the header values, either read from a file or built in ts2GeoDev, and later read back
	 * when the fields are written.
	 */
	EVT_HEAD evt_head = new EVT_HEAD();

	/** 地震发生时的GMT时间 **/
	private Date EventDate = null;

	public GeoDevEvent() {

	}

	/**
	 * Builds the header, the station and channel tables and the sample arrays from an EvtData,
	 * using the first arrival time as the start time for every station.
	 */
	public GeoDevEvent(EvtData evtData) {
		ts2GeoDev(evtData);
	}

	private void ts2GeoDev(EvtData evtData) {
		evt_head.rectype = 1; // 记录所包含秒数, 这里设为1s.
		evt_head.process = 0; // 不明
		evt_head.netpar.centalt = -1.0f;
		evt_head.netpar.centlat = -1.0f;
		evt_head.netpar.centlon = -1.0f;
		evt_head.netpar.stn_sum = evtData.getTSN(); // 台站个数
		// data_begin和data_start开始时间都是地震事件开始的时间.
		evt_head.data_begin = (int) (evtData.getArrivalTime(0).getTime() / 1000L);
		// The calendar is set to the arrival time truncated to whole seconds, so data_start agrees
		// with data_begin; each stored field is the raw Calendar value.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(new Date((evtData.getArrivalTime(0).getTime() / 1000L) * 1000));
		evt_head.data_start.year = (short) calendar.get(Calendar.YEAR);
		evt_head.data_start.mon = (short) calendar.get(Calendar.MONTH);
		evt_head.data_start.day = (short) calendar.get(Calendar.DAY_OF_MONTH);
		evt_head.data_start.hour = (short) calendar.get(Calendar.HOUR_OF_DAY);
		evt_head.data_start.min = (short) calendar.get(Calendar.MINUTE);
		evt_head.data_start.sec = (short) calendar.get(Calendar.SECOND);

		evt_head.rec_length = evtData.getMaxTRL();

		// These counts are copied so that every array below is sized from the source event's
		// station, channel and record counts.
		TRL = evt_head.rec_length;
		TCN = evtData.TCN;
		TSN = evtData.TSN;

		aEventDate = new Date[TSN];
		aTRL = new int[TSN];
		for (int i = 0; i < TSN; i++) {
			aEventDate[i] = evtData.getArrivalTime(0);
			aTRL[i] = maxTRL;
		}

		EventDate = evtData.getArrivalTime(0);

		SI = new StationInfo[TSN];
		Rspns = new Response[TCN];
		for (int i = 0; i < TSN; i++) {
			SI[i] = new StationInfo();
			// getCN(i) is used as the index of station i's first channel, and its components take
			// the channels that follow it.
			int chn = getCN(i);
			SI[i].stn_par.no = i;
			SI[i].stn_par.name = evtData.getStationCode(chn).getBytes();
			SI[i].stn_par.DASType = "EDAS".getBytes(); // 数据采集设备
			SI[i].stn_par.wlen = 24;
			SI[i].stn_par.VLtd = 5;
			SI[i].stn_par.samp = (int) evtData.getSampleRate(chn);
			SI[i].stn_par.comp = evtData.getChanOrder(chn).length;
			SI[i].stn_par.TranMode = 10; // common use
			SI[i].stn_par.TranIns = "IP".getBytes();
			SI[i].stn_par.TimerMode = 0;
			SI[i].stn_par.ClkType = "GPS".getBytes();
			SI[i].stn_par.ClkErr = 0;
			SI[i].stn_par.latitude = (float) evtData.getStationLocation(chn).getLatitude();
			SI[i].stn_par.longitude = (float) evtData.getStationLocation(chn).getLongtitude();
			SI[i].stn_par.altitude = (float) evtData.getStationLocation(chn).getAltitude();
			SI[i].stn_par.azimuth = 0; // 方位角不知道, 默认为0.
			SI[i].stn_par.incident = 0; // 倾角不知道, 默认为0.
			SI[i].stn_par.weight = 1;
			SI[i].stn_par.veloc = 2; // 速度的单位不知道, 默认为2.
			SI[i].stn_par.oritype = 1; // 方位角和倾角的来源不知道, 默认为1.
			SI[i].stn_par.seismometer = evtData.getInstrumentType(chn).getBytes();

			// 按通道代码的首字母设定地震仪类型: S -> 0, B -> 1, 其他 -> 2
			String chnCode = evtData.getChannelCode(chn);
			if (chnCode.startsWith("S")) {
				SI[i].stn_par.SMMode = 0;
			} else if (chnCode.startsWith("B")) {
				SI[i].stn_par.SMMode = 1;
			} else {
				SI[i].stn_par.SMMode = 2;
			}

			int comp = SI[i].stn_par.comp;
			SI[i].cha_par = new CHA_PAR[comp];
			for (int j = 0; j < comp; j++) {
				int ch = chn + 2 - j; // 由于程序假定了N-S,W-E & U-D的排序, 而从
										// evtData中得到的是U-D,W-E & N-S的排序,
										// 所以这里要把不一至的顺序调整一下.
				SI[i].cha_par[j] = new CHA_PAR();
				SI[i].cha_par[j].factor = (float) evtData.getCalibFactor(ch);
				// Trace of the mapping: j=0 gives ch=chn+2, named N-S; j=1 gives chn+1, named E-W;
				// j=2 gives chn, named U-D. So cha_par runs N-S, E-W, U-D, while Rspns stays
				// indexed by source channel.
				switch (ch - chn) {
				case 0:
					SI[i].cha_par[j].name = "U-D";
					break;
				case 1:
					SI[i].cha_par[j].name = "E-W";
					break;
				case 2:
					SI[i].cha_par[j].name = "N-S";
					break;
				}
				SI[i].cha_par[j].no = j;
				SI[i].cha_par[j].respstep = 1;

				// Start to fill response information.
				Rspns[ch] = new Response();
				Rspns[ch].type = 1;
				Rspns[ch].ntrip = 5; // 截止频率为100Hz.
				Rspns[ch].Factor = SI[i].cha_par[j].factor;
				Rspns[ch].Freq = new double[Rspns[ch].ntrip];
				Rspns[ch].Amp = new double[Rspns[ch].ntrip];
				Rspns[ch].Phase = new double[Rspns[ch].ntrip];

				// Amplitude 1 and phase 0 at all five points give a flat response; the 1.0
				// frequencies are placeholders that the lines below overwrite in ascending order.
				for (int k = 0; k < Rspns[ch].ntrip; k++) {
					Rspns[ch].Freq[k] = 1.0;
					Rspns[ch].Amp[k] = 1.0;
					Rspns[ch].Phase[k] = 0.0;
				}
				// 记录格式要求是要由小到大排序的
				Rspns[ch].Freq[0] = 0.01;
				Rspns[ch].Freq[1] = 0.1;
				Rspns[ch].Freq[2] = 1.0;
				Rspns[ch].Freq[3] = 10.0;
				Rspns[ch].Freq[4] = 100.0;
			}

		}

		// start to fill Flag and WDat.
		Flag = new int[TSN][TRL];
		// Within each station, rows come from the source in reversed order: for three components,
		// WDat[ch] gets source channel ch+2 and WDat[ch+2] gets ch, matching the cha_par order.
		// Flag stays all zero, so no second is written with status 1.
		WDat = new double[TCN][];
		for (int s = 0; s < TSN; s++) {
			int ch = getCN(s);
			int comp = SI[s].stn_par.comp;
			for (int c = 0; c < comp; c++) {
				WDat[ch + c] = evtData.getSampData(ch + (2 - c));
			}
		}

	}

	/**
	 * 读取EDAS Event文件, 并保存在GeoDevEvent类中.
	 * 
	 * @param fileName
	 *            文件名, 可以是相对路径,缺省绝对路径.
	 * @return 读取成功返回true, 否则, 返回false.
	 */
	public boolean readEvtFile(String fileName) {
		// Any IOException from opening or reading returns false before conversion. A directory
		// path reads nothing, yet still reaches convertToTimeSeries and returns true.
		try {
			File file = new File(fileName);
			if (!file.isDirectory()) {
				FileInputStream FileIn = new FileInputStream(fileName);
				BufferedInputStream BufferedIn = new BufferedInputStream(FileIn, 4096);
				LittleEndianInputStream DatIn = new LittleEndianInputStream(BufferedIn);
				getEvtData(DatIn);
				DatIn.close();
				BufferedIn.close();
				FileIn.close();
			}

		} catch (IOException ioex) {
			ioex.printStackTrace();
			return false;
		}
		convertToTimeSeries();

		return true;
	}

	/**
	 * Write event file with all stations and all seconds.
	 * 
	 * @param fileName
	 *            保存文件名, 可以是相对路径,缺省绝对路径.
	 * @return 写入成功返回true, 否则, 返回false.
	 */
	public boolean writeEvtFile(String fileName) {
		// Indices 0 to TSN-1, in order, select every station unchanged.
		int[] stn = new int[TSN]; // write all station data as default.
		for (int i = 0; i < TSN; i++) {
			stn[i] = i;
		}
		return writeEvtFile(fileName, stn, 0, TRL); // write all seconds data as
													// default.
	}

	/**
	 * @see cn.gd.seismology.evtformat.EvtData#readEvtFile(java.net.URL)
	 */
	public boolean readEvtFile(URL urlFile) {
		// The URL forms do nothing here and always report failure.
		return false;
	}

	public boolean writeEvtFile(URL urlFile) {
		return false;
	}

	/**
	 * @param fileName
	 *            写入事件文件名称, 可以是相对路径,缺省绝对路径.
	 * @param stn
	 *            需要写入的台站列表.
	 * @param begTime
	 *            开始时间,缺省为0, 单位秒.
	 * @param cutLen
	 *            写入事件文件的长度, 缺省为原事件文件的长度, 单位秒.
	 */
	public boolean writeEvtFile(String fileName, int[] stn, int begTime, int cutLen) {
		try {
			File file = new File(fileName);
			// Writes the header, then seconds begTime through begTime+cutLen-1. For example,
			// begTime 10 and cutLen 5 write seconds 10 to 14. Every stn entry must be a valid
			// station and begTime+cutLen must not exceed TRL; otherwise array indexing throws past
			// the IOException handler.
			LittleEndianOutputStream leOut = new LittleEndianOutputStream(new BufferedOutputStream(new FileOutputStream(file), 4096));
			writeEvtHeadInfo(leOut, stn, begTime, cutLen);
			for (int sec = begTime; sec < begTime + cutLen; sec++) {
				writeOneSecondData(leOut, stn, sec);
			}
			leOut.flush();
			leOut.close();
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			return false;
		}
		return true;
	}

	/** 读入原始地震数据 **/
	private void getEvtData(LittleEndianInputStream DatIn) throws IOException { // must
																// be
																// little-endian
		int zeroTRL = 0; // EOF exception exit!
		// The header must be read first because the frame size and the array sizes depend on each
		// station's samp, comp and wlen.
		getEvtHeadInfo(DatIn);
		try {

			// get the total sample number in one record or 1s
			long dataFrameSize = 0;
			// Frame bytes per second, worked: three stations with samp 100, comp 3 and wlen 24
			// take 4+100*3*4 = 1204 bytes each, so 3612 in all; any wlen other than 16 counts 4
			// bytes per sample. If the header length is under 10 it is replaced by
			// available()/frame size, otherwise it is capped by that value. For example, 36120
			// bytes available gives 10.
			for (int i = 0; i < TSN; i++)
				dataFrameSize += 4 + (long) SI[i].stn_par.samp * SI[i].stn_par.comp
						* ((SI[i].stn_par.wlen == 16) ? 2 : 4);
			// calculate the record number in data file
			if (TRL < 10)
				TRL = (int) (DatIn.available() / dataFrameSize);
			else if (dataFrameSize > 0)
				TRL = (int) Math.min(TRL, DatIn.available() / dataFrameSize);
			// getCN(TSN) is used as the total channel count, one past the last station's channels.
			TCN = getCN(TSN);

			// 分配空间
			Flag = new int[TSN][TRL];
			WDat = new double[TCN][];
			for (int i = 0; i < TCN; i++) {
				// Each row holds samp*TRL samples, and second L occupies indices samp*L up to
				// samp*(L+1)-1.
				double[] ArraryTemp = new double[SI[toStn(i)].stn_par.samp * TRL];
				WDat[i] = ArraryTemp; // init as 0
			}

			// start reading data
			for (int L = 0; L < TRL; L++) {
				// zeroTRL counts records begun, so the catch below can drop a record cut off by
				// end of file.
				zeroTRL++;
				for (int k = 0; k < TSN; k++) {

					// A status of 1 stores zeros for that second, but its samples are still read
					// so the stream stays aligned for the next station.
					Flag[k][L] = DatIn.readInt();
					for (int j = 0; j < SI[k].stn_par.comp; j++)
						for (int i = 0; i < SI[k].stn_par.samp; i++)
							if (SI[k].stn_par.wlen != 16) {
								int dat = DatIn.readInt();
								if (Flag[k][L] != 1)
									WDat[getCN(k) + j][SI[k].stn_par.samp * L + i] = dat;
								else
									WDat[getCN(k) + j][SI[k].stn_par.samp * L + i] = 0.0;
							} else {
								int dat = DatIn.readShort();
								if (Flag[k][L] != 1)
									WDat[getCN(k) + j][SI[k].stn_par.samp * L + i] = dat;
								else
									WDat[getCN(k) + j][SI[k].stn_par.samp * L + i] = 0.0;
							}
				}
			}
		} catch (EOFException eofE) {
			// Example: end of file inside the fifth record (L=4) leaves zeroTRL at 5, so TRL
			// becomes 4 and only complete seconds count; the arrays keep their larger allocated
			// size.
			zeroTRL--;
			TRL = zeroTRL;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * The field order and widths here define the header layout that writeEvtHeadInfo must
	 * reproduce; each fixed-width text field is read whole and then passed to tailToZero with the
	 * same width.
	 */
	void getEvtHeadInfo(LittleEndianInputStream DatIn) throws IOException {
		try {
			DatIn.readFully(evt_head.EvtFlag, 0, 16);
			CStringToJava.tailToZero(evt_head.EvtFlag, 16);

			DatIn.readFully(evt_head.hostype, 0, 16);
			CStringToJava.tailToZero(evt_head.hostype, 16);

			evt_head.rectype = DatIn.readInt();
			evt_head.process = DatIn.readInt();

			DatIn.readFully(evt_head.netpar.NetName, 0, 80);
			CStringToJava.tailToZero(evt_head.netpar.NetName, 80);
			// The station count is rejected if it is negative or exceeds the remaining bytes
			// divided by 120, before it sizes the station array.
			evt_head.netpar.stn_sum = checkCount(DatIn.readInt(), DatIn.available() / 120);
			TSN = evt_head.netpar.stn_sum; // 台站数
			evt_head.netpar.centlat = DatIn.readFloat();
			clat = evt_head.netpar.centlat;
			evt_head.netpar.centlon = DatIn.readFloat();
			clon = evt_head.netpar.centlon;
			evt_head.netpar.centalt = DatIn.readFloat();
			calt = evt_head.netpar.centalt;
			DatIn.readFully(evt_head.netpar.remark, 0, 120);
			CStringToJava.tailToZero(evt_head.netpar.remark, 120);

			evt_head.data_begin = DatIn.readInt();

			evt_head.data_start.year = DatIn.readShort();
			// Years below 1900 get 1900 added, so 104 becomes 2004 and 99 becomes 1999.
			if (evt_head.data_start.year < 1900)
				evt_head.data_start.year += 1900;
			evt_head.data_start.mon = DatIn.readShort();
			evt_head.data_start.day = DatIn.readShort();
			evt_head.data_start.hour = DatIn.readShort();
			evt_head.data_start.min = DatIn.readShort();
			evt_head.data_start.sec = DatIn.readShort();

			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(evt_head.data_start.year, evt_head.data_start.mon, evt_head.data_start.day,
					evt_head.data_start.hour, evt_head.data_start.min, evt_head.data_start.sec);
			EventDate = calendar.getTime();

			// EventDate is then reset to data_begin seconds since the epoch, so the data_start
			// fields never affect it. For example, data_begin 1000 gives 1,000,000 ms.
			long ms = evt_head.data_begin * 1000L;

			EventDate.setTime(ms);

			evt_head.rec_length = DatIn.readInt(); // 记录的总秒数
			TRL = evt_head.rec_length;

			SI = new StationInfo[TSN];
			for (int i = 0; i < TSN; i++) {
				SI[i] = new StationInfo();
				SI[i].stn_par.no = DatIn.readInt();
				DatIn.readFully(SI[i].stn_par.name, 0, 20);
				CStringToJava.tailToZero(SI[i].stn_par.name, 20);
				DatIn.readFully(SI[i].stn_par.DASType, 0, 10);
				CStringToJava.tailToZero(SI[i].stn_par.DASType, 10);
				SI[i].stn_par.wlen = DatIn.readShort();
				SI[i].stn_par.VLtd = DatIn.readFloat();
				// The sample count is only checked to be non-negative.
				SI[i].stn_par.samp = checkCount(DatIn.readInt(), Integer.MAX_VALUE);
				// Components are bounded by the remaining bytes over one channel entry as read
				// below: 12 for the name, 4 each for the number, factor and respstep, plus 12*1024
				// response bytes, which gives 24 + 12*1024.
				SI[i].stn_par.comp = checkCount(DatIn.readInt(), DatIn.available() / (24 + 12 * 1024));
				SI[i].stn_par.TranMode = DatIn.readShort();
				DatIn.readFully(SI[i].stn_par.TranIns, 0, 12);
				CStringToJava.tailToZero(SI[i].stn_par.TranIns, 12);
				SI[i].stn_par.TimerMode = DatIn.readShort();
				DatIn.readFully(SI[i].stn_par.ClkType, 0, 12);
				CStringToJava.tailToZero(SI[i].stn_par.ClkType, 12);
				SI[i].stn_par.ClkErr = DatIn.readFloat();
				SI[i].stn_par.latitude = DatIn.readFloat();
				SI[i].stn_par.longitude = DatIn.readFloat();
				SI[i].stn_par.altitude = DatIn.readFloat();
				SI[i].stn_par.azimuth = DatIn.readFloat();
				SI[i].stn_par.incident = DatIn.readFloat();
				SI[i].stn_par.weight = DatIn.readShort();
				SI[i].stn_par.veloc = DatIn.readShort();
				SI[i].stn_par.oritype = DatIn.readInt();
				DatIn.readFully(SI[i].stn_par.seismometer, 0, 8);
				CStringToJava.tailToZero(SI[i].stn_par.seismometer, 8);
				SI[i].stn_par.SMMode = DatIn.readInt();

				SI[i].cha_par = new CHA_PAR[SI[i].stn_par.comp];
				for (int j = 0; j < SI[i].stn_par.comp; j++) {
					SI[i].cha_par[j] = new CHA_PAR();
					byte[] byName = new byte[12];
					DatIn.readFully(byName, 0, 12);
					CStringToJava.tailToZero(byName, 12);
					SI[i].cha_par[j].name = new String(byName);
					SI[i].cha_par[j].no = DatIn.readInt();
					SI[i].cha_par[j].factor = DatIn.readFloat();
					SI[i].cha_par[j].respstep = DatIn.readInt();
					// The raw response block is kept only until fillResponse parses it.
					DatIn.readFully(SI[i].cha_par[j].resp, 0, 12 * 1024);
				}
			}
		} catch (IOException e) {
			throw e;
		}
		// Every channel gets the same record length and its own copy of the start Date, so
		// changing one entry leaves the others alone.
		TCN = getCN(TSN);
		aEventDate = new Date[TCN];
		aTRL = new int[TCN];
		for (int i = 0; i < TCN; i++) {
			aTRL[i] = TRL;
			aEventDate[i] = new Date(EventDate.getTime());
		}
		// Must run after the loop above, because it parses the resp bytes just read.
		fillResponse();
	}

	/** check a count read from the event file against the data that can follow it **/
	private static int checkCount(int count, long limit) throws IOException {
		// Zero passes. A count of 5 against a limit of 4 throws, which aborts the whole header
		// read.
		if (count < 0 || count > limit)
			throw new IOException("Invalid count " + count + " in event file");
		return count;
	}

	/** fill pole and zero informations **/
	private void fillPoleAndZero(int chn) {
		// The station name is looked up in the cfg/pz.cfg property file, whose value names a file
		// under cfg. That file holds gain and f0 on its first line, zero and pole counts on its
		// second, then one "real imag" line per zero followed by one per pole.
		String fname = "";
		String LineStr = null;
		try {
			Properties attrib = new Properties();
			FileInputStream pzIn = new FileInputStream("cfg/pz.cfg");
			attrib.load(pzIn);
			pzIn.close();

			int stn = toStn(chn);
			// trim strips the padding that the fixed-width name bytes leave, since String.trim
			// removes NUL and other characters up to space.
			String sta = new String(SI[stn].stn_par.name).trim();
			fname = attrib.getProperty(sta);
			if (fname == null) {
				System.out.println("\"Main.cfg\" did not include  station " + sta + " section !");
			}
			fname = "cfg" + File.separator + fname;
			FileReader fs = new FileReader(fname);
			BufferedReader ds = new BufferedReader(fs);
			LineStr = ds.readLine();
			StringTokenizer st = new StringTokenizer(LineStr);
			Rspns[chn].tfGain = Double.valueOf(st.nextToken()).doubleValue();
			Rspns[chn].f0 = Double.valueOf(st.nextToken()).doubleValue();

			LineStr = ds.readLine();
			st = new StringTokenizer(LineStr);
			int zn = Integer.parseInt(st.nextToken());
			int pn = Integer.parseInt(st.nextToken());
			Rspns[chn].zero = new Complex[zn];
			Rspns[chn].nz = zn;
			Rspns[chn].pole = new Complex[pn];
			Rspns[chn].np = pn;
			for (int i = 0; i < zn; i++) {
				LineStr = ds.readLine();
				st = new StringTokenizer(LineStr);
				Rspns[chn].zero[i] = new Complex(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
			}
			for (int i = 0; i < pn; i++) {
				LineStr = ds.readLine();
				st = new StringTokenizer(LineStr);
				Rspns[chn].pole[i] = new Complex(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
			}

			ds.close();
			fs.close();
		} catch (IOException e) {
			// Read failures are only reported, so any Rspns fields set before the failure keep
			// their values.
			System.out.println("In EvtData.fillPoleAndZero(), " + fname + " file data format ERROR!");
		}
	}

	/**
	 * fill response informations
	 */
	private void fillResponse() {
		// n counts channels in station-then-component order, matching the order in which the
		// header stores cha_par entries.
		Rspns = new Response[TCN];
		for (int i = 0; i < TCN; i++)
			Rspns[i] = new Response();
		int n = 0;
		for (int i = 0; i < TSN; i++)
			for (int k = 0; k < SI[i].stn_par.comp; k++, n++) {
				Rspns[n].Factor = SI[i].cha_par[k].factor;
				byte[] rsp = SI[i].cha_par[k].resp;
				ByteArrayInputStream BIn = new ByteArrayInputStream(rsp);
				LittleEndianInputStream DatIn = new LittleEndianInputStream(BIn);
				try {
					// Block layout: an int type, an int ntrip, then ntrip triples of float
					// frequency, amplitude and phase, 12 bytes each, hence the /12 bound. A type
					// other than 1 is reported, but parsing continues.
					Rspns[n].type = DatIn.readInt();
					if (Rspns[n].type != 1)
						System.err.println("In EvtData.fillResponse(), Response data format ERROR!");
					Rspns[n].ntrip = checkCount(DatIn.readInt(), DatIn.available() / 12);
					Rspns[n].Freq = new double[Rspns[n].ntrip];
					Rspns[n].Amp = new double[Rspns[n].ntrip];
					Rspns[n].Phase = new double[Rspns[n].ntrip];
					for (int L = 0; L < Rspns[n].ntrip; L++) {
						Rspns[n].Freq[L] = DatIn.readFloat();
						Rspns[n].Amp[L] = DatIn.readFloat();
						Rspns[n].Phase[L] = DatIn.readFloat();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		// Pole-zero data are loaded per channel after the tables, into the Response objects
		// created above.
		for (int i = 0; i < TCN; i++)
			fillPoleAndZero(i);

		// The raw blocks are dropped; writing rebuilds them from Rspns through getResponseBytes.
		for (int i = 0; i < TSN; i++)
			for (int j = 0; j < SI[i].stn_par.comp; j++)
				SI[i].cha_par[j].resp = null;
	}

	/**
	 * Fields go out in the same order getEvtHeadInfo reads them. The station count and record
	 * length come from stn.length and cutLen instead of the stored header, so a subset file
	 * describes itself correctly.
	 */
	public void writeEvtHeadInfo(LittleEndianOutputStream leOut, int[] stn, int begTime, int cutLen) throws IOException {
		leOut.writeBytes("digital event", 16);
		leOut.writeBytes("PC", 16);
		leOut.writeInt(1);
		leOut.writeInt(0); // Value of process is 0, Not known what is it.
		leOut.writeBytes("NetName", 80);
		leOut.writeInt(stn.length); // Station numbers for writing.
		leOut.writeFloat((float) clat);
		leOut.writeFloat((float) clon);
		leOut.writeFloat((float) calt);
		leOut.writeBytes("", 120);

		// data_begin is shifted by begTime seconds, so an event at second 1,000,000 with begTime
		// 10 writes 1,000,010.
		leOut.writeInt((int) (EventDate.getTime() / 1000) + begTime);// data_begin
		GregorianCalendar calendar = new GregorianCalendar();
		// The date fields come from aEventDate[0] plus the offset, and the month is written as the
		// Calendar month plus one.
		calendar.setTime(new Date(aEventDate[0].getTime() + begTime * 1000L));
		leOut.writeShort(calendar.get(Calendar.YEAR));
		leOut.writeShort(calendar.get(Calendar.MONTH) + 1);
		leOut.writeShort(calendar.get(Calendar.DAY_OF_MONTH));
		leOut.writeShort(calendar.get(Calendar.HOUR_OF_DAY));
		leOut.writeShort(calendar.get(Calendar.MINUTE));
		leOut.writeShort(calendar.get(Calendar.SECOND));
		leOut.writeInt(cutLen);

		// Stations are written in the order stn lists them, and writeOneSecondData uses the same
		// order so frames line up with this header.
		for (int i = 0; i < stn.length; i++) {
			int n = stn[i];
			leOut.writeInt(SI[n].stn_par.no);
			leOut.writeBytes(SI[n].stn_par.name, 20);
			leOut.writeBytes(SI[n].stn_par.DASType, 10);
			leOut.writeShort(SI[n].stn_par.wlen);
			leOut.writeFloat(SI[n].stn_par.VLtd);
			leOut.writeInt(SI[n].stn_par.samp);
			leOut.writeInt(SI[n].stn_par.comp);
			leOut.writeShort(SI[n].stn_par.TranMode);
			leOut.writeBytes(SI[n].stn_par.TranIns, 12);
			leOut.writeShort(SI[n].stn_par.TimerMode);
			leOut.writeBytes(SI[n].stn_par.ClkType, 12);
			leOut.writeFloat(SI[n].stn_par.ClkErr);
			leOut.writeFloat(SI[n].stn_par.latitude);
			leOut.writeFloat(SI[n].stn_par.longitude);
			leOut.writeFloat(SI[n].stn_par.altitude);
			leOut.writeFloat(SI[n].stn_par.azimuth);
			leOut.writeFloat(SI[n].stn_par.incident);
			leOut.writeShort(SI[n].stn_par.weight);
			leOut.writeShort(SI[n].stn_par.veloc);
			leOut.writeInt(SI[n].stn_par.oritype);
			leOut.writeBytes(SI[n].stn_par.seismometer, 8);
			leOut.writeInt(SI[n].stn_par.SMMode);
			for (int j = 0; j < SI[n].stn_par.comp; j++) {
				leOut.writeBytes(SI[n].cha_par[j].name, 12);
				leOut.writeInt(SI[n].cha_par[j].no);
				leOut.writeFloat(SI[n].cha_par[j].factor);
				leOut.writeInt(SI[n].cha_par[j].respstep);
				// Each channel's response block is rebuilt from Rspns at channel getCN(n)+j and
				// written to the 12*1024-byte width that the reader consumes.
				leOut.writeBytes(getResponseBytes(getCN(n) + j), 12 * 1024);
			}
		}
	}

	/**
	 * Writes the header for all stations and all TRL seconds.
	 */
	public void writeEvtHeadInfo(LittleEndianOutputStream leOut) throws IOException {
		int[] stn = new int[TSN]; // default write all station data.
		for (int i = 0; i < TSN; i++) {
			stn[i] = i;
		}
		writeEvtHeadInfo(leOut, stn, 0, TRL);
	}

	/**
	 * Get response information by Little Endian mode.
	 */
	private byte[] getResponseBytes(int chn) throws IOException {
		// The block holds 8 + 12*ntrip bytes, so five points give 68 bytes, in the layout
		// fillResponse parses.
		ByteArrayOutputStream bOutStream = new ByteArrayOutputStream(1024);
		LittleEndianOutputStream leOut = new LittleEndianOutputStream(bOutStream);
		leOut.writeInt(Rspns[chn].type);
		leOut.writeInt(Rspns[chn].ntrip);
		for (int i = 0; i < Rspns[chn].ntrip; i++) {
			leOut.writeFloat((float) Rspns[chn].Freq[i]);
			leOut.writeFloat((float) Rspns[chn].Amp[i]);
			leOut.writeFloat((float) Rspns[chn].Phase[i]);
		}
		leOut.flush();
		leOut.close();
		bOutStream.flush();

		return bOutStream.toByteArray();
	}

	/**
	 * Writes one frame for the selected stations: a status int, then comp*samp samples from second
	 * sec's window of each row. Doubles are cast to int, which drops fractions, and wlen 16 writes
	 * 16-bit values.
	 */
	private void writeOneSecondData(LittleEndianOutputStream leOut, int[] stn, int sec) throws IOException {
		for (int k = 0; k < stn.length; k++) { // use k instead of i then can
												// move a station.
			int n = stn[k];
			leOut.writeInt(Flag[n][sec]);
			for (int j = 0; j < SI[n].stn_par.comp; j++)
				for (int i = 0; i < SI[n].stn_par.samp; i++)
					if (SI[n].stn_par.wlen != 16) {
						leOut.writeInt((int) WDat[getCN(n) + j][SI[n].stn_par.samp * sec + i]);
					} else {
						leOut.writeShort((int) WDat[getCN(n) + j][SI[n].stn_par.samp * sec + i]);
					}
		}// for one station
	}

	/**
	 * Same frame layout as above, but covering every station in index order.
	 */
	private void writeOneSecondData(LittleEndianOutputStream leOut, int sec) throws IOException {
		for (int k = 0; k < TSN; k++) {
			leOut.writeInt(Flag[k][sec]);
			for (int j = 0; j < SI[k].stn_par.comp; j++)
				for (int i = 0; i < SI[k].stn_par.samp; i++)
					if (SI[k].stn_par.wlen != 16) {
						leOut.writeInt((int) WDat[getCN(k) + j][SI[k].stn_par.samp * sec + i]);
					} else {
						leOut.writeShort((int) WDat[getCN(k) + j][SI[k].stn_par.samp * sec + i]);
					}
		}// for one station
	}

	/**
	 * Returns null if cloning is refused.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Reads a fixed path through the static EvtData.readEvtData and ignores the result.
	 */
	public static void main(String[] args) {

		EvtData.readEvtData("/tmp/200406281801.EVT");
	}

}
