package com.qualatra.navicop.stubs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the check engine's PL/SQL packages (NAVI_LOG, PIPELINE_VALIDATION_UTIL,
 * GLM_VALIDATION, NAVI_PARALLEL_JOB, CHECK_CONN_RES_TRANSFER). The H2 stand-in declares each
 * procedure as an alias in a schema of the package's name. H2 reads OUT parameter N of a call from
 * column N of the result set an alias returns, and passes OUT slots in as null; procedures called
 * in a batch return nothing. Each does plain work from its arguments and the engine's tables.
 */
public class Procedures {

	/** NAVI_LOG.LOG_MSG: keeps one line of the run log. */
	public static void logMsg(Connection conn, String task, String type, String msg, String module, Timestamp time)
			throws SQLException {
		update(conn, "INSERT INTO NAVI$LOG(TASK_NAME, LOG_TYPE, MESSAGE, MODULE, LOG_TIME) VALUES(?,?,?,?,?)",
				task, type, msg, module, time);
	}

	/** PIPELINE_VALIDATION_UTIL.ADD_EXCEPTION_AND_OBJECT3: keeps one error found by a rule. */
	public static void addExceptionAndObject(Connection conn, String task, String msg, String ruleId, String user,
			String objects, Object geometry, Integer severity) throws SQLException {
		update(conn, "INSERT INTO NI_VAL_EXCEPTION(TASK_NAME, MESSAGE, RULE_ID, USER_NAME, OBJECT_STR, GEOMETRY, SEVERITY)"
				+ " VALUES(?,?,?,?,?,?,?)", task, msg, ruleId, user, objects, geometry, severity);
	}

	/**
	 * GLM_VALIDATION.PREPARE_RULE(task, OUT error, timeout, kdb user, password, host, port, sid):
	 * creates the task's NAVI$TASK row; the error stays empty, or says why the task can't start.
	 */
	public static ResultSet prepareRule(Connection conn, String task, String error, Integer timeout, String kdbUser,
			String kdbPasswd, String kdbHost, String kdbPort, String kdbSid) throws SQLException {
		SimpleResultSet rs = outColumns(Types.VARCHAR, Types.VARCHAR);
		if (isColumnList(conn))
			return rs;
		if (count(conn, "SELECT COUNT(1) FROM NAVI$TASK WHERE TASK_NAME=?", task) > 0) {
			error = "task " + task + " already exists";
		} else {
			update(conn, "INSERT INTO NAVI$TASK(TASK_NAME, STATUS, TIMEOUT, START_TIME) VALUES(?, 'RUNNING', ?, SYSDATE)",
					task, timeout);
		}
		rs.addRow(task, error);
		return rs;
	}

	/**
	 * GLM_VALIDATION.DEFAULT_RULE_CHECK(task, OUT description, OUT flag): flag 0 with a
	 * description when an RD_LINK row names a node missing from RD_NODE, else 1.
	 */
	public static ResultSet defaultRuleCheck(Connection conn, String task, String desc, Integer flag)
			throws SQLException {
		SimpleResultSet rs = outColumns(Types.VARCHAR, Types.VARCHAR, Types.INTEGER);
		if (isColumnList(conn))
			return rs;
		List<String> missing = new ArrayList<String>();
		if (count(conn, "SELECT COUNT(1) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='RD_LINK'") > 0) {
			try (PreparedStatement ps = conn.prepareStatement("SELECT L.LINK_PID, N.PID FROM RD_LINK L,"
					+ " (SELECT LINK_PID, S_NODE_PID PID FROM RD_LINK UNION ALL SELECT LINK_PID, E_NODE_PID FROM RD_LINK) N"
					+ " WHERE L.LINK_PID = N.LINK_PID AND NOT EXISTS (SELECT 1 FROM RD_NODE D WHERE D.NODE_PID = N.PID)"
					+ " ORDER BY L.LINK_PID, N.PID"); ResultSet found = ps.executeQuery()) {
				while (found.next())
					missing.add("RD_LINK=" + found.getLong(1) + " RD_NODE=" + found.getLong(2));
			}
		}
		if (missing.isEmpty())
			rs.addRow(task, null, 1);
		else
			rs.addRow(task, "links name missing nodes: " + String.join(", ", missing), 0);
		return rs;
	}

	/**
	 * GLM_VALIDATION.RUN_CHECK_TASK(task, rule ids, OUT description): names the selected enabled
	 * rules that are not JAVA, the ones the PL/SQL side runs ("ALL" selects every rule).
	 */
	public static ResultSet runCheckTask(Connection conn, String task, String ruleIds, String desc)
			throws SQLException {
		SimpleResultSet rs = outColumns(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		if (isColumnList(conn))
			return rs;
		List<String> selected = Arrays.asList(ruleIds == null ? new String[0] : ruleIds.split(","));
		boolean all = selected.size() == 1 && selected.get(0).trim().equalsIgnoreCase("ALL");
		List<String> run = new ArrayList<String>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT RULE_ID FROM NI_VAL_RULE WHERE STATUS='E'"
				+ " AND (ACCESSOR_TYPE IS NULL OR UPPER(ACCESSOR_TYPE) <> 'JAVA') ORDER BY RULE_ID");
				ResultSet rules = ps.executeQuery()) {
			while (rules.next()) {
				String id = rules.getString(1);
				if (all || selected.stream().anyMatch(s -> s.trim().equals(id)))
					run.add(id);
			}
		}
		rs.addRow(task, ruleIds, run.isEmpty() ? "pl/sql rules run: none" : "pl/sql rules run: " + String.join(",", run));
		return rs;
	}

	/** NAVI_PARALLEL_JOB.KILL_TASK: marks the task stopped. */
	public static void killTask(Connection conn, String task) throws SQLException {
		update(conn, "UPDATE NAVI$TASK SET STATUS='STOPPED', END_TIME=SYSDATE WHERE TASK_NAME=?", task);
	}

	/**
	 * CHECK_CONN_RES_TRANSFER.ADAPTER_RUN: turns each component of NI_CONN_CKRESULT that is not
	 * the main one into one error of the task, naming its links.
	 */
	public static void adapterRun(Connection conn, String task) throws SQLException {
		Map<String, String[]> groups = new LinkedHashMap<String, String[]>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT RULEID, GROUPID, SUBITEM, LINK_PID FROM NI_CONN_CKRESULT"
				+ " WHERE ISMAINCONN = 0 ORDER BY RULEID, GROUPID, LINK_PID"); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String key = rs.getString(1) + "#" + rs.getInt(2);
				String[] group = groups.get(key);
				if (group == null)
					groups.put(key, new String[] { rs.getString(1), rs.getString(3), "RD_LINK=" + rs.getLong(4) });
				else
					group[2] += ",RD_LINK=" + rs.getLong(4);
			}
		}
		for (String[] group : groups.values())
			addExceptionAndObject(conn, task, group[1], group[0], "USER", group[2], null, 0);
	}

	private static boolean isColumnList(Connection conn) throws SQLException {
		return conn.getMetaData().getURL().equals("jdbc:columnlist:connection");
	}

	private static SimpleResultSet outColumns(int... types) {
		SimpleResultSet rs = new SimpleResultSet();
		for (int i = 0; i < types.length; i++)
			rs.addColumn("P" + (i + 1), types[i], 4000, 0);
		return rs;
	}

	private static long count(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static void update(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, params)) {
			ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}
}
