/*
 * Runs quality checks over the road theme's branch, cross, restriction and link layers and records
 * each finding as an ErrorItem in dbOutput. runCheck calls four passes in a fixed order. The first
 * checks exit counts and via links of existing branches. The second grades branch attributes at
 * two-exit splits of kind 1 or 2 links. The last two require single branches between form 10 links
 * joined by mutual restrictions. The link passes walk every in-link, find its exits through
 * PathSearcher, sort them by form and hand each pair to a helper that builds SingleBranchValidate
 * sets, which checkBranchAttribute compares against the pair's type 2 branches. Each pass stops on
 * a failed write or a stop request and returns false, and the commit waits until all four have
 * passed.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.GdbModelHelper;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.bytes.ByteOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

public class BranchMakeRule extends GdbBussiRule {

	/**
	 * Errors from all four passes accumulate in dbOutput and are committed once at the end; any
	 * pass returning false skips the remaining passes and the commit.
	 */
	@Override
	protected boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(分歧模式图添加错误)执行开始");
		if (!checkBranchNode())
			return false;
		if (!validation3HighwayLinkBranch())
			return false;
		if (!threeIcBranchCheck())
			return false;
		if (!fourIcBranchCheck())
			return false;
		// The commit is reached only after every pass has returned true; its failure is logged
		// with the output's own message and makes the rule fail.
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(分歧模式图添加错误)执行完成");
		return true;
	}

	/**
	 * @Description:分歧检查
	 * @return 执行结果
	 * @See 1.做了分歧的点，退出线应该存在2条及以上 2.线线分歧应该设置经过线
	 */
	protected boolean checkBranchNode() {
		// A missing theme or layer is logged and fails the whole rule instead of skipping this
		// pass.
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}
		Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
		if (branchLayer == null) {
			logger.error("获取道路分歧层失败");
			return false;
		}
		Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();
		if (crossLayer == null) {
			logger.error("获取道路路口层失败");
			return false;
		}
		ObjectIterator<RdBranchElement> iter = branchLayer.iterator();
		ObjectOpenHashSet<RdLinkElement> nodeExitlinks = new ObjectOpenHashSet<>();
		RdBranchElement branch = null;
		RdNodeElement node = null;
		RdLinkElement inLink = null;
		RdLinkElement outLink = null;
		ObjectOpenHashSet<RdLinkElement> links = null;
		String ruleDesc = "做了分歧的点，退出线应该不少于2条";
		while (iter.hasNext()) {
			// wantStop is polled once per branch, so a stop request ends the pass between branches
			// rather than in the middle of writing one.
			if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
				return false;
			}
			branch = (RdBranchElement) iter.next();
			node = branch.getNode();
			inLink = branch.getInLink();
			outLink = branch.getOutLink();
			byte type = branch.getRelateionType();
			LinkedList<RdBranchElement.RdBranchAttribute> branchAttribute = branch.getAttribute();
			boolean branchtype = true;
			boolean puTunfm = true;

			// Branches without any attributes are not checked at all.
			if (branchAttribute == null || branchAttribute.size() == 0)
				continue;
			// One attribute with a branch type above 2, or a type 1 attribute with no pattern
			// code, excludes the whole branch; attributes of types 1 and 3, for example, set
			// branchtype false and the branch is skipped.
			for (RdBranchElement.RdBranchAttribute attri : branchAttribute) {
				if (attri.getBranchType() > 2) {
					branchtype = false;
				}
				if (attri.getBranchType() == 1 && attri.getPatternCode() == null) {
					puTunfm = false;
				}
			}
			if (!branchtype || !puTunfm)
				continue;
			// Exits reached from the in-link through the branch node; more than one exit passes
			// the branch, so only a null result or at most one exit reaches the type-specific
			// checks below.
			links = PathSearcher.getLinkOfExitLinks(inLink, node);
			if (links != null && links.size() > 1)
				continue;
			// 承接分歧类型为1的
			if (type == 1) {
				// For relation type 1 the exit count is taken at a node of a cross related to the
				// branch node; a null iterator means the node has no related cross and the branch
				// is reported with the default message.
				ObjectIterator<RdCrossElement> crossIter = node.getRelateElementIterator(RdCrossElement.class);
				// 没有关联路口
				if (crossIter == null) {
					if (links != null && links.size() > 1) {
						continue;
					} else {
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						item.addPartObject("RD_BRANCH", branch.getId());
						if (!dbOutput.AddException(item)) {
							logger.error(ruleId + "结果输出失败, in checkBranchNode: " + dbOutput.getErrorMessage());
							return false;
						}
						continue;
					}
				}
				// 分歧退出点在路口上
				RdCrossElement cross = null;
				RdNodeElement aimNode = null;
				// The first related cross holding the out-link's start node, or else its end node,
				// supplies aimNode; the start node is tried first within each cross and later
				// crosses are not looked at once one matches.
				while (crossIter.hasNext()) {
					cross = (RdCrossElement) crossIter.next();
					if (cross.getCrossNodes().contains(outLink.getStartNode())) {
						aimNode = outLink.getStartNode();
						break;
					} else if (cross.getCrossNodes().contains(outLink.getEndNode())) {
						aimNode = outLink.getEndNode();
						break;
					} else {
						continue;
					}
				}
				// No related cross contains either end of the out-link, so the branch is reported
				// as having its entry point and exit link on different crosses.
				if (aimNode == null) {
					ErrorItem item = new ErrorItem(taskName, ruleId, "进入点与退出link不在同一个路口上");
					item.addPartObject("RD_BRANCH", branch.getId());
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in checkBranchNode: " + dbOutput.getErrorMessage());
						return false;
					}
					continue;
				}
				// 判断退出点的退出线数量
				links = PathSearcher.getNodeOfExitLinks(aimNode);
				// Here the count comes from getNodeOfExitLinks, which takes only the node; two or
				// more exits pass, while a null result or a single exit writes the default error.
				if (links != null && links.size() > 1)
					continue;
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
				item.addPartObject("RD_BRANCH", branch.getId());
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in checkBranchNode: " + dbOutput.getErrorMessage());
					return false;
				}
			} else if (type == 2) {
				// 线线分歧 判断经过线情况
				LinkedList<LinkedList<RdLinkElement>> viaGroup = branch.getViaLinkGroup();
				// Line-to-line branches must list via links; a null group is an error of its own
				// and the exit check is skipped for this branch.
				if (viaGroup == null) {
					ErrorItem item = new ErrorItem(taskName, ruleId, "线线分歧应该存在经过线");
					item.addPartObject("RD_BRANCH", branch.getId());
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in checkBranchNode: " + dbOutput.getErrorMessage());
						return false;
					}
					continue;
				}
				RdLinkElement preLink = null;
				RdLinkElement curLink = null;
				// Each via list is checked separately and can add its own error, so one branch
				// with two failing lists is reported twice; null or empty lists are skipped.
				for (LinkedList<RdLinkElement> list : viaGroup) {
					if (list == null || list.size() == 0)
						continue;
					// 确定经过线与退出link
					if (list.size() == 1) {
						// 无经过点,只有一个经过线
						preLink = inLink;
						curLink = list.get(0);
					} else {
						// For longer lists the last two links are used; a list [a, b, c] checks
						// the exits after c when entered from b.
						preLink = list.get(list.size() - 2);
						curLink = list.get(list.size() - 1);
					}
					// 进行分歧规则检查
					links = PathSearcher.getLinkOfExitLinks(preLink, curLink);
					// As at the node, more than one exit after curLink passes; zero or one exit,
					// or a null result, is reported.
					if (links != null && links.size() > 1)
						continue;
					else {
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						item.addPartObject("RD_BRANCH", branch.getId());
						if (!dbOutput.AddException(item)) {
							logger.error(ruleId + "结果输出失败, in checkBranchNode: " + dbOutput.getErrorMessage());
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * @Description:形态为10的link，在起点或终点连接三条link时检查单分歧
	 * @return 执行结果
	 */
	protected boolean threeIcBranchCheck() {
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}
		// The restriction layer is only tested for presence; restrictions themselves are read
		// through GdbModelHelper in threeIcBranch.
		Layer<RdRestrictionElement> restrictionLayer = roadTheme.getRestrictionLayer();
		if (restrictionLayer == null) {
			logger.error("获取道路交限层失败");
			return false;
		}
		Layer<RdLinkElement> linkLayer = roadTheme.getLinkLayer();
		ObjectIterator<RdLinkElement> iter = linkLayer.iterator();
		RdLinkElement iLink = null;
		byte direct = 0;
		RdNodeElement node = null;
		ObjectOpenHashSet<RdLinkElement> outLinks = null;

		while (iter.hasNext()) {
			if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
				return false;
			}
			iLink = (RdLinkElement) iter.next();
			direct = iLink.getDirect();
			// Only form 10 links with direct 0 or 1 are in-links here; directions 2 and 3 are
			// handled by fourIcBranchCheck.
			if (!iLink.hasForm(10) || (direct != 0 && direct != 1)) {
				continue;
			}
			// 起点连接三条link
			node = iLink.getStartNode();
			// Start and end node are examined independently, and a node qualifies only when
			// exactly three links are related to it; threeIcBranch further requires exactly two
			// exits.
			if (node.getRelatedElementCount(RdLinkElement.class) == 3) {
				outLinks = PathSearcher.getLinkOfExitLinks(iLink, node);
				if (!threeIcBranch(iLink, outLinks))
					return false;
			}
			// 终点连接三条link
			node = iLink.getEndNode();
			if (node.getRelatedElementCount(RdLinkElement.class) == 3) {
				outLinks = PathSearcher.getLinkOfExitLinks(iLink, node);
				if (!threeIcBranch(iLink, outLinks))
					return false;
			}
		}
		return true;
	}

	/**
	 * @Description:两条退出线形态均为10且互有交限时，进入线到各退出线应做单分歧
	 * @param inLink,outLinks
	 * @return 执行结果
	 */
	protected boolean threeIcBranch(RdLinkElement inLink, ObjectOpenHashSet<RdLinkElement> outLinks) {
		// Inputs outside this shape are not this rule's case and return true so the caller keeps
		// scanning.
		if (inLink == null || outLinks == null || outLinks.size() != 2) {
			return true;
		}
		// Set iteration order decides which exit becomes oLink1; every test below is applied to
		// both exits alike, so the order does not change the outcome.
		ObjectIterator<RdLinkElement> iter = outLinks.iterator();
		RdLinkElement oLink1 = iter.next();
		byte direct = oLink1.getDirect();
		// Each exit must itself be form 10 with direct 0 or 1, otherwise the pair passes
		// unchecked.
		if (!oLink1.hasForm(10)) {
			return true;
		}
		if (direct != 0 && direct != 1) {
			return true;
		}
		RdLinkElement oLink2 = iter.next();
		direct = oLink2.getDirect();
		if (!oLink2.hasForm(10)) {
			return true;
		}
		if (direct != 0 && direct != 1) {
			return true;
		}
		// 两条退出线之间互有交限时才检查
		LinkedList<RdRestrictionElement.RdRouteRestriction> routes1 = GdbModelHelper.getRestrictionRoutes(oLink1,
				oLink2);
		LinkedList<RdRestrictionElement.RdRouteRestriction> routes2 = GdbModelHelper.getRestrictionRoutes(oLink2,
				oLink1);
		// Restrictions must exist in both directions between the two exits; a one-way restriction
		// or none skips the check.
		if (routes1 == null || routes1.size() == 0 || routes2 == null || routes2.size() == 0) {
			return true;
		}
		// The value 2 is the type passed to getBranches, the same value checkBranchAttribute uses.
		byte type = 2;
		// appInfo为3的link不检查
		if (inLink.getAppInfo() == 3 || oLink1.getAppInfo() == 3 || oLink2.getAppInfo() == 3) {
			return true;
		}
		LinkedList<RdBranchElement> branches1 = GdbModelHelper.getBranches(inLink, oLink1, type);
		String ruleDesc = "两条link之间应做单分歧";
		// When getBranches returns null, one error naming both link pids is written; the second
		// exit is still checked after the first is reported.
		if (branches1 == null) {
			if (!output(ruleDesc, inLink, oLink1)) {
				return false;
			}
		}
		LinkedList<RdBranchElement> branches2 = GdbModelHelper.getBranches(inLink, oLink2, type);
		if (branches2 == null) {
			if (!output(ruleDesc, inLink, oLink2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @Description:形态为10的link，在进入点有三条退出线时检查单分歧
	 * @return 执行结果
	 */
	protected boolean fourIcBranchCheck() {
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}
		// As in threeIcBranchCheck, the restriction layer is only tested for presence.
		Layer<RdRestrictionElement> restrictionLayer = roadTheme.getRestrictionLayer();
		if (restrictionLayer == null) {
			logger.error("获取道路交限层失败");
			return false;
		}
		Layer<RdLinkElement> linkLayer = roadTheme.getLinkLayer();
		ObjectIterator<RdLinkElement> iter = linkLayer.iterator();
		RdLinkElement iLink = null;
		byte direct = 0;
		RdNodeElement node = null;
		ObjectOpenHashSet<RdLinkElement> outLinks = null;
		while (iter.hasNext()) {
			if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
				return false;
			}
			iLink = (RdLinkElement) iter.next();
			direct = iLink.getDirect();
			// Only form 10 links with direct 2 or 3 are in-links; the direct value picks the
			// single entry node, so each link is examined at one end only.
			if (!iLink.hasForm(10) || (direct != 2 && direct != 3)) {
				continue;
			}
			if (direct == 2) {
				// 方向为进入终点
				node = iLink.getEndNode();
			} else {
				// 方向为进入起点
				node = iLink.getStartNode();
			}
			// fourIcBranch acts only when this node yields exactly three exits.
			outLinks = PathSearcher.getLinkOfExitLinks(iLink, node);
			if (!fourIcBranch(iLink, outLinks))
				return false;
		}
		return true;
	}

	/**
	 * @Description:三条退出线形态均为10，其中两条方向为0/1且互有交限、进入线到另一条有交限时，进入线到这两条应做单分歧
	 * @param inLink,outLinks
	 * @return 执行结果
	 */
	protected boolean fourIcBranch(RdLinkElement inLink, ObjectOpenHashSet<RdLinkElement> outLinks) {
		if (inLink == null || outLinks == null || outLinks.size() != 3) {
			return true;
		}
		ObjectIterator<RdLinkElement> iter = outLinks.iterator();
		LinkedList<RdLinkElement> dfLinks = new LinkedList<>();
		RdLinkElement link = null;
		RdLinkElement sfLink = null;
		// Any exit without form 10 ends the check with success; exits with direct 0 or 1 go to
		// dfLinks and any other exit becomes sfLink.
		while (iter.hasNext()) {
			link = iter.next();
			if (!link.hasForm(10)) {
				return true;
			}
			if (link.getDirect() == 0 || link.getDirect() == 1) {
				dfLinks.add(link);
			} else {
				sfLink = link;
			}
		}
		// 方向为0/1的退出线需为两条
		if (dfLinks.size() != 2) {
			// With three exits and two in dfLinks, sfLink holds the one remaining exit and is set
			// when used below; directs 0, 1, 2 give dfLinks of size 2, while 0, 2, 3 give size 1
			// and are skipped.
			return true;
		}
		RdLinkElement oLink1 = dfLinks.get(0);
		RdLinkElement oLink2 = dfLinks.get(1);
		// 两条退出线之间互有交限、进入线到另一条退出线有交限时才检查
		LinkedList<RdRestrictionElement.RdRouteRestriction> routes1 = GdbModelHelper.getRestrictionRoutes(oLink1,
				oLink2);
		LinkedList<RdRestrictionElement.RdRouteRestriction> routes2 = GdbModelHelper.getRestrictionRoutes(oLink2,
				oLink1);
		LinkedList<RdRestrictionElement.RdRouteRestriction> routes3 = GdbModelHelper.getRestrictionRoutes(inLink,
				sfLink);
		// Besides mutual restrictions between the two dfLinks exits, a restriction from the
		// in-link to sfLink is required.
		if (routes1 == null || routes1.size() == 0 || routes2 == null || routes2.size() == 0 || routes3 == null
				|| routes3.size() == 0) {
			return true;
		}
		// appInfo为3的link不检查
		if (inLink.getAppInfo() == 3 || oLink1.getAppInfo() == 3 || oLink2.getAppInfo() == 3) {
			return true;
		}
		byte type = 2;
		// Missing branches are reported per exit exactly as in threeIcBranch.
		LinkedList<RdBranchElement> branches1 = GdbModelHelper.getBranches(inLink, oLink1, type);
		String ruleDesc = "两条link之间应做单分歧";
		if (branches1 == null) {
			if (!output(ruleDesc, inLink, oLink1)) {
				return false;
			}
		}
		LinkedList<RdBranchElement> branches2 = GdbModelHelper.getBranches(inLink, oLink2, type);
		if (branches2 == null) {
			if (!output(ruleDesc, inLink, oLink2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @Description: 高速/城高连接线进行分歧品质校验
	 *
	 * @return True-添加结果保存成功
	 */
	protected boolean validation3HighwayLinkBranch() {
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}

		Layer<RdLinkElement> linkLayer = roadTheme.getLinkLayer();
		ObjectIterator<RdLinkElement> iter = linkLayer.iterator();

		RdLinkElement iLink = null;
		RdLinkElement oLink = null;

		byte kind = 0;
		byte direct = 0;
		byte sa = 0;
		byte pa = 0;
		byte dtk = 0;
		// The five lists are shared across in-links and cleared before each classification, so
		// they hold only the current in-link's exits.
		LinkedList<RdLinkElement> icList = new LinkedList<>();
		LinkedList<RdLinkElement> jctList = new LinkedList<>();
		LinkedList<RdLinkElement> saList = new LinkedList<>();
		LinkedList<RdLinkElement> paList = new LinkedList<>();
		LinkedList<RdLinkElement> bxList = new LinkedList<>();

		RdNodeElement node = null;

		// The label lets a disqualifying exit abandon the whole in-link from inside the exit loop.
		inLinkLoop: while (iter.hasNext()) {
			if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
				return false;
			}

			iLink = iter.next();

			direct = iLink.getDirect();
			kind = iLink.getKind();

			// In-links need kind 1 or 2 and direct 2 or 3; kind and direct are later overwritten
			// with each exit's values.
			if ((kind != 1 && kind != 2) || (direct != 2 && direct != 3)) {
				continue;
			}
			// appInfo为3的link不检查
			if (iLink.getAppInfo() == 3) {
				continue;
			}
			// Any limit of type 4 excludes the in-link; the scan stops at the first one, so
			// limit_flagi is only ever 0 or 1.
			int limit_flagi = 0;
			LinkedList<RdLinkElement.RdLinkLimit> limitsIn = iLink.getLinkLimits();
			if (limitsIn != null && limitsIn.size() > 0) {
				Iterator<RdLinkElement.RdLinkLimit> ilimitIn = limitsIn.iterator();
				while (ilimitIn.hasNext()) {
					RdLinkElement.RdLinkLimit limit = ilimitIn.next();
					byte ltype = limit.getType();
					if (ltype == 4) {
						limit_flagi++;
						break;
					}
				}
			}

			if (limit_flagi > 0) {
				continue;
			}

			// sa and pa are raised when the in-link has form 12 or 13; they are read only in the
			// dispatch condition below.
			if (iLink.hasForm(12)) {
				sa++;
			}
			if (iLink.hasForm(13)) {
				pa++;
			}
			// 形态35的link不检查
			if (iLink.hasForm(35)) {
				continue;
			}

			if (direct == 2) {
				// 方向为进入终点
				node = iLink.getEndNode();
			} else {
				// 方向为进入起点
				node = iLink.getStartNode();
			}

			ObjectOpenHashSet<RdLinkElement> outLinks = PathSearcher.getLinkOfExitLinks(iLink, node);

			// Only a plain split qualifies: exactly two exits and exactly three links related to
			// the entry node.
			if (outLinks == null || outLinks.size() != 2 || node.getRelatedElementCount(RdLinkElement.class) != 3) {
				continue;
			}

			icList.clear();
			jctList.clear();
			saList.clear();
			paList.clear();
			bxList.clear();

			ObjectIterator<RdLinkElement> linkIter = outLinks.iterator();
			while (linkIter.hasNext()) {
				oLink = linkIter.next();
				kind = oLink.getKind();
				direct = oLink.getDirect();
				// 退出线不满足条件时，整个进入线不检查
				if ((kind != 1 && kind != 2) || (direct != 2 && direct != 3)) {
					continue inLinkLoop;
				}
				if (oLink.getAppInfo() == 3) {

					continue inLinkLoop;
				}
				// Exits face the same type 4 limit and form 35 exclusions as the in-link, but any
				// failure drops the in-link as a whole.
				int limit_flago = 0;
				LinkedList<RdLinkElement.RdLinkLimit> limitsOut = oLink.getLinkLimits();
				if (limitsOut != null && limitsOut.size() > 0) {
					Iterator<RdLinkElement.RdLinkLimit> ilimitOut = limitsOut.iterator();
					while (ilimitOut.hasNext()) {
						RdLinkElement.RdLinkLimit limit = ilimitOut.next();
						byte ltype = limit.getType();
						if (ltype == 4) {
							limit_flago++;
							break;
						}
					}
				}
				if (limit_flago > 0 || oLink.hasForm(35)) {
					continue inLinkLoop;
				}

				// Classification takes the first matching form in the order 10, 11, 12, 13, so a
				// link with forms 10 and 12 goes only to icList; links with none of them go to
				// bxList.
				if (oLink.hasForm(10)) {
					icList.add(oLink);
				} else if (oLink.hasForm(11)) {
					jctList.add(oLink);
				} else if (oLink.hasForm(12)) {
					saList.add(oLink);
				} else if (oLink.hasForm(13)) {
					paList.add(oLink);
				} else {
					bxList.add(oLink);
				}
			}

			// Both exits in jctList selects allJctBranch. Otherwise a pair is dispatched unless
			// both exits are in saList with sa positive, or both in paList with pa positive. One
			// form 10 exit and one form 11 exit give icList 1 and jctList 1, so icJctBranch runs.
			// Pairs matching no case, such as two bx exits, add no error.
			if (jctList.size() == outLinks.size()) {
				if (!allJctBranch(iLink, jctList))
					return false;
			} else if (outLinks.size() == 2 && (saList.size() != outLinks.size() || sa <= 0)
					&& (paList.size() != outLinks.size() || pa <= 0)) {

				if (icList.size() == 1 && jctList.size() == 1) {
					if (!icJctBranch(iLink, jctList.getFirst(), icList.getFirst()))
						return false;
				} else if (icList.size() == 2) {
					if (!allIcBranch(iLink, icList))
						return false;
				} else if (icList.size() == 1 && bxList.size() == 1) {
					if (!bxIcBranch(iLink, bxList.getFirst(), icList.getFirst()))
						return false;
				} else if (jctList.size() == 1 && bxList.size() == 1) {
					if (!bxJctBranch(iLink, bxList.getFirst(), jctList.getFirst()))
						return false;
				} else if (bxList.size() == 1 && saList.size() == 1) {
					if (!bxSaBranch(iLink, bxList.getFirst(), saList.getFirst()))
						return false;
				} else if (bxList.size() == 1 && paList.size() == 1) {
					if (!bxPaBranch(iLink, bxList.getFirst(), paList.getFirst()))
						return false;
				} else if (icList.size() == 1 && saList.size() == 1) {
					if (!icSaBranch(iLink, icList.getFirst(), saList.getFirst()))
						return false;
				} else if (icList.size() == 1 && paList.size() == 1) {
					if (!icPaBranch(iLink, icList.getFirst(), paList.getFirst()))
						return false;
				} else if (jctList.size() == 1 && saList.size() == 1) {
					if (!jctSaBranch(iLink, jctList.getFirst(), saList.getFirst()))
						;
				} else if (jctList.size() == 1 && paList.size() == 1) {
					if (!jctPaBranch(iLink, jctList.getFirst(), paList.getFirst()))
						return false;
				}
			}
		}

		return true;
	}

	/**
	 * all jct
	 * 
	 * @param inLink
	 * @param jctList
	 */
	private boolean allJctBranch(RdLinkElement inLink, LinkedList<RdLinkElement> jctList) {
		if (jctList == null || jctList.size() == 0) {
			return false;
		}
		// Each exit is graded strictly: named attributes must be branch type 1, estab type 5, name
		// kind 0 and nameless ones all zeros, and every named mismatch is reported on its own.
		SingleBranchValidate nameAttri = new SingleBranchValidate((byte) 1, (byte) 5, (byte) 0);
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);

		for (RdLinkElement oLink : jctList) {
			if (!checkBranchAttribute(inLink, oLink, nameAttri, noNameAttri, true, 0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * all ic
	 * 
	 * @param inLink
	 * @param icList
	 */
	private boolean allIcBranch(RdLinkElement inLink, LinkedList<RdLinkElement> icList) {
		if (inLink == null || icList == null || icList.size() == 0) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		// The extra add lets named attributes use estab type 1 or 2; with allNameValid false a
		// single mismatch is only tallied, and one link-level error is written when all named
		// attributes fail.
		SingleBranchValidate icNameAttri = new SingleBranchValidate((byte) 1, (byte) 1, (byte) 0);
		icNameAttri.estabTypes.add((byte) 2);

		for (RdLinkElement oLink : icList) {
			if (!checkBranchAttribute(inLink, oLink, icNameAttri, noNameAttri, false, 0)) {
				return false;
			}
		}
		return true;
	}

	/***
	 * ic & jct
	 * 
	 * @param inLink
	 * @param jctLink
	 * @param icLink
	 */
	private boolean icJctBranch(RdLinkElement inLink, RdLinkElement jctLink, RdLinkElement icLink) {
		if (inLink == null || jctLink == null || icLink == null) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		SingleBranchValidate icNameAttri = new SingleBranchValidate((byte) 1, (byte) 1, (byte) 0);
		icNameAttri.estabTypes.add((byte) 2);
		// The form 10 exit uses the lenient grading above, and the form 11 exit the strict (1, 5,
		// 0) rule, both against the same nameless rule.
		if (!checkBranchAttribute(inLink, icLink, icNameAttri, noNameAttri, false, 0)) {
			return false;
		}
		SingleBranchValidate jctNameAttri = new SingleBranchValidate((byte) 1, (byte) 5, (byte) 0);
		if (!checkBranchAttribute(inLink, jctLink, jctNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		return true;
	}

	/**
	 * bx & ic
	 * 
	 * @param inLink
	 * @param bxLink
	 * @param icLink
	 */
	private boolean bxIcBranch(RdLinkElement inLink, RdLinkElement bxLink, RdLinkElement icLink) {
		if (inLink == null || bxLink == null || icLink == null) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		// Here the form 10 exit is graded strictly with (2, 0, 1), unlike the lenient rule in
		// allIcBranch.
		SingleBranchValidate icNameAttri = new SingleBranchValidate((byte) 2, (byte) 0, (byte) 1);
		SingleBranchValidate bxNameAttri = null;
		double ibAngle = Math.abs(NaviGeomHelper.link2linkAngle(inLink, bxLink));
		double iiAngle = Math.abs(NaviGeomHelper.link2linkAngle(inLink, icLink));
		// If the bx exit turns further from the in-link than the form 10 exit, bxNameAttri stays
		// null and every named attribute on it is reported; an ibAngle of 40 against an iiAngle of
		// 15 gives null, while 10 against 15, or equal angles, gives (1, 5, 0).
		if (ibAngle > iiAngle) {
			bxNameAttri = null;
		} else {
			bxNameAttri = new SingleBranchValidate((byte) 1, (byte) 5, (byte) 0);
		}

		if (!checkBranchAttribute(inLink, bxLink, bxNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		if (!checkBranchAttribute(inLink, icLink, icNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		return true;
	}

	/**
	 * bx & jct
	 * 
	 * @param inLink
	 * @param bxLink
	 * @param jctLink
	 */
	private boolean bxJctBranch(RdLinkElement inLink, RdLinkElement bxLink, RdLinkElement jctLink) {
		if (inLink == null || bxLink == null || jctLink == null) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		SingleBranchValidate nameAttri = new SingleBranchValidate((byte) 1, (byte) 5, (byte) 0);
		if (!checkBranchAttribute(inLink, bxLink, nameAttri, noNameAttri, true, 0)) {
			return false;
		}
		// The form 11 exit is checked with hwJct 1, so its type 2 attributes are only counted, not
		// graded, when it also has form 57; the bx exit uses 0.
		if (!checkBranchAttribute(inLink, jctLink, nameAttri, noNameAttri, true, 1)) {
			return false;
		}
		return true;
	}

	/**
	 * bx & sa
	 * 
	 * @param inLink
	 * @param bxLink
	 * @param saLink
	 */
	private boolean bxSaBranch(RdLinkElement inLink, RdLinkElement bxLink, RdLinkElement saLink) {
		if (inLink == null || bxLink == null || saLink == null) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		SingleBranchValidate saNameAttri = new SingleBranchValidate((byte) 2, (byte) 3, (byte) 2);
		SingleBranchValidate bxNameAttri = null;

		// With bxNameAttri null every named attribute on the bx branch is reported with the
		// combined message, while nameless ones must still be all zeros.
		if (!checkBranchAttribute(inLink, bxLink, bxNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		if (!checkBranchAttribute(inLink, saLink, saNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		return true;
	}

	/**
	 * bx & pa
	 * 
	 * @param inLink
	 * @param bxLink
	 * @param paLink
	 */
	private boolean bxPaBranch(RdLinkElement inLink, RdLinkElement bxLink, RdLinkElement paLink) {
		if (inLink == null || bxLink == null || paLink == null) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		SingleBranchValidate paNameAttri = new SingleBranchValidate((byte) 2, (byte) 4, (byte) 3);
		SingleBranchValidate bxNameAttri = null;

		if (!checkBranchAttribute(inLink, bxLink, bxNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		// The form 13 exit must carry named attributes of (2, 4, 3); the bx exit is treated as in
		// bxSaBranch.
		if (!checkBranchAttribute(inLink, paLink, paNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		return true;
	}

	/**
	 * ic & sa
	 * 
	 * @param inLink
	 * @param icLink
	 * @param saLink
	 */
	private boolean icSaBranch(RdLinkElement inLink, RdLinkElement icLink, RdLinkElement saLink) {
		if (inLink == null || icLink == null || saLink == null) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		SingleBranchValidate saNameAttri = new SingleBranchValidate((byte) 1, (byte) 3, (byte) 0);
		SingleBranchValidate icNameAttri = new SingleBranchValidate((byte) 1, (byte) 1, (byte) 0);
		icNameAttri.estabTypes.add((byte) 2);

		// The form 12 exit is graded strictly with (1, 3, 0) before the form 10 exit is graded
		// leniently as in allIcBranch, so its errors are written first.
		if (!checkBranchAttribute(inLink, saLink, saNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		if (!checkBranchAttribute(inLink, icLink, icNameAttri, noNameAttri, false, 0)) {
			return false;
		}

		return true;
	}

	/**
	 * ic & pa
	 * 
	 * @param inLink
	 * @param icLink
	 * @param paLink
	 */
	private boolean icPaBranch(RdLinkElement inLink, RdLinkElement icLink, RdLinkElement paLink) {
		if (inLink == null || icLink == null || paLink == null) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		SingleBranchValidate paNameAttri = new SingleBranchValidate((byte) 1, (byte) 4, (byte) 0);
		SingleBranchValidate icNameAttri = new SingleBranchValidate((byte) 1, (byte) 1, (byte) 0);
		icNameAttri.estabTypes.add((byte) 2);

		// Same order and modes as icSaBranch, with (1, 4, 0) for the form 13 exit.
		if (!checkBranchAttribute(inLink, paLink, paNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		if (!checkBranchAttribute(inLink, icLink, icNameAttri, noNameAttri, false, 0)) {
			return false;
		}
		return true;
	}

	/**
	 * jct & sa
	 * 
	 * @param inLink
	 * @param jctLink
	 * @param saLink
	 */
	private boolean jctSaBranch(RdLinkElement inLink, RdLinkElement jctLink, RdLinkElement saLink) {
		if (inLink == null || jctLink == null || saLink == null) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		SingleBranchValidate jctNameAttri = new SingleBranchValidate((byte) 1, (byte) 5, (byte) 0);
		SingleBranchValidate saNameAttri = new SingleBranchValidate((byte) 1, (byte) 3, (byte) 0);

		// Both exits are graded strictly; the form 12 exit is checked first, and a failed write
		// stops before the form 11 exit.
		if (!checkBranchAttribute(inLink, saLink, saNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		if (!checkBranchAttribute(inLink, jctLink, jctNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		return true;
	}

	/**
	 * jct & pa
	 * 
	 * @param inLink
	 * @param jctLink
	 * @param paLink
	 */
	private boolean jctPaBranch(RdLinkElement inLink, RdLinkElement jctLink, RdLinkElement paLink) {
		if (inLink == null || jctLink == null || paLink == null) {
			return false;
		}
		SingleBranchValidate noNameAttri = new SingleBranchValidate((byte) 0, (byte) 0, (byte) 0);
		SingleBranchValidate jctNameAttri = new SingleBranchValidate((byte) 1, (byte) 5, (byte) 0);
		SingleBranchValidate paNameAttri = new SingleBranchValidate((byte) 1, (byte) 4, (byte) 0);

		// Both exits are graded strictly; the form 13 exit with (1, 4, 0) is checked before the
		// form 11 exit with (1, 5, 0).
		if (!checkBranchAttribute(inLink, paLink, paNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		if (!checkBranchAttribute(inLink, jctLink, jctNameAttri, noNameAttri, true, 0)) {
			return false;
		}
		return true;
	}

	/**
	 * 单link分歧结果输出
	 * 
	 * @param ruleDesc
	 * @param inLink
	 * @param outLink
	 */
	private boolean output(String ruleDesc, RdLinkElement inLink, RdLinkElement outLink) {
		// This overload identifies an error by the two link pids and is used when a branch is
		// missing, duplicated or judged as a whole.
		ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		item.addPartObject("RD_LINK", inLink.getLinkPid());
		item.addPartObject("RD_LINK", outLink.getLinkPid());
		if (!dbOutput.AddException(item)) {
			logger.error(ruleId + "结果输出失败, in checkSpecialSerialBranch: " + dbOutput.getErrorMessage());
			return false;
		}
		return true;
	}

	/**
	 * This overload identifies an error by branch id and attribute detail pid, for a fault in one
	 * attribute.
	 */
	private boolean output(String ruleDesc, long branchId, long detailId) {
		ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		item.addPartObject("RD_BRANCH", branchId);
		item.addPartObject("DETAIL_ID", detailId);
		if (!dbOutput.AddException(item)) {
			logger.error(ruleId + "结果输出失败, in checkSpecialSerialBranch: " + dbOutput.getErrorMessage());
			return false;
		}
		return true;
	}

	private boolean checkBranchAttribute(RdLinkElement inLink, RdLinkElement outLink, SingleBranchValidate nameAttri,
			SingleBranchValidate noNameAttri, boolean allNameValid, int hwJct) {
		int type = 2;
		String ruleDesc = null;
		LinkedList<RdBranchElement> branches = GdbModelHelper.getBranches(inLink, outLink, type);
		int nameError = 0;
		int nameCount = 0;
		int iccount = 0;
		StringBuilder sb = new StringBuilder();
		// Only exactly one branch between the pair is graded; none or several are reported once by
		// link pids and end the check for this pair.
		if (branches == null || branches.size() == 0) {
			ruleDesc = "应该添加单分歧";
			return output(ruleDesc, inLink, outLink);
		} else if (branches.size() > 1) {
			ruleDesc = "数据中此处存在多余单分歧, 应该仅存在一个单分歧";
			return output(ruleDesc, inLink, outLink);
		} else {
			RdBranchElement branch = branches.get(0);
			LinkedList<RdBranchElement.RdBranchAttribute> attriList = branch.getAttribute();
			// A null attribute list is reported against the branch's own in-link and out-link
			// rather than the arguments.
			if (attriList == null) {
				ruleDesc = "分歧信息丢失";
				return output(ruleDesc, branch.getInLink(), branch.getOutLink());
			}

			for (RdBranchElement.RdBranchAttribute attri : attriList) {
				// With hwJct 1, type 2 attributes on an out-link with form 57 are only counted in
				// iccount and skip grading.
				if (hwJct == 1 && attri.getBranchType() == 2 && outLink.hasForm(57)) {
					iccount++;
					continue;
				}
				// sb is cleared so each attribute builds its own message.
				sb.setLength(0);
				// Each field missing from the nameless set appends a comma-ended message and the
				// last comma is dropped; branch type 1 with estab 0 and name kind 0 against (0, 0,
				// 0) yields only the branch type message. Nameless mismatches are reported
				// whatever allNameValid is.
				if (attri.getBranchNames() == null || attri.getBranchNames().size() == 0) {
					// 无名称信息
					if (noNameAttri == null) {
						sb.append("分歧类型/设施类型/名称种别错误");
					} else {
						if (!noNameAttri.branchTypes.contains(attri.getBranchType())) {
							sb.append("分歧类型错误,");
						}
						if (!noNameAttri.estabTypes.contains(attri.getEstabType())) {
							sb.append("设施类型错误,");
						}
						if (!noNameAttri.nameKinds.contains(attri.getNameKind())) {
							sb.append("名称种别错误,");
						}
						if (sb.length() > 0) {
							sb.deleteCharAt(sb.length() - 1);
						}
					}
					if (sb.length() > 0) {
						ruleDesc = sb.toString();
						if (!output(ruleDesc, branch.getId(), attri.getDetailPid())) {
							return false;
						}
					}
				} else {
					nameCount++;
					// 有名称信息
					if (nameAttri == null) {
						sb.append("分歧类型/设施类型/名称种别错误");
						nameError++;
					} else {
						if (!nameAttri.branchTypes.contains(attri.getBranchType())) {
							sb.append("分歧类型错误,");
						}
						if (!nameAttri.estabTypes.contains(attri.getEstabType())) {
							sb.append("设施类型错误,");
						}
						if (!nameAttri.nameKinds.contains(attri.getNameKind())) {
							sb.append("名称种别错误,");
						}
						if (sb.length() > 0) {
							nameError++;
							sb.deleteCharAt(sb.length() - 1);
						}
					}
					// Strict mode reports each named mismatch by branch id and detail pid; lenient
					// mode only tallies it.
					if (sb.length() > 0 && allNameValid) {
						ruleDesc = sb.toString();
						if (!output(ruleDesc, branch.getId(), attri.getDetailPid())) {
							return false;
						}
					}
				}
			}
			// Lenient mode writes one error when every named attribute failed, as with nameCount 2
			// and nameError 2; if any named attribute matches, or none has names, nothing is
			// written here.
			if (!allNameValid && nameCount > 0 && nameCount == nameError) {
				ruleDesc = "该分歧类型或者设施类型或者名称种别错误";
				return output(ruleDesc, branch.getInLink(), branch.getOutLink());
			}
			// If every attribute was skipped by the hwJct rule, such as a single type 2 attribute
			// on a form 57 link, the branch is reported once; an empty list also matches, since 0
			// equals 0.
			if (hwJct == 1 && iccount == attriList.size()) {
				ruleDesc = "该分歧应制作高速分歧或方面分歧";
				return output(ruleDesc, branch.getInLink(), branch.getOutLink());
			}
		}
		return true;
	}

	/**
	 * Each set starts with one allowed value per field, and callers widen a set by adding to it
	 * directly; a null instance passed as nameAttri or noNameAttri rejects every attribute of that
	 * kind.
	 */
	class SingleBranchValidate {
		ByteOpenHashSet branchTypes = new ByteOpenHashSet();
		ByteOpenHashSet estabTypes = new ByteOpenHashSet();
		ByteOpenHashSet nameKinds = new ByteOpenHashSet();

		SingleBranchValidate(byte branchType, byte estabType, byte nameKind) {
			branchTypes.add(branchType);
			estabTypes.add(estabType);
			nameKinds.add(nameKind);
		}
	}
}
