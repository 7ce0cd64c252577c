package com.qualatra.navicop.check.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connectivity rules through the engine: one GDB check with all of them selected on a road
 * whose dead-end tails each carry what some rule cuts, one on the same road without the cuts.
 * Each rule's test reads, in both, the components it wrote to NI_CONN_CKRESULT, the errors
 * CHECK_CONN_RES_TRANSFER.ADAPTER_RUN made of them for the task, and its NAVI$JOB state.
 */
public class ConnRulesTest extends EngineTestSupport {
	private static final String CUT = "C7_CONN_CUT", WHOLE = "C7_CONN_WHOLE";
	/** Analyses: the one-way link 131 can be entered but not left; link 141 lies apart; the cuts. */
	private static final String ONE_WAY = "可进不可出|131", APART = "孤立网|141", FORBIDDEN = "孤立网;\r\n禁止穿行[51]|52",
			CLOSED = "孤立网;\r\n施工中不开放[71]|72", GATE = "孤立网;\r\n大门限行[112:111];大门限行[111:112]|112";

	/**
	 * Main road 11-14 over nodes 1..5, west to east. Tail t (2..11) leaves main node t % 5 + 1
	 * (north for t <= 6, south after) by link t1 and goes on by link t2. With cut: t1 is a
	 * regional road (2), a POI connection (3), of kind 8 (4), closed to through traffic (5), not
	 * verified (6), closed for construction (7), a bus lane (8), of function class 2 (9), of route
	 * adoption 4 (10), a gate stands between 111 and 112 (11), link 131 leaves node 5 one way and
	 * link 141 lies apart. Without: only the POI connection stays, with link 32 of kind 10 beyond
	 * it, and 13 -> 14 has a timed turn restriction.
	 */
	private static MapData road(boolean cut) {
		MapData d = new MapData().node(6, 116.005, 39.000).node(141, 116.010, 39.010).node(142, 116.011, 39.010);
		for (int n = 1; n <= 5; n++)
			d.node(n, 115.999 + 0.001 * n, 39.000);
		// In the cut road, 131 is one way out of node 5 and 141 starts at its own node 141. In the
		// whole road, 131 runs both ways and 141 hangs off node 6, so both join the main road.
		d.link(11, 1, 2).link(12, 2, 3).link(13, 3, 4).link(14, 4, 5).link(131, 5, 6, "DIRECT", cut ? 2 : 1)
				.link(141, cut ? 141 : 6, 142).forms(31, 53);
		for (int t = 2; t <= 11; t++) {
			// Tails t and t + 5 land on the same main node (2 and 7 both on node 3). The first
			// five tails therefore go north and the rest south, so no two tail nodes coincide.
			// Tail t uses numbers t*10+1 and t*10+2 for its nodes and links, so tail 11 is
			// 111-112.
			int m = t % 5 + 1;
			double dy = t <= 6 ? 0.001 : -0.001;
			d.node(t * 10 + 1, 115.999 + 0.001 * m, 39.000 + dy).node(t * 10 + 2, 115.999 + 0.001 * m, 39.000 + 2 * dy)
					.link(t * 10 + 1, m, t * 10 + 1).link(t * 10 + 2, t * 10 + 1, t * 10 + 2);
		}
		if (!cut)
			return d.sql("UPDATE RD_LINK SET KIND = 10 WHERE LINK_PID = 32")
					.row("RD_RESTRICTION", "PID", 1, "IN_LINK_PID", 13, "NODE_PID", 4)
					.row("RD_RESTRICTION_DETAIL", "DETAIL_ID", 1, "RESTRIC_PID", 1, "OUT_LINK_PID", 14, "RELATIONSHIP_TYPE", 1)
					.row("RD_RESTRICTION_CONDITION", "DETAIL_ID", 1, "TIME_DOMAIN", "[(h7m0)(h9m0)]");
		return d.forms(21, 52).forms(81, 22).sql("UPDATE RD_LINK SET KIND = 8 WHERE LINK_PID = 41")
				.row("RD_LINK_LIMIT", "LINK_PID", 51, "TYPE", 3, "LIMIT_DIR", 1)
				.sql("UPDATE RD_LINK SET DEVELOP_STATE = 2 WHERE LINK_PID = 61")
				.row("RD_LINK_LIMIT", "LINK_PID", 71, "TYPE", 4, "LIMIT_DIR", 1)
				.sql("UPDATE RD_LINK SET FUNCTION_CLASS = 2 WHERE LINK_PID = 91")
				.sql("UPDATE RD_LINK SET ROUTE_ADOPT = 4 WHERE LINK_PID = 101")
				.row("RD_GATE", "PID", 1, "IN_LINK_PID", 111, "NODE_PID", 111, "OUT_LINK_PID", 112, "DIR", 2);
	}

	@BeforeClass
	public static void checkBothRoads() throws Exception {
		for (String sid : List.of(CUT, WHOLE)) {
			createGdb(sid, road(sid.equals(CUT)));
			// All fifteen rules run in this one check per road. The tests never check again and
			// only read what this run left, so their order does not matter.
			String result = check(sid, sid + "_T", "CONN51001,CONN51002,CONN51003,CONN51004,CONN51005,CONN51006,"
					+ "CONN51007,CONN51008,CONN51009,CONN51010,CONN51011,CONN51012,CONN51013,CONN51014,CONN51015");
			assertTrue(result, result.contains("<code>1</code>"));
		}
	}

	/**
	 * The rule's components on the cut road, in group order, each "analysis|link" under the
	 * rule's check text; none on the whole road; COMPLETE in both.
	 */
	private static void assertIslands(String rule, String check, String... islands) throws SQLException {
		// For example, island "孤立网|22" as the first group gives the row "CONN51002|1|22|0" and the
		// error "<check>,\r\n分析:孤立网|RD_LINK=22". ISMAINCONN is always expected to be 0.
		List<String> groups = new ArrayList<String>(), errors = new ArrayList<String>();
		for (int g = 0; g < islands.length; g++) {
			// split takes a regex, so the bar is escaped. No analysis holds a bar, so island[1] is
			// the link.
			String[] island = islands[g].split("\\|");
			groups.add(rule + "|" + (g + 1) + "|" + island[1] + "|0");
			errors.add(check + ",\r\n分析:" + island[0] + "|RD_LINK=" + island[1]);
		}
		String written = "SELECT RULEID, GROUPID, LINK_PID, ISMAINCONN FROM NI_CONN_CKRESULT WHERE RULEID=? ORDER BY GROUPID";
		assertEquals(groups, rows(CUT, written, rule));
		List<String> wrote = errors(CUT, CUT + "_T", rule);
		// Errors are compared as sorted lists, while component rows are compared in GROUPID order.
		Collections.sort(errors);
		Collections.sort(wrote);
		assertEquals(errors, wrote);
		assertEquals(List.of(), rows(WHOLE, written, rule));
		assertEquals(List.of(), errors(WHOLE, WHOLE + "_T", rule));
		assertEquals("COMPLETE", jobStatus(CUT, CUT + "_T", rule));
		assertEquals("COMPLETE", jobStatus(WHOLE, WHOLE + "_T", rule));
	}

	@Test
	public void phyConnNoFilterRule() throws Exception {
		assertIslands("CONN51001", "物理连通性检查", APART);
	}

	@Test
	public void regionalLinkConnRule() throws Exception {
		assertIslands("CONN51002", "区域内道路属性物理连通性检查", "孤立网|22", APART);
	}

	/** On the whole road the island beyond the POI connection is of kind 10 only: dropped. */
	@Test
	public void poiJoinLinkConnRule() throws Exception {
		assertIslands("CONN51003", "POI连接路物理连通性检查", "孤立网|32", APART);
	}

	@Test
	public void devStateLinkConnRule() throws Exception {
		assertIslands("CONN51004", "开发状态物理连通性检查", "孤立网|62", APART);
	}

	/** Three passes; the later ones find only 141 again, and repeated components are deleted. */
	@Test
	public void forbidPassConnRule() throws Exception {
		assertIslands("CONN51005", "禁止穿行物理连通性检查(时间段或永久,车辆限制或穿行限制)", "孤立网|52", APART);
	}

	/** Ranks grow from {1,2}; kind 8 is cut until the last pass, which repeats 141 only. */
	@Test
	public void roadRankConnRule() throws Exception {
		assertIslands("CONN51006", "道路等级为:{2, 6, 4, 1, 3, 7}的物理连通性检查", "孤立网|42", APART);
	}

	/** Walking links are cut too (none here). */
	@Test
	public void closedLinkDirConnRule() throws Exception {
		assertIslands("CONN51007", "施工道路逻辑连通性检查", ONE_WAY, CLOSED, APART);
	}

	@Test
	public void busLanesDirConnRule() throws Exception {
		assertIslands("CONN51008", "公交专用道逻辑浮岛连通性检查", ONE_WAY, "孤立网;\r\n公交专用道[81]|82", APART);
	}

	/** FC levels grow from {1}; the later passes repeat the same components, deleted. */
	@Test
	public void fcLinkDirConnRule() throws Exception {
		assertIslands("CONN51009", "FC等级为{1}的逻辑连通性检查", ONE_WAY, FORBIDDEN, CLOSED, "孤立网|92", GATE, APART);
	}

	/** 52 is cut by the rule's own forbid-pass settings, whatever CONN51005 left on the shared filter. */
	@Test
	public void devStateLinkDirConnRule() throws Exception {
		assertIslands("CONN51010", "忽略开发状态为未验证的LINK,考虑交限,禁止穿行等条件下,FC等级为{1}的LINK有向连通性", ONE_WAY,
				FORBIDDEN, "孤立网;\r\n开发状态为未验证[61]|62", CLOSED, "孤立网|92", GATE, APART);
	}

	/** The second pass, without forbid-pass, repeats 72 and 141 only, deleted. */
	@Test
	public void compDirConnRule() throws Exception {
		assertIslands("CONN51011", "禁止穿行,路口永久交限,线线永久交限,点障碍物,施工中不开放条件下的逻辑连通性检查", ONE_WAY, FORBIDDEN,
				CLOSED, APART);
	}

	/** Only the island behind the gate: components without a gate link are dropped. */
	@Test
	public void regionForbidDirConnRule() throws Exception {
		assertIslands("CONN51012", "点障碍物,线线交限,路口交限,施工中不开放,车辆类型禁行,大门条件下的封闭区域禁止穿行检查", GATE);
	}

	/** The pass ban on 51 does not cut. */
	@Test
	public void exTmLimitClosedDirConnRule() throws Exception {
		assertIslands("CONN51013", "忽略时间段交限和所有施工中不开放LINK,检查有向连通性", ONE_WAY, CLOSED, GATE, APART);
	}

	/** As CONN51013, and the pass ban on 51 cuts, whatever CONN51005 left on the shared filter. */
	@Test
	public void exTmLimitClosedTtDirConnRule() throws Exception {
		assertIslands("CONN51014", "忽略时间段交限,禁止穿行,所有施工中不开放LINK,检查有向连通性", ONE_WAY, FORBIDDEN, CLOSED, GATE,
				APART);
	}

	/** Route adoption grows from {5}; the later passes repeat the same components, deleted. */
	@Test
	public void routeAdoptDirConnRule() throws Exception {
		assertIslands("CONN51015", "路径采纳为[广域图间]的逻辑连通性检查", ONE_WAY, CLOSED, "孤立网|102", APART);
	}
}
