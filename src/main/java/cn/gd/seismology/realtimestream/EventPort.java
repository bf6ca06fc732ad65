package cn.gd.seismology.realtimestream;

import cn.gd.seismology.evtformat.EvtData;
import cn.gd.seismology.evtformat.TimeSeries;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Replays an event file as a real-time stream of miniseed records: each update period
 * gives the next second of every channel of the event as Steim-2 records of 512 bytes,
 * stamped with the event's own time and numbered by station. At the end of the event it
 * starts again, the times moved on by the length of the event.
 *
 * @see cn.gd.seismology.evtformat.EvtData#readEvtData
 */
public class EventPort {

	private EvtData evtData;
	/**
	 * By default a little under one second between seconds of the event.
	 */
	private int updateMs = 990;
	private long nextMs = 0;
	/** seconds in the event: the longest channel */
	private int evtSecs = 0;
	private int currentSec = 0;
	private int nLoop = 0;
	/** records of the current second not read yet */
	private Vector frames = new Vector();
	/** the last sequence number of each station */
	private Hashtable seqs = new Hashtable();
	private GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord((short) 2, (short) 7);
	/**
	 * Six digits, zero-padded: 42 becomes "000042", the sequence number field at the start of each
	 * miniSEED record.
	 */
	private DecimalFormat fmt = new DecimalFormat("000000");

	/**
	 * @param fileName  the event file, in any format EvtData reads
	 * @throws IOException  if the file can't be read
	 */
	public EventPort(String fileName) throws IOException {
		evtData = EvtData.readEvtData(fileName);
		if (evtData == null) throw new IOException("can't read event file " + fileName);
		for (int chn = 0; chn < evtData.getTCN(); chn++) {
			// A channel of 30.2 s counts as 31 seconds; an event with no channels gives 0.
			evtSecs = Math.max(evtSecs, (int) Math.ceil(evtData.getTRL(chn)));
		}
	}

	/**
	 * @param ms  milliseconds between two seconds of the event
	 */
	public void setUpdatePeriod(int ms) {
		updateMs = ms;
	}

	public String[] getAllStationCode() {
		return evtData.getAllStationCode();
	}

	/**
	 * Waits for the next update when the records of the current second are all read.
	 * @return the next record
	 */
	public byte[] readMiniSeedFrame() {
		if (frames.isEmpty()) {
			// nextMs starts at 0, so the first call encodes at once without sleeping.
			long ms = nextMs - System.currentTimeMillis();
			if (ms > 0) {
				try {
					Thread.sleep(ms);
				}
				catch (InterruptedException iEx) {}
			}
			// The next period counts from this wake-up, so time spent encoding eats into it.
			nextMs = System.currentTimeMillis() + updateMs;
			encodeSecond();
		}
		// null when no channel has samples in this second; the next call encodes the following
		// second.
		return frames.isEmpty() ? null : (byte[]) frames.remove(0);
	}

	private void encodeSecond() {
		for (int chn = 0; chn < evtData.getTCN(); chn++) {
			TimeSeries ts = evtData.getTimeSeries(chn);
			// The rate is truncated: under 1 sps gives 0, n becomes 0 and the channel is skipped.
			int rate = (int) ts.getSampleRate();
			double[] sdata = ts.getSampData();
			int beg = currentSec * rate;
			// The last second may be short: 1050 samples at 100 sps give 50 in second 10.
			int n = Math.min(rate, sdata.length - beg);
			if (n <= 0) continue;
			int[] buf = new int[n];
			// The cast drops the fraction, toward zero.
			for (int i = 0; i < n; i++) buf[i] = (int) sdata[beg + i];
			try {
				// Arrival time plus (nLoop * evtSecs + currentSec) s: 60 s of event, loop 2,
				// second 5 give +125 s. The long cast keeps the product from overflowing int.
				cmsr.setStartTime(new TimeStamp(ts.getArrivalTime().getTime()
						+ ((long) nLoop * evtSecs + currentSec) * 1000L));
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				// Only this channel's second is lost; the other channels go on.
				continue;
			}
			cmsr.setSampleRate(rate);
			cmsr.setStationInfo(ts.getNetworkCode(), ts.getStationCode(), ts.getAuxId(), ts.getChannelCode());
			cmsr.setActivityFlag(0);
			cmsr.encodeMiniSeedRecord(buf, n);
			Vector vec = cmsr.getComressFrame();
			for (int i = 0; i < vec.size(); i++) {
				byte[] msBytes = (byte[]) vec.get(i);
				// One counter per station code, shared by all its channels.
				Sequence seq = (Sequence) seqs.get(ts.getStationCode());
				if (seq == null) {
					seq = new Sequence();
					seqs.put(ts.getStationCode(), seq);
				}
				seq.incSEQ();
				System.arraycopy(fmt.format(seq.seq).getBytes(), 0, msBytes, 0, 6);
				frames.add(msBytes);
			}
		}
		// After the last second it wraps to 0, and nLoop moves the following times on by the
		// event's length.
		if (++currentSec >= evtSecs) {
			currentSec = 0;
			nLoop++;
		}
	}
}
