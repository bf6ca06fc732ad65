package cn.gd.seismology.config;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class XmlLocationTest {

    private static InputStream doc() {
        return XmlLocationTest.class.getResourceAsStream("location.xml");
    }

    @Test
    public void parsesWhatTheCallersRead() throws Exception {
        XmlLocation xl = new XmlLocation();
        assertTrue(xl.parseLocation(doc()));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        assertEquals("GD", xl.getNetwork().Code);
        assertEquals("广东地震台网", xl.getNetwork().Cname);
        XmlLocation.VelModel vm = xl.getVelModel();
        assertEquals(2, vm.Layer_num);
        assertEquals(18.5, vm.Thinckness[1], 0);
        assertEquals(6.6, vm.Vel_p[1], 0);

        XmlLocation.SourceParam src = xl.getSource();
        assertEquals("GD20240501100000", src.Cata_id);
        assertEquals(df.parse("2024-05-01 10:00:01.250"), src.O_Time);
        assertEquals(df.parse("2024-05-01 10:05:00.000"), src.Save_time);
        assertEquals(3, src.Used_pha);
        assertEquals(2.4, src.Erz, 0);
        assertFalse(src.bExplosion);
        assertEquals("RG01", src.Rgin_id);

        assertEquals(2, xl.getStations().size());
        XmlLocation.Station gzh = (XmlLocation.Station) xl.getStations().get(0);
        XmlLocation.Station szn = (XmlLocation.Station) xl.getStations().get(1);
        assertEquals("GZH", gzh.Code);
        assertEquals(df.parse("2001-06-01 00:00:00.000"), gzh.Ondate);
        assertEquals("reference station", gzh.Comment);
        assertEquals("FSS-3", szn.MType);
        assertNull(szn.Ondate);
        assertNull(szn.Offdate);
        assertNull(szn.Comment);

        assertEquals(3, xl.getPhases().size());
        XmlLocation.Phase sg = (XmlLocation.Phase) xl.getPhases().get(1);
        assertEquals("BHN", sg.Chan_code);
        assertEquals("Sg", sg.Phase_name);
        assertEquals(df.parse("2024-05-01 10:00:05.020"), sg.Phase_time);
        assertEquals(2, sg.Weight);
        assertEquals(0.31, sg.Resi, 0);
        assertEquals(3.1, sg.Ml, 0);
    }

    /** SendMsgStream and ServerDTP count only a complete location result */
    @Test
    public void incompleteDocumentsAreRefused() throws Exception {
        String xml = new String(doc().readAllBytes(), "UTF-8");
        String[] broken = {
            xml.replace("<Cata_id>GD20240501100000</Cata_id>", ""),
            xml.replace("<Layer_num>2</Layer_num>", "<Layer_num>3</Layer_num>"),
            xml.replace("10:00:05.020", "10:00:65.020"),
            xml.replace("<Weight>2</Weight>", "<Weight>two</Weight>"),
            xml.substring(0, xml.length() / 2),
            "plain text"};
        for (int i = 0; i < broken.length; i++) {
            XmlLocation xl = new XmlLocation();
            assertFalse("case " + i, xl.parseLocation(new ByteArrayInputStream(broken[i].getBytes("UTF-8"))));
        }
    }
}
