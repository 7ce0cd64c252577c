/*
 * Checks serial branch data in the road theme against the road network it sits on. runCheck
 * gathers the distinct in-link/node pairs of the branch layer and, for each pair, fetches branches
 * of types 2, 3 and 4 through GdbModelHelper. A special-pattern pass (type 3) runs first; the
 * general-pattern pass (type 4) runs only when the first returns true. When serial branches exist,
 * their pattern codes, arrow codes, tollgates and lengths between branch points are validated over
 * a RoadGraph. When only type 2 branches exist, the road shape is searched for a serial branch
 * that should exist and is reported as missing. Every error goes through dbOutput, committed once
 * at the end.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.SerialBranchFilter;
import com.qualatra.navicop.common.geometry.LineString;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.GraphNode;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.RoadGraph;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.GdbModelHelper;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdTollgateElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

public class SerialBranchRuleGLM11008 extends GdbBussiRule {

	/**
	 * Bound on the summed geometry length from the first to the second branch point of a special
	 * serial branch, tested with >=, so a length equal to it is already reported; the rule text
	 * gives it in metres.
	 */
	private float sbranchFirst2SecondPointDis = 300;
	/**
	 * Same kind of bound for a general serial branch between its first and second branch points.
	 */
	private float gbranchFirst2SecondPointDis = 600;
	/**
	 * Bound for a general serial branch between its second and third branch points, also tested
	 * with >=.
	 */
	private float gbranchSecond2ThirdPointDis = 600;

	/**
	 * Returns false when the road theme, the branch layer or the tollgate layer is missing, when a
	 * stop is requested, or when the final commit fails; otherwise true, whatever errors were
	 * recorded.
	 */
	protected boolean runCheck() {

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(连续分歧错误检查)执行开始");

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
		Layer<RdTollgateElement> tollLayer = roadTheme.getTollgateLayer();
		if (tollLayer == null) {
			logger.error("获取收费站图层失败");
			return false;
		}

		Pair<RdLinkElement, RdNodeElement> pair = null;

		// Only the in-link/node pairs are kept; the branch objects are fetched again by type for
		// each pair in the loop below.
		ObjectOpenHashSet<Pair<RdLinkElement, RdNodeElement>> inLinkNode = new ObjectOpenHashSet<>();

		ObjectIterator<RdBranchElement> branchIter = branchLayer.iterator();
		RdBranchElement branch = null;
		while (branchIter.hasNext()) {
			branch = branchIter.next();
			pair = new Pair<RdLinkElement, RdNodeElement>(branch.getInLink(), branch.getNode());
			inLinkNode.add(pair);
		}

		// First stop check, placed after the full pass over the branch layer and before any
		// per-pair work.
		if (wantStop()) {
			logger.error("检查任务" + taskName + "---" + ruleId + "检查规则(连续分歧错误检查)被终止");
			return false;
		}

		LinkedList<RdBranchElement> branches = null;
		LinkedList<RdBranchElement> branchesSingle = null;

		ObjectIterator<Pair<RdLinkElement, RdNodeElement>> iter = inLinkNode.iterator();

		// Type 2 is fetched in both passes and merged into the serial list, so the checks see the
		// plain branches next to the serial ones.
		byte typeSingle = 2;

		boolean islog = true;
		while (iter.hasNext()) {

			// Reset on every pair because the second pass sets it to 4.
			byte type = 3;

			pair = iter.next();

			if(pair.getFirst().getId()==711141){
				logger.info("");
			}
			
			branchesSingle = GdbModelHelper.getBranches(pair.getFirst(), pair.getSecond(), typeSingle);
			
			branches = GdbModelHelper.getBranches(pair.getFirst(), pair.getSecond(), type);

			// With type 3 branches present, the type 2 list is appended and the whole set is
			// validated. With only type 2 branches, the road shape is checked for a special serial
			// branch that is missing. A pair with neither is skipped, and that continue also skips
			// the stop check at the bottom.
			if (branches != null && branches.size() != 0) {
				if(branchesSingle!=null){
					// 将单、连续分歧进行合并
					branches.addAll(branchesSingle);
				}
				islog = checkSpecialSerialBranch(branches);
				
			} else {
				if (branchesSingle == null || branchesSingle.size() == 0) {
					continue;
				} else {
					islog = checkIsSpecialSerialBranch(branchesSingle);
				}
			}
					

			// A false result from either special check, meaning an error was recorded or an input
			// was empty, skips the general pass for this pair.
			if(islog == false)
				continue;
			else{
				// Second pass: both lists are fetched again for type 4, with the same
				// merge-or-detect choice as the first pass.
				type = 4;
				
				if(pair.getFirst().getId()==711161){
					logger.info("");
				}
				
				branchesSingle = GdbModelHelper.getBranches(pair.getFirst(), pair.getSecond(), typeSingle);
				
				branches = GdbModelHelper.getBranches(pair.getFirst(), pair.getSecond(), type);

				if (branches != null && branches.size() != 0) {
					if(branchesSingle!=null){
						// 将单、连续分歧进行合并
						branches.addAll(branchesSingle);
					}
					checkGeneralSerialBranch(branches);
					
				} else {
					if (branchesSingle == null || branchesSingle.size() == 0) {
						continue;
					} else {
						checkIsGeneralSerialBranch(branchesSingle);
					}
				}
			}
				
			// Stop check once per pair that reaches the end of the loop body.
			if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则(连续分歧错误检查)被终止");
				return false;
			}
		}

		// All items added through AddException are committed in this one call; a failed commit
		// fails the whole rule.
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(连续分歧错误检查)执行完成");
		return true;
	}

	/**
	 * Decides from road shape alone whether a special serial branch should exist at the first
	 * branch's in-link and node. Returns true when the shape does not match. When it matches, it
	 * records a missing-branch error and returns false whatever the write result, which makes
	 * runCheck skip the general pass.
	 */
	private boolean checkIsSpecialSerialBranch(LinkedList<RdBranchElement> branches) {

		RdBranchElement branch = branches.get(0);
		RdLinkElement inLink = branch.getInLink();
		
		// 进入线需为高速或城高，且为上下线分离，否则需具有形态14且不具有形态10、11
		byte kind = inLink.getKind();
		// The in-link must have kind 1 or 2 and be either multi-digitized (value 1) or carry form
		// 14 without forms 10 and 11. Example: kind 2, multi-digitized 0, forms {14} passes; forms
		// {14, 10} returns true at once.
		if (!((kind == 1 || kind == 2)
				&& (inLink.getMultiDigitized() == 1
						|| inLink.hasForm(14) && !inLink.hasForm(10) && !inLink.hasForm(11)))) {
			return true;
		}

		// 查找具有IC、JCT、SA、PA属性之一的退出线
		RdLinkElement outLink1 = null;
		RdBranchElement branch1 = null;
		// Takes the first out-link, in list order, that carries any of forms 10 to 13, together
		// with its branch.
		for (RdBranchElement branchtmp : branches) {

			RdLinkElement outLinktmp = branchtmp.getOutLink();
			if ((outLinktmp.hasForm(10) ||
					outLinktmp.hasForm(11) ||
					outLinktmp.hasForm(12) ||
					outLinktmp.hasForm(13))) {

				outLink1 = outLinktmp;
				branch1 = branchtmp;
				break;
			}

		}
		if (outLink1 == null) {
			return true;
		}
		
		// The search starts at the far end of that out-link, seen from the branch node, and is
		// limited to a length of 300 by the filter.
		SerialBranchFilter serialFilter = new SerialBranchFilter();
		serialFilter.setLengh(300);//设置路径查找的长度阈值
		PathSearcher ps = new PathSearcher(serialFilter); // 注册过滤器
		
		RdNodeElement nodetmp = null;
		RdNodeElement node1 = null;
		node1 = branch1.getNode();
		if (node1 == outLink1.getEndNode()) {
			nodetmp = outLink1.getStartNode();
		} else {
			nodetmp = outLink1.getEndNode();
		}
		
		// 搜索连续道路
		ObjectArrayList<RoadChain> chainList1 = new ObjectArrayList<RoadChain>();
		ps.deepthFirstSearch(outLink1, nodetmp, chainList1);
		
		// Only a single found chain continues; no chain or several chains mean no report.
		if(chainList1!=null&&chainList1.size()==1){
			
			LinkedList<RdLinkElement> list = chainList1.get(0).getLinks();
			
			// A one-link chain whose far node joins two links or fewer does not end at a branch
			// point, so nothing is reported.
			if(list.size()==1){
				RdNodeElement lastNode = null;
				RdLinkElement linktmp = list.get(0);
				if(nodetmp==linktmp.getEndNode()){
					lastNode = linktmp.getStartNode();
				}else{
					lastNode = linktmp.getEndNode();
				}
				if(lastNode.getRelatedElementCount(RdLinkElement.class)<=2){
					return true;
				}
			}
			// The last chain link is taken as the link into the next branch point. Its entry node
			// is the joint with the previous chain link, or node1 when the chain has one link.
			RdLinkElement linkN1N3 = list.getLast();
			if(list.size()==1){
				nodetmp = node1;
			}else{
				RdLinkElement linkN1N3tmp = list.get(list.size()-2);
				nodetmp = linkN1N3.getJointPoint(linkN1N3tmp);
			}
			
			// The three-link degree test at both ends is applied only when the entry node is the
			// last link's end node.
			if(nodetmp==linkN1N3.getEndNode()){
				if(linkN1N3.getStartNode().getJointLinks().size()!=3){
					return true;
				}else if(linkN1N3.getEndNode().getJointLinks().size()!=3){
					return true;
				}
			}
			
			// 查看N3是否有2个与高速或城高分歧
			ObjectOpenHashSet<RdBranchElement> branches2 = linkN1N3.getRelateElements(RdBranchElement.class);
			ObjectIterator<RdBranchElement> branchIter2 = branches2.iterator();
			int count = 0;
			while(branchIter2.hasNext()){
				RdBranchElement branchtmp = branchIter2.next();
				if(branchtmp.getInLink()==linkN1N3&&branchtmp.isSingleBranch()){
					count++;
					RdLinkElement linktmp = branchtmp.getOutLink();
					if(linktmp.getKind()!=1&&linktmp.getKind()!=2){
						return true;
					}
				}
			}
			if(count!=2){
				return true;
			}
			
			// Reaching here means the shape matches while no type 3 branch was found for this
			// pair.
			String ruleDesc = "特殊连续分歧制作遗漏";
			ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
			item.addPartObject("RD_LINK", inLink.getLinkPid());
			item.addPartObject("RD_NODE", node1.getNodePid());
			// Both outcomes return false, so a matched shape always stops the general pass.
			if (!dbOutput.AddException(item)) {	
				logger.error(ruleId + "结果输出失败, in checkSpecialSerialBranch: " + dbOutput.getErrorMessage());
				return false;
			}
			else
				return false;
		}else{
			return true;
		}
	}

	/**
	 * 检查特殊连续分歧
	 * 
	 * @param branches 同一进入线、进入点的分歧
	 * @return 未发现错误时返回true
	 */
	private boolean checkSpecialSerialBranch(LinkedList<RdBranchElement> branches) {

		if (branches == null || branches.size() == 0) {
			logger.error("传入的分歧对象为空");
			return false;
		}

		String ruleDesc = "";
		RdBranchElement branch = null;
		String patternCode=null;
		boolean isRightPattern = true;
		// Keeps the last special serial branch in the list and stops at the first whose first
		// attribute's pattern code does not begin with "8a". The code must be at least two
		// characters long for substring. Example: "8a01" passes, "8301" fails.
		for (int i = 0; i < branches.size(); i++) {
			
			if(branches.get(i).isSpecialSerialBranch()){
				branch = branches.get(i);
				// 模式图号须以8a开头
				
				patternCode = ((RdBranchElement.RdBranchAttribute)branch.getAttribute().get(0)).getPatternCode();
				if(!patternCode.substring(0, 2).equals("8a")){
					isRightPattern=false;
					break;
				}
				
			}
			
		}
		// No special serial branch in the merged list leaves nothing to validate.
		if(branch==null)
			return true;
		
		RdLinkElement inLink = branch.getInLink();
		RdNodeElement node = branch.getNode();

		// Each failure below records exactly one error and returns false, so a call reports at
		// most one fault, except the unlinked-exit case further down.
		if (!isRightPattern) {
			ruleDesc = "连续分歧的分歧类型与模式图代码不匹配";
			output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
			return false;
		}

		if (!inLink.isBenxian()) {
			ruleDesc = "特殊连续分歧进入link应满足条件:高速或者城高,上下线分离属性/全封闭属性，且没有IC,JCT";
			output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
			return false;
		}

		// 组建道路网络
		RoadGraph graph = GdbModelHelper.getBranchGraph(branches);
		// 如果道路网络没有建立.则返回
		if (graph == null) {
			logger.error(ruleId + "检查失败, 生成进入线" + inLink.getId() + "进入点" + node.getId() + "分歧图失败");
			return false;
		}

		// 获取进入线的图节点
		GraphNode inNode = graph.getNodeById(inLink.getLinkPid());

		ObjectIterator<GraphNode> gNodeIter = inNode.outer.iterator();
		GraphNode gNode = null;
		ObjectIterator<GraphNode> iter = null;
		RdLinkElement link = null;
		// 判断第一个“分歧点”退出路至少有一条IC、JCT、 SA、PA属性
		boolean bValid = false;
				
		// At the first branch point, at least one successor link of the in-link must carry form
		// 10, 11, 12 or 13.
		while(gNodeIter.hasNext()){
			gNode = gNodeIter.next();
			link = gNode.wrapedLink;
			
			if (link.hasForm(10) ||
					link.hasForm(11) ||
					link.hasForm(12) ||
					link.hasForm(13)) {
				bValid = true;
				break;
			}
		}
		if(!bValid){
			ruleDesc = "特殊连续分歧第一个分歧点退出路必须有一条含有JCT、IC、 SA、PA属性之一";
			output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
			return false;
		}
		
		LinkedList<RdLinkElement> n13Links = new LinkedList<>();
		RdNodeElement nodetmp = null;
		gNodeIter = inNode.outer.iterator();
		// Second pass over the first-level successors. Exits with no successors of their own end
		// there and are skipped.
		while (gNodeIter.hasNext()) {
			gNode = gNodeIter.next();
			
			if (gNode.outer == null || gNode.outer.size() == 0) {
				continue;
			}
			nodetmp = null;
			// nodetmp is the far end of the exit link as seen from the branch node.
			if (node == gNode.wrapedLink.getEndNode()) {
				nodetmp = gNode.wrapedLink.getStartNode();
			} else {
				nodetmp = gNode.wrapedLink.getEndNode();
			}

			// n13Links is cleared for each exit with successors, so only the links walked for this
			// exit enter the length and tollgate tests.
			n13Links.clear();
			n13Links.add(gNode.wrapedLink);
			
			// 搜索路径到第二个“分歧点”
			while (gNode.outer != null && gNode.outer.size() == 1&&
					PathSearcher.getLinkOfExitLinks(gNode.wrapedLink,nodetmp).size()==1) {
				iter = gNode.outer.iterator();
				gNode = iter.next();
				
				nodetmp = gNode.wrapedLink.getJointPoint(n13Links.getLast());
				if(nodetmp==gNode.wrapedLink.getEndNode()){
					nodetmp = gNode.wrapedLink.getStartNode();
				}else{
					nodetmp = gNode.wrapedLink.getEndNode();
				}
				
				n13Links.add(gNode.wrapedLink);

			}
			
			// 第一、二个分歧点之间不应有收费站，且路段长度应小于阈值
			double len = 0;
			boolean bHasTollgate = false;
			for (int i = 0; i < n13Links.size(); i++) {
				link = n13Links.get(i);
				len += NaviGeomHelper.length((LineString) link.geometry());
				if (link.getRelatedElementCount(RdTollgateElement.class) > 0) {
					bHasTollgate = true;
				}
			}
			if (bHasTollgate) {
				ruleDesc = "特殊连续分歧第一个分歧点与第二个分歧点之间存在关系收费站";
				output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
				return false;
			}
			
			if (len >= sbranchFirst2SecondPointDis) {
				ruleDesc = "特殊连续分歧第一个分歧点与第二个分歧点之间的线距离大于(米)"+sbranchFirst2SecondPointDis;
				output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
				return false;
			}

			// 第二个“分歧点”应该有两条退出路，且退出路应为高速或城高
			gNode = graph.getNodeById(n13Links.get(n13Links.size() - 1).getLinkPid());
			if (gNode.outer == null || PathSearcher.getLinkOfExitLinks(gNode.wrapedLink,nodetmp).size() != 2) {
				ruleDesc = "特殊连续分歧第二个分歧点应该有两条退出路";
				output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
				return false;
			}

			// Every exit given by the one-argument lookup must have kind 1 or 2, and each one's
			// branches are then checked.
			ObjectIterator<RdLinkElement> linksIter = PathSearcher.getLinkOfExitLinks(gNode.wrapedLink).iterator();
			byte kind = 0;
			
			while (linksIter.hasNext()) {
				link = linksIter.next();
				kind = link.getKind();
				if (kind != 1&&kind != 2) {
					ruleDesc = "特殊连续分歧第二个分歧点退出路应该为高速或城高";
					output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId(),"退出LINK", link.getLinkPid());
					return false;
				}
				// 检查退出路上的单分歧与特殊连续分歧
				ObjectIterator<RdBranchElement> branchIter = link.getRelateElementIterator(RdBranchElement.class);
				RdBranchElement sigleBranch=null;
				RdBranchElement specialBranch=null;
				// When an exit has no branch iterator, an error is recorded and the loop goes on
				// without returning.
				if (branchIter == null) {
					ruleDesc = "特殊连续分歧第二个分歧点退出路与分歧未做关联";
					output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId(),"退出LINK", link.getLinkPid());
				}else{
					while(branchIter.hasNext()){
						RdBranchElement branchtmp = branchIter.next();
						if(branchtmp.getOutLink()!=link){
							continue;
						}
						
						if(branchtmp.isSingleBranch()){
							sigleBranch = branchtmp;
						}else if(branchtmp.isSpecialSerialBranch()){
							specialBranch = branchtmp;
						}
					}
				}
				
				// Arrow codes are compared only when an exit has both a single branch and a
				// special serial branch for it, using the first character of each first attribute.
				// Example: single "05" with special "12" passes; single "0x" with special "2x" is
				// reported.
				if(sigleBranch==null||specialBranch==null){
					continue;
				}else{
					String sigleArrow = ((RdBranchElement.RdBranchAttribute)sigleBranch.getAttribute().get(0)).getArrowCode().substring(0,1);
					String specialArrow = ((RdBranchElement.RdBranchAttribute)specialBranch.getAttribute().get(0)).getArrowCode().substring(0,1);
					// 单分歧箭头0对应连续分歧箭头1，单分歧箭头1对应连续分歧箭头2
					if((sigleArrow.equals("0")&&specialArrow.equals("1"))||
							(sigleArrow.equals("1")&&specialArrow.equals("2"))){
						continue;
					}else{
					
						ruleDesc = "特殊连续分歧箭头图号码错误";
						output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId(),"退出LINK", link.getLinkPid());
						return false;
					}
				}
				
			}
			
			
			// The second branch point's graph node must itself have exactly two successors.
			if (gNode.outer == null || gNode.outer.size() != 2) {
				ruleDesc = "特殊连续分歧第二个分歧点应该有2组特殊连续分歧";
				output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
				return false;
			}
		}
		
		
		return true;
	}

	/**
	 * Decides from road shape whether a general serial branch is missing at the first branch's
	 * in-link and node. It returns true as soon as any part of the shape fails to match. A full
	 * match records a missing-branch error and returns false whatever the write result.
	 */
	private boolean checkIsGeneralSerialBranch(LinkedList<RdBranchElement> branches) {

		RdBranchElement branch = branches.get(0);
		RdLinkElement inLink = branch.getInLink();
		if (!inLink.isBenxian()) {
			return true;
		}

		RdNodeElement n1 = branch.getNode();
		ObjectOpenHashSet<RdLinkElement> link2s = n1.getJointLinks();
		RdLinkElement link2 = null;

		// At n1 exactly three links must meet. Apart from the in-link, exactly one must be a main
		// line (link2), and any other must carry form 10 to 13.
		if (link2s.size() != 3) {
			return true;
		}
		ObjectIterator<RdLinkElement> link2sIter = link2s.iterator();
		while (link2sIter.hasNext()) {
			RdLinkElement linktmp = link2sIter.next();
			if (linktmp != inLink) {
				if (linktmp.isBenxian()) {
					if (link2 == null) {
						link2 = linktmp;
					} else {
						return true;
					}
				} else {
					if (!(linktmp.hasForm(10) || linktmp.hasForm(11)
							|| linktmp.hasForm(12) || linktmp.hasForm(13))) {
						return true;
					}
				}
			}
		}
		if (link2 == null) {
			return true;
		}

		RdNodeElement n2first = null;
		if (n1 == link2.getEndNode()) {
			n2first = link2.getStartNode();
		} else {
			n2first = link2.getEndNode();
		}
		// From the far end of link2, a search limited to 600 must find exactly one chain.
		SerialBranchFilter serialfilter1 = new SerialBranchFilter();
		serialfilter1.setLengh(600);
		PathSearcher ps1 = new PathSearcher();
		ps1.registerFilter(serialfilter1); // 注册过滤器

		ObjectArrayList<RoadChain> chain2 = new ObjectArrayList<RoadChain>();
		ps1.deepthFirstSearch(link2, n2first, chain2);

		if (chain2 == null || chain2.size() != 1) {
			return true;
		}

		LinkedList<RdLinkElement> list2 = chain2.get(0).getLinks();

		if(list2.size()==1){
			RdNodeElement lastNode = null;
			RdLinkElement linktmp = list2.get(0);
			if(n2first==linktmp.getEndNode()){
				lastNode = linktmp.getStartNode();
			}else{
				lastNode = linktmp.getEndNode();
			}
			if(lastNode.getRelatedElementCount(RdLinkElement.class)<=2){
				return true;
			}
		}
		
		// Every chain link must be a main line. link2Pre and link2Last track the last two, so that
		// n2 is the far end of the final link from its joint with the one before it, or from n1.
		RdLinkElement link2Pre = null;
		RdLinkElement link2Last = null;
		for (RdLinkElement link2tmp : list2) {
			if (link2tmp.isBenxian()) {
				link2Pre = link2Last;
				link2Last = link2tmp;
			} else {
				return true;
			}
		}

		RdNodeElement n2pre = null;
		if (link2Pre == null) {
			n2pre = n1;
		} else {
			n2pre = link2Pre.getJointPoint(link2Last);
		}

		RdNodeElement n2 = null;
		if (n2pre == link2Last.getEndNode()) {
			n2 = link2Last.getStartNode();
		} else {
			n2 = link2Last.getEndNode();
		}

		// 第二个分歧点应挂接一条本线及具有IC、JCT、SA、PA属性之一的link
		ObjectOpenHashSet<RdLinkElement> link3s = n2.getJointLinks();
		RdLinkElement link3 = null;
		if (link3s.size() != 3) {
			return true;
		}
		ObjectIterator<RdLinkElement> link3sIter = link3s.iterator();
		while (link3sIter.hasNext()) {
			RdLinkElement linktmp = link3sIter.next();
			if (linktmp != link2Last) {
				if (linktmp.isBenxian()) {
					if (link3 == null) {
						link3 = linktmp;
					} else {
						return true;
					}
				} else {
					if (!(linktmp.hasForm(10) || linktmp.hasForm(11)
							|| linktmp.hasForm(12) || linktmp.hasForm(13))) {
						return true;
					}
				}
			}
		}
		if (link3 == null) {
			return true;
		}

		// A full match with no type 4 branch is reported as missing.
		String ruleDesc = "普通连续分歧制作遗漏";
		ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		item.addPartObject("RD_LINK", inLink.getLinkPid());
		item.addPartObject("RD_NODE", n1.getNodePid());
		if (!dbOutput.AddException(item)) {
			logger.error(ruleId + "结果输出失败, in checkSpecialSerialBranch: " + dbOutput.getErrorMessage());
			return false;
		} else
			return false;
	}

	/**
	 * Validates general serial branches (type 4) merged with the type 2 branches: pattern codes,
	 * the first, second and third branch points, and the consistency of arrow codes. Returns true
	 * when the list holds no general serial branch or when all checks pass. Several failures
	 * return false after one error. Others record an error and carry on while the write succeeds.
	 */
	private boolean checkGeneralSerialBranch(LinkedList<RdBranchElement> branches) {

		if (branches == null || branches.size() == 0) {
			logger.error("传入的分歧对象为空");
			return false;
		}
		
		String ruleDesc = "";
		RdBranchElement branch = null;
		String patternCode=null;
		boolean isSamePattern = true;
		// The first general serial branch's pattern code is the reference, and any later code that
		// differs clears isSamePattern. Example: "8301" against "8302" is reported even though
		// both begin with "83".
		for (int i = 0; i < branches.size(); i++) {
			
			if(branches.get(i).isGeneralSerialBranch()){
				branch = branches.get(i);
				// 多个连续分歧的模式图号应一致
				
				String patterntmp = ((RdBranchElement.RdBranchAttribute)branch.getAttribute().getFirst()).getPatternCode();
				
				if(patternCode==null){
					patternCode=patterntmp;
				}else{
					if(!patternCode.equals(patterntmp)){
						isSamePattern = false;
						break;
					}
				}
			}
		}
		if(branch==null){
			return true;
		}
		
		
		RdLinkElement inLink = branch.getInLink();
		RdNodeElement node = branch.getNode();
		
		// Truncated to two characters so the later arrow-code choices can test for "84"; any other
		// accepted value here is "83".
		patternCode = patternCode.substring(0, 2);
		if (!isSamePattern||!(patternCode.equals("83") || patternCode.equals("84"))) {
			ruleDesc = "普通连续分歧模式图号码不为83或84开头，或模式图号码不全相同";
			output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
			return false;
		}

		// Unlike most failures, a non-main-line in-link only records an error and goes on,
		// provided the write succeeded.
		if (!inLink.isBenxian()) {
			ruleDesc = "普通连续分歧进入link应满足条件:高速或者城高的本线";
			if (!output(ruleDesc, inLink, node, "普通连续分歧号",branch.getId()))
				return false;
		}
		
		// 组建道路网络
		RoadGraph graph = GdbModelHelper.getBranchGraph(branches);
		// 如果道路网络没有建立.则返回
		if (graph == null) {
			logger.error(ruleId + "检查失败, 生成进入线" + inLink.getId() + "进入点" + node.getId() + "分歧图失败");
			return false;
		}
		
		// 获取末端的退出线
		RdLinkElement outLink = null;
		GraphNode tNode = null;
		ObjectOpenHashSet<RdLinkElement> outLinks = new ObjectOpenHashSet<>();
		for(RdBranchElement b:branches){
			outLink = b.getOutLink();
			
			tNode = graph.getNodeById(outLink.getLinkPid());
			if(tNode.outer==null||tNode.outer.size()==0){
				outLinks.add(outLink);
			}
		}
		
		// 获取进入线的图节点
		GraphNode inNode = graph.getNodeById(inLink.getLinkPid());
		// The in-link must have exactly two successors. If the first has successors of its own,
		// the second is taken as the side exit; otherwise the first is, and the second continues
		// along the main line.
		if(inNode.outer==null||inNode.outer.size()!=2){
			ruleDesc = "普通连续分歧第一个分歧点应挂接两条退出link";
			output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
			return false;
		}
		ObjectIterator<GraphNode> gNodeIter = inNode.outer.iterator();
		GraphNode gNode = gNodeIter.next();
		GraphNode fOutNode = null;
		RdLinkElement link = null;
		// 第一个“分歧点”应挂接两条退出link，一条高速或城高，一条含有JCT、IC、 SA、PA属性之一
		if(gNode.outer!=null&&gNode.outer.size()!=0){
			fOutNode = gNodeIter.next();
		}else{
			fOutNode = gNode;
			gNode = gNodeIter.next();
		}
		link = fOutNode.wrapedLink;
		if (!(link.hasForm(10) ||
				link.hasForm(11) ||
				link.hasForm(12) ||
				link.hasForm(13)))
		{
			ruleDesc = "普通连续分歧第一个分歧点应挂接两条退出link,一条高速或城高,一条含有JCT、IC、SA、PA属性之一";
			output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
			return false;
		}
		
		
		// Collects the main-line links to the second branch point, following single successors
		// until a terminal out-link, which is not added.
		LinkedList<RdLinkElement> viaLinks = new LinkedList<>();
		viaLinks.add(gNode.wrapedLink);
		while(gNode.outer!=null&&gNode.outer.size()==1){
			gNodeIter = gNode.outer.iterator();
			gNode = gNodeIter.next();
			
			if(outLinks.contains(gNode.wrapedLink)){
				break;
			}
			
			viaLinks.add(gNode.wrapedLink);
		}
		
		// 退出路为高速或者城高
		// 不应该有收费站
		// 第一，二个“分歧点”之间的路段长度应小于阈值
		double len = 0;
		// A non-main-line link or a tollgate records one error and ends the summing (break) when
		// the write succeeds, so the length test then uses a partial sum.
		for(RdLinkElement aLink:viaLinks){
			if(!aLink.isBenxian()){
				ruleDesc = "普通连续分歧第一个分歧点的退出link应该为高速或者城高本线";
				if (!output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId()))
					return false;
				else
					break;
			}
			
			if(aLink.getRelatedElementCount(RdTollgateElement.class)>0){
				ruleDesc = "普通连续分歧第一,二个分歧点之间的Link上不应该存在关系收费站";
				if(!output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId()))
					return false;
				else
					break;
			}
			
			len+=NaviGeomHelper.length((LineString) aLink.geometry());
		}
		
		if(len>=gbranchFirst2SecondPointDis){
			ruleDesc = "普通连续分歧第一,二个分歧点之间距离应小于(米)"+gbranchFirst2SecondPointDis;
			if(!output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId()))
				return false;
		}
		
		// 第二个“分歧点”应该挂接两条退出link,一条含有JCT、IC、SA、PA属性之一,一条具有高速或城高属性
		ObjectOpenHashSet<RdLinkElement> oLinks = null;
		// The last collected link marks the second branch point. With one successor, the exits
		// come from the road network using the link before it, or the in-link, and exactly two are
		// required. With two successors, those two links are used.
		gNode = graph.getNodeById(viaLinks.get(viaLinks.size()-1).getLinkPid());
		if(gNode.outer==null||gNode.outer.size()==0||gNode.outer.size()>2){
			ruleDesc = "普通连续分歧第二个分歧点应挂接两条退出link,一条含有JCT、IC、SA、PA属性之一,一条具有高速或城高属性";
			output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
			return false;
		}else if(gNode.outer.size()==1){
			RdLinkElement fLink = null;
			link = viaLinks.get(viaLinks.size()-1);
			if(viaLinks.size()==1){
				fLink=inLink;
			}else{
				fLink=viaLinks.get(viaLinks.size()-2);
			}
			oLinks = PathSearcher.getLinkOfExitLinks(fLink,link);
			if(oLinks==null||oLinks.size()!=2){
				ruleDesc = "普通连续分歧第二个分歧点应挂接两条退出link";
				output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
				return false;
			}
		}else{
			oLinks = new ObjectOpenHashSet<>();
			gNodeIter = gNode.outer.iterator();
			oLinks.add(gNodeIter.next().wrapedLink);
			oLinks.add(gNodeIter.next().wrapedLink);
		}
		
		ObjectIterator<RdLinkElement> linkIter = oLinks.iterator();
		RdLinkElement sxLink = null;
		RdLinkElement fqLink = null;
		// A link with form 10 to 13 is the side exit and must carry a serial arrow code starting
		// "24" for pattern 84, else "23". A main-line link is the straight exit, using "04" or
		// "03".
		while(linkIter.hasNext()){
			link = linkIter.next();
			// 含有JCT、IC等属性的为分歧退出线，否则本线为直行退出线
			if(link.hasForm(10) ||
					link.hasForm(11) ||
					link.hasForm(12) ||
					link.hasForm(13)){
				fqLink = link;
				// 判断线与分歧之间的匹配性
				String arrowCode = null;
				if(patternCode.equals("84")){
					arrowCode = "24";
				}else{
					arrowCode = "23";
				}
				
				if(!branchConsistency(inLink,node,link,arrowCode))
						return false;
				
			}else if(link.isBenxian()){
				sxLink = link;
				// 判断线与分歧之间的匹配性
				String arrowCode = null;
				if(patternCode.equals("84")){
					arrowCode = "04";
				}else{
					arrowCode = "03";
				}
				if(!branchConsistency(inLink,node,link,arrowCode))
						return false;
			}
			
		}
		
		if(sxLink==null||fqLink==null){
			ruleDesc = "普通连续分歧第二个分歧点应挂接两条退出link,一条高速或城高,一条含有JCT、IC、SA、PA属性之一";
			output(ruleDesc, inLink, node, "普通连续分歧号",branch.getId());
			return false;
		}
		
		// A straight exit with no successor ends the chain. Pattern 84 needs a third branch point
		// and is reported; pattern 83 is complete and returns true.
		gNode = graph.getNodeById(sxLink.getLinkPid());
		if(gNode==null||
				gNode.outer==null||gNode.outer.size()==0){
			if(patternCode.equals("84")){
				ruleDesc = "普通连续分歧模式图号错误";
				output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
				return false;
			}else{
				return true;
			}
		}
		
		// Second walk, from the straight exit toward the third branch point. Failures here record
		// an error without breaking, so each failing link is reported.
		viaLinks.clear();
		viaLinks.add(sxLink);
		while(gNode.outer!=null&&gNode.outer.size()==1){
			gNodeIter = gNode.outer.iterator();
			gNode = gNodeIter.next();
			
			if(outLinks.contains(gNode.wrapedLink)){
				break;
			}
			
			viaLinks.add(gNode.wrapedLink);
		}
		
		len = 0;
		for(RdLinkElement aLink:viaLinks){
			if(!aLink.isBenxian()){
				ruleDesc = "普通连续分歧第二个分歧点的退出link应该为高速或者城高";
				if (!output(ruleDesc, inLink, node, "退出link", aLink.getLinkPid()))
					return false;
			}
			
			if(aLink.getRelatedElementCount(RdTollgateElement.class)>0){
				ruleDesc = "普通连续分歧第二,三个分歧点之间的Link上不应该存在关系收费站";
				if(!output(ruleDesc, inLink, node, "收费站link", aLink.getLinkPid()))
					return false;
			}
			
			
			len+=NaviGeomHelper.length((LineString) aLink.geometry());
		}
		
		if(len>=gbranchSecond2ThirdPointDis){
			ruleDesc = "普通连续分歧第二,三个分歧点之间距离应小于(米)"+gbranchSecond2ThirdPointDis;
			if(!output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId()))
				return false;
		}
		
		
		// Same shape rule at the third branch point. With one successor, the exits are looked up
		// from the last via link at its joint with that successor.
		gNode = graph.getNodeById(viaLinks.get(viaLinks.size()-1).getLinkPid());
		if(gNode.outer==null||gNode.outer.size()==0||gNode.outer.size()>2){
			ruleDesc = "普通连续分歧第三个分歧点应挂接两条退出link,一条含有JCT、IC、SA、PA属性之一,一条具有高速或城高属性";
			output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
			return false;
		}else if(gNode.outer.size()==1){
			RdLinkElement cLink = viaLinks.get(viaLinks.size()-1);
			gNodeIter = gNode.outer.iterator();
			link = gNodeIter.next().wrapedLink;
			// Exits are looked up from the last via link at its joint with the successor link.
			RdNodeElement aNode = link.getJointPoint(cLink);
			oLinks = PathSearcher.getLinkOfExitLinks(cLink,aNode);
			if(oLinks==null||oLinks.size()!=2){
				ruleDesc = "普通连续分歧第三个分歧点应挂接两条退出link";
				output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
				return false;
			}
		}else{
			oLinks = new ObjectOpenHashSet<>();
			gNodeIter = gNode.outer.iterator();
			oLinks.add(gNodeIter.next().wrapedLink);
			oLinks.add(gNodeIter.next().wrapedLink);
		}
		
		linkIter = oLinks.iterator();
		sxLink = null;
		fqLink = null;
		while(linkIter.hasNext()){
			link = linkIter.next();
			// 含有JCT、IC等属性的为分歧退出线，否则本线为直行退出线
			if(link.hasForm(10) ||
					link.hasForm(11) ||
					link.hasForm(12) ||
					link.hasForm(13)){
				fqLink = link;
				// 判断线与分歧之间的匹配性
				String arrowCode = null;
				if(patternCode.equals("84")){
					arrowCode = "34";
				}else{
					arrowCode = "23";
				}
				
				if(!branchConsistency(inLink,node,link,arrowCode))
						return false;
				
			}else if(link.isBenxian()){
				sxLink = link;
				// 判断线与分歧之间的匹配性
				String arrowCode = null;
				if(patternCode.equals("84")){
					arrowCode = "04";
				}else{
					arrowCode = "03";
				}
				if(!branchConsistency(inLink,node,link,arrowCode))
						return false;
			}
			
		}
		
		if(sxLink==null||fqLink==null){
			ruleDesc = "普通连续分歧第二个分歧点应挂接两条退出link,一条高速或城高,一条含有JCT、IC、SA、PA属性之一";
			output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
			return false;
		}
		
		return true;
		
	}
	
	
	/**
	 * Compares the branches recorded on one exit link. It keeps the last single branch and the
	 * last serial branch, general or special, whose out-link is that link. Each failed case
	 * records one error and returns output's result, so false means only that the write failed. A
	 * null link or a null branch set returns true without a check.
	 */
	private boolean branchConsistency(RdLinkElement inLink,RdNodeElement node,RdLinkElement outLink,String arrowCode){
		if(outLink==null)
			return true;
		
		ObjectOpenHashSet<RdBranchElement> branches = outLink.getRelateElements(RdBranchElement.class);
		if(branches==null){
			return true;
		}
		
		RdBranchElement singleBranch = null;
		RdBranchElement serialBranch = null;
		RdBranchElement branch = null;
		ObjectIterator<RdBranchElement> iter = branches.iterator();
		while(iter.hasNext()){
			branch = iter.next();
			if(!branch.getOutLink().equals(outLink))
				continue;
			
			if(branch.isSingleBranch()){
				singleBranch = branch;
			}else if(branch.isGeneralSerialBranch()||branch.isSpecialSerialBranch()){
				serialBranch = branch;
			}
		}
		
		if(singleBranch==null||serialBranch==null){
			String ruleDesc = "普通连续分歧应该有2组普通连续分歧";
			return output(ruleDesc, inLink, node, "退出link", outLink.getLinkPid());
		}
		
		LinkedList<RdBranchElement.RdBranchAttribute> singleAttri = singleBranch.getAttribute();
		LinkedList<RdBranchElement.RdBranchAttribute> serialAttri = serialBranch.getAttribute();
		if(singleAttri==null){
			String ruleDesc = "单分歧属性信息不存在";
			return output(ruleDesc, inLink, node, "单分歧号", singleBranch.getId());
		}
		if(serialAttri==null){
			String ruleDesc = "连续分歧属性信息不存在";
			return output(ruleDesc, inLink, node, "连续分歧号", serialBranch.getId());
		}
		
		// Only the first arrowCode.length() characters of the serial branch's first arrow code are
		// compared. Example: with "24", "2401" passes and "2301" is reported.
		if(!serialAttri.get(0).getArrowCode().substring(0, arrowCode.length()).equals(arrowCode)){
			String ruleDesc = "连续分歧的箭头图号错误";
			return output(ruleDesc, inLink, node, "连续分歧号", serialBranch.getId(),"退出link", outLink.getLinkPid());
		}
		
		// The first attributes of the single and serial branches must share the same voice
		// direction.
		if(singleAttri.get(0).getVoiceDir()!=serialAttri.get(0).getVoiceDir()){
			String ruleDesc = "单分歧和连续分歧的声音方向信息应该一致";
			return output(ruleDesc, inLink, node, "连续分歧号", 
				serialBranch.getId(),"单分歧号", singleBranch.getId(),"退出link", outLink.getLinkPid());
		}
		
		
		return true;
	}

	/**
	 * Builds one ErrorItem with the in-link and node pids and adds it to dbOutput. The return
	 * value is true only when the item was accepted.
	 */
	private boolean output(String ruleDesc, RdLinkElement inLink, RdNodeElement node, Object ...additionInfo ) {
		ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
		item.addPartObject("RD_LINK", inLink.getLinkPid());
		item.addPartObject("RD_NODE", node.getNodePid());
		if(additionInfo!=null){
			// additionInfo is read as key/value pairs: a key at each even index, its value at the
			// next index, both turned into strings.
			for(int i=0;i<additionInfo.length;i=i+2){
				item.addPartObject(additionInfo[i].toString(), additionInfo[i+1].toString());
			}
		}
		if (!dbOutput.AddException(item)) {
			logger.error(ruleId + "结果输出失败, in checkSpecialSerialBranch: " + dbOutput.getErrorMessage());
			return false;
		} else
			return true;
	}

}
