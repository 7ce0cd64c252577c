/*
 * Checks every U-turn road chain from the road theme's U-turn layer and reports problems through
 * dbOutput. An invalid chain is reported by its first link. A valid chain goes to checkUtrunRes,
 * which finds the chain's two outer nodes and requires exactly one connecting link on each side.
 * It then asks hasRes whether restrictions block travel from one end's entry link to the other
 * end's exit link. Error items accumulate in dbOutput and are written by one commit after the
 * loop.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.UturnRoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class CheckUturnRes08032 extends GdbBussiRule {
	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(线-B-道路连接路检查)执行开始");

		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (null == roadTheme) {
			logger.error("获取道路专题层失败");
			return false;
		}

		Layer<RdRestrictionElement> resLayer = roadTheme.getRestrictionLayer();
		if (null == resLayer) {
			logger.error("获取道路分歧层失败");
			return false;
		}

		SequenceLayer<UturnRoadChain> uturnRoadChains = roadTheme.getUturnLayer();
		ObjectListIterator iterator = uturnRoadChains.iterator();
		while (((ObjectIterator) iterator).hasNext()) {
			UturnRoadChain chainList = (UturnRoadChain) ((ObjectIterator) iterator).next();

			// An invalid chain gets no restriction check; its first link alone identifies the
			// error item.
			if (!chainList.isValid()) {
				String ruleDesc = "调头口Link挂接错误";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
				item.addPartObject("RD_LINK", chainList.getRoadChain().get(0).getId());
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
				}
			} else {
				RoadChain roadChain = chainList.getRoadChain();
				checkUtrunRes(roadChain);
			}
		}

		// Commit runs once for all chains, so a failure here makes runCheck return false even
		// though the items were already added.
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(线-B-道路连接路检查)结束");
		return true;
	}

	public void checkUtrunRes(RoadChain roadChain) {
		RdNodeElement sNode = null, eNode = null;
		// For a single-link chain the nodes come straight from the link: a link with direct 3 has
		// its stored start and end swapped, so sNode is its end node.
		if (roadChain.size() == 1) {
			if (roadChain.get(0).getDirect() == 3) {
				eNode = roadChain.get(0).getStartNode();
				sNode = roadChain.get(0).getEndNode();
			} else {
				sNode = roadChain.get(0).getStartNode();
				eNode = roadChain.get(0).getEndNode();
			}
		} else {
			// For longer chains each outer node is the end link's node not shared with its
			// neighbour. For chain A-B-C, if A's start node is the joint with B, sNode is A's end
			// node.
			RdNodeElement jointNode1 = roadChain.get(0).getJointPoint(roadChain.get(1));
			RdNodeElement jointNode2 = roadChain.get(roadChain.size() - 1)
					.getJointPoint(roadChain.get(roadChain.size() - 2));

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

		// Any count of entry links other than exactly one ends the check silently, with no error
		// item.
		ObjectOpenHashSet<RdLinkElement> InLinks = PathSearcher.getLinkOfEntryLinks(sNode, roadChain.get(0));
		if (InLinks.size() != 1) {
			return;
		}
		// The set is copied to a list only to read its single element.
		ArrayList<RdLinkElement> inLinksList = new ArrayList<>();
		inLinksList.addAll(InLinks);
		RdLinkElement inLink1 = inLinksList.get(0);

		// The chain's first link is removed so that outLink1 is the one other link leaving sNode;
		// more or fewer ends the check.
		ObjectOpenHashSet<RdLinkElement> outLinks = PathSearcher.getLinkOfExitLinks(inLink1, sNode);
		outLinks.remove(roadChain.get(0));
		if (outLinks.size() != 1) {
			return;
		}
		ArrayList<RdLinkElement> outLinksList = new ArrayList<>();
		outLinksList.addAll(outLinks);
		RdLinkElement outLink1 = outLinksList.get(0);

		// At the far end the exit set is not filtered, so it must already hold exactly one link,
		// outLink2.
		ObjectOpenHashSet<RdLinkElement> eoutLinks = PathSearcher.getLinkOfExitLinks(roadChain.get(roadChain.size() - 1),
				eNode);
		if (eoutLinks.size() != 1) {
			return;
		}
		ArrayList<RdLinkElement> eoutLinksList = new ArrayList<>();
		eoutLinksList.addAll(eoutLinks);
		RdLinkElement outLink2 = eoutLinksList.get(0);

		ObjectOpenHashSet<RdLinkElement> eintLinks = PathSearcher.getLinkOfEntryLinks(eNode, outLink2);
		// Removing the chain's last link leaves intLink2 as the only other link entering eNode.
		eintLinks.remove(roadChain.get(roadChain.size() - 1));
		if (eintLinks.size() != 1) {
			return;
		}
		ArrayList<RdLinkElement> einLinksList = new ArrayList<>();
		einLinksList.addAll(eintLinks);
		RdLinkElement intLink2 = einLinksList.get(0);

		RdLinkElement chainLink = roadChain.get(0);

		// When the first link has direct 2 or 3, only the inLink1-to-outLink2 direction is tested,
		// and the method returns whether or not it reports.
		if (chainLink.getDirect() == 2 || chainLink.getDirect() == 3) {
			if (hasRes(inLink1, outLink2)) {
				String ruleDesc = "调头口连接口不应当制作禁止掉头交限";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
				item.addPartObject("RD_LINK", chainLink.getId());
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
				}
			}
			return;
		}

		// Otherwise both directions must be restricted. If only inLink1 to outLink2 is restricted,
		// nothing is reported.
		if (hasRes(inLink1, outLink2) && hasRes(intLink2, outLink1)) {
			String ruleDesc = "调头口连接口不应当制作禁止掉头交限";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_LINK", chainLink.getId());
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in CheckUturnRes08032: " + dbOutput.getErrorMessage());
			}
		}
	}

	/**
	 * Returns true when some route in a restriction related to inLink meets three conditions: it
	 * leads to outLink, its type is not 2, and it has no condition with vehicle code 4 or
	 * 4294967291.
	 */
	public boolean hasRes(RdLinkElement inLink, RdLinkElement outLink) {
		ObjectOpenHashSet<RdRestrictionElement> res1 = inLink.getRelateElements(RdRestrictionElement.class);
		if (res1 == null || res1.size() == 0) {
			return false;
		} else {
			for (ObjectIterator<RdRestrictionElement> resIter1 = res1.iterator(); resIter1.hasNext();) {
				RdRestrictionElement resin = resIter1.next();
				LinkedList<RdRestrictionElement.RdRouteRestriction> restrictRoutes = resin.getRestrictRoutes();
				for (Iterator<RdRestrictionElement.RdRouteRestriction> resIter2 = restrictRoutes.iterator(); resIter2
						.hasNext();) {
					RdRestrictionElement.RdRouteRestriction resout = resIter2.next();
					// A route whose conditions include either vehicle code is set aside. A null
					// condition list counts as having neither code.
					int hastruck = 0;
					LinkedList<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> restrictCondition = resout
							.getConditions();
					if (restrictCondition != null) {
						for (Iterator<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> resIter3 = restrictCondition
								.iterator(); resIter3.hasNext();) {
							RdRestrictionElement.RdRouteRestriction.RestrictionCondition rescod = resIter3.next();
							if (rescod.getVehicle() == 4 || rescod.getVehicle() == 4294967291L) {
								hastruck = 1;
							}
						}
					}
					if (!(hastruck == 0 && resout.getType() != 2 && resout.getOutLink().equals(outLink))) {
						continue;
					}
					return true;
				}
			}
			// Every route of every related restriction failed the test.
			return false;
		}
	}
}
