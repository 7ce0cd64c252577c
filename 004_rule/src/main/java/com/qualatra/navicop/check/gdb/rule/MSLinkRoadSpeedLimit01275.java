/*
 * Finds links of form 34, picks one of each link's ends with getStartLinkEndNode, and searches
 * chains of form-34 links leading out through the other end. Chains of more than two links are
 * reported as broken several times. Chains of one or two links are reported when an end link lacks
 * form 39. The inner RoadChainFilter extends a chain only through nodes with exactly two joint
 * links, and isValidChain keeps a chain only when the links at its two ends pass the form tests. A
 * chain equal to one already reported is skipped through expChainList. Items are committed once
 * after all links are checked, and a stop request ends the run before the commit.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 检查对象：主辅路连接路
 * 规则描述：
 * 1.对形态为34的LINK，从满足条件的起点或终点开始搜索连接路道路链。
 * 2.道路链多于2条LINK时，报“主辅路连接路被多次打断”。
 * 3.道路链为1条或2条LINK时，端点处的LINK不具备形态39则报错。
 */
public class MSLinkRoadSpeedLimit01275 extends GdbBussiRule {

	/**
	 * Returns false when the road theme or link layer is missing, when an item cannot be added,
	 * when a stop is requested, or when the commit fails.
	 */
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(主辅路连接路速度限制检查)执行开始");

		//获取道路专题层
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null)
		{
			logger.error("获取道路专题层失败");
			return false;
		}
		Layer<RdLinkElement> linkLayer = roadTheme.getLinkLayer();
		if (linkLayer == null)
		{
			logger.error("获取道路Link层失败");
			return false;
		}

		//遍历LINK
		ObjectIterator<RdLinkElement> iter = linkLayer.iterator();
		RdLinkElement link = null;
		RdNodeElement node = null;
		RdNodeElement nodes = null;
		ObjectArrayList<RoadChain> chainList = null;
		// Holds every chain that produced an error, for the whole run, so that an equal chain
		// found later is not reported again.
		ObjectArrayList<RoadChain> expChainList = new ObjectArrayList<RoadChain>();
		RoadChain rc = null;
		ErrorItem item = null;
		boolean hasErr = false;

		int n = 0;
		int p = 0;
		boolean repFlag = false; //重复chain
		while (iter.hasNext()) {
			hasErr = false;
			link = iter.next();
			if (!link.hasForm(34)) continue;
			// A null result means neither end qualifies, and the link is skipped at the node check
			// below.
			node = getStartLinkEndNode(link);
			// Reference comparison; nodes becomes the end opposite the selected node.
			if (link.getStartNode() == node)
				nodes = link.getEndNode();
			else
				nodes = link.getStartNode();
			if (node != null) {
				// The search starts on the link and goes through nodes, away from the selected
				// node.
				chainList = getRoadChain(link, nodes);
				n = chainList.size();
				for (int i = 0; i < n; i++) {
					rc = chainList.get(i);
					repFlag = false;
					// Linear scan of the chains already reported, using RoadChain.equals.
					p = expChainList.size();
					for (int j = 0; j < p; j++) {
						if (rc.equals(expChainList.get(j))) {
							repFlag = true;
							break;
						}
					}
					if (!repFlag) {
						// Reported with the chain's first link and its start node.
						if (rc.size() > 2) {
							item = new ErrorItem(taskName, ruleId, "主辅路连接路被多次打断");
							item.addPartObject("RD_LINK", rc.get(0).getId());
							item.addPartObject("RD_NODE", rc.getSnode().getId());
							if (!dbOutput.AddException(item)) {
								logger.error(ruleId + "结果输出失败, in MSLinkRoadSpeedLimit01275: " + dbOutput.getErrorMessage());
								return false;
							}
							hasErr = true;
						}
						if (rc.size() == 1 && !rc.get(0).hasForm(39)) {
							RdNodeElement sNode = rc.getSnode();
							item = new ErrorItem(taskName, ruleId, "检查对象的道路连接路属性应“主辅路出入口”属性");
							item.addPartObject("RD_LINK", rc.get(0).getId());
							item.addPartObject("RD_NODE", sNode.getId());
							if (!dbOutput.AddException(item)) {
								logger.error(ruleId + "结果输出失败, in MSLinkRoadSpeedLimit01275: " + dbOutput.getErrorMessage());
								return false;
							}
							hasErr = true;
						}
						// For two links the first link is tested first, and the last link only if
						// the first has form 39, so a chain yields at most one of these items; for
						// [L1 with 39, L2 without], L2 is reported with the chain's end node.
						if (rc.size() == 2 && !rc.get(0).hasForm(39)) {
							RdNodeElement sNode = rc.getSnode();
							item = new ErrorItem(taskName, ruleId, "检查对象的道路连接路属性应“主辅路出入口”属性");
							item.addPartObject("RD_LINK", rc.get(0).getId());
							item.addPartObject("RD_NODE", sNode.getId());
							if (!dbOutput.AddException(item)) {
								logger.error(ruleId + "结果输出失败, in MSLinkRoadSpeedLimit01275: " + dbOutput.getErrorMessage());
								return false;
							}
							hasErr = true;
						} else if (rc.size() == 2 && !rc.get(rc.size() - 1).hasForm(39)) {
							RdNodeElement eNode = rc.getEnode();
							item = new ErrorItem(taskName, ruleId, "检查对象的道路连接路属性应“主辅路出入口”属性");
							item.addPartObject("RD_LINK", rc.get(rc.size() - 1).getId());
							item.addPartObject("RD_NODE", eNode.getId());
							if (!dbOutput.AddException(item)) {
								logger.error(ruleId + "结果输出失败, in MSLinkRoadSpeedLimit01275: " + dbOutput.getErrorMessage());
								return false;
							}
							hasErr = true;
						}
						// Only chains that caused an error are remembered.
						if (hasErr) expChainList.add(rc);
					}
				}
			}
			if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则(主辅路连接路速度限制检查)被终止");
				return false;
			}
		}
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(主辅路连接路速度限制检查)执行完成");
		return true;
	}

	/**
	 * 获取与NODE挂接的、除本LINK外的其他LINK
	 *
	 * @param node     点
	 * @param exptLink 除外的link
	 * @return ArrayList<RdLinkElement>
	 */
	ArrayList<RdLinkElement> getJointLinksExpt(RdNodeElement node, RdLinkElement exptLink) {
		// Links are excluded by equals; the order follows hash-set iteration, and the callers test
		// the two returned links symmetrically.
		ObjectOpenHashSet<RdLinkElement> jointLinks = node.getJointLinks();
		ArrayList<RdLinkElement> retLinks = new ArrayList<RdLinkElement>();
		ObjectIterator<RdLinkElement> iter = jointLinks.iterator();
		RdLinkElement link = null;
		while (iter.hasNext()) {
			link = iter.next();
			if (link.equals(exptLink)) continue;
			retLinks.add(link);
		}
		return retLinks;

	}


	/**
	 * 按LINK的方向依次检查起点、终点：若该点除本LINK外恰好挂接两条LINK，
	 * 且两条LINK同为形态34或同不为形态34，返回该点；否则返回null
	 *
	 * @param link LINK
	 * @return RdNodeElement
	 */

	RdNodeElement getStartLinkEndNode(RdLinkElement link) {
		if (link == null) return null;
		RdNodeElement node = null;
		ArrayList<RdLinkElement> jointLinks = null;

		// A direct value of 2 tests only the start node and 3 only the end node; 0 and 1 test
		// both, start first; any other value returns null.
		if (link.getDirect() == 0 || link.getDirect() == 1
				|| link.getDirect() == 2) {
			node = link.getStartNode();
			jointLinks = getJointLinksExpt(node, link);
			// For example, a start node joined by this link plus two form-34 links is returned;
			// one form-34 and one other link fall through to the end-node test.
			if (jointLinks.size() == 2 &&
					((jointLinks.get(0).hasForm(34) && jointLinks.get(1).hasForm(34)) ||
							(!jointLinks.get(0).hasForm(34) && !jointLinks.get(1).hasForm(34))))
				return node;
		}
		if (link.getDirect() == 0 || link.getDirect() == 1
				|| link.getDirect() == 3) {
			node = link.getEndNode();
			jointLinks = getJointLinksExpt(node, link);
			if (jointLinks.size() == 2 &&
					((jointLinks.get(0).hasForm(34) && jointLinks.get(1).hasForm(34)) ||
							(!jointLinks.get(0).hasForm(34) && !jointLinks.get(1).hasForm(34))))
				return node;
		}
		return null;
	}

	/**
	 * 获取从指定路链，沿着指定点走的道路链chain
	 *
	 * @param startLink
	 * @param node
	 * @return ObjectArrayList<RoadChain>
	 */
	ObjectArrayList<RoadChain> getRoadChain(RdLinkElement startLink, RdNodeElement node) {
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		RoadChainFilter rf = new RoadChainFilter();
		PathSearcher ps = new PathSearcher(rf);
		ps.deepthFirstSearch(startLink, node, chainList);
		return chainList;
	}

	/**
	 * Inner, non-static class, so isValidChain can call the enclosing getJointLinksExpt.
	 */
	class RoadChainFilter extends SearchFilter {
		public boolean isValidLink(RdLinkElement link) {
			// Accepts links that have form 34 and a kind other than 9.
			if (link.hasForm(34) && (link.getKind() != 9)) return true;
			return false;
		}

		@Override
		public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(LinkedList<RdLinkElement> preLinks, ObjectOpenHashSet<RdLinkElement> outLinks) {
			if (outLinks == null) return null;
			RdNodeElement node = null;
			// preLinks must be non-empty, since getLast throws on an empty LinkedList.
			RdLinkElement preLink = preLinks.getLast();
			// Finds the far end of the last link: for a single link it is the end node unless
			// direct is 3; otherwise it is the end not returned by getJointPoint for the previous
			// link.
			if (preLinks.size() == 1) {
				if (preLinks.get(0).getDirect() != 3)
					node = preLinks.get(0).getEndNode();
				else
					node = preLinks.get(0).getStartNode();
			} else {
				if (preLink.getJointPoint(preLinks.get(preLinks.size() - 2)).equals(preLink.getStartNode()))
					node = preLink.getEndNode();
				else
					node = preLink.getStartNode();
			}
			ObjectOpenHashSet<RdLinkElement> links = node.getJointLinks();
			// Passes outLinks on unchanged only when that node has exactly two joint links;
			// otherwise returns null.
			if (links.size() == 2) return outLinks;
			return null;
		}

		@Override
		public boolean isValidChain(RoadChain roadChain) {
			// The chain must be non-empty because of get(0); each end is tested against the links
			// it joins besides the chain's own end link.
			RdNodeElement sNode = roadChain.getSnode();
			RdNodeElement eNode = roadChain.getEnode();
			ArrayList<RdLinkElement> sJointlinks = getJointLinksExpt(sNode, roadChain.get(0));//交叉link
			ArrayList<RdLinkElement> eJointlinks = getJointLinksExpt(eNode, roadChain.get(roadChain.size() - 1));//交叉link

			/*
			 * 两端各挂接两条LINK时，满足以下之一为有效道路链：
			 * ① 起点挂接LINK均为连接路且无形态39，终点挂接LINK均非连接路且无形态33
			 * ② 起点挂接LINK均非连接路且无形态33，终点挂接LINK均为连接路且无形态39
			 */
			if (sJointlinks.size() == 2 && eJointlinks.size() == 2) {
				if ((sJointlinks.get(0).hasForm(34)
						&& sJointlinks.get(1).hasForm(34)
						&& !sJointlinks.get(0).hasForm(39)
						&& !sJointlinks.get(1).hasForm(39)
						&& !eJointlinks.get(0).hasForm(34)
						&& !eJointlinks.get(1).hasForm(34)
						&& !eJointlinks.get(0).hasForm(33)
						&& !eJointlinks.get(1).hasForm(33))
						||((!sJointlinks.get(0).hasForm(34)
						        && !sJointlinks.get(1).hasForm(34)
						        && !sJointlinks.get(0).hasForm(33)
						        && !sJointlinks.get(1).hasForm(33)
						        && eJointlinks.get(0).hasForm(34)
						        && eJointlinks.get(1).hasForm(34)
								)
						     && !eJointlinks.get(0).hasForm(39)
						     && !eJointlinks.get(1).hasForm(39)))
					return true;
			} else return false;
			// Reached when both ends join two links but neither pattern holds; any other count at
			// either end returns false in the else above.
			return false;
		}
	}
}
