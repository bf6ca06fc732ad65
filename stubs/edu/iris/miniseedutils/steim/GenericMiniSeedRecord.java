// Stand-in for edu.iris.miniseedutils.steim.GenericMiniSeedRecord, which no registry serves: one SEED data record read from its bytes; the samples are decoded by edu.sc.seis:seedCodec.
package edu.iris.miniseedutils.steim;

import edu.iris.dmc.seedcodec.Codec;
import edu.iris.timeutils.TimeStamp;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.DateTimeException;
import java.time.LocalDate;

/**
 * One SEED 2.4 data record (miniSEED): the 48-byte fixed section of the data
 * header, its blockettes (1000 is required, 1001 adds microseconds to the
 * start time) and the data.<br>
 * The byte order of the header is taken from its start time (year 1900-2100,
 * day 1-366); the byte order of the data from the word order of blockette 1000.
 */
public class GenericMiniSeedRecord {

	/** Blockette types that a data record may hold. */
	private static final int[] DATA_BLOCKETTES = {100, 200, 201, 300, 310, 320, 390, 395, 400, 405, 500, 1000, 1001, 2000};

	/** Encoding formats that SEED 2.4 defines for blockette 1000. */
	private static final int[] ENCODINGS = {0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 30, 31, 32, 33};

	private byte[] bytes;
	private String sequenceNumber;
	private String station;
	private String locID;
	private String channel;
	private String network;
	private TimeStamp startTime;
	private int numSamples;
	private double sampleRate;
	private int dataOffset;
	private int encoding;
	private int wordOrder;
	private int recordLength;
	private int[] uData;

	private GenericMiniSeedRecord() {
	}

	/**
	 * Read the record length from the header at the start of buf (the first
	 * 512 bytes of a record are enough).
	 */
	public static int getRecordLength(byte[] buf)
			throws MiniseedFormatException, UnrecognizedBlocketteException, UnrecognizedFormatException {
		return readHeader(buf).recordLength;
	}

	/**
	 * Build a record from the bytes at the start of buf; bytes after the
	 * record are left out.
	 * @return the record, or null if buf holds no whole, well-formed record
	 */
	public static GenericMiniSeedRecord buildMiniSeedRecord(byte[] buf) {
		GenericMiniSeedRecord gmsr;
		try {
			gmsr = readHeader(buf);
		} catch (Exception ex) {
			return null;
		}
		if (buf.length < gmsr.recordLength) return null;
		gmsr.bytes = new byte[gmsr.recordLength];
		System.arraycopy(buf, 0, gmsr.bytes, 0, gmsr.recordLength);
		return gmsr;
	}

	/**
	 * @return the six-digit sequence number that follows seqNumber (999999 is followed by 000000)
	 */
	public static String getNextSeqNumber(String seqNumber) {
		return new DecimalFormat("000000").format((Integer.parseInt(seqNumber.trim()) + 1) % 1000000);
	}

	private static GenericMiniSeedRecord readHeader(byte[] buf)
			throws MiniseedFormatException, UnrecognizedBlocketteException, UnrecognizedFormatException {
		if (buf == null || buf.length < 48) throw new MiniseedFormatException("record shorter than its fixed header");
		for (int i = 0; i < 6; i++) {
			if (buf[i] != ' ' && (buf[i] < '0' || buf[i] > '9'))
				throw new MiniseedFormatException("bad sequence number");
		}
		if ("DRQM".indexOf(buf[6]) < 0) throw new MiniseedFormatException("bad data quality indicator");

		boolean big = isYearDay(u16(buf, 20, true), u16(buf, 22, true));
		if (!big && !isYearDay(u16(buf, 20, false), u16(buf, 22, false)))
			throw new MiniseedFormatException("bad start time");
		int hour = buf[24] & 0xff, minute = buf[25] & 0xff, second = buf[26] & 0xff;
		int tenthMs = u16(buf, 28, big);
		if (hour > 23 || minute > 59 || second > 60 || tenthMs > 9999)
			throw new MiniseedFormatException("bad start time");

		GenericMiniSeedRecord gmsr = new GenericMiniSeedRecord();
		gmsr.sequenceNumber = new String(buf, 0, 6, StandardCharsets.US_ASCII);
		gmsr.station = ascii(buf, 8, 5);
		gmsr.locID = ascii(buf, 13, 2);
		gmsr.channel = ascii(buf, 15, 3);
		gmsr.network = ascii(buf, 18, 2);
		gmsr.numSamples = u16(buf, 30, big);
		int factor = (short)u16(buf, 32, big), multiplier = (short)u16(buf, 34, big);
		gmsr.sampleRate = factor > 0 ? factor : factor < 0 ? -1.0 / factor : 0;
		if (multiplier > 0) gmsr.sampleRate *= multiplier;
		else if (multiplier < 0) gmsr.sampleRate /= -multiplier;
		int activity = buf[36] & 0xff;
		int correction = big ? u16(buf, 40, true) << 16 | u16(buf, 42, true)
			: u16(buf, 42, false) << 16 | u16(buf, 40, false);
		gmsr.dataOffset = u16(buf, 44, big);

		// follow the blockette chain
		int microSec = 0;
		int expo = -1;
		int count = buf[39] & 0xff;
		int next = u16(buf, 46, big);
		for (int i = 0; i < count && next != 0; i++) {
			if (next < 48 || next + 4 > buf.length) throw new MiniseedFormatException("blockette outside the record");
			int type = u16(buf, next, big);
			if (indexOf(DATA_BLOCKETTES, type) < 0) throw new UnrecognizedBlocketteException("blockette " + type);
			if (type == 1000 || type == 1001) {
				if (next + 8 > buf.length) throw new MiniseedFormatException("blockette outside the record");
				if (type == 1000) {
					gmsr.encoding = buf[next + 4] & 0xff;
					gmsr.wordOrder = buf[next + 5] & 0xff;
					expo = buf[next + 6] & 0xff;
				} else {
					microSec = buf[next + 5];
				}
			}
			int following = u16(buf, next + 2, big);
			if (following != 0 && following <= next) throw new MiniseedFormatException("blockette chain runs back");
			next = following;
		}
		if (expo < 0) throw new UnrecognizedFormatException("no blockette 1000");
		if (indexOf(ENCODINGS, gmsr.encoding) < 0) throw new UnrecognizedFormatException("encoding format " + gmsr.encoding);
		if (gmsr.wordOrder > 1) throw new UnrecognizedFormatException("word order " + gmsr.wordOrder);
		if (expo < 7 || expo > 20) throw new MiniseedFormatException("record length 2^" + expo);
		gmsr.recordLength = 1 << expo;
		if (gmsr.numSamples > 0 && (gmsr.dataOffset < 48 || gmsr.dataOffset >= gmsr.recordLength))
			throw new MiniseedFormatException("data outside the record");

		long epochSec;
		try {
			epochSec = LocalDate.ofYearDay(u16(buf, 20, big), u16(buf, 22, big)).toEpochDay() * 86400L
				+ hour * 3600 + minute * 60 + second;
		} catch (DateTimeException dtEx) {
			throw new MiniseedFormatException("bad start time");
		}
		long ns = epochSec * 1000000000L + tenthMs * 100000L + microSec * 1000L;
		// bit 1 of the activity flags: the time correction is already in the start time
		if ((activity & 0x02) == 0) ns += correction * 100000L;
		gmsr.startTime = timeStamp(ns);
		return gmsr;
	}

	private static boolean isYearDay(int year, int day) {
		return year >= 1900 && year <= 2100 && day >= 1 && day <= 366;
	}

	private static int u16(byte[] buf, int off, boolean big) {
		int b0 = buf[off] & 0xff, b1 = buf[off + 1] & 0xff;
		return big ? (b0 << 8 | b1) : (b1 << 8 | b0);
	}

	private static String ascii(byte[] buf, int off, int len) {
		return new String(buf, off, len, StandardCharsets.US_ASCII).trim();
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value) return i;
		return -1;
	}

	private static TimeStamp timeStamp(long ns) {
		TimeStamp ts = new TimeStamp(Math.floorDiv(ns, 1000000000L) * 1000);
		ts.setNanos((int)Math.floorMod(ns, 1000000000L));
		return ts;
	}

	/**
	 * Decode the samples (Steim-1, Steim-2, integers or floats as blockette 1000
	 * says), to be had from getUData().
	 * @return false if the data can't be decoded
	 */
	public boolean decompress() {
		if (numSamples == 0) {
			uData = new int[0];
			return true;
		}
		byte[] data = new byte[recordLength - dataOffset];
		System.arraycopy(bytes, dataOffset, data, 0, data.length);
		try {
			uData = new Codec().decompress(encoding, data, numSamples, wordOrder == 0).getAsInt();
		} catch (Exception ex) {
			return false;
		}
		return uData != null && uData.length == numSamples;
	}

	/**
	 * @return the samples that decompress() decoded
	 */
	public int[] getUData() {
		return uData;
	}

	/** @return the record's bytes */
	public byte[] getBytes() {
		return bytes;
	}

	/** @return the six characters of the sequence number */
	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public String getStation() {
		return station;
	}

	public String getLocID() {
		return locID;
	}

	public String getChannel() {
		return channel;
	}

	public String getNetwork() {
		return network;
	}

	/** @return the time of the first sample */
	public TimeStamp getStartTime() {
		return startTime;
	}

	/** @return the time of the last sample */
	public TimeStamp getEndTime() {
		if (numSamples < 2 || sampleRate <= 0) return startTime;
		long ns = Math.floorDiv(startTime.getTime(), 1000L) * 1000000000L + startTime.getNanos();
		return timeStamp(ns + Math.round((numSamples - 1) * 1e9 / sampleRate));
	}

	public int getNumSamples() {
		return numSamples;
	}

	/** @return samples per second */
	public double getSampleRate() {
		return sampleRate;
	}

	/** @return the mask holding just this record's channel */
	public ChannelMask getChannelMask() {
		return ChannelMask.forChannel(channel);
	}

	public String toString() {
		return network + "." + station + "." + locID + "." + channel + "\t" + sequenceNumber + "\t"
			+ startTime.getDateTime() + "\t" + numSamples + "\t" + sampleRate;
	}
}
