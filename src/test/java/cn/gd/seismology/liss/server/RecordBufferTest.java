package cn.gd.seismology.liss.server;

import static org.junit.Assert.*;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.util.Enumeration;

import org.junit.Test;

/** The buffered records as GETB and the RT stream use them. */
public class RecordBufferTest {

	/** Records of one channel, 512 bytes each, from 12:00:00 at 100 Hz. */
	private static GenericCompressMiniSeedRecord records(String chan) throws Exception {
		int[] samples = new int[2000];
		// samples[0] is 0, and the steps run from -120 to 120; for example i = 1 gives -80.
		for (int i = 1; i < samples.length; i++) samples[i] = samples[i - 1] + (i % 7) * 40 - 120;
		GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord((short)2, (short)7);
		cmsr.setStartTime(TimeStamp.buildTimestamp("2024-03-01 12:00:00.0"));
		cmsr.setSampleRate(100);
		cmsr.setStationInfo("GD", "GZH", "00", chan);
		cmsr.encodeMiniSeedRecord(samples, samples.length);
		return cmsr;
	}

	/** GETB's date and time find the first buffered record that starts after them. */
	@Test
	public void getbTimeFindsTheFirstRecordStartingAfterIt() throws Exception {
		LissBufferManager.init(new String[] {"GZH"}, 64);
		for (Enumeration e = records("BHZ").getComressFrame().elements(); e.hasMoreElements();)
			LissBufferManager.addMiniSeedRecord(GenericMiniSeedRecord.buildMiniSeedRecord((byte[])e.nextElement()));

		TimeStamp ts = TimeStamp.buildTimestamp("2024-03-01 12:00:05.0");
		String seq = LissBufferManager.getSeqNumber("GZH", ts);
		GenericMiniSeedRecord found = LissBufferManager.getMiniSeedRecord("GZH", seq);
		// found starts after ts and the record before it does not, so found is the first such
		// record.
		assertTrue(found.getStartTime().after(ts));
		int before = Integer.parseInt(seq) - 1;
		// Sequence numbers are six digits with leading zeros; 5 becomes "000005".
		assertFalse(LissBufferManager.getMiniSeedRecord("GZH", String.format("%06d", before)).getStartTime().after(ts));

		// A time before the first record's start gives null, not the first record.
		assertNull(LissBufferManager.getSeqNumber("GZH", TimeStamp.buildTimestamp("2024-03-01 11:59:59.9")));
		// a time between the starts of the last two records finds the newest one
		String newest = LissBufferManager.getNewest("GZH").getSequenceNumber();
		// 1 ms before the newest record starts.
		TimeStamp beforeNewest = new TimeStamp(LissBufferManager.getNewest("GZH").getStartTime().getTime() - 1);
		assertEquals(newest, LissBufferManager.getSeqNumber("GZH", beforeNewest));
	}

	/** A download user's station mask (passwd: station$hex) passes the channels it names, as SendMiniSeedStream checks. */
	@Test
	public void userMaskPassesOnlyTheChannelsItNames() throws Exception {
		// The mask GZH$7fff must pass BHZ and refuse HNZ, and a station it does not name gives
		// null.
		LissUser user = LissUser.lissUserFactory("bob:127.0.0.1:Bob:x: GD : GD :2:5:0:0:1:GZH$7fff", true);
		GenericMiniSeedRecord bhz = GenericMiniSeedRecord.buildMiniSeedRecord((byte[])records("BHZ").getComressFrame().elementAt(0));
		GenericMiniSeedRecord hnz = GenericMiniSeedRecord.buildMiniSeedRecord((byte[])records("HNZ").getComressFrame().elementAt(0));
		assertTrue(user.getChannelMask("GZH").contain(bhz.getChannelMask()));
		assertFalse(user.getChannelMask("GZH").contain(hnz.getChannelMask()));
		assertNull(user.getChannelMask("SHD"));
		// The profile written back keeps the mask and ends it with ";".
		assertTrue(user.toUserProfile().endsWith("GZH$7fff;"));

		// With the station list "*", root passes every channel of every station, even SHD.
		LissUser root = LissUser.lissUserFactory("root:127.0.0.1:Root:x: * : * :0:0:1:1:1:*", true);
		assertTrue(root.getChannelMask("SHD").contain(hnz.getChannelMask()));
	}
}
