package cn.gd.seismology.realtimestream;

import cn.gd.db.ConnectionPool;
import cn.gd.seismology.ChannelLocator;

import com.borland.dx.dataset.DataModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * The data module of the data lost on the serial lines: one row of table lost for each gap
 * that a frame reader finds between two frames. The database is the one that the JDBC settings
 * of Serial2Server.properties name (JDBCDriver, JDBCConnectionURL, User, Password, PoolName);
 * the table is made there on first use.
 */
public class LostDM implements DataModule {

	/**
	 * The one instance; getDataModule makes it and is synchronized so two first calls cannot make
	 * two.
	 */
	private static LostDM myDM = null;

	private ConnectionPool pool;

	private LostDM() {
		try {
			// Any failure here is only printed, and the table is then not made.
			pool = new ConnectionPool();
			pool.initialize("Serial2Server.properties");
			createTable();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Made on the first call; every later call returns the same one.
	 */
	public static synchronized LostDM getDataModule() {
		if (myDM == null) {
			myDM = new LostDM();
		}
		return myDM;
	}

	private void createTable() throws SQLException {
		Connection conn = pool.getConnection();
		if (conn == null) return;
		try {
			Statement stmt = conn.createStatement();
			// IF NOT EXISTS lets this run at every start without failing on an existing table.
			stmt.execute("CREATE TABLE IF NOT EXISTS lost ("
				+ "net varchar(2) not null, sta varchar(5) not null, loc_id varchar(2) not null,"
				+ " chan varchar(3) not null, lost_time TIMESTAMP not null, lost_sec int not null)");
			stmt.close();
		} finally {
			conn.close();
		}
	}

	/**
	 * Records that nsec seconds of the channel's data are lost from lostTime on.
	 */
	public void insertLostRecord(ChannelLocator cl, Timestamp lostTime, int nsec) {
		Connection conn = pool.getConnection();
		// Without a connection the loss is dropped with no record and no notice to the caller.
		if (conn == null) return;
		try {
			PreparedStatement stmt = conn.prepareStatement(
				"INSERT INTO lost (net, sta, loc_id, chan, lost_time, lost_sec) VALUES (?,?,?,?,?,?)");
			stmt.setString(1, cl.getNetCode());
			stmt.setString(2, cl.getStationCode());
			stmt.setString(3, cl.getLocID());
			stmt.setString(4, cl.getChanCode());
			stmt.setTimestamp(5, lostTime);
			stmt.setInt(6, nsec);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException sqlEx) {
			// A failed insert is only printed; the caller is not told and the loss goes
			// unrecorded.
			sqlEx.printStackTrace();
		} finally {
			try {
				// Closed on every path, also after a failed insert.
				conn.close();
			} catch (SQLException sqlEx) {
			}
		}
	}
}
