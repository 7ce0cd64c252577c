/*
 * Flags function-class errors on links that carry form 35. runCheck walks the link layer and picks
 * one of two tests for each such link. If all its entry and exit links are FC 5, shouldBe5
 * requires the link itself to be FC 5. Otherwise checkFCByCross collects nodes around the link
 * with 60-length chain searches, and hasCross looks for a cross shared by both sides together with
 * its restrictions. Each error is queued on dbOutput with AddException and committed once at the
 * end of runCheck.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.RoadChainFilter;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 线－B－调头口FC检查 提供道路调头口FC的合法性检查
 */
public class CheckUturnFC01389 extends GdbBussiRule {

	/**
	 * Returns false when a layer is missing, the task is stopped, or writing an item or the final
	 * commit fails. Returns true only after every link has been visited and the results committed.
	 */
	@Override
	public boolean runCheck() {
		logger.info("检查任务" + this.taskName + "---" + this.ruleId + "检查规则(线-B-调头口FC检查)执行开始");

		// 1)获取link层，路口层，限制层
		RoadTheme roadTheme = this.gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}
		Layer<RdLinkElement> linkLayer = roadTheme.getLinkLayer();
		if (linkLayer == null) {
			logger.info("获取道路link层失败");
			return false;
		}
		Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();
		if (crossLayer == null) {
			logger.info("获取道路路口层失败");
			return false;
		}
		Layer<RdRestrictionElement> resLayer = roadTheme.getRestrictionLayer();
		if (crossLayer == null) {
			logger.info("获取道路路口层失败");
			return false;
		}
		// 2）遍历所有调头口
		ObjectIterator<RdLinkElement> linkIter = linkLayer.iterator();
		while (linkIter.hasNext()) {
			// 2.1 判断当前检查是否被终止
			if (this.wantStop()) {
				logger.error("检查任务" + this.taskName + "---" + this.ruleId + "检查规则被终止");
				return false;
			}
			// 2.2 调头口判断，不是则不检查
			RdLinkElement link = (RdLinkElement) linkIter.next();
			// Only links with form 35 are checked; every other link is skipped.
			if (!link.hasForm(35)) {
				continue;
			}
			if (link.getId() == 2067631) {
				logger.info(link.getId());
			}
			// 3）检查调头口FC
			// 3.1 两端link都是FC5.则调头link为FC5
			if (this.shouldBe5(link)) {
				if (link.getFunctionClass() == 5) {
					continue;
				}
				String ruleDesc = "调头口FC应为5";
				ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
				item.addPartObject("RD_LINK", link.getId());
				// A failed write ends the whole run at once, so the remaining links are left
				// unchecked and nothing is committed.
				if (!this.dbOutput.AddException(item)) {
					logger.error(this.ruleId + "结果输出失败, in CheckUturnFC01389: " + this.dbOutput.getErrorMessage());
					return false;
				}
			} else {
				this.checkFCByCross(link);
			}
		}
		// 3)检查完毕提交检查结果
		if (!this.dbOutput.commit()) {
			logger.error(this.ruleId + "结果输出失败, " + this.dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + this.taskName + "---" + this.ruleId + "检查规则(线-B-调头口FC检查)结束");
		return true;
	}

	/**
	 * Checks the entry links first and then the exit links, returning false at the first link
	 * whose FC is not 5. If both sets are empty the result is true.
	 */
	public boolean shouldBe5(RdLinkElement link) {
		ObjectOpenHashSet<RdLinkElement> jointLinks = PathSearcher.getLinkOfEntryLinks(link);
		ObjectIterator<RdLinkElement> jIter = jointLinks.iterator();
		while (jIter.hasNext()) {
			RdLinkElement jlink = jIter.next();
			if (jlink.getFunctionClass() != 5) {
				return false;
			}
		}
		ObjectOpenHashSet<RdLinkElement> jointOutLinks = PathSearcher.getLinkOfExitLinks(link);
		ObjectIterator<RdLinkElement> jOutIter = jointOutLinks.iterator();
		while (jOutIter.hasNext()) {
			RdLinkElement jlink = jOutIter.next();
			if (jlink.getFunctionClass() != 5) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes the single entry link at the start node and the single exit link at the end node, then
	 * asks hasCross whether the nodes around them meet at one cross. A result of 2 with isValid
	 * false writes an error. A result of 0 repeats everything with the ends swapped. A result of 1
	 * writes nothing. Write failures are only logged here, so runCheck keeps going.
	 */
	public void checkFCByCross(RdLinkElement link) {
		if (link == null) {
			return;
		}
		RdNodeElement node_1 = link.getStartNode();
		RdNodeElement node_2 = link.getEndNode();
		ObjectOpenHashSet<RdLinkElement> sInLinks = PathSearcher.getLinkOfEntryLinks(node_1, link);
		ObjectOpenHashSet<RdLinkElement> sOutLinks = PathSearcher.getLinkOfExitLinks(link, node_2);
		// The link itself is removed so that only its neighbours count; exactly one must remain on
		// each side, otherwise the link is only logged.
		sInLinks.remove(link);
		sOutLinks.remove(link);
		if (sInLinks == null || sInLinks.size() != 1 || sOutLinks == null || sOutLinks.size() != 1) {
			logger.error(link.getId() + "错误的调头口");
			return;
		}
		// Each set holds exactly one element here, so index 0 is that neighbour.
		RdLinkElement inLink = (RdLinkElement) sInLinks.toArray()[0];
		RdLinkElement outLink = (RdLinkElement) sOutLinks.toArray()[0];
		ArrayList<RdNodeElement> inNodeList = this.getRoadChain(null, inLink, node_1);
		// Walks backwards so that removing by index does not shift elements not yet visited; every
		// copy of the link's own end node is dropped so hasCross cannot match on it.
		for (int i = inNodeList.size(); i > 0; i--) {
			if (inNodeList.get(i - 1).equals(node_1)) {
				inNodeList.remove(i - 1);
			}
		}
		ArrayList<RdNodeElement> outNodeList = this.getRoadChainByReverse(null, outLink, node_2);
		for (int i = outNodeList.size(); i > 0; i--) {
			if (outNodeList.get(i - 1).equals(node_2)) {
				outNodeList.remove(i - 1);
			}
		}
		// Result 1 (a common cross whose restrictions do not qualify) ends the method with no
		// item.
		int crossInfo = this.hasCross(inNodeList, outNodeList);
		if (crossInfo == 2 && !this.isValid(link)) {
			// 输出错误检查结果
			String ruleDesc = "根据路口交限判断调头口FC";
			ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
			item.addPartObject("RD_LINK", link.getId());
			if (!this.dbOutput.AddException(item)) {
				logger.error(this.ruleId + "结果输出失败, in CheckUturnFC01389: " + this.dbOutput.getErrorMessage());
				return;
			}
		} else if (crossInfo == 0) {
			// 反方向再判断一次
			sInLinks = PathSearcher.getLinkOfEntryLinks(node_2, link);
			sOutLinks = PathSearcher.getLinkOfExitLinks(link, node_1);
			sInLinks.remove(link);
			sOutLinks.remove(link);
			if (sInLinks == null || sInLinks.size() != 1 || sOutLinks == null || sOutLinks.size() != 1) {
				logger.error(link.getId() + "错误的调头口");
				return;
			}
			inLink = (RdLinkElement) sInLinks.toArray()[0];
			outLink = (RdLinkElement) sOutLinks.toArray()[0];
			inNodeList = this.getRoadChain(null, inLink, node_2);
			for (int i = inNodeList.size(); i > 0; i--) {
				if (inNodeList.get(i - 1).equals(node_2)) {
					inNodeList.remove(i - 1);
				}
			}
			outNodeList = this.getRoadChainByReverse(null, outLink, node_1);
			for (int i = outNodeList.size(); i > 0; i--) {
				if (outNodeList.get(i - 1).equals(node_1)) {
					outNodeList.remove(i - 1);
				}
			}
			crossInfo = this.hasCross(inNodeList, outNodeList);
			// If the swapped direction also finds no usable common cross, the link's FC must be 5.
			if (crossInfo == 0 && link.getFunctionClass() != 5) {
				// 输出错误检查结果
				String ruleDesc = "确认调头口FC";
				ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
				item.addPartObject("RD_LINK", link.getId());
				if (!this.dbOutput.AddException(item)) {
					logger.error(this.ruleId + "结果输出失败, in CheckUturnFC01389: " + this.dbOutput.getErrorMessage());
					return;
				}
			} else if (crossInfo == 2 && !isValid(link)) {
				// 输出错误检查结果
				String ruleDesc = "根据路口交限判断调头口FC";
				ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
				item.addPartObject("RD_LINK", link.getId());
				if (!this.dbOutput.AddException(item)) {
					logger.error(this.ruleId + "结果输出失败, in CheckUturnFC01389: " + this.dbOutput.getErrorMessage());
					return;
				}
			}
		}
	}

	/**
	 * Runs deepthFirstSearchByAdverse from rdLink at rdNode, with a RoadChainFilter placed ahead
	 * of the given filter, and flattens all returned chains into one node list. For a chain
	 * rdLink, A, B it adds joint(A, rdLink) and joint(B, A), then B's start and end nodes if they
	 * are absent. Joint nodes are added without a duplicate check.
	 */
	public ArrayList<RdNodeElement> getRoadChainByReverse(SearchFilter filter, RdLinkElement rdLink,
			RdNodeElement rdNode) {
		// 第一个参数是具体Filter对象；
		// 第二个参数为开始查询的Link；
		// 第三个参数为以上link上的一个node，该node作为查询的起点
		RoadChainFilter roadChainFliter = new RoadChainFilter();
		roadChainFliter.setNext(filter);
		// 检索长度为60
		roadChainFliter.setLengh(60.0);
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(roadChainFliter);
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		searcher.deepthFirstSearchByAdverse(rdLink, rdNode, chainList);
		ArrayList<RdNodeElement> nodeList = new ArrayList<>();
		ObjectListIterator<RoadChain> iterator = chainList.iterator();
		Iterator<RdLinkElement> rdLinkIter;
		while (iterator.hasNext()) {
			RoadChain chain = iterator.next();
			rdLinkIter = chain.iterator();
			RdLinkElement linkElement1 = rdLink;
			RdLinkElement linkElement = null;
			while (rdLinkIter.hasNext()) {
				linkElement = rdLinkIter.next();
				if (linkElement.equals(rdLink)) {
					continue;
				}
				// Each step records the node shared by a link and the one before it, starting from
				// rdLink.
				nodeList.add(linkElement.getJointPoint(linkElement1));
				linkElement1 = linkElement;
			}
			// Only the last link's own end nodes are deduplicated; if the chain holds only rdLink,
			// rdLink's two ends are added.
			if (!nodeList.contains(linkElement.getStartNode())) {
				nodeList.add(linkElement.getStartNode());
			}
			if (!nodeList.contains(linkElement.getEndNode())) {
				nodeList.add(linkElement.getEndNode());
			}
		}
		return nodeList;
	}

	/**
	 * Same flattening as getRoadChainByReverse, but the chains come from deepthFirstSearch.
	 */
	public ArrayList<RdNodeElement> getRoadChain(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode) {
		// 第一个参数是具体Filter对象；
		// 第二个参数为开始查询的Link；
		// 第三个参数为以上link上的一个node，该node作为查询的起点
		RoadChainFilter roadChainFliter = new RoadChainFilter();
		roadChainFliter.setNext(filter);
		// 检索长度为60
		roadChainFliter.setLengh(60.0);
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(roadChainFliter);
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		searcher.deepthFirstSearch(rdLink, rdNode, chainList);
		ArrayList<RdNodeElement> nodeList = new ArrayList<>();
		ObjectListIterator<RoadChain> iterator = chainList.iterator();
		Iterator<RdLinkElement> rdLinkIter;
		while (iterator.hasNext()) {
			RoadChain chain = iterator.next();
			rdLinkIter = chain.iterator();
			RdLinkElement linkElement1 = rdLink;
			RdLinkElement linkElement = null;
			while (rdLinkIter.hasNext()) {
				linkElement = rdLinkIter.next();
				if (linkElement.equals(rdLink)) {
					continue;
				}
				nodeList.add(linkElement.getJointPoint(linkElement1));
				linkElement1 = linkElement;
			}
			if (!nodeList.contains(linkElement.getStartNode())) {
				nodeList.add(linkElement.getStartNode());
			}
			if (!nodeList.contains(linkElement.getEndNode())) {
				nodeList.add(linkElement.getEndNode());

			}
		}
		return nodeList;
	}

	public int hasCross(ArrayList<RdNodeElement> inNodeList, ArrayList<RdNodeElement> outNodeList) {
		/*
		 * 返回值：0 未找到进出两侧共同的路口，或路口内link全部为调头口；
		 * 2 共同路口存在不含卡车条件、restrictInfo为4的交限；1 其它情况。
		 */
		Iterator<RdNodeElement> inNodeIter = inNodeList.iterator();
		Iterator<RdNodeElement> outNodeIter;
		Iterator<RdCrossElement> crossIter;
		Iterator<RdRestrictionElement> resIter;
		Iterator<RdRestrictionElement.RdRouteRestriction> routeIter;
		Iterator<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> codIter;
		RdNodeElement innode;
		RdNodeElement outnode;
		RdCrossElement Cross;
		RdLinkElement link;
		RdRestrictionElement res;
		RdRestrictionElement.RdRouteRestriction routeres;
		RdRestrictionElement.RdRouteRestriction.RestrictionCondition rescod;
		// Pairs each valid in-node that has a cross with each valid out-node that has a cross. The
		// first pair whose cross sets are equal decides the result, so later pairs are never
		// examined.
		while (inNodeIter.hasNext()) {
			innode = inNodeIter.next();
			if (!this.isValidNode(innode)) {
				continue;
			}
			if (innode.getRelatedElementCount(RdCrossElement.class) == 0) {
				continue;
			}
			outNodeIter = outNodeList.iterator();
			while (outNodeIter.hasNext()) {
				outnode = outNodeIter.next();
				if (!this.isValidNode(outnode)) {
					continue;
				}
				if (outnode.getRelatedElementCount(RdCrossElement.class) == 0) {
					continue;
				}
				ObjectOpenHashSet<RdCrossElement> cross1 = innode.getCross();
				ObjectOpenHashSet<RdCrossElement> cross2 = outnode.getCross();
				// The two nodes must belong to exactly the same set of crosses, not merely share
				// one.
				if (cross1.equals(cross2)) {
					crossIter = cross1.iterator();
					while (crossIter.hasNext()) {
						int linkform = 0;
						Cross = crossIter.next();
						ObjectOpenHashSet<RdLinkElement> crosslink = Cross.getInnerLinkSet();
						// A missing or empty inner link set stops the scan of the crosses and
						// falls through to the restriction check.
						if (crosslink == null || crosslink.size() == 0) {
							break;
						}
						ObjectIterator<RdLinkElement> linkIter = crosslink.iterator();
						while (linkIter.hasNext()) {
							link = linkIter.next();
							if (!link.hasForm(35)) {
								linkform++;
							}
						}
						// linkform counts inner links without form 35; a count of zero means every
						// inner link has form 35, so the result is 0.
						if (linkform == 0) {
							return 0;
						}
					}
					// Restrictions are read from the in-node only; a null set gives 1.
					ObjectOpenHashSet<RdRestrictionElement> restrictions = innode
							.getRelateElements(RdRestrictionElement.class);
					if (restrictions == null) {
						return 1;
					}
					resIter = restrictions.iterator();
					while (resIter.hasNext()) {
						res = resIter.next();
						LinkedList<RdRestrictionElement.RdRouteRestriction> resRoutes = res.getRestrictRoutes();
						// A restriction with a null route list returns 1 at once, even if later
						// restrictions would have qualified.
						if (resRoutes == null) {
							return 1;
						}
						routeIter = resRoutes.iterator();
						while (routeIter.hasNext()) {
							routeres = routeIter.next();
							int hastruck = 0;
							LinkedList<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> restrictCondition = routeres
									.getConditions();
							if (restrictCondition != null) {
								codIter = restrictCondition.iterator();
								while (codIter.hasNext()) {
									rescod = codIter.next();
									// A vehicle value of 4 or 4294967291L on any condition
									// excludes that route from result 2.
									if (rescod.getVehicle() == 4 || rescod.getVehicle() == 4294967291L) {
										hastruck = 1;
									}
								}
							}
							// The first route with restrictInfo 4 and no such vehicle condition
							// returns 2.
							if (hastruck == 0 && routeres.getRestrictInfo() == 4) {
								return 2;
							}
						}
					}
					// A common cross was found but no route qualified.
					return 1;
				}
			}
		}
		// Also reached when either list is empty or no pair has equal cross sets.
		return 0;
	}

	public Boolean isValid(RdLinkElement link) {
		// 进出link中，除kind为9、10或形态为37、38的link外，FC必须与调头口相同
		ObjectOpenHashSet<RdLinkElement> jointLinks = PathSearcher.getLinkOfEntryLinks(link);
		ObjectIterator<RdLinkElement> jIter = jointLinks.iterator();
		while (jIter.hasNext()) {
			RdLinkElement jlink = jIter.next();
			if (jlink.getKind() != 9 &&
					jlink.getKind() != 10 &&
					!jlink.hasForm(37) &&
					!jlink.hasForm(38) &&
					jlink.getFunctionClass() != link.getFunctionClass()) {
				return false;
			}
		}
		ObjectOpenHashSet<RdLinkElement> jointOutLinks = PathSearcher.getLinkOfExitLinks(link);
		ObjectIterator<RdLinkElement> jOutIter = jointOutLinks.iterator();
		while (jOutIter.hasNext()) {
			RdLinkElement jlink = jOutIter.next();
			if (jlink.getKind() != 9 && jlink.getKind() != 10 && !jlink.hasForm(37)
					&& !jlink.hasForm(38) && jlink.getFunctionClass() != link.getFunctionClass()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 节点有关联路口，或去掉形态为34、37、38的link后恰好连接两条link时有效
	 */
	public boolean isValidNode(RdNodeElement node) {
		// A node with any cross is valid without its links being examined.
		if (node.getRelatedElementCount(RdCrossElement.class) != 0) {
			return true;
		}
		ObjectOpenHashSet<RdLinkElement> jointLinks = node.getJointLinks();
		ObjectIterator<RdLinkElement> jIter = jointLinks.iterator();
		while (jIter.hasNext()) {
			RdLinkElement jlink = jIter.next();
			if (jlink.hasForm(34) || jlink.hasForm(37)
					|| jlink.hasForm(38)) {
				jIter.remove();
			}
		}
		// Example: a node joining three links, one with form 34, keeps two and is valid; four
		// plain links make it invalid.
		if (jointLinks.size() != 2) {
			return false;
		}
		return true;
	}
}
