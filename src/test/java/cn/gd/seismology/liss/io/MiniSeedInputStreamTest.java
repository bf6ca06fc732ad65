/*
 * Writes Steim-2 records made by GenericCompressMiniSeedRecord and reads them back through
 * MiniSeedInputStream. The test checks the station, channel and start time of each record and its
 * decoded samples. It also checks that null is returned at the end of the data and for a record
 * with a damaged header, and that reading then goes on with the next record.
 */
package cn.gd.seismology.liss.io;

import static org.junit.Assert.*;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiniSeedInputStreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A seeded random walk from 0, each step between -step and +step, so every run writes the same
	 * samples; s[0] stays 0.
	 */
	private static int[] walk(int n, int step, long seed) {
		Random rnd = new Random(seed);
		int[] s = new int[n];
		for (int i = 1; i < n; i++) s[i] = s[i - 1] + rnd.nextInt(2 * step + 1) - step;
		return s;
	}

	/** Compresses samples as GShareDataModule does and writes the records to out. */
	private static int write(GenericCompressMiniSeedRecord cmsr, FileOutputStream out, String stn, String chan,
			TimeStamp start, int[] samples) throws Exception {
		// One encoder is shared by both stations, so every call sets the start time and station
		// again before encoding.
		cmsr.setStartTime(start);
		cmsr.setSampleRate(100);
		cmsr.setStationInfo("GD", stn, "00", chan);
		cmsr.setActivityFlag(0);
		assertEquals(samples.length, cmsr.encodeMiniSeedRecord(samples, samples.length));
		for (Enumeration e = cmsr.getComressFrame().elements(); e.hasMoreElements();)
			out.write((byte[])e.nextElement());
		// The record count the reader must expect is the size of the encoder's frame list after
		// this encoding.
		return cmsr.getComressFrame().size();
	}

	/** Reads one station's records back and checks their header fields and samples. */
	private static void readBack(MiniSeedInputStream in, int records, String stn, String chan, TimeStamp start,
			int[] samples) throws Exception {
		int k = 0;
		for (int r = 0; r < records; r++) {
			GenericMiniSeedRecord gmsr = in.readGenericMiniSeedRecord();
			assertEquals(stn, gmsr.getStation());
			assertEquals(chan, gmsr.getChannel());
			// At 100 samples a second each sample is 10 ms apart: after k = 400 samples, the next
			// record starts 4000 ms after start.
			assertEquals(start.getTime() + k * 10, gmsr.getStartTime().getTime());
			assertTrue(gmsr.decompress());
			assertEquals(gmsr.getNumSamples(), gmsr.getUData().length);
			for (int i = 0; i < gmsr.getNumSamples(); i++) assertEquals(samples[k + i], gmsr.getUData()[i]);
			k += gmsr.getNumSamples();
		}
		// The decoded counts must add up to every sample written, so no record was lost or
		// duplicated.
		assertEquals(samples.length, k);
	}

	@Test
	public void readsBackTheRecordsOfTwoStationsFromAFile() throws Exception {
		File file = tmp.newFile("two.mseed");
		int[] a = walk(6000, 1000, 1), b = walk(700, 50, 2);
		TimeStamp t0 = TimeStamp.buildTimestamp("2024-03-01 12:00:00.25");
		GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord((short)2, (short)63);
		FileOutputStream out = new FileOutputStream(file);
		int na = write(cmsr, out, "GZH", "BHZ", t0, a);
		int nb = write(cmsr, out, "SHD", "HNE", t0, b);
		out.close();
		// Station a's 6000 large-stepped samples must span several records, so that start times
		// after the first are checked too.
		assertTrue(na > 1);

		MiniSeedInputStream in = new MiniSeedInputStream(new FileInputStream(file));
		readBack(in, na, "GZH", "BHZ", t0, a);
		readBack(in, nb, "SHD", "HNE", t0, b);
		// Both stations' records are used up, so the next read returns null for end of data.
		assertNull(in.readGenericMiniSeedRecord());
		in.close();
	}

	@Test
	public void skipsARecordWithADamagedHeader() throws Exception {
		GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord((short)2, (short)7);
		cmsr.setStartTime(TimeStamp.buildTimestamp("2024-03-01 12:00:00.0"));
		cmsr.setStationInfo("GD", "GZH", "00", "BHZ");
		cmsr.encodeMiniSeedRecord(walk(50, 10, 3), 50);
		byte[] good = (byte[])cmsr.getComressFrame().elementAt(0);
		// bad time of day (MiniseedFormatException), blockette 999 (UnrecognizedBlocketteException),
		// encoding format 99 (UnrecognizedFormatException)
		int[][] damages = {{24, 25}, {49, 999 & 0xff}, {52, 99}};
		// Each damaged copy is followed by the intact record, so the second read shows that null
		// here means the damaged record was skipped, not end of data.
		for (int[] damage : damages) {
			byte[] bad = good.clone();
			bad[damage[0]] = (byte)damage[1];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(bad);
			bytes.write(good);
			MiniSeedInputStream in = new MiniSeedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			assertNull(in.readGenericMiniSeedRecord());
			assertEquals("GZH", in.readGenericMiniSeedRecord().getStation());
		}
	}
}
