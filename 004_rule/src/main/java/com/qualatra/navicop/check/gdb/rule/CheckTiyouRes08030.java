/*
 * Checks chains from the road theme's Tiyou layer against the turn restrictions at their ends, and
 * writes each mismatch as an ErrorItem through the inherited dbOutput. All items are committed
 * once, at the end of runCheck. For each valid chain, checkTiyouChain works out the chain's start
 * and end nodes. It uses getInLink to pick the chain link that restrictions should start from, and
 * has3d to find the road entering the start node. It then sorts every exit at the end node by the
 * angle between that entering road and the exit, and asks hasRes whether a restriction from the
 * chosen link to that exit exists.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.CrossInOutFilter;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.TiyouRoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Iterator;
import java.util.LinkedList;

@SuppressWarnings("unused")
public class CheckTiyouRes08030 extends GdbBussiRule {

	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(线-B-道路连接路检查)执行开始");
		// Each of the four lookups below aborts the whole rule with false before any chain is
		// checked or anything is committed.
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}

		Layer<RdRestrictionElement> resLayer = roadTheme.getRestrictionLayer();
		if (resLayer == null) {
			logger.error("获取道路交限层失败");
			return false;
		}

		Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();
		if (crossLayer == null) {
			logger.error("获取道路路口层失败");
			return false;
		}

		Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
		if (branchLayer == null) {
			logger.error("获取道路分歧层失败");
			return false;
		}

		SequenceLayer<TiyouRoadChain> tiyouRoadChains = roadTheme.getTiyouLayer();
		// Chains flagged invalid are skipped without a report. Every other chain may add several
		// error items, all buffered until the single commit below.
		for (Iterator<TiyouRoadChain> iterator = tiyouRoadChains.iterator(); iterator.hasNext();) {
			TiyouRoadChain chainList = iterator.next();
			if (!chainList.isValid()) // 合法性检查未通过，忽略
				continue;
			RoadChain roadChain = chainList.getRoadChain();
			if (roadChain.get(0).getId() == 395164 || roadChain.get(0).getId() == 407495 || roadChain.get(0).getId() == 407493 || roadChain.get(0).getId() == 418116) {
				logger.info("");
			}
			checkTiyouChain(roadChain);
		}

		// Results are only persisted here, so a failed commit makes the rule report failure even
		// after every chain was checked.
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(线-B-道路连接路检查)结束");
		return true;
	}

	/**
	 * Reports, for one chain, exits at its end node whose restriction state does not match the
	 * angle class of the turn. It also reports chains whose single link has direct 0 or 1, chains
	 * with no usable link from getInLink, and, through has3d, start nodes without a suitable
	 * entry.
	 */
	public void checkTiyouChain(RoadChain roadChain) {
		RdNodeElement sNode = null;
		RdNodeElement eNode = null;
		RdLinkElement fLink = roadChain.get(0);

		// A one-link chain takes its start and end nodes from the link's direct value instead of
		// from joints with neighbours.
		if (roadChain.size() == 1) // should be only one link
		{
			// Direct 0 or 1 ends the check for this chain. An error is written only when the link
			// lacks form 50, but the method returns either way, so no restriction checks run.
			if (fLink.getDirect() == 0 || fLink.getDirect() == 1) {
				// 提右link不能为双方向
				if (!fLink.hasForm(50)) {
					String ruleDesc = "提右Link不能为双方向";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LINK", fLink.getId());
					// A failed AddException is only logged, and the check carries on as if the
					// item had been recorded.
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
					}
				}
				return;
			} else if (fLink.getDirect() == 2) {
				sNode = fLink.getStartNode();
				eNode = fLink.getEndNode();
			} else {
				sNode = fLink.getEndNode();
				eNode = fLink.getStartNode();
			}
		} else {
			// For longer chains, sNode is the first link's node not shared with the second link,
			// and eNode is the last link's node not shared with the one before it. For links A-B-C
			// where A meets B at A's start node, sNode is A's end node.
			RdNodeElement jointNode1 = roadChain.get(0).getJointPoint(roadChain.get(1));
			RdNodeElement jointNode2 = roadChain.get(roadChain.size() - 1).getJointPoint(roadChain.get(roadChain.size() - 2));
			if (roadChain.get(0).getStartNode().equals(jointNode1)) {
				sNode = roadChain.get(0).getEndNode();
			} else {
				sNode = roadChain.get(0).getStartNode();
			}
			if (roadChain.get(roadChain.size() - 1).getStartNode().equals(jointNode2)) {
				eNode = roadChain.get(roadChain.size() - 1).getEndNode();
			} else {
				eNode = roadChain.get(roadChain.size() - 1).getStartNode();
			}
		}

		Pair<RdLinkElement, RdNodeElement> InPair = new Pair<RdLinkElement, RdNodeElement>();
		// getInLink returns null for an empty chain or when every link has form 50. Both outcomes
		// are reported against the first link and stop the check.
		InPair = getInLink(roadChain);
		if (InPair == null) {
			String ruleDesc = "提右Link链中无道路连接路属性的link";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_LINK", fLink.getId());
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
			}
			return;
		} else if (InPair.getFirst() == null) {
			String ruleDesc = "提右Link链中无道路连接路属性的link";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_LINK", fLink.getId());
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
			}
			return;
		}

		ObjectOpenHashSet<RdCrossElement> tempcrosses = sNode.getCross();
		RdLinkElement inLink = null;
		RdLinkElement outLink = null;
		// With no cross at the start node, the entry links come from PathSearcher for the chain's
		// first link, and has3d narrows them to one.
		if (tempcrosses == null || tempcrosses.size() == 0) {
			ObjectOpenHashSet<RdLinkElement> InLinks = PathSearcher.getLinkOfEntryLinks(sNode, roadChain.get(0));
			inLink= has3d(InLinks, sNode);
		} else {
			// With crosses at the start node, the entry links of each cross are copied into a set
			// and passed to has3d. inLink keeps the result for the cross visited last, and has3d
			// may write a missing-3D item once per cross.
			for (ObjectIterator<RdCrossElement> crossIter = tempcrosses.iterator(); crossIter.hasNext();) {
				RdCrossElement cross = crossIter.next();
				Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossInlinknodes = cross.getEntryJointLinks();
				ObjectSet<RdLinkElement> outLinkNs = crossInlinknodes.keySet();
				ObjectIterator<RdLinkElement> outlinkIterator = outLinkNs.iterator();
				ObjectOpenHashSet<RdLinkElement> crossInlinks = new ObjectOpenHashSet<RdLinkElement>();
				while (outlinkIterator.hasNext()) {
					RdLinkElement link = outlinkIterator.next();
					crossInlinks.add(link);
				}
				inLink= has3d(crossInlinks, sNode);
			}
		}
		// has3d has already written its own error item whenever it returns null, so nothing more
		// is reported here.
		if (inLink == null) {
			return;
		}

		if (InPair.getFirst().getId() == 451252) {
			logger.info("");
		}

		byte crossFlag = 0;
		ObjectOpenHashSet<RdCrossElement> crosses = eNode.getRelateElements(RdCrossElement.class);
		ObjectSet<RdLinkElement> outLinks = null;
		// Maps each exit to the node where it joins, which link2linkAngle needs as the exit's
		// reference point.
		Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> outLinkNodes = new Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement>();
		RdCrossElement cross = null;
		// 终点无路口时取终点的退出线
		if (crosses == null || crosses.size() == 0) {
			// Without a cross, the end node itself is the joint node for every exit. crossFlag 1
			// turns off the straight and U-turn checks below.
			outLinks = PathSearcher.getLinkOfExitLinks(roadChain.get(roadChain.size() - 1), eNode);

			crossFlag = 1;
			ObjectIterator<RdLinkElement> outlinkIterator = outLinks.iterator();
			while (outlinkIterator.hasNext()) {
				outLink = outlinkIterator.next();
				outLinkNodes.put(outLink, eNode);
			}
		} else {
			// When several crosses are related, only one is used, taken from the set's array in
			// hash order. Type 0 gives crossFlag 1, and any other type gives 2.
			cross = (RdCrossElement) crosses.toArray()[0];
			if (cross.getType() == 0) {
				crossFlag = 1;
			} else {
				crossFlag = 2;
			}
			outLinkNodes = cross.getExitJointLinks();

			if (cross.getId() == 51052666) {
				logger.info("");
			}
		}

		ObjectSet<RdLinkElement> outLinkNs = outLinkNodes.keySet();
		ObjectIterator<RdLinkElement> outlinkIterator = outLinkNs.iterator();

		while (outlinkIterator.hasNext()) {
			outLink = outlinkIterator.next();
			// 同一路口内立交 , 退出线没有经过inPair.getFirst()，则滤掉
			if (cross != null && cross.getInnerLinkSet() != null) {
				CrossInOutFilter crossInOutFliter = new CrossInOutFilter();
				PathSearcher searcher = new PathSearcher();
				searcher.registerFilter(crossInOutFliter);
				ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();

				searcher.deepthFirstSearch(InPair.getFirst(), InPair.getSecond(), chainList);
				boolean isValid = false;
				if (chainList != null) {
					for (Iterator<RoadChain> iterator = chainList.iterator(); iterator.hasNext();) {
						RoadChain tempChain = iterator.next();
						if (tempChain.contains(outLink)) {
							isValid = true;
							break;
						}
					}
					if (!isValid)
						continue;
				}
			}

			// Exits of kind 10, and links that belong to the chain itself, are never judged.
			if (outLink.getKind() == 10 || roadChain.contains(outLink))
				continue;
			double angle = 0;
			// The angle is measured between the entry link at sNode and the exit at its joint
			// node, so it compares the road before the chain with the road after it, not with the
			// link chosen by getInLink.
			angle = NaviGeomHelper.link2linkAngle(inLink, sNode, outLink, outLinkNodes.get(outLink));
			// Ranges: (-20, 20) is straight, [-135, -20] is the negative turn, [20, 135] is the
			// positive turn, and anything beyond ±135 is a U-turn. For example, -20 counts as a
			// turn and 140 as a U-turn. Straight exits need a restriction only when crossFlag is
			// 2.
			if (angle > -20 && angle < 20) {
				if (crossFlag == 2) {
					if (!hasRes(InPair.getFirst(), outLink)) {
						String ruleDesc = "提右直行方向应当制作禁止交限";
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						item.addPartObject("RD_LINK", InPair.getFirst().getId());
						item.addPartObject("RD_LINK", outLink.getId());
						if (!dbOutput.AddException(item)) {
							logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
						}
					}
				}
			}
			// For this chain a restriction in the negative range is an error, as the message
			// text's right-turn wording says, while the positive range must have one.
			if (angle <= -20 && angle >= -135) {
				if (hasRes(InPair.getFirst(), outLink)) {
					String ruleDesc = "提右右转方向不应当制作禁止交限";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LINK", InPair.getFirst().getId());
					item.addPartObject("RD_LINK", outLink.getId());
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
					}
				}
			}
			if (angle >= 20 && angle <= 135) {
				if (!hasRes(InPair.getFirst(), outLink)) {
					String ruleDesc = "提右左转方向应当制作禁止交限";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LINK", InPair.getFirst().getId());
					item.addPartObject("RD_LINK", outLink.getId());
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
					}
				}
			}
			// U-turn exits, like straight ones, are only required to be restricted at a cross of
			// nonzero type (crossFlag 2).
			if (angle < -135 || angle > 135) {
				if (crossFlag == 2) {
					if (!hasRes(InPair.getFirst(), outLink)) {
						String ruleDesc = "提右掉头方向应当制作禁止交限";
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						item.addPartObject("RD_LINK", InPair.getFirst().getId());
						item.addPartObject("RD_LINK", outLink.getId());
						if (!dbOutput.AddException(item)) {
							logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
						}
					}
				}
			}
		}

	}

	/**
	 * Uses the same start/end node and getInLink steps as checkTiyouChain, with three differences.
	 * Direct 0 or 1 is always reported, whatever the form. The entry link is searched inline
	 * rather than through has3d. The turn expectations are swapped: the positive range must be
	 * free of restrictions and the negative range must have one, and no U-turn check is made.
	 */
	public void checkTizuoChain(RoadChain roadChain) {
		RdNodeElement sNode = null;
		RdNodeElement eNode = null;
		RdLinkElement fLink = roadChain.get(0);
		if (roadChain.size() == 1) // should be only one link
		{
			if (fLink.getDirect() == 0 || fLink.getDirect() == 1) {
				// 提左link不能为双方向
				String ruleDesc = "提左Link不能为双方向";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
				item.addPartObject("RD_LINK", fLink.getId());
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
				}
				return;
			} else if (fLink.getDirect() == 2) {
				sNode = fLink.getStartNode();
				eNode = fLink.getEndNode();
			} else {
				sNode = fLink.getEndNode();
				eNode = fLink.getStartNode();
			}
		} else {
			RdNodeElement jointNode1 = roadChain.get(0).getJointPoint(roadChain.get(1));
			RdNodeElement jointNode2 = roadChain.get(roadChain.size() - 1).getJointPoint(roadChain.get(roadChain.size() - 2));
			if (roadChain.get(0).getStartNode().equals(jointNode1)) {
				sNode = roadChain.get(0).getEndNode();
			} else {
				sNode = roadChain.get(0).getStartNode();
			}
			if (roadChain.get(roadChain.size() - 1).getStartNode().equals(jointNode2)) {
				eNode = roadChain.get(roadChain.size() - 1).getEndNode();
			} else {
				eNode = roadChain.get(roadChain.size() - 1).getStartNode();
			}
		}

		Pair<RdLinkElement, RdNodeElement> InPair = new Pair<RdLinkElement, RdNodeElement>();
		InPair = getInLink(roadChain);
		if (InPair == null || InPair.getFirst() == null) {
			String ruleDesc = "提左Link链中无道路连接路属性的link";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_LINK", fLink.getId());
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
			}
			return;
		}

		// A single entry link is taken directly. Otherwise the start node needs related branches,
		// and an entry link must own a branch with a type-3 attribute whose in-link is that same
		// link. If not, a missing-3D item is written against sNode and the check stops.
		ObjectOpenHashSet<RdLinkElement> InLinks = PathSearcher.getLinkOfEntryLinks(sNode, roadChain.get(0));
		RdLinkElement inLink = null;
		RdLinkElement outLink = null;
		if (InLinks.size() != 1) {
			ObjectOpenHashSet<RdBranchElement> branches = sNode.getRelateElements(RdBranchElement.class);
			if (branches == null || branches.size() == 0) {
				String ruleDesc = "提左没有制作3D";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
				item.addPartObject("RD_NODE", sNode.getId());
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
				}
				return;
			} else {
				ObjectIterator<RdLinkElement> inlinkIter = InLinks.iterator();
				boolean is3D = false;
				while (inlinkIter.hasNext()) {
					RdLinkElement link = inlinkIter.next();
					ObjectOpenHashSet<RdBranchElement> branchs = link.getRelateElements(RdBranchElement.class);
					if (branchs == null || branchs.size() == 0) {
						continue;
					}
					ObjectIterator<RdBranchElement> branchIter = branchs.iterator();
					while (branchIter.hasNext()) {
						RdBranchElement branch = branchIter.next();
						LinkedList<RdBranchElement.RdBranchAttribute> branchAtt = branch.getAttribute();
						if (branchAtt == null) {
							continue;
						}
						for (RdBranchElement.RdBranchAttribute attri : branchAtt) {
							if (attri.getBranchType() == 3) {
								is3D = true;
								break;
							}
						}
						if (is3D) {
							if (branch.getInLink().equals(link)) {
								inLink = link;
								break;
							}
						}
					}
					if (inLink != null) {
						break;
					}
				}
				if (inLink == null) {
					String ruleDesc = "提左没有制作3D";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_NODE", sNode.getId());
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
					}
					return;
				}
			}
		} else {
			inLink = (RdLinkElement) InLinks.toArray()[0];
		}
		if (inLink == null) {
			String ruleDesc = "找不到合法的进入线";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_NODE", sNode.getId());
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
			}
			return;
		}

		byte crossFlag = 0;
		if (InPair.getFirst().getId() == 451257) {
			logger.info("");
		}

		ObjectOpenHashSet<RdCrossElement> crosses = eNode.getRelateElements(RdCrossElement.class);
		ObjectSet<RdLinkElement> outLinks = null;
		Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> outLinkNodes = new Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement>();
		RdCrossElement cross = null;
		// 终点无路口时取终点的退出线
		if (crosses == null || crosses.size() == 0) {
			outLinks = PathSearcher.getLinkOfExitLinks(roadChain.get(roadChain.size() - 1), eNode);
			crossFlag = 1;
			ObjectIterator<RdLinkElement> outlinkIterator = outLinks.iterator();
			while (outlinkIterator.hasNext()) {
				outLink = outlinkIterator.next();
				outLinkNodes.put(outLink, eNode);
			}
		} else {
			cross = (RdCrossElement) crosses.toArray()[0];
			if (cross.getType() == 0) {
				crossFlag = 1;
			} else {
				crossFlag = 2;
			}
			outLinkNodes = cross.getExitJointLinks();
		}

		ObjectSet<RdLinkElement> outLinkNs = outLinkNodes.keySet();
		ObjectIterator<RdLinkElement> outlinkIterator = outLinkNs.iterator();

		// Unlike checkTiyouChain, kind-10 and chain links are filtered before the depth-first
		// search, so no search runs for those exits.
		outer: while (outlinkIterator.hasNext()) {
			outLink = outlinkIterator.next();
			if (outLink.getKind() == 10 || roadChain.contains(outLink))
				continue outer;

			// 立交 , 退出线没有经过inPair.getFirst()，则滤掉
			if (cross != null && cross.getInnerLinkSet() != null) {
				CrossInOutFilter crossInOutFliter = new CrossInOutFilter();
				PathSearcher searcher = new PathSearcher();
				searcher.registerFilter(crossInOutFliter);
				ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();

				searcher.deepthFirstSearch(InPair.getFirst(), InPair.getSecond(), chainList);
				boolean isValid = false;
				if (chainList != null) {
					for (Iterator<RoadChain> iterator = chainList.iterator(); iterator.hasNext();) {
						RoadChain tempChain = iterator.next();
						if (tempChain.contains(outLink)) {
							isValid = true;
							break;
						}
					}
					if (!isValid)
						continue outer;
				}
			}

			double angle = 0;
			angle = NaviGeomHelper.link2linkAngle(inLink, sNode, outLink, outLinkNodes.get(outLink));
			// Straight exits are checked only at a cross with crossFlag 2. With no cross or a
			// type-0 cross, straight exits are never reported.
			if (angle > -20 && angle < 20 && crossFlag == 2) {
				if (!hasRes(InPair.getFirst(), outLink)) {
					String ruleDesc = "提左直行方向应当制作禁止交限";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LINK", InPair.getFirst().getId());
					item.addPartObject("RD_LINK", outLink.getId());
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
					}
				}
			}
			if (angle >= 20 && angle <= 135) {
				if (hasRes(InPair.getFirst(), outLink)) {
					String ruleDesc = "提左左转方向不应当制作禁止交限";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LINK", InPair.getFirst().getId());
					item.addPartObject("RD_LINK", outLink.getId());
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
					}
				}
			}
			if (angle <= -20 && angle >= -135) {
				if (!hasRes(InPair.getFirst(), outLink)) {
					String ruleDesc = "提左右转方向应当制作禁止交限";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LINK", InPair.getFirst().getId());
					item.addPartObject("RD_LINK", outLink.getId());
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
					}
				}
			}

		}
	}

	/**
	 * Returns true when any restriction related to inLink has a route whose out-link equals
	 * outLink, ignoring routes that carry a condition with vehicle value 4 or 4294967291. A link
	 * with no related restriction gives false.
	 */
	public boolean hasRes(RdLinkElement inLink, RdLinkElement outLink) {
		ObjectOpenHashSet<RdRestrictionElement> res1 = inLink.getRelateElements(RdRestrictionElement.class);
		if (res1 == null || res1.size() == 0) {
			return false;
		} else {
			for (ObjectIterator<RdRestrictionElement> resIter1 = res1.iterator(); resIter1.hasNext();) {
				RdRestrictionElement resin = resIter1.next();
				LinkedList<RdRestrictionElement.RdRouteRestriction> restrictRoutes = resin.getRestrictRoutes();
				for (Iterator<RdRestrictionElement.RdRouteRestriction> resIter2 = restrictRoutes.iterator(); resIter2.hasNext();) {
					RdRestrictionElement.RdRouteRestriction resout = resIter2.next();
					// hastruck is reset for each route, so one excluded route does not hide the
					// other routes of the same restriction.
					boolean hastruck = false;
					LinkedList<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> restrictCondition = resout.getConditions();
					if (restrictCondition != null) {
						for (Iterator<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> resIter3 = restrictCondition.iterator(); resIter3.hasNext();) {
							RdRestrictionElement.RdRouteRestriction.RestrictionCondition rescod = resIter3.next();
							if (rescod.getVehicle() == 4 || rescod.getVehicle() == 4294967291L)
								hastruck = true;
						}
					}
					if (hastruck)
						continue;
					// Returns on the first matching route, so several matching restrictions count
					// the same as one.
					if (resout.getOutLink().equals(outLink))
						return true;
				}
			}
			return false;
		}
	}

	/**
	 * Resolves the entry link. A set of exactly one link is returned directly. Otherwise it
	 * returns the first link found that owns a branch having a type-3 attribute and naming that
	 * link as its in-link. If none is found, including for an empty set, a missing-3D item is
	 * written against sNode and null is returned, so callers need not report again.
	 */
	public RdLinkElement has3d(ObjectOpenHashSet<RdLinkElement> InLinks, RdNodeElement sNode) {
		RdLinkElement inLink = null;
		if (InLinks.size() != 1) {
			ObjectIterator<RdLinkElement> inlinkIter = InLinks.iterator();
			boolean is3D = false;
			while (inlinkIter.hasNext()) {
				RdLinkElement link = inlinkIter.next();
				ObjectOpenHashSet<RdBranchElement> branchs = link.getRelateElements(RdBranchElement.class);
				if (branchs == null || branchs.size() == 0) {
					continue;
				}
				ObjectIterator<RdBranchElement> branchIter = branchs.iterator();
				while (branchIter.hasNext()) {
					RdBranchElement branch = branchIter.next();
					LinkedList<RdBranchElement.RdBranchAttribute> branchAtt = branch.getAttribute();
					if (branchAtt == null) {
						continue;
					}
					for (RdBranchElement.RdBranchAttribute attri : branchAtt) {
						if (attri.getBranchType() == 3) {
							is3D = true;
							break;
						}
					}
					if (is3D) {
						if (branch.getInLink().equals(link)) {
							inLink = link;
							return link;
						}
					}
				}
			}
			if (inLink == null) {
				String ruleDesc = "提右没有制作3D";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
				item.addPartObject("RD_NODE", sNode.getId());
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
				}
				return null;
			}
			if (inLink == null) {
				String ruleDesc = "找不到合法的进入线";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
				item.addPartObject("RD_NODE", sNode.getId());
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
				}
				return null;
			}
			return null;
		}
		// A one-element set returns its only link, with no branch check at all.
		inLink = (RdLinkElement) InLinks.toArray()[0];
		return inLink;
	}
	
	/**
	 * Picks the chain link that restrictions are checked from, paired with the node at its far
	 * side. Returns null for a null or empty chain, or when no link qualifies.
	 */
	public Pair<RdLinkElement, RdNodeElement> getInLink(RoadChain roadChain) {
		Pair<RdLinkElement, RdNodeElement> InPair = new Pair<RdLinkElement, RdNodeElement>();
		if (roadChain == null || roadChain.size() == 0) {
			return null;
		}
		RdNodeElement eNode = null;
		// A single link is returned whatever its form, with its end node when direct is 2 and its
		// start node for any other value.
		if (roadChain.size() == 1) // should be only one link
		{
			RdLinkElement Link = roadChain.get(0);
			if (Link.getDirect() == 2) {
				eNode = Link.getEndNode();
			} else {
				eNode = Link.getStartNode();
			}
			InPair.setFirst(Link);
			InPair.setSecond(eNode);
			return InPair;
		} else {
			RdLinkElement tmpLink = null;
			// Walks the chain as returned by reverseRoadChain and skips links with form 50; the
			// first other link becomes the pair's link. If it is the first link visited, the
			// pair's node is its node not shared with the next link visited. Otherwise it is the
			// node shared with the form-50 link visited just before. For example, visiting C (form
			// 50) and then B gives B's joint with C.
			for (Iterator<RdLinkElement> linkIter = roadChain.reverseRoadChain().iterator(); linkIter.hasNext();) {
				RdLinkElement Link = linkIter.next();
				if (!Link.hasForm(50)) {
					InPair.setFirst(Link);
					if (tmpLink == null) {
						tmpLink = linkIter.next();
						if (Link.getStartNode() == Link.getJointPoint(tmpLink)) {
							eNode = Link.getEndNode();
						} else {
							eNode = Link.getStartNode();
						}
					} else {
						eNode = Link.getJointPoint(tmpLink);
					}
					InPair.setSecond(eNode);
					return InPair;
				} else {
					tmpLink = Link;
				}
			}
		}
		return null;
	}
	

}
