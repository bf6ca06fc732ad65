package cn.gd.seismology.config;

import static org.junit.Assert.*;

import cn.gd.seismology.ChannelLocator;
import cn.gd.seismology.evtformat.RTEvtData;
import cn.gd.seismology.evtformat.RTOneChannelData;
import cn.gd.seismology.evtformat.RTStreamManager;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StationProfileTest {

    private static final String NETWORK = "src/test/resources/cn/gd/seismology/config/network.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** RTEvtData takes every channel of every station, with its station's fields and response */
    @Test
    public void rtEvtDataReadsEveryChannel() throws Exception {
        RTEvtData evt = new RTEvtData();
        evt.readXmlConfigurationFile(NETWORK);
        assertEquals(2, evt.getTSN());
        assertEquals(5, evt.getTCN());
        assertEquals(20.0, evt.getCalt(), 1e-9);
        RTOneChannelData hnz = (RTOneChannelData) evt.getTimeSeries(3);
        assertEquals("GZH 10 HNZ 200.0 4", hnz.getStationCode() + " " + hnz.getAuxId() + " "
                     + hnz.getChannelCode() + " " + hnz.getSampleRate() + " " + hnz.getChannelComp());
        assertEquals(0, hnz.getResponseInfo().getZero().length);
        assertEquals(-31.4, hnz.getResponseInfo().getPole()[0].real(), 0);
        assertEquals(0, hnz.getResponseInfo().getOriginalType());
        RTOneChannelData shz = (RTOneChannelData) evt.getTimeSeries(4);
        assertEquals("SZN FSS-3 22.55 1", shz.getStationCode() + " " + shz.getInstrumentType() + " "
                     + shz.getStationLocation().getLatitude() + " " + shz.getChannelComp());
        assertEquals(1.5E8, shz.getResponseInfo().getCalibFactor(), 0);
    }

    /** RTStreamManager takes the channel of a miniSEED file by station, location id and channel */
    @Test
    public void rtStreamManagerFindsTheChannel() throws Exception {
        StationProfile sp = new StationProfile();
        sp.parseNetwork(new FileInputStream(NETWORK));
        GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord((short) 2, (short) 7);
        cmsr.setStartTime(new TimeStamp(TimeStamp.valueOf("2024-05-01 10:00:00").getTime()));
        cmsr.setSampleRate(200);
        cmsr.setStationInfo("GD", "GZH", "10", "HNZ");
        int[] samples = new int[400];
        for (int i = 0; i < samples.length; i++)
            samples[i] = i * (i % 7 - 3);
        cmsr.encodeMiniSeedRecord(samples, samples.length);
        File f = tmp.newFile("GZH.10.HNZ");
        FileOutputStream out = new FileOutputStream(f);
        for (int i = 0; i < cmsr.getComressFrame().size(); i++)
            out.write((byte[]) cmsr.getComressFrame().get(i));
        out.close();

        RTOneChannelData one = new RTStreamManager().readTimeSeries(sp,
            new ChannelLocator("GD", "GZH", "10", "HNZ"), f.getPath());
        assertEquals("10 HNZ 200.0 1 0.5", one.getAuxId() + " " + one.getChannelCode() + " "
                     + one.getSampleRate() + " " + one.getChannelComp() + " " + one.getResponseInfo().getCalper());
        assertEquals(samples[399], one.getSampData()[399], 0);
    }

    @Test(expected = IOException.class)
    public void badNumberIsReported() throws Exception {
        new StationProfile().parseNetwork(new ByteArrayInputStream(
            "<network clat='23' clon='113' calt='x'/>".getBytes()));
    }
}
