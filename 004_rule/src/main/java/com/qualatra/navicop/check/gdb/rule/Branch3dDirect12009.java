/*
 * Flags 3D branch exits that lack a registered crossing or a matching direct route. runCheck takes
 * each branch that isCheckObject accepts and runs a depth-first search from its out link through
 * PathSearcher with RoadChainFilter. At each chain end node with exactly two further links, it
 * picks the out link and requires a cross on the node. It also requires one direct-route element
 * shared by the chain's last link and that out link, whose getRouteDirect equals 1. Error items go
 * to dbOutput, which is committed once after all branches.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdDirectRouteElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 3D处顺行检查：3D出口处须登记路口并设置顺行
 */

public class Branch3dDirect12009 extends GdbBussiRule {

	@SuppressWarnings("unchecked")
	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId
				+ "检查规则(3D处顺行检查)执行开始");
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

		Layer<RdDirectRouteElement> directRouteLayer = roadTheme
				.getRdDirectRouteLayer();

		if (directRouteLayer == null) {
			logger.error("获取道路顺行层失败");
			return false;
		}

		ObjectIterator<RdBranchElement> iter = branchLayer.iterator();

		RdBranchElement branch = null;
		RdLinkElement link = null;
		RdNodeElement node = null;
		ObjectArrayList<RoadChain> chainList = null;
		RoadChain rc = null;
		RdNodeElement rcEnode = null;
		ArrayList<RdLinkElement> rcEnodeJointlinks = null;
		RdLinkElement alink1 = null, alink2 = null;
		RdLinkElement rcLastLink = null, rcOutLink = null;
		ObjectOpenHashSet<RdDirectRouteElement> sDrs = null, eDrs = null;
		ObjectIterator<RdDirectRouteElement> sDrIter = null, eDrIter = null;
		RdDirectRouteElement dr = null;
		ErrorItem item = null;
		boolean drFlag = false;

		while (iter.hasNext()) {
			branch = iter.next();
			if (!isCheckObject(branch)) { // 判断分歧对象是否需要检查
				continue;
			}

			// Any exception while checking one branch, such as a null out link at the getStartNode
			// call, is caught below and the loop moves to the next branch.
			try {
				link = branch.getOutLink();
				if (branch.getoutNode() == null) {
					continue;
				}
				// The search goes on along the 3D road from the far end of the out link, the
				// branch out node.
				if (link.getStartNode().equals(branch.getoutNode())) {
					node = link.getStartNode();
				} else {
					node = link.getEndNode();
				}

				// Each RoadChain is one path found from the out link through node, and each is
				// checked on its own at its end node.
				chainList = getRoadChain(link, node);
				int n = chainList.size();
				for (int i = 0; i < n; i++) {
					rc = chainList.get(i);
					rcEnode = rc.getEnode();
					rcLastLink = rc.get(rc.size() - 1);
					// Leaving out the chain's last link keeps only the links that continue past
					// the chain end.
					rcEnodeJointlinks = getJointLinksExpt(rcEnode, rcLastLink); // 获取道路链终点关联的除道路链末条link外的其它link
					// A node with three joint links in total yields two others and is checked; a
					// node with four yields three and is skipped.
					if (rcEnodeJointlinks.size() != 2) {
						continue;
					} else {
						alink1 = rcEnodeJointlinks.get(0);
						alink2 = rcEnodeJointlinks.get(1);
						if ( // 两条关联link均须为单方向,且首尾相接时方向一致、同起点或同终点时方向相反,否则跳过
								((alink1.getDirect() == 0 || alink1.getDirect() == 1)
								|| (alink2.getDirect() == 0 || alink2.getDirect() == 1))

								|| ((alink1.getStartNode().equals(alink2.getStartNode()) || alink1.getEndNode().equals(alink2.getEndNode()) ) && alink1.getDirect() == alink2.getDirect() )
								|| ((alink1.getStartNode().equals(alink2.getEndNode()) || alink1.getEndNode().equals(alink2.getStartNode()) ) && alink1.getDirect() != alink2.getDirect() )
							) {
							continue;
						}

						// getJointLinksExpt returns links in hash-set order, so alink1 is not
						// fixed. The out link is alink1 when it has direct 2 and starts at the end
						// node, or direct 3 and ends there; otherwise it is alink2.
						if ((rcEnode.equals(alink1.getStartNode()) 
								&& alink1.getDirect() == 2)
								|| 
							(rcEnode.equals(alink1.getEndNode()) 
								&& alink1.getDirect() == 3)) {
							rcOutLink = alink1;
						} else {
							rcOutLink = alink2;
						}

						// An out link of kind 1 or 2 ends the check for this chain without any
						// error.
						if (rcOutLink.getKind() == 1 || rcOutLink.getKind() == 2) {
							continue;
						}

						if (rcEnode.getCross() == null) { // 验证道路链与道路路口的关系
							// A node without a cross gets only this error; the direct-route checks
							// below are skipped for it.
							item = new ErrorItem(taskName, ruleId,
									"提取3D退出点没有登记路口做顺行");
							item.addPartObject("RD_BRANCH", branch.getId());
							// The item records the branch's own out link, not the chain's last
							// link, along with the chain end node.
							item.addPartObject("RD_LINK", link.getId());
							item.addPartObject("RD_NODE", rcEnode.getId());

							if (!dbOutput.AddException(item)) {
								logger.error(ruleId
										+ "结果输出失败, in Branch3dDirect12009: "
										+ dbOutput.getErrorMessage());
								return false;
							} else {
								continue;
							}

						}
						
						sDrs = rcLastLink.getRelateElements(RdDirectRouteElement.class);
						eDrs = rcOutLink.getRelateElements(RdDirectRouteElement.class);
						// A null or empty set on either side is reported as a missing direct route
						// before any pairwise search.
						if (sDrs == null || sDrs.size() == 0
								|| eDrs == null || eDrs.size() == 0) {
							item = new ErrorItem(taskName, ruleId,
									"提取3D退出点没有做顺行");
							item.addPartObject("RD_BRANCH", branch.getId());
							item.addPartObject("RD_LINK", link.getId());
							item.addPartObject("RD_NODE", rcEnode.getId());

							if (!dbOutput.AddException(item)) {
								logger.error(ruleId
										+ "结果输出失败, in Branch3dDirect12009: "
										+ dbOutput.getErrorMessage());
								return false;
							} else {
								continue;
							}
						}							

						// Reset per chain, drFlag turns true only when one element is related to
						// both links and routes from the last link to the out link with value 1.
						// Both loops stop at the first match.
						drFlag = false;
						sDrIter = sDrs.iterator();
						while (sDrIter.hasNext()) {
							dr = sDrIter.next();
							eDrIter = eDrs.iterator();

							while (eDrIter.hasNext()) {
								if (dr.equals(eDrIter.next())
										&& dr.getRouteDirect(rcLastLink,
												rcOutLink) == 1) {
									drFlag = true;									
									break;
								}
							}
							
							if (drFlag)
								break;
						}
						
						if (!drFlag) {
							item = new ErrorItem(taskName, ruleId, "提取3D退出点没有做顺行");
							item.addPartObject("RD_BRANCH", branch.getId());
							item.addPartObject("RD_LINK", link.getId());
							item.addPartObject("RD_NODE", rcEnode.getId());

							if (!dbOutput.AddException(item)) {
								logger.error(ruleId
										+ "结果输出失败, in Branch3dDirect12009: "
										+ dbOutput.getErrorMessage());
								return false;
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("检查任务" + taskName + "---" + ruleId + "---branchId:"
						+ branch.getId() + "---" + "检查规则(3D处顺行检查)存在异常");
				// This continue skips the wantStop check for the failing branch.
				continue;
			}

			if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId
						+ "检查规则(3D处顺行检查)被终止");
				return false;
			}
		}

		// All items added above are committed together in this one call.
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(3D处顺行检查)执行完成");
		return true;
	}

	/**
	 * Accepts a branch when some attribute has branch type 3 and one of the three listed pattern
	 * codes, and the out link has form 37 or has imiCode 2 without forms 37 and 38. The out-link
	 * test ignores the attribute, so the first attribute passing type and code decides.
	 */
	boolean isCheckObject(RdBranchElement branch) {
		if (branch == null) {
			return false;
		}
		LinkedList<RdBranchElement.RdBranchAttribute> attrList = branch.getAttribute();
		if (attrList == null || attrList.size() == 0) {
			return false;
		}

		RdBranchElement.RdBranchAttribute attr = null;
		int n = attrList.size();
		for (int i = 0; i < n; i++) {
			attr = attrList.get(i);
			if (attr.getBranchType() != 3) {
				continue;
			}
			if (attr.getPatternCode() == null
					|| (!attr.getPatternCode().equals("80100000")
							&& !attr.getPatternCode().equals("80000200") && 
							!attr.getPatternCode().equals("80100001"))) {
				continue;
			}

			if (branch.getOutLink().hasForm(37) ||
					(branch.getOutLink().getImiCode() == 2 &&
				!branch.getOutLink().hasForm(37) &&
				!branch.getOutLink().hasForm(38))) {					
				return true;
			}
		}

		return false;
	}

	/**
	 * 获取从startLink出发、经node方向搜索得到的道路链
	 * 
	 * @param startLink
	 * @param node
	 * @return
	 */
	ObjectArrayList<RoadChain> getRoadChain(RdLinkElement startLink,
			RdNodeElement node) {
		// A fresh filter and searcher are built per call. deepthFirstSearch fills chainList in
		// place; if it stays empty, the branch reports nothing.
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		SearchFilter rf = new RoadChainFilter();
		PathSearcher ps = new PathSearcher(rf);
		ps.deepthFirstSearch(startLink, node, chainList);

		return chainList;
	}

	ArrayList<RdLinkElement> getJointLinksExpt(RdNodeElement node,
			RdLinkElement exptLink) {
		// Links equal to exptLink are dropped and all others kept, in the hash set's order.
		ObjectOpenHashSet<RdLinkElement> jointLinks = node.getJointLinks();
		ArrayList<RdLinkElement> retLinks = new ArrayList<RdLinkElement>();
		ObjectIterator<RdLinkElement> iter = jointLinks.iterator();
		RdLinkElement link = null;

		while (iter.hasNext()) {
			link = iter.next();
			if (link.equals(exptLink)) {
				continue;
			}
			retLinks.add(link);
		}

		return retLinks;
	}

	/**
	 * Limits the search to links passing the same test isCheckObject applies to the branch out
	 * link: keep a link with form 37, or one with imiCode 2 and no form 38.
	 */
	class RoadChainFilter extends SearchFilter {

		@Override
		public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(
				LinkedList<RdLinkElement> preLinks,
				ObjectOpenHashSet<RdLinkElement> outLinks) {
			// Null in gives null out; otherwise the given set is pruned in place through its
			// iterator and returned.
			if (outLinks == null)
				return null;
			ObjectIterator<RdLinkElement> iter = outLinks.iterator();
			RdLinkElement link = null;

			while (iter.hasNext()) {
				link = iter.next();
				if (!link.hasForm(37) && 
						(link.getImiCode() != 2 || 
						link.hasForm(37) || 
						link.hasForm(38))) {
					iter.remove();
				}
			}

			return outLinks;
		}

	}

}
