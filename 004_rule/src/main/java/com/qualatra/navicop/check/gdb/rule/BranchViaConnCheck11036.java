/*
 * Reports road branches whose in-link and out-link do not form a usable route. runCheck walks the
 * branch layer and picks a check from how many crosses sit on each branch's node. With no cross,
 * checkNodeBranch judges the two links at their shared node from their direct values. With a
 * single cross of type 1, checkSingleBranch first tries that same node test, then looks for a
 * cross chain from the in-link to the out-link. Each failure adds an ErrorItem naming the branch
 * to dbOutput, and runCheck commits those items once at the end.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.RoadChain;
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

public class BranchViaConnCheck11036 extends GdbBussiRule {

	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(分歧-引导错误)执行开始");

		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}

		Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
		ObjectIterator<RdBranchElement> branchIter = branchLayer.iterator();
		
		Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();
		
		while (branchIter.hasNext()) {
			if(wantStop()){
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
				return false;
			}
			
			RdBranchElement branch = branchIter.next();			
			// Branches with relation type 2 are skipped; every other relation type is checked.
			if (branch.getRelateionType() == 2) {
				continue;
			}

			RdNodeElement node = branch.getNode();

			// A null set means no cross, so the links are judged only at their shared node. More
			// than one cross counts as bad data and is skipped. Exactly one cross goes on to the
			// chain check, but only if that cross's type is 1.
			ObjectOpenHashSet<RdCrossElement> crosses = node.getRelateElements(RdCrossElement.class);
			if (crosses == null) {
				RdLinkElement	inlink  = branch.getInLink();
				RdLinkElement	outlink = branch.getOutLink();
				RdNodeElement jointNode = inlink.getJointPoint(outlink);
				checkNodeBranch(inlink, outlink, jointNode, branch);
				continue;
			} else if (crosses.size() != 1) {
				logger.info(node.getId());
				logger.error("路口数据错误，检查跳过");
				continue;
			}

			RdCrossElement cross = (RdCrossElement)crosses.toArray()[0];

			if(branch.getId()==5957940)
				logger.error("Test1");
			
			// An exception from the chain check is logged with the branch id and swallowed, so one
			// bad branch does not stop the rest of the layer.
			if (cross.getType() == 1) {
				try{
					checkSingleBranch(branch, cross);
				}
				catch(Exception e)
				{
					logger.info(branch.getId() +e.getMessage());
				}
			}
		}
		// AddException only buffers items during the loop, and nothing is stored until commit
		// succeeds; a failed commit fails the whole rule.
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(分歧-引导错误)结束");
		return true;
	}	
	
	/**
	 * Checks a branch whose node belongs to one cross, and reports it when no path through that
	 * cross joins its in-link to its out-link.
	 */
	public void checkSingleBranch(RdBranchElement branch, RdCrossElement cross)
	{
			
		RdLinkElement	inlink  = branch.getInLink();
		RdLinkElement	outlink = branch.getOutLink();
		RdNodeElement jointNode = inlink.getJointPoint(outlink);
		// If the two links meet at the branch's own node, the plain node test is enough and the
		// cross is not searched.
		if(jointNode != null && jointNode == branch.getNode())
		{
			checkNodeBranch(inlink, outlink, jointNode, branch);
			return;
		}
		
		// Every chain through the cross is kept only when it starts at the in-link and ends at the
		// out-link; the list iterator's remove drops the others in place.
		ObjectArrayList<RoadChain> chains = cross.getGoThroughChain(null);

		ObjectListIterator<RoadChain> chainIter = chains.iterator();
		while (chainIter.hasNext()) {
			RoadChain roadChain = chainIter.next();
			if (!(roadChain.get(0).equals(inlink) && roadChain.get(roadChain.size() - 1).equals(outlink))) {
				chainIter.remove();
			}
		}

		// An empty list after filtering means no chain through the cross leads from in-link to
		// out-link, so the branch is reported.
		if(chains.size() == 0) {
			String ruleDesc = "引导错误" ;

			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_BRANCH", branch.getId());

			if(!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in LaneViaLinksRule19006: " + dbOutput.getErrorMessage());
			}
		}
	}
	
	/**
	 * Judges two links at their joint node. A null joint means the links share no node, and that
	 * alone is an error. If the in-link's direct is 2 and it starts at the joint, or 3 and it ends
	 * at the joint, the branch is reported. Otherwise the out-link must have direct 0 or 1, or 2
	 * with its start at the joint, or 3 with its end at the joint. Example: in-link direct 2
	 * ending at the joint, out-link direct 3 ending at the joint, so no error.
	 */
	public void checkNodeBranch(RdLinkElement	inlink, RdLinkElement outlink, RdNodeElement jointNode,RdBranchElement branch)
	{
		if (jointNode == null) {
			String ruleDesc = "引导错误,分歧为路口关系，无路口且进入和退出线没有挂接在一个点";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_BRANCH", branch.getId());	
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in LaneViaLinksRule11036: " + dbOutput.getErrorMessage());
			}
		}
		else if (inlink.getDirect() == 0 || inlink.getDirect() == 1) {
			if (outlink.getDirect() == 0 || outlink.getDirect() == 1) {
				return;
			}

			if (outlink.getDirect() == 2 && outlink.getStartNode() == jointNode) {
				return;
			} else if (outlink.getDirect() == 3 && outlink.getEndNode() == jointNode) {
				return;
			}
			
			String ruleDesc = "引导错误";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);

			item.addPartObject("RD_BRANCH", branch.getId());

			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in LaneViaLinksRule11036: " + dbOutput.getErrorMessage());
			}
		} else {
			// Any in-link that falls past these two cases, including direct values outside 0 to 3,
			// gets the same out-link test as above.
			if (inlink.getDirect() == 2 && inlink.getStartNode() == jointNode)  {
				String ruleDesc = "引导错误";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						
				item.addPartObject("RD_BRANCH", branch.getId());

				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in LaneViaLinksRule11036: " + dbOutput.getErrorMessage());
				}
			} else if (inlink.getDirect() == 3 && inlink.getEndNode() == jointNode) {
				String ruleDesc = "引导错误";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);

				item.addPartObject("RD_BRANCH", branch.getId());
				
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in LaneViaLinksRule11036: " + dbOutput.getErrorMessage());
				}
			} else {
				if (outlink.getDirect() == 0 || outlink.getDirect() == 1) {
					return;
				}

				if (outlink.getDirect() == 2 && outlink.getStartNode() == jointNode) {
					return;
				} else if (outlink.getDirect() == 3 && outlink.getEndNode() == jointNode) {
					return;
				}

				String ruleDesc = "引导错误";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);

				item.addPartObject("RD_BRANCH", branch.getId());

				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in LaneViaLinksRule11036: " + dbOutput.getErrorMessage());
				}
			}
		}

	}
}
