package com.qualatra.navicop.check.engine;

import org.junit.Test;

/**
 * Lane rules through the engine: the detailed-lane length rules (GLM32009-32013, 32030, 32031,
 * 32037), the empty lane of a lane connexity (GLM19020) and the via links of lane connexities
 * (GLM19006) and of detailed-lane topologies (GLM32113). One run on faulty data, one on the same
 * data mended.
 */
public class LaneRulesTest extends EngineTestSupport {

	/**
	 * One comma-separated list with no spaces, because soundLanesAreNot splits it on ",".
	 */
	private static final String RULES = "GLM32009,GLM32010,GLM32011,GLM32012,GLM32013,GLM32030,GLM32031,GLM32037,"
			+ "GLM19020,GLM19006,GLM32113";

	/**
	 * Link 1 (running north shortSpan degrees) carries lanes of types 4, 8, 4096, 8192 and a
	 * transition area; the two-way chain 2-3 (longSpan degrees each) carries compound, forming and
	 * forming-ending lanes. At node 12 link 21 enters and link 22 leaves: one-node cross 51,
	 * connexity 31 with topology 41, and the detailed-lane topology 61. Faulty: topology 41 uses
	 * only the first of its 2 lanes, and 41 and 61 have a via link; the compound-lane chain 7-8 (8
	 * drawn toward 7, 333 m each) has side link 9 at 7.
	 */
	private static MapData lanes(boolean faulty, double shortSpan, double longSpan) {
		// Spans are degrees of latitude: 0.0001 is about 11 m, 0.0018 about 200 m, 0.01 about 1110
		// m and 0.003 about 333 m. The chain 2-3 spans 2 * longSpan.
		MapData data = new MapData().node(1, 116.0, 39.0).node(2, 116.0, 39.0 + shortSpan)
				.node(3, 116.01, 39.0).node(4, 116.01, 39.0 + longSpan).node(5, 116.01, 39.0 + 2 * longSpan)
				.node(11, 116.02, 39.0).node(12, 116.021, 39.0).node(13, 116.022, 39.0)
				.link(1, 1, 2).link(2, 3, 4).link(3, 4, 5).link(21, 11, 12).link(22, 12, 13)
				.row("RD_LANE", "LANE_PID", 101, "LINK_PID", 1, "LANE_TYPE", 4, "TRANSITION_AREA", 2)
				.row("RD_LANE", "LANE_PID", 102, "LINK_PID", 1, "LANE_TYPE", 8)
				.row("RD_LANE", "LANE_PID", 103, "LINK_PID", 1, "LANE_TYPE", 4096)
				.row("RD_LANE", "LANE_PID", 104, "LINK_PID", 1, "LANE_TYPE", 8192);
		// Lane pids are 100 * link + 1 and + 2, so links 2 and 3 get 201, 202, 301 and 302.
		for (int link = 2; link <= 3; link++)
			data.row("RD_LANE", "LANE_PID", 100 * link + 1, "LINK_PID", link, "LANE_TYPE", 2, "LANE_FORMING", 1)
					.row("RD_LANE", "LANE_PID", 100 * link + 2, "LINK_PID", link, "LANE_FORMING", 3);
		// LANE_NUM is 2. The faulty IN_LANE_INFO 0x8000 sets only the highest of 16 bits; the
		// sound 0xC000 sets the two highest, matching "only the first of its 2 lanes" against
		// both.
		data.row("RD_CROSS", "PID", 51, "TYPE", 1).row("RD_CROSS_NODE", "PID", 51, "NODE_PID", 12, "IS_MAIN", 1)
				.row("RD_LANE_CONNEXITY", "PID", 31, "IN_LINK_PID", 21, "NODE_PID", 12, "LANE_NUM", 2)
				.row("RD_LANE_TOPOLOGY", "TOPOLOGY_ID", 41, "CONNEXITY_PID", 31, "OUT_LINK_PID", 22,
						"IN_LANE_INFO", faulty ? 0x8000 : 0xC000, "RELATIONSHIP_TYPE", 1)
				.row("RD_LANE", "LANE_PID", 401, "LINK_PID", 21).row("RD_LANE", "LANE_PID", 402, "LINK_PID", 22)
				.row("RD_LANE_TOPO_DETAIL", "TOPO_ID", 61, "IN_LANE_PID", 401, "OUT_LANE_PID", 402, "IN_LINK_PID", 21,
						"OUT_LINK_PID", 22, "NODE_PID", 12);
		// Faulty-only rows: the side link 9 at node 7 gives the fork GLM32011 reports on link 8,
		// and the two via rows give the GLM19006 and GLM32113 reports.
		if (faulty)
			data.node(6, 116.03, 39.0).node(7, 116.03, 39.003).node(8, 116.03, 39.006).node(9, 116.031, 39.003)
					.link(7, 6, 7).link(8, 8, 7).link(9, 7, 9)
					.row("RD_LANE", "LANE_PID", 701, "LINK_PID", 7, "LANE_TYPE", 2)
					.row("RD_LANE", "LANE_PID", 801, "LINK_PID", 8, "LANE_TYPE", 2)
					.row("RD_LANE_VIA", "TOPOLOGY_ID", 41, "GROUP_ID", 1, "LINK_PID", 22, "SEQ_NUM", 1)
					.row("RD_LANE_TOPO_VIA", "TOPO_ID", 61, "LANE_PID", 402, "VIA_LINK_PID", 22, "GROUP_ID", 1, "SEQ_NUM", 1);
		return data;
	}

	@Test
	public void faultyLanesAreReported() throws Exception {
		// link 1: 11 m; links 2 and 3: 1110 m each, a chain of 2220 m
		createGdb("L10_LANES", lanes(true, 0.0001, 0.01));

		// The XML result is not read; every assertion queries NI_VAL_EXCEPTION and NAVI$JOB.
		check("L10_LANES", "L10_LANES_T", RULES);

		assertRule("L10_LANES", "L10_LANES_T", "GLM32009", "加速车道的长度小于80米或大于550米，请修改!|RD_LINK=1");
		assertRule("L10_LANES", "L10_LANES_T", "GLM32010", "减速车道的长度小于100米或大于1000米，请修改!|RD_LINK=1");
		assertRule("L10_LANES", "L10_LANES_T", "GLM32012", "中央转向车道长度小于40米，请修改！|RD_LINK=1");
		assertRule("L10_LANES", "L10_LANES_T", "GLM32013", "转向车道长度小于15米，请修改！|RD_LINK=1");
		assertRule("L10_LANES", "L10_LANES_T", "GLM32037", "交换区域的长度小于40米或大于550米|RD_LINK=1");

		// Link 2 sorts before link 8 because the rows are ordered by object string.
		assertRule("L10_LANES", "L10_LANES_T", "GLM32011", "复合车道长度大于1000米，请修改！|RD_LINK=2",
				"复合车道属性Link串出现分叉|RD_LINK=8");
		assertRule("L10_LANES", "L10_LANES_T", "GLM32030", "车道形成大于1050米，请修改！|RD_LINK=2");
		assertRule("L10_LANES", "L10_LANES_T", "GLM32031", "车道形成&结束大于2100米，请修改！|RD_LINK=2");

		assertRule("L10_LANES", "L10_LANES_T", "GLM19020", "空车道错误|RD_LANE=31");
		assertRule("L10_LANES", "L10_LANES_T", "GLM19006",
				"1个Node点组成的路口车信不能含有经过线|RD_LANE_CONNEXITY=31,RD_LANE_TOPOLOGY=41");
		assertRule("L10_LANES", "L10_LANES_T", "GLM32113", "1个Node点组成的车道连通关系不能含有经过线|RD_LINK=21,RD_LINK=22");
	}

	@Test
	public void soundLanesAreNot() throws Exception {
		// link 1: 200 m; links 2 and 3: 333 m each, a chain of 666 m
		createGdb("L10_LANES_OK", lanes(false, 0.0018, 0.003));

		check("L10_LANES_OK", "L10_LANES_OK_T", RULES);

		// Every selected rule must write nothing and still end COMPLETE.
		for (String rule : RULES.split(","))
			assertRule("L10_LANES_OK", "L10_LANES_OK_T", rule);
	}
}
