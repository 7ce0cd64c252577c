package com.qualatra.navicop.check.engine;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The CRFI (RD_INTER) rules GLM28003, GLM28020 and GLM28044 in one engine run per data set.
 * The registry makes GLM28044 depend on GLM28020, so it runs after it on the same model.
 */
public class CrfiRulesTest extends EngineTestSupport {

	/**
	 * Two IMI closed rings: ring 1 = M 11 (1->2, IMI 2) with I links 12, 13 (IMI 1), node 2 also on
	 * road 14; ring 2 the same shape (31..34) with an outside IMI-2 link 35 at its I links. Divided
	 * carriageway links (multi-digitised) at CRFI 600 (nodes 41, 43) and, unless good, CRFI 500 (45,
	 * 46 on one straight divided road; the layer yields it after 600, so only the rule's last commit
	 * writes it). Ring 3 = M 71, 72 (61->62->63, IMI 2) with I links 73, 74, node 63 also on road 75.
	 * When good, rings 1 and 3 have their CRFIs 100 and 700 and node 43 is opposite 41.
	 */
	private static MapData data(boolean good) {
		// In the bad set, node 43 is 0.00064 degrees east of 41: 0.00064 × 111320 m × cos 39° ≈ 55
		// m along the east-west carriageway. In the good set, 0.0001 degrees gives about 9 m,
		// under 25. In both sets 43 lies 0.0003 degrees north of 41.
		MapData d = new MapData().node(1, 116.000, 39.000).node(2, 116.001, 39.000).node(3, 116.0005, 39.0008)
				.node(4, 116.002, 39.000).link(11, 1, 2, "IMI_CODE", 2, "DIRECT", 2).link(12, 2, 3, "IMI_CODE", 1)
				.link(13, 3, 1, "IMI_CODE", 1).link(14, 2, 4)
				.node(21, 116.000, 39.010).node(22, 116.001, 39.010).node(23, 116.0005, 39.0108)
				.node(24, 116.002, 39.010).node(25, 116.0005, 39.0118).link(31, 21, 22, "IMI_CODE", 2, "DIRECT", 2)
				.link(32, 22, 23, "IMI_CODE", 1).link(33, 23, 21, "IMI_CODE", 1).link(34, 22, 24)
				.link(35, 23, 25, "IMI_CODE", 2)
				.node(41, 116.000, 39.020).node(42, 116.001, 39.020).node(43, good ? 116.0001 : 116.00064, 39.0203).node(44, 115.999, 39.0203)
				.link(51, 41, 42, "MULTI_DIGITIZED", 1).link(52, 43, 44, "MULTI_DIGITIZED", 1)
				.row("RD_INTER_NODE", "PID", 600, "NODE_PID", 41).row("RD_INTER_NODE", "PID", 600, "NODE_PID", 43)
				.node(48, 116.0025, 39.020).node(45, 116.003, 39.020).node(46, 116.0035, 39.020).node(47, 116.004, 39.020)
				.link(55, 48, 45, "MULTI_DIGITIZED", 1, "DIRECT", 2).link(56, 45, 46, "MULTI_DIGITIZED", 1, "DIRECT", 2)
				.link(57, 46, 47, "MULTI_DIGITIZED", 1, "DIRECT", 2)
				.node(61, 116.000, 39.030).node(62, 116.0005, 39.030).node(63, 116.001, 39.030).node(64, 116.0005, 39.0308)
				.node(65, 116.002, 39.030).link(71, 61, 62, "IMI_CODE", 2, "DIRECT", 2).link(72, 62, 63, "IMI_CODE", 2, "DIRECT", 2)
				.link(73, 63, 64, "IMI_CODE", 1).link(74, 64, 61, "IMI_CODE", 1).link(75, 63, 65);
		// A node pid plus 10 is a link of the same ring. Nodes 1, 2, 3 give links 11, 12, 13 in
		// CRFI 100, and nodes 61 to 64 give links 71 to 74 in CRFI 700. Nodes 4 and 65 and links
		// 14 and 75 stay outside.
		if (!good)
			d.row("RD_INTER_NODE", "PID", 500, "NODE_PID", 45).row("RD_INTER_NODE", "PID", 500, "NODE_PID", 46);
		else
			for (long pid : new long[] { 1, 2, 3, 61, 62, 63, 64 })
				d.row("RD_INTER_NODE", "PID", pid < 60 ? 100 : 700, "NODE_PID", pid)
						.row("RD_INTER_LINK", "PID", pid < 60 ? 100 : 700, "LINK_PID", pid + 10);
		return d;
	}

	@Test
	public void crfiRulesReport() throws Exception {
		createGdb("R11_CRFI", data(false));

		// All three rules run in one check, because GLM28044 needs GLM28020 to have run before it
		// in the same run.
		check("R11_CRFI", "R11_CRFI_T", "GLM28003,GLM28020,GLM28044");

		// GLM28003: node 43 lies 55 m along the carriageway from node 41; nodes 45, 46 on one divided link
		assertEquals(List.of("CRFI中2点同在一条上下线分离LINK|RD_INTER=500",
				"CRFI中Node点或两个Node中点所做的垂线之间距离应小于25米|RD_INTER=600"), errors("R11_CRFI", "R11_CRFI_T", "GLM28003"));
		assertEquals("COMPLETE", jobStatus("R11_CRFI", "R11_CRFI_T", "GLM28003"));
		// GLM28020: rings 1 and 3 have no CRFI; ring 2 touches an outside IMI-2 link and needs none
		assertEquals(List.of("整个IMI闭合环应做CRFI|RD_LINK=11", "整个IMI闭合环应做CRFI|RD_LINK=71", "整个IMI闭合环应做CRFI|RD_LINK=72"),
				errors("R11_CRFI", "R11_CRFI_T", "GLM28020"));
		assertEquals("COMPLETE", jobStatus("R11_CRFI", "R11_CRFI_T", "GLM28020"));
		// GLM28044: the I links of rings 1 and 3; ring 2's are exempt
		assertEquals(List.of("属性为II的link，应做成CRFI|RD_LINK=12", "属性为II的link，应做成CRFI|RD_LINK=13",
				"属性为II的link，应做成CRFI|RD_LINK=73", "属性为II的link，应做成CRFI|RD_LINK=74"),
				errors("R11_CRFI", "R11_CRFI_T", "GLM28044"));
		assertEquals("COMPLETE", jobStatus("R11_CRFI", "R11_CRFI_T", "GLM28044"));
	}

	@Test
	public void crfiRulesQuietOnGoodCrfis() throws Exception {
		createGdb("R11_CRFI_OK", data(true));

		check("R11_CRFI_OK", "R11_CRFI_OK_T", "GLM28003,GLM28020,GLM28044");

		// GLM28003: node 43 within 25 m of the perpendicular at node 41, no CRFI 500
		assertEquals(List.of(), errors("R11_CRFI_OK", "R11_CRFI_OK_T", "GLM28003"));
		assertEquals("COMPLETE", jobStatus("R11_CRFI_OK", "R11_CRFI_OK_T", "GLM28003"));
		// GLM28020 and GLM28044: CRFIs 100 and 700 hold the links and nodes of rings 1 and 3
		assertEquals(List.of(), errors("R11_CRFI_OK", "R11_CRFI_OK_T", "GLM28020"));
		assertEquals("COMPLETE", jobStatus("R11_CRFI_OK", "R11_CRFI_OK_T", "GLM28020"));
		assertEquals(List.of(), errors("R11_CRFI_OK", "R11_CRFI_OK_T", "GLM28044"));
		assertEquals("COMPLETE", jobStatus("R11_CRFI_OK", "R11_CRFI_OK_T", "GLM28044"));
	}
}
