package com.qualatra.navicop.check.engine;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The link and road rules GLM01275, GLM01353, GLM01355, GLM01384, GLM01406 and GLM01441, each on
 * a small place of its own in one data set, in one engine run per data set.
 */
public class LinkConnectRoadRulesTest extends EngineTestSupport {

	private static final String RULES = "GLM01275,GLM01353,GLM01355,GLM01384,GLM01406,GLM01441";

	/**
	 * good changes only the fault of each place. Everything else is identical, so a report on good
	 * data comes from that one difference.
	 */
	private static MapData data(boolean good) {
		MapData d = new MapData();
		// GLM01353: cross 1 of nodes 1 (main) and 2 with inner link 11, road 12-11-13 of FC 3
		d.node(1, 116.000, 39.000).node(2, 116.0003, 39.000).node(3, 115.999, 39.000).node(4, 116.0013, 39.000)
				.link(11, 1, 2, "FUNCTION_CLASS", good ? 3 : 4).link(12, 3, 1, "FUNCTION_CLASS", 3)
				.link(13, 2, 4, "FUNCTION_CLASS", 3).row("RD_CROSS", "PID", 1, "TYPE", 1, "SIGNAL", 0, "ELECTROEYE", 0)
				.row("RD_CROSS_NODE", "PID", 1, "NODE_PID", 1, "IS_MAIN", 1)
				.row("RD_CROSS_NODE", "PID", 1, "NODE_PID", 2, "IS_MAIN", 0).row("RD_CROSS_LINK", "PID", 1, "LINK_PID", 11);
		// GLM01355, GLM01406: branches 1 (3D 80000001) and 2 (80000003) from 31 straight on to 32 at
		// node 22, no cross near; when good, they have no U-turn pattern
		d.node(21, 116.000, 39.010).node(22, 116.0006, 39.010).node(23, 116.00095, 39.010).node(24, 116.00124, 39.010)
				.node(25, 116.0025, 39.010).node(26, 116.00124, 39.011).link(31, 21, 22).link(32, 22, 23).link(33, 23, 24)
				.link(34, 24, 25).link(35, 24, 26);
		// Bad pattern codes are "8000000" + (2b - 1): branch 1 gets "80000001" and branch 2 gets
		// "80000003". Good data uses "80000000" for both.
		for (int b = 1; b <= 2; b++)
			d.row("RD_BRANCH", "BRANCH_PID", b, "IN_LINK_PID", 31, "NODE_PID", 22, "OUT_LINK_PID", 32, "RELATIONSHIP_TYPE", 1)
					.row("RD_BRANCH_DETAIL", "DETAIL_ID", b, "BRANCH_PID", b, "BRANCH_TYPE", 3, "PATTERN_CODE",
							good ? "80000000" : "8000000" + (2 * b - 1));
		// GLM01355, GLM01406: U-turn branches 3 (80000001) and 4 (80000003) at cross 3 (nodes 91, 92,
		// inner link 103): from 101 (east, into 91) via 103 onto 104 (west, away from 92, which 105 enters)
		d.node(90, 116.000, 39.0503).node(91, 116.0006, 39.0503).node(94, 116.0012, 39.050).node(92, 116.0006, 39.050)
				.node(95, 116.000, 39.050).link(101, 90, 91, "DIRECT", 2).link(103, 91, 92, "DIRECT", 2).link(105, 94, 92, "DIRECT", 2)
				.link(104, 92, 95, "DIRECT", 2).row("RD_CROSS", "PID", 3, "TYPE", 1, "SIGNAL", 0, "ELECTROEYE", 0)
				.row("RD_CROSS_NODE", "PID", 3, "NODE_PID", 91, "IS_MAIN", 1)
				.row("RD_CROSS_NODE", "PID", 3, "NODE_PID", 92, "IS_MAIN", 0).row("RD_CROSS_LINK", "PID", 3, "LINK_PID", 103);
		// Here b = 3 and 4 give "80000001" and "80000003" in both runs. These branches meet cross
		// 3 through via 103, so they must stay unreported even on bad data.
		for (int b = 3; b <= 4; b++)
			d.row("RD_BRANCH", "BRANCH_PID", b, "IN_LINK_PID", 101, "NODE_PID", 91, "OUT_LINK_PID", 104, "RELATIONSHIP_TYPE", 2)
					.row("RD_BRANCH_VIA", "BRANCH_PID", b, "LINK_PID", 103, "GROUP_ID", 1, "SEQ_NUM", 1)
					.row("RD_BRANCH_DETAIL", "DETAIL_ID", b, "BRANCH_PID", b, "BRANCH_TYPE", 3, "PATTERN_CODE", "8000000" + (2 * b - 5));
		// GLM01384: one-way carriageways 41-42-43 (east) and 46-45-44 (west), connector 55 between 42 and 45
		d.node(41, 116.000, 39.020).node(42, 116.001, 39.020).node(43, 116.002, 39.020).node(44, 116.000, 39.0203)
				.node(45, 116.001, 39.0203).node(46, 116.002, 39.0203).link(51, 41, 42, "DIRECT", 2).link(52, 42, 43, "DIRECT", 2)
				.link(53, 46, 45, "DIRECT", 2).link(54, 45, 44, "DIRECT", 2).link(55, 42, 45)
				.forms(51, 1).forms(52, 1).forms(53, 1).forms(54, 1);
		// Connector 55 carries form 35 only on good data; on bad data it has no form row at all.
		if (good)
			d.forms(55, 35);
		// GLM01275: one-way connector 61 (form 34) from side road 62-63 (form 34) at 51 to main road 64-65 at 52
		d.node(50, 116.000, 39.030).node(51, 116.001, 39.030).node(53, 116.002, 39.030).node(54, 116.000, 39.0303)
				.node(52, 116.0015, 39.0303).node(55, 116.003, 39.0303).link(61, 51, 52, "DIRECT", 2).link(62, 50, 51)
				.link(63, 51, 53).link(64, 54, 52).link(65, 52, 55).forms(61, good ? new int[] { 34, 39 } : new int[] { 34 })
				.forms(62, 34).forms(63, 34);
		// GLM01441: at node 71, IC ramp 81 in, SAPA 82 out to expressway 84, two-way SAPA 83
		d.node(70, 116.000, 39.040).node(71, 116.001, 39.040).node(72, 116.002, 39.040).node(73, 116.001, 39.041)
				.node(74, 116.003, 39.040).link(81, 70, 71, "DIRECT", 2).link(82, 71, 72, "DIRECT", 2).link(83, 71, 73)
				.link(84, 72, 74, "DIRECT", 2, "KIND", 1).forms(81, 12).forms(83, 11).forms(84, 14)
				.forms(82, good ? new int[] { 10, 12, 15 } : new int[] { 10 });
		return d;
	}

	@Test
	public void linkConnectRoadRulesReport() throws Exception {
		createGdb("R11_LINK", data(false));

		check("R11_LINK", "R11_LINK_T", RULES);

		// GLM01275: connector 61 between two form-34 links at 51 lacks form 39
		assertEquals(List.of("检查对象的道路连接路属性应“主辅路出入口”属性|RD_LINK=61,RD_NODE=51"),
				errors("R11_LINK", "R11_LINK_T", "GLM01275"));
		assertEquals("COMPLETE", jobStatus("R11_LINK", "R11_LINK_T", "GLM01275"));
		// GLM01353: inner link 11 of FC 4 where the joining road is FC 3 (severity 2)
		assertEquals(List.of("确认交叉口linkFC|RD_CROSS=1|2"), rows("R11_LINK",
				"SELECT MESSAGE, OBJECT_STR, SEVERITY FROM NI_VAL_EXCEPTION WHERE TASK_NAME='R11_LINK_T' AND RULE_ID='GLM01353'"));
		assertEquals("COMPLETE", jobStatus("R11_LINK", "R11_LINK_T", "GLM01353"));
		// GLM01355: no cross reached ahead of 31 and back from 32; 101 and 104 meet at cross 3
		assertEquals(List.of("多余制作了3D号80000001|RD_BRANCH=1"), errors("R11_LINK", "R11_LINK_T", "GLM01355"));
		assertEquals("COMPLETE", jobStatus("R11_LINK", "R11_LINK_T", "GLM01355"));
		// GLM01384: H-shaped connector 55 without form 35
		assertEquals(List.of("Link或Link组应具有“调头口”属性|RD_LINK=55"), errors("R11_LINK", "R11_LINK_T", "GLM01384"));
		assertEquals("COMPLETE", jobStatus("R11_LINK", "R11_LINK_T", "GLM01384"));
		// GLM01406: no cross within 60 m ahead of 31
		assertEquals(List.of("模式图的进入线前方60米内不存在复合路口|RD_BRANCH=2"), errors("R11_LINK", "R11_LINK_T", "GLM01406"));
		assertEquals("COMPLETE", jobStatus("R11_LINK", "R11_LINK_T", "GLM01406"));
		// GLM01441: SAPA 82 lacks the IC form and form 15
		assertEquals(List.of("SAPA与ICJCT匝道连接的路链，属性不连续|RD_NODE=71,RD_LINK=81,RD_LINK=82,RD_LINK=83"),
				errors("R11_LINK", "R11_LINK_T", "GLM01441"));
		assertEquals("COMPLETE", jobStatus("R11_LINK", "R11_LINK_T", "GLM01441"));
	}

	@Test
	public void linkConnectRoadRulesQuietOnGoodData() throws Exception {
		createGdb("R11_LINK_OK", data(true));

		check("R11_LINK_OK", "R11_LINK_OK_T", RULES);

		// The rule name is the assertion message, so a failure names the rule.
		for (String rule : RULES.split(",")) {
			assertEquals(rule, List.of(), errors("R11_LINK_OK", "R11_LINK_OK_T", rule));
			assertEquals(rule, "COMPLETE", jobStatus("R11_LINK_OK", "R11_LINK_OK_T", rule));
		}
	}
}
