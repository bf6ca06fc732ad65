/*
 * Runs GShareDataModule against a local MariaDB. Class setup loads the schema script as root,
 * builds the module from run/server/GShare.properties and keeps one pooled connection for the
 * read-back queries. One test parses a location XML, stores it with add and reads each table back
 * by a catalogue id made from the current time. The other stores a source, a phase and event
 * waveforms, reads them back, deletes by catalogue id, tags the waveforms again with
 * addRTSEventProfile and deletes by event id. The statics are shared across tests and set once, so
 * the setup must run before either test.
 */
package cn.gd.seismology.liss.server.db;

import static org.junit.Assert.*;

import cn.gd.seismology.Phase;
import cn.gd.seismology.SourceParam;
import cn.gd.seismology.config.XmlLocation;
import cn.gd.seismology.evtformat.RTEvtData;
import cn.gd.seismology.liss.message.Result;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GShareDataModule against the MariaDB on 127.0.0.1:3306, with the schema db/gshare.sql and
 * the server's run/server/GShare.properties.
 */
public class GShareDataModuleTest {

    /**
     * Set once in loadSchema and shared by both tests.
     */
    private static GShareDataModule dm;
    private static Connection conn;

    @BeforeClass
    public static void loadSchema() throws Exception {
        String sql = new String(Files.readAllBytes(Paths.get("db/gshare.sql")), "UTF-8");
        Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?sslMode=disable", "root", "");
        // Strips every "--" to the end of its line and splits on every semicolon, so the script
        // must have no semicolon or "--" inside a literal.
        String[] stmts = sql.replaceAll("--[^\n]*", "").split(";");
        for (int i = 0; i < stmts.length; i++) {
            // Skips blank pieces, such as the one after the last semicolon.
            if (stmts[i].trim().length() > 0)
                c.createStatement().execute(stmts[i]);
        }
        c.close();
        dm = new GShareDataModule("run/server/GShare.properties");
        // The connection that one() and delete() run on; it is closed before the module is shut
        // down.
        conn = dm.getConnectionPool().getConnection();
    }

    @AfterClass
    public static void close() throws Exception {
        conn.close();
        dm.shutDownDatabase();
    }

    /** the first column of the first row */
    private static String one(String sql, String id) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, id);
        ResultSet rs = ps.executeQuery();
        // Returns null when there is no row; numbers come back as text, so a COUNT(*) of 3 is
        // compared as "3".
        String s = rs.next() ? rs.getString(1) : null;
        ps.close();
        return s;
    }

    /**
     * Binds the id to the single parameter and ignores how many rows go.
     */
    private static void delete(String sql, String id) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, id);
        ps.executeUpdate();
        ps.close();
    }

    /** a location result as ServerDTP stores it: every table of it, read back */
    @Test
    public void storesALocationResult() throws Exception {
        byte[] xml = Files.readAllBytes(Paths.get("src/test/resources/cn/gd/seismology/config/location.xml"));
        XmlLocation xl = new XmlLocation();
        assertTrue(xl.parseLocation(new java.io.ByteArrayInputStream(xml)));
        Result res = Result.buildResult(true, 5, 65570, "GD", "127.0.0.1", 0, new Date(), xml);
        // A time-based id keeps this run's rows apart from earlier ones, so they can be selected
        // and deleted.
        String cid = "GDT" + System.currentTimeMillis();

        assertTrue(dm.add(xl, cid, res));
        assertEquals("广东地震台网", one("SELECT Cname FROM NETWORK WHERE Cata_id=?", cid));
        assertEquals("18.5", one("SELECT Thickness2 FROM VELMODEL WHERE Cata_id=?", cid));
        assertEquals("0", one("SELECT Thickness3 FROM VELMODEL WHERE Cata_id=?", cid));
        // Exactly two STATION rows are expected: GZH with an Ondate and SZN without one.
        assertEquals("2", one("SELECT COUNT(*) FROM STATION WHERE Cata_id=?"
                          + " AND (Code='GZH' AND Ondate IS NOT NULL OR Code='SZN' AND Ondate IS NULL)", cid));
        assertEquals("65570", one("SELECT Message_type FROM MESSAGE WHERE Cata_id=?", cid));
        // The sub-second part of the origin time is kept apart from O_time in O_time_ns, here 0.25
        // s as 250000000.
        assertEquals("2024-05-01 10:00:01 250000000 N",
                     one("SELECT CONCAT(O_time, ' ', O_time_ns, ' ', Explosion_flag) FROM CATALOG WHERE Cata_id=?", cid));
        assertEquals("3", one("SELECT COUNT(*) FROM PHASE WHERE Cata_id=?", cid));
        // The same split holds for phases: 0.02 s after 10:00:05 is stored as 20000000 ns.
        assertEquals("Sg 2024-05-01 10:00:05 20000000 0.31",
                     one("SELECT CONCAT(Phase_name, ' ', Phase_time, ' ', Phase_time_ns, ' ', Resi) FROM PHASE WHERE Cata_id=? AND Chan_code='BHN'", cid));

        // The catalogue id goes in as the description, which is how the profile row is found again
        // and deleted.
        assertTrue(dm.addStationProfile("GD", "ZZT", 23.09, 113.34, 11.0, 3, "广州",
                                        new Timestamp(0), new Timestamp(0), cid));
        assertEquals("3", one("SELECT num_chan FROM station WHERE description=?", cid));

        // Removes this catalogue's rows from the six tables, then the station profile by its
        // description.
        String[] tables = {"NETWORK", "VELMODEL", "STATION", "MESSAGE", "CATALOG", "PHASE"};
        for (int i = 0; i < tables.length; i++)
            delete("DELETE FROM " + tables[i] + " WHERE Cata_id=?", cid);
        delete("DELETE FROM station WHERE description=?", cid);
    }

    /** catalogue, phases and event waveform in, read back, detached, tagged again, deleted */
    @Test
    public void keepsAnEvent() throws Exception {
        RTEvtData evt = new RTEvtData();
        evt.readXmlConfigurationFile("src/test/resources/cn/gd/seismology/config/network.xml");
        Date t0 = Timestamp.valueOf("2099-05-01 10:00:00.5");
        // Each channel gets 2 s of samples, 2 × sample rate values as a ramp from -50, arriving at
        // t0.
        for (int i = 0; i < evt.getTCN(); i++) {
            double[] d = new double[2 * (int) evt.getSampleRate(i)];
            for (int k = 0; k < d.length; k++)
                d[k] = k - 50;
            evt.setArrivalTime(i, t0);
            evt.setSampData(i, d);
        }
        String cid = "GDT" + System.currentTimeMillis(), eid = "E" + cid;
        SourceParam src = new SourceParam();
        src.cata_id = cid;
        src.event_id = eid;
        // The origin time has a quarter second, which must come back to the millisecond.
        src.OTime = Timestamp.valueOf("2099-05-01 09:59:58.25");
        src.Ml = 3.1;
        Phase p = new Phase();
        p.cata_id = cid;
        p.net = "GD";
        p.belongedStationName = "GZH";
        p.setBelongedChannelName("BHZ");
        p.Name = "Pg";
        p.ArrivedT = Timestamp.valueOf("2099-05-01 10:00:00.48");

        // Stores the catalogue, the phase and the waveforms in one call.
        assertTrue(dm.add(src, new Phase[] {p}, evt, true, 0, 2));
        SourceParam back = dm.getSourceParam(cid);
        assertEquals(src.OTime.getTime(), back.OTime.getTime());
        assertEquals(3.1, back.Ml, 0);
        // A magnitude never set reads back as NaN.
        assertTrue(Double.isNaN(back.Ms));
        Vector[] phases = dm.getAllStationPhases(cid);
        assertEquals(1, phases.length);
        assertEquals(p.ArrivedT.getTime(), ((Phase) phases[0].get(0)).ArrivedT.getTime());
        assertEquals(eid, dm.getNewestEventID());
        // Five waveform rows are expected for this event.
        assertEquals("5", one("SELECT COUNT(*) FROM waveform WHERE event_id=?", eid));
        // The HNZ row starts at t0, 0.5 s as 500000000 ns, and ends 2 s later; its 400 samples are
        // 2 × a 200 Hz rate.
        assertEquals("2099-05-01 10:00:00 500000000 2099-05-01 10:00:02 500000000 400",
                     one("SELECT CONCAT(start_time, ' ', start_time_ns, ' ', end_time, ' ', end_time_ns, ' ', nsamples)"
                         + " FROM waveform WHERE event_id=? AND chan='HNZ'", eid));

        // Deleting by catalogue id with true takes the waveform rows too, and the catalogue is
        // gone as well.
        assertTrue(dm.deleteAll(cid, true));
        assertEquals("0", one("SELECT COUNT(*) FROM waveform WHERE event_id=?", eid));
        assertNull(dm.getSourceParam(cid));
        // The window t0 to t0 + 2 s covers the waveforms stored above, and all five get the event
        // id again.
        assertTrue(dm.addRTSEventProfile(eid, new Timestamp(t0.getTime()), new Timestamp(t0.getTime() + 2000), true));
        assertEquals("5", one("SELECT COUNT(*) FROM waveform WHERE event_id=?", eid));

        // The catalogue is stored again so that deleteAll by event id has it to remove along with
        // the waveforms and event rows.
        assertTrue(dm.addCatalog(src));
        assertTrue(dm.deleteAll(eid));
        assertEquals("0", one("SELECT COUNT(*) FROM waveform WHERE event_id=?", eid));
        assertEquals("0", one("SELECT COUNT(*) FROM eventinf WHERE event_id=?", eid));
        assertEquals("0", one("SELECT COUNT(*) FROM catainf WHERE event_id=?", eid));
    }
}
