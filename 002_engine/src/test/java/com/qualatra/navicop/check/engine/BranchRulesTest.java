package com.qualatra.navicop.check.engine;

import java.util.List;

import org.junit.Test;

/**
 * The branch rules. Each data set holds a few separate places, one per rule; it is checked once
 * as built (each rule reports its place) and once more after one change per place (no rule
 * reports).
 */
public class BranchRulesTest extends EngineTestSupport {

	/** In link 11 at node 2: out link 12 runs the wrong way, 13 is the only exit; both branches have schematics. */
	private static MapData branchNode(MapData d) {
		return d.node(1, 116.000, 39.000).node(2, 116.001, 39.000).node(3, 116.002, 39.000).node(4, 116.002, 39.001)
				.link(11, 1, 2, "DIRECT", 2).link(12, 2, 3, "DIRECT", 3).link(13, 2, 4, "DIRECT", 2)
				.row("RD_BRANCH", "BRANCH_PID", 101, "IN_LINK_PID", 11, "NODE_PID", 2, "OUT_LINK_PID", 12, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 1011, "BRANCH_PID", 101, "BRANCH_TYPE", 0)
				.row("RD_BRANCH_SCHEMATIC", "SCHEMATIC_ID", 1012, "BRANCH_PID", 101, "SCHEMATIC_CODE", "S1", "ARROW_CODE", "A1")
				.row("RD_BRANCH", "BRANCH_PID", 102, "IN_LINK_PID", 11, "NODE_PID", 2, "OUT_LINK_PID", 13, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_SCHEMATIC", "SCHEMATIC_ID", 1022, "BRANCH_PID", 102, "SCHEMATIC_CODE", "S1", "ARROW_CODE", "A2");
	}

	/** Expressway 911 splits at 92 into main line 912 and JCT 913; 901's named detail has name kind 1. */
	private static MapData expresswaySplit(MapData d) {
		return d.node(91, 116.090, 39.000).node(92, 116.091, 39.000).node(93, 116.092, 39.000).node(94, 116.092, 38.9995)
				.link(911, 91, 92, "KIND", 1, "DIRECT", 2).link(912, 92, 93, "KIND", 1, "DIRECT", 2)
				.link(913, 92, 94, "KIND", 1, "DIRECT", 2).forms(913, 11)
				.row("RD_BRANCH", "BRANCH_PID", 901, "IN_LINK_PID", 911, "NODE_PID", 92, "OUT_LINK_PID", 912, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 9011, "BRANCH_PID", 901, "BRANCH_TYPE", 1, "ESTAB_TYPE", 5, "NAME_KIND", 1)
				.row("RD_BRANCH_NAME", "NAME_ID", 9012, "DETAIL_ID", 9011, "SEQ_NUM", 1, "LANG_CODE", "CHI", "NAME", "长安街")
				.row("RD_BRANCH", "BRANCH_PID", 902, "IN_LINK_PID", 911, "NODE_PID", 92, "OUT_LINK_PID", 913, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 9021, "BRANCH_PID", 902, "BRANCH_TYPE", 0);
	}

	/** 3D branch 201 onto the form-37 road 212, 215 that ends at 23, where one-way 213 enters and 214 leaves, then 216. */
	private static MapData threeDExit(MapData d) {
		return d.node(21, 116.010, 39.000).node(22, 116.011, 39.000).node(26, 116.012, 39.000).node(23, 116.013, 39.000)
				.node(24, 116.013, 38.999).node(25, 116.014, 39.000)
				.link(211, 21, 22, "DIRECT", 2).link(212, 22, 26, "DIRECT", 2).link(215, 26, 23, "DIRECT", 2).forms(212, 37)
				.forms(215, 37).link(213, 24, 23, "DIRECT", 2).link(214, 23, 25, "DIRECT", 2)
				.node(27, 116.015, 39.000).link(216, 25, 27, "DIRECT", 2)
				.row("RD_BRANCH", "BRANCH_PID", 201, "IN_LINK_PID", 211, "NODE_PID", 22, "OUT_LINK_PID", 212, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 2011, "BRANCH_PID", 201, "BRANCH_TYPE", 3, "PATTERN_CODE", "80100000");
	}

	/**
	 * 3D branches 202 and 203 enter a cross (281, 282 and 291, 292) and leave it from its other node
	 * onto a two-link form-37 road, which ends at 284 and 294; 202's road passes cross 283 on the way.
	 */
	private static MapData crossExits(MapData d) {
		for (int s = 0; s < 2; s++) {
			int n = 280 + 10 * s, l = 2800 + 100 * s;
			double y = 39.010 + 0.002 * s;
			d.node(n, 116.010, y).node(n + 1, 116.011, y).node(n + 2, 116.0115, y).node(n + 3, 116.012, y)
					.node(n + 4, 116.013, y).node(n + 5, 116.013, y - 0.001).node(n + 6, 116.014, y)
					.link(l + 1, n, n + 1, "DIRECT", 2).link(l + 3, n + 1, n + 2, "DIRECT", 2)
					.link(l + 2, n + 2, n + 3, "DIRECT", 2).link(l + 4, n + 3, n + 4, "DIRECT", 2).forms(l + 2, 37)
					.forms(l + 4, 37).link(l + 5, n + 5, n + 4, "DIRECT", 2).link(l + 6, n + 4, n + 6, "DIRECT", 2)
					.row("RD_CROSS", "PID", 2101 + s, "TYPE", 0).row("RD_CROSS_NODE", "PID", 2101 + s, "NODE_PID", n + 1, "IS_MAIN", 1)
					.row("RD_CROSS_NODE", "PID", 2101 + s, "NODE_PID", n + 2, "IS_MAIN", 0)
					.row("RD_BRANCH", "BRANCH_PID", 202 + s, "IN_LINK_PID", l + 1, "NODE_PID", n + 1, "OUT_LINK_PID", l + 2,
							"RELATIONSHIP_TYPE", 1)
					.row("RD_BRANCH_DETAIL", "DETAIL_ID", 2021 + 10 * s, "BRANCH_PID", 202 + s, "BRANCH_TYPE", 3,
							"PATTERN_CODE", "80100000");
		}
		return d.row("RD_CROSS", "PID", 2103, "TYPE", 0).row("RD_CROSS_NODE", "PID", 2103, "NODE_PID", 283, "IS_MAIN", 1);
	}

	/** Branches 301 (311, 32, 312) and 302 (312, 33, 313) with real images, 312 about 52 m long. */
	private static MapData realImages(MapData d) {
		return d.node(31, 116.020, 39.000).node(32, 116.021, 39.000).node(33, 116.0216, 39.000)
				.node(34, 116.0226, 39.0005).node(35, 116.0226, 38.9995)
				.link(311, 31, 32, "DIRECT", 2).link(312, 32, 33, "DIRECT", 2).link(313, 33, 34).link(314, 33, 35)
				.row("RD_BRANCH", "BRANCH_PID", 301, "IN_LINK_PID", 311, "NODE_PID", 32, "OUT_LINK_PID", 312, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH", "BRANCH_PID", 302, "IN_LINK_PID", 312, "NODE_PID", 33, "OUT_LINK_PID", 313, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_REALIMAGE", "BRANCH_PID", 301, "REAL_CODE", "R301")
				.row("RD_BRANCH_REALIMAGE", "BRANCH_PID", 302, "REAL_CODE", "R302");
	}

	@Test
	public void branchMakeGuidanceSchematic3dExitAndRealImage() throws Exception {
		String sid = "B8_TOPO", rules = "GLMBRANCHMAKE,GLM11036,GLMBRANCHSCHEMATIC,GLM12009,GLM05099";
		createGdb(sid, crossExits(realImages(threeDExit(expresswaySplit(branchNode(new MapData()))))));
		check(sid, "B8_TOPO_T1", rules);

		// 101 has one exit, 13; 901's named detail has the wrong name kind
		assertRule(sid, "B8_TOPO_T1", "GLMBRANCHMAKE", "做了分歧的点，退出线应该不少于2条|RD_BRANCH=101",
				"名称种别错误|RD_BRANCH=901,DETAIL_ID=9011");
		// 12 cannot be entered from 2
		assertRule(sid, "B8_TOPO_T1", "GLM11036", "引导错误|RD_BRANCH=101");
		// its check is not written: it runs over the schematics of 101 and 102 and writes nothing
		assertRule(sid, "B8_TOPO_T1", "GLMBRANCHSCHEMATIC");
		// the 3D road 212, 215 ends at 23, which is in no cross
		// 202 and 203 leave their cross by the other node, and their roads end at 284 and 294
		assertRule(sid, "B8_TOPO_T1", "GLM12009", "提取3D退出点没有登记路口做顺行|RD_BRANCH=201,RD_LINK=212,RD_NODE=23",
				"提取3D退出点没有登记路口做顺行|RD_BRANCH=202,RD_LINK=2802,RD_NODE=284",
				"提取3D退出点没有登记路口做顺行|RD_BRANCH=203,RD_LINK=2902,RD_NODE=294");
		// 302 is 52 m past 301, neither node in a cross
		assertRule(sid, "B8_TOPO_T1", "GLM05099",
				"请判断是否改连续分歧实景图|RD_BRANCH=301,REAL_CODE=R301,RD_BRANCH=302,REAL_CODE=R302");

		execute(sid, new MapData().sql("UPDATE RD_LINK SET DIRECT = 2 WHERE LINK_PID = 12")
				.sql("UPDATE RD_BRANCH_DETAIL SET NAME_KIND = 0 WHERE DETAIL_ID = 9011")
				.row("RD_CROSS", "PID", 2001, "TYPE", 0).row("RD_CROSS_NODE", "PID", 2001, "NODE_PID", 23, "IS_MAIN", 1)
				// the direct route runs on over 214 to 216; its via group also names link 9999, which the
				// map does not hold
				.row("RD_DIRECTROUTE", "PID", 2002, "IN_LINK_PID", 215, "NODE_PID", 23, "OUT_LINK_PID", 216)
				.row("RD_DIRECTROUTE_VIA", "PID", 2002, "LINK_PID", 214, "GROUP_ID", 1, "SEQ_NUM", 1)
				.row("RD_DIRECTROUTE_VIA", "PID", 2002, "LINK_PID", 9999, "GROUP_ID", 1, "SEQ_NUM", 2)
				.row("RD_CROSS", "PID", 3001, "TYPE", 0).row("RD_CROSS_NODE", "PID", 3001, "NODE_PID", 32, "IS_MAIN", 1)
				.row("RD_CROSS_NODE", "PID", 3001, "NODE_PID", 33, "IS_MAIN", 0)
				// crosses at 284 and 294, each with a direct route from the 3D road on
				.row("RD_CROSS", "PID", 2104, "TYPE", 0).row("RD_CROSS_NODE", "PID", 2104, "NODE_PID", 284, "IS_MAIN", 1)
				.row("RD_DIRECTROUTE", "PID", 2105, "IN_LINK_PID", 2804, "NODE_PID", 284, "OUT_LINK_PID", 2806)
				.row("RD_CROSS", "PID", 2106, "TYPE", 0).row("RD_CROSS_NODE", "PID", 2106, "NODE_PID", 294, "IS_MAIN", 1)
				.row("RD_DIRECTROUTE", "PID", 2107, "IN_LINK_PID", 2904, "NODE_PID", 294, "OUT_LINK_PID", 2906));
		check(sid, "B8_TOPO_T2", rules);

		for (String ruleId : rules.split(","))
			assertRule(sid, "B8_TOPO_T2", ruleId);
	}

	@Test
	public void patternCodesAndUturn3d() throws Exception {
		String sid = "B8_PATTERN", rules = "GLM11037,GLM12001,GLM05098";
		createGdb(sid, new MapData()
				// 401 a plain branch at 42, 501 a 3D branch at 43
				.node(41, 116.040, 39.000).node(42, 116.041, 39.000).node(43, 116.042, 39.000).node(53, 116.043, 39.000)
				.link(411, 41, 42, "DIRECT", 2).link(412, 42, 43, "DIRECT", 2).link(512, 43, 53, "DIRECT", 2)
				.row("RD_BRANCH", "BRANCH_PID", 401, "IN_LINK_PID", 411, "NODE_PID", 42, "OUT_LINK_PID", 412, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 4011, "BRANCH_PID", 401, "BRANCH_TYPE", 0, "PATTERN_CODE", "80")
				.row("RD_BRANCH", "BRANCH_PID", 501, "IN_LINK_PID", 412, "NODE_PID", 43, "OUT_LINK_PID", 512, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 5011, "BRANCH_PID", 501, "BRANCH_TYPE", 3, "ARROW_CODE", "c0000000")
				// expressway branches 402 (out link 542 turns 45 degrees right) and 403 (572 turns back
				// 135 degrees left), both pattern 83000000 with arrow 1 and voice direction 2 (right)
				.node(54, 116.045, 39.000).node(55, 116.046, 39.000).node(56, 116.0467, 38.9993)
				.node(57, 116.045, 39.002).node(58, 116.046, 39.002).node(59, 116.0453, 39.0027)
				.link(541, 54, 55, "DIRECT", 2).link(542, 55, 56, "DIRECT", 2).link(571, 57, 58, "DIRECT", 2).link(572, 58, 59, "DIRECT", 2)
				.row("RD_BRANCH", "BRANCH_PID", 402, "IN_LINK_PID", 541, "NODE_PID", 55, "OUT_LINK_PID", 542, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 4021, "BRANCH_PID", 402, "BRANCH_TYPE", 0, "PATTERN_CODE", "83000000", "ARROW_CODE", "10000000", "VOICE_DIR", 2)
				.row("RD_BRANCH", "BRANCH_PID", 403, "IN_LINK_PID", 571, "NODE_PID", 58, "OUT_LINK_PID", 572, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 4031, "BRANCH_PID", 403, "BRANCH_TYPE", 0, "PATTERN_CODE", "83000000", "ARROW_CODE", "10000000", "VOICE_DIR", 2)
				// carriageways 81-82-83 eastbound (811 multi-digitised) and 84-85-86 westbound, U-turn 815
				.node(81, 116.080, 39.0003).node(82, 116.081, 39.0003).node(83, 116.082, 39.0003)
				.node(84, 116.082, 39.000).node(85, 116.081, 39.000).node(86, 116.080, 39.000)
				.link(811, 81, 82, "DIRECT", 2, "MULTI_DIGITIZED", 1).link(812, 82, 83, "DIRECT", 2)
				.link(813, 84, 85, "DIRECT", 2).link(814, 85, 86, "DIRECT", 2).link(815, 82, 85, "DIRECT", 2).forms(815, 35, 50)
				.row("RD_BRANCH", "BRANCH_PID", 801, "IN_LINK_PID", 811, "NODE_PID", 82, "OUT_LINK_PID", 815, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 8011, "BRANCH_PID", 801, "BRANCH_TYPE", 3, "PATTERN_CODE", "80000001")
				// U-turn chain 871, 872 (87-88-89) with kind-7 road 873 at 88, entered from 874 by 3D branch 851 (80000002)
				.node(87, 116.085, 39.0003).node(88, 116.0855, 39.00015).node(89, 116.085, 39.000).node(90, 116.0865, 39.00015)
				.node(91, 116.084, 39.0003).link(871, 87, 88, "DIRECT", 2).link(872, 88, 89, "DIRECT", 2).forms(871, 35)
				.forms(872, 35).link(873, 88, 90).link(874, 91, 87, "DIRECT", 2)
				.row("RD_BRANCH", "BRANCH_PID", 851, "IN_LINK_PID", 874, "NODE_PID", 87, "OUT_LINK_PID", 871, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 8511, "BRANCH_PID", 851, "BRANCH_TYPE", 3, "PATTERN_CODE", "80000002"));
		check(sid, "B8_PATTERN_T1", rules);

		// 401's pattern code "80" is too short; 403 turns left against voice direction 2; 501 has none
		assertRule(sid, "B8_PATTERN_T1", "GLM11037", "分歧的模式图号应为8位|RD_BRANCH=401",
				"高速分歧模式图所示形状与音声方向不一致|RD_BRANCH=403");
		assertRule(sid, "B8_PATTERN_T1", "GLM12001", "3d缺少底图号码|RD_BRANCH=501");
		// no multi-digitised exit at 85: the U-turn needs no pattern 80000001; 873 joins the U-turn at 88
		assertRule(sid, "B8_PATTERN_T1", "GLM05098", "此处应删除调头模式图80000001|RD_NODE=82",
				"此处挂接7 级以上（含 7 级）道路,删除调头专用模式图|RD_NODE=87");

		execute(sid, new MapData().sql("UPDATE RD_BRANCH_DETAIL SET PATTERN_CODE = '81000000' WHERE DETAIL_ID = 4011")
				.sql("UPDATE RD_BRANCH_DETAIL SET PATTERN_CODE = '80000000' WHERE DETAIL_ID = 5011")
				.sql("DELETE FROM RD_BRANCH_DETAIL WHERE DETAIL_ID IN (8011, 4031)")
				.sql("UPDATE RD_LINK SET KIND = 8 WHERE LINK_PID = 873")
				// a via row of 401 names link 9999, which the map does not hold: the branches still load
				.row("RD_BRANCH_VIA", "BRANCH_PID", 401, "LINK_PID", 9999, "GROUP_ID", 1, "SEQ_NUM", 1));
		check(sid, "B8_PATTERN_T2", rules);

		for (String ruleId : rules.split(","))
			assertRule(sid, "B8_PATTERN_T2", ruleId);
	}

	@Test
	public void special3dAndSerialBranches() throws Exception {
		String sid = "B8_SERIAL", rules = "GLM12052,GLM11008,GLM11123";
		createGdb(sid, new MapData()
				// 601 a special 3D branch with a main arrow
				.node(61, 116.060, 39.000).node(62, 116.061, 39.000).node(63, 116.062, 39.000)
				.link(611, 61, 62, "DIRECT", 2).link(612, 62, 63, "DIRECT", 2)
				.row("RD_BRANCH", "BRANCH_PID", 601, "IN_LINK_PID", 611, "NODE_PID", 62, "OUT_LINK_PID", 612, "RELATIONSHIP_TYPE", 1)
				.row("RD_BRANCH_DETAIL", "DETAIL_ID", 6011, "BRANCH_PID", 601, "BRANCH_TYPE", 3, "PATTERN_CODE", "80000080", "ARROW_CODE", "c0000080")
				// 701 a special serial branch with a general (83) pattern, from main line 711 onto IC 713
				.node(71, 116.070, 39.000).node(72, 116.071, 39.000).node(73, 116.072, 39.000).node(74, 116.072, 38.9995)
				.link(711, 71, 72, "KIND", 1, "DIRECT", 2).link(712, 72, 73, "KIND", 1, "DIRECT", 2)
				.link(713, 72, 74, "KIND", 1, "DIRECT", 2).forms(711, 14).forms(712, 14).forms(713, 10)
				.row("RD_BRANCH", "BRANCH_PID", 701, "IN_LINK_PID", 711, "NODE_PID", 72, "OUT_LINK_PID", 713, "RELATIONSHIP_TYPE", 1)
				.row("RD_SERIESBRANCH", "BRANCH_PID", 701, "TYPE", 1, "PATTERN_CODE", "83000000", "ARROW_CODE", "00000000"));
		check(sid, "B8_SERIAL_T1", rules);

		// special 3D 80000080 with a main (c) arrow; a special serial branch whose pattern is not 8a
		assertRule(sid, "B8_SERIAL_T1", "GLM12052", "特殊3d应该只有副退出线，没有主退出线|RD_BRANCH=601");
		for (String ruleId : List.of("GLM11008", "GLM11123"))
			assertRule(sid, "B8_SERIAL_T1", ruleId, "连续分歧的分歧类型与模式图代码不匹配|RD_LINK=711,RD_NODE=72,特殊连续分歧号=701");

		execute(sid, new MapData().sql("UPDATE RD_BRANCH_DETAIL SET ARROW_CODE = 'e0000080' WHERE DETAIL_ID = 6011")
				.sql("UPDATE RD_SERIESBRANCH SET PATTERN_CODE = '8a000000' WHERE BRANCH_PID = 701"));
		check(sid, "B8_SERIAL_T2", rules);

		for (String ruleId : rules.split(","))
			assertRule(sid, "B8_SERIAL_T2", ruleId);
	}
}
