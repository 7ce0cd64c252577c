/*
 * Checks road branches that carry a U-turn pattern code and reports each one whose surroundings
 * show no shared intersection. runCheck walks the branch layer and passes each U-turn branch to
 * checkUturnBranch. That method collects nodes on two sides: a forward search from the in link,
 * limited to 60, and a reverse search from the out link, limited to 120, each done by a static
 * helper that runs a length-filtered PathSearcher. A branch passes when a node from each side has
 * the same cross set and that cross has at least three joint links. Failures are added to dbOutput
 * and committed once after the loop.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.RoadChainExTiyouTizuoChain;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchAttribute;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 分歧有U-turn属性时，相对于进入Link往前搜索60m，相对于退出Link往后搜索120m，
 * 两侧搜索到的节点中若存在同一路口且该路口挂接Link数不小于3，则不报错，否则报错。
 */
public class LinkConnectRoadRule01355 extends GdbBussiRule {

	/**
	 * Compared with equals against each attribute's pattern code; the first match marks the branch
	 * as U-turn.
	 */
	private String uTurnPatternCode = "80000001";// U-turn属性的编码
	/**
	 * Passed as the length limit of the forward search that starts from the branch's in link.
	 */
	private int outLinkSearchScope = 60;// 进入线方向搜索长度
	/**
	 * Passed as the length limit of the reverse search that starts from the out link.
	 */
	private int inLinkSreachScope = 120;// 退出线方向逆向搜索长度

	@Override
	public boolean runCheck() {
		int isUturn = 0;
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(道路连接路)执行开始");

		// A missing road theme, branch layer or cross layer ends the check with false before
		// anything is written.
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
			isUturn = 0;
			LinkedList<RdBranchAttribute> rdBranchAttributes = branch.getAttribute();
			// The continue also jumps past the wantStop check, so only branches with attributes
			// are followed by a stop check.
			if (rdBranchAttributes == null||rdBranchAttributes.size() == 0) {
				continue;
			}
			
			Iterator<RdBranchAttribute> iter = rdBranchAttributes.iterator();
			while (iter.hasNext()) {
				RdBranchAttribute rdBranchAttribute = iter.next();
				// Skipping null codes keeps equals from being called on null.
				if(rdBranchAttribute.getPatternCode() == null)
				{
					continue;
				}
				if (rdBranchAttribute.getPatternCode().equals(uTurnPatternCode)) {
					isUturn = 1;
					break;
				}
			}
			//该分歧存在U-turn属性
			if (isUturn == 1) {
				
				if(branch.getId() == 8779L)
				{
					logger.info("7829");
				}
				
				checkUturnBranch(branch);
			}

			// Returning here skips the commit below, so exceptions added so far are not committed
			// by this method.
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

	/*
	 * 该分歧存在U-turn属性时，检查进入线和退出线两侧搜索范围内是否有同一路口且该路口挂接Link数不小于3，没有则报错
	 */
	public boolean checkUturnBranch(RdBranchElement branch) {
		// A null branch returns false and reports nothing.
		if (branch == null) {
			return false;
		}

		boolean isRight = false;
		// The search starts on the in link from the branch node; the result excludes both
		// endpoints of the in link.
		HashSet<RdNodeElement> inNodeList = getRoadChain(null, branch.getInLink(), branch.getNode(),
				outLinkSearchScope);
		// The reverse search starts at the out link's near end, the one away from getoutNode().
		RdNodeElement outNode = branch.getOutLink().getStartNode().equals(branch.getoutNode())
				? branch.getOutLink().getEndNode() : branch.getOutLink().getStartNode();
		
		// 逆向搜索
		HashSet<RdNodeElement> outNodeList = getRoadChainByReverse(null, branch.getOutLink(), outNode,
				inLinkSreachScope);

		// Every in-side node with a cross is paired with every out-side node with a cross until
		// one pair passes.
		Iterator<RdNodeElement> inNodeIter = inNodeList.iterator();
		
		while (inNodeIter.hasNext()) {
			RdNodeElement node1 = inNodeIter.next();
			if (node1.getRelatedElementCount(RdCrossElement.class) == 0) {
				continue;
			}

			Iterator<RdNodeElement> outNodeIter = outNodeList.iterator();
			while (outNodeIter.hasNext()) {
				RdNodeElement node2 = outNodeIter.next();
				if (node2.getRelatedElementCount(RdCrossElement.class) == 0) {
					continue;
				}
				
				ObjectOpenHashSet<RdCrossElement> cross1 = node1.getCross();
				ObjectOpenHashSet<RdCrossElement> cross2 = node2.getCross();
				// Sets must be equal: {A} matches {A}, but {A} does not match {A, B}.
				if (!cross1.equals(cross2)) {
					continue;
				}
				
				// After this loop, cross holds whichever element the iterator yields last; for a
				// one-cross set, that is the only cross.
				ObjectIterator<RdCrossElement> rdCrossIter = cross1.iterator();
				RdCrossElement cross = null;
				while(rdCrossIter.hasNext())
				{
					cross = rdCrossIter.next();
				}
				Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossJointLink = cross.getJointLinks();
				// Three or more joint links pass; the break leaves the inner loop, and isRight
				// then ends the outer one.
				if (crossJointLink.size() >= 3) {
					isRight = true;
					break;
				}
			}

			if (isRight) {
				break;
			}
		}

		// One ErrorItem per failing branch, carrying its id as the RD_BRANCH part; false is
		// returned only when adding it fails, and runCheck does not read the result.
		if (!isRight) {
			String ruleDesc = "多余制作了3D号80000001";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_BRANCH", branch.getId());
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in LinkConnectRoadRule01355: " + dbOutput.getErrorMessage());
				return false;
			}
			return true;
		}

		return true;

	}
	
	
	/**
	 * 按长度限制正向搜索路径，返回链上Link的节点（不含起始Link的两端节点）
	 * 
	 * @return HashSet
	 * 
	 * **/
	public static HashSet<RdNodeElement> getRoadChain(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode,
			int outLinkSearchScope) {
		// Limits chain length to the given scope; the caller's filter is chained after it, and
		// this class passes null.
		RoadChainExTiyouTizuoChain roadChainFliter = new RoadChainExTiyouTizuoChain();
		roadChainFliter.setNext(filter);
		roadChainFliter.setLengh(outLinkSearchScope);

		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(roadChainFliter);
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		searcher.deepthFirstSearch(rdLink, rdNode, chainList);

		// Ends of every link on every chain go into a set, so nodes shared by consecutive links
		// appear once.
		HashSet<RdNodeElement> nodeList = new HashSet<RdNodeElement>();
		for (RoadChain chain : chainList) {
			Iterator<RdLinkElement> rdLinkIter = chain.iterator();
			while (rdLinkIter.hasNext()) {
				RdLinkElement linkElement = rdLinkIter.next();
				nodeList.add(linkElement.getStartNode());
				nodeList.add(linkElement.getEndNode());
			}
		}

		// Drops both endpoints of the starting link, rdNode included when it is one of them, even
		// if a chain reaches them again.
		nodeList.remove(rdLink.getStartNode());
		nodeList.remove(rdLink.getEndNode());

		return nodeList;
	}

	// 按长度限制逆向搜索路径，返回链上Link的节点（不含起始Link的两端节点）
	public static HashSet<RdNodeElement> getRoadChainByReverse(SearchFilter filter, RdLinkElement rdLink,
			RdNodeElement rdNode,int inLinkSreachScope) {
		// Mirrors getRoadChain but searches with deepthFirstSearchByAdverse, the reverse direction
		// from rdNode along rdLink.
		RoadChainExTiyouTizuoChain roadChainFliter = new RoadChainExTiyouTizuoChain();
		roadChainFliter.setNext(filter);
		roadChainFliter.setLengh(inLinkSreachScope);

		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(roadChainFliter);
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		searcher.deepthFirstSearchByAdverse(rdLink, rdNode, chainList);

		HashSet<RdNodeElement> nodeList = new HashSet<RdNodeElement>();
		for (RoadChain chain : chainList) {
			Iterator<RdLinkElement> rdLinkIter = chain.iterator();
			while (rdLinkIter.hasNext()) {
				RdLinkElement linkElement = rdLinkIter.next();
				nodeList.add(linkElement.getStartNode());
				nodeList.add(linkElement.getEndNode());
			}
		}

		// As in the forward search, the starting link's endpoints are never returned.
		nodeList.remove(rdLink.getStartNode());
		nodeList.remove(rdLink.getEndNode());

		return nodeList;
	}	


}
