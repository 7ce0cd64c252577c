package com.qualatra.navicop.check.engine;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Turn, crossing, restriction and guidance rules. One map of small sites 0.01 degree apart (a
 * node's site is its pid / 100), one site per rule or pair of rules, is checked twice with all
 * the rules selected: as drawn, where every site has the fault its rule reports, and corrected,
 * where no rule may report.
 */
public class T9TurnRestrictionGuidanceRulesTest extends EngineTestSupport {
	private static final String BAD = "T9_BAD", BAD_TASK = "T9_BAD_T", GOOD = "T9_GOOD", GOOD_TASK = "T9_GOOD_T";

	/**
	 * JUnit runs this once, after the inherited startStandIn. Both maps are built and checked
	 * before any test, and the tests only read the stored results.
	 */
	@BeforeClass
	public static void checkBothMaps() throws Exception {
		// All eleven rules run on both maps, so a site must not trip any rule other than its own,
		// or that rule's exact list fails.
		String rules = "GLM08030,GLM08054,GLM01389,GLM08032,GLMCROSSLINKNAME,GLM08049,GLM08017,GLM01286,GLM01291,GLM18014,GLM09013";
		createGdb(BAD, map(true));
		check(BAD, BAD_TASK, rules);
		createGdb(GOOD, map(false));
		check(GOOD, GOOD_TASK, rules);
	}

	private static MapData map(boolean bad) {
		MapData d = new MapData();
		// Right-turn connector 112 (form 37) from entry 111 (northbound) to a left exit 113 and a
		// right exit 114: the left turn must be restricted; corrected: it is.
		nodes(d, 101, 0, -1, 102, 0, 0, 103, 1, 1, 104, 0, 1, 105, 2, 1);
		d.link(111, 101, 102, "DIRECT", 2).link(112, 102, 103, "DIRECT", 2).forms(112, 37)
				.link(113, 103, 104, "DIRECT", 2).link(114, 103, 105, "DIRECT", 2);
		// Left-turn connector 212 (form 38): the right turn to 214 must be restricted; corrected: it is.
		nodes(d, 201, 0, -1, 202, 0, 0, 203, -1, 1, 204, -2, 1, 205, 0, 1);
		d.link(211, 201, 202, "DIRECT", 2).link(212, 202, 203, "DIRECT", 2).forms(212, 38)
				.link(213, 203, 204, "DIRECT", 2).link(214, 203, 205, "DIRECT", 2);
		if (!bad) {
			// Restriction 120 gets detail 121 and restriction 220 gets detail 221.
			restriction(d, 120, 112, 103, 113);
			restriction(d, 220, 212, 203, 214);
		}
		// U-turn 315 (form 35) from westbound 311-312 to eastbound 313-314, all FC 5, with a
		// no-U-turn restriction 311 -> 314; corrected: the U-turn FC 5, the restriction for trucks only.
		nodes(d, 301, 2, .5, 302, 1, .5, 303, 0, .5, 304, 0, 0, 305, 1, 0, 306, 2, 0);
		for (long[] l : new long[][] { { 311, 301, 302 }, { 312, 302, 303 }, { 313, 304, 305 }, { 314, 305, 306 } })
			d.link(l[0], l[1], l[2], "DIRECT", 2, "FUNCTION_CLASS", 5);
		// Only the FC of 315 differs between runs. Restriction 320 is present in both, so its
		// detail is 321.
		d.link(315, 302, 305, "DIRECT", 2, "FUNCTION_CLASS", bad ? 4 : 5).forms(315, 35);
		restriction(d, 320, 311, 302, 314);
		if (!bad)
			d.row("RD_RESTRICTION_CONDITION", "DETAIL_ID", 321, "VEHICLE", 4);
		// Cross 400 (nodes 402, 403, inner link 412) on the two-way road 411-412-413; from the west
		// the main road enters at 402 (414) and leaves (415), the side road (kind 9, form 34) enters
		// at 403 (416) and leaves (417). Only the main road restricts; corrected: both restrict both.
		nodes(d, 401, 0, -1, 402, 0, 0, 403, 0, .3, 404, 0, 1.3, 405, -1, -.05, 406, -1, .05, 407, -1, .25, 408, -1, .35);
		d.link(411, 401, 402).link(412, 402, 403).link(413, 403, 404).link(414, 405, 402, "DIRECT", 2)
				.link(415, 402, 406, "DIRECT", 2).link(416, 407, 403, "DIRECT", 2, "KIND", 9)
				.link(417, 403, 408, "DIRECT", 2, "KIND", 9).forms(416, 34).forms(417, 34);
		cross(d, 400, null, 402, 403, 412);
		// On the bad map the main road restricts only 415. The good map adds 417 and the side-road
		// restriction 430.
		restriction(d, 420, 414, 402, bad ? new long[] { 415 } : new long[] { 415, 417 });
		if (!bad)
			restriction(d, 430, 416, 403, 415, 417);
		// Type-1 cross 500 (nodes 502, 503, inner link 512): a restriction and a voice guide from 511
		// to 513, which runs toward the cross, so no path; corrected: 513 leaves the cross.
		nodes(d, 501, 0, 0, 502, 1, 0, 503, 1.3, 0, 504, 2.3, 0);
		// DIRECT 3 on bad data versus 2 on good is the only change at this site.
		d.link(511, 501, 502, "DIRECT", 2).link(512, 502, 503).link(513, 503, 504, "DIRECT", bad ? 3 : 2);
		cross(d, 500, 1, 502, 503, 512);
		// Restriction 520 gets detail 521, the id the GLM08049 message names.
		restriction(d, 520, 511, 502, 513);
		d.row("RD_VOICEGUIDE", "PID", 530, "IN_LINK_PID", 511, "NODE_PID", 502)
				.row("RD_VOICEGUIDE_DETAIL", "DETAIL_ID", 531, "VOICEGUIDE_PID", 530, "OUT_LINK_PID", 513, "RELATIONSHIP_TYPE", 1);
		// Cross 600 (inner link 612) on a straight road whose outer links 611 and 613 are named 长安街
		// (group 100); the inner link has no name; corrected: it has.
		nodes(d, 601, 0, 0, 602, 1, 0, 603, 1.3, 0, 604, 2.3, 0);
		d.link(611, 601, 602).link(612, 602, 603).link(613, 603, 604);
		cross(d, 600, null, 602, 603, 612);
		// The inner link 612 gets the group-100 name only on the good map.
		for (long link : bad ? new long[] { 611, 613 } : new long[] { 611, 612, 613 })
			d.row("RD_LINK_NAME", "LINK_PID", link, "SEQ_NUM", 1, "NAME_GROUPID", 100, "NAME_CLASS", 1);
		// Kind-8 link 711 meets kind-9 link 712; corrected: 711 has a no-through limit.
		nodes(d, 701, 0, 0, 702, 1, 0, 703, 2, 0);
		d.link(711, 701, 702, "KIND", 8).link(712, 702, 703, "KIND", 9);
		// In-area link 812 (form 52) between ordinary links 811 and 813; corrected: it has a through limit.
		nodes(d, 801, 0, 0, 802, 1, 0, 803, 2, 0, 804, 3, 0);
		d.link(811, 801, 802).link(812, 802, 803).forms(812, 52).link(813, 803, 804);
		if (!bad)
			d.row("RD_LINK_LIMIT", "LINK_PID", 711, "TYPE", 3).row("RD_LINK_LIMIT", "LINK_PID", 812, "TYPE", 2);
		// Expressway merge at 902: mainline 911 (kind 1, form 14) and 912 (from the right) into 913
		// (kind 1), no merge warning; corrected: 911 warns of a merge from the right (14402).
		nodes(d, 901, 0, 0, 902, 1, 0, 903, 0, -.5, 904, 2, 0);
		d.link(911, 901, 902, "DIRECT", 2, "KIND", 1).forms(911, 14).link(912, 903, 902, "DIRECT", 2)
				.link(913, 902, 904, "DIRECT", 2, "KIND", 1);
		if (!bad)
			d.row("RD_WARNINGINFO", "PID", 920, "LINK_PID", 911, "NODE_PID", 902, "TYPE_CODE", "14402");
		// Two-way right-turn connector 1012 (form 37) and left-turn connector 1112 (form 38) between
		// one-way roads; corrected: both are one way.
		nodes(d, 1001, 0, 0, 1002, 1, 0, 1003, 2, 1, 1004, 3, 1, 1101, 0, 0, 1102, 1, 0, 1103, 0, 1, 1104, -1, 1);
		d.link(1011, 1001, 1002, "DIRECT", 2).link(1012, 1002, 1003, "DIRECT", bad ? 1 : 2).forms(1012, 37)
				.link(1013, 1003, 1004, "DIRECT", 2).link(1111, 1101, 1102, "DIRECT", 2)
				.link(1112, 1102, 1103, "DIRECT", bad ? 1 : 2).forms(1112, 38).link(1113, 1103, 1104, "DIRECT", 2);
		// Two-way U-turn 1215, 1216 (form 35) between carriageways 1211-1212 and 1213-1214, all FC 5,
		// with no-U-turn restrictions both ways; corrected: for trucks only.
		nodes(d, 1201, 2, .5, 1202, 1, .5, 1203, 0, .5, 1204, 0, 0, 1205, 1, 0, 1206, 2, 0, 1207, 1, .25);
		for (long[] l : new long[][] { { 1211, 1201, 1202 }, { 1212, 1202, 1203 }, { 1213, 1204, 1205 }, { 1214, 1205, 1206 } })
			d.link(l[0], l[1], l[2], "DIRECT", 2, "FUNCTION_CLASS", 5);
		d.link(1215, 1202, 1207, "FUNCTION_CLASS", 5).link(1216, 1207, 1205, "FUNCTION_CLASS", 5).forms(1215, 35)
				.forms(1216, 35);
		restriction(d, 1220, 1211, 1202, 1214);
		restriction(d, 1230, 1213, 1205, 1212);
		if (!bad)
			d.row("RD_RESTRICTION_CONDITION", "DETAIL_ID", 1221, "VEHICLE", 4)
					.row("RD_RESTRICTION_CONDITION", "DETAIL_ID", 1231, "VEHICLE", 4);
		// Right-turn connector 1312 (form 37) starts at 1302, entered by 1311 from the south and 1315
		// from the west, with no 3D branch; corrected: a 3D branch from 1311.
		nodes(d, 1301, 0, -1, 1302, 0, 0, 1303, 1, 1, 1304, 2, 1, 1305, -1, 0);
		d.link(1311, 1301, 1302, "DIRECT", 2).link(1315, 1305, 1302, "DIRECT", 2).link(1312, 1302, 1303, "DIRECT", 2)
				.forms(1312, 37).link(1313, 1303, 1304, "DIRECT", 2);
		if (!bad)
			d.row("RD_BRANCH", "BRANCH_PID", 1320, "IN_LINK_PID", 1311, "NODE_PID", 1302, "OUT_LINK_PID", 1312,
					"RELATIONSHIP_TYPE", 1).row("RD_BRANCH_DETAIL", "DETAIL_ID", 1321, "BRANCH_PID", 1320, "BRANCH_TYPE", 3,
							"PATTERN_CODE", "80000000");
		// Expressway main line 1411-1412 (kind 1, form 14) passes 1402, which holds a warning with no
		// type code; no rule reports.
		nodes(d, 1401, 0, 0, 1402, 1, 0, 1403, 2, 0);
		// Site 14 differs in neither run. No rule may report it, which GLM09013's exact list also
		// checks.
		d.link(1411, 1401, 1402, "DIRECT", 2, "KIND", 1).forms(1411, 14).link(1412, 1402, 1403, "DIRECT", 2, "KIND", 1)
				.forms(1412, 14).row("RD_WARNINGINFO", "PID", 1420, "LINK_PID", 1411, "NODE_PID", 1402);
		return d;
	}

	/** Nodes as (pid, dx, dy) triples, dx and dy in 0.001 degree from the corner of the pid's site. */
	private static void nodes(MapData d, double... pidXy) {
		// The site is the integer part of pid / 100. For example, pid 1302 with (0, 0) lands at
		// 116 + 13 * 0.01 = 116.13, 39.0; pid 101 with dy -1 lands at latitude 38.999.
		for (int i = 0; i < pidXy.length; i += 3)
			d.node((long) pidXy[i], 116 + (long) pidXy[i] / 100 * 0.01 + pidXy[i + 1] / 1000, 39 + pidXy[i + 2] / 1000);
	}

	/** A restriction (TYPE 1) from in at node to each out link, its details numbered pid + 1, pid + 2 ... */
	private static void restriction(MapData d, long pid, long in, long node, long... outs) {
		d.row("RD_RESTRICTION", "PID", pid, "IN_LINK_PID", in, "NODE_PID", node);
		// Details are numbered pid + 1 onward in the order of outs. For example, 420 on the good
		// map gets 421 for 415 and 422 for 417.
		for (int i = 0; i < outs.length; i++)
			d.row("RD_RESTRICTION_DETAIL", "DETAIL_ID", pid + 1 + i, "RESTRIC_PID", pid, "OUT_LINK_PID", outs[i], "TYPE", 1,
					"RELATIONSHIP_TYPE", 1);
	}

	private static void cross(MapData d, long pid, Integer type, long mainNode, long node, long innerLink) {
		// A null type binds NULL into TYPE, as crosses 400 and 600 do.
		d.row("RD_CROSS", "PID", pid, "TYPE", type).row("RD_CROSS_NODE", "PID", pid, "NODE_PID", mainNode, "IS_MAIN", 1)
				.row("RD_CROSS_NODE", "PID", pid, "NODE_PID", node, "IS_MAIN", 0)
				.row("RD_CROSS_LINK", "PID", pid, "LINK_PID", innerLink);
	}

	/** The rule wrote exactly these errors on the faulty map and none on the corrected one, both runs COMPLETE. */
	private static void assertReports(String rule, String... errors) throws Exception {
		assertEquals(List.of(errors), errors(BAD, BAD_TASK, rule));
		assertEquals("COMPLETE", jobStatus(BAD, BAD_TASK, rule));
		assertEquals(List.of(), errors(GOOD, GOOD_TASK, rule));
		assertEquals("COMPLETE", jobStatus(GOOD, GOOD_TASK, rule));
	}

	@Test
	public void tiyou08030() throws Exception {
		// Expected errors are listed in object-string order: "RD_LINK=1012" sorts before
		// "RD_LINK=112", and both before "RD_NODE=1302".
		assertReports("GLM08030", "提右Link不能为双方向|RD_LINK=1012", "提右左转方向应当制作禁止交限|RD_LINK=112,RD_LINK=113",
				"提右没有制作3D|RD_NODE=1302");
	}

	@Test
	public void tizuo08054() throws Exception {
		assertReports("GLM08054", "提左Link不能为双方向|RD_LINK=1112", "提左右转方向应当制作禁止交限|RD_LINK=212,RD_LINK=214");
	}

	@Test
	public void uturnFc01389() throws Exception {
		assertReports("GLM01389", "调头口FC应为5|RD_LINK=315");
	}

	@Test
	public void uturnRestriction08032() throws Exception {
		// String order again puts RD_LINK=1215 before RD_LINK=315.
		assertReports("GLM08032", "调头口连接口不应当制作禁止掉头交限|RD_LINK=1215", "调头口连接口不应当制作禁止掉头交限|RD_LINK=315");
	}

	@Test
	public void crossLinkRoadName() throws Exception {
		assertReports("GLMCROSSLINKNAME", "贯穿的LINK官方名称相同，别名不相同，交叉口内LINK赋官方名称随相同官方名|RD_LINK=611,RD_LINK=612,RD_LINK=613");
	}

	@Test
	public void crossRestrictionPath08049() throws Exception {
		assertReports("GLM08049", "交限进入到退出线无通路|RD_RESTRICTION=520,RD_RESTRICTION_DETAIL=521,RD_LINK=513");
	}

	@Test
	public void sideRoadRestriction08017() throws Exception {
		assertReports("GLM08017", "主路上有交限则对应辅路也应有交限|RD_LINK=416,RD_LINK=414");
	}

	@Test
	public void kind8ThroughLimit01286() throws Exception {
		assertReports("GLM01286", "8级挂接9级未赋禁止穿行，请确认！|RD_LINK=711");
	}

	@Test
	public void inAreaThroughLimit01291() throws Exception {
		assertReports("GLM01291", "区域内道路应该赋穿行限制|RD_LINK=812");
	}

	@Test
	public void voiceGuidePath18014() throws Exception {
		assertReports("GLM18014", "引导错误|RD_VOICEGUIDE=530,RD_VOICEGUIDE_DETAIL=531");
	}

	@Test
	public void expresswayMergeWarning09013() throws Exception {
		assertReports("GLM09013", "请在2条进入link的高速合流处制作‘注意左侧（或右侧）合流’危险信息|RD_NODE=902,RD_LINK=911");
	}
}
