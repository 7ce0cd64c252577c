package com.qualatra.navicop.check.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

import com.qualatra.navicop.stubs.StandInDatabase;

/**
 * The engine's jobs, each on a database and task of its own: a GDB check, a KDB check, the DMS
 * and agent entries, stopping a check, and the error paths of prepare and exec.
 */
public class EngineJobsTest extends EngineTestSupport {

	/** A road 11-12-13 and a link 14 that touches none of them. */
	private static MapData road() {
		// Link 14 shares no node with links 11 to 13, so it is the one component CONN51001 is
		// expected to write, as group 1 with ISMAINCONN 0.
		return new MapData().node(1, 116.000, 39.000).node(2, 116.001, 39.000).node(3, 116.002, 39.000)
				.node(4, 116.003, 39.000).node(5, 116.000, 39.010).node(6, 116.001, 39.010)
				.link(11, 1, 2).link(12, 2, 3).link(13, 3, 4).link(14, 5, 6);
	}

	@Test
	public void gdbCheckWritesConnectivityAndJavaRuleErrors() throws Exception {
		createGdb("JOB_GDB", road().sql("UPDATE RD_LINK SET IMI_CODE = 1 WHERE LINK_PID = 12"));

		String result = check("JOB_GDB", "JOB_GDB_T", "CONN51001,GLM28044,GLM90001");

		// Of the three requested rules only GLM90001 is named in the desc; the other two show up
		// as rows, errors and job states below.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<result><code>1</code><desc>pl/sql rules run: GLM90001</desc></result>", result);
		assertEquals(List.of("CONN51001|1|14|0"),
				rows("JOB_GDB", "SELECT RULEID, GROUPID, LINK_PID, ISMAINCONN FROM NI_CONN_CKRESULT"));
		assertEquals(List.of("物理连通性检查,\r\n分析:孤立网|RD_LINK=14"), errors("JOB_GDB", "JOB_GDB_T", "CONN51001"));
		assertEquals(List.of("属性为II的link，应做成CRFI|RD_LINK=12"), errors("JOB_GDB", "JOB_GDB_T", "GLM28044"));
		assertEquals("COMPLETE", jobStatus("JOB_GDB", "JOB_GDB_T", "CONN51001"));
		assertEquals("COMPLETE", jobStatus("JOB_GDB", "JOB_GDB_T", "GLM28044"));
		// After a successful run the task stays RUNNING; only the failed and stopped runs further
		// down turn it to ERROR.
		assertEquals(List.of("RUNNING"), rows("JOB_GDB", "SELECT STATUS FROM NAVI$TASK WHERE TASK_NAME='JOB_GDB_T'"));
	}

	@Test
	public void kdbCheckRunsThePlsqlRulesOnly() throws Exception {
		// The KDB database is built from its own sample script rather than from road(), and the
		// check is prepared with the rule set "ALL".
		db.create("KDB_JOB", "kdb", "kdb", StandInDatabase.ENGINE, StandInDatabase.KDB, "standin/sample-kdb.sql");
		NaviCopCheckMgr mgr = new NaviCopCheckMgr();

		assertEquals(CheckResultBuilder.STATE.ALL_SUCCESS,
				mgr.prepareKdbCheck("JOB_KDB_T", "ALL", 600, "kdb", "kdb", "localhost", port(), "KDB_JOB").getState());
		String result = mgr.execCheck();

		assertTrue(result, result.contains("<code>1</code><desc>pl/sql rules run: KDB90001</desc>"));
		assertEquals(List.of("RUNNING"), rows("KDB_JOB", "SELECT STATUS FROM NAVI$TASK WHERE TASK_NAME='JOB_KDB_T'"));
		// No NAVI$JOB rows are expected, since this check runs only PL/SQL rules.
		assertTrue(rows("KDB_JOB", "SELECT CODE FROM NAVI$JOB").isEmpty());
	}

	@Test
	public void dmsCheckWritesItsRunLog() throws Exception {
		createGdb("JOB_DMS", road());
		NaviCopCheckMgr mgr = new NaviCopCheckMgr();

		// The GDB connection comes first, then the KDB one, then the rules and 600; the result is
		// XML text rather than a result builder.
		String prepared = mgr.prepareDmsCheck("JOB_DMS_T", "gdb", "gdb", "localhost", port(), "JOB_DMS", "kdb", "kdb",
				"localhost", port(), "KDB", "CONN51001", 600);
		String result = mgr.execCheck();

		assertTrue(prepared, prepared.contains("<code>1</code><desc>环境检测成功</desc>"));
		assertTrue(result, result.contains("<code>1</code><desc>pl/sql rules run: none</desc>"));
		assertEquals(List.of("RD_LINK=14"), rows("JOB_DMS", "SELECT OBJECT_STR FROM NI_VAL_EXCEPTION"));
		List<String> log = rows("JOB_DMS", "SELECT LOG_TYPE, MESSAGE, MODULE FROM NAVI$LOG WHERE TASK_NAME='JOB_DMS_T'");
		assertTrue(log.contains("INFO|默认检查项执行成功|COP_JAVA_CHECK"));
		assertTrue(log.contains("INFO|CONN51001连通性规则执行成功|COP_JAVA_CHECK"));
	}

	@Test
	public void agentPoiCheckFindsTheKdbThroughTheParentVersion() throws Exception {
		createGdb("JOB_POI", road());
		NaviCopCheckMgr mgr = new NaviCopCheckMgr();

		String prepared = mgr.prepareAgentPoiCheck("GDB_V1", "dms", "dms", "localhost", port(), "DMS", "gdb", "gdb",
				"localhost", port(), "JOB_POI", "CONN51001", 600);
		String result = mgr.execCheck();

		assertTrue(prepared, prepared.contains("<code>1</code><desc>环境检测成功</desc>"));
		assertTrue(result, result.contains("<code>1</code>"));
		// Each exception row carries its rule id; one task exists before the failing prepare below
		// and still after it, so a refused prepare adds no task.
		assertEquals(List.of("CONN51001|RD_LINK=14"), rows("JOB_POI", "SELECT RULE_ID, OBJECT_STR FROM NI_VAL_EXCEPTION"));
		assertEquals(1, rows("JOB_POI", "SELECT TASK_NAME FROM NAVI$TASK").size());

		String unknown = new NaviCopCheckMgr().prepareAgentPoiCheck("NO_SUCH_VERSION", "dms", "dms", "localhost",
				port(), "DMS", "gdb", "gdb", "localhost", port(), "JOB_POI", "CONN51001", 600);
		assertTrue(unknown, unknown.contains("<code>0</code><desc>根据父版本号获取DMS数据库信息失败"));
		assertEquals(1, rows("JOB_POI", "SELECT TASK_NAME FROM NAVI$TASK").size());
		// release() ran to its end: the log appender it installed is gone
		assertFalse(Logger.getLogger("com.qualatra.navicop").getAllAppenders().hasMoreElements());
	}

	@Test
	public void stopCheckEndsARunningCheck() throws Exception {
		createGdb("JOB_STOP", road());
		NaviCopCheckMgr mgr = new NaviCopCheckMgr();
		mgr.prepareGdbCheck("JOB_STOP_T", "CONN51001,GLM28044", 600, "gdb", "gdb", "localhost", port(), "JOB_STOP",
				"kdb", "kdb", "localhost", port(), "KDB");
		final String[] result = new String[1];
		// execCheck runs on its own thread so that stopCheck can be called while it is busy; the
		// one-element array carries its result out of the lambda, and join makes it visible here.
		Thread exec = new Thread(() -> result[0] = mgr.execCheck());
		exec.start();
		// Polls at most 100 times, 50 ms apart, until a NAVI$JOB row shows the check has started a
		// job, so the stop reaches a running check.
		for (int i = 0; i < 100 && rows("JOB_STOP", "SELECT CODE FROM NAVI$JOB").isEmpty(); i++)
			Thread.sleep(50);

		String stopped = mgr.stopCheck();
		exec.join(30000);

		assertFalse(exec.isAlive());
		assertTrue(stopped, stopped.contains("<code>1</code><desc>pl/sql停止检查接口调用成功</desc>"));
		assertTrue(result[0], result[0].contains("<code>1</code><desc>用户请求终止检查任务</desc>"));
		assertEquals(List.of("ERROR|用户请求终止检查任务"),
				rows("JOB_STOP", "SELECT STATUS, MESSAGE FROM NAVI$TASK WHERE TASK_NAME='JOB_STOP_T'"));
		// The stop ended the run before GLM28044 wrote any error.
		assertTrue(rows("JOB_STOP", "SELECT RULE_ID FROM NI_VAL_EXCEPTION WHERE RULE_ID='GLM28044'").isEmpty());
	}

	@Test
	public void defaultCheckStopsAtALinkWithAMissingNode() throws Exception {
		// Link 14 now ends at node 99, which the map lacks; the default check stops there and
		// reports it with code 1, and no job or component rows follow.
		createGdb("JOB_PART", road().sql("UPDATE RD_LINK SET E_NODE_PID = 99 WHERE LINK_PID = 14"));

		String result = check("JOB_PART", "JOB_PART_T", "CONN51001");

		assertTrue(result, result.contains("<code>1</code><desc>links name missing nodes: RD_LINK=14 RD_NODE=99</desc>"));
		assertTrue(rows("JOB_PART", "SELECT CODE FROM NAVI$JOB").isEmpty());
		assertTrue(rows("JOB_PART", "SELECT RULEID FROM NI_CONN_CKRESULT").isEmpty());
	}

	@Test
	public void prepareRefusesATaskNameInUse() throws Exception {
		createGdb("JOB_TWICE", road());
		// The first run creates task JOB_TWICE_T and its one exception row; the second, with the
		// same name, is refused at prepare and adds nothing.
		check("JOB_TWICE", "JOB_TWICE_T", "CONN51001");

		String again = check("JOB_TWICE", "JOB_TWICE_T", "CONN51001");

		assertTrue(again, again.contains("<code>0</code><desc>task JOB_TWICE_T already exists</desc>"));
		assertEquals(1, rows("JOB_TWICE", "SELECT OBJECT_STR FROM NI_VAL_EXCEPTION").size());
	}

	@Test
	public void ruleRegistryWithAnUnknownDependencyFailsTheCheck() throws Exception {
		// Only CONN51001 is requested, yet GLM28044's unknown dependency still fails rule
		// resolution, marking the task ERROR before any job starts.
		createGdb("JOB_DEPS", road().sql("UPDATE NI_VAL_RULE SET DEPENDS = 'NO_SUCH_RULE' WHERE RULE_ID = 'GLM28044'"));

		String result = check("JOB_DEPS", "JOB_DEPS_T", "CONN51001");

		assertTrue(result, result.contains("<code>0</code><desc>检查规则解析失败:CONN51001</desc>"));
		assertEquals(List.of("ERROR|检查规则解析失败:CONN51001"),
				rows("JOB_DEPS", "SELECT STATUS, MESSAGE FROM NAVI$TASK WHERE TASK_NAME='JOB_DEPS_T'"));
		assertTrue(rows("JOB_DEPS", "SELECT CODE FROM NAVI$JOB").isEmpty());
	}
}
