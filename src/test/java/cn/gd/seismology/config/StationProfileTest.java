package cn.gd.seismology.config;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class StationProfileTest {

    @Test
    public void queriesReturnTheRightChannels() throws Exception {
        StationProfile sp = new StationProfile();
        sp.parseNetwork(getClass().getResourceAsStream("network.xml"));

        assertEquals(0.02, sp.getCalt(), 0);
        assertEquals(2, sp.getNStation());
        assertEquals("SZN", sp.getStationList().get(1));
        StationProfile.Station st = sp.getStation("GZH");
        assertEquals("CTS-1", st.getMtype());
        assertEquals(11.0, st.getElev(), 0);

        assertEquals(4, sp.getAllChannel("GZH").length);
        assertEquals(3, sp.getAllChannel("GZH", "00").length);
        assertEquals(1, sp.getAllChannel("GZH", "10").length);
        StationProfile.Channel hnz = sp.getChannel("GZH", "10", "HNZ");
        assertEquals("HNZ", hnz.getCha());
        assertEquals(200.0, hnz.getSampleRate(), 0);
        assertEquals("um", hnz.getTranFun().getIunits());
        assertEquals(1, hnz.getTranFun().getNpole());
        assertEquals("-31.4 0", hnz.getTranFun().getPole());
        assertEquals(90.0, sp.getChannel("GZH", "00", "BHE").getHang(), 0);
        assertNull(sp.getChannel("GZH", "10", "BHZ"));
        assertEquals(0, sp.getAllChannel("XXX").length);
    }

    @Test(expected = IOException.class)
    public void badNumberIsReported() throws Exception {
        new StationProfile().parseNetwork(new ByteArrayInputStream(
            "<network clat='23' clon='113' calt='x'/>".getBytes()));
    }
}
