// Stand-in for edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord, which no registry serves: builds Steim-compressed SEED data records; the compression is done by edu.sc.seis:seedCodec.
package edu.iris.miniseedutils.steim;

import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.Steim2;
import edu.iris.dmc.seedcodec.SteimFrameBlock;
import edu.iris.timeutils.TimeStamp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Vector;

/**
 * Builds SEED 2.4 data records (big-endian header, blockette 1000, data from
 * byte 64) holding Steim-1 or Steim-2 frames. A record takes a header frame
 * and the given number of data frames, rounded up to a power of two bytes.
 */
public class GenericCompressMiniSeedRecord {

	private int steimLevel;
	private int dframes;
	private int recordLength;
	private int recordLengthExp;
	private TimeStamp startTime = new TimeStamp(0);
	private int sampleRate;
	private String network = "";
	private String station = "";
	private String locID = "";
	private String channel = "";
	private int activityFlag;
	private Vector records = new Vector();

	/**
	 * @param steimLevel 1 or 2
	 * @param dframes data frames (64 bytes each, at most 63) in a record
	 */
	public GenericCompressMiniSeedRecord(short steimLevel, short dframes) {
		this.steimLevel = steimLevel;
		this.dframes = dframes;
		recordLengthExp = 7;
		while ((1 << recordLengthExp) < 64 * (dframes + 1)) recordLengthExp++;
		recordLength = 1 << recordLengthExp;
	}

	/**
	 * @param ts time of the first sample
	 * @exception IOException if the year is outside 1900-2100, which readers take
	 * as a header of the other byte order
	 */
	public void setStartTime(TimeStamp ts) throws IOException {
		int year = LocalDateTime.ofEpochSecond(Math.floorDiv(ts.getTime(), 1000L), 0, ZoneOffset.UTC).getYear();
		if (year < 1900 || year > 2100) throw new IOException("start time out of range: " + ts);
		startTime = ts;
	}

	/** @param sampleRate samples per second */
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setStationInfo(String network, String station, String locID, String channel) {
		this.network = network;
		this.station = station;
		this.locID = locID;
		this.channel = channel;
	}

	/** @param activityFlag the activity flags byte of the header */
	public void setActivityFlag(int activityFlag) {
		this.activityFlag = activityFlag;
	}

	/**
	 * Compress the first n samples of data into as many records as they need,
	 * the first one starting at the start time; they replace the records of
	 * the previous call.
	 * @return the number of samples put into records (n unless compression failed)
	 */
	public int encodeMiniSeedRecord(int[] data, int n) {
		records.removeAllElements();
		long startNs = Math.floorDiv(startTime.getTime(), 1000L) * 1000000000L + startTime.getNanos();
		int done = 0;
		try {
			while (done < n) {
				int[] rest = new int[n - done];
				System.arraycopy(data, done, rest, 0, rest.length);
				int bias = (done == 0) ? 0 : data[done - 1];
				SteimFrameBlock block = (steimLevel == 1) ? Steim1.encode(rest, dframes, bias)
					: Steim2.encode(rest, dframes, bias);
				byte[] rec = new byte[recordLength];
				writeHeader(rec, records.size() + 1, startNs + Math.round(done * 1e9 / sampleRate),
					block.getNumSamples());
				byte[] frames = block.getEncodedData();
				System.arraycopy(frames, 0, rec, 64, frames.length);
				records.addElement(rec);
				done += block.getNumSamples();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return done;
	}

	/**
	 * @return the records (byte[]) of the last encodeMiniSeedRecord call
	 */
	public Vector getComressFrame() {
		return records;
	}

	private void writeHeader(byte[] rec, int seq, long startNs, int nsamples) {
		ascii(rec, 0, 6, String.format("%06d", seq % 1000000));
		rec[6] = 'D';
		rec[7] = ' ';
		ascii(rec, 8, 5, station);
		ascii(rec, 13, 2, locID);
		ascii(rec, 15, 3, channel);
		ascii(rec, 18, 2, network);
		LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(startNs, 1000000000L), 0, ZoneOffset.UTC);
		u16(rec, 20, t.getYear());
		u16(rec, 22, t.getDayOfYear());
		rec[24] = (byte)t.getHour();
		rec[25] = (byte)t.getMinute();
		rec[26] = (byte)t.getSecond();
		u16(rec, 28, (int)(Math.floorMod(startNs, 1000000000L) / 100000));
		u16(rec, 30, nsamples);
		u16(rec, 32, sampleRate);
		u16(rec, 34, 1);
		rec[36] = (byte)activityFlag;
		rec[39] = 1;            // blockettes: 1000 only
		u16(rec, 44, 64);       // data offset
		u16(rec, 46, 48);       // first blockette
		u16(rec, 48, 1000);
		rec[52] = (byte)(steimLevel == 1 ? 10 : 11);
		rec[53] = 1;            // word order: big-endian
		rec[54] = (byte)recordLengthExp;
	}

	private static void u16(byte[] rec, int off, int value) {
		rec[off] = (byte)(value >> 8);
		rec[off + 1] = (byte)value;
	}

	private static void ascii(byte[] rec, int off, int len, String s) {
		byte[] b = ((s == null ? "" : s) + "      ").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, rec, off, len);
	}
}
