/*
 * Checks every branch record whose attributes carry the U-turn pattern code: the nodes reached by
 * a length-limited forward search from the in-link must include one whose cross set equals that of
 * a node reached by a backward search from the out-link. runCheck filters the branches and hands
 * each match to checkUturnBranch, which builds both node sets with getRoadChain and
 * getRoadChainByReverse. Those two differ only in search direction and length limit. Each failing
 * branch adds one error item to dbOutput, and all items are committed once at the end. A stop
 * request ends the run before the commit.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.RoadChainFilter;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * 检查对象：复合路口与模式图关联关系检查
 * 规则描述：对RDBRANCH的模式图类别为掉头分歧（80000003）而言，
 * 分歧对应复合路口构成的方式为进入线（inlinkPid）前方60米内的复合路口与退出线（outlinkPid）逆方向的复合路口为同一复合路口
 * 复合路口关联了距离inlinkPid前方n（=60）米内的所有路口，
 * 退出线沿逆方向进行road链（长度为n=120）检查，并取其复合路口集合。
 * 若构成模式图类别为掉头分歧（80000003），
 * 第一个限制条件，不存在构成该分歧的复合路口，记录错误，继续执行下一条分歧检查
 * 第二个限制条件，取构成该分歧的复合路口集合，进入线前方与退出线逆方向的复合路口集合没有同一复合路口，记录错误，继续执行下一条分歧检查
 * 满足两个限制条件，则执行下一条分歧检查
 */
public class LinkConnectRoadRule01406 extends GdbBussiRule {

	/**
	 * Compared by String equals with each attribute's getPatternCode in runCheck.
	 */
	private String uTurnPatternCode = "80000003";
	/**
	 * Length limit given to the helper RoadChainFilter for the forward search from the in-link in
	 * getRoadChain.
	 */
	private int outLinkSearchScope = 60;
	/**
	 * Length limit given to the helper RoadChainFilter for the reverse search from the out-link in
	 * getRoadChainByReverse.
	 */
	private int inLinkSreachScope = 120;

	/**
	 * Returns false when the road theme, branch layer or cross layer is missing, when a stop is
	 * requested, or when the commit fails; otherwise true.
	 */
	public boolean runCheck() {

		int isUturn = 0;//是否是掉头，>=1是
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(道路连接路)执行开始");

		//获取道路专题层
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
			logger.info("获取道路路口层失败");
			return false;
		}
		ObjectIterator<RdBranchElement> branchIter = branchLayer.iterator();
		while (branchIter.hasNext()) {
			RdBranchElement branch = branchIter.next();
			// Reset for each branch so a match on the previous branch does not carry over.
			isUturn = 0;
			LinkedList<RdBranchElement.RdBranchAttribute> rdBranchAttributes = branch.getAttribute();
			if (rdBranchAttributes == null || rdBranchAttributes.size() == 0) {
				continue;
			}
			Iterator<RdBranchElement.RdBranchAttribute> iter = rdBranchAttributes.iterator();
			while (iter.hasNext()) {
				RdBranchElement.RdBranchAttribute rdBranchAttribute = iter.next();
				// The null check guards the equals call; the break means a branch is checked once
				// even if several attributes carry the code.
				if ((rdBranchAttribute.getPatternCode() != null) && rdBranchAttribute.getPatternCode().equals(uTurnPatternCode)) {
					isUturn = 1;
					break;
				}
			}
			if (isUturn == 1) checkUturnBranch(branch);
			// Checked after each branch; returning here skips the commit below.
			if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则(道路连接路检查)被终止");
				return false;
			}
		}
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(道路连接路检查)执行完成");
		return true;
	}

	/**
	 * Returns false only for a null branch or when adding an error item fails; otherwise true,
	 * whether or not an error was recorded.
	 */
	public boolean checkUturnBranch(RdBranchElement branch) {
		//规则描述：
		//若分歧对应复合路口构成的方式为
		//进入线（inlinkPid）前方60米内的复合路口与退出线（outlinkPid）逆方向的复合路口为同一复合路口
		//复合路口关联了距离inlinkPid前方n（=60）米内的所有路口，
		//退出线沿逆方向进行road链（长度为n=120）检查，并取其复合路口集合。
		//满足两个限制条件，否则记录错误
		//第一个限制条件，不存在构成该分歧的复合路口，记录错误，继续执行下一条分歧检查
		//第二个限制条件，取构成该分歧的复合路口集合，进入线前方与退出线逆方向的复合路口集合没有同一复合路口，记录错误，继续执行下一条分歧检查

		if (branch == null) return false;
		boolean isRight = false;//检查结果：进入线前方与退出线逆方向是否存在同一复合路口，默认否
		//inlinkPid前方n（=60）米内的路口集合
		HashSet<RdNodeElement> inNodeList = getRoadChain(null, branch.getInLink(), branch.getNode());
		//退出线的NODE对象
		// The reverse search starts at the out link's near end, the one away from getoutNode().
		RdNodeElement outNode = branch.getOutLink().getStartNode().equals(branch.getoutNode())
				? branch.getOutLink().getEndNode() : branch.getOutLink().getStartNode();
		//沿逆方向检查出来 outlinkPid的长度为n(=120)范围以内所有的路口
		HashSet<RdNodeElement> outNodeList = getRoadChainByReverse(null, branch.getOutLink(), outNode);

		// Compares every in-side node that has a cross with every out-side node that has one; for
		// in-nodes {C, D} and out-nodes {E}, a match between C and E sets isRight and stops both
		// loops.
		Iterator<RdNodeElement> inNodeIter = inNodeList.iterator();
		boolean inNodeFlag = false;//进入线前方存在复合路口
		boolean outNodeFlag = false;//退出线沿反方向存在复合路口
		while (inNodeIter.hasNext()) {
			RdNodeElement node1 = inNodeIter.next();
			// inNodeFlag is set by the first in-side node that has at least one related cross.
			if (node1.getRelatedElementCount(RdCrossElement.class) == 0) continue;//没有关联复杂路口
			inNodeFlag = true;

			Iterator<RdNodeElement> outNodeIter = outNodeList.iterator();
			while (outNodeIter.hasNext()) {
				RdNodeElement node2 = outNodeIter.next();
				if (node2.getRelatedElementCount(RdCrossElement.class) == 0) continue;//没有关联复杂路口
				// Set only while some in-side node has a cross, so it stays false when inNodeFlag
				// is false; that case is reported first.
				outNodeFlag = true;
				// Set equality: the two nodes match only when their whole cross sets hold the same
				// crosses, not when they merely share one.
				ObjectOpenHashSet<RdCrossElement> cross1 = node1.getCross();
				ObjectOpenHashSet<RdCrossElement> cross2 = node2.getCross();
				//都对应一个复杂路口 ,检查是否是同一个
				if (cross1.equals(cross2)) {
					isRight = true;
					break;
				}
			}
			// Leaves the outer loop once a match is found.
			if (isRight) break;//已找到同一复合路口，不再进行循环
		}

		// Errors are tested in order (no in-side cross, no out-side cross, no match), and each
		// returns after one item, so a branch gets at most one error.
		if (inNodeFlag == false) {
			//记录错误
			String ruleDesc = "模式图的进入线前方60米内不存在复合路口";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_BRANCH", branch.getId());
			// A rejected item makes the method return false.
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in LinkConnectRoadRule01406: " + dbOutput.getErrorMessage());
				return false;
			}
			return true;
		}
		if (outNodeFlag == false) {
			//记录错误
			String ruleDesc = "模式图的退处线逆方向在120米以内不存在复合路口";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_BRANCH", branch.getId());
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in LinkConnectRoadRule01406: " + dbOutput.getErrorMessage());
				return false;
			}
			return true;
		}
		if (isRight == false) {//进入线前方与退出线逆方向的复合路口集合没有同一复合路口
			//记录错误
			String ruleDesc = "模式图的进入线前方与退处线逆方向存在路口，不为同一个复合路口";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_BRANCH", branch.getId());
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in LinkConnectRoadRule01406: " + dbOutput.getErrorMessage());
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * 以inLinkPid为起始LINK，沿NODE_PID的点方向的所有道路长度为outLinkSearchScope(=60)的road chain
	 * 返回这些road chain上所有LINK的端点，不含起始LINK的两个端点
	 *
	 * @param filter
	 * @param rdLink
	 * @param rdNode
	 */
	public HashSet<RdNodeElement> getRoadChain(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode) {
		// The caller's filter is chained after the length filter; the only caller here passes
		// null.
		RoadChainFilter roadChainFliter = new RoadChainFilter();
		roadChainFliter.setNext(filter);
		roadChainFliter.setLengh(outLinkSearchScope);
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(roadChainFliter);
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		// The search begins on rdLink and continues through rdNode, storing every chain found in
		// chainList.
		searcher.deepthFirstSearch(rdLink, rdNode, chainList);

		// End nodes from all chains merge into one set, so a node shared by several chains appears
		// once.
		HashSet<RdNodeElement> nodeList = new HashSet<RdNodeElement>();
		ObjectListIterator<RoadChain> iterator = chainList.iterator();
		while (iterator.hasNext()) {
			RoadChain chain = iterator.next();
			Iterator<RdLinkElement> rdLinkIter = chain.iterator();
			while (rdLinkIter.hasNext()) {
				RdLinkElement linkElement = rdLinkIter.next();
				nodeList.add(linkElement.getStartNode());
				nodeList.add(linkElement.getEndNode());
			}
		}
		// Drops both ends of the start link; for start link A-B and chains made of A-B, B-C and
		// C-D, the result is {C, D}.
		nodeList.remove(rdLink.getStartNode());
		nodeList.remove(rdLink.getEndNode());

		return nodeList;
	}

	/**
	 * 以退出线为起始LINK，沿反方向长度为inLinkSreachScope(=120)的road chain
	 * 返回这些road chain上所有LINK的端点，不含起始LINK的两个端点
	 *
	 * @param filter
	 * @param rdLink
	 * @param rdNode
	 */
	public HashSet<RdNodeElement> getRoadChainByReverse(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode) {
		// Same steps as getRoadChain, but with inLinkSreachScope and deepthFirstSearchByAdverse.
		RoadChainFilter roadChainFliter = new RoadChainFilter();
		roadChainFliter.setNext(filter);
		roadChainFliter.setLengh(inLinkSreachScope);
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(roadChainFliter);
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		searcher.deepthFirstSearchByAdverse(rdLink, rdNode, chainList);

		HashSet<RdNodeElement> nodeList = new HashSet<RdNodeElement>();
		ObjectListIterator<RoadChain> iterator = chainList.iterator();
		while (iterator.hasNext()) {
			RoadChain chain = iterator.next();
			Iterator<RdLinkElement> rdLinkIter = chain.iterator();
			while (rdLinkIter.hasNext()) {
				RdLinkElement linkElement = rdLinkIter.next();
				nodeList.add(linkElement.getStartNode());
				nodeList.add(linkElement.getEndNode());
			}
		}
		// The start link's own ends are excluded here too.
		nodeList.remove(rdLink.getStartNode());
		nodeList.remove(rdLink.getEndNode());

		return nodeList;
	}
}
