/*
 * Stores and reads seismic event data through pooled JDBC connections: locations parsed from XML,
 * catalog entries, phase picks, event time windows, station profiles and mini-SEED waveform
 * records. One shared instance from getDataModule owns the ConnectionPool, and almost every method
 * borrows its own connection, runs one or a few statements and closes the connection to hand it
 * back. Catalog rows in catainf are keyed by cata_id and carry an event_id, phases hang off
 * cata_id, and waveform rows hang off event_id, with an empty event_id marking waveform not yet
 * attached to an event. Missing magnitudes and accuracies are written as -99999.0 and read back as
 * NaN, and times are split into a timestamp column plus a nanosecond column. Replacing an event
 * means deleting its old rows and then inserting new ones, which add(SourceParam, ...) does in
 * that order.
 */
package cn.gd.seismology.liss.server.db;

import cn.gd.db.ConnectionPool;
import cn.gd.seismology.ChannelLocator;
import cn.gd.seismology.Phase;
import cn.gd.seismology.SourceParam;
import cn.gd.seismology.config.XmlLocation;
import cn.gd.seismology.evtformat.EvtData;
import cn.gd.seismology.evtformat.TimeSeries;
import cn.gd.seismology.liss.message.Result;

import com.borland.dx.dataset.DataModule;
import com.borland.dx.dataset.DataSetException;

import edu.iris.miniseedutils.steim.GenericCompressMiniSeedRecord;
import edu.iris.miniseedutils.steim.GenericMiniSeedRecord;
import edu.iris.timeutils.TimeStamp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Vector;

import java.nio.charset.Charset;

public class GShareDataModule implements DataModule {
    public static final String cvsid = "$Id: GShareDataModule.java,v 1.4.2.1 2005/04/11 16:07:18 devuser Exp $";

    /**
     * Pads a record sequence counter to six digits, so 7 becomes "000007"; addWaveForm writes the
     * result over the first six bytes of each compressed record.
     */
    private static DecimalFormat fmt = new DecimalFormat("000000");
    /**
     * Single shared instance handed out by the getDataModule methods; it stays null until the
     * first of them is called.
     */
    private static GShareDataModule myDM = null;
    /**
     * Source of every connection used below; created in jbInit and released by shutDownDatabase.
     */
    private ConnectionPool pool;

    /**
     * Names of the waveform table and its columns. The SQL strings in this class spell the same
     * names out literally, so a column rename has to be made in both places.
     */
    private static final String waveFormTblName = "waveform";
    private static final String w_event_id = "event_id";
    private static final String w_net = "net";
    private static final String w_sta = "sta";
    private static final String w_loc_id = "loc_id";
    private static final String w_chan = "chan";
    private static final String w_serial_number = "serial_number";
    private static final String w_srate = "srate";
    private static final String w_nsamples = "nsamples";
    private static final String w_start_time = "start_time";    // timestamp 精度为毫秒
    private static final String w_start_time_ns = "start_time_ns";    // 纳秒 需加在start_time上
    private static final String w_end_time = "end_time";
    private static final String w_end_time_ns = "end_time_ns";
    private static final String w_waveForm = "waveform";

    /**
     * Names of the eventinf table, which holds one time window per event_id, and its columns.
     */
    private static final String eventIdTblName = "eventinf";
    private static final String e_event_id = "event_id";
    private static final String e_event_name = "event_name";
    private static final String e_start_time = "start_time";
    private static final String e_end_time = "end_time";

    /**
     * Names of the catainf catalog table and its columns, listed in the order addCatalog binds
     * them.
     */
    private static final String c_catalogTblName = "catainf";
    private static final String c_cata_id = "cata_id";
    private static final String c_event_id = "event_id";
    private static final String c_operator = "operator";
    private static final String c_save_time = "save_time";
    private static final String c_seismic_begin = "seismic_begin";
    private static final String c_seismic_begin_ns = "seismic_begin_ns";
    private static final String c_lat = "lat";
    private static final String c_lon = "lon";
    private static final String c_Ml = "Ml";
    private static final String c_Ms = "Ms";
    private static final String c_Md = "Md";
    private static final String c_Mb = "Mb";
    private static final String c_mmB = "mmB";
    private static final String c_Mm = "Mm";
    private static final String c_depth = "depth";
    private static final String c_distance = "distance";
    private static final String c_S_P = "S_P";
    private static final String c_accuracy = "accuracy";
    private static final String c_used_stn = "used_stn";
    private static final String c_used_pha = "used_pha";
    private static final String c_azimuth = "azimuth";
    private static final String c_explosion = "explosion";
    private static final String c_rec_resource = "rec_resource";
    private static final String c_epic_id = "epic_id";
    private static final String c_location = "location";
    private static final String c_orgin_id = "orgin_id";
    private static final String c_dep_accuracy = "dep_accuracy";
    private static final String c_dis_accuracy = "dis_accuracy";
    private static final String c_comment = "comment";
    private static final String c_report = "report";

    /**
     * Names of the phaseinf table and its columns, matching the column list that addPhase inserts.
     */
    private static final String phaseTblName = "phaseinf";
    private static final String p_cata_id = "cata_id";
    private static final String p_net = "net";
    private static final String p_sta = "sta";
    private static final String p_loc_id = "loc_id";
    private static final String p_chan = "chan";
    private static final String p_rec_type = "rec_type";
    private static final String p_pha_type = "pha_type";
    private static final String p_phase_name = "phase_name";
    private static final String p_phase_time = "phase_time";
    private static final String p_phase_time_ns = "phase_time_ns";
    private static final String p_azimuth = "azimuth";
    private static final String p_amp_type = "amp_type";
    private static final String p_amp = "amp";
    private static final String p_period = "period";
    private static final String p_wave_type = "wave_type";
    private static final String p_weight = "weight";
    private static final String p_orgin_id = "orgin_id";
    private static final String p_clarity = "clarity";
    private static final String p_wsign = "wsign";

    // Station Table的字段信息
    private static final String stationTblName = "station";
    /**
     * These match the column list that addStationProfile inserts into station.
     */
    private static final String s_net = "net";
    private static final String s_sta = "sta";
    private static final String s_lat = "lat";
    private static final String s_lon = "lon";
    private static final String s_elev = "elev";
    private static final String s_num_chan = "num_chan";
    private static final String s_sta_name = "sta_name";
    private static final String s_start_time = "start_time";
    private static final String s_end_time = "end_time";
    private static final String s_description = "description";

    /**
     * Names of the Log table and its three columns.
     */
    private static final String logTblName = "Log";
    private static final String g_logTime = "logTime";
    private static final String g_infoType = "infoType";
    private static final String g_info = "info";

    /**
     * Any exception from jbInit is printed and swallowed, so the object is always constructed and
     * a failed setup only shows up when a later method asks the pool for a connection.
     */
    public GShareDataModule(String config) {
        try {
            jbInit(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the default properties name GShare.properties.
     */
    public GShareDataModule() {
        this("GShare.properties");
    }

    /**
     * Prints the JVM default charset so the operator can put the same encoding in the JDBC URL,
     * then creates the pool and initializes it from config. The pool object is assigned before
     * initialize runs, so if initialize throws, pool is already non-null but was not set up.
     */
    private void jbInit(String config) throws java.lang.Exception {
        System.err.println("The System Default Encoding Name is : " + Charset.defaultCharset().name());
        System.err.println("  Pls set the same name in JDBC URL, like in WFDataModule.properties and RTS.properties!");
        System.err.println("  Or JDBC connection would be very slooooow!");

        pool = new ConnectionPool();
        pool.initialize(config);
    }

    /**
     * Gives callers direct access to the shared pool; connections taken from it are returned to it
     * by closing them, as every method here does.
     */
    public ConnectionPool getConnectionPool() {
        return pool;
    }

    /**
     * Lazy singleton: config is used only by the call that creates the instance. Later calls
     * return that same instance whatever name they pass, and so does the no-argument overload.
     */
    public static GShareDataModule getDataModule(String config) {
        if (myDM == null) {
            myDM = new GShareDataModule(config);
        }
        return myDM;
    }

    /**
     * Same lazy singleton, created with the default properties name if no instance exists yet.
     */
    public static GShareDataModule getDataModule() {
        if (myDM == null) {
            myDM = new GShareDataModule();
        }
        return myDM;
    }

    /**
     * Destroys the pool that every method here draws connections from. Nothing resets myDM, so
     * getDataModule still returns this instance afterwards.
     */
    public void shutDownDatabase() {
        pool.destroy();
    }

    //-----------------------------------------------------------------------
    /**
     * add XmlLocation to the database
     *
     * @param xl         XmlLocation
     * @param newCata_id String
     * @param res        Result
     * @return success
     */
    public boolean add(XmlLocation xl, String newCata_id, Result res) {
        // Set to true only after all six inserts finish; every earlier exit leaves it false.
        boolean bSuccess = false;

        Connection conn = null;
        PreparedStatement insertStatement = null;
        try {
            // One connection serves all six inserts. No commit or rollback is issued here, so
            // whether rows written before a failing insert remain depends on the connection's
            // commit mode.
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }

            XmlLocation.Network network = xl.getNetwork();
            XmlLocation.VelModel velmodel = xl.getVelModel();
            XmlLocation.SourceParam source = xl.getSource();
            Vector stations = xl.getStations();
            Vector phases = xl.getPhases();

            // A null newCata_id keeps the catalog id carried in the parsed source, as main does;
            // otherwise every row of this location is stored under the given id.
            if (newCata_id == null) {
                newCata_id = source.Cata_id;
            }

            // Insert order is NETWORK, VELMODEL, STATION, MESSAGE, CATALOG, PHASE, and every row
            // is keyed by newCata_id.
            String insertString = "INSERT INTO NETWORK ( Cata_id, Code, Cname, Sname ) VALUES (?, ?, ?, ?)";
            insertStatement = conn.prepareStatement(insertString);
            insertStatement.setString(1, newCata_id);
            insertStatement.setString(2, network.Code);
            insertStatement.setString(3, network.Cname);
            insertStatement.setString(4, network.Sname);
            insertStatement.executeUpdate();
            // Closing here lets the variable be reused for the next statement. The finally block
            // closes only the statement last assigned, and under JDBC a second close on an already
            // closed statement has no effect.
            insertStatement.close();

            // VELMODEL has fixed room for ten layers, stored as thickness/velocity pairs after the
            // four leading columns, 24 parameters in all.
            insertString = "INSERT INTO VELMODEL ( "
                    + "Cata_id, Net, Vp_vs, Layer_num, "
                    + "Thickness1, Vel_p1, Thickness2, Vel_p2, "
                    + "Thickness3, Vel_p3, Thickness4, Vel_p4, "
                    + "Thickness5, Vel_p5, Thickness6, Vel_p6, "
                    + "Thickness7, Vel_p7, Thickness8, Vel_p8, "
                    + "Thickness9, Vel_p9, Thickness10, Vel_p10) VALUES "
                    + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?)";
            insertStatement = conn.prepareStatement(insertString);
            insertStatement.setString(1, newCata_id);
            insertStatement.setString(2, network.Code);
            insertStatement.setDouble(3, velmodel.Vp_vs);
            insertStatement.setInt(4, velmodel.Layer_num);
            // Layer i binds parameters 5+2i and 6+2i, so layer 0 uses 5 and 6 and layer 9 uses 23
            // and 24. Layers at or beyond Layer_num get 0.0; with Layer_num 3, layers 3 through 9
            // are zeros. A Layer_num above 10 stores only the first ten, and both arrays must hold
            // at least min(Layer_num, 10) entries.
            for (int i = 0; i < 10; i++) {
                if (i < velmodel.Layer_num) {
                    insertStatement.setDouble(5 + 2 * i, velmodel.Thinckness[i]);
                    insertStatement.setDouble(6 + 2 * i, velmodel.Vel_p[i]);
                } else {
                    insertStatement.setDouble(5 + 2 * i, 0.0);
                    insertStatement.setDouble(6 + 2 * i, 0.0);
                }
            }
            insertStatement.executeUpdate();
            insertStatement.close();

            insertString = "INSERT INTO STATION ( "
                    + "Cata_id,Net,Code,Cname,Sname,Sta_type,Lat,Lon,Coordsys,Elev,MType,"
                    + "TransmitType,P_travtime_corr,S_travtime_corr,Mag_corr,Ondate,Offdate,Comment ) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // One prepared statement is reused for every station. Each loop pass rebinds all 18
            // parameters and executes once, so an empty station vector inserts nothing.
            insertStatement = conn.prepareStatement(insertString);

            for (Enumeration enu = stations.elements(); enu.hasMoreElements();) {
                XmlLocation.Station station = (XmlLocation.Station) enu.nextElement();
                insertStatement.setString(1, newCata_id);
                insertStatement.setString(2, station.Net);
                insertStatement.setString(3, station.Code);
                insertStatement.setString(4, station.Cname);
                insertStatement.setString(5, station.Sname);
                insertStatement.setString(6, station.Sta_type);
                insertStatement.setDouble(7, station.Lat);
                insertStatement.setDouble(8, station.Lon);
                insertStatement.setString(9, station.Coordsys);
                insertStatement.setDouble(10, station.Elev);
                insertStatement.setString(11, station.MType);

                insertStatement.setString(12, station.TransmitType);
                insertStatement.setDouble(13, station.P_travtime_corr);
                insertStatement.setDouble(14, station.S_travtime_corr);
                insertStatement.setDouble(15, station.Mag_corr);
                // A null on or off date is stored as SQL NULL; otherwise its milliseconds are
                // wrapped in a java.sql.Date and bound as a DATE value.
                if (station.Ondate == null) {
                    insertStatement.setNull(16, java.sql.Types.DATE);
                } else {
                    insertStatement.setDate(16, new Date(station.Ondate.getTime()));
                }
                if (station.Offdate == null) {
                    insertStatement.setNull(17, java.sql.Types.DATE);
                } else {
                    insertStatement.setDate(17, new Date(station.Offdate.getTime()));
                }
                insertStatement.setString(18, station.Comment);

                insertStatement.executeUpdate();
            }
            insertStatement.close();


            // add info to "MESSAGE" table
            insertString = "INSERT INTO MESSAGE ( Cata_id, Message_type, Network, Node_name, Send_time, Receive_time ) "
                    + "VALUES (?, ?, ?, ?, ?, ?)";
            // The MESSAGE row records where the location came from: the Result's type, network and
            // node, the time the message was sent, and, as Receive_time, the moment this insert
            // runs.
            insertStatement = conn.prepareStatement(insertString);
            insertStatement.setString(1, newCata_id);
            insertStatement.setInt(2, res.getType());
            insertStatement.setString(3, res.getNetworkID());
            insertStatement.setString(4, res.getNodeID());
            insertStatement.setTimestamp(5, new java.sql.Timestamp(res.getMsgTime().getTime()));
            insertStatement.setTimestamp(6, new java.sql.Timestamp(new java.util.Date().getTime()));
            insertStatement.executeUpdate();
            insertStatement.close();

            // 33 columns in groups of 7, 10, 8, 5 and 3, as the trailing counts show; the number
            // of placeholders must stay equal to the number of columns.
            insertString = "INSERT INTO CATALOG ("
                    + "Cata_id,Event_id,Operator,Save_time,Eq_type,O_time, O_time_ns," // 7
                    + "Lat,Lon,Depth,Ml,Ms,Md,Mb,mmB,Mw,M," // 10
                    + "Dmin,Gap_azi,Rms,Erh,Erz,Qloc,Qnet,Qcom," // 8
                    + "Sum_stn,Used_stn,Sum_pha,Used_pha,Explosion_flag," // 5
                    + "Epic_id,Source_id,Location_cname) " // 3
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            insertStatement = conn.prepareStatement(insertString);
            insertStatement.setString(1, newCata_id);
            insertStatement.setString(2, source.Event_id);
            insertStatement.setString(3, source.Operator);
            insertStatement.setTimestamp(4, new java.sql.Timestamp(source.Save_time.getTime()));
            insertStatement.setString(5, source.Eq_type);
            // O_time gets the full timestamp and O_time_ns its fractional second in nanoseconds,
            // so an origin at 10:15:30.250 gives 250000000. Save_time and O_Time must be non-null,
            // or getTime throws before the insert runs.
            java.sql.Timestamp ts = new java.sql.Timestamp(source.O_Time.getTime());
            insertStatement.setTimestamp(6, ts);
            insertStatement.setInt(7, ts.getNanos());
            insertStatement.setDouble(8, source.Lat);
            insertStatement.setDouble(9, source.Lon);
            insertStatement.setDouble(10, source.Depth);
            insertStatement.setDouble(11, source.Ml);
            insertStatement.setDouble(12, source.Ms);
            insertStatement.setDouble(13, source.Md);
            insertStatement.setDouble(14, source.Mb);
            insertStatement.setDouble(15, source.mmB);
            insertStatement.setDouble(16, source.Mw);
            insertStatement.setDouble(17, source.M);
            insertStatement.setDouble(18, source.Dmin);
            insertStatement.setDouble(19, source.Gap_azi);
            insertStatement.setDouble(20, source.Rms);
            insertStatement.setDouble(21, source.Erh);
            insertStatement.setDouble(22, source.Erz);
            insertStatement.setString(23, source.Qloc);
            insertStatement.setString(24, source.Qnet);
            insertStatement.setString(25, source.Qcom);
            insertStatement.setInt(26, source.Sum_stn);
            insertStatement.setInt(27, source.Used_stn);
            insertStatement.setInt(28, source.Sum_pha);
            insertStatement.setInt(29, source.Used_pha);
            // The boolean explosion flag is stored as Y or N.
            insertStatement.setString(30, source.bExplosion ? "Y" : "N");
            insertStatement.setString(31, source.Epic_id);
            insertStatement.setString(32, source.Rgin_id);
            insertStatement.setString(33, source.Location_cname);
            insertStatement.executeUpdate();
            insertStatement.close();

            // 23 columns; the trailing counts 6, 6, 5 and 6 add up to that, and the placeholder
            // list must match.
            insertString = "INSERT INTO PHASE ("
                    + "Cata_id,Net,Sta_code,Loc_id,Chan_code,Rec_type," // 6
                    + "Phase_name,Phase_time,Phase_time_ns,Amp_type,Amp,Period," // 6
                    + "Weight,Source_id,Clarity,Wsign,Resi," // 5
                    + "Ml,Ms,Md,Mb,mmB,Mw) " // 6
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            insertStatement = conn.prepareStatement(insertString);
            // Phases reuse one statement like the stations, rebinding all 23 parameters per phase.
            // Each Phase_time is split into a timestamp column and a nanosecond column the same
            // way as the origin time.
            for (Enumeration enu = phases.elements(); enu.hasMoreElements();) {
                XmlLocation.Phase phase = (XmlLocation.Phase) enu.nextElement();
                insertStatement.setString(1, newCata_id);
                insertStatement.setString(2, phase.Net);
                insertStatement.setString(3, phase.Sta_code);
                insertStatement.setString(4, phase.Loc_id);
                insertStatement.setString(5, phase.Chan_code);
                insertStatement.setString(6, phase.Rec_type);

                insertStatement.setString(7, phase.Phase_name);
                ts = new java.sql.Timestamp(phase.Phase_time.getTime());
                insertStatement.setTimestamp(8, ts);
                insertStatement.setInt(9, ts.getNanos());
                insertStatement.setString(10, phase.Amp_type);
                insertStatement.setDouble(11, phase.Amp);
                insertStatement.setDouble(12, phase.Period);

                insertStatement.setInt(13, phase.Weight);
                insertStatement.setString(14, phase.Source_id);
                insertStatement.setString(15, phase.Clarity);
                insertStatement.setString(16, phase.Wsign);
                insertStatement.setDouble(17, phase.Resi);

                insertStatement.setDouble(18, phase.Ml);
                insertStatement.setDouble(19, phase.Ms);
                insertStatement.setDouble(20, phase.Md);
                insertStatement.setDouble(21, phase.Mb);
                insertStatement.setDouble(22, phase.mmB);
                insertStatement.setDouble(23, phase.Mw);

                insertStatement.executeUpdate();
            }
            insertStatement.close();

            bSuccess = true;
        } catch (Exception ex) {
            // Unlike the delete and read methods, which print the error and return false, failures
            // here are passed to DataSetException.throwExceptionChain.
            DataSetException.throwExceptionChain(ex);
        } finally {
            if (insertStatement != null) {
                try {
                    insertStatement.close();
                } catch (Exception ex) {
                }
            }
            // The connection is closed in the finally block, so it is returned to the pool even
            // when an exception is rethrown above.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }

        return bSuccess;
    }

    // add Event, and tag the untagged waveform records in its time range with event_id
    public boolean addRTSEventProfile(String event_id, java.sql.Timestamp start_time, java.sql.Timestamp end_time, boolean bNew) {
        boolean bSuccess = false;
        Connection conn = null;
        PreparedStatement pstmt = null;

        // With bNew set, the eventinf row is created with an empty name and no end time. A later
        // call with bNew false and a non-null end_time fills in end_time once the event closes.
        // With bNew false and end_time null, eventinf is left alone and only the tagging step
        // runs.
        if (bNew) {
            // A failed insert stops here, before any waveform is tagged.
            if (!addEventProfile(event_id,"", start_time, null)) {
                System.err.println("WFDataModule DEBUG: addEventProfile1 is Failt.");
                return false;
            }
        } else if (end_time != null) {
            // This update borrows and returns its own connection; the same variables are reused
            // below for a second connection.
            try {
                String insertString = "UPDATE eventinf SET end_time=? WHERE event_id=?";
                conn = pool.getConnection();
                if (conn == null) {
                    return false;
                }
                pstmt = conn.prepareStatement(insertString);
                pstmt.setTimestamp(1, end_time);
                pstmt.setString(2, event_id);
                pstmt.executeUpdate();
                pstmt.close();
                bSuccess = true;
            } catch (Exception ex) {
                DataSetException.throwExceptionChain(ex);
            } finally {
                if (pstmt != null) {
                    try {
                        pstmt.close();
                    } catch (Exception ex) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // Tagging step, run on every path that gets this far: waveform rows whose event_id is
        // still empty and whose time span meets the event window get this event_id. Rows that
        // already carry any event_id are never touched.
        try {
            conn = pool.getConnection();

            if (conn == null) {
                return false;
            }
            // Open window with no end time: every untagged row ending at or after start_time is
            // tagged. A start of 10:00:00 tags a row ending 10:00:05 and skips one ending
            // 09:59:59.
            if (end_time == null) {
                pstmt = conn.prepareStatement("UPDATE waveform SET event_id=? where end_time >= ?  AND event_id=''");
                pstmt.setString(1, event_id);
                pstmt.setTimestamp(2, start_time);
            } else {
                pstmt = conn.prepareStatement("UPDATE waveform SET event_id=? where end_time >= ?" +
                                              " AND start_time <= ? AND event_id=''");
                pstmt.setString(1, event_id);
                pstmt.setTimestamp(2, start_time);
                pstmt.setTimestamp(3, end_time);
            }

            pstmt.executeUpdate();

            bSuccess = true;
        } catch (Exception ex) {
            // A failed tagging step is printed and reported as false, even if the eventinf insert
            // or update above succeeded.
            ex.printStackTrace();
            bSuccess = false;
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                }
            }
        }

        // The connection is closed after the finally block, so it is returned both on the normal
        // path and after a caught exception.
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return bSuccess;
    }

    // add EventID operator
    public boolean addEventProfile(String event_id, String event_name, Timestamp start_time, Timestamp end_time) {
        boolean success = false;
        Connection conn = null;
        PreparedStatement insertStatement = null;
        try {
            String insertString = "INSERT INTO eventinf"
                                  + " (event_id, event_name, start_time, end_time)"
                                  + " VALUES (?, ?, ?, ?)";
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            insertStatement = conn.prepareStatement(insertString);
            insertStatement.setString(1, event_id);
            insertStatement.setString(2, event_name);
            insertStatement.setTimestamp(3, start_time);
            // A null end_time is written as SQL NULL, which is how addRTSEventProfile marks an
            // event that is still open.
            if (end_time == null) {
                insertStatement.setNull(4, java.sql.Types.TIMESTAMP);
            } else {
                insertStatement.setTimestamp(4, end_time);
            }
            // Inserts without checking for an existing row; add(SourceParam, ...) deletes the old
            // eventinf row before calling this. Whether a duplicate event_id fails depends on the
            // table's keys.
            insertStatement.executeUpdate();
            insertStatement.close();
            success = true;
        } catch (Exception ex) {
            DataSetException.throwExceptionChain(ex);
        } finally {
            if (insertStatement != null) {
                try {
                    insertStatement.close();
                } catch (Exception ex) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }

        return success;
    }

    // add StationProfile
    public boolean addStationProfile(String net, String sta,
                                     double lat, double lon, double elev,
                                     int num_chan, String sta_name,
                                     Timestamp start_time,
                                     Timestamp end_time, String description) {
        boolean success = false;
        Connection conn = null;
        PreparedStatement insertStatement = null;
        try {
            // All ten columns are bound in declaration order. The timestamps go straight to the
            // driver, so how a null timestamp is stored is up to the driver.
            String insertString = "INSERT INTO station"
                                  + " (net, sta, lat, lon, elev, num_chan,"
                                  + " sta_name, start_time,"
                                  + " end_time, description)"
                                  + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            insertStatement = conn.prepareStatement(insertString);
            insertStatement.setString(1, net);
            insertStatement.setString(2, sta);
            insertStatement.setDouble(3, lat);
            insertStatement.setDouble(4, lon);
            insertStatement.setDouble(5, elev);
            insertStatement.setInt(6, num_chan);
            insertStatement.setString(7, sta_name);
            insertStatement.setTimestamp(8, start_time);
            insertStatement.setTimestamp(9, end_time);
            insertStatement.setString(10, description);
            insertStatement.executeUpdate();
            insertStatement.close();
            success = true;
        } catch (Exception ex) {
            DataSetException.throwExceptionChain(ex);
        } finally {
            if (insertStatement != null) {
                try {
                    insertStatement.close();
                } catch (Exception ex) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }

        return success;
    }

    // add a phase to phaseinf
    public boolean addPhase(Phase phase) {
        boolean success = false;
        Connection conn = null;
        PreparedStatement insertStatement = null;
        try {
            // 19 columns. The index comments count from 0, so JDBC parameter n binds column n-1 in
            // them.
            String insertString = "INSERT INTO phaseinf (cata_id, net, sta, loc_id, chan, "
                                  // 0->4
                                  + "rec_type, pha_type, phase_name, phase_time, phase_time_ns, "
                                  //  5 ->9
                                  + "azimuth, amp_type, amp, period, wave_type, "
                                  // 10->14
                                  + "weight, orgin_id, clarity, wsign) "
                                  //  15->18
                                  + "VALUES (?, ?, ?, ?, ?, "
                                  + "?, ?, ?, ?, ? ,"
                                  + "?, ?, ?, ?, ?, "
                                  + "?, ?, ?, ?)";
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            insertStatement = conn.prepareStatement(insertString);
            // belongedStationName fills sta, and loc_id is always written as "00", whatever the
            // phase holds.
            insertStatement.setString(1, phase.cata_id);
            insertStatement.setString(2, phase.net);
            insertStatement.setString(3, phase.belongedStationName);
            insertStatement.setString(4, "00");
            insertStatement.setString(5, phase.getBelongedChannelName());

            // Orientation code: 0 becomes D, 1 becomes V and any other value A.
            // getAllStationPhases maps D, V and anything else back to 0, 1 and 2.
            int otype = phase.getOriType();
            String stype = (otype==0) ? "D" : ((otype==1) ? "V" : "A");
            insertStatement.setString(6, stype);
            // pha_type 0 is stored as "time" and every other value as "amp". The branches below
            // use the same test to decide which measurement columns hold real values.
            insertStatement.setString(7, (phase.getPhaType()==0) ? "time" : "amp");
            insertStatement.setString(8, phase.Name);
            // ArrivedT is split like the origin time, into the full timestamp plus its fractional
            // second in nanoseconds; .480 s gives 480000000.
            java.sql.Timestamp ts = new java.sql.Timestamp(phase.ArrivedT.getTime());
            insertStatement.setTimestamp(9, ts);
            insertStatement.setInt(10, ts.getNanos());

            // Azimuth is kept only for time picks, with NaN turned into the -99999.0 sentinel;
            // amplitude picks always store -99999.0 here.
            if ( phase.getPhaType()==0 ) {
                insertStatement.setDouble(11, Double.isNaN(phase.Azimuth) ? -99999.0 : phase.Azimuth);
            } else {
                insertStatement.setDouble(11, -99999.0);
            }
            // Amp type 1 is written as full and anything else as half.
            insertStatement.setString(12, (phase.getAmpType()==1) ? "full" : "half");

            // Amp and period are split the other way: time picks store the -99999.0 sentinel, and
            // amplitude picks store the measured values unchanged.
            if (phase.getPhaType()==0) {
                insertStatement.setDouble(13, -99999.0);
                insertStatement.setDouble(14, -99999.0);
            } else {
                insertStatement.setDouble(13, phase.Amp);
                insertStatement.setDouble(14, phase.Period);
            }
            int wtype = phase.waveType;
            // Same D/V/A mapping as the orientation code, applied to waveType.
            String swtype = (wtype==0) ? "D" : ((wtype==1) ? "V" : "A"); 
            insertStatement.setString(15, swtype);
            insertStatement.setInt(16, phase.getWeight());
            // orgin_id is always bound to 15 for phases added this way.
            insertStatement.setInt(17, 15);
            insertStatement.setString(18, phase.getArticulation());
            insertStatement.setString(19, phase.getFirstMotionSign());

            insertStatement.executeUpdate();
            insertStatement.close();
            success = true;
        } catch (Exception ex) {
            // Failures are printed and reported as false, not passed on.
            ex.printStackTrace();
        } finally {
            if (insertStatement != null) {
                try {
                    insertStatement.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return success;
    }

    /**
     * Writes one catainf row from a SourceParam. getSourceParam reads it back and undoes the
     * sentinel mapping used here.
     */
    public boolean addCatalog(SourceParam src) {
        boolean success = false;
        Connection conn = null;
        PreparedStatement insertStatement = null;
        try {
            // 30 columns. The index comments are zero-based, so JDBC parameter n binds column n-1
            // in them.
            String insertString = "INSERT INTO catainf (cata_id, event_id, operator, save_time, "
                                  // 0->3
                                  + "seismic_begin, seismic_begin_ns, lat, lon, "
                                  //  4->7
                                  + "Ml, Ms, Md, Mb, mmB, Mm, "
                                  //  8->13
                                  + "depth, distance, S_P, accuracy, used_stn, used_pha, "
                                  //  14->19
                                  + "azimuth, explosion, rec_resource, "
                                  //  20->22
                                  + "epic_id, location, orgin_id, "
                                  //  23->25
                                  + "dep_accuracy, dis_accuracy, comment, report)"
                                  //  26->29
                                  + " VALUES (?, ?, ?, ?, "
                                  + "?, ?, ?, ?, "
                                  + "?, ?, ?, ?, ?, ?, "
                                  + "?, ?, ?, ?, ?, ?, "
                                  + "?, ?, ?, "
                                  + "?, ?, ?, "
                                  + "?, ?, ?, ?)";
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            insertStatement = conn.prepareStatement(insertString);
            insertStatement.setString(1, src.cata_id);
            insertStatement.setString(2, src.event_id);
            insertStatement.setString(3, src.operator);
            // save_time and OTime must be non-null; getTime on a null throws, and the method
            // returns false.
            insertStatement.setTimestamp(4, new java.sql.Timestamp(src.save_time.getTime()));
            // seismic_begin keeps the full origin timestamp and seismic_begin_ns its fractional
            // second in nanoseconds. getSourceParam cuts the stored timestamp to whole seconds and
            // adds the nanoseconds back, so 08:12:40.375 stores 375000000 and reads back as
            // 08:12:40.375.
            java.sql.Timestamp ts = new java.sql.Timestamp(src.OTime.getTime());
            insertStatement.setTimestamp(5, ts);
            insertStatement.setInt(6, ts.getNanos());
            insertStatement.setDouble(7, src.Lat);
            insertStatement.setDouble(8, src.Lon);
            // Each NaN magnitude is stored as -99999.0, so an unknown Mb becomes -99999.0, and
            // getSourceParam turns any value below -99998.0 back into NaN. Depth, latitude and
            // longitude get no such mapping.
            insertStatement.setDouble(9, Double.isNaN(src.Ml) ? -99999.0 : src.Ml);
            insertStatement.setDouble(10, Double.isNaN(src.Ms) ? -99999.0 : src.Ms);
            insertStatement.setDouble(11, Double.isNaN(src.Md) ? -99999.0 : src.Md);
            insertStatement.setDouble(12, Double.isNaN(src.Mb) ? -99999.0 : src.Mb);
            insertStatement.setDouble(13, Double.isNaN(src.mmB) ? -99999.0 : src.mmB);
            insertStatement.setDouble(14, Double.isNaN(src.Mm) ? -99999.0 : src.Mm);
            insertStatement.setDouble(15, src.Depth);
            // distance, S_P, azimuth and rec_resource have no SourceParam field here and are
            // filled with -1; getSourceParam does not read them back.
            insertStatement.setDouble(16, -1.0);
            insertStatement.setDouble(17, -1.0);
            insertStatement.setDouble(18, Double.isNaN(src.accuracy) ? -99999.0 : src.accuracy);
            insertStatement.setInt(19, src.used_stn);
            insertStatement.setInt(20, src.used_pha);
            insertStatement.setDouble(21, -1.0);
            // The explosion value is stored as given: this SourceParam carries it as a String,
            // while add(XmlLocation, ...) turns its boolean flag into Y or N.
            insertStatement.setString(22, src.bExplosion);
            insertStatement.setInt(23, -1);
            insertStatement.setString(24, src.epic_id);
            // location and comment are optional. A null becomes SQL NULL, which getSourceParam
            // reads back as null.
            if (src.location != null) {
                insertStatement.setString(25, src.location);
            } else {
                insertStatement.setNull(25, java.sql.Types.VARCHAR);
            }
            insertStatement.setString(26, src.orgin_id);
            insertStatement.setDouble(27, Double.isNaN(src.dep_accuracy) ? -99999.0 : src.dep_accuracy);
            insertStatement.setDouble(28, Double.isNaN(src.dis_accuracy) ? -99999.0 : src.dis_accuracy);
            if (src.comment != null) {
                insertStatement.setString(29, src.comment);
            } else {
                insertStatement.setNull(29, java.sql.Types.VARCHAR);
            }
            // bReport becomes Y or N, and getSourceParam treats only Y as true.
            insertStatement.setString(30, src.bReport ? "Y" : "N");
            insertStatement.executeUpdate();
            insertStatement.close();
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (insertStatement != null) {
                try {
                    insertStatement.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return success;
    }

    /**
     * Stores one packed mini-SEED record as a waveform row. Net, station, location, channel,
     * sequence number, rate, sample count and start time all come from the record's own header.
     */
    private boolean addWaveForm(String event_id, byte[] waveForm) {
        //
        // buid GenericMiniSeedRecord Object
        //
        boolean success = false;

        // Bytes that buildMiniSeedRecord cannot turn into a record give null, and nothing is
        // inserted.
        GenericMiniSeedRecord gmsr = GenericMiniSeedRecord.buildMiniSeedRecord(waveForm);

        if (gmsr == null) {
            return false;
        }

        //
        // insert
        //

        Connection conn = null;
        PreparedStatement insertStatement = null;
        try {
            String insertString = "INSERT INTO waveform (event_id, net, sta, loc_id, chan, "
                                  + "serial_number, srate, nsamples, start_time, start_time_ns, "
                                  + "end_time, end_time_ns, waveform) VALUES "
                                  + "(?, ?, ?, ?, ?, "
                                  + "?, ?, ?, ?, ?, "
                                  + "?, ?, ?)";

            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            insertStatement = conn.prepareStatement(insertString);
            insertStatement.setString(1, event_id);
            insertStatement.setString(2, gmsr.getNetwork());
            insertStatement.setString(3, gmsr.getStation());
            insertStatement.setString(4, gmsr.getLocID());
            insertStatement.setString(5, gmsr.getChannel());
            insertStatement.setString(6, gmsr.getSequenceNumber());
            insertStatement.setDouble(7, gmsr.getSampleRate());
            insertStatement.setInt(8, gmsr.getNumSamples());

            // start_time holds the start cut to whole seconds by getTime()/1000*1000, and
            // start_time_ns holds the fraction in nanoseconds, so only the pair together gives the
            // exact start.
            insertStatement.setTimestamp(9, new java.sql.Timestamp(gmsr.getStartTime().getTime() / 1000 * 1000));
            insertStatement.setInt(10, gmsr.getStartTime().getNanos());

            // The duration in ms is numSamples*1000 divided by the sample rate and cast to long,
            // which drops any fraction of a millisecond; it is then scaled to ns and the start's
            // fraction is added. For 400 samples at 100 Hz with start nanos 250000000, that gives
            // 4000 ms and ns = 4000000000 + 250000000 = 4250000000.
            long ns = (long) ( (gmsr.getNumSamples() * 1000) / gmsr.getSampleRate()) * 1000000 +
                      gmsr.getStartTime().getNanos();

            // The whole seconds of ns are added to the start's whole second, and the remainder
            // becomes the nanos. In the example the end is the start second plus 4 s with nanos
            // 250000000, stored again as a timestamp plus an ns column.
            java.sql.Timestamp endTS = new java.sql.Timestamp(
                    (gmsr.getStartTime().getTime() / 1000 + ns / 1000000000) * 1000);
            ns = ns % 1000000000;
            endTS.setNanos( (int) ns);
            insertStatement.setTimestamp(11, endTS);
            insertStatement.setInt( 12, endTS.getNanos());
            // The raw record bytes are stored unchanged alongside the parsed header fields.
            insertStatement.setBytes(13, waveForm);
            insertStatement.executeUpdate();
            insertStatement.close();
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (insertStatement != null) {
                try {
                    insertStatement.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return success;
    }

    /**
     * Cuts a window from every channel of evtData, compresses it with Steim-2 into mini-SEED
     * records and stores each record through addWaveForm(String, byte[]). The window starts begSec
     * seconds after each channel's arrival time and lasts cutSec seconds. A null evtData stores
     * nothing, and nothing is returned, so failed inserts are not visible to the caller.
     */
    public void addWaveForm(String event_id, EvtData evtData, int begSec, int cutSec) {
        if (evtData == null) {
            return;
        }
        short steimLevel = 2;
        short dframes = 63;
        // One encoder is reused for all channels; start time, rate and station info are set again
        // for each channel before encoding.
        GenericCompressMiniSeedRecord cmsr = new GenericCompressMiniSeedRecord(steimLevel, dframes);

        int tcn = evtData.getTCN();
        for (int chn = 0; chn < tcn; chn++) {
            TimeSeries TS = evtData.getTimeSeries(chn);
            try {
                // Record start is the channel arrival plus begSec seconds, so arrival 08:00:00.000
                // with begSec 5 gives 08:00:05.000. If setStartTime throws, the error is printed
                // and the encoder keeps the start time it already had.
                cmsr.setStartTime(new TimeStamp(TS.getArrivalTime().getTime() + begSec * 1000));
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
            // The sample rate is truncated to an int here and in the index arithmetic below, so
            // 12.5 Hz is treated as 12.
            cmsr.setSampleRate( (int) TS.getSampleRate());
            cmsr.setStationInfo(TS.getNetworkCode(), TS.getStationCode(), TS.getAuxId(), TS.getChannelCode());
            cmsr.setActivityFlag(0);
            double[] sdata = TS.getSampData();
            // The window is cutSec*rate samples starting at index begSec*rate; at 100 Hz with
            // begSec 10 and cutSec 60, that is 6000 samples, indices 1000 to 6999. The channel
            // must hold at least (begSec+cutSec)*rate samples, or the copy throws.
            int[] buf = new int[cutSec * (int)TS.getSampleRate()];
            int begPnt = begSec * (int)TS.getSampleRate();
            for (int j=0;j<buf.length;j++) {
                // Samples are cast to int for integer Steim compression, which drops any
                // fractional part.
                buf[j] = (int)sdata[begPnt + j];
            }
            // A count that differs from the window length is only logged; whatever frames were
            // produced are still stored.
            int nSamps = cmsr.encodeMiniSeedRecord(buf, buf.length);
            if (nSamps != buf.length) {
                System.err.println(new java.util.Date() + ":\tError in handle gaps data in addWaveForm()");
            }
            java.util.Vector vec = cmsr.getComressFrame();
            Enumeration Enum = vec.elements();
            // Sequence numbers restart at 0 for each channel.
            int seq = 0;
            while (Enum.hasMoreElements()) {
                // Each element is one packed record. Its first six bytes, the sequence number
                // field of a mini-SEED header, get the zero-padded counter, 0 as "000000" and 1 as
                // "000001", before the record is parsed and stored.
                byte[] msBytes = (byte[]) Enum.nextElement();
                // add sn to data_record_header
                System.arraycopy(fmt.format(seq++).getBytes(), 0, msBytes, 0, 6);
                addWaveForm(event_id, msBytes);
            }
        }
    }

    // delete all for one cata_id ( for Event processing )
    public boolean deleteAll(String cata_id, boolean bRTS) {
        boolean bSuccess = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // This connection stays open while each delete helper below borrows another one, so
            // the pool has to supply a second connection at the same time.
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            // get event_id from cata_id
            stmt = conn.prepareStatement("SELECT event_id FROM catainf where cata_id=?");
            stmt.setString(1, cata_id);
            rs = stmt.executeQuery();
            // The result of next() is not checked: a cata_id with no catainf row makes getString
            // throw, which is caught and gives false with nothing deleted.
            rs.next();
            String event_id = rs.getString("event_id");

            // delete all for one cata_id
            deleteEventProfile(event_id);
            // Each helper catches its own errors, and its boolean is ignored, so true here only
            // means the event_id lookup worked and nothing threw.
            deleteCata(cata_id);
            deletePhases(cata_id);

            // With bRTS set, the waveform rows are kept and only their event_id is cleared, which
            // puts them back among the untagged rows that addRTSEventProfile can tag again.
            // Otherwise the rows are deleted.
            if (bRTS) {
                deleteRTSWaveForm(event_id);
            } else {
                deleteWaveForm(event_id);
            }

            bSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            bSuccess = false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return bSuccess;
    }

    // delete all for one event_id ( for Event processing )
    public boolean deleteAll(String event_id) {
        System.err.println("event_id: " + event_id);
        boolean bSuccess = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            // get cata_id from event_id
            stmt = conn.prepareStatement("SELECT cata_id FROM catainf where event_id=?");
            stmt.setString(1, event_id);
            rs = stmt.executeQuery();
            // Only the first catainf row for this event_id is used. With none, getString throws
            // and the method returns false before deleting anything.
            rs.next();
            String cata_id = rs.getString("cata_id");
            rs.close();

            // delete all for one cata_id
            deleteEventProfile(event_id);
            deleteCata(cata_id);
            deletePhases(cata_id);
            // Waveform rows are always deleted here; this version has no detach option like the
            // two-argument version.
            deleteWaveForm(event_id);
            bSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            bSuccess = false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return bSuccess;
    }

    // add a Source to EventInfo,Eating All Table
    public boolean add(SourceParam source, Phase[] phases, EvtData evtData,
                       boolean bWF, int begSec, int cutSec) {
        // delete old events info , catainf and phaseinf table
        deleteEventProfile(source.event_id);
        // Old rows for this event id and catalog id are removed first so the inserts below replace
        // them; waveform rows are removed only when bWF asks for new ones.
        deleteCata(source.cata_id);
        deletePhases(source.cata_id);
        if (bWF) {
            deleteWaveForm(source.event_id);
        }

        // add new records
        boolean bSuccess = addCatalog(source);
        // A null phases array is skipped. &= always evaluates its right side, so every phase is
        // attempted even after an earlier insert fails, and one failure makes the result false.
        if (phases != null) {
            for (int i = 0; i < phases.length; i++) {
                bSuccess &= addPhase(phases[i]);
            }
        }
        // The waveform step returns nothing, so its failures do not affect bSuccess.
        if (bWF) {
            addWaveForm(source.event_id, evtData, begSec, cutSec);
        }
        // evtData is used here even when bWF is false, so it must be non-null. The window starts
        // at channel 0's arrival plus begSec and lasts cutSec seconds: arrival 08:00:00, begSec 5
        // and cutSec 60 give 08:00:05 to 08:01:05.
        long startms = evtData.getArrivalTime(0).getTime() + begSec * 1000;
        java.sql.Timestamp startTS = new java.sql.Timestamp(startms);
        long lenms = cutSec * 1000;
        java.sql.Timestamp endTS = new java.sql.Timestamp(startms + lenms);
        // The event's name is set to its id.
        bSuccess &= addEventProfile(source.event_id, source.event_id, startTS, endTS);
        return bSuccess;
    }

    // delete a event whose event_id ( eating All Table )
    public boolean deleteEventProfile(String event_id) {
        boolean bSuccess = false;
        Connection conn = null;
        PreparedStatement deleteStmt = null;

        try {
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            // Removes every eventinf row with this event_id; matching no row still counts as
            // success.
            deleteStmt = conn.prepareStatement("DELETE FROM eventinf where event_id=?");
            deleteStmt.setString(1, event_id);
            deleteStmt.executeUpdate();
            bSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            bSuccess = false;
        } finally {

            if (deleteStmt != null) {
                try {
                    deleteStmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return bSuccess;
    }

    // delete a catalog whose cata_id ( eating All Table )
    public boolean deleteCata(String cata_id) {
        boolean bSuccess = false;
        Connection conn = null;
        PreparedStatement deleteStmt = null;

        try {
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            // Deletes the catainf rows for this cata_id; zero matched rows still returns true.
            deleteStmt = conn.prepareStatement("DELETE FROM catainf where cata_id=?");
            deleteStmt.setString(1, cata_id);
            deleteStmt.executeUpdate();
            bSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            bSuccess = false;
        } finally {

            if (deleteStmt != null) {
                try {
                    deleteStmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return bSuccess;
    }

    // delete some phases whose cata_id ( eating All Table )
    public boolean deletePhases(String cata_id) {
        boolean bSuccess = false;
        Connection conn = null;
        PreparedStatement deleteStmt = null;

        try {
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            // Deletes every phase stored under this cata_id.
            deleteStmt = conn.prepareStatement("DELETE FROM phaseinf where cata_id=?");
            deleteStmt.setString(1, cata_id);
            deleteStmt.executeUpdate();
            bSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            bSuccess = false;
        } finally {

            if (deleteStmt != null) {
                try {
                    deleteStmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return bSuccess;
    }

    // detach the waves of event_id from it ( for RealtimeTimeSeries processing )
    public boolean deleteRTSWaveForm(String event_id) {
        boolean bSuccess = false;
        Connection conn = null;
        PreparedStatement deleteStmt = null;

        try {
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            // Instead of deleting rows, clears event_id to the empty string that
            // addRTSEventProfile looks for, so the samples stay and can be attached to a later
            // event.
            deleteStmt = conn.prepareStatement("UPDATE waveform set event_id='' where event_id=?");
            deleteStmt.setString(1, event_id);
            deleteStmt.executeUpdate();
            bSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            bSuccess = false;
        } finally {

            if (deleteStmt != null) {
                try {
                    deleteStmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }
        return bSuccess;
    }

    // delete some wave whose event_id  ( for Cata processing )
    public boolean deleteWaveForm(String event_id) {
        boolean bSuccess = false;
        Connection conn = null;
        PreparedStatement deleteStmt = null;

        try {
            conn = pool.getConnection();
            if (conn == null) {
                return false;
            }
            // Deletes the waveform rows themselves, samples included.
            deleteStmt = conn.prepareStatement("DELETE FROM waveform where event_id=?");
            deleteStmt.setString(1, event_id);
            deleteStmt.executeUpdate();
            bSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            bSuccess = false;
        } finally {

            if (deleteStmt != null) {
                try {
                    deleteStmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }

        return bSuccess;
    }

    // getSourceParam() : get SourceParam from Catalog ( eating All Table )
    public SourceParam getSourceParam(String cata_id) {
        // Returns null when no catainf row matches. If a step after this throws, the error is
        // printed and a SourceParam holding only the fields set so far is returned; with no
        // connection from the pool, that is an empty SourceParam.
        SourceParam source = new SourceParam();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = pool.getConnection();
            String strSQL = "SELECT * from catainf where cata_id=?";
            stmt = conn.prepareStatement(strSQL);
            stmt.setString(1, cata_id);
            rs = stmt.executeQuery();
            if (! (rs.next())) {
                // The early return skips the connection close that follows the finally block, so
                // the connection is closed here; the finally block still closes rs and stmt.
                conn.close();
                return null;
            }

            // construct source!

            source.cata_id = rs.getString("cata_id");
            source.event_id = rs.getString("event_id");
            source.operator = rs.getString("operator");
            source.save_time = rs.getTimestamp("save_time");
            // Rebuilds the origin time: the stored timestamp is cut to whole seconds and
            // seismic_begin_ns/1000000 milliseconds are added, so 08:12:40 plus 375000000 ns gives
            // 08:12:40.375. Integer division drops anything below a millisecond.
            source.OTime = new java.util.Date(rs.getTimestamp("seismic_begin").getTime() / 1000 * 1000 +
                                              rs.getInt("seismic_begin_ns") / 1000000);
            source.Lat = rs.getDouble("lat");
            source.Lon = rs.getDouble("lon");
            source.Ml = rs.getDouble("Ml");
            // A value below -99998.0 is the -99999.0 sentinel that addCatalog writes for NaN and
            // is turned back into NaN; the same threshold test is repeated for each magnitude and
            // accuracy below.
            if (source.Ml < -99998.0) {
                source.Ml = Double.NaN;
            }
            source.Ms = rs.getDouble("Ms");
            if (source.Ms < -99998.0) {
                source.Ms = Double.NaN;
            }
            source.Md = rs.getDouble("Md");
            if (source.Md < -99998.0) {
                source.Md = Double.NaN;
            }
            source.Mb = rs.getDouble("Mb");
            if (source.Mb < -99998.0) {
                source.Mb = Double.NaN;
            }
            source.mmB = rs.getDouble("mmB");
            if (source.mmB < -99998.0) {
                source.mmB = Double.NaN;
            }
            source.Mm = rs.getDouble("Mm");
            if (source.Mm < -99998.0) {
                source.Mm = Double.NaN;
            }
            source.Depth = rs.getDouble("depth");
            source.accuracy = rs.getDouble("accuracy");
            if (source.accuracy < -99998.0) {
                source.accuracy = Double.NaN;
            }
            source.used_stn = rs.getInt("used_stn");
            source.used_pha = rs.getInt("used_pha");
            source.bExplosion = rs.getString("explosion");
            source.epic_id = rs.getString("epic_id");
            source.location = rs.getString("location");
            source.orgin_id = rs.getString("orgin_id");
            source.dep_accuracy = rs.getDouble("dep_accuracy");
            if (source.dep_accuracy < -99998.0) {
                source.dep_accuracy = Double.NaN;
            }
            source.dis_accuracy = rs.getDouble("dis_accuracy");
            if (source.dis_accuracy < -99998.0) {
                source.dis_accuracy = Double.NaN;
            }
            source.comment = rs.getString("comment");
            // Only Y gives true; a null report column throws here and leaves the source partly
            // filled.
            source.bReport = rs.getString("report").equals("Y");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }
        return source;
    }

    // get Phaseinf from phaseinf table by (cata_id) ,return an arry [
    // channel1_PhaseInf, channel2_PhaseInf, ...]
    public Vector[] getAllStationPhases(String cata_id) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Vector vec = new Vector();

        try {
            conn = pool.getConnection();
            // Ordering by net, sta, loc_id and chan puts each channel's phases next to each other,
            // and the grouping below relies on that.
            String strSQL = "SELECT * from phaseinf where cata_id=?" +
                            " order by net, sta, loc_id, chan";
            stmt = conn.prepareStatement(strSQL);
            stmt.setString(1, cata_id);
            rs = stmt.executeQuery();

            // Key of the channel whose run is being collected. chnPhase stays null until a row
            // starts a run, so the first row's locator must differ from a default-constructed one.
            ChannelLocator pre_cl = new ChannelLocator();
            Vector chnPhase = null;
            while (rs.next()) {
                Phase phase = new Phase();
                // construct phase
                phase.cata_id = rs.getString("cata_id");
                phase.net = rs.getString("net");
                phase.belongedStationName = rs.getString("sta");
                // loc_id is read as an int, so "00" becomes 0, and the grouping key later uses its
                // decimal text, "0".
                phase.belongedStationID = rs.getInt("loc_id");
                phase.setBelongedChannelName(rs.getString("chan"));
                // Reverse of addPhase's mapping: D gives 0, V gives 1 and anything else 2.
                String stype = rs.getString("rec_type");
                int otype=1;
                if (stype.equals("D"))
                    otype = 0;
                else if (stype.equals("V"))
                    otype = 1;
                else
                    otype = 2;
                phase.setOriType(otype);
                String phaseType = rs.getString("pha_type");
                // Only "time" counts as a time pick; any other pha_type becomes type 1.
                if (phaseType.equals("time")) {
                    phase.setPhaType(0);
                } else {
                    phase.setPhaType(1);
                }
                phase.Name = rs.getString("phase_name");
                // The arrival time is phase_time in milliseconds plus phase_time_ns converted to
                // milliseconds by integer division.
                phase.ArrivedT = new java.util.Date(rs.getTimestamp("phase_time").getTime() + rs.getInt("phase_time_ns") / 1000000);
                // Azimuth is read only for time picks, and amplitude picks get NaN. A time pick's
                // stored -99999.0 is kept as is, not turned back into NaN.
                if (phase.getPhaType()==0) {
                    phase.Azimuth = rs.getDouble("azimuth");
                }
                else {
                    phase.Azimuth = Double.NaN;
                }
                String amp_type_str = rs.getString("amp_type");
                // A value other than full or half leaves the Phase's amp type as constructed.
                if (amp_type_str.equals("full")) {
                    phase.setAmpType(1);
                } else if (amp_type_str.equals("half")) {
                    phase.setAmpType(0);
                }
                // Amp and period are copied as stored, so time picks keep the -99999.0 sentinel.
                phase.Amp = rs.getDouble("amp");
                phase.Period = rs.getDouble("period");
                String wtype_str = rs.getString("wave_type");
                int wtype=1;
                if (wtype_str.equals("D"))
                    wtype = 0;
                else if (wtype_str.equals("V"))
                    wtype = 1;
                else
                    wtype = 2;
                phase.waveType = wtype;
                phase.setWeight(rs.getInt("weight"));
                phase.setArticulation(rs.getString("clarity"));
                phase.setFirstMotionSign(rs.getString("wsign"));
                ChannelLocator cl = new ChannelLocator( phase.net, phase.belongedStationName,
                                                       "" + phase.belongedStationID,
                                                       phase.getBelongedChannelName());
                // If the locator matches the previous row's, the phase joins the current run. A
                // new locator puts the current run, if any, into vec and starts a new one. Rows
                // for (N1,S1,0,BHZ), (N1,S1,0,BHZ), (N1,S2,0,BHZ) give two vectors, of two phases
                // and one.
                if (pre_cl.equals(cl)) {
                    chnPhase.add(phase);
                }
                else {
                    pre_cl = cl;
                    if (chnPhase != null)
                        vec.add(chnPhase);
                    chnPhase = new Vector();
                    chnPhase.add(phase);
                }
            }
            // The last run is added after the loop. With no rows chnPhase stays null and the
            // result is an empty array. If a read throws, the runs finished before it are returned
            // and the open run is lost.
            if (chnPhase != null)
                vec.add(chnPhase);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }
        // One Vector of Phase per channel, in the query's order.
        Vector []avec = new Vector[vec.size()];
        vec.toArray(avec);
        return avec; // store Vector[]
    }

    public String getNewestEventID() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        // Returned as the empty string when the table is empty or the query fails.
        String event_id = "";

        try {
            conn = pool.getConnection();
            stmt = conn.createStatement();
            // Newest means the latest start_time. LIMIT 1 needs a database that supports that
            // clause, and ties go to whichever row the database returns first.
            String strSQL = "SELECT * from eventinf order by start_time DESC limit 1";
            rs = stmt.executeQuery(strSQL);
            if (rs.next()) {
                event_id = rs.getString("event_id");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
            }
        }
        return event_id;
    }

    /**
     * Test driver: parses a location file, wraps the same file's bytes in a Result, stores it
     * through add(XmlLocation, ...) with a null cata_id so the id in the file is used, then shuts
     * the pool down.
     */
    public static void main(String[] args) throws Exception {
        GShareDataModule wfdm = GShareDataModule.getDataModule("GShare.properties");

        XmlLocation xl = new XmlLocation();
        xl.parseLocation(new FileInputStream("/tmp/location.xml"));

        System.err.println("OK.");

        FileInputStream is = new FileInputStream("/tmp/location.xml");
        ByteArrayOutputStream baOs = new ByteArrayOutputStream(8192);
        byte[] buf = new byte[512];
        int n = 0;
        // Copies the file in 512-byte chunks until read reports the end of the stream.
        while ( (n = is.read(buf)) > 0) {
            baOs.write(buf, 0, n);
        }

        byte[] xmlBuf = baOs.toByteArray();
        Result res = Result.buildResult(true, 5, 65570, "GD", "192.168.162.234", 0,
                                        new java.util.Date(), xmlBuf);
        wfdm.add(xl, null, res);
        wfdm.shutDownDatabase();
    }
}
