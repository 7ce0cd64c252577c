package com.qualatra.navicop.check.engine;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;

import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.stubs.StandInDatabase;

/**
 * Runs checks the way a caller does: NaviCopCheckMgr.prepareGdbCheck, then execCheck, against
 * databases of the stand-in. One stand-in serves every test class of the run; each test makes a
 * GDB of its own (engine tables, map tables, the sample rule registry, its data) and uses the
 * sample KDB for road names.
 */
public abstract class EngineTestSupport {
	protected static StandInDatabase db;

	@BeforeClass
	public static synchronized void startStandIn() throws Exception {
		if (db == null)
			db = StandInDatabase.start(0);
	}

	protected static String port() {
		return String.valueOf(db.getPort());
	}

	/** Creates GDB sid with the engine and map tables, the sample rule registry, and the data. */
	protected static void createGdb(String sid, MapData data) throws SQLException {
		db.create(sid, "gdb", "gdb", StandInDatabase.ENGINE, StandInDatabase.GDB, "standin/rules.sql");
		// These M_PARAMETER rows go in after create has made the tables and before the test's own
		// data, so every GDB carries REGION_INFO ML and DB_CLASS GDB whatever the data holds.
		execute(sid, new MapData().row("M_PARAMETER", "NAME", "REGION_INFO", "PARAMETER", "ML")
				.row("M_PARAMETER", "NAME", "DB_CLASS", "PARAMETER", "GDB"));
		execute(sid, data);
	}

	protected static void execute(String sid, MapData data) throws SQLException {
		try (Connection conn = connect(sid)) {
			for (int i = 0; i < data.sql.size(); i++) {
				try (PreparedStatement ps = conn.prepareStatement(data.sql.get(i))) {
					// JDBC parameters are 1-based, bound in the order the entry's columns were
					// given.
					for (int p = 0; p < data.params.get(i).length; p++)
						ps.setObject(p + 1, data.params.get(i)[p]);
					ps.execute();
				}
			}
		}
	}

	protected static Connection connect(String sid) throws SQLException {
		// The user comes from the sid prefix (KDB gives kdb, DMS gives dms, anything else gives
		// gdb), and the password equals the user. A new kind of sid must follow the prefix rule or
		// it connects as gdb.
		String user = sid.startsWith("KDB") ? "kdb" : sid.startsWith("DMS") ? "dms" : "gdb";
		return DriverManager.getConnection(JdbcAdapter.buildOracleConnectionUrl("localhost", port(), sid), user, user);
	}

	/** A GDB check of sid with the rules selected, through NaviCopCheckMgr; its XML result. */
	protected static String check(String sid, String task, String rules) {
		NaviCopCheckMgr mgr = new NaviCopCheckMgr();
		CheckResultBuilder prepared = mgr.prepareGdbCheck(task, rules, 600, "gdb", "gdb", "localhost", port(), sid,
				"kdb", "kdb", "localhost", port(), "KDB");
		// A failed preparation returns its own message and skips execCheck. Callers ignore the
		// text, so such a failure shows up as missing errors or job rows.
		if (prepared.getState() == CheckResultBuilder.STATE.ERROR)
			return prepared.getResultMsg();
		return mgr.execCheck();
	}

	/** Each row's columns joined by "|". */
	protected static List<String> rows(String sid, String sql, Object... params) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = connect(sid); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					StringBuilder row = new StringBuilder();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
						row.append(c == 1 ? "" : "|").append(rs.getString(c));
					rows.add(row.toString());
				}
			}
		}
		return rows;
	}

	/** The errors a rule wrote for the task: "message|object string", ordered. */
	protected static List<String> errors(String sid, String task, String ruleId) throws SQLException {
		// Ordering by object string, then message, makes the list independent of the order the
		// engine wrote rows in. Expected lists must follow this string order.
		return rows(sid, "SELECT MESSAGE, OBJECT_STR FROM NI_VAL_EXCEPTION WHERE TASK_NAME=? AND RULE_ID=?"
				+ " ORDER BY OBJECT_STR, MESSAGE", task, ruleId);
	}

	/** The rule wrote exactly these errors ("message|object string") for the task, and ended COMPLETE. */
	protected static void assertRule(String sid, String task, String ruleId, String... errors) throws SQLException {
		// With no expected errors, List.of() is empty, so the rule must have written nothing for
		// the task.
		assertEquals(ruleId, List.of(errors), errors(sid, task, ruleId));
		assertEquals(ruleId, "COMPLETE", jobStatus(sid, task, ruleId));
	}

	/** The rule's state in NAVI$JOB. */
	protected static String jobStatus(String sid, String task, String ruleId) throws SQLException {
		List<String> status = rows(sid, "SELECT STATUS FROM NAVI$JOB WHERE TASK_NAME=? AND CODE=?", task, ruleId);
		// Null when the rule left no NAVI$JOB row, which fails the COMPLETE check. Only the first
		// of several rows is read.
		return status.isEmpty() ? null : status.get(0);
	}
}
