package cn.gd.seismology.evtformat;

import static org.junit.Assert.*;

import JSci.maths.Complex;

import cn.gd.seismology.liss.box.Boxes;
import cn.gd.seismology.liss.server.ServerProcess;
import cn.gd.seismology.realtimestream.DataFrame;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each event format read through EvtData.readEvtData from a file made as its reader reads it.
 * GeoDevEvent takes its poles and zeros from cfg/pz.cfg of the working folder (the clone's root).
 */
public class EvtFileTest {

    /** start of every event here: 2024-05-01 10:00:00 UTC */
    static final int T0 = 1714557600;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File write(String name, byte[] b) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * A fixed-width text field: the bytes of s cut or zero-padded to len, e.g. "GD" in 80 bytes is
     * 'G', 'D' and 78 zero bytes.
     */
    static void text(ByteBuffer b, String s, int len) {
        b.put(Arrays.copyOf(s.getBytes(), len));
    }

    /** sample of a station's component in second sec */
    static int sample(int stn, int comp, int sec, int i) {
        // Every sample differs and shows where it came from, e.g. station 1, component 0, second
        // 2, index 3 gives -203; station 0, component 2, second 5, index 1 gives 200501.
        return (stn == 0 ? 1 : -1) * (100000 * comp + 100 * sec + i);
    }

    /**
     * A "digital event" file, little-endian: 276-byte head (flag 16, host 16, rectype, process,
     * net name 80, stations, centre lat/lon/alt, remark 120, start in unix seconds, start as six
     * shorts, record length in seconds); per station 120 bytes and per component 24 bytes plus a
     * 12288-byte response block; then each second: per station a flag and its samples, component
     * by component (32-bit, or 16-bit where the word length is 16). Station GZH: 3 components of
     * 2 sps, 32-bit; station SZN: 1 component of 4 sps, 16-bit, flagged missing in second 1.
     */
    static byte[] geoDev(int seconds) {
        // Size check: head 276, two 120-byte station blocks, four components of 24 + 12288 = 12312
        // bytes, and per second 28 bytes for GZH (flag + 3 × 2 ints) and 12 for SZN (flag + 4
        // shorts).
        ByteBuffer b = ByteBuffer.allocate(276 + 2 * 120 + 4 * 12312 + seconds * (28 + 12))
            .order(ByteOrder.LITTLE_ENDIAN);
        text(b, "digital event", 16);
        text(b, "PC", 16);
        b.putInt(1).putInt(0);
        text(b, "GD", 80);
        b.putInt(2).putFloat(23.1f).putFloat(113.3f).putFloat(0.02f);
        text(b, "", 120);
        b.putInt(T0);
        b.putShort((short) 2024).putShort((short) 4).putShort((short) 1).putShort((short) 10)
            .putShort((short) 0).putShort((short) 0);
        b.putInt(0); // record length under 10: the reader counts the seconds in the file
        // The last argument is the SM mode: the tests expect 0 to give SH channels and 1 BH
        // channels.
        station(b, "GZH", 32, 2, 3, 0);
        station(b, "SZN", 16, 4, 1, 1);
        for (int sec = 0; sec < seconds; sec++) {
            b.putInt(0);
            for (int c = 0; c < 3; c++)
                for (int i = 0; i < 2; i++)
                    b.putInt(sample(0, c, sec, i));
            // SZN's second 1 is flagged missing, yet its samples are still written; the reader
            // must give zeros there.
            b.putInt(sec == 1 ? 1 : 0);
            // The cast to short keeps the value only while it fits 16 bits: component 0 and
            // seconds under 327.
            for (int i = 0; i < 4; i++)
                b.putShort((short) sample(1, 0, sec, i));
        }
        // The buffer is filled exactly, so the whole array is the file.
        return b.array();
    }

    /**
     * Writes one 120-byte station block, then for each component 24 bytes and a 12288-byte
     * response block.
     */
    static void station(ByteBuffer b, String name, int wlen, int samp, int comp, int smMode) {
        b.putInt(1);
        text(b, name, 20);
        text(b, "EDAS", 10);
        b.putShort((short) wlen).putFloat(2.5f).putInt(samp).putInt(comp).putShort((short) 10);
        text(b, "IP", 12);
        b.putShort((short) 0);
        text(b, "GPS", 12);
        b.putFloat(0).putFloat(23.09f).putFloat(113.34f).putFloat(11f).putFloat(0).putFloat(0);
        b.putShort((short) 1).putShort((short) 2).putInt(1);
        text(b, "FSS-3", 8);
        b.putInt(smMode);
        for (int c = 0; c < comp; c++) {
            text(b, "U-D", 12);
            b.putInt(c).putFloat(0.5f).putInt(1);
            int at = b.position();
            b.putInt(1).putInt(1).putFloat(1f).putFloat(1f).putFloat(0f); // type 1, one point
            // Skips to the end of the fixed response block; ByteBuffer.allocate leaves the rest
            // zero.
            b.position(at + 12288);
        }
    }

    /** a GeoDev file of one station (geoDev's head): 3 components of 2 sps, 32-bit, samples of stn */
    static byte[] geoDev(String name, int stn, int seconds) {
        ByteBuffer b = ByteBuffer.allocate(276 + 120 + 3 * 12312 + seconds * 28).order(ByteOrder.LITTLE_ENDIAN);
        // Station count sits at byte 120 (16 + 16 + 4 + 4 + 80); the absolute putInt leaves the
        // position at 276.
        b.put(Arrays.copyOf(geoDev(0), 276)).putInt(120, 1);
        // SM mode 1, so the folder test expects BH channels.
        station(b, name, 32, 2, 3, 1);
        for (int sec = 0; sec < seconds; sec++) {
            b.putInt(0);
            for (int c = 0; c < 3; c++)
                for (int i = 0; i < 2; i++)
                    b.putInt(sample(stn, c, sec, i));
        }
        return b.array();
    }


    /**
     * An old GeoDev file ("EVT-PC"), little-endian: 136-byte head (flag 20, net name 80,
     * stations, centre lat/lon/alt, start in unix seconds, start as six shorts, record length);
     * per station 492 bytes (number, name 20, sps, components, 432 unread, lat/lon/alt, weight,
     * veloc, 12 unread); then each second: per station a flag (0 = data) and its 32-bit
     * samples, component by component. Stations as in geoDev, both 32-bit.
     */
    static byte[] oldGeoDev(int recLength, int seconds) {
        // Head 136 = 20 + 80 + 4 + 12 + 4 + 12 + 4; station 492; per second GZH 4 + 24 = 28 bytes,
        // SZN 4 + 16 = 20.
        ByteBuffer b = ByteBuffer.allocate(136 + 2 * 492 + seconds * (28 + 20))
            .order(ByteOrder.LITTLE_ENDIAN);
        text(b, "EVT-PC", 20);
        text(b, "GD", 80);
        b.putInt(2).putFloat(23.1f).putFloat(113.3f).putFloat(0.02f).putInt(T0);
        b.putShort((short) 2024).putShort((short) 4).putShort((short) 1).putShort((short) 10)
            .putShort((short) 0).putShort((short) 0);
        b.putInt(recLength);
        String[] name = {"GZH", "SZN"};
        int[] samp = {2, 4}, comp = {3, 1};
        for (int k = 0; k < 2; k++) {
            b.putInt(k + 1);
            text(b, name[k], 20);
            b.putInt(samp[k]).putInt(comp[k]);
            // The 432 unread bytes stay zero.
            b.position(b.position() + 432);
            b.putFloat(23.09f).putFloat(113.34f).putFloat(11f).putShort((short) 1).putShort((short) 2);
            b.position(b.position() + 12);
        }
        for (int sec = 0; sec < seconds; sec++)
            for (int k = 0; k < 2; k++) {
                b.putInt(k == 1 && sec == 1 ? 1 : 0);
                for (int c = 0; c < comp[k]; c++)
                    for (int i = 0; i < samp[k]; i++)
                        b.putInt(sample(k, c, sec, i));
            }
        return b.array();
    }


    /**
     * A JZip event: a zip with the entry "head" (a serialized JZipEvtHead) and one entry per
     * station, named 0, 1, ..., each a serialized JZipOneStnEvtData with that station's
     * StationInfo, one Response and one sample array per component. Stations as in geoDev.
     */
    static byte[] jzip(int seconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        JZipEvtHead head = new JZipEvtHead();
        head.TSN = 2;
        head.TCN = 4;
        head.TRL = seconds;
        entry(zip, "head", head);
        String[] name = {"GZH", "SZN"};
        int[] samp = {2, 4}, comp = {3, 1};
        for (int k = 0; k < 2; k++) {
            JZipOneStnEvtData stn = new JZipOneStnEvtData();
            stn.EventDate = new Date(T0 * 1000L);
            stn.TRL = seconds;
            stn.SI = new StationInfo();
            stn.SI.stn_par.name = name[k].getBytes();
            stn.SI.stn_par.samp = samp[k];
            stn.SI.stn_par.comp = comp[k];
            // SM mode 0 for GZH and 1 for SZN, so the channel codes match those of geoDev.
            stn.SI.stn_par.SMMode = k;
            // All flags zero: unlike geoDev, no second is missing here.
            stn.Flag = new int[seconds];
            stn.Rspns = new Response[comp[k]];
            stn.WDat = new double[comp[k]][samp[k] * seconds];
            for (int c = 0; c < comp[k]; c++) {
                stn.Rspns[c] = new Response();
                stn.Rspns[c].setPole(new Complex[] {new Complex(-4.44, 4.44), new Complex(-4.44, -4.44)});
                for (int sec = 0; sec < seconds; sec++)
                    for (int i = 0; i < samp[k]; i++)
                        stn.WDat[c][samp[k] * sec + i] = sample(k, c, sec, i);
            }
            entry(zip, "" + k, stn);
        }
        // Closing writes the zip's central directory; without it the bytes are not a complete zip.
        zip.close();
        return bytes.toByteArray();
    }

    static void entry(ZipOutputStream zip, String name, Object o) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Only flushed, never closed: closing the object stream would close the zip stream as
        // well.
        ObjectOutputStream out = new ObjectOutputStream(zip);
        out.writeObject(o);
        out.flush();
        zip.closeEntry();
    }


    /**
     * A wfdisc event: the text file "FORMAT_RTStreamData", then one channel file name per line
     * (beside the wfdisc file). A channel file is a Java object stream (GZIP'ed where its name
     * ends in .gz): RTStationInfo, RTResponse, then data frames (RTDataFrame) and gaps
     * (RTLostFrame) in time order, closed by an RTEndFrame. GZH.BHZ: 2 sps, 1 s of data, a gap of
     * 1 s, 1 s of data; SZN.SHZ.gz: 4 sps, 1 s of data from T0 + 0.5 s.
     */
    File wfdisc() throws IOException {
        // The gap of 2 samples at T0 + 1 s must be read as zeros: 1, 2, 0, 0, 5, 6.
        channel("GZH.BHZ", "GZH", "BHZ", 2, new RTDataType[] {
            frame(T0 * 1000L, new int[] {1, 2}), lost(T0 * 1000L + 1000, 2), frame(T0 * 1000L + 2000, new int[] {5, 6})});
        // Starts half a second late, so its start checks the milliseconds, not only the seconds.
        channel("SZN.SHZ.gz", "SZN", "SHZ", 4, new RTDataType[] {frame(T0 * 1000L + 500, new int[] {-1, -2, -3, -4})});
        // Channel file names are relative to the folder of the wfdisc file.
        return write("event.wfdisc", "FORMAT_RTStreamData\nGZH.BHZ\nSZN.SHZ.gz\n".getBytes());
    }

    void channel(String file, String sta, String cha, int sps, RTDataType[] frames) throws IOException {
        OutputStream os = new FileOutputStream(new File(tmp.getRoot(), file));
        if (file.endsWith(".gz"))
            os = new GZIPOutputStream(os);
        ObjectOutputStream out = new ObjectOutputStream(os);
        RTStationInfo si = new RTStationInfo();
        si.setNetworkCode("GD");
        si.setStationCode(sta);
        si.setAuxId("00");
        si.setChannelCode(cha);
        si.setSampleRate(sps);
        out.writeObject(si);
        RTResponse rsp = new RTResponse();
        rsp.setCalibFactor(2.0E9);
        rsp.setPole(new Complex[] {new Complex(-4.44, 4.44), new Complex(-4.44, -4.44)});
        out.writeObject(rsp);
        for (int i = 0; i < frames.length; i++)
            out.writeObject(frames[i]);
        out.writeObject(new RTEndFrame());
        // Closing also finishes the GZIP trailer of the .gz channel.
        out.close();
    }

    static RTDataFrame frame(long ms, int[] data) {
        RTDataFrame f = new RTDataFrame();
        f.setArrivalTime(new Date(ms));
        f.setDataFrame(data);
        return f;
    }

    static RTLostFrame lost(long ms, int samples) {
        RTLostFrame f = new RTLostFrame();
        f.setFirstLostArrival(new Date(ms));
        f.setSamples(samples);
        return f;
    }

    /** a station's samples over the seconds, 0 in the second flagged missing */
    static double[] samples(int stn, int comp, int samp, int seconds, int missing) {
        double[] d = new double[samp * seconds];
        for (int sec = 0; sec < seconds; sec++)
            for (int i = 0; i < samp; i++)
                d[samp * sec + i] = sec == missing ? 0 : sample(stn, comp, sec, i);
        return d;
    }

    /** station.channel.sps of every channel, and the start of the last one in unix seconds */
    static String channels(EvtData evt) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < evt.getTCN(); i++)
            s.append(evt.getStationCode(i)).append('.').append(evt.getChannelCode(i)).append('.')
             .append(evt.getSampleRate(i)).append(' ');
        // Whole seconds only: the SZN start T0 + 500 ms shows as T0.
        return s.append(evt.getArrivalTime(evt.getTCN() - 1).getTime() / 1000).toString();
    }

    /** the event of f through EvtData.readEvtData, which must pick the reader c; two stations */
    static EvtData read(File f, Class c) {
        EvtData evt = EvtData.readEvtData(f.getPath());
        assertEquals(c, evt.getClass());
        assertEquals(2, evt.getTSN());
        return evt;
    }

    @Test
    public void readsGeoDevEvent() throws Exception {
        // Record length 0, so the reader must count the 20 seconds from the file size.
        EvtData evt = read(write("a.evt", geoDev(20)), GeoDevEvent.class);
        assertEquals("GZH.SHZ.2.0 GZH.SHE.2.0 GZH.SHN.2.0 SZN.BHZ.4.0 " + T0, channels(evt));
        assertArrayEquals(samples(0, 2, 2, 20, -1), evt.getSampData(2), 0);
        // Channel 3 is SZN, the fourth after GZH's three components.
        assertArrayEquals(samples(1, 0, 4, 20, 1), evt.getSampData(3), 0);
        assertEquals(-4.44, evt.getPole(0)[1].imag(), 0); // from cfg/pz.cfg
    }

    /** the head under 10 s: the reader takes as many seconds as the file holds */
    @Test
    public void readsOldGeoDevEvent() throws Exception {
        // Record length 3 and three seconds written.
        EvtData evt = read(write("old.evt", oldGeoDev(3, 3)), GeoDevOldEvent.class);
        assertEquals("GZH.SHZ.2.0 GZH.SHE.2.0 GZH.SHN.2.0 SZN.SHZ.4.0 " + T0, channels(evt));
        assertArrayEquals(samples(0, 1, 2, 3, -1), evt.getSampData(1), 0);
        assertArrayEquals(samples(1, 0, 4, 3, 1), evt.getSampData(3), 0);
    }

    @Test
    public void readsJZipEvent() throws Exception {
        EvtData evt = read(write("a.jzip", jzip(3)), JZipEvent.class);
        assertEquals("GZH.SHZ.2.0 GZH.SHE.2.0 GZH.SHN.2.0 SZN.BHZ.4.0 " + T0, channels(evt));
        assertArrayEquals(samples(0, 2, 2, 3, -1), evt.getSampData(2), 0);
        assertArrayEquals(samples(1, 0, 4, 3, -1), evt.getSampData(3), 0);
        assertEquals(-4.44, evt.getPole(3)[1].imag(), 0);
    }

    /** RTEvtData: the channels of the wfdisc file, gaps as zeros */
    @Test
    public void readsWfdiscEvent() throws Exception {
        EvtData evt = read(wfdisc(), RTEvtData.class);
        assertEquals("GZH.BHZ.2.0 SZN.SHZ.4.0 " + T0, channels(evt));
        assertEquals(T0 * 1000L + 500, evt.getArrivalTime(1).getTime());
        assertArrayEquals(new double[] {1, 2, 0, 0, 5, 6}, evt.getSampData(0), 0);
        assertArrayEquals(new double[] {-1, -2, -3, -4}, evt.getSampData(1), 0);
        assertEquals(-4.44, evt.getPole(1)[1].imag(), 0);

        // its main prints a line a channel
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        // System.out is captured; finally puts it back even when main fails.
        System.setOut(new java.io.PrintStream(bos, true));
        try {
            RTEvtData.main(new String[] {new File(tmp.getRoot(), "event.wfdisc").getPath()});
        } finally {
            System.setOut(out);
        }
        String[] lines = bos.toString().split("\n");
        assertEquals(2, lines.length);
        // Six samples: 2 of data, 2 of gap, 2 of data.
        assertTrue(lines[0], lines[0].startsWith("GD/GZH/00/BHZ\t2.0 sps") && lines[0].endsWith("6 samples"));
    }

    /**
     * RTMiniSeedData: the file names a station profile (the StationProfile form) and a miniSEED
     * file a channel; a channel takes its rate and response from the profile, its samples and
     * start from the file.
     */
    @Test
    public void readsRTMiniSeedEvent() throws Exception {
        // A relative path, so the test must run from the project root.
        write("network.xml", Files.readAllBytes(new File("src/test/resources/cn/gd/seismology/config/network.xml").toPath()));
        GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord((short) 2, (short) 7);
        cmsr.setStartTime(new TimeStamp(T0 * 1000L));
        cmsr.setStationInfo("GD", "GZH", "10", "HNZ");
        double[] samples = new double[400];
        int[] ints = new int[400];
        for (int i = 0; i < 400; i++)
            samples[i] = ints[i] = i * (i % 7 - 3);
        cmsr.setSampleRate(200);
        cmsr.encodeMiniSeedRecord(ints, 400);
        OutputStream out = new FileOutputStream(new File(tmp.getRoot(), "GZH.10.HNZ"));
        for (int i = 0; i < cmsr.getComressFrame().size(); i++)
            out.write((byte[]) cmsr.getComressFrame().get(i));
        out.close();
        // Lines: format, profile file, then one channel as network, station, location, channel and
        // file.
        EvtData evt = EvtData.readEvtData(write("event.mseed",
            "FORMAT_RTMiniSeedData\nnetwork.xml\nGD GZH 10 HNZ GZH.10.HNZ\n".getBytes()).getPath());
        assertEquals(RTMiniSeedData.class, evt.getClass());
        assertEquals("GZH.HNZ.200.0 " + T0, channels(evt));
        // This pole comes from network.xml, not from the miniSEED file.
        assertEquals(-31.4, evt.getPole(0)[0].real(), 0);
        assertArrayEquals(samples, evt.getSampData(0), 0);
    }

    /**
     * InteractEvent replays a GeoDev file second by second as data frames; a file cut in its
     * 20th second gives 19 seconds, then EOFException.
     */
    @Test
    public void replaysGeoDevEvent() throws Exception {
        byte[] b = geoDev(20);
        InteractEvent ie = new InteractEvent();
        ie.setUpdatePeriod(1);
        // A second is 40 bytes; cutting 20 leaves second 19 half written, so 19 whole seconds
        // remain.
        ie.setInteractEventFile(write("i.evt", Arrays.copyOf(b, b.length - 20)).getPath());
        assertEquals(19, ie.getAvailableSecs());
        for (int sec = 0; sec < 19; sec++) {
            DataFrame[] f = ie.readDataFrame();
            assertEquals(4, f.length);
            assertEquals("GD/SZN/00/BHZ " + (T0 + sec), f[3].getChannelLocator() + " " + f[3].time);
            assertEquals(sample(0, 1, sec, 1), f[1].data[1]);
            // Second 1 of SZN is flagged missing and replays as zeros.
            assertEquals(sec == 1 ? 0 : sample(1, 0, sec, 3), f[3].data[3]);
        }
        try {
            ie.readDataFrame();
            fail("a cut second read as data");
        } catch (EOFException e) {
        }
        ie.close();
    }

    /**
     * A file cut in its head is not read (readEvtData gives null; a cut zip is no known format);
     * a GeoDev file cut in a second gives the whole seconds before it.
     */
    @Test
    public void cutFilesAreReported() throws Exception {
        byte[] b = geoDev(20), old = oldGeoDev(10, 3);
        // 30000 bytes end inside the head and station blocks, which take 276 + 240 + 4 × 12312 =
        // 49764 bytes.
        assertNull(EvtData.readEvtData(write("h.evt", Arrays.copyOf(b, 30000)).getPath()));
        // 500 bytes end before the stations, which end at 136 + 2 × 492 = 1120.
        assertNull(EvtData.readEvtData(write("h.old", Arrays.copyOf(old, 500)).getPath()));
        assertArrayEquals(samples(1, 0, 4, 19, 1),
                          EvtData.readEvtData(write("d.evt", Arrays.copyOf(b, b.length - 20)).getPath()).getSampData(3), 0);
        // Record length 10 but 3 seconds written; cutting 20 of the last 48-byte second leaves 2.
        assertArrayEquals(samples(1, 0, 4, 2, 1),
                          EvtData.readEvtData(write("d.old", Arrays.copyOf(old, old.length - 20)).getPath()).getSampData(3), 0);
        byte[] z = jzip(3);
        try {
            // A cut zip raises UnsupportedEventFormat instead of giving null.
            EvtData.readEvtData(write("c.jzip", Arrays.copyOf(z, z.length - 10)).getPath());
            fail("a cut JZip event read");
        } catch (UnsupportedEventFormat e) {
        }
        File wfdisc = wfdisc(), chan = new File(tmp.getRoot(), "GZH.BHZ");
        byte[] c = Files.readAllBytes(chan.toPath());
        // Cutting the end of one channel file makes the whole wfdisc event unreadable.
        Files.write(chan.toPath(), Arrays.copyOf(c, c.length - 10));
        assertNull(EvtData.readEvtData(wfdisc.getPath()));
    }

    /**
     * A folder of one-station GeoDev files (MultiGeoDevEvent), GZH and SZN of 3 s: readEvtData
     * gives both stations' channels; Evt2Server, with the folder as EvtBox.event, replays both.
     */
    @Test
    public void readsAndReplaysGeoDevFolder() throws Exception {
        File dir = tmp.newFolder("geodev");
        Files.write(new File(dir, "a.evt").toPath(), geoDev("GZH", 0, 3));
        Files.write(new File(dir, "b.evt").toPath(), geoDev("SZN", 1, 3));
        EvtData evt = EvtData.readEvtData(dir.getPath());
        assertEquals(6, evt.getTCN());
        assertEquals(2, evt.getAllStationCode().length);
        for (int i = 0; i < 6; i++) { // the files in the order the folder lists them
            assertEquals("BH" + "ZEN".charAt(i % 3) + " " + T0, evt.getChannelCode(i) + " " + evt.getArrivalTime(i).getTime() / 1000);
            // The station is taken from the channel, since the folder's listing order decides
            // which file comes first.
            assertArrayEquals(samples(evt.getStationCode(i).equals("GZH") ? 0 : 1, i % 3, 2, 3, -1), evt.getSampData(i), 0);
        }

        ServerProcess server = new ServerProcess(tmp.getRoot());
        Boxes.folder("evt2server", server.dir, "EvtBox.port", "" + server.port, "EvtBox.updatePeriod", "200",
                     "EvtBox.event", "geodev");
        Process box = server.java("cn.gd.seismology.liss.box.Evt2Server");
        try {
            for (int stn = 0; stn < 2; stn++) {
                // Six records: Z, E and N for each of the first two seconds.
                Vector held = Boxes.held(server.port, stn == 0 ? "GZH" : "SZN", 6, 15);
                assertTrue(held.size() >= 6);
                for (int i = 0; i < 6; i++) { // Z, E, N of each second
                    GenericMiniSeedRecord gmsr = GenericMiniSeedRecord.buildMiniSeedRecord((byte[]) held.get(i));
                    assertEquals("BH" + "ZEN".charAt(i % 3), gmsr.getChannel());
                    assertEquals((T0 + i / 3) * 1000L, gmsr.getStartTime().getTime());
                    assertTrue(gmsr.decompress());
                    // Two samples a record: 2 sps over one second.
                    assertArrayEquals(new int[] {sample(stn, i % 3, i / 3, 0), sample(stn, i % 3, i / 3, 1)}, gmsr.getUData());
                }
            }
        } finally {
            // The box is stopped before the server, and in finally so no process outlives a
            // failure.
            box.destroy();
            server.stop();
        }
    }
}
