/*
 * Tests QueryRunner against an H2 database that StandInDatabase starts once per class on a free
 * port and stops afterwards. The test inserts a road link that names a missing node. It calls a
 * procedure whose OUT values are copied into an array, batch-calls a logging procedure twice, and
 * then reads the log back.
 */
package com.qualatra.navicop.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.qualatra.navicop.stubs.StandInDatabase;

public class QueryRunnerTest {
	private static StandInDatabase db;

	@BeforeClass
	public static void startDatabase() throws Exception {
		db = StandInDatabase.start(0);
	}

	@AfterClass
	public static void stopDatabase() {
		db.stop();
	}

	private Connection connect() throws Exception {
		return DriverManager.getConnection(
				JdbcAdapter.buildOracleConnectionUrl("localhost", String.valueOf(db.getPort()), "GDB"), "gdb", "gdb");
	}

	@Test
	public void procedureWithOutParametersAndBatchCall() throws Exception {
		QueryRunner runner = new QueryRunner();
		final Object[] out = new Object[2];
		try (Connection conn = connect()) {
			// Node 77 is absent from RD_NODE, so DEFAULT_RULE_CHECK reports link 99 with flag 0;
			// the expected message assumes node 1 exists.
			runner.update(conn, "INSERT INTO RD_LINK(LINK_PID, S_NODE_PID, E_NODE_PID) VALUES(99, 1, 77)");
			runner.procedureExecute(conn, "call GLM_VALIDATION.DEFAULT_RULE_CHECK(?,?,?)", new Object[] { "QR" },
					(cs, in) -> {
						cs.setString(1, (String) in[0]);
						cs.registerOutParameter(2, Types.VARCHAR);
						cs.registerOutParameter(3, Types.INTEGER);
					}, out, (cs, result) -> {
						result[0] = cs.getString(2);
						result[1] = cs.getInt(3);
					});

			boolean done = runner.procedureBatchExecute(conn, "call NAVI_LOG.LOG_MSG(?,?,?,?,?)",
					new Object[] { "first", "second" }, (cs, in) -> {
						for (Object msg : in) {
							cs.setString(1, "QR");
							cs.setString(2, "INFO");
							cs.setString(3, (String) msg);
							cs.setString(4, "TEST");
							cs.setTimestamp(5, new Timestamp(0));
							cs.addBatch();
						}
					});

			assertTrue(done);
			// A count of two rows for task QR shows that both batched calls ran; descending order
			// puts "second" first.
			assertEquals(Integer.valueOf(2), runner.queryForInt(conn, "SELECT COUNT(1) FROM NAVI$LOG WHERE TASK_NAME=?", "QR"));
			assertEquals("second", runner.queryForString(conn,
					"SELECT MESSAGE FROM NAVI$LOG WHERE TASK_NAME=? ORDER BY MESSAGE DESC", "QR"));
		}
		assertEquals("links name missing nodes: RD_LINK=99 RD_NODE=77", out[0]);
		// Flag 0 means a missing node was found; 1 would mean none.
		assertEquals(0, out[1]);
	}
}
