package cn.gd.seismology.realtimestream;

import cn.gd.seismology.ChannelLocator;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns the data frames of a DataFrameInput (DataFrameInputStream, AltusInputStream or
 * GeoTechInputStream) into Steim-2 compressed miniSEED records of 512 bytes. The samples of each
 * channel are gathered in its Buffer until it holds the most samples a record batch may take;
 * a gap in time, a change of the calibration flag or a full buffer ends a batch early.
 */
public class MiniSeedInputStream {

	private static final short STEIM_LEVEL = 2;
	// a header frame and 7 data frames of 64 bytes: 512-byte records
	private static final short DATA_FRAMES = 7;
	/**
	 * Six-digit sequence number written into the first 6 bytes of each record, e.g. 42 becomes
	 * "000042".
	 */
	private DecimalFormat fmt = new DecimalFormat("000000");

	private DataFrameInput dFrameIn;
	private int maxSamplesInMiniSeed = 100;
	// ChannelLocator -> Buffer, ChannelLocator -> Sequence
	private Hashtable buffers = new Hashtable();
	private Hashtable sequences = new Hashtable();
	/**
	 * One encoder shared by all channels. compress sets every header field it uses before each
	 * encoding.
	 */
	private GenericCompressMiniSeedRecord cmsr =
		new GenericCompressMiniSeedRecord(STEIM_LEVEL, DATA_FRAMES);

	public MiniSeedInputStream(DataFrameInput dFrameIn) {
		this.dFrameIn = dFrameIn;
	}

	/**
	 * Sets how many samples of a channel are gathered before they are compressed.
	 */
	public void setMaxSamplesInMiniSeed(int maxSamples) {
		// Applies to the existing buffers as well, from their next check of a full batch.
		maxSamplesInMiniSeed = maxSamples;
		for (Enumeration e = buffers.elements(); e.hasMoreElements();) {
			((Buffer) e.nextElement()).nextMaxSamplesInMiniSeed = maxSamples;
		}
	}

	public int get_origenal_site_id() {
		return dFrameIn.get_origenal_site_id();
	}

	public void close() {
		dFrameIn.close();
	}

	/**
	 * Reads the frames of one packet and adds their samples to their channels.
	 * 
	 * @return the records that this packet completed, one after another; an empty array when
	 *         it completed none; null when no packet was read (lost or not a data packet)
	 */
	public byte[] readMiniSeedRecord() throws IOException {
		DataFrame[] dfs = dFrameIn.readDataFrame();
		if (dfs == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < dfs.length; i++) {
			DataFrame df = dfs[i];
			ChannelLocator cl = df.getChannelLocator();
			// a site or component that no channel description names
			if (cl.getStationCode().length() == 0 || df.sampRate <= 0) continue;
			Buffer b = (Buffer) buffers.get(cl);
			if (b == null) {
				b = new Buffer();
				b.nextMaxSamplesInMiniSeed = maxSamplesInMiniSeed;
				buffers.put(cl, b);
				sequences.put(cl, new Sequence());
			}
			// ns holds microseconds as AltusInputStream fills it (milliseconds * 1000)
			long start = df.time * 1000 + df.ns / 1000;
			// Where the next frame should begin: the batch start plus the time its samples span.
			// For example, 50 samples at 20 Hz give start + 2500 ms.
			long expected = b.startTime.getTime() + Math.round(b.bufLen * 1000.0 / df.sampRate);
			// A batch is flushed before this frame when the frame starts more than half a sample
			// off, when its flag differs, or when it would not fit. The tolerance uses integer
			// division, so 100 Hz allows 5 ms, and above 500 Hz it allows 0.
			if (b.bufLen > 0 && (Math.abs(start - expected) > 500 / df.sampRate
				|| b.caliVal != df.flag || b.bufLen + df.data.length > b.buf.length)) {
				compress(cl, b, df.sampRate, out);
			}
			// A new batch takes its start time and calibration flag from its first frame.
			if (b.bufLen == 0) {
				b.startTime = new Date(start);
				b.caliVal = df.flag;
				b.calibrateFlag = df.flag != 0;
			}
			// Only as many samples as the buffer still has room for are kept; the rest of the
			// frame is not copied.
			int n = Math.min(df.data.length, b.buf.length - b.bufLen);
			System.arraycopy(df.data, 0, b.buf, b.bufLen, n);
			b.bufLen += n;
			// Reaching the limit flushes at once, so a batch never waits for the next frame to be
			// sent.
			if (b.bufLen >= b.nextMaxSamplesInMiniSeed) {
				compress(cl, b, df.sampRate, out);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Compresses the samples of the buffer into records, numbered by the channel's Sequence,
	 * writes them to out and empties the buffer.
	 */
	private void compress(ChannelLocator cl, Buffer b, int sampRate, ByteArrayOutputStream out)
		throws IOException {
		int n = b.bufLen;
		// Emptied before encoding, so the buffer is empty even if encoding throws.
		b.bufLen = 0;
		cmsr.setStartTime(new TimeStamp(b.startTime.getTime()));
		cmsr.setSampleRate(sampRate);
		cmsr.setStationInfo(cl.getNetCode(), cl.getStationCode(), cl.getLocID(), cl.getChanCode());
		// SEED activity flag bit 0: calibration signals present
		cmsr.setActivityFlag(b.calibrateFlag ? 1 : 0);
		// The encoder returns how many samples it took; fewer means the rest of this batch is lost
		// and only logged.
		if (cmsr.encodeMiniSeedRecord(b.buf, n) != n) {
			System.err.println(new Date() + ":\tMiniSeedInputStream:\t" + cl
				+ " not all samples compressed");
		}
		Sequence seq = (Sequence) sequences.get(cl);
		Vector records = cmsr.getComressFrame();
		for (int i = 0; i < records.size(); i++) {
			byte[] rec = (byte[]) records.elementAt(i);
			// Each record's first 6 bytes are overwritten with the channel's own running sequence
			// number.
			System.arraycopy(fmt.format(seq.seq).getBytes(), 0, rec, 0, 6);
			seq.incSEQ();
			out.write(rec);
		}
	}
}
