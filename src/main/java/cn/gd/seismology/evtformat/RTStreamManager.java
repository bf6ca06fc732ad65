package cn.gd.seismology.evtformat;

import JSci.maths.Complex;

import cn.gd.seismology.ChannelLocator;
import cn.gd.seismology.config.StationProfile;

import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * this class use JDK serialization to save TimeSeries. the time Series
 * contains the stationInformation such as networkCode etc, and RealTime
 * instrument Response such as calib etc.
 * 
 * The whole TimeSeries contains one RTStationInfo and RTResponse, followed by
 * a list of frames containing data or lost data separately as RTDataFrame and
 * RTLostFrame, both of them RTDataType, and closed by an RTEndFrame. a file
 * name ending in .gz is written and read through a GZIP stream.
 */

public final class RTStreamManager {

	/**
	 * True only between writeHeader and closeOutputStream. It decides whether frames are accepted
	 * and whether an end frame is written on close.
	 */
	private boolean bWriteDataFrame = false;

	ObjectOutputStream os;

	ObjectInputStream oin;

	String outPutFileName;

	public RTStreamManager() {

	}

	/**
	 * Returns null when the file does not exist. At least one frame must come before the end
	 * frame, since the first frame supplies the start time.
	 */
	public RTOneChannelData readTimeSeries(String fname) throws IOException,
			ClassNotFoundException {
		File file = new File(fname);
		if (!file.exists())
			return null;

		InputStream in = new BufferedInputStream(new FileInputStream(fname),
				8192);
		// The .gz suffix alone selects GZIP, matching what openOutputStream wrote.
		if (fname. endsWith(".gz"))
			in = new GZIPInputStream(in);

		// Deserialization is limited to the classes that isFrameClass accepts.
		oin = openFrameInput(in);

		RTOneChannelData oneChannel = new RTOneChannelData();
		RTStationInfo rtSI = (RTStationInfo) oin.readObject();
		RTResponse rtRsp = (RTResponse) oin.readObject();
		LinkedList list = new LinkedList();
		RTDataType rtType = (RTDataType) oin.readObject();
		// type -1 marks the end frame
		while (rtType.getType() != RTDataType.END) {
			list.add(rtType);

			rtType = (RTDataType) oin.readObject();
		}
		oin.close();
		in.close();

		// merge dataframe together
		int samples = 0;
		ListIterator listIt = list.listIterator();
		RTDataFrame rtData;
		RTLostFrame rtlost;
		Date arrivalTime;
		// The start time comes from the first frame, whether it holds data or marks a loss.
		RTDataType firstObj = (RTDataType) list.getFirst();
		if (firstObj.getType() == RTDataType.AVAILABLE) {
			rtData = (RTDataFrame) firstObj;
			arrivalTime = rtData.getArrivalTime();
		} else {
			rtlost = (RTLostFrame) firstObj;
			arrivalTime = rtlost.getFirstLostArrival();
		}

		// First pass only sums sample counts to size the merged array.
		while (listIt.hasNext()) {
			rtType = (RTDataType) listIt.next();
			if (rtType.getType() == RTDataType.AVAILABLE) {
				rtData = (RTDataFrame) rtType;
				samples += rtData.getSamples();
			} else {
				rtlost = (RTLostFrame) rtType;
				samples += rtlost.getSamples();
			}
		}

		double[] dat = new double[samples];

		listIt = list.listIterator();
		int[] intDat = null;
		int idx = 0;
		while (listIt.hasNext()) {
			rtType = (RTDataType) listIt.next();
			if (rtType.getType() == RTDataType.AVAILABLE) {
				rtData = (RTDataFrame) rtType;
				// A data frame's array length must equal its getSamples(), because the sizing pass
				// used one and this copy uses the other.
				intDat = rtData.getDataFrame();
				for (int i = 0; i < intDat.length; i++)
					dat[idx++] = (double) intDat[i];
			} else {
				rtlost = (RTLostFrame) rtType;
				// Lost samples are filled with zeros, so the time axis stays continuous.
				for (int i = 0; i < rtlost.getSamples(); i++)
					dat[idx++] = 0;
			}
		}

		// initialize waveForm
		oneChannel.setData(rtSI, rtRsp, arrivalTime, dat);

		return oneChannel;
	}

	/**
	 * object stream that only resolves the classes a waveform file is made of.
	 */
	private static ObjectInputStream openFrameInput(InputStream in)
			throws IOException {
		return new ObjectInputStream(in) {
			protected Class resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!isFrameClass(desc.getName()))
					throw new InvalidClassException(desc.getName(),
							"unexpected class in waveform file");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Leading "[" are stripped, and primitive arrays such as "[I" pass. Object arrays "[L...;" are
	 * checked by element class. In java.lang only top-level classes pass: "java.lang.String" has
	 * no dot after index 10, while "java.lang.reflect.Proxy" does.
	 */
	private static boolean isFrameClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			if (n.length() == 1)
				return true;
			if (n.startsWith("L") && n.endsWith(";"))
				n = n.substring(1, n.length() - 1);
			else
				return false;
		}
		return n.startsWith("cn.gd.seismology.") || n.startsWith("JSci.")
				|| n.equals("java.util.Date")
				|| (n.startsWith("java.lang.") && n.indexOf('.', 10) < 0);
	}

	/**
	 * open the out put stream <b>preCondition</b>
	 * <ul>
	 * <li> the stream has been not opened before.
	 * </ul>
	 * <b>postCondition</b> the stream could then accept writeHeader or
	 * writeDataFrame call.
	 */

	public void openOutputStream(String fname) throws IOException {
		// Starts a new session, so a header must be written before any frame.
		bWriteDataFrame = false;
		outPutFileName = fname;

		OutputStream out = new FileOutputStream(fname);
		if (fname. endsWith(".gz"))
			out = new GZIPOutputStream(out);

		os = new ObjectOutputStream(out);

	}

	/**
	 * Leaves bWriteDataFrame and outPutFileName as they are.
	 */
	public void openOutputStream(OutputStream os) throws IOException {
		this.os = new ObjectOutputStream(os);
	}

	/**
	 * write stationInfo to file <b> preCondition </b>
	 * <ul>
	 * <li> open the Stream.
	 * <li> this method could be called only once during one write session.
	 * </ul>
	 * <b> postCondition </b>
	 * <ul>
	 * <li> write workable data to the file.
	 * </ul>
	 */

	public void writeHeader(RTStationInfo rtSI, RTResponse rtRsp)
			throws IOException {
		// A second header in the same session throws.
		if (!bWriteDataFrame) {
			os.writeObject(rtSI);
			os.writeObject(rtRsp);
			os.flush();
			bWriteDataFrame = true;
		} else {
			throw new RuntimeException(
					"you must first write head before write frame data");
		}
	}

	/**
	 * write rtData to file <b> preCondition </b>
	 * <ul>
	 * <li> the writeHeader Method must has been invoked in this write session.
	 * <li> some data.
	 * </ul>
	 * <b> postCondition </b>
	 * <ul>
	 * <li>
	 * </ul>
	 */

	public void writeRTDataType(RTDataType rtData) throws IOException {
		// With no stream open, the frame is dropped without error.
		if (os == null)
			return;
		if (bWriteDataFrame) {
			// Without the reset below, a frame object written earlier would be sent as a back
			// reference, so changes to a reused frame would be lost. The stream would also keep
			// every frame reachable.
			os.writeObject(rtData);

			os.reset(); // forget objects already written so each frame is written anew
			os.flush();
		} else {
			throw new RuntimeException(
					"you must first write head before write frame data");
		}
	}

	/**
	 * close the Stream <b> preCondition </b>
	 * <ul>
	 * <li> write the data frame to file.
	 * </ul>
	 * <b> postCondition </b>
	 * <ul>
	 * <li>
	 * </ul>
	 */

	public void closeOutputStream() throws IOException {
		// The end frame is written only after a header, and the reader loops until it sees it.
		if (bWriteDataFrame)
			os.writeObject(new RTEndFrame());

		// Throws NullPointerException if no stream was opened.
		os.close();
		os = null;
		bWriteDataFrame = false;
	}

	/**
	 * write one channel of Seismograph data. this method combines other write
	 * method above like a method sequence. <b> preCondition </b>
	 * <ul>
	 * <li> the RTData indicated by RTStationInfo, RTResponse ,RTDataType. there
	 * is a gap for all data untainted.
	 * <li> every writeXXX could be called for N times, writeTimeSeries could
	 * only called 1 time during this session.
	 * </ul>
	 * <b> postCondition</b>
	 * <ul>
	 * <li>
	 * </ul>
	 */

	public void writeOneChannelData(String fname, RTStationInfo rtSI,
			RTResponse rtRsp, RTDataType[] rtData) throws IOException {
		openOutputStream(fname);
		writeHeader(rtSI, rtRsp);

		for (int i = 0; i < rtData.length; i++)
			writeRTDataType(rtData[i]);

		closeOutputStream();
	}

	// mini seed read here
	public RTOneChannelData readTimeSeries(StationProfile profile,
			ChannelLocator cl, String filename) throws IOException {
		RTOneChannelData oneChannel;
		File file = new File(filename);

		if (!file.exists())
			return null;

		oneChannel = new RTOneChannelData();
		RTStationInfo rtSI = new RTStationInfo();
		RTResponse rtRsp = new RTResponse();

		StationProfile.Channel chn;
		StationProfile.Station stn;

		stn = profile.getStation(cl.getStationCode());
		chn = profile.getChannel(cl.getStationCode(), cl.getLocID(), cl.getChanCode());

		rtSI.setAuxId(chn.getLocID());
		rtSI.setChannelCode(chn.getCha());
		rtSI
				.setChannelComp(profile.getAllChannel(cl.getStationCode(),
						cl.getLocID()).length);
		rtSI.setCoordSys(stn.getCoordsys());
		rtSI.setHAng(chn.getHang());
		rtSI.setInstrumentType(stn.getMtype());
		rtSI.setNetworkCode(stn.getNet());
		rtSI.setSampleRate(chn.getSampleRate());
		rtSI.setStationCode(cl.getStationCode());
		rtSI.setStationType(stn.getStaType());
		rtSI.setVAng(chn.getVang());

		rtSI.setStationLocation(new Location(stn.getLat(), stn.getLon()));

		// write response
		rtRsp.setCalibFactor(chn.getTranFun().getSensitivity());
		rtRsp.setCalper(chn.getTranFun().getCalper());
		rtRsp.setScaleFactor(chn.getTranFun().getSfactor());

		// The zero and pole strings hold real and imaginary parts as whitespace-separated pairs,
		// e.g. "0 0 0 0" for two zeros at the origin. Too few tokens throws
		// NoSuchElementException, and extra tokens are ignored.
		int zeroNum = chn.getTranFun().getNzero();
		int poleNum = chn.getTranFun().getNpole();

		Complex[] zero = new Complex[zeroNum];
		Complex[] pole = new Complex[poleNum];

		// generate Zero and Pole
		StringTokenizer strt = new StringTokenizer(chn.getTranFun().getZero(),
				" \t\r\n");
		for (int k = 0; k < zeroNum; k++) {
			zero[k] = new Complex(Double.parseDouble(strt.nextToken()), Double
					.parseDouble(strt.nextToken()));
		}
		strt = new StringTokenizer(chn.getTranFun().getPole(), " \t\r\n");
		for (int k = 0; k < poleNum; k++) {
			pole[k] = new Complex(Double.parseDouble(strt.nextToken()), Double
					.parseDouble(strt.nextToken()));
		}

		rtRsp.setZero(zero);
		rtRsp.setPole(pole);

		// set OriginalType: 1 velocity, 0 displacement, 2 other
		if (chn.getTranFun().getIunits().equals("um/s"))
			rtRsp.setOriginalType(1);
		else if (chn.getTranFun().getIunits().equals("um"))
			rtRsp.setOriginalType(0);
		else
			rtRsp.setOriginalType(2);

		byte[] buf = new byte[512];

		int[] intDat = null;

		File dataFile = new File(filename);
		// Integer division drops a trailing partial record. Files with fewer than two full records
		// are rejected.
		int nBlock = (int) (dataFile.length() / 512);
		if (nBlock < 2) {
			System.err.println(dataFile + ": length is too short, ignore.");
			return null;
		}

		RandomAccessFile raf = new RandomAccessFile(dataFile, "r");
		raf.seek((nBlock - 1) * 512);
		raf.read(buf);
		raf.close();

		// the last block gives the end time
		GenericMiniSeedRecord gmsr = GenericMiniSeedRecord
				.buildMiniSeedRecord(buf);
		double srate = gmsr.getSampleRate();

		if (!gmsr.decompress()) {
			System.err.println(dataFile
					+ ": contain bad mini seed block, ignore this file.");
			return null;
		}

		// The end time is just after the last sample. For example, 400 samples at 100 sps give
		// start + 4000 ms.
		long finMs = gmsr.getStartTime().toDate().getTime()
				+ (int) (gmsr.getNumSamples() * 1000 / srate);

		// end calculate finish Ms

		InputStream in = new BufferedInputStream(new FileInputStream(dataFile),
				8192);
		in.read(buf);

		gmsr = GenericMiniSeedRecord.buildMiniSeedRecord(buf);

		if (!gmsr.decompress()) {
			System.err.println(dataFile
					+ ": contain bad mini seed block, ignore this file.");
			return null;
		}
		// find the first Millisecond

		Date arrivalTime;
		arrivalTime = gmsr.getStartTime().toDate();

		// The array spans first start to last end. For example, if the last record starts 56000 ms
		// after the first, with 400 samples at 100 sps, then finMs - start = 60000 ms and nTotal =
		// 6000.
		int nTotal = (int) ((finMs - arrivalTime.getTime()) * srate / 1000);
		double[] dat = new double[nTotal];
		intDat = gmsr.getUData();

		// read first block data to dat. so nTotal may contain null sample
		// to initialize dat.
		for (int i = 0; i < gmsr.getNumSamples(); i++)
			dat[i] = intDat[i];
		int cnt = intDat.length; // cnt is global position of dat

		for (int i = 1; i < nBlock; i++) {
			// ms is when the next record should start given the samples placed so far. A record
			// starting 1000 ms later at 100 sps gives ngaps = 100, and those slots stay 0.
			long ms = arrivalTime.getTime() + (long) (cnt * 1000L / srate);

			in.read(buf);

			gmsr = GenericMiniSeedRecord.buildMiniSeedRecord(buf);

			int ngaps = (int) ((gmsr.getStartTime().toDate().getTime() - ms) * srate / 1000);

			if (ngaps > 0) { // add gaps
				cnt += ngaps;
				// Once a gap passes the end of the array, no further records are read.
				if (cnt > dat.length) {
					System.err.println(dataFile
							+ ": contain big gaps ignore blocks after gaps.");
					break;
				}
			} else if (ngaps < 0) { // if gaps samples is less than 0 then it
									// seems overlap. ignore it .
				continue;
			}

			// The count is taken before decompressing, and it limits how many decoded samples are
			// copied.
			int nsamples = gmsr.getNumSamples();
			if (!gmsr.decompress()) {
				System.err.println(dataFile
						+ ": contain bad mini seed block, ignore this block");
				continue;
			}

			intDat = gmsr.getUData();

			// A record that would overrun the array is skipped, but later records are still read.
			if (cnt + nsamples > dat.length) { // exceed total size ignore this
												// block..
				System.err
						.println(dataFile
								+ ": contain seed block more than expected, ignore blocks not read.");
			} else {
				for (int j = 0; j < nsamples; j++)
					dat[cnt++] = intDat[j];
			}
		}
		in.close();

		// initialize waveForm
		oneChannel.setData(rtSI, rtRsp, arrivalTime, dat);

		return oneChannel;
	}

	public static final String cvsid = "$Id: RTStreamManager.java,v 1.8 2003/11/04 13:38:03 devuser Exp $";
}
